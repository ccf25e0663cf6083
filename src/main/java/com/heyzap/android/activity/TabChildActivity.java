package com.heyzap.android.activity;

/**
 * Base of the screens that CheckinHub hosts as tab contents. They have no action bar of their
 * own: each reaches the hub's through getParent() when it resumes.
 */
public class TabChildActivity extends HeyzapActivity {
}
