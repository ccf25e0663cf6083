/*
 * Shows the tips and questions posted for one game. onCreate loads get_tips_and_questions for the
 * game's package, limited to NUM_ITEMS, into a WebFeedView with a GameQuestionsHeader above it and
 * an empty background strip as footer, and reads items from the stream key. The nested factory
 * turns each item into a Tip2Feedlette or QuestionFeedlette according to its action field. The
 * feed reloads on every resume and from the refresh menu entry, and the add buttons open
 * TipQuestionForm with the game and a tip or question stream_type.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.Feedlette;
import com.heyzap.android.feedlette.FeedletteFactory;
import com.heyzap.android.feedlette.QuestionFeedlette;
import com.heyzap.android.feedlette.Tip2Feedlette;
import com.heyzap.android.model.Game;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.util.Logger;
import com.heyzap.android.view.GameQuestionsHeader;
import com.heyzap.android.view.WebFeedView;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class GameQuestions extends HeyzapActivity {
    private WebFeedView feedView;
    private Game game;
    /**
     * Sent as the limit param, so each request carries "8".
     */
    private final static int NUM_ITEMS = 8;
    private FeedletteFactory factory;
    
    @Override
    public int getMenuOptions() {
    	// Adds refresh to whatever options the parent offers; selecting it calls onRefresh.
    	int options = MENU_REFRESH;
    	return super.getMenuOptions() | options;
    }  
    
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.game_questions);
      showHeaderBar();
      
      game = (Game) getIntent().getExtras().getParcelable("game");
      if (game != null && game.isServerDataLoaded()) {
      }
      
      HeyzapRequestParams params = new HeyzapRequestParams();
      params.put("for_game_package", game.getPackageName());
      params.put("limit", String.valueOf(NUM_ITEMS));
      
      feedView = (WebFeedView) findViewById(R.id.feed_view);
      feedView.setFeedletteFactory(new MyFeedletteFactory());
      
      Logger.log("ttt 1");
      GameQuestionsHeader header = new GameQuestionsHeader(this, game);
      feedView.addHeaderView(header);
      
      LinearLayout footerView = new LinearLayout(this);
      footerView.setBackgroundResource(R.drawable.bg_section_bottom);
      feedView.addFooterView(footerView);
      feedView.setEmptyLoadedText("No tips or questions yet.\nBe the first to add one!");
      feedView.setStreamObjectName("stream");
      feedView.load("get_tips_and_questions", params);
   }

    @Override
    public void onRefresh() {
            feedView.reload();
    }
    
    @Override
    public void onResume() {
            // Runs on every resume, including the first one right after onCreate has called load,
            // so returning from TipQuestionForm shows new posts.
            feedView.reload();
            super.onResume();
    }

    public void addTip(View v) {
            Intent i = new Intent(this, TipQuestionForm.class);
        i.putExtra("game", game);
        i.putExtra("stream_type", "tip");
        startActivity(i);
    }

    public void addQuestion(View v) {
            Intent i = new Intent(this, TipQuestionForm.class);
        i.putExtra("game", game);
        i.putExtra("stream_type", "question");
        startActivity(i);
    }

    static class MyFeedletteFactory extends FeedletteFactory {
    	@Override
    	public Feedlette getFeedlette(JSONObject jobj, JSONObject fullResponse) {
    		Feedlette feedlette = null;
    		try {
    			// Items with any other action fall back to the base factory; a missing action key
    			// throws JSONException, and the method then returns null.
    			String action = jobj.getString("action");
    			if (action.equals("tip")) {
    				feedlette = new Tip2Feedlette(jobj);
    			} else if (action.equals("question")) {
    				feedlette = new QuestionFeedlette(jobj);
    			} else {
    				feedlette = super.getFeedlette(jobj, fullResponse);
    			}
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    		return feedlette;
    	};
    };
}
