/*
 * Shows a form for writing a tip or a question about a game and posts it through ShareHandler.
 * ShareHandler reads the message text through the ParamSetter and sends it along with the state of
 * the share toggles. When it completes, onAddComplete queues a completion dialog carrying any new
 * badges, then finishes with FEED_DIRTY. Login results from the share toggles are passed back to
 * ShareHandler, and its dialogs are torn down in onDestroy.
 */
package com.heyzap.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.android.R;
import com.heyzap.android.ShareHandler;
import com.heyzap.android.dialog.TipQuestionCompleteDialog;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.Badge;
import com.heyzap.android.model.Game;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.util.BadgeQueue;
import com.heyzap.android.util.DialogQueue;

import java.util.LinkedList;

import org.json.heyzap.JSONObject;

/**
 * Posts a tip or a question ("stream_type" extra) for the "game" extra, with the usual share
 * toggles. On success the completion dialog is queued for the screen below and the form closes.
 */
public class TipQuestionForm extends HeyzapActivity {

	private ShareHandler shareHandler;
	private Game game;
	private String streamType;
	private EditText messageBox;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tip_question_form);
		showHeaderBar();

		// Both extras are required; streamType must be "tip" or "question" because it also forms
		// the parameter name and the messages.
		game = getIntent().getExtras().getParcelable("game");
		streamType = getIntent().getExtras().getString("stream_type");
		// The keyboard stays hidden until the user taps the message box.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		((TextView) findViewById(R.id.game_title)).setText(game.getName());
		((SmartImageView) findViewById(R.id.game_icon)).setImage(game.getIcon(), R.drawable.default_games_icon);

		messageBox = (EditText) findViewById(R.id.message);
		// For example, streamType "question" for a game named Chess gives "Ask a question about
		// Chess"; any other value gives the tip hint.
		messageBox.setHint(streamType.equals("question") ? "Ask a question about " + game.getName() : "Share a tip for " + game.getName());

		// The text is read when ShareHandler submits, not when this object is created.
		ShareHandler.ParamSetter paramSetter = new ShareHandler.ParamSetter() {
			@Override
			public void setParams(HeyzapRequestParams params) {
				// "tip_text" or "question_text"
				params.put(streamType + "_text", messageBox.getText().toString());
			}
		};
		shareHandler = new ShareHandler(this, game, paramSetter, (CheckBox) findViewById(R.id.facebook_toggle_button),
				(CheckBox) findViewById(R.id.twitter_toggle_button), (CheckBox) findViewById(R.id.location_toggle_button),
				streamType, "Posting...", null) {
			@Override
			public void onComplete(JSONObject response) {
				onAddComplete(response);
			}
		};

		findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Trimmed first, so a message of only spaces, such as "   ", has length 0 and is
				// rejected with a toast.
				if (messageBox.getText().toString().trim().length() == 0) {
					Toast.makeText(TipQuestionForm.this, "Please enter your " + streamType + ".", Toast.LENGTH_LONG).show();
					return;
				}
				shareHandler.submit();
			}
		});
	}

	@Override
	public void onDestroy() {
		// Released before super.onDestroy so that no dialog outlives the activity's window.
		shareHandler.destroyDialogs();
		super.onDestroy();
	}

	@Override
	public void onLoginComplete(int action, int resultCode) {
		// A login started by a share toggle resumes the pending share through ShareHandler.
		shareHandler.onLoginComplete(action);
	}

	/**
	 * ShareHandler calls this only for a status 200 reply.
	 */
	private void onAddComplete(JSONObject response) {
		final LinkedList<Badge> newBadges = BadgeQueue.pullBadgesFromJSON(response);
		// Built later with whichever context the queue provides, so the dialog can appear after
		// this form has finished.
		DialogQueue.instance().add(new DialogQueue.FutureDialog() {
			@Override
			public Dialog build(Context c) {
				return new TipQuestionCompleteDialog(c, game, newBadges, streamType);
			}
		}, DialogQueue.PRIORITY_HIGH);
		// FEED_DIRTY tells the calling screen to reload its feed.
		setResult(FEED_DIRTY);
		finish();
	}
}
