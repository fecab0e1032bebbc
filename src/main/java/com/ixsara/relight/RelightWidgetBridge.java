/*
 * Exposes native Android features to the web app running in a WebView, through methods annotated
 * for JavaScript calls. It keeps the activity for flows that need the UI, such as the permission
 * request and the biometric prompt, and the application context for everything else. Widget data
 * is passed on to RelightWidgetHelper, and notification state to RelightNotificationHelper. The
 * biometric lock flag is kept in its own private preferences file, separate from the widget
 * preferences.
 */
package com.ixsara.relight;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;

import androidx.biometric.BiometricManager;

public class RelightWidgetBridge {
    public static final String APP_VERSION_NAME = "1.1.3";
    public static final int APP_VERSION_CODE = 5;

    private static final String PREFS_SECURITY = "relight_native_security";
    private static final String KEY_BIOMETRIC_LOCK = "biometric_lock_enabled";

    /**
     * Application context, so that storage and startActivity calls do not hold on to the activity;
     * the activity is kept separately for UI-bound calls.
     */
    private final Context context;
    private final MainActivity activity;

    public RelightWidgetBridge(MainActivity activity) {
        this.activity = activity;
        this.context = activity.getApplicationContext();
    }

    @JavascriptInterface
    public String getAppVersionName() {
        return APP_VERSION_NAME;
    }

    @JavascriptInterface
    public int getAppVersionCode() {
        return APP_VERSION_CODE;
    }

    @JavascriptInterface
    public boolean isNativeApp() {
        return true;
    }

    @JavascriptInterface
    public void openExternalUrl(String url) {
        // A null or empty URL returns without doing anything.
        if (url == null || url.isEmpty()) return;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Starting from an application context rather than an activity needs
            // FLAG_ACTIVITY_NEW_TASK. Any exception, such as no app able to handle the URI, is
            // swallowed, so the JavaScript caller gets no signal of failure.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    @JavascriptInterface
    public void syncWidget(String token, String apiUrl, String settingsJson) {
        RelightWidgetHelper.saveFromWebBridge(context, token, apiUrl, settingsJson);
    }

    @JavascriptInterface
    public boolean areNotificationsEnabled() {
        return RelightNotificationHelper.areNotificationsEnabled(context);
    }

    /**
     * Returns one of three strings. On Android 13 and later without permission, it asks the
     * activity to show the system request and returns "pending" without changing the stored flag.
     * The flag is set to true only when OS permission is already held.
     */
    @JavascriptInterface
    public String enableNotifications() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && !RelightNotificationHelper.hasOsPermission(context)) {
            activity.requestNotificationPermissionFromBridge();
            return "pending";
        }
        // Reached on older releases, or when permission is held; a missing permission here gives
        // "denied" and leaves the stored flag as it was.
        if (!RelightNotificationHelper.hasOsPermission(context)) {
            return "denied";
        }
        RelightNotificationHelper.setNotificationsEnabled(context, true);
        return "granted";
    }

    @JavascriptInterface
    public void disableNotifications() {
        RelightNotificationHelper.setNotificationsEnabled(context, false);
    }

    @JavascriptInterface
    public boolean sendTestNotification(String title, String body) {
        if (!RelightNotificationHelper.hasOsPermission(context)) return false;
        // Null or empty title and body fall back to fixed Dutch defaults. When OS permission is
        // missing, nothing is shown and false is returned.
        RelightNotificationHelper.showNotification(
                context,
                9999,
                title == null || title.isEmpty() ? "relight • Testmelding" : title,
                body == null || body.isEmpty() ? "Je meldingen zijn actief op dit toestel!" : body
        );
        return true;
    }

    @JavascriptInterface
    public int getBiometricStatus() {
        try {
            // The authenticator set comes from MainActivity, so this status matches what the
            // prompt will use. Any exception is reported as HW_UNAVAILABLE, so JavaScript always
            // receives an integer code.
            return BiometricManager.from(context).canAuthenticate(MainActivity.getAllowedAuthenticators());
        } catch (Exception e) {
            return BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE;
        }
    }

    @JavascriptInterface
    public boolean isBiometricSupported() {
        // Only BIOMETRIC_SUCCESS counts; codes such as none enrolled are treated as unsupported.
        return getBiometricStatus() == BiometricManager.BIOMETRIC_SUCCESS;
    }

    @JavascriptInterface
    public boolean isBiometricLockEnabled() {
        // Defaults to false when the flag has never been written.
        return context.getSharedPreferences(PREFS_SECURITY, Context.MODE_PRIVATE)
                .getBoolean(KEY_BIOMETRIC_LOCK, false);
    }

    @JavascriptInterface
    public void setBiometricLockEnabled(boolean enabled) {
        // apply() updates the in-memory value at once, so a following isBiometricLockEnabled call
        // already sees it, while the disk write happens in the background.
        context.getSharedPreferences(PREFS_SECURITY, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_BIOMETRIC_LOCK, enabled)
                .apply();
    }

    @JavascriptInterface
    public void authenticateBiometric(String reason) {
        // Returns immediately; the outcome of the prompt is not returned through this method.
        activity.promptNativeBiometric(reason);
    }
}
