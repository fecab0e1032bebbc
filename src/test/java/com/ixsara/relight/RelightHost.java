package com.ixsara.relight;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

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

    /** Places a widget as a home screen does; the host's first update draws it. */
    static int place(Class<? extends AppWidgetProvider> provider, int layout) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).createWidget(provider, layout);
    }

    /** What the placed widget shows in one of its views. */
    static View view(int widgetId, int viewId) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .getViewFor(widgetId).findViewById(viewId);
    }

    static String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId, viewId)).getText().toString();
    }

    static SharedPreferences widgetPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("relight_widget_prefs", Context.MODE_PRIVATE);
    }

    /** Waits until the background refreshes from the server that have started are done. */
    static void awaitServerRefresh() throws Exception {
        Field executor = RelightWidgetHelper.class.getDeclaredField("EXECUTOR");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(null)).submit(() -> {}).get(20, TimeUnit.SECONDS);
    }

    /** The object that MainActivity registers in its WebView for the page. */
    static RelightWidgetBridge bridge(MainActivity activity) {
        return (RelightWidgetBridge) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("RelightNativeWidget");
    }
}
