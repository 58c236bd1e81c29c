/*
 * Sends signed HTTP requests to a feedback service and keeps a client id and secret in a JSON file
 * in the app's files directory, registering for a new pair when none is saved. The two entry
 * points, signed and mine, load the saved pair, call request and retry on set server errors. On a
 * stale timestamp they store the gap between the server's clock and the local clock, and signed
 * also deletes the saved file on an unknown-client error so that its next round registers again.
 * Both entry points are synchronized, so the credentials file and clockOffset are used by one call
 * at a time per instance.
 */
package app.britezo;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/** Minimal signed client for the feedback service. */
final class SiggySoftClient {
    static final String PROGRAM = "Pocket Poise";
    static final String PROGRAM_ID = "britezo";

    private static final String LIVE = "https://www.feedback-service.example/api/feedback/v1/";
    private final File store;
    private final String base;
    private final String version;
    /**
     * Seconds added to the local clock when stamping signed requests; it starts at zero, is set
     * from serverTime after a stale_timestamp reply and is kept only in memory.
     */
    private long clockOffset;

    SiggySoftClient(Context context, String version) {
        this.store = new File(context.getFilesDir(), "siggysoft_client.json");
        // request builds each URL as base + action, so an override given through this property
        // must end with a slash.
        this.base = System.getProperty("siggysoft.base", LIVE);
        this.version = version;
    }

    String host() {
        return base.replaceAll("^https://([^/]+)/.*$", "$1");
    }

    /**
     * Makes at most three rounds. If no pair can be loaded or registered, or every round is used
     * up, it returns a Reply with code 0 and null json; for example, unknown_client, then a new
     * registration, then success takes two rounds.
     */
    synchronized Reply signed(String action, byte[] body) throws IOException {
        for (int attempt = 0; attempt < 3; attempt++) {
            String[] key = credentials();
            if (key == null) {
                key = register();
            }
            if (key == null) {
                return new Reply(0, null);
            }
            Reply reply = post(action, body, key);
            if ("stale_timestamp".equals(reply.error()) && reply.json != null) {
                long now = System.currentTimeMillis() / 1000;
                // With serverTime 1000 and a local time of 990 the offset becomes 10; if
                // serverTime is missing, optLong falls back to now and the offset is 0.
                clockOffset = reply.json.optLong("serverTime", now) - now;
                try {
                    Thread.sleep(1100);
                } catch (InterruptedException error) {
                    // Restores the interrupt flag and hands back the stale reply rather than
                    // sleeping again.
                    Thread.currentThread().interrupt();
                    return reply;
                }
                continue;
            }
            if (!"unknown_client".equals(reply.error())) {
                return reply;
            }
            // With the file gone, credentials returns null on the next round, so register runs.
            store.delete();
        }
        return new Reply(0, null);
    }

    /**
     * Unlike signed, this returns null when no pair is saved instead of registering, and allows
     * only one clock correction before giving up.
     */
    synchronized Reply mine() throws IOException {
        for (int attempt = 0; attempt < 2; attempt++) {
            String[] key = credentials();
            if (key == null) {
                return null;
            }
            Reply reply = request("GET", "mine", new byte[0], key);
            if ("stale_timestamp".equals(reply.error()) && reply.json != null) {
                long now = System.currentTimeMillis() / 1000;
                clockOffset = reply.json.optLong("serverTime", now) - now;
                try {
                    Thread.sleep(1100);
                } catch (InterruptedException error) {
                    Thread.currentThread().interrupt();
                    return reply;
                }
                continue;
            }
            return reply;
        }
        return new Reply(0, null);
    }

    /**
     * A missing file, unreadable JSON or an empty id or secret all give null.
     */
    private String[] credentials() {
        try {
            JSONObject saved = new JSONObject(new String(
                Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8));
            String id = saved.optString("clientId");
            String secret = saved.optString("clientSecret");
            return id.isEmpty() || secret.isEmpty() ? null : new String[]{id, secret};
        } catch (Exception error) {
            return null;
        }
    }

    /**
     * Posts unsigned, because request adds no signature headers when key is null. Only a 201 reply
     * that carries both fields is saved, and the write replaces any earlier file.
     */
    private String[] register() throws IOException {
        final byte[] body;
        try {
            body = new JSONObject().put("program", PROGRAM).put("programId", PROGRAM_ID)
                .put("version", version).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException error) {
            throw new IOException(error);
        }
        Reply reply = post("register", body, null);
        if (reply.code != 201 || reply.json == null) return null;
        String id = reply.json.optString("clientId");
        String secret = reply.json.optString("clientSecret");
        if (id.isEmpty() || secret.isEmpty()) return null;
        try (OutputStream output = new FileOutputStream(store)) {
            output.write(new JSONObject().put("clientId", id).put("clientSecret", secret).toString()
                .getBytes(StandardCharsets.UTF_8));
        } catch (JSONException error) {
            throw new IOException(error);
        }
        return new String[]{id, secret};
    }

    private Reply post(String action, byte[] body, String[] key) throws IOException {
        return request("POST", action, body, key);
    }

    private Reply request(String method, String action, byte[] body, String[] key) throws IOException {
        URL url = new URL(base + action);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setRequestMethod(method);
            // A redirect is not followed, so its 3xx code comes back as the reply code.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (method.equals("POST")) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            }
            connection.setRequestProperty("User-Agent", "SiggySoft-Feedback/1 ("
                + PROGRAM_ID + "/" + version + ")");
            if (key != null) {
                long stamp = System.currentTimeMillis() / 1000 + clockOffset;
                String content = hex(MessageDigest.getInstance("SHA-256").digest(body));
                // The signed text is the method, the URL path without host or query, the stamp and
                // the hex SHA-256 of the body, joined by newlines; a GET hashes the empty body.
                String message = method + "\n" + url.getPath() + "\n" + stamp + "\n" + content;
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(key[1].getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
                connection.setRequestProperty("X-SiggySoft-Client", key[0]);
                connection.setRequestProperty("X-SiggySoft-Timestamp", Long.toString(stamp));
                connection.setRequestProperty("X-SiggySoft-Signature",
                    hex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8))));
            }
            if (method.equals("POST")) {
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body);
                }
            }
            int code = connection.getResponseCode();
            // Error bodies come from the error stream, which can be null; an empty body then makes
            // json null.
            try (InputStream input = code >= 400 ? connection.getErrorStream()
                     : connection.getInputStream()) {
                ByteArrayOutputStream response = new ByteArrayOutputStream();
                if (input != null) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        response.write(buffer, 0, read);
                    }
                }
                JSONObject json;
                try {
                    json = new JSONObject(response.toString("UTF-8"));
                } catch (Exception ignored) {
                    json = null;
                }
                return new Reply(code, json);
            }
        } catch (GeneralSecurityException error) {
            // Errors from a missing algorithm or a rejected key reach the caller as IOException.
            throw new IOException(error);
        } finally {
            connection.disconnect();
        }
    }

    private static String hex(byte[] input) {
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits; a negative byte such as -1 is printed as
        // "ff".
        for (byte value : input) hex.append(String.format("%02x", value));
        return hex.toString();
    }

    static final class Reply {
        final int code;
        final JSONObject json;

        Reply(int code, JSONObject json) {
            this.code = code;
            this.json = json;
        }

        String error() {
            // Returns "" when there is no JSON or no error field, so callers can compare with
            // equals without a null check.
            return json == null ? "" : json.optString("error", "");
        }
    }
}
