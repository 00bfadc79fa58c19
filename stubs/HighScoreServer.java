// A stand-in for the high-score web server that RemoteRequest (/hs/add.php) and ScoreSubmitter
// (/gamescore/addscore.asp) call, which can't be had here. It keeps its scores in memory.
// Start: java stubs/HighScoreServer.java PORT; the game reaches it through the JVM's proxy setting
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), with the addresses in its code unchanged.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HighScoreServer {
    private static final Map<String, String> passwords = new HashMap<>();
    private static final Map<String, List<Integer>> scores = new HashMap<>();
    private static final List<String> submitted = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/hs/add.php", exchange -> answer(exchange, add(query(exchange))));
        server.createContext("/gamescore/addscore.asp", exchange -> {
            submitted.add(exchange.getRequestURI().getRawQuery());
            answer(exchange, String.valueOf(submitted.size()));
        });
        server.start();
        System.out.println("high-score server on port " + args[0]);
    }

    // lines: the code (0 taken, 1 user name known with another password), the rank, a message
    static String add(Map<String, String> query) {
        String user = query.get("u");
        String known = passwords.putIfAbsent(user, query.get("p"));
        if (known != null && !known.equals(query.get("p"))) {
            return "1\n0\n" + escape("User name " + user + " has another password");
        }
        int score = Integer.parseInt(query.get("s"));
        List<Integer> game = scores.computeIfAbsent(query.get("g"), g -> new ArrayList<>());
        game.add(score);
        int rank = 1;
        for (int other : game) {
            if (other > score) {
                rank++;
            }
        }
        return "0\n" + rank + "\n" + escape("Well done " + user + ", level " + query.get("l"));
    }

    static String escape(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) {
            out.append(c < 128 ? String.valueOf(c) : String.format("\\u%04X", (int) c));
        }
        return out.toString();
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> values = new HashMap<>();
        // the phone sends the query's characters as UTF-8 bytes, read here one char a byte
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : new String(raw.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    static void answer(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
