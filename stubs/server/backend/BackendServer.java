// Stands in for the app's backend, which cannot be had: a small local HTTP server (JDK, with Gson) that
// takes the registration, warranty and profile forms, checks and keeps them, answers the roadblock
// question from roadblock.json and lists the inbox messages of inbox.json. See the README.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class BackendServer {

    private static final Map<Integer, BackendServer> RUNNING = new HashMap<>();
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern DATE = Pattern.compile("^\\d{8}$");
    private static final List<String> PERSON_FIELDS =
            Arrays.asList("model", "email", "imei", "name_first", "purchase_place", "purchase_date");
    private static final List<String> WARRANTY_FIELDS = Arrays.asList("model_no", "serial_no", "email", "imei",
            "name_first", "name_last", "mobile_phone", "address1", "city", "postCode", "contact");
    private static final List<String> EXTRAS = Arrays.asList("type", "pinned", "tag", "image", "description",
            "share_url", "video", "dark", "spotlight");
    private static final List<String> FLAGS = Arrays.asList("pinned", "video", "dark", "spotlight");
    private static final long HOUR = 3600_000L;

    private final HttpServer http;
    private final int port;
    private final Map<String, List<Map<String, String>>> accepted = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private volatile Map<String, Object> roadblockOverride;
    private volatile String inboxOverride;

    private BackendServer(int port) throws IOException {
        this.port = port;
        for (String form : Arrays.asList("register", "warranty", "profile")) {
            accepted.put(form, Collections.synchronizedList(new ArrayList<>()));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-" + port);
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Starts the server on 127.0.0.1:port, or returns the one already running there. */
    public static synchronized BackendServer start(int port) {
        BackendServer running = RUNNING.get(port);
        if (running == null) {
            try {
                running = new BackendServer(port);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot start the backend on port " + port, e);
            }
            RUNNING.put(port, running);
        }
        return running;
    }

    public void stop() {
        synchronized (BackendServer.class) {
            RUNNING.remove(port);
        }
        http.stop(0);
    }

    /** The accepted forms of "register", "warranty" or "profile", oldest first. */
    public List<Map<String, String>> accepted(String form) {
        return new ArrayList<>(accepted.get(form));
    }

    /** Each request's method, path and query, e.g. "GET /api/inbox?channel=x", oldest first. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** Replaces roadblock.json: a device is supported when its manufacturer or model is listed. */
    public void setRoadblock(boolean roadblocked, String... supported) {
        List<String> listed = Arrays.asList(supported);
        roadblockOverride = map("roadblocked", roadblocked, "supported_manufacturers", listed, "supported_models", listed);
    }

    /** Replaces inbox.json with JSON of its form ({"messages": [...]}); null goes back to the file. */
    public void setInbox(String json) {
        inboxOverride = json;
    }

    /** Forgets the kept forms and requests and goes back to the data files. */
    public void reset() {
        accepted.values().forEach(List::clear);
        requests.clear();
        roadblockOverride = null;
        inboxOverride = null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(exchange.getRequestMethod() + " " + path + (query == null ? "" : "?" + query));
            String jsonType = "application/json";
            if (path.matches("/api/(register|warranty|profile)")) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                send(exchange, 200, jsonType, GSON.toJson(submit(path.substring(5), type, body)));
            } else if (path.equals("/api/roadblock")) {
                send(exchange, 200, jsonType, GSON.toJson(roadblock(query(query))));
            } else if (path.equals("/api/inbox")) {
                send(exchange, 200, jsonType, GSON.toJson(inbox()));
            } else {
                String page = path.startsWith("/messages/") ? messagePage(path.substring(10)) : null;
                send(exchange, page == null ? 404 : 200, "text/html; charset=utf-8", page == null ? "Not found" : page);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private Map<String, Object> submit(String form, String contentType, byte[] body) {
        Map<String, String> fields;
        try {
            fields = multipart(contentType, body);
        } catch (IOException e) {
            return status(-4, "Invalid form: " + e.getMessage());
        }
        for (String name : form.equals("warranty") ? WARRANTY_FIELDS : PERSON_FIELDS) {
            if (fields.getOrDefault(name, "").trim().isEmpty()) {
                return status(-1, "Missing field: " + name);
            }
        }
        if (!EMAIL.matcher(fields.get("email").trim()).matches()) {
            return status(-2, "Invalid email");
        }
        if (!form.equals("warranty") && !DATE.matcher(fields.get("purchase_date").trim()).matches()) {
            return status(-3, "Invalid purchase date");
        }
        accepted.get(form).add(fields);
        return status(1, form.equals("register") ? "Registration successful"
                : form.equals("warranty") ? "Warranty registration successful" : "Profile saved");
    }

    private Map<String, Object> roadblock(Map<String, String> device) throws IOException {
        Map<String, Object> config = roadblockOverride != null ? roadblockOverride : readMap(read("roadblock.json"));
        boolean supported = listed(config.get("supported_manufacturers"), device.get("manufacturer"))
                || listed(config.get("supported_models"), device.get("model"));
        return map("roadblocked", Boolean.TRUE.equals(config.get("roadblocked")), "supported", supported);
    }

    private static boolean listed(Object list, String value) {
        if (value == null || !(list instanceof List)) {
            return false;
        }
        for (Object entry : (List<?>) list) {
            if (value.trim().equalsIgnoreCase(String.valueOf(entry))) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> messages() throws IOException {
        String json = inboxOverride != null ? inboxOverride : read("inbox.json");
        return (List<Map<String, Object>>) readMap(json).get("messages");
    }

    private List<Object> inbox() throws IOException {
        long now = System.currentTimeMillis();
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> message : messages()) {
            Map<String, Object> extras = new LinkedHashMap<>();
            for (String key : EXTRAS) {
                Object value = message.get(key);
                extras.put(key, value != null ? String.valueOf(value) : FLAGS.contains(key) ? "false" : "");
            }
            Object expires = message.get("expires_in_hours");
            list.add(map("id", message.get("id"), "title", message.get("title"),
                    "sent", now - (long) (number(message.get("sent_hours_ago")) * HOUR),
                    "expiry", expires == null ? null : now + (long) (number(expires) * HOUR),
                    "body_url", "http://127.0.0.1:" + port + "/messages/" + message.get("id"), "extras", extras));
        }
        return list;
    }

    private String messagePage(String id) throws IOException {
        for (Map<String, Object> message : messages()) {
            if (id.equals(message.get("id"))) {
                String title = String.valueOf(message.get("title")).replace("&", "&amp;").replace("<", "&lt;");
                return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" "
                        + "content=\"width=device-width\"><title>" + title + "</title></head><body><h1>" + title
                        + "</h1>" + message.getOrDefault("body", "") + "</body></html>";
            }
        }
        return null;
    }

    /** The fields of a multipart/form-data body (RFC 7578) of binary UTF-8 parts, in their order. */
    private static Map<String, String> multipart(String contentType, byte[] body) throws IOException {
        Map<String, String> type = params(contentType);
        String boundary = type.get("boundary");
        if (!"multipart/form-data".equalsIgnoreCase(type.get("")) || boundary == null || boundary.isEmpty()) {
            throw new IOException("not multipart/form-data");
        }
        byte[] delimiter = ("\r\n--" + boundary).getBytes(ISO_8859_1);
        // The first delimiter may open the body without the CRLF that comes before the others.
        int pos = startsWith(body, 0, Arrays.copyOfRange(delimiter, 2, delimiter.length)) ? -2 : indexOf(body, delimiter, 0);
        if (pos == -1) {
            throw new IOException("no parts");
        }
        Map<String, String> fields = new LinkedHashMap<>();
        while (true) {
            pos += delimiter.length;
            if (startsWith(body, pos, "--".getBytes(ISO_8859_1))) {
                return fields;
            }
            int lineEnd = indexOf(body, "\r\n".getBytes(ISO_8859_1), pos);
            int headersEnd = lineEnd < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes(ISO_8859_1), lineEnd);
            int end = headersEnd < 0 ? -1 : indexOf(body, delimiter, headersEnd + 4);
            if (end < 0) {
                throw new IOException("unterminated part");
            }
            String name = null;
            String block = new String(body, lineEnd + 2, Math.max(0, headersEnd - lineEnd - 2), ISO_8859_1);
            for (String line : block.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("content-disposition")) {
                    Map<String, String> disposition = params(line.substring(colon + 1));
                    name = "form-data".equalsIgnoreCase(disposition.get("")) ? disposition.get("name") : null;
                }
            }
            if (name == null) {
                throw new IOException("part without a form-data name");
            }
            fields.put(name, new String(body, headersEnd + 4, end - headersEnd - 4, UTF_8));
            pos = end;
        }
    }

    /** A header's value under "" and its parameters under their lower-cased names. */
    private static Map<String, String> params(String header) {
        Map<String, String> result = new HashMap<>();
        StringBuilder piece = new StringBuilder();
        boolean quoted = false;
        String text = header == null ? "" : header + ";";
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' && quoted) {
                piece.append(text.charAt(++i));
            } else if (c == '"') {
                quoted = !quoted;
            } else if (c != ';' || quoted) {
                piece.append(c);
            } else {
                String p = piece.toString();
                int eq = p.indexOf('=');
                if (!result.containsKey("")) {
                    result.put("", p.trim());
                } else if (eq > 0) {
                    result.put(p.substring(0, eq).trim().toLowerCase(), p.substring(eq + 1).trim());
                }
                piece.setLength(0);
            }
        }
        return result;
    }

    private static boolean startsWith(byte[] data, int at, byte[] prefix) {
        if (at < 0 || at + prefix.length > data.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if (data[at + i] != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = Math.max(0, from); i + pattern.length <= data.length; i++) {
            if (startsWith(data, i, pattern)) {
                return i;
            }
        }
        return -1;
    }

    /** Reads stubs/server/<name> from the working directory, else from the backend.dir property. */
    private static String read(String name) throws IOException {
        File file = new File("stubs/server/" + name);
        if (!file.isFile()) {
            file = new File(System.getProperty("backend.dir", "."), name);
        }
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            result.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return result;
    }

    private static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, Object> status(int status, String text) {
        return map("status", status, "status_text", text);
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** A JSON object read into Map, List, String, Double, Boolean and null. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> readMap(String json) {
        return GSON.fromJson(json, Map.class);
    }

    private static double number(Object value) {
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }
}
