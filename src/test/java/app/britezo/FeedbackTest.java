/*
 * Exercises the bridge's feedback and usage-sharing paths against a local feedback service:
 * reports sent from the page, the list of the phone's own reports, their status links, and usage
 * records queued in an outbox file in the cache directory. Each test starts a FeedbackService and
 * points the "siggysoft.base" system property at it before the activity is built, then clears the
 * property afterwards. Results come back as scripts the activity evaluates in the page; the tests
 * wait for them by prefix and parse their arguments as JSON. The Replies server answers with
 * status codes set by each test, so UsageShare and SiggySoftClient can be checked on throttling,
 * revocation, partial sends and clock skew.
 */
package app.britezo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import feedback.FeedbackService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FeedbackTest extends AppTest {
    FeedbackService service;
    File outbox;
    SharedPreferences prefs;

    /**
     * The property is set before super.open() so the activity built there already sees this
     * service's base address; the outbox and the "test" prefs are located only afterwards because
     * both need the activity.
     */
    @Before @Override public void open() throws Exception {
        service = new FeedbackService();
        System.setProperty("siggysoft.base", service.base());
        super.open();
        outbox = new File(activity.getCacheDir(), "usage-share-outbox.jsonl");
        prefs = activity.getSharedPreferences("test", 0);
    }

    /**
     * Stopping the service and dropping the property means the next test starts with its own base.
     */
    @After public void close() {
        service.stop();
        System.clearProperty("siggysoft.base");
    }

    /** The arguments of the page callback that a script calls. */
    static JSONArray arguments(String script) throws Exception {
        // Takes the text between the first '(' after "&&" and the last ')' and wraps it in
        // brackets, so window.feedbackResult&&feedbackResult(true,"T-1","u","") becomes the array
        // [true,"T-1","u",""]; starting the search at "&&" skips the guard in front.
        return new JSONArray("[" + script.substring(script.indexOf('(', script.indexOf("&&")) + 1, script.lastIndexOf(')')) + "]");
    }

    /**
     * Earlier scripts are cleared first so script() returns the answer to this report and not to a
     * previous one.
     */
    String send(String report) throws Exception {
        PageShadow.scripts.clear();
        phone.sendFeedback(report);
        return script("window.feedbackResult&&feedbackResult(");
    }

    /**
     * Arguments read as (ok, ticket id, status URL, error text): a full report gives true, an id
     * T-<digits>, a status page on the bridge's feedback host and empty error text; a blank title
     * gives false and a message.
     */
    @Test public void sendsFeedbackSigned() throws Exception {
        JSONArray sent = arguments(send("{\"kind\":\"idea\",\"title\":\"Wider mirror\",\"body\":\"Please.\",\"includeDetails\":true}"));
        assertTrue(sent.getBoolean(0));
        assertTrue(sent.getString(1).matches("T-\\d+"));
        assertTrue(sent.getString(2).startsWith("https://" + phone.feedbackHost() + "/status/"));
        assertEquals("", sent.getString(3));
        JSONArray refused = arguments(send("{\"kind\":\"bug\",\"title\":\" \",\"body\":\"Broken.\"}"));
        assertFalse(refused.getBoolean(0));
        assertEquals("A report needs a title and a description.", refused.getString(3));
    }

    /**
     * The list is the second argument of ticketsResult, itself a JSON array in text. The sent kind
     * "idea" is expected back as "feature". A status URL on another host starts nothing, while the
     * URL returned by the send opens as the intent's data.
     */
    @Test public void listsMyReportsAndOpensTheirStatus() throws Exception {
        String url = arguments(send("{\"kind\":\"idea\",\"title\":\"Wider mirror\",\"body\":\"Please.\"}")).getString(2);
        phone.requestTickets();
        JSONArray items = new JSONArray(arguments(script("window.ticketsResult&&ticketsResult(true,")).getString(1));
        assertEquals(1, items.length());
        assertEquals("Wider mirror", items.getJSONObject(0).getString("title"));
        assertEquals("feature", items.getJSONObject(0).getString("kind"));
        phone.openStatusPage("https://elsewhere.example/status/T-1001");
        assertNull(shadowOf(activity).getNextStartedActivity());
        phone.openStatusPage(url);
        assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * Pausing the activity is what gets the logged record sent here; the loop then waits up to 400
     * × 25 ms, about 10 s, for the service to receive it. Only approved keys reach facts, so the
     * email key is dropped. With sharing off no outbox appears in the files directory, and an age
     * group of minor makes the sharing state read unavailable.
     */
    @Test public void sharesUsageWithApprovedKeysOnly() throws Exception {
        phone.setUsageSharing(true);
        phone.logUsage("{\"event\":\"view\",\"view\":\"guide\",\"email\":\"me@home.example\"}");
        controller.pause();
        for (int tries = 0; tries < 400 && service.records.isEmpty(); tries++) Thread.sleep(25);
        JSONObject facts = service.records.get(0).getJSONObject("facts");
        assertEquals("guide", facts.getString("view"));
        assertFalse(facts.has("email"));
        phone.setUsageSharing(false);
        phone.logUsage("{\"event\":\"view\",\"view\":\"guide\"}");
        assertFalse(new File(activity.getFilesDir(), "usage-share-outbox.jsonl").exists());
        activity.getSharedPreferences("access", 0).edit().putString("ageGroup", "minor").commit();
        assertEquals("unavailable", phone.usageSharing());
    }

    /**
     * A stored client id that the service does not know still ends in a 201 on submit, and the
     * store is rewritten without that id.
     */
    @Test public void registersAgainWhenTheServiceForgetsThePhone() throws Exception {
        File store = new File(activity.getFilesDir(), "siggysoft_client.json");
        Files.write(store.toPath(), "{\"clientId\":\"forgotten\",\"clientSecret\":\"old\"}".getBytes(StandardCharsets.UTF_8));
        SiggySoftClient client = new SiggySoftClient(activity, "1.0");
        assertEquals(201, client.signed("submit", "{\"title\":\"T\",\"body\":\"B\"}".getBytes(StandardCharsets.UTF_8)).code);
        assertFalse(new String(Files.readAllBytes(store.toPath()), StandardCharsets.UTF_8).contains("forgotten"));
    }

    /** A feedback service of the test's own: answers each call with the next reply, and keeps the calls. */
    final class Replies implements AutoCloseable {
        /**
         * Pairs of (status code, body) taken in order; once they run out, each call gets 500 with
         * {}.
         */
        final Deque<Object[]> replies = new ArrayDeque<>();
        /**
         * The timestamp header and body of each call, in arrival order, for the tests to inspect.
         */
        final List<String> stamps = new ArrayList<>(), bodies = new ArrayList<>();
        final HttpServer server;

        /**
         * Arguments alternate code and body; the constructor also writes stored client credentials
         * and repoints the base property at this server.
         */
        Replies(Object... codesAndBodies) throws Exception {
            for (int index = 0; index < codesAndBodies.length; index += 2) {
                replies.add(new Object[] {codesAndBodies[index], codesAndBodies[index + 1]});
            }
            // Port 0 lets the system choose a free loopback port, read back below to build the
            // base URL.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", call -> {
                stamps.add(call.getRequestHeaders().getFirst("X-SiggySoft-Timestamp"));
                bodies.add(new String(call.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                Object[] reply = replies.isEmpty() ? new Object[] {500, "{}"} : replies.poll();
                byte[] body = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
                call.sendResponseHeaders((Integer) reply[0], body.length);
                try (OutputStream output = call.getResponseBody()) {
                    output.write(body);
                }
            });
            server.start();
            Files.write(new File(activity.getFilesDir(), "siggysoft_client.json").toPath(),
                "{\"clientId\":\"phone\",\"clientSecret\":\"secret\"}".getBytes(StandardCharsets.UTF_8));
            // Set after the server starts, so clients built afterwards, as in share(), call this
            // server and not the FeedbackService.
            System.setProperty("siggysoft.base", "http://localhost:" + server.getAddress().getPort() + "/api/feedback/v1/");
        }

        /**
         * A UsageShare on the cache directory and the "test" prefs, with a new client made after
         * the base property points here.
         */
        UsageShare share() {
            return new UsageShare(activity.getCacheDir(), prefs, new SiggySoftClient(activity, "1.0"), "1.0", false);
        }

        @Override public void close() { server.stop(0); }
    }

    /**
     * The first reply refuses with stale_timestamp and a server time 1000 s ahead; the client is
     * expected to retry once, sending that server time as its timestamp (within 5 s), and then get
     * 201.
     */
    @Test public void retriesWithTheServersTimeWhenItsClockDiffers() throws Exception {
        long server = System.currentTimeMillis() / 1000 + 1000;
        try (Replies replies = new Replies(401, "{\"error\":\"stale_timestamp\",\"serverTime\":" + server + "}", 201, "{}")) {
            assertEquals(201, new SiggySoftClient(activity, "1.0").signed("submit", new byte[0]).code);
            assertEquals(server, Long.parseLong(replies.stamps.get(1)), 5);
        }
    }

    /**
     * Records carry step 1 to records, so the step field shows which ones survived.
     */
    void log(UsageShare share, int records) throws Exception {
        for (int step = 1; step <= records; step++) share.add(new JSONObject().put("event", "guide_step").put("step", step));
    }

    List<String> waiting() throws Exception {
        return outbox.exists() ? Files.readAllLines(outbox.toPath()) : new ArrayList<>();
    }

    /**
     * 505 records and no send: only 500 stay, and the oldest left has step 6, so steps 1 to 5 were
     * dropped from the front.
     */
    @Test public void keepsTheNewestFiveHundredRecords() throws Exception {
        try (Replies replies = new Replies()) {
            log(replies.share(), 505);
            List<String> waiting = waiting();
            assertEquals(500, waiting.size());
            assertEquals(6, new JSONObject(waiting.get(0)).getJSONObject("facts").getInt("step"));
        }
    }

    /**
     * With 60 records and a first reply of 200, the batch holds 50; those are removed and steps 51
     * to 60 remain in order.
     */
    @Test public void removesOnlyTheRecordsThatWereSent() throws Exception {
        try (Replies replies = new Replies(200, "{}", 503, "{}")) {
            UsageShare share = replies.share();
            log(share, 60);
            share.sendIfDue();
            assertEquals(50, new JSONObject(replies.bodies.get(0)).getJSONArray("records").length());
            List<String> waiting = waiting();
            assertEquals(10, waiting.size());
            assertEquals(51, new JSONObject(waiting.get(0)).getJSONObject("facts").getInt("step"));
        }
    }

    /**
     * A 429 with retryAfter 7200 sets shareNextTry to now plus 7 200 000 ms (checked within 5 s);
     * a call before then sends nothing and keeps all 3 records. Clearing shareNextTry lets the
     * next call through, and the 403 marks sharing revoked, deletes the outbox and stops later
     * records from being written.
     */
    @Test public void stopsWhenRevokedAndWaitsWhenAskedTo() throws Exception {
        try (Replies replies = new Replies(429, "{\"retryAfter\":7200}", 403, "{}")) {
            UsageShare share = replies.share();
            log(share, 3);
            long before = System.currentTimeMillis();
            share.sendIfDue();
            assertEquals(before + 7200_000, prefs.getLong("shareNextTry", 0), 5000);
            share.sendIfDue();
            assertEquals(1, replies.bodies.size());
            assertEquals(3, waiting().size());
            prefs.edit().putLong("shareNextTry", 0).commit();
            share.sendIfDue();
            assertTrue(prefs.getBoolean("shareRevoked", false));
            assertFalse(outbox.exists());
            log(share, 1);
            assertFalse(outbox.exists());
        }
    }
}
