/*
 * Plain stand-in for the Umeng push SDK, which cannot be had here (a push service): it lets the
 * app's code run, with only the members the app calls.
 */
package org.android.agoo.huawei;

import android.app.Application;

public class HuaWeiRegister {

    public static void register(Application application) {
    }
}
