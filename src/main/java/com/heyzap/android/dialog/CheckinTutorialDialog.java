/*
 * Full-screen translucent dialog that sends the user to the check-in hub's play tab. In overlay
 * mode it is built on the application context and shown as a toast-type window. Once attached it
 * switches to an application window, and a receiver closes it when the system broadcasts
 * ACTION_CLOSE_SYSTEM_DIALOGS. The caller's context is kept separately, so startActivity launches
 * from it and adds task flags when it is not an Activity.
 */
package com.heyzap.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.heyzap.android.R;
import com.heyzap.android.activity.CheckinHub;

public class CheckinTutorialDialog extends Dialog {

    protected LinearLayout dialogView;

    private boolean overlay = false;

    private DismissDialogBroadcastReceiver dismissReceiver;

    /**
     * The context passed by the caller, kept even when the dialog itself runs on the application
     * context.
     */
    protected Context activityContext;

    public CheckinTutorialDialog(Context context) {
        this(context, true);
    }

    public CheckinTutorialDialog(Context context, boolean overlay) {
        // An overlay is built on the application context, so the dialog is not tied to the
        // caller's activity window.
        super(((overlay) ? context.getApplicationContext() : context), android.R.style.Theme_Translucent_NoTitleBar);
        this.activityContext = context;
        this.overlay = overlay;
        WindowManager.LayoutParams wlp = getWindow().getAttributes();
        wlp.windowAnimations = android.R.style.Animation_Dialog;
        try {
            dismissReceiver = new DismissDialogBroadcastReceiver();
        } catch (NullPointerException e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Android rejects requestWindowFeature once content has been set, so the feature request
        // must stay ahead of setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.checkin_tutorial);
        super.onCreate(savedInstanceState);
        ((Button) this.findViewById(R.id.choose_game)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent i = new Intent(getContext(), CheckinHub.class);

                i.putExtra("tab", "play_tab");
                // Goes through this class's startActivity, which adds the new-task flags when the
                // stored context is not an Activity.
                CheckinTutorialDialog.this.startActivity(i);
                dismiss();                
            }
        });
    }

    @Override
    public void show() {
        if (overlay) {
            // The window type is set before super.show adds the window. The receiver is registered
            // only in overlay mode, which is why dismiss unregisters only then.
            this.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
            if (dismissReceiver != null) {
                getContext().registerReceiver(dismissReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            }
        }
        super.show();
    }

    @Override
    public void dismiss() {
        if (overlay) {
            try {
                if (dismissReceiver != null) {
                    getContext().unregisterReceiver(dismissReceiver);
                }
            } catch (RuntimeException re) {
                // this may happen if the dialog is dismissed before it is
                // shown, in which case the receiver is not registered. it does no
                // harm so just ignore it
            }

        }
        // An IllegalArgumentException from super.dismiss is swallowed, so callers such as the
        // receiver and onAttachedToWindow never see it.
        try {
            super.dismiss();
        } catch (IllegalArgumentException iae) {
        }

    }

    @Override
    public void onDetachedFromWindow() {
        try {
            this.getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
        } catch (IllegalArgumentException iae) {
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onAttachedToWindow() {
        if (overlay) {
            try {
                // Once attached as a toast window, an overlay is switched to an application window
                // and the change is pushed through updateViewLayout. If the window manager rejects
                // it, the dialog is dismissed.
                this.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
                this.getWindow()
                        .getWindowManager()
                        .updateViewLayout(this.getWindow().getDecorView(), this.getWindow().getAttributes());
            } catch (IllegalArgumentException iae) {
                dismiss();
            }
        }

        super.onAttachedToWindow();
    }

    private class DismissDialogBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            CheckinTutorialDialog.this.dismiss();
        }
    }

    public Context getActivityContext() {
        return this.activityContext;
    }

    public void startActivity(Intent intent) {
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK. CLEAR_TOP and SINGLE_TOP reuse an existing instance of the
        // target.
        if (!(this.getActivityContext() instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        this.getActivityContext().startActivity(intent);
    }

    /**
     * Replaces everything in the content container with v. It relies on the checkin_tutorial
     * layout with R.id.content already being set, so it only works after onCreate.
     */
    public void setView(View v) {
        ViewGroup content = (ViewGroup) findViewById(R.id.content);
        content.removeAllViews();
        content.addView(v);
    }

}
