/*
 * Full-screen clickable toast window that holds a WebFeedView in a frame whose height is capped by
 * the screen height. On a touch release, a tap above the feed's top plus 35 px, or below its
 * bottom, hides the window and notifies the OnHideListener. Call orientationChange again when the
 * activity's display changes so the cap is worked out again.
 */
package com.heyzap.android.dialog;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.heyzap.android.R;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.ClickableToast;
import com.heyzap.android.view.WebFeedView;

public class LeaderboardLevelsDialog extends ClickableToast {

    /**
     * Holds at most one child, the feed last passed to setWebFeedView.
     */
    FrameLayout feedFrame;
    private WebFeedView webFeedView;
    private OnHideListener onHideListener;

    public LeaderboardLevelsDialog(Context context, Activity activity) {
        super(context);

        setContentView(R.layout.leaderboard_levels_dialog);

        feedFrame = (FrameLayout) findViewById(R.id.feed_frame);

        orientationChange(activity);

    }

    @Override
    public WindowManager.LayoutParams getWmParams() {
        WindowManager.LayoutParams wmParams = super.getWmParams();


        wmParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        wmParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        wmParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmParams.verticalMargin = 0;
        // Clears FLAG_LAYOUT_IN_SCREEN from the base flags, so the window is laid out inside the
        // screen decorations.
        wmParams.flags &= ~WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        return wmParams;
    }

    public WebFeedView getWebFeedView() {
        return webFeedView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no feed set, every touch goes to the base class.
        View targetView = null;
        if (webFeedView != null) {
            targetView = webFeedView;
        }

        if (targetView != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                Rect rect = new Rect(0, 0, 0, 0);
                targetView.getHitRect(rect);
                // Example: with a hit rect from 100 to 700, a release at y 120 (below 135) hides
                // the window. A release at y 400 is passed on, and one at y 720 hides the window.
                int padding = 35;

                // a tap above the feed (plus padding) or below it closes the dialog
                boolean y = (event.getY() < rect.top + padding) || (event.getY() > rect.bottom);

                if (y) {
                    this.hide();
                    // The touch is consumed here, so the base class never sees it.
                    return true;
                }
            }
        }

        return super.onTouchEvent(event);
    }

    public void hide() {
        super.hide();
        // Runs after every hide, whether it came from a tap or a direct call.
        if (null != this.onHideListener) {
            this.onHideListener.onHide();
        }
    }

    public void setWebFeedView(WebFeedView wfv) {
        webFeedView = wfv;
        // Old views are removed first, so the frame only ever shows the newest feed.
        feedFrame.removeAllViews();
        feedFrame.addView(webFeedView);
    }

    public void setOnHideListener(OnHideListener onHideListener) {
        this.onHideListener = onHideListener;
    }

    @Override
    public void show() {
        try {
            // A failed show is ignored, and the analytics event is still logged.
            super.show();
        } catch (IllegalStateException e) {
        }
        Analytics.event("leaderboards-levels-dialog-shown");
    }

    public void orientationChange(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;
        FrameLayout wrapper = (FrameLayout) findViewById(R.id.wrapper);
        ViewGroup.LayoutParams args = wrapper.getLayoutParams();
        // Example: if the scaled sizes are 585 and 90, an 800 px screen gives min(585, 710) = 585.
        // A 480 px screen gives min(585, 390) = 390.
        args.height = Math.min(Utils.getScaledSize(390), screenHeight - Utils.getScaledSize(60));
        wrapper.setLayoutParams(args);
    }


    /**
     * Called from hide each time the window is hidden.
     */
    public interface OnHideListener {
        public void onHide();
    }
}
