/*
 * Checks the methods the page calls on RelightWidgetBridge after a RelightHost launch: the app
 * version info, opening outside URLs, syncWidget and the widget redraw, the biometric status and
 * prompt, and the biometric lock switch. syncWidget stores the token, the settings and the streak
 * in the widget preferences, then redraws the placed widgets. Results that arrive later, such as a
 * prompt's outcome, reach the page as JavaScript evaluated in the WebView. The tests read that
 * JavaScript back through the WebView's shadow after idling the main looper. Robolectric's
 * biometric shadows stand in for the sensor and for the user's answer.
 */
package com.ixsara.relight;

import static com.ixsara.relight.RelightHost.place;
import static com.ixsara.relight.RelightHost.text;
import static com.ixsara.relight.RelightHost.widgetPrefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Looper;

import androidx.biometric.BiometricManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

@RunWith(RobolectricTestRunner.class)
public class RelightWidgetBridgeTest {
    /**
     * The application context, whose shared preferences and system services the tests inspect.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void appInfo() {
        RelightWidgetBridge bridge = RelightHost.bridge(RelightHost.launch().get());
        assertEquals("1.1.3", bridge.getAppVersionName());
        assertEquals(5, bridge.getAppVersionCode());
        assertTrue(bridge.isNativeApp());
    }

    @Test
    public void openExternalUrlStartsViewInNewTask() {
        RelightWidgetBridge bridge = RelightHost.bridge(RelightHost.launch().get());
        // Empty and null URLs are ignored and start nothing.
        bridge.openExternalUrl("");
        bridge.openExternalUrl(null);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        bridge.openExternalUrl("https://relight.example/help");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://relight.example/help", started.getDataString());
        // NEW_TASK is needed because the start goes through the application context, which has no
        // task of its own.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void syncWidgetStoresTheDataAndRedrawsThePlacedWidgets() {
        RelightWidgetBridge bridge = RelightHost.bridge(RelightHost.launch().get());
        int w = place(RelightWidget2x2Provider.class, R.layout.widget_relight_2x2);
        // A full sync: the token is stored, the JSON fills the 2x2 widget, and
        // preferredNotificationTime is saved for the milestone check.
        bridge.syncWidget("token-1", "", "{\"days\":12,\"hours\":3,\"minutes\":4,\"weeks\":1,\"goalTitle\":\"Rust\","
                + "\"quote\":\"Stap voor stap\",\"preferredNotificationTime\":\"20:30\"}");
        // The 2x2 layout uses long labels, a bullet before the goal title and quote marks around
        // the quote.
        assertEquals("12 DAGEN ONDERWEG 3 uren 4 min 1 wkn ● Rust \"Stap voor stap\"", text(w, R.id.widget_days) + " "
                + text(w, R.id.widget_days_label) + " " + text(w, R.id.widget_hours) + " " + text(w, R.id.widget_minutes)
                + " " + text(w, R.id.widget_weeks) + " " + text(w, R.id.widget_goal_title) + " " + text(w, R.id.widget_quote));
        assertEquals("token-1", widgetPrefs().getString("token", ""));
        assertEquals("20:30", widgetPrefs().getString("preferred_notification_time", ""));
    }

    @Test
    public void syncWidgetKeepsStoredValuesForEmptyOrMalformedInput() {
        RelightWidgetBridge bridge = RelightHost.bridge(RelightHost.launch().get());
        // Values stored before placing, so the widget first shows 5.
        widgetPrefs().edit().putString("token", "token-1").putInt("days", 5).apply();
        int w = place(RelightWidget1x1Provider.class, R.layout.widget_relight_1x1);
        // Truncated JSON changes nothing, and the empty token leaves the stored token as it was.
        bridge.syncWidget("", "", "{\"days\": 9");
        assertEquals("token-1", widgetPrefs().getString("token", ""));
        assertEquals("5", text(w, R.id.widget_days));

        // A non-empty token is stored even beside unreadable JSON, and a null apiUrl is accepted,
        // while the drawn days stay at 5.
        bridge.syncWidget("token-2", null, "geen json");
        assertEquals("token-2", widgetPrefs().getString("token", ""));
        assertEquals("5", text(w, R.id.widget_days));
    }

    @Test
    public void biometricStatusFollowsTheDevice() {
        RelightWidgetBridge bridge = RelightHost.bridge(RelightHost.launch().get());
        // The shadow of the framework BiometricManager decides what the bridge's status, read
        // through androidx BiometricManager, reports.
        ShadowBiometricManager device =
                Shadow.extract(app.getSystemService(android.hardware.biometrics.BiometricManager.class));
        device.setCanAuthenticate(false);
        // A device that cannot authenticate reports no hardware and counts as unsupported.
        assertEquals(BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE, bridge.getBiometricStatus());
        assertFalse(bridge.isBiometricSupported());

        device.setCanAuthenticate(true);
        assertEquals(BiometricManager.BIOMETRIC_SUCCESS, bridge.getBiometricStatus());
        assertTrue(bridge.isBiometricSupported());
    }

    @Test
    public void biometricSuccessReachesThePage() {
        MainActivity activity = RelightHost.launch().get();
        // The prompt is shown from the main looper, so it exists only after the idle.
        RelightHost.bridge(activity).authenticateBiometric("Open je dagboek");
        shadowOf(Looper.getMainLooper()).idle();
        BiometricPrompt prompt = ShadowBiometricPrompt.getCurrentPrompt();
        // The title is fixed, and the page's reason becomes the subtitle.
        assertEquals("relight", prompt.getTitle().toString());
        assertEquals("Open je dagboek", prompt.getSubtitle().toString());

        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        // Success reaches the page as a relight-native-biometric event with success true and error
        // code 0.
        assertTrue(script, script.contains("'relight-native-biometric'") && script.contains("success: true, errorCode: 0"));
    }

    @Test
    public void biometricErrorReachesThePageUnderTheDefaultSubtitle() {
        MainActivity activity = RelightHost.launch().get();
        // An empty reason falls back to the default subtitle.
        RelightHost.bridge(activity).authenticateBiometric("");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ontgrendel met biometrie of toestelsleutel",
                ShadowBiometricPrompt.getCurrentPrompt().getSubtitle().toString());

        // Lockout, whose code is 7, with a message that holds quote marks.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Te vaak \"fout\"");
        shadowOf(Looper.getMainLooper()).idle();
        String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        // The code and the message must appear with the inner quotes escaped, so the message stays
        // one JavaScript string.
        assertTrue(script, script.contains("success: false, errorCode: 7, message: \"Te vaak \\\"fout\\\"\""));
    }

    @Test
    public void biometricLockIsStoredInItsOwnFile() {
        RelightWidgetBridge bridge = RelightHost.bridge(RelightHost.launch().get());
        // The lock starts off.
        assertFalse(bridge.isBiometricLockEnabled());
        bridge.setBiometricLockEnabled(true);
        assertTrue(bridge.isBiometricLockEnabled());
        // The lock lives in relight_native_security, apart from the widget preferences.
        assertTrue(app.getSharedPreferences("relight_native_security", Context.MODE_PRIVATE)
                .getBoolean("biometric_lock_enabled", false));
    }
}
