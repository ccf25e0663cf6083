/*
 * Image view that clips its loaded image to the shape of a nine-patch mask. onSizeChanged
 * allocates an offscreen bitmap and canvas matching the view, and onDraw composites image and mask
 * there before copying the result out. DST_IN keeps only image pixels where the mask is opaque.
 * The mask resource must be set with setMaskRes before the first draw, and onSizeChanged must have
 * run before onDraw, since onDraw uses the canvas it creates.
 */
package com.heyzap.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;

import com.heyzap.android.image.SmartImageView;

public class MaskedSmartImageView extends SmartImageView  {

	private int maskRes;
	
	private NinePatchDrawable mask;
	private Path clipArea;
	private Bitmap maskCanvasBitmap;
	private Canvas maskCanvas;
	private Paint overlayPaint;
	
	
	public MaskedSmartImageView(Context context) {
		super(context);
	}
    public MaskedSmartImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaskedSmartImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) { 
    	// A fresh ARGB_8888 bitmap per size change keeps an alpha channel for the mask to act on;
    	// a 100 by 100 view needs about 40,000 bytes.
    	maskCanvasBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    	maskCanvas = new Canvas(maskCanvasBitmap);
    	
    	overlayPaint = new Paint();
    	overlayPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
    }

    // lazily loads the nine-patch mask, which keeps only the pixels it covers, and sizes it to this view
    public NinePatchDrawable getMask(Canvas canvas) {
    	if (mask == null) {
    		// Cached after the first load, so later setMaskRes calls do not replace a mask already
    		// loaded.
    		mask = (NinePatchDrawable) getContext().getResources().getDrawable( getMaskRes());

        	Paint paint = mask.getPaint();
        	paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    	}
        
        // Bounds are reset on every call so the nine-patch stretches to the current width and
        // height.
        mask.setBounds(0, 0, getWidth(), getHeight());
        
        return mask;
    }
    
    // draws the image into an offscreen bitmap, applies the mask there, then copies the result to the canvas
    @Override
    protected void onDraw(Canvas canvas) {
    	// Clears the offscreen bitmap to transparent so the previous frame's pixels do not show
    	// through.
    	maskCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
    	
    	if (this.getBackground() != null) {
    		// The background goes straight onto the real canvas, so it is not masked.
    		this.getBackground().draw(canvas);
    	}
    	
    	super.onDraw(maskCanvas);
    	getMask(canvas).draw(maskCanvas);
    	
        canvas.drawBitmap(maskCanvasBitmap, 0,0, overlayPaint);
    }
    
    public int getMaskRes() {
		return maskRes;
	}
	public void setMaskRes(int maskRes) {
		this.maskRes = maskRes;
	}
}
