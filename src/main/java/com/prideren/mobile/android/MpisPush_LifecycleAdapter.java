/*
 * Routes activity lifecycle events to MpisPush: ON_RESUME calls resume, ON_DESTROY calls destory,
 * other events are ignored, and the onAny pass returns at once because MpisPush has no any-event
 * method.
 */
package com.prideren.mobile.android;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class MpisPush_LifecycleAdapter implements GeneratedAdapter {
    final MpisPush mReceiver;

    MpisPush_LifecycleAdapter(MpisPush receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_RESUME) {
            // When a logger is present, approveCall keeps the same method from running twice for
            // one event.
            if (!hasLogger || logger.approveCall("resume", 1)) {
                mReceiver.resume();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_DESTROY) {
            if (!hasLogger || logger.approveCall("destory", 1)) {
                mReceiver.destory();
            }
            return;
        }
    }
}
