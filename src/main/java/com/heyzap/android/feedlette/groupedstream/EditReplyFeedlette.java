/*
 * Shows a reply box under a comment and turns submitted text into a new local reply. Tapping the
 * box starts UserTextEntryForm for a result; the returned text goes to replyListener, which
 * validates it, creates a local StreamItemComment tied to parentId, wraps it in a
 * GroupableCommentStreamFeedlette and passes it to the OnReplyCreatedListener. Because list views
 * are recycled, the ViewHolder remembers which feedlette it last showed and saves any typed text
 * into that feedlette before binding a new one, and render puts the saved text back. Dividers are
 * separate views whose left inset depends on whether the previous row is nested.
 */
package com.heyzap.android.feedlette.groupedstream;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.heyzap.android.R;
import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.activity.UserTextEntryForm;
import com.heyzap.android.feedlette.Feedlette;
import com.heyzap.android.feedlette.GroupableCommentStreamFeedlette;
import com.heyzap.android.feedlette.GroupedStreamFeedlette;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.StreamItemComment;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.GenericCallback;
import com.heyzap.android.util.Utils;
import com.heyzap.android.view.FeedView;

import java.util.HashMap;

import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class EditReplyFeedlette extends Feedlette {

    /**
     * Receives each reply built from valid text, along with the feedlette whose box produced it.
     */
    public interface OnReplyCreatedListener {
        public void onReplyCreated(EditReplyFeedlette parent, GroupableCommentStreamFeedlette reply);
    }

    private GenericCallback<String> replyListener;
    private OnReplyCreatedListener replyCreatedCallback;

    private int parentId;
    /**
     * Text typed into the box but not submitted, saved here when this row's view is reused for
     * another feedlette.
     */
    private String message;


    public EditReplyFeedlette(JSONObject jobj) throws JSONException {
        // Reads parent_id as an int; a missing or non-integer value throws JSONException to the
        // caller.
        this(jobj.getInt("parent_id"));
    }

    public EditReplyFeedlette(StreamItemComment streamComment) {
        this(streamComment.getId());
    }

    public EditReplyFeedlette(final int parentId) {
        super();

        this.parentId = parentId;

        this.replyListener = new GenericCallback<String>() {
            @Override
            public void call(String message) {
                // Invalid text is dropped silently, and any exception while building or delivering
                // the reply is caught, so no error reaches the user.
                if (StreamItemComment.validate(message)) {
                    try {
                        StreamItemComment streamComment = StreamItemComment.createLocalComment(message);
                        // Links the new comment to the comment this box replies to, using the
                        // parentId captured by the constructor.
                        streamComment.setParentCommentId(parentId);
                        GroupableCommentStreamFeedlette feedlette = new GroupableCommentStreamFeedlette(streamComment, true);

                        EditReplyFeedlette.this.replyCreatedCallback.onReplyCreated(EditReplyFeedlette.this, feedlette);

                    } catch (Exception e) {

                    }
                }
            }
        };
    }

    /**
     * Must be set before the entry form can return text, because replyListener calls this callback
     * directly.
     */
    public void setReplyCreatedCallback(OnReplyCreatedListener callback) {
        this.replyCreatedCallback = callback;
    }

    @Override
    public View render(View convertView, final Context context, FeedView webFeedView) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = getInflater(context).inflate(R.layout.grouped_stream_edit_reply_feedlette, null);

            holder = new ViewHolder(convertView);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Must run before setText: it saves the text left in the reused EditText into the
        // feedlette that last owned the view, and only then is this row's stashed message written
        // over it.
        holder.updateFeedlette(this);
        holder.editReply.setText(this.message);
        holder.editReply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, UserTextEntryForm.class);
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("first-reply", "false");
                Analytics.event("stream-details-threaded-comment-reply-clicked", params);

                ((HeyzapActivity) context).startActivityForResult(i, new HeyzapActivity.HeyzapActivityResultListener() {

                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        // A missing result intent is ignored; only the text extra is read from it.
                        if (data != null) {
                            replyListener.call(data.getStringExtra("text"));
                        }
                        return true;
                    }
                });
            }
        });

        // The icon is set only once per view and only for registered users, so a recycled view
        // keeps whatever icon it already has.
        if (holder.userIcon.getSmartImage() == null && CurrentUser.isRegistered()) {
            holder.userIcon.setPressedStateOverlay(GroupedStreamFeedlette.userIconSmallRoundOverlayBitmap);
            holder.userIcon.setImage(CurrentUser.get().getSmallStreamIcon());
        }

        // At position 0 the lookup asks for index -1. The IndexOutOfBoundsException is caught
        // and treated as having no previous row.
        Feedlette previous = null;
        boolean previousItemNested = false;
        try {
            previous = this.getFeedAdapter().getItem(this.getPosition() - 1);
        } catch (IndexOutOfBoundsException e) {

        }
        // Only a comment row can count as nested; any other previous row leaves the top divider
        // full width.
        if (previous != null && previous instanceof GroupableCommentStreamFeedlette) {
            GroupableCommentStreamFeedlette prev = (GroupableCommentStreamFeedlette) previous;
            previousItemNested = prev.isNested();
        }

        // With a nested previous row, the top divider starts 43.5 scaled units from the left; the
        // bottom divider is always full width.
        holder.showTopDivider(true, previousItemNested);
        holder.showBottomDivider(true, false);

        return convertView;
    }

    /**
     * Called by the ViewHolder when the view moves to another feedlette, so render can restore
     * this text later.
     */
    public void stashMessage(String message) {
        this.message = message;
    }

    private static class ViewHolder {
        EditReplyFeedlette currentFeedlette;
        View topDivider;
        View bottomDivider;
        EditText editReply;
        SmartImageView userIcon;

        public ViewHolder(View convertView) {
            // Assumes the inflated root is a RelativeLayout; the divider views are added after the
            // layout's own children, so they draw on top of them.
            RelativeLayout replyView = (RelativeLayout) convertView;

            bottomDivider = new View(convertView.getContext());
            bottomDivider.setBackgroundResource(R.color.GroupedStreamDividerDark);
            replyView.addView(bottomDivider);

            topDivider = new View(convertView.getContext());
            topDivider.setBackgroundColor(0xffffffff);
            replyView.addView(topDivider);

            editReply = (EditText) convertView.findViewById(R.id.edit_message);

            userIcon = (SmartImageView) convertView.findViewById(R.id.user_icon);
        }

        /**
         * On first use there is no previous feedlette to save text into.
         */
        public void updateFeedlette(EditReplyFeedlette feedlette) {
            if (currentFeedlette != null) {
                currentFeedlette.stashMessage(editReply.getText().toString());
            }
            currentFeedlette = feedlette;
        }

        public void showBottomDivider(boolean show) {
            showBottomDivider(show, null);
        }

        public void showBottomDivider(boolean show, boolean nested) {
            showBottomDivider(show, null, nested);
        }

        public void showBottomDivider(boolean show, Float thicknessDp) {
            showBottomDivider(show, thicknessDp, false);
        }

        public void showBottomDivider(boolean show, Float thicknessDp, boolean nested) {
            int vis = show ? View.VISIBLE : View.GONE;
            bottomDivider.setVisibility(vis);
            // Default thickness is 0.5 scaled units; a non-null thicknessDp replaces it, and
            // nested adds a 43.5-unit left margin.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getScaledSize(0.5f));
            if (thicknessDp != null) {
                params.height = Utils.getScaledSize(thicknessDp.floatValue());
            }
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            params.setMargins(nested ? Utils.getScaledSize(43.5f) : 0, 0, 0, 0);
            bottomDivider.setLayoutParams(params);
        }

        public void showTopDivider(boolean show) {
            showTopDivider(show, null);
        }

        public void showTopDivider(boolean show, boolean nested) {
            showTopDivider(show, null, nested);
        }

        public void showTopDivider(boolean show, Float thicknessDp) {
            showTopDivider(show, thicknessDp, false);
        }

        /**
         * Follows the same rules as showBottomDivider, but pinned to the parent's top edge.
         */
        public void showTopDivider(boolean show, Float thicknessDp, boolean nested) {
            int vis = show ? View.VISIBLE : View.GONE;
            topDivider.setVisibility(vis);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.getScaledSize(0.5f));
            if (thicknessDp != null) {
                params.height = Utils.getScaledSize(thicknessDp.floatValue());
            }
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            params.setMargins(nested ? Utils.getScaledSize(43.5f) : 0, 0, 0, 0);
            topDivider.setLayoutParams(params);
        }
    }
}
