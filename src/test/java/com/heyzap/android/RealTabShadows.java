package com.heyzap.android;

import android.app.TabActivity;
import android.widget.TabHost;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric ships fake shadows for TabActivity (getTabHost() returns a new, detached TabHost),
 * TabHost (addTab/setCurrentTab only record state) and TabHost.TabSpec. Registering these empty
 * shadows in their place (via @Config(shadows = ...)) lets the real SDK 35 framework code run.
 */
public final class RealTabShadows {
    private RealTabShadows() {}

    @Implements(TabActivity.class)
    public static class RealTabActivity extends ShadowActivityGroup {}

    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {}

    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {}

    /**
     * SDK 35's ActivityThread.performLaunchActivity (used by LocalActivityManager for Intent tabs)
     * asks whether the intent targets the SDK sandbox; Robolectric's IPackageManager proxy does
     * not implement getSdkSandboxPackageName(). Old apps never target the SDK sandbox.
     */
    @Implements(
            className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
            isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @org.robolectric.annotation.Implementation
        protected static boolean isSdkSandboxActivityIntent(
                android.content.Context context, android.content.Intent intent) {
            return false;
        }
    }
}
