/*
 * Screen for a game's live chat room. onCreate builds a JSON string naming the room and describing
 * the game, hands the game to the GameChatView, registers a connectivity callback in the inherited
 * connectivityListeners list, and wires the message box's Send button to onMessageSubmitted. The
 * chat view is marked connected in onStart and disconnected in onStop, and onDestroy removes the
 * callback before destroying the view. Messages from registered users go straight to the view,
 * while anyone else is sent to login. When the logged-in user changes, the activity relaunches
 * itself and carries the unsent text in the saved_message extra.
 */
package com.heyzap.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.jalberix.socket.io.IOSocket;
import com.heyzap.android.R;
import com.heyzap.android.model.CurrentUser;
import com.heyzap.android.model.Game;
import com.heyzap.android.util.Analytics;
import com.heyzap.android.util.Logger;
import com.heyzap.android.view.GameChatView;
import com.heyzap.android.view.HeyzapEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class GameChat extends HeyzapActivity {
    private String url = "/mobile_web_views/chat/index";
    private String endpoint = "get_game_data";
    /**
     * Replaced in onCreate by the room and game JSON; it stays "{}" if building that JSON throws.
     */
    private String data = "{}";
    /**
     * Request code passed to login when an unregistered user tries to send a message.
     */
    private int ACTION_LOGIN_TO_CHAT = 25;
    private GameChatView chatView;
    private Game game;
    private IOSocket socket;
    private LinearLayout contents;
    private com.heyzap.android.util.Callback<Boolean> connectivityListener;
    
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.game_chat);
      showHeaderBar();
      
      game = (Game) getIntent().getExtras().getParcelable("game");
      if (game != null && game.isServerDataLoaded()) {}
      
      try {
          JSONObject dataObj = new JSONObject();
          // For a logical package com.example.game the room name is "game-com.example.game".
          dataObj.put("room", "game-" + game.getLogicalPackage());
          
          JSONObject gameObj = new JSONObject();
          gameObj.put("name", game.getName());
          gameObj.put("game_package", game.getPackageName());
          gameObj.put("thumbnail", game.getIconUrl());
          
          dataObj.put("game", gameObj);
          this.data = dataObj.toString();
      } catch (JSONException ex) {
          Logger.log(ex);
      }
      
      chatView = (GameChatView) findViewById(R.id.chat_view);
      chatView.initializeGameChat(game);
        
      // Kept in a field so that onDestroy can remove exactly this callback from the shared list.
      connectivityListener = new com.heyzap.android.util.Callback<Boolean>() {
          public void call(Boolean status) {
              if (GameChat.this.chatView != null) {
                  GameChat.this.chatView.setIsConnected(status);
              }
          }              
      };
      connectivityListeners.add(connectivityListener);
      
      HeyzapEditText messageForm = (HeyzapEditText) findViewById(R.id.message);
      messageForm.showSubmitButton("Send");
      messageForm.setSubmitHandler(new HeyzapEditText.SubmitHandler() {
        public void onSubmit(android.widget.TextView v) { GameChat.this.onMessageSubmitted(); }
      });
      // Restores text carried over by restartActivity; on a normal launch the extra is absent and
      // getStringExtra returns null.
      messageForm.setText(getIntent().getStringExtra("saved_message"));
   }
   
   public void onStart() {
       super.onStart();
       if (chatView != null) {
           // The view is marked connected whenever the screen becomes visible and disconnected in
           // onStop.
           chatView.setIsConnected(true);
       }
   }
   
   public void onStop() {
       super.onStop();
       if (chatView != null) {
           chatView.setIsConnected(false);
       }
   }

    public void onMessageSubmitted() {
        HeyzapEditText messageForm = (HeyzapEditText) findViewById(R.id.message);
        // For unregistered users the typed text is left in the box, so it survives the login and
        // the restart that follows a user change.
        if (CurrentUser.isRegistered()) {
            chatView.sendChatMessage(messageForm.getText().toString());
            messageForm.setText("");
            Analytics.event("game-chat-message-sent");
        } else {
            Analytics.event("game-chat-message-login");
            login(ACTION_LOGIN_TO_CHAT, "Log in to start chatting");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // We need to remove the connectivity listener from HeyzapActivity
        // to stop the callbacks firing on a destroyed chat view.                
        
        try {
            connectivityListeners.remove(this.connectivityListener);
            connectivityListener = null;
        } catch (Exception e) {}
        
        this.chatView.onDestroy();
    }
    
    /**
     * We need to reload the app when we have
     * a new logged in user
     */
    public void onLoggedInUserChange() {
        restartActivity();
    }

    /**
     * Recreates the activity in a fresh state with the 
     * saved message as part of the intent
     * 
     * Used to change the user detailed in the chat view
     */
    private void restartActivity() {
        HeyzapEditText messageForm = (HeyzapEditText) findViewById(R.id.message);
        
        Intent chatIntent = new Intent(this, GameChat.class);
        chatIntent.putExtra("game", game);
        chatIntent.putExtra("saved_message", messageForm.getText().toString());
        
        this.startActivity(chatIntent);
        // Finishing after starting the new instance leaves only the chat built for the new user on
        // screen.
        this.finish();
    }
    
}
