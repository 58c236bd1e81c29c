// Stand-in for the SiggySoft feedback service (www.feedback-service.example, not reachable here):
// a small working replacement that serves HTTPS on localhost under /api/feedback/v1/ with the
// self-signed certificate in stubs/feedback-service.p12, checks each call the way SiggySoftClient
// signs it, and keeps clients, reports and usage records while it runs.
package feedback;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FeedbackService {
    public static final String PATH = "/api/feedback/v1/";
    private static final String KEYS = "stubs/feedback-service.p12";
    private static final long MAX_SKEW = 300;

    private final HttpsServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> secrets = new ConcurrentHashMap<>();
    private final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    /** The usage records that arrived through jobs. */
    public final List<JSONObject> records = new CopyOnWriteArrayList<>();

    public FeedbackService() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(KEYS)) {
            keys.load(input, "localhost".toCharArray());
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        managers.init(keys, "localhost".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, random);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(PATH, this::handle);
        server.createContext("/status/", this::status);
        server.start();
    }

    public String base() { return "https://localhost:" + server.getAddress().getPort() + PATH; }

    public void stop() { server.stop(0); }

    private void handle(HttpExchange call) throws IOException {
        try {
            byte[] body = call.getRequestBody().readAllBytes();
            String action = call.getRequestURI().getPath().substring(PATH.length());
            String method = call.getRequestMethod();
            if (method.equals("POST") && action.equals("register")) {
                byte[] secret = new byte[32];
                random.nextBytes(secret);
                String id = UUID.randomUUID().toString();
                secrets.put(id, hex(secret));
                reply(call, 201, new JSONObject().put("clientId", id).put("clientSecret", hex(secret)));
                return;
            }
            String client = call.getRequestHeaders().getFirst("X-SiggySoft-Client");
            String stamp = call.getRequestHeaders().getFirst("X-SiggySoft-Timestamp");
            String signature = call.getRequestHeaders().getFirst("X-SiggySoft-Signature");
            long now = System.currentTimeMillis() / 1000;
            if (client == null || !secrets.containsKey(client)) {
                reply(call, 401, new JSONObject().put("error", "unknown_client"));
            } else if (stamp == null || !stamp.matches("-?\\d{1,18}")
                || Math.abs(Long.parseLong(stamp) - now) > MAX_SKEW) {
                reply(call, 401, new JSONObject().put("error", "stale_timestamp").put("serverTime", now));
            } else if (!sign(secrets.get(client), method + "\n" + call.getRequestURI().getPath() + "\n"
                + stamp + "\n" + hex(MessageDigest.getInstance("SHA-256").digest(body))).equals(signature)) {
                reply(call, 401, new JSONObject().put("error", "bad_signature"));
            } else if (method.equals("POST") && action.equals("submit")) {
                JSONObject report = new JSONObject(new String(body, StandardCharsets.UTF_8));
                if (report.optString("title").trim().isEmpty() || report.optString("body").trim().isEmpty()) {
                    reply(call, 400, new JSONObject().put("error", "missing_field")
                        .put("message", "A report needs a title and a description."));
                    return;
                }
                String ticket = "T-" + (1001 + reports.size());
                reports.add(new JSONObject().put("client", client).put("ticket", ticket)
                    .put("kind", report.optString("kind", "other")).put("title", report.optString("title"))
                    .put("status", "open"));
                reply(call, 201, new JSONObject().put("ticket", ticket).put("statusUrl",
                    "https://localhost:" + server.getAddress().getPort() + "/status/" + ticket));
            } else if (method.equals("POST") && action.equals("jobs")) {
                JSONArray sent = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONArray("records");
                for (int index = 0; index < sent.length(); index++) records.add(sent.getJSONObject(index));
                System.out.println("feedback service: jobs kept " + sent);
                reply(call, 200, new JSONObject().put("accepted", sent.length()));
            } else if (method.equals("GET") && action.equals("mine")) {
                JSONArray items = new JSONArray();
                for (JSONObject report : reports) {
                    if (!client.equals(report.getString("client"))) continue;
                    JSONObject item = new JSONObject(report.toString());
                    item.remove("client");
                    items.put(item);
                }
                reply(call, 200, new JSONObject().put("items", items));
            } else {
                reply(call, 404, new JSONObject().put("error", "not_found"));
            }
        } catch (Exception malformed) {
            send(call, 400, "application/json", "{\"error\":\"bad_request\"}");
        }
    }

    private void status(HttpExchange call) throws IOException {
        String ticket = call.getRequestURI().getPath().substring("/status/".length());
        for (JSONObject report : reports) {
            if (report.optString("ticket").equals(ticket)) {
                send(call, 200, "text/plain", ticket + ": " + report.optString("status") + "\n");
                return;
            }
        }
        send(call, 404, "text/plain", "No such report\n");
    }

    private static void reply(HttpExchange call, int code, JSONObject json) throws IOException {
        send(call, code, "application/json", json.toString());
    }

    private static void send(HttpExchange call, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        call.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        call.sendResponseHeaders(code, bytes.length);
        try (OutputStream output = call.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static String sign(String secret, String message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
        return hex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
    }

    private static String hex(byte[] input) {
        StringBuilder hex = new StringBuilder();
        for (byte now : input) hex.append(String.format("%02x", now));
        return hex.toString();
    }
}
