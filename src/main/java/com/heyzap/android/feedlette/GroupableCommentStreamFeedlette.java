/*
 * Renders one stream comment as a CommentRow in a feed list and wires up its like, reply and
 * long-press menu actions. The constructor tidies the message, posts an unposted comment when
 * asked, and builds the title text once. render either reuses or creates the row and binds it from
 * the shared StreamItemComment. A like changes the comment's count and liked flag locally, shows
 * the new state through the updater that render supplies, then posts to the like or unlike
 * endpoint. A reply inserts a new owned reply feedlette, followed by an edit-reply feedlette,
 * directly after this one in the feed adapter.
 */
package com.heyzap.android.feedlette;

import android.content.Context;
import android.content.Intent;
import android.text.Spannable;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.activity.UserTextEntryForm;
import com.heyzap.android.dialog.DeleteCommentDialog;
import com.heyzap.android.dialog.MenuDialog;
import com.heyzap.android.dialog.ReportDialog;
import com.heyzap.android.feedlette.groupedstream.CommentRow;
import com.heyzap.android.feedlette.groupedstream.EditReplyFeedlette;
import com.heyzap.android.feedlette.groupedstream.GroupedStreamRow;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Model;
import com.heyzap.android.model.StreamItem;
import com.heyzap.android.model.StreamItemComment;
import com.heyzap.android.model.User;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.GenericCallback;
import com.heyzap.android.util.Logger;
import com.heyzap.android.view.FeedView;
import com.heyzap.android.view.HeyzapTextView;
import com.heyzap.android.view.MenuWrapper;

import java.util.HashMap;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class GroupableCommentStreamFeedlette extends Feedlette {
	private Boolean showLikeButton = true;
	private StreamItemComment streamComment = null;
	/**
	 * One listener is reused across renders; render hands it the current row's updater before
	 * attaching it, so a recycled row receives the like updates meant for it.
	 */
	private OnClickListener onClickListener;
	private GenericCallback<String> replyListener;
	/**
	 * Built once in the constructor, so the time-ago text reflects when the feedlette was created,
	 * not when it is rendered.
	 */
	private Spannable titleHtml;
	
    /**
     * Returns false here; the owned subclass returns true, which puts Delete on the long-press
     * menu even for comments the user does not own.
     */
    public boolean isOnOwnedThread() {
		return false;
	}

	/**
	 * A comment counts as nested when it has a parent comment id, as the replies created in render
	 * do.
	 */
	public boolean isNested() {
    	return streamComment.getParentCommentId() != null;
    }

	public GroupableCommentStreamFeedlette(StreamItemComment streamComment_, Boolean postComment) {
		streamComment = streamComment_;
		
		// sometimes there are more than 2 newlines in the message. this makes that blank line smaller
		streamComment.setMessage(StreamItem.stripRepeatedNewlines(streamComment.getMessage()));
		
		// Unposted comments get the like-button flag cleared.
		if (!streamComment_.isPosted()) {
			showLikeButton = false;
		}
		
		// post the comment if asked to and it hasn't been posted yet
		if (postComment && !streamComment_.isPosted()) {
			// Posting starts before the response listener is attached on the next line; on success
			// the adapter is notified so the row renders again from the comment's updated state.
			streamComment.post(getContext());
			streamComment.setPostResponseListener(new Model.OnPostResponseListener() {
				@Override
				public void onSuccess(Model model) {
					Analytics.event("comment-success");
					getFeedAdapter().notifyDataSetChanged();
				}
				
				@Override
				public void onFailure(Model model) { }
			});
		}
		
		onClickListener = new OnClickListener();
		
		// The title is the comment title, two non-breaking spaces, then the time ago in grey, all
		// parsed as HTML.
		titleHtml = HeyzapTextView.makeHtmlText(streamComment.getTitle() + "&nbsp&nbsp<font color='#929292'>" + streamComment.getTimeAgo() + "</font>");
		
	}

	public GroupableCommentStreamFeedlette(JSONObject jsonObject) throws JSONException {
		this(new StreamItemComment(jsonObject), false);
	}

	static class ViewHolder {
        TextView userView;
        TextView commentView;
        SmartImageView iconView;

        TextView whenView;
        CheckedTextView likeButton;
        TextView likeView;
        MenuWrapper menuButton;
        RelativeLayout wrapper;
    }
    
    private class OnClickListener implements View.OnClickListener {
        /**
         * Set by render before the listener is attached; onClick calls it without a null check, so
         * render must run before any click.
         */
        private GroupedStreamRow.LikeCommentViewUpdater updater;
        
        public void setUpdater(GroupedStreamRow.LikeCommentViewUpdater updater) {
            this.updater = updater;
        }
        
		@Override
		public void onClick(View v) {
            String endpoint;
            User u = CurrentUser.get();
            // Only a logged-in user can like; otherwise a HeyzapActivity context prompts for login
            // and any other context shows a toast.
            if (u != null) {
                HeyzapRequestParams hzrp = new HeyzapRequestParams();
                hzrp.put("stream_comment_id", Integer.toString(streamComment.getId()));
                
                // The endpoint is chosen from the state before the toggle. For example, a comment
                // with 3 likes that the user already likes goes to unlike, drops to 2, and then
                // userLikes flips to false.
                if (streamComment.getUserLikes()) {
                    endpoint = "unlike";
                    Analytics.event("stream-comment-unlike");
                    streamComment.decrementLikeCount();
                } else {
                    endpoint = "like";
                    Analytics.event("stream-comment-like");
                    streamComment.incrementLikeCount();
                }
                
                streamComment.setUserLikes(!streamComment.getUserLikes());
                // The row shows the new state at once, before the server replies.
                updater.onUpdate(streamComment.getUserLikes(), streamComment.getLikes(), null);

                HeyzapRestClient.post(getContext(), endpoint, hzrp, 
                    new HeyzapResponseHandler() {

                        @Override
                        public void onSuccess(JSONObject response) {
                            try {
                                response.getInt("status");
                            } catch (org.json.heyzap.JSONException e) {
                               
                            }
                        }                            
                    }
                ); 
            } else {
                if (getContext() instanceof HeyzapActivity) {
                    ((HeyzapActivity)getContext()).login("Join Heyzap so you can like that awesome comment");
                } else {
                    Toast.makeText(getContext(), "You must be logged in to like comments.", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
	
	@Override
    public View render(View view, final Context context, final FeedView webFeedView) {
		
        final CommentRow commentRow;
        
        if (view == null) {
        	CommentRow cr = new CommentRow(context);
        	commentRow = cr;
        } else {
        	commentRow = (CommentRow)view;
        }
        
        final boolean isNested = isNested();
        
        commentRow.setComment(streamComment);
        
        // The reply link appears only on posted comments that still show reply text; that flag is
        // cleared once a reply is added below.
        boolean showReply = streamComment.isPosted() && streamComment.getShowReplyText();
        final CommentRow row = commentRow;
        commentRow.setReplyClickListener(showReply, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent i = new Intent(v.getContext(), UserTextEntryForm.class);
				
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("first-reply", "true");
				Analytics.event("stream-details-threaded-comment-reply-clicked", params);
				
				((HeyzapActivity) v.getContext()).startActivityForResult(i, new HeyzapActivity.HeyzapActivityResultListener() {
					
					@Override
					public boolean onActivityResult(int code, Intent data) {
						
						// Returns true unless text came back and failed validation; a null data
						// intent still returns true.
						boolean eat = true;
						
						if (data != null) {
							
							String commentText = data.getStringExtra("text");
							if (StreamItemComment.validate(commentText)) {
								StreamItemComment reply = StreamItemComment.createLocalComment(commentText);
								// The parent id makes the reply nested, which affects how its
								// dividers are drawn.
								reply.setParentCommentId(streamComment.getId());
								
								GroupableCommentStreamOwnedFeedlette feedlette = new GroupableCommentStreamOwnedFeedlette(reply, true);
								
								Logger.log("bbb comment context null?", row.getContext() == null);
								feedlette.setContext(row.getContext());
								
								// Trace: if this comment sits at position 4, the reply goes to 5
								// and the edit-reply row to 6, just below it.
								int index = getFeedAdapter().getPosition(GroupableCommentStreamFeedlette.this);
								GroupableCommentStreamFeedlette.this.getFeedAdapter().insert(feedlette, index + 1);
								streamComment.setShowReplyText(false);
								row.setReplyClickListener(false, null);
								
								EditReplyFeedlette.OnReplyCreatedListener replyCreatedCallback = new EditReplyFeedlette.OnReplyCreatedListener() {
									
									@Override
									public void onReplyCreated(EditReplyFeedlette source, GroupableCommentStreamFeedlette created) {
										// Later replies from the edit row are inserted at the edit
										// row's own position, pushing it down so it stays below
										// the newest reply.
										int index = getFeedAdapter().getPosition(source);
										getFeedAdapter().insert(created, index);
										
										created.setFeedAdapter(getFeedAdapter());
										created.onNewPosition(index);
									}
								};
								
								EditReplyFeedlette ef = new EditReplyFeedlette(streamComment.getId());
								ef.setReplyCreatedCallback(replyCreatedCallback);
								getFeedAdapter().insert(ef, index + 2);
								
								ef.setFeedAdapter(getFeedAdapter());
								// The edit row is given this comment's position, not the position
								// it was inserted at.
								ef.onNewPosition(index);
								
								
							} else {
								eat = false;
							}
						}
						return eat;
					}
				});
			}
		});
        
        
        commentRow.setUserIconSmartImage(streamComment.getUserIcon(context));
        
        commentRow.setUserIconOnClickListener(streamComment.getAnchor().getDetailsClickListener());
    
    	commentRow.setTitle(titleHtml);
        
        commentRow.setNested(isNested);
        
        String comment_text = streamComment.getMessage();
        commentRow.setUserMessage(comment_text);
        commentRow.setUserMessageMaxLines(-1);
        
        // The last item gets the footer background; every other item gets a bottom divider here
        // that reflects its own nesting.
        if (isLast()) {
        	commentRow.setUseFooterBackground(true);
        } else {
        	commentRow.setUseFooterBackground(false);
        	commentRow.showBottomDivider(true, isNested);
        }
        // The top divider is set again below, based on whether the previous item is nested.
        commentRow.showTopDivider(true, isNested);
        
        commentRow.showLikeButton(streamComment.isPosted());
        
        
        // The current like state is pushed into the row before the listener is attached, so a
        // recycled row shows this comment's likes rather than the old ones.
        commentRow.getLikeCommentViewUpdater().onUpdate(streamComment.getUserLikes(), streamComment.getLikes(), null);
        onClickListener.setUpdater(commentRow.getLikeCommentViewUpdater());
        
        commentRow.setLikeButtonOnClickListener(onClickListener);

        commentRow.setOnClickListener(streamComment.getAnchor().getDetailsClickListener());
        
        CurrentUser.get();
        
        // the top divider depends on whether the previous comment is nested
        Feedlette previousFeedlette = null;
        // For the first item this asks for position -1; any IndexOutOfBoundsException is caught
        // and leaves previousFeedlette null, so the divider is drawn as not nested.
        try {
	        	if (getFeedAdapter() != null)
	        		previousFeedlette = getFeedAdapter().getItem(getPosition() - 1);
        } catch (IndexOutOfBoundsException e) { }
        
        boolean previousCommentIsNested = false;
        if (previousFeedlette != null) {
        	if (previousFeedlette instanceof GroupableCommentStreamFeedlette) {
        		GroupableCommentStreamFeedlette commentStreamFeedlette = (GroupableCommentStreamFeedlette) previousFeedlette;
        		previousCommentIsNested = commentStreamFeedlette.isNested();
        	}
        }
        
        
        commentRow.showTopDivider(true, previousCommentIsNested);
        // Applied to every row, including the last one, which skipped the bottom divider above.
        commentRow.showBottomDivider(true, isNested());
        
        final Context c = getContext();
        Logger.log("bbb rendering comment", streamComment.getMessage(), streamComment.getId(), isOnOwnedThread(), streamComment.isOwned(), c == null);
        	commentRow.setOnLongClickListener(new View.OnLongClickListener() {

				// getContext() may have changed since render, so check it again
				@Override
				public boolean onLongClick(View v) {
					if (getContext() == null) return false;
					MenuDialog popup = new MenuDialog(getContext());
					
					// Delete appears for the user's own comments or for any comment on an owned
					// thread, and Report for anyone else's comments. So another user's comment on
					// an owned thread offers both.
					if (isOnOwnedThread() || streamComment.isOwned()) {
						popup.add("Delete");
					}
					if (!streamComment.isOwned()) {
						popup.add("Report");
					}
	                popup.setOnMenuItemClickListener(new MenuDialog.MenuItemClickListener() {
						@Override
						public void onMenuItemClick(String itemName) {
							if (itemName.equals("Delete")) {
								Logger.log("bbb deleted comment id", streamComment.getId());
								DeleteCommentDialog d = new DeleteCommentDialog(getContext(), streamComment.getId(), streamComment.getMessage());
								d.setAfterDeleteListener(new Runnable() {

									@Override
									public void run() {
										// After a delete the whole feed view refreshes instead of
										// removing just this item.
										webFeedView.refresh();
									}
								});
								d.show();
							} else if (itemName.equals("Report")) {
								new ReportDialog(getContext(), streamComment).show();
							}
						}
					});
					
					popup.show();
					return true;
				}
			});
        return commentRow;
    }

	/**
	 * 0 likes gives an empty string, 1 gives "1 like", and 3 gives "3 likes".
	 */
	private String friendlyLikeText() {
		
		String msg = "";
		if (streamComment.getLikes() > 0 ) {
			msg += Integer.toString(streamComment.getLikes()) + " like";
		}
		if (streamComment.getLikes() > 1) {
			msg += "s";
		}
		
		return msg;
	}

	/**
	 * Passes the feedlette itself to the dialog, whereas the long-press menu passes the comment.
	 */
	public void showReportDialog() {
		new ReportDialog(getContext(), this).show();
	}

	public StreamItemComment getStreamComment() {
		return streamComment;
	}
 
}
