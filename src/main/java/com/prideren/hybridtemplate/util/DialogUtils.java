/*
 * Builds tip dialogs on a MaterialDialog, with Chinese default texts when the title or a button
 * text is empty. showTipDialogByDialog only configures and returns the dialog.
 * showNeedPermissionDiloag uses it for a permission prompt and shows it at once.
 */
package com.prideren.hybridtemplate.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.hjq.permissions.XXPermissions;
import com.prideren.android.utils.AppUtils;
import com.prideren.hybridtemplate.R;

public class DialogUtils {

    /**
     * 需要权限弹框点击前往设置后，提示退出app
     */
    public static void showNeedPermissionDiloag(final Activity activity, String message,  final DialogInterface.OnClickListener cancel) {
        MaterialDialog exitDialog = null;
        String title = activity.getString(R.string.dialog_tips);

        // Tapping the right button opens the app's permission settings, finishes the activity and
        // then calls AppUtils.exitApp; the left button runs cancel.
        exitDialog = DialogUtils.showTipDialogByDialog(activity, title, message, cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XXPermissions.gotoPermissionSettings(activity);

                // 直接finish
                activity.finish();

                AppUtils.exitApp();
            }
        }, activity.getString(R.string.cancel), activity.getString(R.string.OK), true);
        exitDialog.show();
    }
    /**
     * 弹出dialog,position
     */
    public static MaterialDialog showTipDialogByDialog(Context context, String title, String message,
                                                    final DialogInterface.OnClickListener onNegativeListener,
                                                      View.OnClickListener onPositiveListener,
                                                    String leftBtnTxt ,String rightBtnTxt,
                                                    boolean isShowLeftBtn) {
        String dialogTitle = null;
        if (TextUtils.isEmpty(title)) {
            dialogTitle = "提示";
        } else {
            dialogTitle = title;
        }

        MaterialDialog dialog = new MaterialDialog(context);
        dialog.setTitle(dialogTitle);
        dialog.setMessage(message);

        if (TextUtils.isEmpty(leftBtnTxt)) {
            leftBtnTxt = "取消";
        }

        if (TextUtils.isEmpty(rightBtnTxt)) {
            rightBtnTxt = "确定";
        }

        dialog.setPositiveButton(rightBtnTxt, onPositiveListener);
        // The left button has three cases. With no listener but isShowLeftBtn true, the button's
        // tap runs no code of its own. With a listener, the button is added whatever isShowLeftBtn
        // says. With no listener and false, there is no left button.
        View.OnClickListener onNegativeClickListener=null;
        if (onNegativeListener == null && isShowLeftBtn) {
            onNegativeClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                }
            };
        }
        if (onNegativeListener != null) {
            onNegativeClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The wrapped listener receives a null DialogInterface and which 0, so it must
                    // not rely on either argument.
                    onNegativeListener.onClick(null, 0);
                }
            };
        }
        if (onNegativeClickListener != null) {
            dialog.setNegativeButton(leftBtnTxt, onNegativeClickListener);
        }

        // Touching outside does not cancel the dialog; callers must still call show on the
        // returned dialog.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
