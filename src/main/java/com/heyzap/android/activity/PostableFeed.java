/*
 * Adds a reply box as the list footer of a BasicFeed and posts its text to the server. On submit
 * it requires a signed-in user and a non-empty trimmed message, then posts to postEndpoint with
 * the params from getPostParams, showing sendingText while the request runs. On success it reloads
 * the feed, clears the box and hides the keyboard. Subclasses change the endpoint and loading text
 * with the setters, or add request fields by overriding getPostParams. textField exists only after
 * createPostForm, so the show, hide and remove methods depend on onCreate having run.
 */
package com.heyzap.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;
import com.heyzap.android.view.HeyzapEditText;

import org.json.heyzap.JSONObject;

public class PostableFeed extends BasicFeed{

	private HeyzapEditText textField;
	/**
	 * Loading text shown while a post is in flight; it is read at submit time, so changing it
	 * after onCreate still takes effect.
	 */
	private String sendingText = "Sending message...";
    /**
     * Read only when the user submits, so a subclass may set it after super.onCreate.
     */
    protected String postEndpoint = "send_message";

	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The form goes in after super.onCreate, once the feed and its footer exist.
		addFooterView(createPostForm());
	}
	
	public ViewGroup createPostForm(){
		textField = new HeyzapEditText(PostableFeed.this);
		textField.setHint("Post a reply...");
		textField.setMultiLine();
        textField.setImeOptions(EditorInfo.IME_ACTION_SEND);
        textField.showSubmitButton("Post");
        
        textField.setSubmitHandler(new HeyzapEditText.SubmitHandler() {
            public void onSubmit(android.widget.TextView v) {
                if (CurrentUser.get() == null) {
                    Toast.makeText(PostableFeed.this, "You must be logged in to leave comments.", Toast.LENGTH_LONG).show();
                }else{
                    // Trimming means whitespace-only input becomes empty; for example "   " turns
                    // into "" and is rejected by validateMessage.
                    String message = textField.getText().toString().trim();
                    if(validateMessage(message)){
                        HeyzapRestClient.post(PostableFeed.this, postEndpoint, getPostParams(message), 
                                new HeyzapResponseHandler(){
                            @Override
                            public void onSuccess(JSONObject resp) {
                                // feed comes from BasicFeed; reloading it shows the new post.
                                feed.reload();
                                textField.setText("");
                                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                                // Closes the soft keyboard tied to the reply box's window once the
                                // post succeeds.
                                imm.hideSoftInputFromWindow(textField.getWindowToken(), 0);
                            }
                        }.setLoadingText(PostableFeed.this, sendingText));
                    }
                }
            }
        });
        
        return textField;
	}
    
	
	public void setPostEndpoint(String endpoint){
		this.postEndpoint = endpoint;
	}
	
	public void setSendingText(String text){
		this.sendingText = text;
	}
	
	/**
	 * Shows its own toast on rejection, so callers only need to check the returned flag.
	 */
	public boolean validateMessage(String message){
        if(message.length() == 0){
            Toast.makeText(this, "You forgot to fill in a message", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    public void hidePostForm(){
        textField.setVisibility(View.GONE);
    }

    public void showPostForm(){
        textField.setVisibility(View.VISIBLE);
    }

    public void removePostForm(){
        // Works only while textField is still a child of the footer view that onCreate filled.
        getFooterView().removeView(textField);
    }
    
    /**
     * The base request carries only the message; StreamDetails extends it with stream_item_id.
     */
    public HeyzapRequestParams getPostParams(String message){
        HeyzapRequestParams params = new HeyzapRequestParams();
        params.put("message", message);
        return params;
    }
}
