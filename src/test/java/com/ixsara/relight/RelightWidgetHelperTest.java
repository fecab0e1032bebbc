/*
 * Places widgets of each size through RelightHost and checks what RelightWidgetHelper draws from
 * the widget preferences, and how a refresh from the stored apiUrl changes them. A loopback
 * HttpServer answers each request with the next status and body queued in answers, and blocks
 * until the test queues one, so the test decides when the answer arrives.
 * RelightHost.awaitServerRefresh then waits for the helper's executor. A 200 answer with readable
 * JSON overwrites the stored values. A failed or unreadable answer leaves them in place, and the
 * widget is still redrawn.
 */
package com.ixsara.relight;

import static com.ixsara.relight.RelightHost.place;
import static com.ixsara.relight.RelightHost.text;
import static com.ixsara.relight.RelightHost.view;
import static com.ixsara.relight.RelightHost.widgetPrefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RelightWidgetHelperTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** What the test server answers, one status and body a request, taken when the test offers it. */
    private final BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();
    private HttpServer server;

    /**
     * Starts the server on a free loopback port and returns the /widget URL to store as apiUrl.
     */
    private String serve() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/widget", exchange -> {
            try {
                // take blocks the server thread, which holds the helper's request open until the
                // test queues an answer.
                Object[] answer = answers.take();
                byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders((Integer) answer[0], body.length);
                exchange.getResponseBody().write(body);
            } catch (InterruptedException ignored) {
            }
            // Closing ends the exchange even after an interrupt, when no answer was sent.
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/widget";
    }

    @After
    public void stopServer() {
        // stop(0) does not wait for open exchanges; tests that never call serve leave server null.
        if (server != null) server.stop(0);
    }

    @Test
    public void eachSizeShowsTheStreakFromStartedAtAndOpensTheApp() {
        // What a home screen lists: the receivers for APPWIDGET_UPDATE with their provider info.
        List<ResolveInfo> providers = app.getPackageManager().queryBroadcastReceivers(
                new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName()),
                PackageManager.GET_META_DATA);
        // Four providers, one for each widget size, and each names its provider info in meta data.
        assertEquals(4, providers.size());
        for (ResolveInfo provider : providers) {
            assertNotEquals(0, provider.activityInfo.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER));
        }

        // The streak started 26 h 3 min 10 s ago, so the widgets must show 1 day, 2 hours, 3
        // minutes and 0 weeks. That comes from startedAt, not from the stored 40 days.
        long started = System.currentTimeMillis() - ((26 * 60 + 3) * 60 + 10) * 1000L;
        widgetPrefs().edit().putInt("days", 40).putString("startedAt", Instant.ofEpochMilli(started).toString())
                .putString("goalTitle", "Rustig blijven").putString("quote", "Adem in").apply();
        // Each placement draws its widget at once.
        int w1 = place(RelightWidget1x1Provider.class, R.layout.widget_relight_1x1);
        int w2 = place(RelightWidget1x2Provider.class, R.layout.widget_relight_1x2);
        int w3 = place(RelightWidget2x1Provider.class, R.layout.widget_relight_2x1);
        int w4 = place(RelightWidget2x2Provider.class, R.layout.widget_relight_2x2);

        // The 1x1 shows the days with the singular label DAG.
        assertEquals("1 DAG", text(w1, R.id.widget_days) + " " + text(w1, R.id.widget_days_label));
        for (int w : new int[] {w2, w3}) {
            // The 1x2 and the 2x1 share the short units u, m and w and a bullet before the goal
            // title.
            assertEquals("1 DAG 2u 3m 0w ● Rustig blijven", text(w, R.id.widget_days) + " " + text(w, R.id.widget_days_label)
                    + " " + text(w, R.id.widget_hours) + " " + text(w, R.id.widget_minutes) + " " + text(w, R.id.widget_weeks)
                    + " " + text(w, R.id.widget_goal_title));
        }
        // The 2x2 adds ONDERWEG to the label, uses long unit names and puts the quote in quote
        // marks.
        assertEquals("1 DAG ONDERWEG 2 uren 3 min 0 wkn \"Adem in\"", text(w4, R.id.widget_days) + " "
                + text(w4, R.id.widget_days_label) + " " + text(w4, R.id.widget_hours) + " " + text(w4, R.id.widget_minutes)
                + " " + text(w4, R.id.widget_weeks) + " " + text(w4, R.id.widget_quote));

        // A tap on the widget root starts MainActivity.
        view(w3, R.id.widget_root).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, MainActivity.class), opened.getComponent());
    }

    @Test
    public void goalTitleIsGoneWhenHiddenOrBlank() {
        // showGoalTitle false hides even a non-blank title.
        widgetPrefs().edit().putBoolean("showGoalTitle", false).putString("goalTitle", "Rustig blijven").apply();
        int hidden = place(RelightWidget1x2Provider.class, R.layout.widget_relight_1x2);
        assertEquals(View.GONE, view(hidden, R.id.widget_goal_title).getVisibility());

        // A title of spaces counts as blank and is hidden even when showGoalTitle is true. No
        // stored days draws 0 with the plural label.
        widgetPrefs().edit().putBoolean("showGoalTitle", true).putString("goalTitle", "   ").apply();
        int blank = place(RelightWidget2x2Provider.class, R.layout.widget_relight_2x2);
        assertEquals(View.GONE, view(blank, R.id.widget_goal_title).getVisibility());
        assertEquals("0 DAGEN ONDERWEG", text(blank, R.id.widget_days) + " " + text(blank, R.id.widget_days_label));
    }

    @Test
    public void serverAnswerIsStoredAndDrawn() throws Exception {
        // The server must be up before the widget is placed, because the placement starts the
        // refresh from apiUrl.
        widgetPrefs().edit().putString("apiUrl", serve()).putString("goalTitle", "Oud").apply();
        // The answer's streak, quote and showGoalTitle false replace what is stored.
        answers.add(new Object[] {200, "{\"streak\":{\"days\":3,\"hours\":4,\"minutes\":5,\"weeks\":0},"
                + "\"showGoalTitle\":false,\"goalTitle\":\"Weg\",\"quote\":\"Nieuw\"}"});
        int w = place(RelightWidget2x2Provider.class, R.layout.widget_relight_2x2);
        // Waits for the background refresh and the redraw that ends it.
        RelightHost.awaitServerRefresh();

        assertEquals("3 DAGEN ONDERWEG 4 uren 5 min \"Nieuw\"", text(w, R.id.widget_days) + " "
                + text(w, R.id.widget_days_label) + " " + text(w, R.id.widget_hours) + " "
                + text(w, R.id.widget_minutes) + " " + text(w, R.id.widget_quote));
        assertEquals(View.GONE, view(w, R.id.widget_goal_title).getVisibility());
        // With showGoalTitle false, the stored goalTitle is emptied and the answer's title is not
        // kept.
        assertEquals("", widgetPrefs().getString("goalTitle", null));
    }

    @Test
    public void failedOrMalformedAnswerKeepsTheStoredDataAndStillDraws() throws Exception {
        widgetPrefs().edit().putString("apiUrl", serve()).putInt("days", 7).putString("quote", "Oud").apply();
        int w = place(RelightWidget1x1Provider.class, R.layout.widget_relight_1x1);
        // Changed while the request waits, so only the render after the answer can show 8.
        widgetPrefs().edit().putInt("days", 8).apply();
        // A 500 status is rejected even though its body is valid JSON, so 1 day never shows.
        answers.add(new Object[] {500, "{\"streak\":{\"days\":1}}"});
        RelightHost.awaitServerRefresh();
        // The 8 shows that the helper still redrew after the failed answer.
        assertEquals("8", text(w, R.id.widget_days));

        // Redrawing every placed widget starts a second refresh from the server.
        RelightWidgetHelper.updateAllWidgets(app);
        widgetPrefs().edit().putInt("days", 10).apply();
        // A 200 answer that is not JSON is dropped, as the failure was.
        answers.add(new Object[] {200, "geen json"});
        RelightHost.awaitServerRefresh();
        assertEquals("10", text(w, R.id.widget_days));
        // The stored quote stays as it was.
        assertEquals("Oud", widgetPrefs().getString("quote", null));
    }
}
