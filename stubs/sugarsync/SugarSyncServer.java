/*
 * Stand-in for the SugarSync account server, written for this project's runs and tests: it keeps
 * users in memory and answers the two calls the cloud service makes, creating a user
 * (POST /users) and signing in (POST /authorization, the token in the Location header).
 */
package sugarsync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SugarSyncServer {

    private final HttpServer server;
    private final Map<String, String> users = new ConcurrentHashMap<>();

    public SugarSyncServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/users", this::createUser);
        server.createContext("/authorization", this::authorize);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void addUser(String email, String password) {
        users.put(email, password);
    }

    public void stop() {
        server.stop(0);
    }

    private void createUser(HttpExchange exchange) throws IOException {
        String body = body(exchange);
        String email = field(body, "email"), password = field(body, "password");
        if (email.isEmpty() || password.isEmpty() || users.putIfAbsent(email, password) != null) {
            answer(exchange, 400);
        } else {
            answer(exchange, 201);
        }
    }

    private void authorize(HttpExchange exchange) throws IOException {
        String body = body(exchange);
        // Only username and password are compared; any other fields in the body, such as the
        // access keys the real SugarSync API also requires, are ignored here.
        String password = users.get(field(body, "username"));
        if (password == null || !password.equals(field(body, "password"))) {
            answer(exchange, 401);
        } else {
            exchange.getResponseHeaders().set("Location", url() + "/authorization/" + UUID.randomUUID());
            answer(exchange, 201);
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String field(String xml, String name) {
        Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&") : "";
    }

    private static void answer(HttpExchange exchange, int code) throws IOException {
        exchange.sendResponseHeaders(code, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        SugarSyncServer server = new SugarSyncServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("SugarSync stand-in at " + server.url());
    }
}
