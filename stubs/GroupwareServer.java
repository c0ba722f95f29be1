/*
 * Stand-in for the groupware server, for trying the app on this machine: not the real server.
 * `java stubs/GroupwareServer.java [port]` (8080 by default, where res/values/settings.xml's
 * server_url points). m/gp_json.asp takes the app's posts (setrecv receipts, settoken and deltoken),
 * keeps and prints each, and answers {"result":"ok"}; /, m/main.asp, m/side_menu.asp and
 * m/login.asp answer a small HTML page each; anything else is 404.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class GroupwareServer {
    private static final Map<String, String> PAGES = Map.of(
            "/", "Home",
            "/m/main.asp", "Main",
            "/m/side_menu.asp", "Side menu",
            "/m/login.asp", "Login");

    /** The posts to m/gp_json.asp, as form fields, in the order they came. */
    public final BlockingQueue<Map<String, String>> posts = new LinkedBlockingQueue<>();
    private final HttpServer server;

    public GroupwareServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** http://localhost:port/, as the app's serverUrl */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (path.equals("/m/gp_json.asp")) {
            Map<String, String> fields = parseForm(body);
            System.out.println("gp_json.asp " + fields);
            posts.add(fields);
            answer(exchange, 200, "application/json", "{\"result\":\"ok\"}");
        } else if (PAGES.containsKey(path)) {
            System.out.println(exchange.getRequestMethod() + " " + path + (body.isEmpty() ? "" : " " + body));
            answer(exchange, 200, "text/html; charset=utf-8",
                    "<html><body><h1>" + PAGES.get(path) + "</h1></body></html>");
        } else {
            answer(exchange, 404, "text/plain", "not found");
        }
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        GroupwareServer server = new GroupwareServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("groupware stand-in at " + server.url());
    }
}
