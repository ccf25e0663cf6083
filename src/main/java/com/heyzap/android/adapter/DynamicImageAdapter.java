/*
 * Supplies image ids to a gallery view, either from a fixed list or by fetching pages with POST
 * requests to a remote endpoint. loadRemoteData sends requestParams, and its handler appends ids
 * from the response's "images" array. When the response has "next_offset", the handler writes it
 * into the same requestParams as "offset" and turns canLoadMore back on. getView then calls
 * loadRemoteData again once the view nears the end of the list. An empty result, or a failure with
 * nothing loaded, calls onEmptyStack on the context, so that context must be a SimpleGallery.
 */
package com.heyzap.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.heyzap.android.R;
import com.heyzap.android.activity.SimpleGallery;
import com.heyzap.android.image.DynamicImage;
import com.heyzap.android.image.SmartImageView;
import com.heyzap.android.net.HeyzapRequestParams;
import com.heyzap.android.net.HeyzapResponseHandler;
import com.heyzap.android.net.HeyzapRestClient;

import java.util.ArrayList;

import org.json.heyzap.JSONArray;
import org.json.heyzap.JSONException;
import org.json.heyzap.JSONObject;

public class DynamicImageAdapter extends BaseAdapter 
{
	private ArrayList<SmartImageView> images = new ArrayList<SmartImageView>();
	private ArrayList<DynamicImage> dynImages = new ArrayList<DynamicImage>();
	
    private int scaledHeight = 0;
    private int scaledWidth = 0;
    private Context context = null;
    
    private ArrayList<String> imageIds = new ArrayList<String>();
    
    private String remoteEndpoint = null;
    private String loadMoreEndpoint = null;
    private HeyzapRequestParams requestParams = null;
    
    private int loadMoreThreshold = 5;
    private boolean canLoadMore = false;    
    private String imageType = "big";   
    private boolean showControls = false;
    
    /**
     * Starts the first fetch right away; canLoadMore stays false until a response carrying
     * next_offset arrives.
     */
    public DynamicImageAdapter(Context c, Boolean showControls, String endpoint, HeyzapRequestParams params, String imageType)
    {	
        context = c;
        this.remoteEndpoint = endpoint;
        this.requestParams = params;    
        this.canLoadMore = false;        
        this.showControls = showControls;
                
        this.imageType = imageType;
        
        loadRemoteData();
    }
    
    /**
     * Makes no request and stores the given list itself, so later appends and removals act on the
     * caller's list; paging stays off unless setEndpoint is called.
     */
    public DynamicImageAdapter(Context c, Boolean showControls, ArrayList<String> imageIds, String imageType)
    {   
        context = c;
        this.imageIds = imageIds;
        this.canLoadMore = false;        
        this.showControls = showControls;
                
        this.imageType = imageType;
        
    }
    
    /**
     * Turns paging on, so the next getView call near the end of the list posts to this endpoint
     * with these params.
     */
    public void setEndpoint(String endpoint, HeyzapRequestParams params){
    	this.remoteEndpoint = endpoint;
    	this.requestParams = params;
    	this.canLoadMore = true;    	
    }
    
    public void loadRemoteData(){
    	// Cleared before posting, so getView calls made while the request is in flight cannot
    	// start a duplicate fetch; only a reply with next_offset turns it back on.
    	this.canLoadMore = false;    	
    	
    	HeyzapResponseHandler responseHandler = new HeyzapResponseHandler(){
    		
    		@Override
    		public void onCacheSuccess(JSONObject response) 
    		{
    			// A cached reply goes through the same parsing as a fresh one.
    			onSuccess(response);
    		}
    	
    		@Override
    		public void onSuccess(JSONObject jobj) 
    		{
    			try {
					if(jobj.has("images")){						
						JSONArray json_images = jobj.getJSONArray("images");
						
				        if (json_images.length() > 0){
							for(int i=0; i<json_images.length(); i ++){
								imageIds.add(json_images.getString(i));
							}
							// The offset goes into the shared requestParams, so the next post asks
							// for the following page; if the key is absent, paging stays off.
							if(jobj.has("next_offset")){
								canLoadMore = true;								
								requestParams.put("offset", jobj.getString("next_offset"));
							}
							notifyDataSetChanged(); 							
						} else {
							// An empty page only signals an empty gallery when no ids were loaded
							// at all; otherwise it simply ends paging.
							if(getCount() == 0){
								((SimpleGallery)context).onEmptyStack();
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					canLoadMore = false;				
				}    			
    		}
    		
    		@Override
    		public void onFailure(Throwable e) {
    			e.printStackTrace();
    			// When some ids are already shown they are kept, and paging stays off because it
    			// was cleared before the request.
    			if(imageIds == null || imageIds.size() == 0){
    				((SimpleGallery)context).onEmptyStack();
    				canLoadMore = false;
    			}                	
    		}
    		
    	};
    	
    	HeyzapRestClient.post(context, remoteEndpoint, requestParams, responseHandler);
    }

    public int getCount() {
        return imageIds.size();
    }

    /**
     * Returns the position itself; use getImageIdForPosition to get the id.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public String getImageIdForPosition(int position){
    	// A position past the end returns null instead of throwing; for example, with 3 ids,
    	// position 3 gives null.
    	return position > this.getCount() - 1 ? null : imageIds.get(position);
    }
    
    public void removeItemAtPosition(int position){
    	imageIds.remove(position);
    	this.notifyDataSetChanged();
    }
    
    public View getView(int position, View thumbView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates a fresh view on every call; thumbView is never reused.
        FrameLayout gallery_inflate = (FrameLayout) inflater.inflate(R.layout.dynamic_image_gallery_view, null);
        
        SmartImageView gallery_image = (SmartImageView) gallery_inflate.findViewById(R.id.image);

        if(imageIds.size() > position && imageIds.size() != 0 && position >= 0){
        	DynamicImage gallery_dynamicImage = new DynamicImage(imageIds.get(Math.min(position, imageIds.size()-1)), this.imageType);
        	gallery_image.setImage(gallery_dynamicImage, R.drawable.image_empty_fallback, R.drawable.bkg_transparent_click);
        } 
        
        if(showControls){
        	gallery_inflate.findViewById(R.id.user_controls).setVisibility(View.VISIBLE);    		
        }
        
        // Fetches when fewer than loadMoreThreshold ids remain after this position and more than
        // the threshold are loaded; for example, with 20 ids, position 16 leaves 4 < 5, so it
        // fetches.
        if (this.canLoadMore == true && (imageIds.size() - position) < this.loadMoreThreshold && getCount() > loadMoreThreshold){    			
        	loadRemoteData();    		
    	}        
        
        return gallery_inflate;
    }
    
    
}
