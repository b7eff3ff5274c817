// Part of the backend stand-in: one request's parameters (query string, url-encoded or multipart form, JSON
// object body), its uploaded files and its user.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Req {
    public final String path;
    public final Map<String, String> params = new LinkedHashMap<>();
    /** Uploaded files: parameter name to the URL the server serves them back at. */
    public final Map<String, String> files = new LinkedHashMap<>();
    private final BackendServer server;

    Req(BackendServer server, HttpExchange ex) throws Exception {
        this.server = server;
        this.path = ex.getRequestURI().getPath().substring(1);
        parseForm(ex.getRequestURI().getRawQuery());
        byte[] body = readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            parseMultipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
        } else if (body.length > 0 && body[0] == '{') {
            JsonObject o = JsonParser.parseString(new String(body, "UTF-8")).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                params.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
            }
        } else {
            parseForm(new String(body, "UTF-8"));
        }
        String token = ex.getRequestHeaders().getFirst("token");
        if (token != null && !params.containsKey("token")) {
            params.put("token", token);
        }
    }

    /** A parameter as text; "" when absent. */
    public String str(String key) {
        String v = params.get(key);
        return v == null ? "" : v;
    }

    public boolean has(String key) {
        return !str(key).isEmpty();
    }

    /** A parameter that must be given, else the request is refused with the message. */
    public String need(String key, String message) {
        if (!has(key)) {
            throw new ApiError(message);
        }
        return str(key);
    }

    public int intOr(String key, int fallback) {
        try {
            return (int) Double.parseDouble(str(key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public double num(String key, double fallback) {
        try {
            return Double.parseDouble(str(key));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The logged-in user of this request (by its token); "Token 失效" for an unknown token, a refusal for none. */
    public Map<String, Object> user() {
        if (!has("token")) {
            throw new ApiError("请先登录");
        }
        Map<String, Object> u = userOrNull();
        if (u == null) {
            throw ApiError.tokenInvalid();
        }
        return u;
    }

    /** The user of this request's token, or null when it has none or an unknown one. */
    public Map<String, Object> userOrNull() {
        return has("token") ? state().find("users", "token", str("token")) : null;
    }

    public State state() {
        return server.state;
    }

    /** The page of rows asked for by page / per_page, where firstPage is the number of the first page (0 or 1). */
    public <T> List<T> page(List<T> rows, int firstPage) {
        int per = intOr("per_page", 10);
        int from = Math.max(0, (intOr("page", firstPage) - firstPage) * per);
        return new ArrayList<>(rows.subList(Math.min(from, rows.size()), Math.min(from + per, rows.size())));
    }

    private void parseForm(String s) throws Exception {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private void parseMultipart(byte[] body, String boundary) throws Exception {
        String text = new String(body, "ISO-8859-1");
        for (String part : text.split("--" + boundary)) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) {
                continue;
            }
            String headers = part.substring(0, head);
            String value = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
            String name = attr(headers, "name");
            String fileName = attr(headers, "filename");
            if (name == null) {
                continue;
            }
            if (fileName != null) {
                String stored = server.state.nextId("upload") + "-" + fileName.replaceAll("[^A-Za-z0-9._-]", "_");
                Files.write(new File(server.uploads, stored).toPath(), value.getBytes("ISO-8859-1"));
                files.put(name, server.url() + "files/" + stored);
                params.put(name, server.url() + "files/" + stored);
            } else {
                params.put(name, new String(value.getBytes("ISO-8859-1"), "UTF-8"));
            }
        }
    }

    private static String attr(String headers, String key) {
        int i = headers.indexOf(key + "=\"");
        if (i < 0) {
            return null;
        }
        int from = i + key.length() + 2;
        return headers.substring(from, headers.indexOf('"', from));
    }

    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
