package weather;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the weather API that MorningWeather calls (version v6 of its /api, asked with an
 * appid and an appsecret), written from MorningWeather's calls alone: no machine here reaches the
 * real server. It listens on 127.0.0.1 and answers /api, GET or POST: with the pair it was started
 * with, {"tem":…,"wea_img":…} from a readings file; with any other pair or version, a JSON error
 * that holds no tem. Start it alone (0 takes any free port; the address is printed):
 * <pre>java stubs/weather/WeatherServer.java &lt;port&gt; &lt;appid&gt; &lt;appsecret&gt; &lt;readings file&gt;</pre>
 * then point the app at it with -Dsilencelaunch.weather.api=http://127.0.0.1:PORT/api.
 */
public class WeatherServer {

    private final HttpServer server;
    private final String appId;
    private final String appSecret;
    private final String tem;
    private final String weaImg;

    private WeatherServer(int port, String appId, String appSecret, Path readings) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(readings, StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        tem = properties.getProperty("tem");
        weaImg = properties.getProperty("wea_img");
        if (tem == null || weaImg == null) {
            throw new IllegalArgumentException(readings + " needs tem and wea_img");
        }
        this.appId = appId;
        this.appSecret = appSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api", this::answer);
    }

    /**
     * Starts a stand-in on 127.0.0.1 at the port (0 for any free one) for that pair of credentials.
     */
    public static WeatherServer start(int port, String appId, String appSecret, Path readings) throws IOException {
        WeatherServer weather = new WeatherServer(port, appId, appSecret, readings);
        weather.server.start();
        return weather;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * The address MorningWeather is pointed at, e.g. http://127.0.0.1:8080/api.
     */
    public String api() {
        return "http://127.0.0.1:" + port() + "/api";
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        try (InputStream body = exchange.getRequestBody()) {
            body.readAllBytes();
        }
        String method = exchange.getRequestMethod();
        if (!exchange.getRequestURI().getPath().equals("/api")) {
            send(exchange, 404, "{\"errmsg\":\"not found\"}");
        } else if (!method.equals("GET") && !method.equals("POST")) {
            exchange.getResponseHeaders().set("Allow", "GET, POST");
            send(exchange, 405, "{\"errmsg\":\"GET or POST only\"}");
        } else {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (!"v6".equals(query.get("version"))) {
                send(exchange, 200, "{\"errcode\":1,\"errmsg\":\"unknown version\"}");
            } else if (!appId.equals(query.get("appid")) || !appSecret.equals(query.get("appsecret"))) {
                send(exchange, 200, "{\"errcode\":2,\"errmsg\":\"wrong appid or appsecret\"}");
            } else {
                send(exchange, 200, "{\"tem\":\"" + escape(tem) + "\",\"wea_img\":\"" + escape(weaImg) + "\"}");
            }
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                query.putIfAbsent(URLDecoder.decode(key, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: java stubs/weather/WeatherServer.java <port> <appid> <appsecret> <readings file>");
            System.exit(2);
        }
        WeatherServer weather = start(Integer.parseInt(args[0]), args[1], args[2], Paths.get(args[3]));
        System.out.println("weather stand-in on " + weather.api());
    }
}
