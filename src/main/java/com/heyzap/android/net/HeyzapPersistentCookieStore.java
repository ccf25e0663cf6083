/*
 * Stores loopj HTTP cookies persistently, encoding each stored cookie with Java serialization and
 * then Base64. The constructor hands an import step to Utils.runOnlyOnce under the key
 * "cookies_from_sdk". That step runs on a new thread: it parses the cookie string from SDKCookies
 * through addCookies, then calls CurrentUser.load(). Decoding resolves any stored class whose name
 * contains "SerializableCookie" against the current SerializableCookie class.
 */
package com.heyzap.android.net;

import android.content.Context;

import com.heyzap.android.model.CurrentUser;
import android.util.Base64;
import com.heyzap.android.util.Logger;
import com.heyzap.android.util.Utils;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.SerializableCookie;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

class HeyzapPersistentCookieStore extends PersistentCookieStore {

	public HeyzapPersistentCookieStore(final Context ctx) {
		super(ctx);
		Runnable setCookies = new Runnable() {
			
			public void run() {
				getSdkCookies(ctx);				
			}
		};
		Utils.runOnlyOnce("cookies_from_sdk", setCookies);
	}
	
	private void getSdkCookies(final Context ctx) {
		// A separate thread keeps the constructor's caller from waiting on the import, and
		// CurrentUser.load() runs only after the cookies have been added.
		new Thread(new Runnable() {
			
			public void run() {
				addCookies(SDKCookies.getCookie(ctx));
				CurrentUser.load();
			}
		}).start();
	}
	
	/**
	 * Scans getCookies() in order and returns the first exact name match, or null if none matches.
	 */
	private Cookie getCookie(String name) {
		for (Cookie c : this.getCookies()) {
			if (c.getName().equals(name)) {
				return c;
			}
		}
		return null;
	}

	public String getCookieString(Cookie c) {
		// For a cookie named "a" with value "1", domain "d" and path "/", this gives
		// "a=1;domain=d;path=/".
		String ret = String.format("%s=%s;domain=%s;path=%s", c.getName(), c.getValue(), c.getDomain(), c.getPath());
		if (c.getExpiryDate() != null) {
			// The expiry part is added only when a date is set, and it uses the default locale and
			// time zone.
			SimpleDateFormat format  = new SimpleDateFormat("EEE, dd-MMM-yyyy hh:mm:ss z");
			String time = format.format(c.getExpiryDate());
			ret = String.format("%s;expires=%s", ret, time);
		}
		return ret;
	}

	@Override
	public void addCookie(Cookie cookie) {
		super.addCookie(cookie);
		getCookieString(cookie);
	}
	
	public void addCookies(String s) {
		ArrayList<BasicClientCookie> out = new ArrayList<BasicClientCookie>();
		// Entries must be separated by ";" plus at least one whitespace character. Each entry is
		// split at its first "=", so for "a=1; b=x=y" both are kept and "b" gets the value
		// "x=y".
		String[] cookies = s.split(";\\s+");
		for (String cookie : cookies) {
			// The limit of 2 keeps any later "=" inside the value, and an entry with no "=" is
			// skipped.
			String[] parts = cookie.split("=", 2);
			if (parts.length == 2) {
				BasicClientCookie c = new BasicClientCookie(parts[0], parts[1]);
				// Every imported cookie gets this same fixed domain, and no path or expiry is set
				// here.
				c.setDomain("android.app.example");
				Logger.log("adding cookie", parts[0], parts[1], c.isExpired(new Date()));
				addCookie(c);
			}
		}
	}

	@Override
	protected String encodeCookie(SerializableCookie cookie) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		String cookieString = null;
		try {
			// Writes the SerializableCookie as a Java object stream, and returns null instead of
			// throwing if that fails.
			ObjectOutputStream outputStream = new ObjectOutputStream(os);
			outputStream.writeObject(cookie);
		} catch (Exception e) {
			return cookieString;
		}
		// Flag 0 is Base64.DEFAULT, which wraps lines in the output.
		cookieString = Base64.encodeToString(os.toByteArray(), 0);
		return cookieString;
	}
	
	@Override
	protected Cookie decodeCookie(String cookieString) {
		byte[] bytes = Base64.decode(cookieString, 0);
		ByteArrayInputStream is = new ByteArrayInputStream(bytes);
		Cookie cookie = null;
		try {
			// The overridden descriptor lookup swaps in the current SerializableCookie class, so
			// data written under a differently named class of that kind can still be read.
			ObjectInputStream ois = new ObjectInputStream(is) {
				@Override
				protected ObjectStreamClass readClassDescriptor()
						throws IOException, ClassNotFoundException {
					ObjectStreamClass desc = super.readClassDescriptor();
					// map any stored SerializableCookie class onto the current one
					if (desc.getName().contains("SerializableCookie")) {
						desc = ObjectStreamClass.lookup(SerializableCookie.class);							
					}
					return desc;
				}
			};
			// Read or cast failures are printed and give null; the Base64.decode call above sits
			// outside this try.
			cookie = ((SerializableCookie) ois.readObject()).getCookie();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cookie;
	}

}
