/*
 * Builds the vertical card view for one GroupableStreamItem, either in a feed or on its details
 * screen. renderHelper reuses a passed-in LinearLayout by handing its String-tagged children back
 * to the FeedView's view pool. It then stacks a header row, content rows (recursing through
 * grouped child items), an optional more-items row, inline comment rows and a footer. The static
 * getGroupedStreamRowFromJSON overloads turn each RenderableRow into a view and set its click
 * listener, like button and bottom divider. The forStreamDetails flag turns off header clicks, row
 * clicks, inline comments and the comment footer.
 */
package com.heyzap.android.feedlette;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.android.HeyzapApplication;
import com.heyzap.android.R;
import com.heyzap.android.activity.GroupableStreamDetails;
import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.activity.UserTextEntryForm;
import com.heyzap.android.feedlette.groupedstream.FooterRow;
import com.heyzap.android.feedlette.groupedstream.FullFooterRow;
import com.heyzap.android.feedlette.groupedstream.GroupedStreamRow;
import com.heyzap.android.feedlette.groupedstream.HeaderRow;
import com.heyzap.android.image.Filters;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.ActorObject;
import com.heyzap.android.model.GroupableStreamItem;
import com.heyzap.android.model.Model;
import com.heyzap.android.model.StreamItemComment;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.FeedView;
import com.heyzap.android.view.HeyzapTextView;

import java.util.HashMap;

import org.json.heyzap.JSONException;

@SuppressWarnings("rawtypes")
public class GroupedStreamFeedlette extends Feedlette {	
	
	public static final int PLACEHOLDER_COLOR = 0xFF3A4557;
	public static final int OVERLAY_COLOR = 0x88000000;
	/**
	 * These placeholders are built once, when the class loads, from the application context, so
	 * that context must already exist by then.
	 */
	public static final Bitmap userIconSmallLoadingBitmap = Filters.GroupedStreamUserIconFilter.getPlaceholder(HeyzapApplication.getContext(), PLACEHOLDER_COLOR);
	public static final Bitmap userIconSmallRoundLoadingBitmap = Filters.GroupedStreamUserIconRoundSmallFilter.getPlaceholder(HeyzapApplication.getContext(), PLACEHOLDER_COLOR);
	public static final Bitmap userIconBigRoundLoadingBitmap = Filters.GroupedStreamUserIconRoundBigFilter.getPlaceholder(HeyzapApplication.getContext(), PLACEHOLDER_COLOR);
	public static final Bitmap gameIconSmallLoadingBitmap = Filters.GroupedStreamGameIconSmallFilter.getPlaceholder(HeyzapApplication.getContext(), PLACEHOLDER_COLOR); 
	public static final Bitmap userIconSmallOverlayBitmap = Filters.GroupedStreamUserIconFilter.getPlaceholder(HeyzapApplication.getContext(), OVERLAY_COLOR);
	public static final Bitmap userIconSmallRoundOverlayBitmap = Filters.GroupedStreamUserIconRoundSmallFilter.getPlaceholder(HeyzapApplication.getContext(), OVERLAY_COLOR);
	public static final Bitmap userIconBigRoundOverlayBitmap = Filters.GroupedStreamUserIconRoundBigFilter.getPlaceholder(HeyzapApplication.getContext(), OVERLAY_COLOR);
	public static final Bitmap gameIconSmallOverlayBitmap = Filters.GroupedStreamGameIconSmallFilter.getPlaceholder(HeyzapApplication.getContext(), OVERLAY_COLOR); // with semi-transparent overlay

	public static final int PADDING_BETWEEN_ELEMENTS_DP = 10;
	
	static class ViewHolder {
		FrameLayout anchorIconOverlayView;
		SmartImageView anchorIconView;
		HeyzapTextView title;
	}
		
	private GroupableStreamItem streamItem;
	
	/**
	 * Only the item is kept; every row is rebuilt from it on each render.
	 */
	public GroupedStreamFeedlette(GroupableStreamItem streamItem) throws JSONException {
		this.streamItem = streamItem;
	}

	/**
	 * Feed rendering, so the header, rows and comment footer stay clickable.
	 */
	public View render(View convertView, Context context, FeedView feedView) {
		return renderHelper(convertView, context, feedView, false);
	}

	/**
	 * When convertView is given, it must be a LinearLayout built by this method, because it is
	 * cast and emptied; otherwise a new padded vertical layout is made. feedView may be null, in
	 * which case nothing is pooled and every row is newly created.
	 */
	public View renderHelper(View convertView, Context context, FeedView feedView, boolean forStreamDetails) {
		
		boolean alreadyBuiltView = convertView != null;
		LinearLayout list;

		if (alreadyBuiltView) {
			list = (LinearLayout)convertView;
			
			// Each String-tagged child goes back to the pool under its tag, so the lookups below,
			// which use the same tag names, can reuse it; untagged children are simply dropped by
			// removeAllViews.
			for (int i = 0; i < list.getChildCount(); i++) {
				View child = list.getChildAt(i);
				if (feedView != null 
						&& child.getTag() != null 
						&& child.getTag() instanceof String) {
					feedView.getViewPool().putView((String)child.getTag(), child);
				}
			}
			
			list.removeAllViews();
		} else {
			list = new LinearLayout(context);
			list.setOrientation(LinearLayout.VERTICAL);
			list.setPadding(0, Utils.getScaledSize(5), 0, Utils.getScaledSize(5));
			
		}


		ActorObject anchor = streamItem.getAnchor();
		// A pooled header is reused when available, and the tag is set again so the next recycle
		// pass returns it to the pool.
		HeaderRow headerRow = (HeaderRow)getViewFromPool(feedView, "HeaderRow");
		if(headerRow == null) {
			headerRow = new HeaderRow(context);
		}
		headerRow.setTag("HeaderRow");
		headerRow.setUserIconSmartImage(anchor.getSmallStreamIcon(context));
		ActorObject starboardAnchor = streamItem.getStarboardAnchor();
		// A pooled header may still show the previous item's right-side icons, so both are cleared
		// when there is no starboard anchor.
		if(starboardAnchor != null) {
			if(starboardAnchor.getType() == ActorObject.ActorType.USER) {
				headerRow.setUserIconRightSmartImage(starboardAnchor.getSmallCircleStreamIcon(context));
				headerRow.setUserIconRightOnClickListener(starboardAnchor.getDetailsClickListener());
			}
			if(starboardAnchor.getType() == ActorObject.ActorType.GAME) {
				headerRow.setGameIconRightSmartImage(starboardAnchor.getSmallCircleStreamIcon(context));
				headerRow.setGameIconRightOnClickListener(starboardAnchor.getDetailsClickListener());
			}

		} else {
			headerRow.setUserIconRightSmartImage(null);
			headerRow.setGameIconRightSmartImage(null);
		}
		headerRow.setTitle(streamItem.getTitleHtml());
		// This is null for items with grouped children, which leaves their header unclickable;
		// otherwise the wrapper logs an analytics event with the stream type and then calls a
		// freshly fetched listener for the same "header-row" source.
		View.OnClickListener headerClickListener = getFeedletteClickListener(streamItem, "header-row");
		if(headerClickListener == null) {
			headerClickListener = null;
		} else {
			headerClickListener = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					HashMap<String, String> properties = new HashMap<String, String>();
					properties.put("stream_type", streamItem.getStreamType());
			        
			        Analytics.event("stream-header-row-clicked", properties);
			        
			        getFeedletteClickListener(streamItem, "header-row").onClick(v);
					
				}
			};
		}
		// On the details screen the header itself is not clickable, but the anchor icon keeps its
		// details listener.
		headerRow.setOnClickListener(forStreamDetails ? null : headerClickListener);
		headerRow.setUserIconOnClickListener(anchor.getDetailsClickListener());
		headerRow.setMetadata(streamItem.getMetadataString());
		list.addView(headerRow);
		
		// Inline comments appear only in the feed; when they follow, the content rows are passed
		// false so their last row keeps its bottom divider above the comments.
		boolean showingInlineComments = streamItem.hasCommentRows() && !forStreamDetails;
		addGroupedStreamRows(context, list, streamItem, feedView, !showingInlineComments, forStreamDetails);


		// The more-items row is passed false, so it keeps its divider; a parse failure skips only
		// this row.
		if (streamItem.getMoreItemsRow() != null) {
			try {
				View moreItemsRow = getGroupedStreamRowFromJSON(context, streamItem.getMoreItemsRow(), streamItem, feedView, false, forStreamDetails);
				list.addView(moreItemsRow);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ActorObject.ActorObjectException e) {
				e.printStackTrace();
			}
		}

		
		// Passing true lets the final comment, or the more-comments row, hide its divider.
		if (showingInlineComments) {
			addCommentRows(context, list, streamItem, feedView, true,  forStreamDetails);
		}		
		
		// Items with grouped children get a plain FooterRow, other items in the feed get a
		// FullFooterRow that opens the comment form, and other items on the details screen get no
		// footer.
		if(streamItem.hasGrouped()) {
			FooterRow footer = (FooterRow)getViewFromPool(feedView, "FooterRow");
			if(footer == null) {
				footer = new FooterRow(context);
			}
			footer.setTag("FooterRow");
			list.addView(footer);
		} else if(!forStreamDetails) {
			FullFooterRow footer = (FullFooterRow)getViewFromPool(feedView, "FullFooterRow");
			if(footer == null) {
				footer = new FullFooterRow(context);
			}
			footer.setTag("FullFooterRow");
			if(!forStreamDetails) {
				// The click casts context to HeyzapActivity to start the form for a result, so
				// this feedlette must be rendered inside one.
				footer.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						HashMap<String, String> properties = new HashMap<String, String>();
						properties.put("stream_type", streamItem.getStreamType());
				        
				        Analytics.event("stream-footer-comment-clicked", properties);
						
						Intent i = new Intent(context, UserTextEntryForm.class);

						final Context activityContext = context;
						
						((HeyzapActivity)context).startActivityForResult(i, new HeyzapActivity.HeyzapActivityResultListener() {
							
							@Override
							public boolean onActivityResult(int resultCode, Intent data) {
								
								// data is null when the form returns without a result, and then
								// nothing is posted; the listener returns true in both cases.
								if(data != null) {
									StreamItemComment streamComment = StreamItemComment.createLocalComment(data.getStringExtra("text"));
									streamComment.setStreamItemId(streamItem.getId());
									
									// The dialog is indeterminate and cancelable and is cancelled
									// on both success and failure; only success shows a toast and
									// logs the submit event.
									final ProgressDialog loadingDialog = ProgressDialog.show(activityContext, "", "Posting your comment...", true, true);
									loadingDialog.show();
									streamComment.setPostResponseListener(new Model.OnPostResponseListener() {
										
										@Override
										public void onSuccess(Model m) {
											loadingDialog.cancel();
											Toast.makeText(activityContext, "Your comment has been posted!", Toast.LENGTH_LONG).show();
											
											HashMap<String, String> properties = new HashMap<String, String>();
											properties.put("stream_type", streamItem.getStreamType());
									        
									        Analytics.event("stream-footer-comment-submitted", properties);
											
										}
										
										@Override
										public void onFailure(Model m) {
											loadingDialog.cancel();
										}
									});
									streamComment.post(activityContext);
								}
								
								return true;
							}
						});
					}
				});
			}
			if(context instanceof GroupableStreamDetails) {
				final GroupableStreamDetails details = (GroupableStreamDetails)context;
			
			}
			
			list.addView(footer);

		}
		list.setBackgroundResource(R.color.GroupedStreamBackground);
		return list;
	}

	/**
	 * Returns null for items with grouped children, otherwise the item's details listener labelled
	 * with where the click came from; the header code relies on this null to leave grouped headers
	 * unclickable.
	 */
	public View.OnClickListener getFeedletteClickListener( GroupableStreamItem streamItem, String clickedFrom) {
		if(streamItem.hasGrouped()) {
			return null;
		}
		return streamItem.getStreamDetailsOnClickListener(clickedFrom);
	}
	
	
	/**
	 * Returns null when there is no FeedView or it has no pool, and callers then build a new row.
	 */
	private View getViewFromPool(FeedView feedView, String type) {
		if(feedView != null && feedView.getViewPool() != null) {
			return feedView.getViewPool().takeView(type);
		} else {
			return null;
		}

	}
	
	/**
	 * This overload always shows the background around images.
	 */
	public static void addGroupedStreamRows(Context context, ViewGroup feed, GroupableStreamItem streamItem, FeedView webFeedView, boolean bottomDividerBool, boolean forStreamDetails) {
		addGroupedStreamRows(context, feed, streamItem, webFeedView, bottomDividerBool, forStreamDetails, true);
	}

	/**
	 * Recurses through grouped children and renders only leaf rows, ignoring the incoming flag for
	 * grouped items: only the last child gets true, and inside an item only its last row receives
	 * the flag. For example, with two children of three rows each, only row three of child two is
	 * passed true. A row that throws is logged and skipped.
	 */
	public static void addGroupedStreamRows(Context context, ViewGroup feed, GroupableStreamItem streamItem, FeedView webFeedView, boolean bottomDividerBool, boolean forStreamDetails, boolean showBackgroundAroundImages) {

		if (streamItem.hasGrouped()) {
			int len = streamItem.getGroupedStreamItems().size();

			for (int i = 0; i < len; i++) {
				GroupableStreamItem groupedStreamItem = streamItem.getGroupedStreamItems().get(i);
				addGroupedStreamRows(context, feed, groupedStreamItem, webFeedView, i == len-1, forStreamDetails, showBackgroundAroundImages);
			}

		} else if (streamItem.hasRows()) {
			int len = streamItem.getRows().size();

			for (int i = 0; i < len; i++) {
				GroupableStreamItem.RenderableRow renderableRow = streamItem.getRows().get(i);

				boolean last = i == len-1;
				View rowView = null;
				try {
					rowView = getGroupedStreamRowFromJSON(context, renderableRow, streamItem, webFeedView, bottomDividerBool && last, forStreamDetails, showBackgroundAroundImages);
				} catch (JSONException e) {
					Logger.log("bbb addGroupedStream Row JSONException", e);
					e.printStackTrace();
					continue;
				} catch (ActorObject.ActorObjectException e) {
					Logger.log("bbb addGroupedStream Row ActorObjectException", e);
					e.printStackTrace();
					continue;
				} 
				if (rowView != null) {
					feed.addView(rowView);
				}
				
			}
		}
	}


	/**
	 * Only leaf items show inline comments. Each comment row is built with isComment true, which
	 * hides its like button. The last comment row asks to hide its divider only when no
	 * more-comments row follows, because that row then comes last and always asks to hide it.
	 */
	public void addCommentRows(Context context, ViewGroup feed, GroupableStreamItem streamItem, FeedView webFeedView, boolean bottomDividerBool, boolean forStreamDetails) {
		if (!streamItem.hasGrouped() && streamItem.hasCommentRows()) {
			
			boolean showMoreComments = streamItem.getMoreCommentsRow() != null;
			
			int len = streamItem.getCommentRows().size();

			for (int i = 0; i < len; i++) {
				GroupableStreamItem.RenderableRow renderableRow = streamItem.getCommentRows().get(i);

				boolean last = (i == len-1) && !showMoreComments;
				View rowView = null;
				try {
					rowView = getGroupedStreamRowFromJSON(context, renderableRow, streamItem, webFeedView, last, forStreamDetails, true, true);
					// This replaces the listener set while the row was built with one labelled
					// "inline-comment-row".
					rowView.setOnClickListener(streamItem.getStreamDetailsOnClickListener("inline-comment-row"));
				} catch (JSONException e) {
					Logger.log("bbb addComment Row JSONException", e);
					e.printStackTrace();
					continue;
				} catch (ActorObject.ActorObjectException e) {
					Logger.log("bbb addComment Row ActorObjectException", e);
					e.printStackTrace();
					continue;
				} 
				if (rowView != null) {
					feed.addView(rowView);
				}
			}
			
			if (showMoreComments) {
				GroupableStreamItem.RenderableRow renderableRow = streamItem.getMoreCommentsRow();
				View rowView = null;
				try {
					rowView = getGroupedStreamRowFromJSON(context, renderableRow, streamItem, webFeedView, true, forStreamDetails);
					// The more-comments row leads to the details screen under its own
					// "see-more-comments-row" label; if it fails to parse, it is left out.
					rowView.setOnClickListener(streamItem.getStreamDetailsOnClickListener("see-more-comments-row"));
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (ActorObject.ActorObjectException e) {
					e.printStackTrace();
				}
				
				if (rowView != null) {
					feed.addView(rowView);
				}
			}
		}
	}

	

	/**
	 * This overload passes showBackgroundAroundImages as true and isComment as false.
	 */
	public static View getGroupedStreamRowFromJSON(Context context, GroupableStreamItem.RenderableRow renderableRow, GroupableStreamItem streamItem, FeedView feedView, boolean bottomDividerBool, boolean forStreamDetails) throws JSONException, ActorObject.ActorObjectException {
		return getGroupedStreamRowFromJSON(context, renderableRow, streamItem, feedView, bottomDividerBool, forStreamDetails, true);
	}

	/**
	 * This overload passes isComment as false.
	 */
	public static View getGroupedStreamRowFromJSON(Context context, GroupableStreamItem.RenderableRow renderableRow, GroupableStreamItem streamItem, FeedView feedView, boolean bottomDividerBool, boolean forStreamDetails, boolean showBackgroundAroundImages) throws JSONException, ActorObject.ActorObjectException {
		return getGroupedStreamRowFromJSON(context, renderableRow, streamItem, feedView, bottomDividerBool, forStreamDetails, showBackgroundAroundImages, false);
	}

	/**
	 * Drawing is left to the row itself; this method then sets clicks and decorations. Any
	 * non-null view from render is cast to GroupedStreamRow, so rows must return that type. In the
	 * feed the row first gets the item's "content-row" details listener, which is replaced by the
	 * row's custom listener when it has one; on the details screen the row is made unclickable.
	 */
	public static View getGroupedStreamRowFromJSON(Context context, GroupableStreamItem.RenderableRow renderableRow, GroupableStreamItem streamItem, FeedView feedView, boolean bottomDividerBool, boolean forStreamDetails, boolean showBackgroundAroundImages, boolean isComment) throws JSONException, ActorObject.ActorObjectException {
		View view;
	
		// grouped items always keep the divider; otherwise the last row drops it
		boolean hideBottomDivider = streamItem.isGrouped() && !forStreamDetails ? false : bottomDividerBool;

		
		view = renderableRow.render(context, feedView, streamItem, forStreamDetails, showBackgroundAroundImages);
		
		if(view != null && !forStreamDetails) {
			((GroupedStreamRow)view).setOnClickListener(streamItem.getStreamDetailsOnClickListener("content-row"));
			if(renderableRow.getCustomRowOnClickListener(context) != null) {
				((GroupedStreamRow)view).setOnClickListener(renderableRow.getCustomRowOnClickListener(context));
			}
		} else if (view != null) {
			((GroupedStreamRow)view).setOnClickListener(null);
			((GroupedStreamRow)view).setClickable(false);
		}
		
		// A true bottomDividerBool means hide: a last leaf row passed true gets
		// showBottomDivider(false). The same row in an item whose isGrouped() is true, outside the
		// details screen, gets showBottomDivider(true).
		if (view != null) {
			if (view instanceof GroupedStreamRow) {
				GroupedStreamRow groupedStreamRow = (GroupedStreamRow)view;
				if (groupedStreamRow != null) {
					groupedStreamRow.showLikeButton(!isComment);
					groupedStreamRow.showBottomDivider(!hideBottomDivider);
				}
			}
		} else {
			TextView t = new TextView(context);
			Logger.log("bbb bad renderable row COMMENT");
			t.setText("NO VIEW FOR THIS!");		
			t.setPadding(20,22,22,22);
			view = t;
		}
		return view;
	}

}
