package matrix.db;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;
import jakarta.json.JsonWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

/**
 * Stand-in for the ENOVIA kernel's session: the database is one JSON file (-Dmatrix.db, default matrix.json)
 * of objects keyed type|name|revision, each a map attribute to string.
 */
public class Context {

    private static final Pattern LIST_PERSON = Pattern.compile("list person (\\S+) select (\\S+)");

    private final Path file = Path.of(System.getProperty("matrix.db", "matrix.json"));
    private Map<String, Map<String, String>> objects;
    private boolean transaction;

    public Context() throws MatrixException {
        load();
    }

    private void load() throws MatrixException {
        objects = new TreeMap<>();
        if (!Files.exists(file)) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file); JsonReader json = Json.createReader(reader)) {
            for (Map.Entry<String, JsonValue> object : json.readObject().entrySet()) {
                Map<String, String> attributes = new TreeMap<>();
                object.getValue().asJsonObject().forEach((k, v) -> attributes.put(k, ((JsonString) v).getString()));
                objects.put(object.getKey(), attributes);
            }
        } catch (IOException e) {
            throw new MatrixException("Cannot read " + file + ": " + e.getMessage());
        }
    }

    private void save() throws MatrixException {
        JsonObjectBuilder builder = Json.createObjectBuilder();
        objects.forEach((key, attributes) -> builder.add(key, Json.createObjectBuilder(new HashMap<String, Object>(attributes))));
        try (Writer writer = Files.newBufferedWriter(file); JsonWriter json = Json.createWriter(writer)) {
            json.writeObject(builder.build());
        } catch (IOException e) {
            throw new MatrixException("Cannot write " + file + ": " + e.getMessage());
        }
    }

    private void autocommit() {
        if (transaction) {
            return;
        }
        try {
            save();
        } catch (MatrixException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public Map<String, String> get(String key) {
        Map<String, String> attributes = objects.get(key);
        return attributes == null ? null : new TreeMap<>(attributes);
    }

    public Set<String> keys() {
        return new TreeSet<>(objects.keySet());
    }

    public void put(String key, Map<String, String> attributes) {
        objects.put(key, new TreeMap<>(attributes));
        autocommit();
    }

    public void remove(String key) {
        objects.remove(key);
        objects.values().removeIf(a -> key.equals(a.get("from")) || key.equals(a.get("to")));
        autocommit();
    }

    public void start() throws MatrixException {
        if (transaction) {
            throw new MatrixException("Transaction already active");
        }
        transaction = true;
    }

    public void commit() throws MatrixException {
        if (!transaction) {
            throw new MatrixException("No transaction active");
        }
        save();
        transaction = false;
    }

    public void abort() throws MatrixException {
        if (!transaction) {
            throw new MatrixException("No transaction active");
        }
        transaction = false;
        load();
    }

    public String mql(String command) throws MatrixException {
        Matcher matcher = LIST_PERSON.matcher(command.trim());
        if (!matcher.matches()) {
            // Only the form "list person <pattern> select <field>" is understood here, and any
            // other command throws, whereas the real MQL language accepts many more commands.
            throw new MatrixException("Unsupported MQL command: " + command);
        }
        Pattern names = Pattern.compile(Pattern.quote(matcher.group(1)).replace("*", "\\E.*\\Q"));
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, Map<String, String>> object : objects.entrySet()) {
            String[] key = object.getKey().split("\\|", -1);
            if (!"person".equals(key[0]) || !names.matcher(key[1]).matches()) {
                continue;
            }
            out.append("person ").append(key[1]).append('\n');
            object.getValue().forEach((k, v) -> {
                if (k.replaceAll("\\[[^\\]]*\\]", "").equals(matcher.group(2))) {
                    out.append("    ").append(k).append(" = ").append(v).append('\n');
                }
            });
        }
        return out.toString();
    }

    public void shutdown() throws MatrixException {
        if (transaction) {
            abort();
        }
    }
}
