/*
 * Shows a progress dialog over other windows and closes it when the system broadcasts that system
 * dialogs should close. When overlay is true (its initial value), show sets the window type to
 * toast and registers the receiver. dismiss unregisters it. Once attached, the window is switched
 * to application type. On detach it is set back to toast type.
 */
package com.heyzap.android.dialog;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.WindowManager;

public class HeyzapProgressDialog extends ProgressDialog {

    private DismissDialogBroadcastReceiver dismissReceiver;
    protected Context activityContext;
    private boolean overlay = true;

    /**
     * Same signature as ProgressDialog.show, but it returns this subclass built by showDialog.
     */
    public static ProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        return HeyzapProgressDialog.showDialog(context, title, message, indeterminate, cancelable, cancelListener);
    }

    public HeyzapProgressDialog(Context context) {
        // The window is built on the application context; the context passed in is kept only in
        // activityContext.
        super(context.getApplicationContext());
        this.activityContext = context;
        dismissReceiver = new DismissDialogBroadcastReceiver();
    }

    /**
     * The cancel listener is set before show, so a cancel while the dialog is visible reaches it.
     */
    public static HeyzapProgressDialog showDialog(Context context, CharSequence title, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        HeyzapProgressDialog dialog = new HeyzapProgressDialog(context);

        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);

        dialog.show();

        return dialog;
    }

    @Override
    public void show() {
        if (overlay) {
            getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
            // Each show registers the receiver once, and dismiss unregisters it.
            getContext().registerReceiver(dismissReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
        super.show();
    }

    @Override
    public void dismiss() {
        if (overlay) {
            // Unregistering a receiver that is not registered throws, for example on a second
            // dismiss, so the exception is ignored.
            try {
                getContext().unregisterReceiver(dismissReceiver);
            } catch (RuntimeException e) {
            }
        }
        super.dismiss();
    }

    @Override
    public void onDetachedFromWindow() {
        // Puts the type back to toast so that a later show adds the window as a toast again.
        getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
    }

    @Override
    public void onAttachedToWindow() {
        if (overlay) {
            getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
            // The window is already added, so updateViewLayout is needed to apply the changed
            // type.
            getWindow().getWindowManager().updateViewLayout(getWindow().getDecorView(), getWindow().getAttributes());
        }
        super.onAttachedToWindow();
    }

    private class DismissDialogBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            HeyzapProgressDialog.this.dismiss();
        }
    }
}
