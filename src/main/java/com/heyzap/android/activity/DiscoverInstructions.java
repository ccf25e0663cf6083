/*
 * Shows the discovery empty-state layout beneath the standard header bar.
 */
package com.heyzap.android.activity;

import android.os.Bundle;

import com.heyzap.android.R;

public class DiscoverInstructions extends HeyzapActivity{

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState); 
        setContentView(R.layout.discovery_empty);
        showHeaderBar();
    }
}
