/*
 * Asks the user to confirm deleting one stream comment, showing the given message in a reused
 * layout with a new heading. Confirming closes the dialog, then posts the comment id to the
 * delete_comment endpoint with a loading text. On success it refreshes the hosting activity when
 * there is one, runs the optional after-delete callback and records an analytics event; on failure
 * it shows a long toast. Cancel only closes the dialog.
 */
package com.heyzap.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.heyzap.android.R;
import com.heyzap.android.activity.HeyzapActivity;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.util.Analytics;

import org.json.heyzap.JSONObject;

public class DeleteCommentDialog extends HeyzapDialog {

	int stream_comment_id;
	String message;
	
	public DeleteCommentDialog(Context _context, int stream_comment_id, String message) {
		super(_context);
		this.stream_comment_id = stream_comment_id;
		this.message = message;
	}
	
	/**
	 * Optional hook run after a successful delete. Set it through setAfterDeleteListener before
	 * the user confirms, since it is read only inside the success handler.
	 */
	Runnable afterDeleteListener = null;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
            
		//custom dialog
		View rateDialog = getLayoutInflater().inflate(R.layout.bad_behavior_dialog, null);
    	((TextView) rateDialog.findViewById(R.id.title)).setText("Delete Comment?");
        
    	TextView tv = (TextView) rateDialog.findViewById(R.id.message);
    	tv.setText(message);
    	
    	setView(rateDialog);
    	
        addPrimaryButton("Delete", new View.OnClickListener() {
            public void onClick(View v) {
            	// The dialog is cancelled before the request is sent, so the success and failure
            	// handlers run after it has closed. They reach the activity through
            	// getActivityContext rather than through the dialog's views.
            	cancel();
            	HeyzapRequestParams params = new HeyzapRequestParams("stream_comment_id", Integer.toString(stream_comment_id));
            	
                HeyzapRestClient.post(v.getContext(), "delete_comment", params, new HeyzapResponseHandler() {
                    
                    @Override
                    public void onSuccess(JSONObject response) {
                    	HeyzapActivity activity = (HeyzapActivity) DeleteCommentDialog.this.getActivityContext();
                    	if (activity != null)
                    		activity.onRefresh();
                    	
                    	if (afterDeleteListener != null)
                    		afterDeleteListener.run();

                    	Analytics.event("comment-deleted");
                    }
                    
                    @Override
                    public void onFailure(Throwable e) {
                    	Toast.makeText(DeleteCommentDialog.this.getActivityContext(), "Unable to delete comment", Toast.LENGTH_LONG).show();
                    }
                }.setLoadingText(v.getContext(), "Deleting  comment..."));
            }
        });
        
        addSecondaryButton("Cancel", new View.OnClickListener() {
            public void onClick(View v) {
            	cancel();
            }
        });
	}

	public void setAfterDeleteListener(Runnable runnable) {
		afterDeleteListener = runnable;
	}
}
