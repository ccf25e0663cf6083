/*
 * Socket.IO callback for one chat room that authenticates with a signed profile and sends talk
 * messages to that room. setSocket must be called before auth or sendChatMessage, because both use
 * the socket directly. setRoom should come first too, so that the room is included in what they
 * emit. onConnect replays auth with the last stored profile, so a profile given while disconnected
 * is sent once the socket connects.
 */
package com.heyzap.android.net;

import com.jalberix.socket.io.IOSocket;
import com.jalberix.socket.io.MessageCallback;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GameChatMessageCallback implements MessageCallback 
{
    private boolean connected = false;
    private String room;
    
    private IOSocket socket;
    private JSONObject signedProfile = null;
    
    /**
     * Historical messages are requested only while this is still true, which limits them to the
     * first successful join.
     */
    private boolean firstConnection = true;
    
    public void on(String event, JSONObject... data) 
    {
        
    }
    
    public void onConnect() 
    {
        try 
        {
            connected = true;
            auth(signedProfile);
        } catch (Exception ex) {
            Logger.getLogger(GameChatMessageCallback.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void onConnectFailure() {
    }

    public void onDisconnect() 
    {
    	com.heyzap.android.util.Logger.log("SOCKET is disconnected");
        connected = false;
        on("conn_lost", new JSONObject());
    }

    public void onMessage(String string) 
    {
        
    }

    public void onMessage(JSONObject json) 
    {
         
    }
    
    public void setRoom(String room) 
    {
        this.room = room;
    }
    
    public void setSocket(IOSocket s) 
    {
        this.socket = s;
    }
    
    /**
     * Stores the profile even when it cannot send yet; it goes out only if the socket is connected
     * and the profile is non-null.
     */
    public void auth(JSONObject profile)
    {
        this.signedProfile = profile;
        if (socket.isConnected() && signedProfile != null) 
        {
		    JSONObject message = new JSONObject();
		    try 
		    {
		    	message.put("user", signedProfile.get("user"));
				message.put("room", room);
				message.put("get_historical_messages", this.firstConnection);
				socket.emit("initial_data", message);
				// Cleared only after emit returns, so a failed emit leaves the next attempt still
				// asking for history.
				firstConnection = false;
			} 
		    catch (JSONException e) 
		    {
				e.printStackTrace();
			}
		    catch (IOException e) 
			{
				e.printStackTrace();
			}
        }
    }
    
    public void sendChatMessage(String message)
    {
    	try
    	{
	    	JSONObject j = new JSONObject();
	    	j.put("type", "talk");
	    	j.put("body", message);
	    	j.put("room", room);
	    	socket.emit("message", j);
    	} 
    	catch (JSONException e) 
		{
			e.printStackTrace();
		}
    	catch (IOException e) 
		{
			e.printStackTrace();
		}
    	catch (Exception e)
    	{
    		com.heyzap.android.util.Logger.log("Threw exception on attempted send.");
    	}
    }
}
