/*
 * Callback that receives the Application instance, for work done when the application is created.
 */
package com.prideren.jsapi.listener;

import android.app.Application;

public interface ApplicationCreateListener {

    /*******************************************************
     *  在application中执行一些方法
     *******************************************************/
    void onApplicationCreate(Application application);
}
