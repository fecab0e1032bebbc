package com.ixsara.relight;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start, not a test: with Robolectric in the device's place, it starts MainActivity
 * from the launcher intent and prints what came up, then places one widget of each size and prints what each shows. Run it with mvn -q test -Dtest=RelightLauncher.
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

        // One widget of each size, placed as a home screen places it.
        show("1x1", RelightHost.place(RelightWidget1x1Provider.class, R.layout.widget_relight_1x1));
        show("1x2", RelightHost.place(RelightWidget1x2Provider.class, R.layout.widget_relight_1x2));
        show("2x1", RelightHost.place(RelightWidget2x1Provider.class, R.layout.widget_relight_2x1));
        show("2x2", RelightHost.place(RelightWidget2x2Provider.class, R.layout.widget_relight_2x2));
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
