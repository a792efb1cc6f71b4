/*
 * Routes process lifecycle events to AppLifecycleListener: ON_STOP calls onAppBackgrounded and
 * ON_START calls onAppForegrounded. When a logger is passed, each call runs only if approveCall
 * accepts it.
 */
package com.prideren.android.push;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class PushManager_AppLifecycleListener_LifecycleAdapter implements GeneratedAdapter {
    final PushManager.AppLifecycleListener mReceiver;

    PushManager_AppLifecycleListener_LifecycleAdapter(PushManager.AppLifecycleListener receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
                            MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // No method here handles ON_ANY, so the onAny pass does nothing.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onAppBackgrounded", 1)) {
                mReceiver.onAppBackgrounded();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onAppForegrounded", 1)) {
                mReceiver.onAppForegrounded();
            }
            return;
        }
    }
}
