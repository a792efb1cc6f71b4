package com.prideren.hybridtemplate.util;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/**
 * A dialog with a title, a message and up to two buttons; a button closes it, then runs its
 * listener.
 */
public class MaterialDialog extends AlertDialog {

    public MaterialDialog(Context context) {
        super(context);
    }

    public void setPositiveButton(String text, View.OnClickListener listener) {
        setButton(BUTTON_POSITIVE, text, (dialog, which) -> {
            if (listener != null) listener.onClick(getButton(which));
        });
    }

    public void setNegativeButton(String text, View.OnClickListener listener) {
        setButton(BUTTON_NEGATIVE, text, (dialog, which) -> {
            if (listener != null) listener.onClick(getButton(which));
        });
    }
}
