/*
 * Contract for models that can open their own detail screen from a given Context.
 */
package com.heyzap.android.model;

import android.content.Context;

public interface Launchable {
    public void launchDetails(Context context);
}
