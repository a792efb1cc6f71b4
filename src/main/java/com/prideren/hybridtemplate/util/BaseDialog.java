package com.prideren.hybridtemplate.util;

import android.app.Activity;
import android.app.Dialog;

/**
 * A dialog built from a layout: the constructor sets it, then calls {@link #initViews()} and
 * {@link #initListeners()}.
 */
public abstract class BaseDialog extends Dialog {

    public BaseDialog(Activity activity, int layoutResId) {
        super(activity);
        setContentView(layoutResId);
        initViews();
        initListeners();
    }

    protected abstract void initViews();

    protected abstract void initListeners();

    public String getString(int resId) {
        return getContext().getString(resId);
    }
}
