/*
 * Holds the people chosen for sharing, shown as a wrapping row of name pills inside a scroll view
 * whose height is capped. The contacts list is the selection that callers read through
 * getContacts. addUser appends to it and builds a pill, and while the view is editable, tapping a
 * pill calls removeUser, which fades the pill out before dropping it. A hint takes the place of
 * the pills while the selection is empty, and a SizeChangeListener is told the new count after
 * each add or removal.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.heyzap.android.R;
import com.heyzap.android.feedlette.GameShareSelectFeedlette;
import com.heyzap.android.model.UserIdentifier;
import com.heyzap.android.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class ShareStagingArea extends ScrollView{
    
    TextView hint;
    FlowLayout names;
    
    /**
     * The selection in the order it was added; addUser doesn't check for duplicates.
     */
    ArrayList<UserIdentifier> contacts;
    /**
     * Only editable pills get an entry, holding the pill's frame and the row that added it, which
     * may be null.
     */
    HashMap<UserIdentifier, Pair<View, GameShareSelectFeedlette>> contactMap;
    
    boolean editable = true;
    
    /**
     * The tallest the view reports; taller content scrolls inside it.
     */
    private static final int MAX_HEIGHT = Utils.getScaledSize(70);
    private SizeChangeListener sizeChangedListener;
    
    public ShareStagingArea(Context context, AttributeSet attr){
        super(context, attr);
        init(context);
    }
    
    /**
     * Builds a white, padded vertical frame with the hint above the FlowLayout of pills.
     */
    private void init(Context context){
        contacts = new ArrayList<UserIdentifier>();
        contactMap = new HashMap<UserIdentifier, Pair<View, GameShareSelectFeedlette>>();
        names = new FlowLayout(context);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        names.setLayoutParams(p);
        hint = new TextView(context);
        hint.setText("Choose people below");
        hint.setGravity(Gravity.CENTER_VERTICAL);
        hint.setTextColor(0xFF9EABB5);
        hint.setTextSize(12);
        hint.setPadding(0, Utils.getScaledSize(1), 0, Utils.getScaledSize(2));
        hint.setTypeface(null, Typeface.BOLD);
        LinearLayout frame = new LinearLayout(context);
        frame.setOrientation(LinearLayout.VERTICAL);
        frame.addView(hint);
        frame.addView(names);
        frame.setBackgroundColor(0xffffffff);
        int ph = Utils.getScaledSize(7);
        int pv = Utils.getScaledSize(14);
        frame.setPadding(ph, pv, ph, pv);
        this.addView(frame);
    }
    
    public void setEditable(boolean editable){
        this.editable = editable;
    }
    
    public ArrayList<UserIdentifier> getContacts(){
        return contacts;
    }
    
    /**
     * If the content measures taller than MAX_HEIGHT, the view reports MAX_HEIGHT as its height
     * and the rest scrolls.
     */
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        int height = this.getMeasuredHeight(); 
        if(height > MAX_HEIGHT) height = MAX_HEIGHT;
        
        this.setMeasuredDimension(this.getMeasuredWidth(), height);
    }
    
    public void addUser(final UserIdentifier user){
        addUser(user, null);
    }
    public void addUser(final UserIdentifier user, GameShareSelectFeedlette feedlette){
        contacts.add(user);
        
        FrameLayout frame = new FrameLayout(getContext());
        TextView tv = new TextView(getContext());
        
        frame.addView(tv);
        
        int p = Utils.getScaledSize(2);
        frame.setPadding(p,p,p,p);
        String name = user.getDisplayName();
        tv.setText(name);
        tv.setPadding(p, p, p, p);
        // Phone-method users get the gray SMS pill and everyone else gets the blue one, and
        // editable pills use the variant with an x.
        if(user.getMethod().equals("phone")){
            if(editable){
                tv.setBackgroundResource(R.drawable.gray_pill_sms_with_x);
            }else{
                tv.setBackgroundResource(R.drawable.gray_pill_sms);
            }
        }else{
            if(editable){
                tv.setBackgroundResource(R.drawable.blue_pill_with_x);                
            }else{
                tv.setBackgroundResource(R.drawable.blue_pill);
            }
        }
        tv.setTextColor(Color.BLACK);
        tv.setGravity(Gravity.CENTER);
        // Only editable pills can be tapped to remove and are registered in contactMap, so
        // removeUser ignores pills that were added while not editable.
        if(editable){
            tv.setOnClickListener(new View.OnClickListener(){
                public void onClick(View v){
                    removeUser(user);
                }
            });
            contactMap.put(user, new Pair(frame, feedlette));
        }
        names.addView(frame);
        updateHint();
        onSizeChange(contacts.size());
        // The scroll is delayed so it runs after the new pill has been laid out and the bottom
        // includes it.
        postDelayed(new Runnable(){
            public void run(){
                fullScroll(ShareStagingArea.this.FOCUS_DOWN);
            }
        }, 200);
    }
    
    public void removeUser(final UserIdentifier user){
        // A user with no map entry is left unchanged.
        final Pair<View, GameShareSelectFeedlette> pair = contactMap.get(user);
        if(pair != null){
            Animation fadeOut = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
            fadeOut.setAnimationListener(new Animation.AnimationListener(){
                public void onAnimationStart(Animation animation){}
                public void onAnimationEnd(Animation animation){
                    // The view and the list entry are removed in a later post, outside the
                    // animation callback.
                    post(new Runnable(){
                        public void run(){
                            names.removeView(pair.first);
                            contacts.remove(user);
                            onSizeChange(contacts.size());
                            updateHint();
                        }
                    });
                }
                public void onAnimationRepeat(Animation animation){}
            }); 
            // The pill is hidden now so it stays hidden once the fade ends; the parent still draws
            // a child with a running animation, and the pill keeps its space until the posted
            // removal.
            pair.first.setVisibility(View.INVISIBLE);
            pair.first.startAnimation(fadeOut);
            // users added without a feedlette have none to reset
            if(pair.second != null){
                // The row is reset right away, before the pill finishes fading.
                pair.second.setIncomplete();
            }
        }
    }
    
    /**
     * The hint and the pill row are never both visible: the hint shows only when nothing is
     * selected.
     */
    private void updateHint(){
        hint.setVisibility((contacts.size()) > 0 ? View.GONE : View.VISIBLE);
        names.setVisibility((contacts.size()) != 0 ? View.VISIBLE: View.GONE);
    }
    
    public interface SizeChangeListener{
        public void onSizeChanged(int size);
    }
    
    /**
     * Does nothing when no listener has been set.
     */
    public void onSizeChange(int size){
        if(sizeChangedListener != null){
        sizeChangedListener.onSizeChanged(size);
        }
    }
    
    public void setSizeChangeListener(SizeChangeListener l){
        this.sizeChangedListener = l;
    }
}
