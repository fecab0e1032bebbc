/*
 * Keeps streak and goal data in one SharedPreferences file and renders it into four home-screen
 * widget sizes. Data arrives from the web layer via saveFromWebBridge, or from a GET to the stored
 * apiUrl that runs on a single background thread. Every render first recomputes days, hours,
 * minutes and weeks from startedAt, so the counts advance without network access. updateAllWidgets
 * renders at once from the cached values and then fetches; the fetch renders again when it
 * finishes, whether it succeeded or not. Each per-size method reads the shared keys, fills its own
 * layout, and sets a tap action that opens MainActivity.
 */
package com.ixsara.relight;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class RelightWidgetHelper {
    public static final String PREFS_NAME = "relight_widget_prefs";
    /**
     * One thread runs the refreshes one at a time, in the order they were submitted, so two
     * fetches never write the preferences concurrently.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

    public static void saveFromWebBridge(Context context, String token, String apiUrl, String settingsJson) {
        SharedPreferences.Editor e = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // Only non-empty values overwrite, so an empty token or apiUrl from the web keeps the
        // earlier stored one.
        if (token != null && !token.isEmpty()) e.putString("token", token);
        if (apiUrl != null && !apiUrl.isEmpty()) e.putString("apiUrl", apiUrl);
        if (settingsJson != null && !settingsJson.isEmpty()) {
            // Each setting is written only when its key is present in the JSON. Malformed JSON
            // drops every setting, but token and apiUrl are still saved by the apply below.
            try {
                JSONObject s = new JSONObject(settingsJson);
                if (s.has("showGoalTitle")) e.putBoolean("showGoalTitle", s.optBoolean("showGoalTitle", true));
                if (s.has("goalTitle")) e.putString("goalTitle", s.optString("goalTitle", ""));
                if (s.has("startedAt")) e.putString("startedAt", s.optString("startedAt", ""));
                if (s.has("days")) e.putInt("days", s.optInt("days", 0));
                if (s.has("hours")) e.putInt("hours", s.optInt("hours", 0));
                if (s.has("minutes")) e.putInt("minutes", s.optInt("minutes", 0));
                if (s.has("weeks")) e.putInt("weeks", s.optInt("weeks", 0));
                if (s.has("quote")) e.putString("quote", s.optString("quote", "Elke dag is een deel van je vooruitgang."));
                if (s.has("preferredNotificationTime")) {
                    // Stored under a snake_case key that differs from the JSON field name.
                    e.putString("preferred_notification_time",
                            s.optString("preferredNotificationTime", "09:00"));
                }
            } catch (Exception ignored) {
            }
        }
        // Applied before rendering; apply() makes the new values visible in memory at once, so
        // updateAllWidgets reads them.
        e.apply();
        updateAllWidgets(context);
        RelightNotificationHelper.checkAndSendMilestoneIfDue(context);
    }

    private static void recalculateFromStartedAt(SharedPreferences prefs) {
        String startedAtStr = prefs.getString("startedAt", "");
        // Skips the empty string and the literal text "null", leaving the stored counts untouched.
        if (startedAtStr == null || startedAtStr.isEmpty() || "null".equals(startedAtStr)) return;

        try {
            long startedMillis = -1;
            // API 26 and later use Instant. Older releases need the exact millisecond-and-Z
            // pattern; a timestamp without milliseconds fails to parse there, the exception is
            // swallowed, and the previous counts stay.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startedMillis = Instant.parse(startedAtStr).toEpochMilli();
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date d = sdf.parse(startedAtStr);
                if (d != null) startedMillis = d.getTime();
            }

            // A failed parse leaves -1, so a zero or negative start also skips the update.
            if (startedMillis > 0) {
                long nowMs = System.currentTimeMillis();
                // Negative elapsed time, from a start in the future, is clamped to zero. Example:
                // 200,000 s gives days 2 (172,800 s), hours 27,200/3600 = 7, minutes 2,000/60 =
                // 33, weeks 2/7 = 0.
                long seconds = Math.max(0, (nowMs - startedMillis) / 1000L);
                int computedDays = (int) (seconds / 86400);
                int computedHours = (int) ((seconds % 86400) / 3600);
                int computedMins = (int) ((seconds % 3600) / 60);
                int computedWeeks = computedDays / 7;

                // Overwrites any counts saved from the web or the server, so whenever startedAt
                // parses, the widgets show values derived from it.
                prefs.edit()
                     .putInt("days", computedDays)
                     .putInt("hours", computedHours)
                     .putInt("minutes", computedMins)
                     .putInt("weeks", computedWeeks)
                     .apply();
            }
        } catch (Exception ignored) {
        }
    }

    public static void refreshFromServerAsync(Context context) {
        Context app = context.getApplicationContext();
        SharedPreferences prefs = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final String apiUrl = prefs.getString("apiUrl", "");

        // Without an apiUrl, only the synchronous render on the calling thread happens.
        if (apiUrl == null || apiUrl.isEmpty()) {
            updateAllWidgetsRenderOnly(app);
            return;
        }

        // The task captures only the application context, so no activity is held while the request
        // runs.
        EXECUTOR.execute(() -> {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(apiUrl).openConnection();
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                conn.setRequestMethod("GET");
                conn.setRequestProperty("Accept", "application/json");

                // Only status 200 changes the stored data; other codes leave the preferences as
                // they were, and the render still follows.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    StringBuilder sb = new StringBuilder();
                    try (BufferedReader r = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                        String line;
                        while ((line = r.readLine()) != null) sb.append(line);
                    }

                    JSONObject data = new JSONObject(sb.toString());
                    JSONObject st = data.optJSONObject("streak");

                    SharedPreferences.Editor e = app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
                    // A missing showGoalTitle defaults to true. When it is false, goalTitle is
                    // cleared. quote is always rewritten, falling back to the default text when
                    // absent.
                    boolean show = data.optBoolean("showGoalTitle", true);
                    e.putBoolean("showGoalTitle", show);
                    e.putString("goalTitle", show ? data.optString("goalTitle", "") : "");
                    // A missing or null startedAt keeps the stored one, so the local recalculation
                    // keeps working.
                    if (data.has("startedAt") && !data.isNull("startedAt")) {
                        e.putString("startedAt", data.optString("startedAt", ""));
                    }
                    e.putString("quote", data.optString("quote", "Elke dag is een deel van je vooruitgang."));

                    // Server counts are written only when a streak object exists. The next render
                    // replaces them with recalculated values if startedAt parses.
                    if (st != null) {
                        e.putInt("days", st.optInt("days", 0));
                        e.putInt("hours", st.optInt("hours", 0));
                        e.putInt("minutes", st.optInt("minutes", 0));
                        e.putInt("weeks", st.optInt("weeks", 0));
                    }
                    e.apply();
                    RelightNotificationHelper.checkAndSendMilestoneIfDue(app);
                }
            } catch (Exception ignored) {
            } finally {
                if (conn != null) conn.disconnect();
            }
            // Outside the try, so the widgets re-render on this background thread even after a
            // network or parse failure.
            updateAllWidgetsRenderOnly(app);
        });
    }

    public static void updateAllWidgets(Context context) {
        // Renders cached data first for an immediate display, then starts the fetch, which renders
        // a second time.
        updateAllWidgetsRenderOnly(context);
        refreshFromServerAsync(context);
    }

    public static void updateAllWidgetsRenderOnly(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Recalculates once before any widget is drawn, so all sizes show the same numbers. If no
        // widgets are placed, the loops below run zero times.
        recalculateFromStartedAt(prefs);

        AppWidgetManager mgr = AppWidgetManager.getInstance(context);

        ComponentName w1 = new ComponentName(context, RelightWidget1x1Provider.class);
        for (int id : mgr.getAppWidgetIds(w1)) {
            updateWidget1x1(context, mgr, id);
        }

        ComponentName w2 = new ComponentName(context, RelightWidget1x2Provider.class);
        for (int id : mgr.getAppWidgetIds(w2)) {
            updateWidget1x2(context, mgr, id);
        }

        ComponentName w3 = new ComponentName(context, RelightWidget2x1Provider.class);
        for (int id : mgr.getAppWidgetIds(w3)) {
            updateWidget2x1(context, mgr, id);
        }

        ComponentName w4 = new ComponentName(context, RelightWidget2x2Provider.class);
        for (int id : mgr.getAppWidgetIds(w4)) {
            updateWidget2x2(context, mgr, id);
        }
    }

    private static PendingIntent createLaunchPendingIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity forward and closes activities above it,
        // instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // All widgets share request code 0 and the same intent, so they resolve to one
        // PendingIntent that FLAG_UPDATE_CURRENT refreshes. FLAG_IMMUTABLE meets the mutability
        // flag that Android 12 and later require.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(context, 0, intent, flags);
    }

    public static void updateWidget1x1(Context context, AppWidgetManager mgr, int id) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int days = prefs.getInt("days", 0);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_relight_1x1);
        views.setTextViewText(R.id.widget_days, String.valueOf(days));
        // The singular label is used only when days is exactly 1; 0 and everything else take the
        // plural.
        views.setTextViewText(R.id.widget_days_label, days == 1 ? "DAG" : "DAGEN");
        views.setOnClickPendingIntent(R.id.widget_root, createLaunchPendingIntent(context));
        mgr.updateAppWidget(id, views);
    }

    public static void updateWidget1x2(Context context, AppWidgetManager mgr, int id) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int days = prefs.getInt("days", 0);
        int h = prefs.getInt("hours", 0);
        int m = prefs.getInt("minutes", 0);
        int w = prefs.getInt("weeks", 0);
        boolean showTitle = prefs.getBoolean("showGoalTitle", true);
        String goalTitle = prefs.getString("goalTitle", "");

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_relight_1x2);
        views.setTextViewText(R.id.widget_days, String.valueOf(days));
        views.setTextViewText(R.id.widget_days_label, days == 1 ? "DAG" : "DAGEN");
        views.setTextViewText(R.id.widget_hours, h + "u");
        views.setTextViewText(R.id.widget_minutes, m + "m");
        views.setTextViewText(R.id.widget_weeks, w + "w");

        // The title line is shown only when enabled and not blank after trimming. GONE collapses
        // its space instead of leaving an empty gap.
        if (showTitle && goalTitle != null && !goalTitle.trim().isEmpty()) {
            views.setViewVisibility(R.id.widget_goal_title, View.VISIBLE);
            views.setTextViewText(R.id.widget_goal_title, "● " + goalTitle);
        } else {
            views.setViewVisibility(R.id.widget_goal_title, View.GONE);
        }

        views.setOnClickPendingIntent(R.id.widget_root, createLaunchPendingIntent(context));
        mgr.updateAppWidget(id, views);
    }

    public static void updateWidget2x1(Context context, AppWidgetManager mgr, int id) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int days = prefs.getInt("days", 0);
        int h = prefs.getInt("hours", 0);
        int m = prefs.getInt("minutes", 0);
        int w = prefs.getInt("weeks", 0);
        boolean showTitle = prefs.getBoolean("showGoalTitle", true);
        String goalTitle = prefs.getString("goalTitle", "");

        // Shows the same data as the 1x2 widget, in a different layout.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_relight_2x1);
        views.setTextViewText(R.id.widget_days, String.valueOf(days));
        views.setTextViewText(R.id.widget_days_label, days == 1 ? "DAG" : "DAGEN");

        if (showTitle && goalTitle != null && !goalTitle.trim().isEmpty()) {
            views.setViewVisibility(R.id.widget_goal_title, View.VISIBLE);
            views.setTextViewText(R.id.widget_goal_title, "● " + goalTitle);
        } else {
            views.setViewVisibility(R.id.widget_goal_title, View.GONE);
        }

        views.setTextViewText(R.id.widget_hours, h + "u");
        views.setTextViewText(R.id.widget_minutes, m + "m");
        views.setTextViewText(R.id.widget_weeks, w + "w");
        views.setOnClickPendingIntent(R.id.widget_root, createLaunchPendingIntent(context));
        mgr.updateAppWidget(id, views);
    }

    public static void updateWidget2x2(Context context, AppWidgetManager mgr, int id) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        int days = prefs.getInt("days", 0);
        int h = prefs.getInt("hours", 0);
        int m = prefs.getInt("minutes", 0);
        int w = prefs.getInt("weeks", 0);
        boolean showTitle = prefs.getBoolean("showGoalTitle", true);
        String goalTitle = prefs.getString("goalTitle", "");
        String quote = prefs.getString("quote", "Elke dag is een deel van je vooruitgang.");

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_relight_2x2);
        views.setTextViewText(R.id.widget_days, String.valueOf(days));
        // Labels in this size are longer than in the smaller widgets, and the quote is wrapped in
        // double quotes below.
        views.setTextViewText(R.id.widget_days_label, days == 1 ? "DAG ONDERWEG" : "DAGEN ONDERWEG");

        if (showTitle && goalTitle != null && !goalTitle.trim().isEmpty()) {
            views.setViewVisibility(R.id.widget_goal_title, View.VISIBLE);
            views.setTextViewText(R.id.widget_goal_title, "● " + goalTitle);
        } else {
            views.setViewVisibility(R.id.widget_goal_title, View.GONE);
        }

        views.setTextViewText(R.id.widget_hours, h + " uren");
        views.setTextViewText(R.id.widget_minutes, m + " min");
        views.setTextViewText(R.id.widget_weeks, w + " wkn");
        views.setTextViewText(R.id.widget_quote, "\"" + quote + "\"");
        views.setOnClickPendingIntent(R.id.widget_root, createLaunchPendingIntent(context));
        mgr.updateAppWidget(id, views);
    }
}
