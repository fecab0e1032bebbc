package com.ixsara.relight;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start, not a test: with Robolectric in the device's place, it starts MainActivity
 * from the launcher intent and prints what came up, then places one widget of each size and prints
 * what each shows. Run it with mvn -q test -Dtest=RelightLauncher, and -Drelight.apiUrl=URL to hand
 * the page's server URL on through syncWidget.
 */
@RunWith(RobolectricTestRunner.class)
public class RelightLauncher {
    @Test
    public void start() throws Exception {
        MainActivity activity = RelightHost.launch().get();
        WebView webView = activity.getBridge().getWebView();
        RelightWidgetBridge bridge = RelightHost.bridge(activity);
        System.out.println("started " + activity.getComponentName().flattenToShortString()
                + ", WebView " + webView.getClass().getSimpleName() + " at " + webView.getUrl());
        System.out.println("RelightNativeWidget: " + bridge.getClass().getSimpleName()
                + ", version " + bridge.getAppVersionName() + " (" + bridge.getAppVersionCode() + ")"
                + ", native app " + bridge.isNativeApp());

        // One widget of each size, placed as a home screen places it.
        int[] widgets = {
                RelightHost.place(RelightWidget1x1Provider.class, R.layout.widget_relight_1x1),
                RelightHost.place(RelightWidget1x2Provider.class, R.layout.widget_relight_1x2),
                RelightHost.place(RelightWidget2x1Provider.class, R.layout.widget_relight_2x1),
                RelightHost.place(RelightWidget2x2Provider.class, R.layout.widget_relight_2x2)};
        // The server's URL, as the page hands it on; the widgets then show what the server sent.
        String apiUrl = System.getProperty("relight.apiUrl", "");
        if (!apiUrl.isEmpty()) {
            bridge.syncWidget("", apiUrl, "");
            RelightHost.awaitServerRefresh();
        }
        String[] sizes = {"1x1", "1x2", "2x1", "2x2"};
        for (int i = 0; i < widgets.length; i++) {
            show(sizes[i], widgets[i]);
        }
    }

    private static void show(String size, int widgetId) {
        StringBuilder shown = new StringBuilder("widget " + size + ":");
        int[] views = {R.id.widget_goal_title, R.id.widget_days, R.id.widget_days_label, R.id.widget_hours,
                R.id.widget_minutes, R.id.widget_weeks, R.id.widget_quote};
        for (int id : views) {
            View view = RelightHost.view(widgetId, id);
            if (view != null && view.getVisibility() == View.VISIBLE) {
                shown.append(" ").append(((TextView) view).getText());
            }
        }
        System.out.println(shown);
    }
}
