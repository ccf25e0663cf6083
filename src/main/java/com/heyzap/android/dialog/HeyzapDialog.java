/*
 * Common dialog base used across the app. The constructor picks the window's context and always
 * removes the title bar. onCreate sets the layout from getLayout, and setView and addButton then
 * fill its content area and button row. Overlay mode has its own sequence across show,
 * onAttachedToWindow and dismiss. The window is shown as a toast, then switched to an application
 * window once attached. It also listens for the system close-dialogs broadcast, and stops
 * listening on dismiss.
 */
package com.heyzap.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.heyzap.android.R;

/**
 * Base of the app's dialogs: a frame without a title (getLayout) whose content area takes the view
 * given to setView and whose button row fills from addPrimaryButton and addSecondaryButton, in call
 * order. An overlay dialog is built on the application context so it can show without an activity,
 * for example from a broadcast receiver; activityContext keeps the caller's context.
 */
public class HeyzapDialog extends Dialog {

    /**
     * The context passed by the caller, which may be an Activity even when the dialog window uses
     * the application context.
     */
    protected Context activityContext;

    private boolean overlay = false;

    /**
     * Created only for overlay dialogs and stays null otherwise; show and dismiss touch it only
     * when overlay is set.
     */
    private DismissDialogBroadcastReceiver dismissReceiver;

    public HeyzapDialog(Context context) {
        this(context, false);
    }

    public HeyzapDialog(Context context, boolean overlay) {
        // With overlay, the window is bound to the application context, so it does not depend on
        // the caller's activity staying alive.
        super((overlay) ? context.getApplicationContext() : context);
        this.activityContext = context;
        this.overlay = overlay;
        if (overlay) {
            dismissReceiver = new DismissDialogBroadcastReceiver();
        }
        // Requested here rather than in onCreate, so subclasses that set their own content view
        // without calling super.onCreate are untitled too.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * The layout set as content view by onCreate. It holds R.id.content for setView and R.id.buttons
     * for the button row.
     */
    protected int getLayout() {
        return R.layout.heyzap_dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A subclass that overrides getLayout must keep the R.id.content and R.id.buttons views if
        // it uses setView or addButton.
        setContentView(getLayout());
    }

    @Override
    public void show() {
        if (overlay) {
            // TYPE_TOAST lets the window appear without an activity. The receiver dismisses the
            // overlay when the system asks dialogs to close.
            getWindow().setType(WindowManager.LayoutParams.TYPE_TOAST);
            // Registered on getContext, the application context for overlays, which is the same
            // context that dismiss unregisters from.
            getContext().registerReceiver(dismissReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        }
        super.show();
    }

    @Override
    public void dismiss() {
        if (overlay) {
            try {
                getContext().unregisterReceiver(dismissReceiver);
            } catch (RuntimeException re) {
                // not registered when dismissed before it was shown
            }
        }
        try {
            // Throws once the window is detached, so a second dismiss is harmless.
            super.dismiss();
        } catch (IllegalArgumentException iae) {
        }
    }

    @Override
    public void onAttachedToWindow() {
        if (overlay) {
            try {
                // Once attached as a toast, the window becomes an application window so it takes
                // touches and keys. If the window manager refuses, the dialog is dismissed.
                getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
                // updateViewLayout applies the new window type to the window that is already
                // attached.
                getWindow().getWindowManager().updateViewLayout(getWindow().getDecorView(), getWindow().getAttributes());
            } catch (IllegalArgumentException iae) {
                dismiss();
            }
        }
        // Called after the type switch, so the superclass sees the final window type.
        super.onAttachedToWindow();
    }

    private class DismissDialogBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Closes the overlay whenever the system broadcasts ACTION_CLOSE_SYSTEM_DIALOGS, for
            // example when the home key is pressed.
            HeyzapDialog.this.dismiss();
        }
    }

    public Context getActivityContext() {
        return this.activityContext;
    }

    public void startActivity(Intent intent) {
        // A non-Activity context needs NEW_TASK to start activities. CLEAR_TOP with SINGLE_TOP
        // reuses an existing instance.
        if (!(this.getActivityContext() instanceof Activity)) {
            // The check is on the stored caller context, not on the window context, so a normal
            // dialog opened from an activity starts activities without extra flags.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        // The intent is started from the caller's context, not from the dialog's window context.
        this.getActivityContext().startActivity(intent);
    }

    /**
     * Like HeyzapActivity.setTitle: the title view of the content takes the text when present;
     * otherwise the window title is used, which the untitled frame does not show.
     */
    @Override
    public void setTitle(CharSequence title) {
        // Looks in the current content view, so before onCreate there is none and the text goes to
        // the hidden window title.
        TextView titleView = (TextView) findViewById(R.id.title);
        if (titleView != null) {
            titleView.setText(title);
        } else {
            super.setTitle(title);
        }
    }

    /**
     * Replaces what the content area holds. Needs the content view, so call it after super.onCreate.
     */
    public void setView(View v) {
        ViewGroup content = (ViewGroup) findViewById(R.id.content);
        // Any view added earlier is removed first, so only the latest view passed to setView is
        // shown.
        content.removeAllViews();
        content.addView(v);
    }

    public void addButton(String title, int textColor, int backgroundRes, int textSizeSp, View.OnClickListener onClickListener) {
        // Each button is appended to the end of the row, so buttons appear in the order they are
        // added.
        ViewGroup buttons = (ViewGroup) findViewById(R.id.buttons);
        Button button = new Button(getContext());
        button.setText(title);
        button.setTextColor(textColor);
        button.setBackgroundResource(backgroundRes);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp);
        button.setOnClickListener(onClickListener);
        // Width 0 with weight 1 shares the row equally; with two buttons, each takes half the
        // width.
        buttons.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Set on every add; after the first button it changes nothing.
        buttons.setVisibility(View.VISIBLE);
    }

    public void addPrimaryButton(String title, View.OnClickListener onClickListener) {
        addPrimaryButton(title, onClickListener, R.drawable.dialog_button_primary);
    }

    public void addPrimaryButton(String title, View.OnClickListener onClickListener, int backgroundRes) {
        // Primary buttons have white text at 16sp on the given background.
        addButton(title, Color.WHITE, backgroundRes, 16, onClickListener);
    }

    public void addSecondaryButton(String title, View.OnClickListener onClickListener) {
        // Secondary buttons have black text at 16sp on the fixed secondary background.
        addButton(title, Color.BLACK, R.drawable.dialog_button_secondary, 16, onClickListener);
    }

    /**
     * Makes the window itself transparent, so only the content view draws.
     */
    public void clearDialogBackground() {
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

}
