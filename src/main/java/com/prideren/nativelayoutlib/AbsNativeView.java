package com.prideren.nativelayoutlib;

import android.widget.FrameLayout;

/**
 * A native view of the page: it is placed over the rectangle of the page element domId.
 */
public abstract class AbsNativeView implements INativeView {

    protected NativeLayout nativeLayout;
    protected String viewIndexId;
    protected int depth;
    protected String domId;
    protected int left;
    protected int top;
    protected int width = FrameLayout.LayoutParams.MATCH_PARENT;
    protected int height = FrameLayout.LayoutParams.MATCH_PARENT;

    public void intNativeParams(NativeLayout nativeLayout, String viewIndexId, int depth, String domId) {
        this.nativeLayout = nativeLayout;
        this.viewIndexId = viewIndexId;
        this.depth = depth;
        this.domId = domId;
    }

    /**
     * Places the view at its element's rectangle, in pixels.
     */
    void place(int left, int top, int width, int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
        setLayoutParams();
    }

    public void setLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.leftMargin = left;
        params.topMargin = top;
        getView().setLayoutParams(params);
    }
}
