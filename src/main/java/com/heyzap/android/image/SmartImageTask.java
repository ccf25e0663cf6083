/*
 * Runnable that loads one SmartImage on a pool thread and posts the filtered bitmap to a Handler,
 * whose onComplete runs on that handler's thread. The cancelled flag is checked before loading,
 * after loading and before posting, so a task cancelled before posting delivers nothing.
 */
package com.heyzap.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.os.Process;

public class SmartImageTask implements Runnable {
	private SmartImage image;
	private OnCompleteHandler onCompleteHandler;
	private Context context;
	public boolean cancelled = false;
	
	private static final int BITMAP_READY = 0;

	public static class OnCompleteHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// msg.obj is the BitmapMessage built in run, so the cast holds for messages sent by
			// complete.
			BitmapMessage bmsg = (BitmapMessage) msg.obj;
			onComplete(bmsg.bitmap, bmsg.fromCache);
		}

		public void onComplete(Bitmap bitmap, boolean fromCache) {
		}
	}
	
	public static class BitmapMessage{
		public boolean fromCache;
		public Bitmap bitmap;
	}

	public SmartImageTask(Context context, SmartImage image) {
		this.image = image;
		this.context = context;
	}

	@Override
	public void run() {
		Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_BACKGROUND);
		
		if(image != null && !cancelled){
			BitmapMessage msg = new BitmapMessage();
			Bitmap bmp = image.getBitmap(context, this);
			if(! cancelled) {
				// This pass is unforced, so only filters that getBitmap did not already run are
				// applied.
				msg.bitmap = image.applyFilters(bmp, context, false);
				msg.fromCache = image.isFromCache();
		
				complete(msg);
				// clean up resources to avoid memory leaks
				context = null;
			}
		}
	}
	
	public void setOnCompleteHandler(OnCompleteHandler handler) {
		onCompleteHandler = handler;
	}

	public void cancel() {
		cancelled = true;
	}

	public void complete(BitmapMessage msg) {
		if(onCompleteHandler != null && !cancelled){
			onCompleteHandler.sendMessage(onCompleteHandler.obtainMessage(BITMAP_READY, msg));
		}
	}
}
