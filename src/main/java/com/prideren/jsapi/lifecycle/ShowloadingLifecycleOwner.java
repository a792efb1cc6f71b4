/*
 * A lifecycle owner that can also show and hide a loading indicator.
 */
package com.prideren.jsapi.lifecycle;

import androidx.lifecycle.LifecycleOwner;

public interface ShowloadingLifecycleOwner extends LifecycleOwner {
    void showLoading();

    void hideLoading();
}
