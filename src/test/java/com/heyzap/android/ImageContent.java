/*
 * Installs a JVM-wide content handler factory once, so image MIME types give the connection's
 * input stream.
 */
package com.heyzap.android;

import java.net.ContentHandler;
import java.net.URLConnection;

/**
 * On Android URLConnection.getContent() gives an image as its InputStream, which WebImage reads;
 * the JDK gives an AWT image source instead. This hands image content over as Android does.
 */
public class ImageContent {
	private static boolean installed;

	public static synchronized void install() {
		if (!installed) {
			// A second setContentHandlerFactory call in one JVM throws, hence the flag; returning
			// null leaves other types to the JDK's own lookup.
			URLConnection.setContentHandlerFactory(mimeType -> mimeType.startsWith("image/") ? new ContentHandler() {
				@Override
				public Object getContent(URLConnection connection) throws java.io.IOException {
					return connection.getInputStream();
				}
			} : null);
			installed = true;
		}
	}
}
