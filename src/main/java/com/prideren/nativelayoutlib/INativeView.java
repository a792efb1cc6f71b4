package com.prideren.nativelayoutlib;

import android.view.View;

/**
 * A native view placed in a {@link NativeLayout} where an element of the page is.
 */
public interface INativeView {
    View getView();
}
