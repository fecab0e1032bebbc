package com.ixsara.relight;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start, not a test: with Robolectric in the device's place, it starts MainActivity
 * from the launcher intent and prints what came up. Run it with mvn -q test -Dtest=RelightLauncher.
 */
@RunWith(RobolectricTestRunner.class)
public class RelightLauncher {
    @Test
    public void start() {
        MainActivity activity = RelightHost.launch().get();
        WebView webView = activity.getBridge().getWebView();
        RelightWidgetBridge bridge = RelightHost.bridge(activity);
        System.out.println("started " + activity.getComponentName().flattenToShortString()
                + ", WebView " + webView.getClass().getSimpleName() + " at " + webView.getUrl());
        System.out.println("RelightNativeWidget: " + bridge.getClass().getSimpleName()
                + ", version " + bridge.getAppVersionName() + " (" + bridge.getAppVersionCode() + ")"
                + ", native app " + bridge.isNativeApp());
    }
}
