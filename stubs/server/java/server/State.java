// Part of the backend stand-in: its in-memory state, tables of rows (JSON-like maps), each seeded on first use
// from seed/<table>.json on the class path (stubs/server/resources), where "${base}" stands for the server's URL.
package server;

import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class State {
    final String base;
    private final Map<String, List<Map<String, Object>>> tables = new HashMap<>();
    private final Map<String, Integer> ids = new HashMap<>();
    /** Free-form values of the server (SMS pass codes by phone number, mails it would send, ...). */
    public final Map<String, Object> vars = new HashMap<>();

    State(String base) {
        this.base = base;
    }

    /** The rows of a table, seeded on first use. */
    public synchronized List<Map<String, Object>> table(String name) {
        List<Map<String, Object>> rows = tables.get(name);
        if (rows == null) {
            rows = new ArrayList<>(seed(name));
            tables.put(name, rows);
        }
        return rows;
    }

    /** The first row whose key has the value (compared as text), or null. */
    public Map<String, Object> find(String table, String key, Object value) {
        for (Map<String, Object> row : table(table)) {
            if (String.valueOf(value).equals(String.valueOf(row.get(key)))) {
                return row;
            }
        }
        return null;
    }

    /** The rows whose key has the value (compared as text). */
    public List<Map<String, Object>> where(String table, String key, Object value) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, Object> row : table(table)) {
            if (String.valueOf(value).equals(String.valueOf(row.get(key)))) {
                out.add(row);
            }
        }
        return out;
    }

    /** Adds a row with a new id under idKey (numbered after the seed rows) and returns it. */
    public Map<String, Object> insert(String table, String idKey, Map<String, Object> row) {
        List<Map<String, Object>> rows = table(table);
        if (!ids.containsKey(table)) {
            int max = 0;
            for (Map<String, Object> r : rows) {
                try {
                    max = Math.max(max, Integer.parseInt(String.valueOf(r.get(idKey))));
                } catch (NumberFormatException e) {
                    // not a number: not counted
                }
            }
            ids.put(table, max);
        }
        int id = ids.get(table) + 1;
        ids.put(table, id);
        row.put(idKey, String.valueOf(id));
        rows.add(row);
        return row;
    }

    /** A fresh number of the given sequence. */
    public synchronized int nextId(String sequence) {
        int id = ids.getOrDefault("#" + sequence, 0) + 1;
        ids.put("#" + sequence, id);
        return id;
    }

    /** A new row from key, value pairs; values are kept as text, as the app reads them. */
    public static Map<String, Object> row(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            r.put(String.valueOf(kv[i]), kv[i + 1] instanceof Number || kv[i + 1] instanceof Boolean ? String.valueOf(kv[i + 1]) : kv[i + 1]);
        }
        return r;
    }

    private List<Map<String, Object>> seed(String name) {
        try (InputStream in = State.class.getClassLoader().getResourceAsStream("seed/" + name + ".json")) {
            if (in == null) {
                return new ArrayList<>();
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            String text = new String(out.toByteArray(), "UTF-8").replace("${base}", base);
            List<Map<String, Object>> rows = BackendServer.GSON.fromJson(text, new TypeToken<List<LinkedHashMap<String, Object>>>() { }.getType());
            return rows == null ? new ArrayList<>() : rows;
        } catch (Exception e) {
            throw new IllegalStateException("seed/" + name + ".json: " + e, e);
        }
    }
}
