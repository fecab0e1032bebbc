/*
 * Launches MainActivity through RelightHost under Robolectric and checks what the first start
 * leaves in place: night mode, the milestone notification channel, the window and content colours,
 * how bar and keyboard insets turn into padding, the WebView settings and the page bridge. Two
 * more tests cover a pause and resume redrawing a placed widget from its stored preferences, and
 * the WebView download listener, which sends a data URL nowhere and an https URL to a VIEW intent.
 */
package com.ixsara.relight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The colour that the decor view, the content root and the WebView background must each carry.
     */
    private static final int PAPER = Color.parseColor("#F7F3EA");

    @Test
    public void launchSetsUpBridgeWindowAndChannel() {
        MainActivity activity = RelightHost.launch().get();

        // The launch sets the default night mode to MODE_NIGHT_NO, so the app does not switch to a
        // night theme.
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        NotificationManager nm = activity.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("relight_milestones"));

        Window window = activity.getWindow();
        // On Android 15 the bars are transparent over the decor view, which gives them its colour.
        assertEquals(PAPER, ((ColorDrawable) window.getDecorView().getBackground()).getColor());
        // Light status bars draw dark icons, which stay readable on the light paper colour.
        assertTrue(WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightStatusBars());

        View root = activity.findViewById(android.R.id.content);
        assertEquals(PAPER, ((ColorDrawable) root.getBackground()).getColor());
        // Worked case: bars of 1, 40, 2 and 48 and a keyboard of 800 at the bottom give padding 1,
        // 40, 2 and 800. The bottom takes the keyboard's 800 rather than adding the 48 to it.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(1, 40, 2, 48))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 800))
                .build();
        WindowInsetsCompat left = ViewCompat.dispatchApplyWindowInsets(root, insets);
        assertEquals(1, root.getPaddingLeft());
        assertEquals(40, root.getPaddingTop());
        assertEquals(2, root.getPaddingRight());
        assertEquals(800, root.getPaddingBottom());
        // The root consumes both inset types, so its children receive none and do not pad a second
        // time.
        assertEquals(Insets.NONE, left.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.ime()));

        WebView webView = activity.getBridge().getWebView();
        assertEquals(PAPER, shadowOf(webView).getBackgroundColor());
        // Text zoom at 100 draws page text at its own size without WebView scaling.
        assertEquals(100, webView.getSettings().getTextZoom());
        // With force dark disallowed, the WebView does not darken the page.
        assertFalse(webView.isForceDarkAllowed());
        // The bridge must be registered as the RelightNativeWidget JavaScript interface.
        assertNotNull(RelightHost.bridge(activity));
    }

    @Test
    public void resumeRedrawsThePlacedWidgets() {
        ActivityController<MainActivity> app = RelightHost.launch();
        // Placing the widget draws it before the 9 is stored, so only the redraw on resume can
        // show it.
        int w = RelightHost.place(RelightWidget1x1Provider.class, R.layout.widget_relight_1x1);
        RelightHost.widgetPrefs().edit().putInt("days", 9).apply();
        // Pausing and resuming the activity is what redraws the widget here.
        app.pause().resume();
        assertEquals("9", RelightHost.text(w, R.id.widget_days));
    }

    @Test
    public void downloadOpensHttpInTheBrowserOnly() {
        MainActivity activity = RelightHost.launch().get();
        DownloadListener listener = shadowOf(activity.getBridge().getWebView()).getDownloadListener();
        // A data URL must start no activity.
        listener.onDownloadStart("data:text/plain,relight", "agent", "", "text/plain", 7);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // An https download goes to a VIEW intent that carries the same URL, for an outside app to
        // open.
        listener.onDownloadStart("https://relight.example/verslag.pdf", "agent", "", "application/pdf", 10);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://relight.example/verslag.pdf", started.getDataString());
    }
}
