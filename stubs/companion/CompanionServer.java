/*
 * A plain stand-in of the companion server, the app's own sign-in service and chat bot, which can't be had here.
 * JDK only. It knows the accounts and companions in companions.txt, checks sign-ins, lists and hands out companions,
 * answers chat messages by repeating them, and serves one placeholder picture for every /static/img/ address.
 * Start it by hand from the project's folder:  java stubs/companion/CompanionServer.java [port]
 * and point the app's "site" setting at the address it prints. The tests start it in process.
 */
package companion;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CompanionServer {

    public static final Path DATA = Path.of("stubs", "companion", "companions.txt");
    private static final Pattern FIELD_NAME = Pattern.compile("name=\"([^\"]*)\"");

    private final Path folder;
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, String> companions = new LinkedHashMap<>(); // mkey -> mkey|realname|sex|info
    private final HttpServer server;

    public CompanionServer(int port, Path data) throws IOException {
        folder = data.getParent();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (line.startsWith("account ")) {
                String[] words = line.split(" ");
                accounts.put(words[1], words[2]);
            } else if (!line.startsWith("#") && line.contains("|")) {
                companions.put(line.split("\\|")[0], line);
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/auth2/", this::auth);
        server.createContext("/all4/", this::list);
        server.createContext("/selectavatar/", this::select);
        server.createContext("/getmessagedesktop/", this::message);
        server.createContext("/static/img/", this::image);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        CompanionServer server = new CompanionServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080, DATA);
        System.out.println("Companion server stand-in at " + server.url());
    }

    // /auth2/<login>/<password>/
    private void auth(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        boolean known = parts.length > 3 && parts[3].equals(accounts.get(parts[2]));
        send(exchange, 200, "text/plain", known ? "ok" : "error");
    }

    // /all4/<theme>/
    private void list(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset='utf-8'><style>"
                + ".dark { background: #202020; color: #f0f0f0; } a { display: block; padding: 8px; color: #1565c0; }"
                + "</style></head><body class='" + (parts.length > 2 ? parts[2] : "light") + "'><h3>Собеседники</h3>");
        for (String companion : companions.values()) {
            String[] fields = companion.split("\\|");
            page.append("<a href='https://companion.example/selectavatar/").append(fields[0]).append("/'>")
                    .append(fields[1]).append(", ").append(fields[2]).append("</a>");
        }
        send(exchange, 200, "text/html", page.append("</body></html>").toString());
    }

    // /selectavatar/<mkey>/
    private void select(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String companion = parts.length > 2 ? companions.get(parts[2]) : null;
        send(exchange, 200, "text/plain", companion != null ? companion : "Собеседник не найден");
    }

    // POST, multipart: login, password, mkey, mytoken, message
    private void message(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String boundary = exchange.getRequestHeaders().getFirst("Content-Type").split("boundary=")[1];
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = FIELD_NAME.matcher(part);
            if (head >= 0 && name.find()) {
                form.put(name.group(1), part.substring(head + 4, part.length() - 2));
            }
        }
        String login = form.getOrDefault("login", ""), mkey = form.getOrDefault("mkey", "");
        if (!form.getOrDefault("password", "").equals(accounts.get(login)) || !companions.containsKey(mkey)) {
            send(exchange, 403, "text/plain", "Ошибка авторизации");
            return;
        }
        String message = form.getOrDefault("message", "");
        String answer = message.toLowerCase().contains("фото")
                ? "<img src='/static/img/" + mkey + ".png'>"
                : "Ты написал: " + message + ". Я пока умею только повторять.";
        send(exchange, 200, "text/plain", answer);
    }

    private void image(HttpExchange exchange) throws IOException {
        send(exchange, 200, "image/png", Files.readAllBytes(folder.resolve("photo.png")));
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        send(exchange, code, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
