package com.ixsara.relight;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays the device's part under Robolectric: a WebView is installed, and the app starts from its
 * launcher intent, as a home screen starts it.
 */
final class RelightHost {
    private RelightHost() {}

    static ActivityController<MainActivity> launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** The object that MainActivity registers in its WebView for the page. */
    static RelightWidgetBridge bridge(MainActivity activity) {
        return (RelightWidgetBridge) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("RelightNativeWidget");
    }
}
