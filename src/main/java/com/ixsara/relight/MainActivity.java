/*
 * Hosts the Capacitor web app in a WebView and links it to native features. onCreate forces light
 * mode and draws the app edge to edge behind system bars painted in one paper color. It pads the
 * content for the bars and the keyboard, turns off WebView darkening, adds a JavaScript interface
 * for widgets and sends http downloads to an external viewer. Biometric prompts and notification
 * permission requests report back to the page by dispatching DOM CustomEvents through
 * evaluateJavascript. Every resume refreshes widgets and checks whether a milestone notification
 * is due.
 */
package com.ixsara.relight;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.BridgeActivity;

import java.util.concurrent.Executor;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

    /**
     * One color shared by the status bar, navigation bar, window background, content root and
     * WebView, so no differently colored strip shows between them when drawing edge to edge.
     */
    private static final int PAPER_COLOR = Color.parseColor("#F7F3EA");
    /**
     * Ties the POST_NOTIFICATIONS request to its handling in onRequestPermissionsResult; results
     * with other request codes are left to the superclass.
     */
    private static final int REQ_POST_NOTIFICATIONS = 5001;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Dwing de app altijd in lichte modus
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // The night mode is set before this call so the activity is created with the light
        // configuration already in effect.
        super.onCreate(savedInstanceState);
        // Creating the channel at startup means it exists before any milestone notification is
        // posted, which Android O and later require for a notification to show.
        RelightNotificationHelper.ensureChannel(this);

        // SchermGrensvrij: vergroot de toepassing tot aan de zijkanten (edge-to-edge)
        Window window = getWindow();
        if (window != null) {
            // With decor fitting off, content draws under the system bars, and the insets listener
            // below must keep it clear of them.
            WindowCompat.setDecorFitsSystemWindows(window, false);
            window.setStatusBarColor(PAPER_COLOR);
            window.setNavigationBarColor(PAPER_COLOR);
            View decorView = window.getDecorView();
            decorView.setBackgroundColor(PAPER_COLOR);
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decorView);
            if (controller != null) {
                // Dark status and navigation bar icons, matching the light mode forced above.
                controller.setAppearanceLightStatusBars(true);
                controller.setAppearanceLightNavigationBars(true);
            }
        }

        View rootContent = findViewById(android.R.id.content);
        if (rootContent != null) {
            rootContent.setBackgroundColor(PAPER_COLOR);
            // Pads the content root by the larger of the bar inset and the keyboard inset. For
            // example, a 48 px navigation bar with a 300 px keyboard open gives bottom padding
            // 300, and 48 once the keyboard closes.
            ViewCompat.setOnApplyWindowInsetsListener(rootContent, (v, insets) -> {
                Insets systemBars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
                );
                Insets keyboardInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
                int bottomPadding = Math.max(systemBars.bottom, keyboardInsets.bottom);
                v.setPadding(systemBars.left, systemBars.top, systemBars.right, bottomPadding);
                // Children receive insets with bars, cutout and keyboard set to zero, so the
                // WebView inside does not add the same space a second time.
                return new WindowInsetsCompat.Builder(insets)
                        .setInsets(
                                WindowInsetsCompat.Type.systemBars()
                                        | WindowInsetsCompat.Type.displayCutout()
                                        | WindowInsetsCompat.Type.ime(),
                                Insets.NONE
                        )
                        .build();
            });
            // Starts a first inset pass so the padding is set without waiting for the next layout
            // change.
            ViewCompat.requestApplyInsets(rootContent);
        }

        // The bridge or its WebView may be absent here, in which case all WebView setup is
        // skipped.
        if (getBridge() != null && getBridge().getWebView() != null) {
            WebView webView = getBridge().getWebView();
            webView.setBackgroundColor(PAPER_COLOR);

            // 1. Verwijder WebView force-dark (Algoritmische donkerheidmodus)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // setForceDarkAllowed exists only from API 29, hence the version check.
                webView.setForceDarkAllowed(false);
            }

            // Vaste tekstzoom, onafhankelijk van de systeemlettergrootte
            WebSettings settings = webView.getSettings();
            // 100 percent keeps page text at its CSS size even when the user has chosen a larger
            // system font.
            settings.setTextZoom(100);

            try {
                // The newer algorithmic darkening setting is preferred; the older FORCE_DARK
                // setting is used only when the installed WebView lacks it.
                if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                    WebSettingsCompat.setAlgorithmicDarkeningAllowed(settings, false);
                } else if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                    WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_OFF);
                }
            } catch (Exception ignored) {
                // Fallback naar standaard if WebKit-versies mismatchen
            }

            // 2. WebView-brug voor widgets
            webView.addJavascriptInterface(new RelightWidgetBridge(this), "RelightNativeWidget");

            // 3. Download files / open attachments
            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    // Open http(s)-downloads extern via de browser
                    if (url != null && url.startsWith("http")) {
                        // Any URL starting with http, https included, goes to whatever app handles
                        // ACTION_VIEW. Other schemes such as blob or data are ignored, and a
                        // missing handler is swallowed instead of crashing.
                        try {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(browserIntent);
                        } catch (Exception ignored) {}
                    }
                }
            });
        }
    }

    // ─── Biometrische res-methoden ───
    private void dispatchBiometricResult(boolean success, int errorCode, String errorMessage) {
        // Results are dropped silently when there is no WebView to receive them.
        if (getBridge() == null || getBridge().getWebView() == null) {
            return;
        }
        String safeMessage = errorMessage == null ? "" : errorMessage;
        // JSONObject.quote turns the message into an escaped JSON string, which is also a valid
        // JavaScript string literal, so quotes or newlines in system error text cannot break the
        // script.
        String safeText = JSONObject.quote(safeMessage);
        // The page receives detail {success, errorCode, message}; a success reports errorCode 0
        // and an empty message.
        String script = "window.dispatchEvent(new CustomEvent('relight-native-biometric', { detail: { success: " + (success ? "true" : "false") + ", errorCode: " + errorCode + ", message: " + safeText + " } }));";
        // Posting keeps evaluateJavascript on the WebView's thread, whichever thread reports the
        // result.
        getBridge().getWebView().post(() -> {
            getBridge().getWebView().evaluateJavascript(script, null);
        });
    }

    /**
     * Reports the outcome only through dispatchBiometricResult, not by return value. Only success
     * and terminal errors, user cancel included, are sent. A single rejected fingerprint goes to
     * onAuthenticationFailed, which is not overridden, so it sends nothing.
     */
    public void promptNativeBiometric(String reason) {
        // The prompt is built and shown on the main thread whichever thread calls in, and its
        // callbacks arrive on the main executor.
        runOnUiThread(() -> {
            try {
                Executor executor = ContextCompat.getMainExecutor(this);
                BiometricPrompt prompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        dispatchBiometricResult(true, 0, "");
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        dispatchBiometricResult(false, errorCode, errString != null ? errString.toString() : "");
                    }
                });
                // A null or empty reason falls back to a fixed Dutch subtitle. No negative button
                // text is set, which BiometricPrompt requires when device credential is among the
                // allowed authenticators.
                BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                        .setTitle("relight")
                        .setSubtitle(reason == null || reason.isEmpty() ? "Ontgrendel met biometrie of toestelsleutel" : reason)
                        .setAllowedAuthenticators(getAllowedAuthenticators())
                        .build();
                prompt.authenticate(promptInfo);
            } catch (Exception ex) {
                // Exceptions thrown while building or starting the prompt come back as errorCode
                // -1, with a fixed message when the exception has none.
                dispatchBiometricResult(false, -1, ex.getMessage() != null ? ex.getMessage() : "Biometrie fout");
            }
        });
    }

    /**
     * Accepts weak or strong biometrics, or the device PIN, pattern or password.
     */
    public static int getAllowedAuthenticators() {
        return BiometricManager.Authenticators.BIOMETRIC_WEAK |
               BiometricManager.Authenticators.BIOMETRIC_STRONG |
               BiometricManager.Authenticators.DEVICE_CREDENTIAL;
    }

    // ─── Notificatie res-methoden ───
    public void requestNotificationPermissionFromBridge() {
        // Below API 33 nothing is requested and no push-changed event fires.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            runOnUiThread(() -> {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_POST_NOTIFICATIONS);
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_POST_NOTIFICATIONS) {
            // An empty result array, which occurs when the request is interrupted, counts as
            // denied.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            // Stores the outcome as the app's notification switch, which also starts or cancels
            // the half-hourly check alarm.
            RelightNotificationHelper.setNotificationsEnabled(this, granted);
            if (getBridge() != null && getBridge().getWebView() != null) {
                // The page learns the new state from a relight-native-push-changed event carrying
                // enabled true or false.
                String script = "window.dispatchEvent(new CustomEvent('relight-native-push-changed', { detail: { enabled: " + (granted ? "true" : "false") + " } }));";
                getBridge().getWebView().post(() -> getBridge().getWebView().evaluateJavascript(script, null));
            }
        }
    }

    @Override
    public void onResume() {
        // Runs on every return to the foreground. A milestone that became due while the app was
        // closed is sent at once if the preferred time has passed.
        super.onResume();
        // Ververs alle widgets wanneer de app direct geopend wordt
        RelightWidgetHelper.updateAllWidgets(this);
        // Controleer mijlpalen
        RelightNotificationHelper.checkAndSendMilestoneIfDue(this);
    }
}
