/*
 * Dialog that renders an unlock response as a feed of AchievementFeedlettes. All entries share one
 * click listener that opens the achievements feed for the stored game package and dismisses the
 * dialog. Because the title view exists only once onCreate sets the layout, a title set before
 * then is stored and applied in onCreate.
 */
package com.heyzap.android.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.heyzap.android.R;
import com.heyzap.android.activity.AchievementsFeed;
import com.heyzap.android.feedlette.AchievementFeedlette;
import com.heyzap.android.feedlette.Feedlette;
import com.heyzap.android.view.FeedView;

import java.util.ArrayList;
import java.util.List;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

/**
 * Lists the achievements of an unlock response ("achievements" array). Tapping one opens the
 * achievements feed of the game set with setGamePackage.
 */
public class AchievementDialogFull extends HeyzapDialog {

    /**
     * Parsed in onCreate, not in the constructor, so a malformed response only affects the feed.
     */
    private JSONObject response;
    private String gamePackage;
    /**
     * Null when setTitle was never called; onCreate passes it on anyway.
     */
    private CharSequence title;

    public AchievementDialogFull(Context context, boolean overlay, JSONObject response) {
        super(context, overlay);
        this.response = response;
    }

    public void setGamePackage(String gamePackage) {
        this.gamePackage = gamePackage;
    }

    /**
     * Kept until onCreate, when the layout's title view exists.
     */
    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
    }

    @Override
    protected int getLayout() {
        return R.layout.achievement_dialog_full;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls HeyzapDialog.setTitle directly, which now finds the layout's title view; calling
        // this.setTitle would only store the value again.
        super.setTitle(title);

        View.OnClickListener showAchievements = new View.OnClickListener() {
            public void onClick(View v) {
                // Uses HeyzapDialog.startActivity, which adds NEW_TASK flags when the dialog sits
                // on a non-Activity context, such as an overlay.
                Intent i = new Intent(getActivityContext(), AchievementsFeed.class);
                // Null when setGamePackage was never called.
                i.putExtra("game_context_package", gamePackage);
                startActivity(i);
                dismiss();
            }
        };

        List<Feedlette> feedlettes = new ArrayList<Feedlette>();
        // A JSON error stops the loop but keeps the entries already parsed; for example, a bad
        // third entry leaves two achievements listed.
        try {
            JSONArray achievements = response.getJSONArray("achievements");
            for (int i = 0; i < achievements.length(); i++) {
                Feedlette feedlette = new AchievementFeedlette(achievements.getJSONObject(i));
                feedlette.setOnClickListener(showAchievements);
                feedlettes.add(feedlette);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        FeedView feedView = new FeedView(getContext());
        ((FrameLayout) findViewById(R.id.feed_frame)).addView(feedView);
        feedView.connectFastAdapter(feedlettes);

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
