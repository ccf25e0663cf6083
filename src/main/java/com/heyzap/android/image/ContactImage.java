/*
 * Loads a contact's photo through the content resolver and runs it through the image filters. Its
 * cache key joins the contact id with the filter key, so one contact under different filters gets
 * different keys.
 */
package com.heyzap.android.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.heyzap.android.util.Utils;

/**
 * Photo of an address book contact, read from the contacts provider. A contact without a photo
 * gives null.
 */
public class ContactImage extends SmartImage {
	private long contactId;

	public ContactImage(long contactId) {
		this.contactId = contactId;
	}

	@Override
	public Bitmap getBitmap(Context context, SmartImageTask task) {
		return applyFilters(Utils.loadContactPhoto(context.getContentResolver(), contactId), context, true);
	}

	@Override
	public String getImageKey() {
		return "ContactImage_" + contactId + filterCacheKey();
	}

	@Override
	public boolean isFromCache() {
		return false;
	}
}
