/*
 * Renders a stream item that pairs an anchor with a ballast, an optional attachment and an
 * optional system message as one recyclable row. renderHelper first lets the parent build or reuse
 * the row. On first build only, it inflates the two-actor pane and stores its views in the holder.
 * Visibility, content and click handlers for each section are then set on every call. Two HTML
 * spans are built once per feedlette and reused across renders. The play button either launches
 * the game beside the other user for check-ins or opens a network selector.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spannable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.heyzap.android.R;
import com.heyzap.android.activity.PlayFriendsNetworkSelector;
import com.heyzap.android.activity.ScreenshotImage;
import com.heyzap.android.image.SmartImage;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.model.OldGroupableStreamItem;
import com.heyzap.android.model.User;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Logger;
import com.heyzap.android.view.EllipsizingTextView;
import com.heyzap.android.view.FeedView;
import com.heyzap.android.view.HeyzapTextView;

import java.util.HashMap;

import org.json.heyzap.JSONException;

public class TwoActorFeedlette extends SingularAnchoredFeedlette {
	/**
	 * Spans parsed from the ballast title and system message HTML. Each is built on the first
	 * render that needs it and reused afterwards, so later renders skip the parse but keep the
	 * text from that first render.
	 */
	Spannable ballastTitleSpan,messageSpan;

	public TwoActorFeedlette(OldGroupableStreamItem streamItem, Feedlette prev)
			throws JSONException {
		super(streamItem, prev);
	}

	@Override
	public View render(View vExisting, Context context, FeedView feedView) {	    
		// The stream row always renders with sameUser false. Callers passing true get the detail
		// variant: message alignment under the icon, no click-through on the message, and sameUser
		// forwarded to the message pane's setHtmlText.
		return renderHelper(vExisting, context, feedView, false);
	}



	@Override
	public View renderHelper(View vExisting, Context context, FeedView feedView, boolean sameUser) {	    
		// Read before the parent call because the pane inflation and view lookups below must run
		// once per new row; a recycled row already carries them in its tag.
		boolean alreadyBuiltView = (vExisting != null);
		View v = super.renderHelper(vExisting, context, feedView, sameUser);

		// The tag holds the holder made by createHolder, so it is this class's ViewHolder, with
		// the pane fields filled on first build.
		ViewHolder holder = (ViewHolder) v.getTag();

		if (!alreadyBuiltView) {
			super.inflatePane(context, v, R.layout.two_actor_pane);
			holder.ballastIcon = (SmartImageView) v.findViewById(R.id.ballast_icon);
			holder.ballastIconOverlay = (FrameLayout) v.findViewById(R.id.ballast_icon_overlay);
			holder.ballastTitle = (HeyzapTextView) v.findViewById(R.id.ballast_title);
			
			holder.attachmentMessageWrapper = (FrameLayout) v.findViewById(R.id.attachment_message_wrapper);
			holder.attachmentMessage = (EllipsizingTextView) v.findViewById(R.id.attachment_message);
			holder.attachmentHeyzapMessage = (HeyzapTextView) v.findViewById(R.id.attachment_heyzap_message);
			holder.attachmentScreenshotWrapper = (FrameLayout) v.findViewById(R.id.attachment_image_wrapper);
			holder.attachmentScreenshot = (SmartImageView) v.findViewById(R.id.attachment_image);

			holder.messagePanel = v.findViewById(R.id.granting_pane);
			holder.messagePanelIcon = (SmartImageView) v.findViewById(R.id.granting_icon);
			holder.messagePanelTitle = (HeyzapTextView) v.findViewById(R.id.granting_message);
		}

		// Ballast icon and title
		if (streamItem.getBallast() != null) {
			holder.ballastIcon.setVisibility(View.VISIBLE);
			holder.ballastTitle.setVisibility(View.VISIBLE);

			SmartImage img = streamItem.getBallast().getSmallStreamIcon(context);
			// The icon is decoded at 50x50 before it is handed to the view.
			img.setDecodeDimensions(50, 50);
			holder.ballastIcon.setImage(img);
			if (ballastTitleSpan == null){
				ballastTitleSpan = HeyzapTextView.makeHtmlText(streamItem.getBallast().getTitle());
			}
			holder.ballastTitle.setHtmlText(ballastTitleSpan, true);
		} else {  // hide ballast
			holder.ballastIcon.setVisibility(View.GONE);
			holder.ballastTitle.setVisibility(View.GONE);
		}

		
		
		/* get the attachment, its screenshot and the system message */
		OldGroupableStreamItem.Attachment attachment = streamItem.getAttachment();
		final SmartImage screenshot;
		if (attachment == null){
			screenshot = null;
		} else {
			screenshot = attachment.getScreenshot();
		}
		final OldGroupableStreamItem.SystemMessage message = streamItem.getMessage();
		
		// Attachment
		if (attachment != null) {

			// Attachment Message
			if (attachment.getMessage() != null && attachment.getMessage().length() > 0) {
			    // RelativeLayout addRule replaces any earlier rule with the same verb, so
			    // re-anchoring the shared wrapper on each render overwrites the position left by a
			    // previous item.
			    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.attachmentMessageWrapper.getLayoutParams();
			    boolean align_ballast = false;
			    // The text sits under the ballast icon only in the detail layout, with a ballast,
			    // no screenshot and no system message. For example, sameUser true, ballast
			    // present, screenshot null and message null gives align_ballast true; any
			    // screenshot puts the text under the title.
			    if (sameUser && streamItem.getBallast() != null && screenshot == null && message == null){
					    align_ballast = true;
				}
			    if (align_ballast){
				    params.addRule(RelativeLayout.ALIGN_LEFT, holder.ballastIcon.getId());
					params.addRule(RelativeLayout.BELOW, holder.ballastIcon.getId());
			    } else {
				    params.addRule(RelativeLayout.ALIGN_LEFT, holder.ballastTitle.getId());
					params.addRule(RelativeLayout.BELOW, holder.ballastTitle.getId());			    	
			    }
			    holder.attachmentMessageWrapper.setLayoutParams(params);
				
				holder.attachmentMessage.setText(HeyzapTextView.makeHtmlText(attachment.getMessage()));
				holder.attachmentMessage.setVisibility(View.VISIBLE);
				
			} else  {
				holder.attachmentMessage.setVisibility(View.GONE);
			}

			// HEYZAP MESSAGE
			if (attachment.getHeyzapMessage() != null && attachment.getHeyzapMessage().length() > 0) {

			    // When a Heyzap message exists, the wrapper is anchored under the title again,
			    // overriding the icon alignment chosen above in the same render.
			    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.attachmentMessageWrapper.getLayoutParams();
			    params.addRule(RelativeLayout.ALIGN_LEFT, holder.ballastTitle.getId());
				params.addRule(RelativeLayout.BELOW, holder.ballastTitle.getId());
			    holder.attachmentMessageWrapper.setLayoutParams(params);
			    
				holder.attachmentHeyzapMessage.setHtmlText(attachment.getHeyzapMessage(),true);
				holder.attachmentHeyzapMessage.setVisibility(View.VISIBLE);
			} else {
				holder.attachmentHeyzapMessage.setVisibility(View.GONE);
			}
			
			// Attachment Screenshot
			if (screenshot != null) {
				holder.attachmentScreenshot.setImage(screenshot);
				holder.attachmentScreenshot.setScaleUp(true);
				holder.attachmentScreenshotWrapper.setVisibility(View.VISIBLE);
				holder.attachmentScreenshot.setVisibility(View.VISIBLE);
				// The listener reads the screenshot URL from the final attachment at click time
				// and opens the full-screen viewer with it under screenshot_url.
				holder.attachmentScreenshot.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent imageIntent = new Intent(v.getContext(), ScreenshotImage.class);
						Logger.log("screenshot in", attachment.getScreenshotUrl());
						imageIntent.putExtra("screenshot_url", attachment.getScreenshotUrl());
						v.getContext().startActivity(imageIntent);
					}
				});
			} else {
				// Clearing the image keeps a recycled row from showing a screenshot loaded for a
				// previous item.
				holder.attachmentScreenshot.setImage(null);
				holder.attachmentScreenshotWrapper.setVisibility(View.GONE);
				holder.attachmentScreenshot.setVisibility(View.GONE);
			}
		} else {
			// With no attachment, every attachment view is hidden. The two text views get a
			// transparent background, undoing any press tint left from an earlier tap.
			holder.attachmentScreenshot.setImage(null);
			holder.attachmentMessage.setVisibility(View.GONE);
			holder.attachmentMessage.setBackgroundColor(Color.TRANSPARENT);
			holder.attachmentHeyzapMessage.setVisibility(View.GONE);
			holder.attachmentHeyzapMessage.setBackgroundColor(Color.TRANSPARENT);
			holder.attachmentScreenshotWrapper.setVisibility(View.GONE);
			holder.attachmentScreenshot.setVisibility(View.GONE);
		} 

		
		
		// System message (granting pane)
		if (message != null) {
			holder.messagePanel.setVisibility(View.VISIBLE);
			holder.messagePanelIcon.setVisibility(View.VISIBLE);
			holder.messagePanelTitle.setVisibility(View.VISIBLE);
			holder.messagePanelIcon.setImage(message.getIcon(context));
			if (messageSpan == null){
				messageSpan = HeyzapTextView.makeHtmlText(message.getMessage());
			}
			// sameUser is passed as the second setHtmlText argument, so the detail and stream
			// layouts differ here as well.
			holder.messagePanelTitle.setHtmlText(messageSpan, sameUser);

		} else {
			holder.messagePanelIcon.setImage(null);
			
			holder.messagePanel.setVisibility(View.GONE);
			holder.messagePanelIcon.setVisibility(View.GONE);
			holder.messagePanelTitle.setVisibility(View.GONE);
		}
		// The overlay starts hidden on each render. It is shown only when the ballast icon is
		// tapped, just before the ballast's own details listener runs with the icon as its view.
		holder.ballastIconOverlay.setVisibility(View.GONE);
		if (streamItem.getBallast() != null){
			final OnClickListener ballastListener = streamItem.getBallast().getDetailsClickListener();
			if (ballastListener != null){
				holder.ballastIcon.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						holder.ballastIconOverlay.setVisibility(View.VISIBLE);
						ballastListener.onClick(holder.ballastIcon);
					}
				});
			} else {
				// Dropping the listener stops a recycled icon from calling the handler of the item
				// that used the row before.
				holder.ballastIcon.setOnClickListener(null);
			}

		}
		
		if (!sameUser){ // is not details layout
			// In the stream layout, the message is capped at six lines. A tap flashes a
			// translucent dark background for 150 ms as feedback, then hands the tap to the stream
			// item's own click listener with the message view.
			holder.attachmentMessage.setMaxLines(6);
			final OnClickListener streamDetailsOnClickListener = streamItem.getOnClickListener();
			if (holder.attachmentMessage !=  null){
				holder.attachmentMessage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						holder.attachmentMessage.setBackgroundColor(0x22000000);
				        holder.attachmentMessage.postDelayed(new Runnable() {
							@Override
							public void run() {
								holder.attachmentMessage.setBackgroundColor(Color.TRANSPARENT);
							}
						}, 150L);
						
						streamDetailsOnClickListener.onClick(holder.attachmentMessage);
					}
				});
				
			}
			
			EllipsizingTextView.EllipsizeListener listener = new EllipsizingTextView.EllipsizeListener() {
				@Override
				public void ellipsizeStateChanged(boolean ellipsized) {
				}
			};

			holder.attachmentMessage.addEllipsizeListener(listener);

		}

		
		// The play button shows only when the item has a game and that game reports itself
		// addable; otherwise its wrapper is hidden.
		if (streamItem.hasGame() && streamItem.getBallast().getGame().isAddable()){
			holder.playButtonWrapper.setVisibility(View.VISIBLE);
			holder.playButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Game game = streamItem.getBallast().getGame();
					User otherUser = null;
					// In the check-in branch, the game must be installed and addable and both
					// users must be known. The user who is not the current user becomes the
					// overlay partner, with the anchor tried first. If both usernames match the
					// current user, otherUser stays null and the tap does nothing.
					if (streamItem.getStreamType().equals("checkin") && streamItem.includesCurrentUser() && streamItem.getAnchor().getUser() != null && streamItem.getSecondaryUser() != null && game.isInstalled() && game.isAddable()){
						if (!streamItem.getAnchor().getUser().getUsername().equals(CurrentUser.get().getUsername())){
							otherUser = streamItem.getAnchor().getUser();
						} else if (!streamItem.getSecondaryUser().getUsername().equals(CurrentUser.get().getUsername())){
							otherUser = streamItem.getSecondaryUser();
						}
						if (otherUser != null){
							game.launchWithPersistentOverlay(context, otherUser.getUsername());
						}
					} else {
						// Any other case records a stream-play-button-clicked event with the game
						// id, whether it is installed and whether it has a user identity. It then
						// opens the network selector for the game's URI.
						HashMap<String,String> statParams = new HashMap<String,String>(); statParams.put("game_id", Integer.toString(game.getLogicalMobileGameId())); statParams.put("game_installed", game.isInstalled() ? "true" : "false"); statParams.put("has_username", (game.getHasUserIdentity() ? "true" : "false"));Analytics.event("stream-play-button-clicked",statParams);
						Intent i = null;
						i = new Intent(v.getContext(), PlayFriendsNetworkSelector.class);
						
						i.setData(Uri.parse(game.getUri()));
						
						// Pass the anchor user, or else the creator, as the stream owner.
						if (streamItem.getAnchor().getUser() != null) {
							i.putExtra("stream_owner", streamItem.getAnchor().getUser().getUsername());
						} else {
							i.putExtra("stream_owner", streamItem.getUserThatCreatedStreamObj().getUsername());
						}
						v.getContext().startActivity(i);
					}
				}
			});
		} else {
			holder.playButtonWrapper.setVisibility(View.GONE);
		}
		
		return v;
	}

	@Override
	public AnchoredFeedlette.ViewHolder createHolder() { return new ViewHolder();}

	/**
	 * Caches the two-actor pane views, which are looked up once when the row is first built.
	 */
	static class ViewHolder extends SingularAnchoredFeedlette.ViewHolder {
		SmartImageView ballastIcon;
		FrameLayout ballastIconOverlay;
		HeyzapTextView ballastTitle;

		FrameLayout attachmentMessageWrapper;
		EllipsizingTextView attachmentMessage;
		HeyzapTextView attachmentHeyzapMessage;
		FrameLayout attachmentScreenshotWrapper;
		SmartImageView attachmentScreenshot;

		View messagePanel;
		SmartImageView messagePanelIcon;
		HeyzapTextView messagePanelTitle;
	}
}
