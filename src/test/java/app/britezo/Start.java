/*
 * Runs MirrorActivity under Robolectric as an interactive console: a daemon thread reads standard
 * input into a queue, and the test thread turns each line into a host event or a reflective call
 * of a @JavascriptInterface method on the "Phone" bridge. After each line pump() advances the main
 * looper and prints what changed: new page scripts, started intents, sounds, permission requests,
 * finishing, brightness and speech. The fields shown, asked, finishing, brightness and spoken hold
 * what was last printed, so each change prints once. Its static answerPermissions and request are
 * reused by MirrorActivityTest.
 */
package app.britezo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import feedback.FeedbackService;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: MirrorActivity in its host, Robolectric, driven as the page drives it. Each line read
 * is one call of the bridge "Phone" (a method's name and its arguments, the last one taking the rest
 * of the line) or one event that the WebView or Android raises. Prints every script sent to the page
 * and what the phone does. Not a test: run through main().
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class Start {
    private static final String ORIGIN = "https://appassets.androidplatform.net";
    private ActivityController<MirrorActivity> controller;
    private MirrorActivity activity;
    private WebView web;
    /**
     * The last page permission request, kept so "cancel" can withdraw it.
     */
    private PermissionRequest camera;
    /**
     * How many page scripts have already been printed.
     */
    private int shown;
    /**
     * Starts at −1, the window's value when no brightness override is set, so nothing prints until
     * a flash changes it.
     */
    private float brightness = -1;
    private String spoken;
    private ShadowActivity.PermissionsRequest asked;
    private boolean finishing;

    /**
     * Goes through JUnit so the Robolectric runner sets up Android first; the exit code is 0 only
     * if run() passed.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    /**
     * The feedback base and on-device recognition are set before setup so the activity starts with
     * both.
     */
    @Test public void run() throws Exception {
        FeedbackService feedback = new FeedbackService();
        System.setProperty("siggysoft.base", feedback.base());
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        controller = Robolectric.buildActivity(MirrorActivity.class).setup();
        controller.windowFocusChanged(true);
        activity = controller.get();
        web = (WebView) ((FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content))
            .getChildAt(0)).getChildAt(0);
        say("Pocket Poise is open at " + shadowOf(web).getLastLoadedUrl()
            + "; feedback service at " + feedback.base());
        // The reader adds "quit" at end of input, so the loop ends even when none is typed.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null;) lines.add(line.trim());
            } catch (Exception ignored) {
            }
            lines.add("quit");
        });
        reader.setDaemon(true);
        reader.start();
        // Polling every 50 ms keeps pump() running between lines. A failing command prints its
        // cause, which for a reflective call is the bridge method's own exception.
        for (String line; !"quit".equals(line = lines.poll(50, TimeUnit.MILLISECONDS));) {
            if (line != null && !line.isEmpty()) {
                try {
                    command(line);
                } catch (Exception error) {
                    say("error: " + (error.getCause() != null ? error.getCause() : error));
                }
            }
            pump();
        }
        // Let the app's own threads finish what the last lines began.
        for (long quiet = System.currentTimeMillis(); System.currentTimeMillis() - quiet < 1500;) {
            // Each pump that printed something restarts the 1.5 s quiet wait.
            if (pump()) quiet = System.currentTimeMillis();
            Thread.sleep(50);
        }
        // One more pump prints what shutdown sent to the page before the service stops.
        controller.pause().stop().destroy();
        pump();
        feedback.stop();
    }

    private void command(String line) throws Exception {
        // Only the first word is split off; the rest stays whole for commands with one free-text
        // argument.
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            // "fetch <path>" serves a path on the asset origin.
            case "fetch": {
                WebResourceResponse file = shadowOf(web).getWebViewClient().shouldInterceptRequest(web,
                    request(Uri.parse(ORIGIN + rest)));
                // The WebView answers 200 for a response that names no status.
                say((file.getStatusCode() == 0 ? 200 : file.getStatusCode()) + " " + file.getMimeType() + " "
                    + file.getData().readAllBytes().length + " bytes");
                return;
            }
            // "camera <origin> <resource...>" sends the page's request to the chrome client.
            case "camera": {
                String[] parts = rest.split("\\s+");
                camera = permissionRequest(Uri.parse(parts[0]), Arrays.copyOfRange(parts, 1, parts.length));
                shadowOf(web).getWebChromeClient().onPermissionRequest(camera);
                return;
            }
            case "cancel":
                shadowOf(web).getWebChromeClient().onPermissionRequestCanceled(camera);
                return;
            // Both answer the activity's last permission request.
            case "grant":
            case "deny":
                answerPermissions(activity, words[0].equals("grant"));
                return;
            // The page's reply defaults to null, which MirrorActivityTest expects to finish the
            // activity.
            case "back":
                activity.onBackPressed();
                say("asked the page: " + shadowOf(web).getLastEvaluatedJavascript());
                shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(rest.isEmpty() ? "null" : rest);
                return;
            case "pause":
                controller.pause();
                return;
            case "resume":
                controller.resume();
                return;
            // Reports the last engine ready, as the speech test does.
            case "tts":
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                    .onInit(TextToSpeech.SUCCESS);
                return;
            // The whole rest of the line is one recognition result.
            case "hear": {
                Bundle heard = new Bundle();
                heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(rest)));
                shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
                return;
            }
            default:
        }
        // Any other first word names a bridge method; only @JavascriptInterface methods match, as
        // for the page, and the first method with that name is used.
        Object bridge = shadowOf(web).getJavascriptInterface("Phone");
        for (Method method : bridge.getClass().getMethods()) {
            if (!method.getName().equals(words[0]) || !method.isAnnotationPresent(JavascriptInterface.class)) continue;
            Class<?>[] types = method.getParameterTypes();
            // Splits into at most one piece per parameter, so the last piece keeps its spaces;
            // "locateFace 1 abc" gives 1 and "abc". Missing pieces become empty text.
            String[] given = types.length == 0 ? new String[0] : rest.split("\\s+", types.length);
            Object[] arguments = new Object[types.length];
            for (int index = 0; index < types.length; index++) {
                String text = index < given.length ? given[index] : "";
                // int, long and boolean are parsed from text, anything else is passed as String;
                // empty text for an int fails and is printed as an error.
                arguments[index] = types[index] == int.class ? Integer.valueOf(text)
                    : types[index] == long.class ? Long.valueOf(text)
                    : types[index] == boolean.class ? Boolean.valueOf(text) : text;
            }
            Object result = method.invoke(bridge, arguments);
            // Void methods print nothing; others print "= " and the result.
            if (method.getReturnType() != void.class) say("= " + result);
            return;
        }
        say("unknown: " + words[0]);
    }

    /** Runs what is due on the main thread, then prints what reached the page and what the phone did. */
    private boolean pump() {
        // Advances the main looper's clock by 50 ms, running posted and delayed work due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        boolean any = false;
        // Each new script prints and sets any, which restarts run()'s quiet wait.
        for (; shown < PageShadow.scripts.size(); shown++, any = true) say("page: " + PageShadow.scripts.get(shown));
        // Takes every started intent; for a chooser the wrapped intent's action, type and stream
        // are printed too.
        for (Intent opened; (opened = shadowOf(activity).getNextStartedActivity()) != null; any = true) {
            Intent inner = opened.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            say("opens: " + opened.getAction() + " " + (opened.getData() != null ? opened.getData() : "")
                + (inner == null ? "" : " " + inner.getAction() + " " + inner.getType() + " "
                + inner.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));
        }
        // The played record is cleared after checking, so each play prints once.
        SoundPool sounds = ReflectionHelpers.getField(activity, "cameraSounds");
        for (String sound : new String[] {"count_tick", "shutter_click", "replay_complete"}) {
            if (shadowOf(sounds).wasResourcePlayed(activity.getResources().getIdentifier(sound, "raw", "app.britezo"))) {
                say("plays: " + sound);
            }
        }
        shadowOf(sounds).clearPlayed();
        // A request prints once, compared by identity with the last one printed.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null && request != asked) {
            say("asks for " + Arrays.toString((asked = request).requestedPermissions) + ", code " + request.requestCode);
        }
        if (activity.isFinishing() && !finishing) say("finishing: " + (finishing = true));
        // Brightness prints only when it differs from the last printed value.
        float now = activity.getWindow().getAttributes().screenBrightness;
        if (now != brightness) say("screen brightness: " + (brightness = now));
        // Speech prints when its text changes; once stopped, the text is cleared so the same
        // sentence said again prints again.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        String text = tts == null ? null : shadowOf(tts).getLastSpokenText();
        if (text != null && !text.equals(spoken)) say("speaks: " + (spoken = text));
        if (text != null && shadowOf(tts).isStopped()) {
            say("speech stopped");
            shadowOf(tts).clearLastSpokenText();
            spoken = null;
        }
        return any;
    }

    /** Answers the activity's last permission request the way Android's dialog does. */
    static void answerPermissions(Activity activity, boolean grant) {
        // When granting, the permissions go to the application first so later checks see them,
        // then the result reaches the activity through Activity's dispatchRequestPermissionsResult
        // with the names and results as intent extras.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        int[] grants = new int[asked.requestedPermissions.length];
        Arrays.fill(grants, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants);
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
            ReflectionHelpers.ClassParameter.from(int.class, asked.requestCode),
            ReflectionHelpers.ClassParameter.from(Intent.class, answer));
    }

    private void say(String text) {
        System.out.println(text);
        System.out.flush();
    }

    /**
     * A GET with no headers, not for the main frame; only the URL varies.
     */
    static WebResourceRequest request(Uri url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Prints the resources the activity grants to the page, or its denial.
     */
    private PermissionRequest permissionRequest(Uri origin, String[] resources) {
        return new PermissionRequest() {
            public Uri getOrigin() { return origin; }
            public String[] getResources() { return resources; }
            public void grant(String[] granted) { say("camera: granted " + Arrays.toString(granted)); }
            public void deny() { say("camera: denied"); }
        };
    }
}
