package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the vendor's survey server, which can't be had here: a small working server on
 * 127.0.0.1 that answers the app's API (connect, authenticate, submit) under /api/v5/ from the
 * files of its data folder, and serves that folder's images.
 *
 * Data folder: account.properties (connect_code, min_app_version), questionnaire.json,
 * template.json (in which {base} stands for this server's address as the request reached it and
 * {hash} for the template's hash), the images. Connected devices and the received responses are
 * kept in the state folder (connected.txt, responses/).
 *
 * Run: java stubs/server/stubserver/SurveyServer.java [port] [data folder] [state folder]
 */
public class SurveyServer {
    public static final String API = "/api/v5/";
    private static final String JSON = "application/json; charset=utf-8";

    private final File dataDir;
    private final File stateDir;
    private final Properties account = new Properties();
    private final Set<String> connected = ConcurrentHashMap.newKeySet();
    private HttpServer server;

    public SurveyServer(File dataDir, File stateDir) throws IOException {
        this.dataDir = dataDir;
        this.stateDir = stateDir;
        try (InputStream in = new FileInputStream(new File(dataDir, "account.properties"))) {
            account.load(in);
        }
        File connectedFile = new File(stateDir, "connected.txt");
        if (connectedFile.exists()) {
            for (String mac : Files.readAllLines(connectedFile.toPath(), StandardCharsets.UTF_8)) {
                if (!mac.isEmpty()) {
                    connected.add(mac);
                }
            }
        }
    }

    /** Starts listening on 127.0.0.1; port 0 takes a free port. Returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(API, this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestURI().getPath().substring(API.length());
        Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
        try {
            if (route.equals("connect") && exchange.getRequestMethod().equals("POST")) {
                send(exchange, JSON, connect(parseForm(readBody(exchange))).getBytes(StandardCharsets.UTF_8));
            } else if (route.equals("authenticate")) {
                send(exchange, JSON, authenticate(query, baseUrl(exchange)).getBytes(StandardCharsets.UTF_8));
            } else if (route.equals("submit") && exchange.getRequestMethod().equals("POST")) {
                send(exchange, JSON, submit(parseForm(readBody(exchange))).getBytes(StandardCharsets.UTF_8));
            } else if (route.startsWith("images/") && new File(dataDir, route.substring(7)).isFile()
                    && !route.substring(7).contains("/")) {
                send(exchange, "image/png", Files.readAllBytes(new File(dataDir, route.substring(7)).toPath()));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    String connect(Map<String, String> form) throws IOException {
        String mac = form.get("mac");
        if (mac == null || !account.getProperty("connect_code").equals(form.get("code"))) {
            return "{\"result\":\"fail\",\"message\":\"Invalid code\"}";
        }
        if (connected.add(mac)) {
            stateDir.mkdirs();
            Files.write(new File(stateDir, "connected.txt").toPath(), (mac + "\n").getBytes(StandardCharsets.UTF_8),
                    java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        }
        return "{\"result\":\"success\"}";
    }

    String authenticate(Map<String, String> query, String base) throws IOException {
        int appVersion;
        try {
            appVersion = Integer.parseInt(query.getOrDefault("app_version", ""));
        } catch (NumberFormatException e) {
            appVersion = 0;
        }
        if (appVersion < Integer.parseInt(account.getProperty("min_app_version", "0"))) {
            return "{\"result\":\"update_app\"}";
        }
        String questionnaire = readData("questionnaire.json");
        String templateSource = readData("template.json");
        String surveyHash = sha1(questionnaire);
        String templateHash = sha1(templateSource);
        String template = templateSource.replace("{base}", base).replace("{hash}", templateHash);
        if (!connected.contains(query.getOrDefault("mac", ""))) {
            return "{\"result\":\"fail\",\"template\":" + template + "}";
        }
        if (surveyHash.equals(query.get("hash")) && templateHash.equals(query.get("template_hash"))) {
            return "{\"result\":\"success\"}";
        }
        return "{\"result\":\"update\",\"hash\":\"" + surveyHash + "\",\"questionnaire\":" + questionnaire
                + ",\"template\":" + template + "}";
    }

    /** Stores each response of the posted JSON array as a file of its own. */
    String submit(Map<String, String> form) throws IOException {
        List<String> responses = splitArray(form.getOrDefault("data", ""));
        if (responses == null) {
            return "{\"result\":\"fail\"}";
        }
        File dir = new File(stateDir, "responses");
        dir.mkdirs();
        for (String response : responses) {
            Files.write(new File(dir, UUID.randomUUID() + ".json").toPath(), response.getBytes(StandardCharsets.UTF_8));
        }
        return "{\"result\":\"success\"}";
    }

    public File responsesDir() {
        return new File(stateDir, "responses");
    }

    /** The top-level elements of a JSON array as text, or null when the text is not an array. */
    static List<String> splitArray(String json) {
        String text = json.trim();
        if (!text.startsWith("[") || !text.endsWith("]")) {
            return null;
        }
        List<String> elements = new ArrayList<>();
        int depth = 0;
        int start = 1;
        boolean inString = false;
        for (int i = 1; i < text.length() - 1; i++) {
            char c = text.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            } else if (c == ',' && depth == 0) {
                elements.add(text.substring(start, i).trim());
                start = i + 1;
            }
        }
        String last = text.substring(start, text.length() - 1).trim();
        if (!last.isEmpty()) {
            elements.add(last);
        }
        return depth == 0 && !inString ? elements : null;
    }

    private String readData(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8).trim();
    }

    private static String baseUrl(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) {
            host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        }
        return "http://" + host + API;
    }

    private static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new HashMap<>();
        if (form == null) {
            return values;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        File state = new File(args.length > 2 ? args[2] : "stubs/server/state");
        int bound = new SurveyServer(data, state).start(port);
        System.out.println("Survey server on http://127.0.0.1:" + bound + API + " (data " + data + ", state " + state + ")");
    }
}
