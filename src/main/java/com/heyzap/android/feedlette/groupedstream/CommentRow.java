/*
 * Shows one comment as a grouped-stream row: user icon, HTML title with tappable links, optional
 * message, optional Reply link and a spacer that indents nested replies. The constructor looks up
 * the child views, keeps the title left of the like area, and sets background, padding and
 * dividers. Setters then fill in each comment. setComment must come before setReplyClickListener,
 * which reads the comment's parent id.
 */
package com.heyzap.android.feedlette.groupedstream;

import android.content.Context;
import android.text.Spanned;
import android.view.View;
import android.widget.RelativeLayout;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.GroupedStreamFeedlette;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.StreamItemComment;
import com.heyzap.android.util.GenericCallback;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.HeyzapEditText;
import com.heyzap.android.view.HeyzapTextView;
import com.heyzap.android.view.HighlightingLinkMovementMethod;

public class CommentRow extends GroupedStreamRow {
	SmartImageView userIcon;
	HeyzapTextView title;
	HeyzapTextView userMessage;
	View threadedReplyEntry;
	HeyzapEditText replyEdit;
	SmartImageView replyUserIcon;
	HeyzapTextView replyText;
	RelativeLayout.LayoutParams titleParams;
	private boolean useFooterBackground = false;
	
	private boolean inDetailsView = true;
	private StreamItemComment streamComment = null;
	private GenericCallback<String> replyListener;
	private View spacer;

	public CommentRow(Context context, GenericCallback<String> onReplySubmitHandler) {
		super(context, R.layout.stream_comment);
		
		setMinimumHeight(Utils.getScaledSize(51));
		
		userIcon = (SmartImageView) findViewById(R.id.user_icon);
		title = (HeyzapTextView) findViewById(R.id.title);
		replyText = (HeyzapTextView) findViewById(R.id.reply_text);
		userMessage = (HeyzapTextView) findViewById(R.id.user_message);
		titleParams = (RelativeLayout.LayoutParams) title.getLayoutParams();
		// Stops a long title from running under the like controls.
		titleParams.addRule(RelativeLayout.LEFT_OF,R.id.like_wrapper_wrapper);
		spacer = findViewById(R.id.spacer);
		
		showBottomDivider(true);
		
		userIcon.setPressedStateOverlay(GroupedStreamFeedlette.userIconSmallOverlayBitmap);

		title.setMovementMethod(HighlightingLinkMovementMethod.getInstance());
		
		// With the default of true this asks for the threaded reply entry, which appears only for
		// registered users and only when that view exists.
		this.setInDetailsView(inDetailsView);
		// Cleared before setUseFooterBackground runs, so the non-footer background is grid_bg_mid
		// rather than the white variant.
		whiteBg = false;
		

		
		setUseFooterBackground(useFooterBackground);
		// Overrides the earlier showBottomDivider(true): the finished row shows only its top
		// divider.
		showBottomDivider(false);
		showTopDivider(true);
		
	}
	public CommentRow(Context context) {
		this(context, null);
	}
	@Override
	public void enablePadding(boolean enable) {
		setBackgroundResource(R.drawable.grouped_bg_mid_drawable);
		if (enable) {
			setPadding(Utils.getScaledSize(10.5f),0,Utils.getScaledSize(10.5f),0);
		} else {
			setPadding(0,0,0,0);
		}
	}

	private boolean whiteBg;
	public void setInDetailsView(boolean inDetailsView) {
		this.inDetailsView = inDetailsView;
		
		if (inDetailsView) {
			showThreadedReplyEntry();
		}
	}
	
	public void showThreadedReplyEntry() {
		if (CurrentUser.isRegistered() && threadedReplyEntry != null) {
			threadedReplyEntry.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Padding is reapplied after the background because setting a background drawable can replace
	 * the view's padding with the drawable's own.
	 */
	public void setUseFooterBackground(boolean useFooterBackground) {
		this.useFooterBackground = useFooterBackground;
		if (useFooterBackground) {
			setBackgroundResource(R.drawable.grouped_bg);
		} else {
			setBackgroundResource(whiteBg ? R.drawable.grouped_bg_mid_white_drawable : R.drawable.grouped_bg_mid_drawable);
			
		}
		
		setPadding(Utils.getScaledSize(10.5f),0,Utils.getScaledSize(10.5f),0);
	}
	
	public void setUserIconUrl(String url) {
		userIcon.setImageUrl(url);
	}
	
	/**
	 * Null clears the title; any other text is parsed as HTML.
	 */
	public void setTitle(String t) {
		if (t !=null) {
			title.setText(HeyzapTextView.makeHtmlText(t));
		} else {
			title.setText(null);
		}
	}
	
	public void setNested(boolean nested) {
		spacer.setVisibility(nested ? View.VISIBLE : View.GONE);
	}
	
	public void setTitle(Spanned t) {
		title.setText(t);
	}
	
	public void setReplyClickListener(boolean showReplyText, OnClickListener clickListener) {
		// streamComment must already be set. Reply is offered only on top-level comments, and the
		// message's bottom padding is 2 scaled pixels when Reply shows below it and 6 otherwise.
		if (showReplyText && streamComment.getParentCommentId() == null) {
			replyText.setVisibility(VISIBLE);
			userMessage.setPadding(userMessage.getPaddingLeft(), userMessage.getPaddingTop(), userMessage.getPaddingRight(), Utils.getScaledSize(2));
	
			replyText.setOnClickListener(clickListener);
		} else {
			replyText.setVisibility(GONE);
			userMessage.setPadding(userMessage.getPaddingLeft(), userMessage.getPaddingTop(), userMessage.getPaddingRight(), Utils.getScaledSize(6));

		}
	}
	
	public void setUserMessage(String m) {
		// Null or empty hides the message; anything else is shown as HTML.
		if (m == null || m.equals("")) {
			userMessage.setVisibility(GONE);
		} else if (m != null) {
			userMessage.setText(HeyzapTextView.makeHtmlText(m));
			userMessage.setVisibility(VISIBLE);
		} 
	}
	
	public String getUserMessage() {
		return userMessage.getText().toString();
	}
	
	public void setUserMessageMaxLines(int l) {
		HeyzapTextView.setMaxLines(userMessage, l);
	}
		
	public void setUserIconSmartImage(SmartImage icon) {
		Logger.log("Sam", "set icon", userIcon);
		// Shows the small loading bitmap until the icon arrives.
		userIcon.setImage(icon, null, GroupedStreamFeedlette.userIconSmallLoadingBitmap, false);
	}
	
	public void setUserIconOnClickListener(OnClickListener listener) {
		userIcon.setOnClickListener(listener);
	}

	public void setComment(StreamItemComment streamComment) {
		this.streamComment = streamComment;
		
	}
}
