/*
 * Serves every path from one synchronized handler on localhost. Token and firstmanager requests
 * need X-3DCOMPASS equal to HashUtil.synchroSecurity of the platform, else they get 403.
 * firstmanager bodies and ingested items are kept for tests to read. Any /dsls path gets 403,
 * unknown paths get 404, and a security or runtime error becomes 400.
 */
import com.dassault_systemes.i3dx.appsservices.util.HashUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the hosts that the jobs call, on one port: 3DCompass (public token, first manager; both check
 * X-3DCOMPASS), 3DPassport (a sign-in service: accepts), the Semantic Graph Index (index unit 3dcompass) and DSLS
 * (a licence server: always refuses). It prints each request it takes.
 */
public class StandInServer {

    final HttpServer http;
    final Map<String, JsonObject> items = new LinkedHashMap<>();
    final List<String> firstManagers = new ArrayList<>();

    public StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]));
        System.out.println("Stand-in server on port " + server.http.getAddress().getPort());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
        try {
            if (path.endsWith("/resources/AppsMngt/api/v1/public/token")) {
                String platform = query.replaceAll(".*platform=([^&]*).*", "$1");
                if (!synchro(exchange, platform)) {
                    answer(exchange, 403, "{\"error\":\"forbidden\"}");
                    return;
                }
                answer(exchange, 200, Json.createObjectBuilder().add("ticket", UUID.randomUUID().toString()).build().toString());
            } else if (path.endsWith("/resources/AppsMngt/api/v1/firstmanager")) {
                JsonObject request = Json.createReader(new StringReader(body)).readObject();
                if (!synchro(exchange, request.getString("platform"))) {
                    answer(exchange, 403, "{\"error\":\"forbidden\"}");
                    return;
                }
                firstManagers.add(body);
                answer(exchange, 200, "{\"status\":\"SUCCESS\"}");
            } else if (path.endsWith("/api/v1/trigger/userupdate")) {
                answer(exchange, 200, "{\"success\":true}");
            } else if (path.endsWith("/api/v1/onbehalf")) {
                answer(exchange, 200, "ST-" + UUID.randomUUID());
            } else if (path.endsWith("/data-factory/resources/v1/indexunit/name/3dcompass")) {
                answer(exchange, 200, "{\"name\":\"3dcompass\",\"itemClasses\":[\"com.dassault_systemes.compass.PlatformUser\"]}");
            } else if (path.endsWith("/data-factory/resources/v1/indexunit/3dcompass/ingest")) {
                for (JsonValue value : Json.createReader(new StringReader(body)).readArray()) {
                    JsonObject action = value.asJsonObject();
                    if ("DeleteItemsWithPredicate".equals(action.getString("action")) && "true".equals(action.getString("expression"))) {
                        items.values().removeIf(i -> i.getString("class").equals(action.getString("itemClassName")));
                    } else if ("AddOrReplaceItem".equals(action.getString("action"))) {
                        items.put(action.getJsonObject("item").getString("uri"), action.getJsonObject("item"));
                    }
                }
                answer(exchange, 200, "{\"items\":" + items.size() + "}");
            } else if (path.startsWith("/dsls")) {
                answer(exchange, 403, "{\"error\":\"no licence\"}");
            } else {
                answer(exchange, 404, "{\"error\":\"not found\"}");
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            answer(exchange, 400, "{\"error\":\"" + e.getMessage() + "\"}");
        }
    }

    private static boolean synchro(HttpExchange exchange, String platform) throws GeneralSecurityException {
        return HashUtil.synchroSecurity(platform).equals(exchange.getRequestHeaders().getFirst("X-3DCOMPASS"));
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
