/*
 * Stands in for the platform around the app in Robolectric tests. It keeps its own stack of
 * started activities and, on each pump round, advances the main looper, then turns the activities'
 * start requests into new screens or permission answers. It closes finished screens, sending their
 * result to whoever asked, and resumes the new top. Toasts and dialogs are appended once each to a
 * text log, which tests read or print on timeout. find, dialog and texts let a test reach the
 * views of whatever is on top.
 */
package com.prideren.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part for the tests and the start: starts the activities the app starts (and
 * hands results back to the one that asked), answers permission requests as a user, and keeps a
 * log of what a user would see (toasts, dialogs, activities started outside the app).
 */
public class Driver {

    /**
     * One started activity, with the activity that asked, the intent and the request code (-1 for
     * a plain start), so a result can be sent back when it finishes.
     */
    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final Intent intent;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Activity caller, Intent intent, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    /**
     * Action of the intent an activity starts to request runtime permissions.
     */
    private static final String PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    /**
     * Entries read "opened X", "closed X", "started <intent>", "toast …", "dialog …" and
     * "allowed/denied <names>", in the order they were seen.
     */
    public final List<String> log = new ArrayList<>();
    /**
     * Read when a request is answered, so set it before pumping; it decides every name of a
     * request alike.
     */
    public boolean allowPermissions = true;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Screens in start order, the last on top; finished ones stay until the next followActivities
     * removes them.
     */
    private final List<Screen> stack = new ArrayList<>();
    /**
     * Each dialog and each toast is logged once: dialogs by identity, toasts by index into the
     * app's shown-toast list.
     */
    private final Set<Dialog> seenDialogs = new HashSet<>();
    private int seenToasts;

    /**
     * Starts the app's launcher activity.
     */
    public Activity launch(Class<? extends Activity> launcher) {
        // No caller and code -1, so nothing is sent back when this screen finishes.
        show(Robolectric.buildActivity(launcher, new Intent(app, launcher)), null, null, -1);
        return current();
    }

    /**
     * Starts an activity of the app with the intent, as the system would.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T start(Class<T> type, Intent intent) {
        show(Robolectric.buildActivity(type, intent), null, null, -1);
        // If the new activity finished during setup, current() skips it and returns the screen
        // below, so the cast can fail.
        return (T) current();
    }

    /**
     * The activity on top that is not closing.
     */
    public Activity current() {
        // Finishing screens are skipped because they stay on the stack until the next pump removes
        // them.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).controller.get();
            if (!activity.isFinishing()) return activity;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T current(Class<T> type) {
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).controller.get();
            if (type.isInstance(activity)) return (T) activity;
        }
        return null;
    }

    /**
     * Runs the app until the condition holds (or for the given time when it never does).
     */
    public boolean pump(BooleanSupplier condition, long millis) {
        // Each round advances the looper by 10 ms and sleeps 10 ms, so the app's clock keeps pace
        // with wall time; the do-while runs at least one round even for millis 0.
        long end = System.currentTimeMillis() + millis;
        do {
            // the app's clock runs with the real one
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            followActivities();
            report();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        return false;
    }

    public void waitUntil(BooleanSupplier condition) {
        // Fifteen seconds; the log in the message shows what happened up to the timeout.
        if (!pump(condition, 15_000)) throw new AssertionError("timed out; seen: " + log);
    }

    /**
     * Identity set of answered requests: once an activity's last request is answered, an identical
     * later request falls to another activity or to the top.
     */
    private final Set<Object> answered = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    /**
     * The activity that asked for these permissions: the one whose last request they are, else the
     * one on top (a fragment's request).
     */
    private Activity asker(Activity top, Intent request) {
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).controller.get();
            ShadowActivity.PermissionsRequest last = shadowOf(activity).getLastRequestedPermission();
            // The topmost activity whose unanswered last request has the same names claims the
            // intent.
            if (last != null && java.util.Arrays.equals(last.requestedPermissions, names) && answered.add(last)) return activity;
        }
        return top;
    }

    /**
     * Answers the system's permission dialog as the user would, through the activity's result.
     */
    private void answerPermissions(Activity caller, Intent request) {
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = allowPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // Granting at the app makes later permission checks succeed; a denial changes no
        // permission state.
        if (allowPermissions) shadowOf(app).grantPermissions(names);
        log.add((allowPermissions ? "allowed " : "denied ") + String.join(",", names));
        // The request intent's result carries the names and per-name results in the two extras.
        shadowOf(caller).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    private void followActivities() {
        // The for-result starts handled here also appear in the app's started list, and this list
        // keeps them from being opened twice.
        List<ShadowActivity.IntentForResult> forResult = new ArrayList<>();
        // the list is the app's, not an activity's: the screen on top asked
        Activity caller = current();
        ShadowActivity.IntentForResult forCaller;
        // Each start drained here comes from the current top's queue.
        while (caller != null && (forCaller = shadowOf(caller).getNextStartedActivityForResult()) != null) {
            // a plain start (code -1) is also listed here; it is opened from the app's list below
            if (forCaller.requestCode < 0) continue;
            forResult.add(forCaller);
            if (PERMISSIONS.equals(forCaller.intent.getAction())) {
                answerPermissions(asker(caller, forCaller.intent), forCaller.intent);
            } else {
                // A start from a finishing caller still opens, and its result is sent back to that
                // caller when the new screen finishes.
                open(caller, forCaller.intent, forCaller.requestCode);
            }
            // Opening may put a new screen on top, so its queued starts are drained in the same
            // loop.
            caller = current();
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            // the system's permission dialog, answered by answerPermissions
            boolean handled = PERMISSIONS.equals(started.getAction());
            for (ShadowActivity.IntentForResult result : forResult) {
                // filterEquals ignores extras, so a plain start that matches a handled for-result
                // intent in action, data, type, component and categories is also skipped.
                handled |= result.intent.filterEquals(started);
            }
            // A plain start opens over the current top with code -1.
            if (!handled) open(current(), started, -1);
        }
        // Iterates over a copy because screens are removed inside the loop.
        for (Screen screen : new ArrayList<>(stack)) {
            Activity activity = screen.controller.get();
            if (!activity.isFinishing() && !activity.isDestroyed()) continue;
            stack.remove(screen);
            // Only screens started with a caller and a request code of 0 or more send a result;
            // the code and data are what the activity set with setResult.
            if (screen.caller != null && screen.requestCode >= 0) {
                ShadowActivity shadow = shadowOf(activity);
                shadowOf(screen.caller).receiveResult(screen.intent, shadow.getResultCode(), shadow.getResultIntent());
            }
            // finish() only marks the activity, so the remaining lifecycle is driven here unless
            // it is already destroyed.
            if (!activity.isDestroyed()) screen.controller.pause().stop().destroy();
            log.add("closed " + activity.getClass().getSimpleName());
            Activity top = current();
            // open() paused the screen below; it resumes once it is the top again.
            if (top != null && !top.isFinishing()) {
                for (Screen s : stack) if (s.controller.get() == top) s.controller.resume();
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void open(Activity caller, Intent intent, int requestCode) {
        // Intents without a component or aimed at another package are only logged, as a start
        // outside the app.
        boolean own = intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName());
        if (!own) {
            log.add("started " + intent);
            return;
        }
        try {
            // A component class that cannot be loaded is logged the same way.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            if (caller != null) {
                // The caller is paused while the new screen is on top, unless it is already
                // finishing.
                for (Screen s : stack) if (s.controller.get() == caller && !caller.isFinishing()) s.controller.pause();
            }
            show(Robolectric.buildActivity(type, intent), caller, intent, requestCode);
        } catch (ClassNotFoundException e) {
            log.add("started " + intent);
        }
    }

    private void show(ActivityController<? extends Activity> controller, Activity caller, Intent intent, int requestCode) {
        stack.add(new Screen(controller, caller, intent, requestCode));
        log.add("opened " + controller.get().getClass().getSimpleName());
        // setup drives the new activity through create, start, resume and visible.
        controller.setup();
    }

    private void report() {
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; seenToasts < toasts.size(); seenToasts++) {
            Toast toast = toasts.get(seenToasts);
            String text;
            try {
                // The text is read from the shadow's private "text" field; a toast with its own
                // view uses that view's texts instead.
                java.lang.reflect.Field field = ShadowToast.class.getDeclaredField("text");
                field.setAccessible(true);
                text = (String) field.get(org.robolectric.shadow.api.Shadow.extract(toast));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            if (toast.getView() != null) text = texts(toast.getView());
            log.add("toast " + text);
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing are logged, each the first time it is seen.
            if (dialog.isShowing() && seenDialogs.add(dialog)) {
                log.add("dialog " + texts(dialog.getWindow().getDecorView()));
            }
        }
    }

    /**
     * The dialog on top, when one shows over the screen on top (or over no screen of its own).
     */
    public Dialog dialog() {
        // The last matching dialog in shown order wins, so a later dialog counts as the top; one
        // whose context has no activity also qualifies.
        Dialog top = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Activity owner = com.blankj.utilcode.util.ActivityUtils.getActivityByContext(dialog.getContext());
            if (dialog.isShowing() && (owner == null || owner == current())) top = dialog;
        }
        return top;
    }

    /**
     * The visible texts under a view, joined with " | ".
     */
    public static String texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return String.join(" | ", texts);
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view prunes its whole subtree; text views with empty text add nothing.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) texts.add(text.toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /**
     * The view with that id name in the dialog on top or the current screen.
     */
    public View find(String idName) {
        int id;
        try {
            // Looks in the app's R.id first, then among the platform's ids.
            id = com.prideren.hybridtemplate.R.id.class.getField(idName).getInt(null);
        } catch (ReflectiveOperationException e) {
            id = app.getResources().getIdentifier(idName, "id", "android");
        }
        Dialog dialog = dialog();
        View view = dialog != null ? dialog.findViewById(id) : null;
        // The dialog on top is searched first; the current screen only if the dialog lacks the
        // view or no dialog is showing.
        if (view == null && current() != null) view = current().findViewById(id);
        return view;
    }
}
