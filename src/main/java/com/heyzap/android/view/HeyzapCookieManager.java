/*
 * Wraps the web view cookie store in a lazily created shared instance. Cookies set before the
 * platform managers exist wait in a queue. The async setup that the constructor posts then flushes
 * that queue and carries out any sync requested in the meantime.
 */
package com.heyzap.android.view;

import android.util.Pair;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.heyzap.android.HeyzapApplication;

import java.util.LinkedList;
import java.util.List;

public class HeyzapCookieManager {
	
	private static HeyzapCookieManager instance;
	
	public static HeyzapCookieManager instance()
	{
		if(instance==null)
			instance = new HeyzapCookieManager();
		return instance;
	}
	
	/**
	 * Set when sync is called before setup has finished, so the setup task syncs once it has the
	 * managers.
	 */
	private boolean syncOnLoad = false;
	private CookieManager cookieManager;
	private CookieSyncManager cookieSyncManager;
	
	private List<Pair<String, String>> cookiesToProcess = new LinkedList<Pair<String, String>>();

	public HeyzapCookieManager(){
		HeyzapApplication.postAsync(new Runnable(){
			@Override
			public void run() {
				cookieManager = CookieManager.getInstance();
				cookieSyncManager = CookieSyncManager.createInstance(HeyzapApplication.getContext());			
				processCookies();
				if(syncOnLoad)
					HeyzapCookieManager.this.sync();
			}
		});
	}
	
	public void sync()
	{
		if(cookieSyncManager!=null)
			cookieSyncManager.sync();
		else
			syncOnLoad = true;
	}
	
	public void setCookie(String url, String value)
	{
		synchronized(cookiesToProcess){
			cookiesToProcess.add(new Pair<String, String>(url, value));
		}
		
		// Before setup, the cookie simply waits in the queue, and the setup task drains it later.
		if(cookieManager!=null)
			processCookies();
		
	}
	
	private void processCookies(){
		// Locking the queue stops setCookie additions from interleaving with the drain and the
		// clear, so no cookie is cleared without first being applied.
		synchronized(cookiesToProcess){
			for(Pair<String, String> cookie : cookiesToProcess){
				cookieManager.setCookie(cookie.first, cookie.second);
			}
			
			cookiesToProcess.clear();
		}
	}
}
