/*
 * Stand-in for the relight API server behind the widgets' apiUrl, which can't be had here. It
 * answers GET on 127.0.0.1 with the JSON that RelightWidgetHelper.refreshFromServerAsync reads:
 * the streak (days, hours, minutes, weeks) computed at each request from the startedAt it was
 * started with, showGoalTitle, goalTitle, startedAt and quote.
 *
 * Run: java stubs/RelightApiServer.java PORT STARTED_AT [GOAL_TITLE] [QUOTE]
 * e.g. java stubs/RelightApiServer.java 8787 2026-12-01T08:00:00Z "Rustig blijven" "Adem in"
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;

public class RelightApiServer {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Instant startedAt = Instant.parse(args[1]);
        String goalTitle = args.length > 2 ? args[2] : "";
        String quote = args.length > 3 ? args[3] : "Elke dag is een deel van je vooruitgang.";

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            long seconds = Math.max(0, Duration.between(startedAt, Instant.now()).getSeconds());
            long days = seconds / 86400;
            String json = "{\"streak\":{\"days\":" + days + ",\"hours\":" + (seconds % 86400) / 3600
                    + ",\"minutes\":" + (seconds % 3600) / 60 + ",\"weeks\":" + days / 7 + "},"
                    + "\"showGoalTitle\":" + !goalTitle.isEmpty() + ",\"goalTitle\":" + quoted(goalTitle) + ","
                    + "\"startedAt\":" + quoted(startedAt.toString()) + ",\"quote\":" + quoted(quote) + "}";
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("relight API stand-in on http://127.0.0.1:" + port + "/");
    }

    private static String quoted(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
