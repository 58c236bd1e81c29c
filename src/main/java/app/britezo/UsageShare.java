/*
 * Sanitizes usage records down to allowlisted keys and safe values, appends them as JSON lines to
 * an outbox file, and uploads them in batches through the signed client. add builds each record
 * with record and clean, appends it, and trims the file to the newest 500 lines. sendIfDue reads a
 * batch under the lock, sends it outside the lock, then calls remove to drop that many lines from
 * the front. Preferences hold the shared state: shareNextTry is the earliest next upload time, and
 * shareRevoked, once set by a 403 reply, stops both adding and sending.
 */
package app.britezo;

import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Outbox for usage records; stores only facts with approved keys. */
final class UsageShare {
    /**
     * Only top-level source keys in this set reach the facts object; any other key is dropped
     * without notice.
     */
    static final Set<String> KEYS = new HashSet<>(Arrays.asList(
        "schema", "session", "event", "status", "camera", "timer", "reason", "guide",
        "step", "view", "topic", "seconds", "screen", "source", "look_status", "mode",
        "days", "kind", "tour", "tip", "outcome", "changed", "mirror_type", "holiday",
        "finish", "shape", "frame_color", "background_color", "light_color",
        "light_brightness", "light_width", "lamp", "decorations", "hair", "beard",
        "moustache", "colors", "bangs", "part"));
    /**
     * The first character cannot be a space and the length is 1 to 64, so "front camera" passes
     * while " front" or an empty string becomes "other".
     */
    private static final Pattern ID =
        Pattern.compile("^[A-Za-z0-9#_.:-][A-Za-z0-9 #_.:-]{0,63}$");
    /**
     * MAX_OUTBOX caps stored lines; MAX_RECORDS and MAX_BYTES cap a single upload batch.
     */
    private static final int MAX_OUTBOX = 500, MAX_RECORDS = 50, MAX_BYTES = 60000;
    private static final int MAX_BATCHES_PER_RUN = 5;
    private static final long HOUR = 3600000L;

    private final File outbox;
    private final SharedPreferences prefs;
    private final SiggySoftClient client;
    private final String version, kind;

    UsageShare(File directory, SharedPreferences prefs, SiggySoftClient client,
               String version, boolean test) {
        this.kind = test ? "usagetest" : "usage";
        this.outbox = new File(directory, "usage-share-outbox.jsonl");
        this.prefs = prefs;
        this.client = client;
        this.version = version;
    }

    /**
     * Returns null when no "event" fact survives cleaning, or when anything throws.
     */
    JSONObject record(JSONObject source) {
        try {
            JSONObject facts = new JSONObject();
            for (Iterator<String> keys = source.keys(); keys.hasNext();) {
                String key = keys.next();
                if (!KEYS.contains(key)) continue;
                // A null result from clean means the value is dropped, not sent as JSON null.
                Object value = clean(source.get(key));
                if (value != null) facts.put(key, value);
            }
            if (!facts.has("event")) return null;
            String at = source.optString("time", "");
            // The caller's time is kept as given if it is 1 to 40 characters long; otherwise the
            // current UTC time replaces it.
            if (at.isEmpty() || at.length() > 40) at = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US) {{
                // The anonymous subclass exists only to set UTC before formatting, matching the
                // literal 'Z' suffix.
                setTimeZone(TimeZone.getTimeZone("UTC"));
            }}.format(new Date());
            return new JSONObject().put("at", at).put("v", version).put("kind", kind)
                .put("facts", facts);
        } catch (Exception error) {
            return null;
        }
    }

    private static Object clean(Object value) throws JSONException {
        // Null values are kept as JSON null rather than dropped.
        if (value == null || value == JSONObject.NULL) return JSONObject.NULL;
        if (value instanceof Boolean) return value;
        if (value instanceof Number) {
            // NaN and infinities are dropped because JSON cannot encode them.
            return Double.isFinite(((Number) value).doubleValue()) ? value : null;
        }
        if (value instanceof String) {
            String text = (String) value;
            return ID.matcher(text).matches() ? text : "other";
        }
        if (value instanceof JSONArray) {
            JSONArray input = (JSONArray) value, output = new JSONArray();
            // Only the first 100 elements are read; nested arrays and dropped elements are left
            // out.
            for (int index = 0; index < Math.min(input.length(), 100); index++) {
                Object cleaned = clean(input.get(index));
                if (cleaned != null && !(cleaned instanceof JSONArray)) output.put(cleaned);
            }
            return output;
        }
        // Objects and any other types are dropped.
        return null;
    }

    synchronized void add(JSONObject source) {
        if (prefs.getBoolean("shareRevoked", false)) return;
        JSONObject cleaned = record(source);
        if (cleaned == null) return;
        try {
            // Append mode adds the new line at the end, so earlier lines keep their order.
            try (OutputStream output = new FileOutputStream(outbox, true)) {
                output.write((cleaned + "\n").getBytes(StandardCharsets.UTF_8));
            }
            List<String> lines = lines();
            // Keeps the newest 500 lines; with 501 lines, the oldest is discarded.
            if (lines.size() > MAX_OUTBOX) write(lines.subList(lines.size() - MAX_OUTBOX, lines.size()));
        } catch (IOException ignored) {
        }
    }

    synchronized void clear() {
        // Removing shareNextTry means a later sendIfDue is not held back by an old backoff.
        outbox.delete();
        prefs.edit().remove("shareNextTry").apply();
    }

    /** Run on a background thread. */
    void sendIfDue() {
        long now = System.currentTimeMillis();
        if (now < prefs.getLong("shareNextTry", 0L) || prefs.getBoolean("shareRevoked", false)) return;
        synchronized (this) {
            if (lines().isEmpty()) return;
        }
        // The next try is pushed an hour ahead before sending, so a failed upload waits at least
        // an hour.
        prefs.edit().putLong("shareNextTry", now + HOUR).apply();
        for (int batch = 0; batch < MAX_BATCHES_PER_RUN; batch++) {
            List<String> attempted = new ArrayList<>();
            JSONArray records = new JSONArray();
            synchronized (this) {
                // Starts at 40 to leave room for the request envelope; each line then counts its
                // length plus one separator.
                int size = 40;
                for (String line : lines()) {
                    // Stops at the first line that would exceed 50 records or about 60000
                    // characters; that line is left for the next batch.
                    if (records.length() >= MAX_RECORDS || size + line.length() + 1 > MAX_BYTES) break;
                    try {
                        records.put(new JSONObject(line));
                        attempted.add(line);
                        size += line.length() + 1;
                    } catch (Exception ignored) {
                        // Unparseable lines count as attempted, so they are removed with the batch
                        // instead of blocking every later upload.
                        attempted.add(line);
                    }
                }
            }
            if (attempted.isEmpty()) return;
            try {
                JSONObject request = new JSONObject().put("programId", SiggySoftClient.PROGRAM_ID)
                    .put("records", records);
                SiggySoftClient.Reply reply = client.signed("jobs",
                    request.toString().getBytes(StandardCharsets.UTF_8));
                if (reply.code == 403) {
                    prefs.edit().putBoolean("shareRevoked", true).apply();
                    clear();
                    return;
                }
                if (reply.code == 429) {
                    // retryAfter is in seconds, with a floor of one hour; retryAfter 120 gives
                    // max(3600000, 120000), which is one hour, and a reply without JSON waits six
                    // hours.
                    long delay = reply.json == null ? 6 * HOUR :
                        Math.max(HOUR, reply.json.optLong("retryAfter", 21600) * 1000L);
                    prefs.edit().putLong("shareNextTry", now + delay).apply();
                    return;
                }
                // A 400 reply is treated like success, so a rejected batch is removed; other codes
                // keep the lines for a later run.
                if (reply.code != 200 && reply.code != 400) return;
            } catch (Exception ignored) {
                return;
            }
            remove(attempted);
        }
    }

    private synchronized void remove(List<String> sent) {
        try {
            List<String> remaining = lines();
            // Drops as many lines from the front as were attempted.
            remaining.subList(0, Math.min(sent.size(), remaining.size())).clear();
            write(remaining);
        } catch (IOException ignored) {
        }
    }

    /**
     * A missing or unreadable file counts as an empty outbox, and blank lines are skipped.
     */
    private List<String> lines() {
        try {
            List<String> result = new ArrayList<>();
            for (String line : new String(Files.readAllBytes(outbox.toPath()),
                     StandardCharsets.UTF_8).split("\n"))
                if (!line.trim().isEmpty()) result.add(line);
            return result;
        } catch (IOException error) {
            return new ArrayList<>();
        }
    }

    private void write(List<String> lines) throws IOException {
        // Writing a temporary file and renaming it means a failed write leaves the old outbox in
        // place; if the rename fails, the old file is deleted and the rename tried once more.
        File temporary = new File(outbox.getPath() + ".tmp");
        try (OutputStream output = new FileOutputStream(temporary)) {
            for (String line : lines) output.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        }
        if (!temporary.renameTo(outbox)) {
            outbox.delete();
            if (!temporary.renameTo(outbox)) throw new IOException("outbox rename failed");
        }
    }
}
