/*
 * Hosts a full-screen WebView that loads a bundled web page from a fixed https origin and gives
 * that page native features through the "Phone" JavaScript bridge. The page calls Bridge methods
 * off the UI thread. Those methods pass work to the UI thread or to one of three single-thread
 * executors: tracking for face and hair analysis, saves for media files and shares, and network
 * for feedback and usage uploads. Results return to the page as JavaScript calls built by
 * script(). The "access" preferences hold the preview deadline, a clock floor, the usage-sharing
 * choice and the age group, and both the bridge and the lifecycle methods read them. onCreate sets
 * every field the other methods use, and onDestroy closes the detectors on the tracking thread
 * before shutting down that executor.
 */
package app.britezo;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.util.Log;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.window.OnBackInvokedDispatcher;

import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.FaceLandmark;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class MirrorActivity extends Activity {
    /**
     * Virtual origin the page is loaded from. Only requests on this origin are served from the
     * app's assets, and only this origin can be granted the camera.
     */
    private static final String ORIGIN =
            "https://appassets.androidplatform.net";
    private WebView web;
    private Edition edition;
    private FaceDetector faceDetector;
    private HairMask hairMask;
    private UsageShare share;
    private TextToSpeech tts;
    private boolean ttsReady;
    private SpeechRecognizer speech;
    private boolean listening;
    private int countSound;
    private SoundPool cameraSounds;
    /**
     * WebView camera request held while the system permission dialog is open;
     * onRequestPermissionsResult answers it with request code 1 and then clears it.
     */
    private PermissionRequest camera;
    private int shutterSound;
    private SharedPreferences prefs;
    private int completeSound;
    /**
     * Screen brightness saved when the flash turned the screen to full. Null means no flash is
     * active, so repeated on or off calls do nothing.
     */
    private Float priorFlashBrightness;
    private SiggySoftClient siggy;
    /**
     * Last feedback JSON that was not accepted, together with the time stamp it was first sent
     * with. Both are reset to a new time once a different report is sent, and sentReport is
     * emptied on success.
     */
    private String sentReport = "";
    private String sentTime = "";
    /**
     * Set while a ticket fetch is queued or running, so requestTickets keeps at most one in
     * flight.
     */
    private final AtomicBoolean askingTickets = new AtomicBoolean();
    /**
     * Details JSON most recently shown to the user. It is written from the bridge thread and read
     * on the network thread, so the submitted "system" block matches what was displayed.
     */
    private volatile String shownDetails;
    /**
     * The face detector and hair mask are created lazily inside tracking tasks and closed by a
     * tracking task. Because this executor has one thread, only one thread touches them, and
     * frames are handled in arrival order.
     */
    private final ExecutorService tracking =
            Executors.newSingleThreadExecutor();
    private final ExecutorService saves =
            Executors.newSingleThreadExecutor();
    private final ExecutorService network =
            Executors.newSingleThreadExecutor();

    /**
     * Sound and preference setup comes before the bridge is installed, because bridge calls can
     * play sounds and read preferences as soon as the page loads.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // At most two of the three loaded sounds can play at the same time.
        cameraSounds = new SoundPool.Builder().setMaxStreams(2).setAudioAttributes(
                new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()).build();
        countSound = cameraSounds.load(this, R.raw.count_tick, 1);
        completeSound = cameraSounds.load(this, R.raw.replay_complete, 1);
        shutterSound = cameraSounds.load(this, R.raw.shutter_click, 1);
        prefs = getSharedPreferences("access", MODE_PRIVATE);
        siggy = new SiggySoftClient(this, appVersion());
        // share must exist before retireUsageLog runs, because that method may call share.clear().
        // The final argument is true only for debuggable builds.
        share = new UsageShare(getFilesDir(), prefs, siggy, appVersion(),
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        edition = new Edition(this);
        retireUsageLog(); dropOldShares();
        // Remote inspection of the page is allowed only on debuggable builds.
        WebView.setWebContentsDebuggingEnabled(
                (getApplicationInfo().flags &
                        ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        web = new WebView(this);
        web.setBackgroundColor(Color.rgb(16, 42, 35));
        FrameLayout content = new FrameLayout(this);
        content.setBackgroundColor(Color.rgb(16, 42, 35));
        content.addView(web);
        // Pads the container by the system bars, the display cutout and the keyboard so the page
        // is not drawn under them. API 30 and later use typed insets, which include the IME. Older
        // versions use the combined system-window insets.
        content.setOnApplyWindowInsetsListener((v, in) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets i = in.getInsets(WindowInsets.Type.systemBars() |
                        WindowInsets.Type.displayCutout() |
                        WindowInsets.Type.ime());
                v.setPadding(i.left, i.top, i.right, i.bottom);
            } else {
                v.setPadding(in.getSystemWindowInsetLeft(), in.getSystemWindowInsetTop(),
                        in.getSystemWindowInsetRight(), in.getSystemWindowInsetBottom());
            }
            return in;
        });
        setContentView(content);
        // On API 33 and later, back gestures go to handleBack through the dispatcher. Older
        // versions reach it through the onBackPressed override.
        if (Build.VERSION.SDK_INT >= 33) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::handleBack);
        }
        // Asks for insets right away, so the padding listener runs once before any inset change
        // happens.
        content.requestApplyInsets();
        // ttsReady stays false until the engine reports SUCCESS, and read() checks it before
        // speaking.
        tts = new TextToSpeech(this, status -> {
            ttsReady = status == TextToSpeech.SUCCESS;
            if (ttsReady) tts.setLanguage(Locale.US);
        });
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // All page content comes through the request interceptor below, so file and content URLs
        // are not needed.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        // Lets camera video and sounds start without a tap on the page.
        s.setMediaPlaybackRequiresUserGesture(false);
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse
            shouldInterceptRequest(WebView v, WebResourceRequest r) {
                // Serves only the ORIGIN host, and only for a path that is one name of letters,
                // digits, dots, underscores or hyphens, either at the root or under hair-art/. For
                // example, /app.js opens the asset app.js and /hair-art/x.webp opens
                // hair-art/x.webp, while /img/x.png gets the 404 below.
                Uri u = r.getUrl(); String path = u.getPath();
                if (ORIGIN.equals(u.getScheme() + "://" + u.getHost()) &&
                        path != null && path.matches(
                        "/(?:hair-art/)?[A-Za-z0-9._-]+")) {
                    // The MIME type comes from the extension, and any other extension is served as
                    // HTML.
                    String type = path.endsWith(".js") ? "application/javascript"
                            : path.endsWith(".css") ? "text/css"
                            : path.endsWith(".svg") ? "image/svg+xml"
                            : path.endsWith(".webp") ? "image/webp"
                            : path.endsWith(".png") ? "image/png"
                            : path.endsWith(".json") ? "application/json"
                            : "text/html";
                    // substring(1) drops the leading slash to form the asset path. A missing asset
                    // throws IOException, which falls through to the 404.
                    try {
                        return new WebResourceResponse(type, "UTF-8",
                                getAssets().open(path.substring(1)));
                    } catch (IOException ignored) {}
                }
                // Any request that is not served above, including every other host, is answered
                // here with an empty 404 and never goes to the network.
                return new WebResourceResponse("text/plain", "UTF-8", 404,
                        "Missing", Collections.emptyMap(),
                        new ByteArrayInputStream(new byte[0]));
            }
            @Override public boolean
            shouldOverrideUrlLoading(WebView v, WebResourceRequest r) { return true; }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                // The trailing slash is removed so the origin can compare equal to ORIGIN.
                String origin = request.getOrigin().toString()
                        .replaceAll("/$", "");
                // Only video capture requested by ORIGIN is considered, and all other requests are
                // denied. If the app lacks the system camera permission, the request is parked and
                // the user is asked.
                if (ORIGIN.equals(origin) && Arrays.asList(
                        request.getResources()).contains(
                        PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        request.grant(new String[]{
                                PermissionRequest.RESOURCE_VIDEO_CAPTURE});
                    } else {
                        camera = request;
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
                    }
                } else {
                    request.deny();
                }
            }
            @Override public void onPermissionRequestCanceled(PermissionRequest request) {
                // Dropping a cancelled request keeps a later permission result from answering a
                // request that no longer exists.
                if (camera == request) camera = null;
            }
        });
        // The page reaches Bridge as window.Phone.
        web.addJavascriptInterface(new Bridge(), "Phone");
        web.loadUrl(ORIGIN + "/index.html");
    }

    /**
     * Returns an empty string if the package info cannot be read.
     */
    private String appVersion() {
        try {
            return getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException impossible) {
            return "";
        }
    }

    /**
     * Returns 0 if the package info cannot be read.
     */
    private long appCode() {
        try {
            return getPackageManager()
                    .getPackageInfo(getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException impossible) {
            return 0;
        }
    }

    /**
     * At startup, deletes cached share files older than 24 hours (86,400,000 ms). listFiles
     * returns null when the directory is missing, so nothing happens then.
     */
    private void dropOldShares() {
        File[] old = new File(getCacheDir(), "shared-photos").listFiles();
        if (old == null) return;
        for (File f : old) {
            if (f.isFile() && System.currentTimeMillis() - f.lastModified() > 24L * 60 * 60 * 1000) {
                f.delete();
            }
        }
    }

    /**
     * Deletes the old local usage logs. If the older usageMetrics flag was stored as false,
     * sharing is switched off and queued share data is cleared before that key is removed. A
     * stored "minor" age group is kept and clears share data on every start. Any other age group
     * value is removed. commit writes synchronously, before onCreate continues.
     */
    private void retireUsageLog() {
        new File(getFilesDir(), "usage-metrics.jsonl").delete();
        new File(getFilesDir(), "usage-metrics.previous.jsonl").delete();
        SharedPreferences.Editor edit = prefs.edit();
        if (!prefs.getBoolean("usageMetrics", true)) {
            edit.putBoolean("usageShare", false);
            share.clear();
        }
        edit.remove("usageMetrics");
        if (minor()) { share.clear(); } else { edit.remove("ageGroup"); }
        edit.commit();
    }
    private boolean minor() {
        return "minor".equals(prefs.getString("ageGroup", ""));
    }
    /**
     * Sharing is off for minors and stays off until it has been explicitly stored as true.
     */
    private boolean sharing() { return !minor() && prefs.getBoolean("usageShare", false); }
    private void shareSoon() {
        // The upload runs on the network thread. The isShutdown check keeps this from submitting
        // after onDestroy has shut that executor down.
        if (share != null && sharing() && !network.isShutdown()) network.execute(share::sendIfDue);
    }

    /**
     * Posts to the UI thread because evaluateJavascript must run there and most callers are
     * background threads. The call is skipped once the activity is destroyed.
     */
    void script(String source) {
        runOnUiThread(() -> {
            if (!isDestroyed()) web.evaluateJavascript(source, null);
        });
    }
    void message(String text) {
        // JSONObject.quote turns the text into a valid JavaScript string literal. The
        // window.notice guard makes this do nothing if the page has not defined notice.
        script("window.notice && notice(" + JSONObject.quote(text) + ")");
    }
    // Never lets the clock run backwards, so setting the phone's time back cannot extend the preview.
    private synchronized long now() {
        // For example, if "latest" holds 1000 and the clock reads 900, the method returns 1000 and
        // keeps 1000 stored. A later reading of 1200 moves the floor up to 1200.
        long now = Math.max(System.currentTimeMillis(),
                prefs.getLong("latest", 0));
        prefs.edit().putLong("latest", now).apply();
        return now;
    }
    private synchronized long remaining() {
        // Milliseconds left before the stored deadline, never below zero. For example, ends=5000
        // and now=6000 give 0. A missing "ends" key counts as 0, which also gives 0.
        return Math.max(0, prefs.getLong("ends", 0) - now());
    }

    /**
     * Turning on saves the current window brightness and forces full brightness, but only when no
     * flash is active and the window has focus. Turning off puts back the saved value and clears
     * it.
     */
    private void setFlashBrightness(boolean on) {
        WindowManager.LayoutParams attributes = getWindow().getAttributes();
        if (on) {
            if (priorFlashBrightness != null || !hasWindowFocus()) return;
            priorFlashBrightness = attributes.screenBrightness;
            attributes.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
        } else {
            if (priorFlashBrightness == null) return;
            attributes.screenBrightness = priorFlashBrightness;
            priorFlashBrightness = null;
        }
        getWindow().setAttributes(attributes);
    }
    public void usageOutcome(String event, String outcome) {
        // Reports an event outcome to the page's usage function, if the page defines one.
        script("window.usage && usage(" + JSONObject.quote(event) +
                ",{outcome:" + JSONObject.quote(outcome) + "})");
    }

    /**
     * Runs on the saves thread. The MediaStore row is inserted with IS_PENDING=1, the decoded
     * base64 bytes are written, and then the flag is cleared to publish the file. Any failure
     * deletes the row. A callback above 0 is answered through mediaSaved, and 0 means no answer is
     * expected.
     */
    private void writeMedia(String kind, String data, int callback) {
        Uri pending = null;
        try {
            boolean video = kind.startsWith("video");
            // Takes the extension from the MIME subtype, so "video/mp4" gives "mp4" and
            // "image/jpeg" gives "jpeg".
            String extension = kind.substring(kind.indexOf('/') + 1);
            ContentValues record = new ContentValues();
            record.put(MediaStore.MediaColumns.DISPLAY_NAME,
                    "Pocket-Poise-" + UUID.randomUUID() + "." + extension);
            record.put(MediaStore.MediaColumns.MIME_TYPE, kind);
            record.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    (video ? Environment.DIRECTORY_MOVIES :
                            Environment.DIRECTORY_PICTURES) + "/Pocket Poise");
            record.put(MediaStore.MediaColumns.IS_PENDING, 1);
            Uri collection = video
                    ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            pending = getContentResolver().insert(collection, record);
            // A null insert result is treated like any other failure, so the catch below runs.
            if (pending == null) throw new IOException();
            try (OutputStream output = getContentResolver()
                    .openOutputStream(pending)) {
                output.write(Base64.decode(data, Base64.DEFAULT));
            }
            record.clear();
            record.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // An update that changes no rows means the file was not published, so it is treated as
            // a failure and the row is removed.
            if (getContentResolver().update(pending, record, null, null) < 1) {
                throw new IOException("Media publish failed");
            }
            message("Saved to " + (video
                    ? Environment.DIRECTORY_MOVIES
                    : Environment.DIRECTORY_PICTURES) + "/Pocket Poise");
            if (callback > 0) script("window.mediaSaved && mediaSaved(" +
                    callback + ",true)");
        } catch (Exception cannot) {
            if (pending != null) {
                getContentResolver().delete(pending, null, null);
            }
            message("Could not save. Check available storage and try again.");
            if (callback > 0) script("window.mediaSaved && mediaSaved(" +
                    callback + ",false)");
        }
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions,
                                                     int[] grants) {
        super.onRequestPermissionsResult(code, permissions, grants);
        // An empty grants array, as from a cancelled dialog, counts as a denial. Request code 1 is
        // the camera and code 2 is the microphone.
        boolean granted = grants.length > 0 &&
                grants[0] == PackageManager.PERMISSION_GRANTED;
        if (code == 1 && camera != null) {
            if (granted) camera.grant(new String[]{
                    PermissionRequest.RESOURCE_VIDEO_CAPTURE});
            else camera.deny();
            camera = null;
        }
        if (code == 2) {
            if (granted) beginVoice();
            else message("Microphone permission is needed for voice steps.");
        }
    }

    /**
     * Needs the on-device recognizer from API 31. Any previous recognizer is destroyed first so
     * only one exists. The listening flag keeps the restart loop going until stopVoice clears it.
     */
    private void beginVoice() {
        if (Build.VERSION.SDK_INT < 31 ||
                !SpeechRecognizer.isOnDeviceRecognitionAvailable(this)) {
            message("Offline voice commands are unavailable on this phone. Use Next and Back.");
            return;
        }
        stopVoice();
        speech = SpeechRecognizer.createOnDeviceSpeechRecognizer(this);
        listening = true;
        speech.setRecognitionListener(new RecognitionListener() {
            public void onResults(Bundle r) {
                // Only the top hypothesis is sent to the page's voiceCommand, and listening starts
                // again after every result.
                ArrayList<String> found = r.getStringArrayList(
                        SpeechRecognizer.RESULTS_RECOGNITION);
                if (found != null && !found.isEmpty()) {
                    script("voiceCommand(" +
                            JSONObject.quote(found.get(0)) + ")");
                }
                restart();
            }
            public void onError(int error) {
                // No-match and speech-timeout errors are expected during silence, so listening
                // resumes. Any other error ends voice control.
                if (error == SpeechRecognizer.ERROR_NO_MATCH ||
                        error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT) {
                    restart();
                } else {
                    stopVoice();
                    message("Voice stopped. Check the offline English speech model.");
                }
            }
            public void onBeginningOfSpeech() {}
            public void onBufferReceived(byte[] b) {}
            public void onEndOfSpeech() {}
            public void onEvent(int t, Bundle b) {}
            public void onPartialResults(Bundle b) {}
            public void onReadyForSpeech(Bundle b) {}
            public void onRmsChanged(float r) {}
        });
        script("voiceState(true)");
        listen();
    }
    private void restart() {
        // Waits 400 ms on the main thread through the WebView's handler. listening is checked when
        // the delay ends, so a stopVoice call in the meantime cancels the restart.
        web.postDelayed(() -> { if (listening) listen(); }, 400);
    }
    /**
     * Needs speech to be set, as it is by beginVoice. Asks for free-form recognition in US
     * English.
     */
    private void listen() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
        speech.startListening(intent);
    }
    /**
     * Can run when no recognizer exists; even then it tells the page that voice is off.
     */
    private void stopVoice() {
        listening = false;
        if (speech != null) {
            speech.destroy();
            speech = null;
        }
        script("window.voiceState && voiceState(false)");
    }

    @Override public void onBackPressed() { handleBack(); }
    private void handleBack() {
        // The page's goBack returns true when it handled the step itself. Any other result,
        // including null when goBack is missing, finishes the activity.
        web.evaluateJavascript("window.goBack && goBack()", result -> {
            if (!"true".equals(result)) finish();
        });
    }
    @Override protected void onResume() {
        // Reconnects the edition, queues an upload if one is due, and tells the page to resume its
        // camera view.
        super.onResume(); if (edition != null) edition.connect();
        shareSoon();
        if (web != null) script("window.resumeMirror && resumeMirror()");
    }
    @Override protected void onPause() {
        // Puts back the screen brightness, stops voice, and suspends the page before the activity
        // leaves the foreground.
        setFlashBrightness(false); stopVoice();
        script("window.suspendMirror && suspendMirror()");
        shareSoon();
        super.onPause();
    }
    @Override protected void onDestroy() {
        // Closing is queued on the tracking thread, so it runs after any frame already queued.
        // shutdown lets queued tasks finish, and their script calls are skipped once the activity
        // is destroyed.
        tracking.execute(() -> {
            if (faceDetector != null) faceDetector.close();
            if (hairMask != null) hairMask.close();
        });
        tracking.shutdown();
        network.shutdown();
        edition.close(); cameraSounds.release();
        if (tts != null) tts.shutdown();
        saves.shutdown(); web.destroy();
        super.onDestroy();
    }

    /**
     * The page calls these methods on a WebView background thread, so anything that touches views,
     * intents or sounds is posted with runOnUiThread.
     */
    public class Bridge {
        @JavascriptInterface public String version() { return appVersion(); }
        @JavascriptInterface public long versionCode() { return appCode(); }
        /**
         * Returns 0 until the page has stored a version code.
         */
        @JavascriptInterface public long lastSeenVersionCode() {
            return prefs.getLong("lastSeenVersionCode", 0);
        }
        @JavascriptInterface public void setLastSeenVersionCode(long value) {
            prefs.edit().putLong("lastSeenVersionCode", value).apply();
        }
        @JavascriptInterface public int termsVersion() {
            return getSharedPreferences("siggysoft_terms", MODE_PRIVATE)
                    .getInt("acceptedTermsVersion", 0);
        }
        /**
         * The acceptance time in seconds, keeping fractions. For example, 1500 ms gives 1.5, and 0
         * means the terms were never accepted.
         */
        @JavascriptInterface public double termsAcceptedAt() {
            return getSharedPreferences("siggysoft_terms", MODE_PRIVATE)
                    .getLong("acceptedTermsAt", 0) / 1000.0;
        }
        /**
         * commit stores the version and time before the call returns, so an immediate termsVersion
         * read sees the new values.
         */
        @JavascriptInterface public void acceptTerms(int version) {
            getSharedPreferences("siggysoft_terms", MODE_PRIVATE).edit()
                    .putInt("acceptedTermsVersion", version)
                    .putLong("acceptedTermsAt", System.currentTimeMillis()).commit();
        }
        @JavascriptInterface public void closeApp() { runOnUiThread(MirrorActivity.this::finishAffinity); }
        /**
         * Ignores the entry when sharing is off, the JSON is null, the text is over 12,000
         * characters, or the text fails to parse. synchronized keeps overlapping page calls from
         * adding to share at the same moment.
         */
        @JavascriptInterface public synchronized void logUsage(String json) {
            if (!sharing() || json == null || json.length() > 12_000) return;
            try { share.add(new JSONObject(json)); } catch (Exception malformed) {}
        }
        /**
         * Returns one of four states. "unset" means the user has never chosen.
         */
        @JavascriptInterface public String usageSharing() {
            if (minor()) return "unavailable";
            if (!prefs.contains("usageShare")) return "unset";
            return prefs.getBoolean("usageShare", false) ? "on" : "off";
        }
        /**
         * Minors cannot change the setting. Turning sharing off clears queued data, and turning it
         * on queues an upload.
         */
        @JavascriptInterface public void setUsageSharing(boolean on) {
            if (minor()) return;
            prefs.edit().putBoolean("usageShare", on).commit();
            if (on) shareSoon(); else share.clear();
        }
        @JavascriptInterface public String feedbackHost() { return siggy.host(); }
        @JavascriptInterface public String deviceDetails() {
            // Remembers exactly what was displayed, so a later report with details attached sends
            // the same text.
            shownDetails = phoneDetails();
            return shownDetails;
        }
        /**
         * The edition state is "unlocked" when owned, "peek" while preview time remains, and
         * "locked" otherwise.
         */
        private String phoneDetails() {
            try {
                return new JSONObject()
                        .put("Phone", Build.MANUFACTURER + " " + Build.MODEL)
                        .put("Android", Build.VERSION.RELEASE + " (API " +
                                Build.VERSION.SDK_INT + ")")
                        .put("Pocket Poise", appVersion() + " (" + appCode() + ")")
                        .put("Dressing Room", edition.owned() ? "unlocked"
                                : remaining() > 0 ? "peek" : "locked")
                        .toString();
            } catch (Exception never) {
                return "{}";
            }
        }
        /**
         * Ignores JSON over 60,000 characters and any call after shutdown. The kind is normalized,
         * so "idea" becomes "feature" and any unknown kind such as "spam" becomes "other". Email
         * is dropped for minors, and allowContact can only be true when an email is present.
         */
        @JavascriptInterface public void sendFeedback(String json) {
            if (json == null || json.length() > 60_000 || network.isShutdown()) return;
            network.execute(() -> {
                boolean ok = false; String ticket = "", url = "", msg;
                try {
                    JSONObject in = new JSONObject(json), out = new JSONObject();
                    String kind = in.optString("kind", "bug");
                    if (kind.equals("idea")) kind = "feature";
                    if (!Arrays.asList("bug", "feature", "question", "praise").contains(kind)) kind = "other";
                    out.put("kind", kind)
                       .put("title", in.optString("title", "").trim())
                       .put("body", in.optString("body", "").trim());
                    String email = minor() ? "" : in.optString("email", "").trim();
                    if (!email.isEmpty()) out.put("email", email);
                    out.put("allowContact", !email.isEmpty() && in.optBoolean("allowContact", false));
                    out.put("program", SiggySoftClient.PROGRAM).put("programId", SiggySoftClient.PROGRAM_ID)
                       .put("version", appVersion()).put("build", Long.toString(appCode()));
                    // Uses shownDetails when it exists, so the details match what the user saw.
                    // Otherwise they are built fresh.
                    if (in.optBoolean("includeDetails", false))
                        out.put("system", new JSONObject(shownDetails != null ? shownDetails : phoneDetails()));
                    // A resend of the same report keeps its original time stamp.
                    if (!json.equals(sentReport)) {
                        sentReport = json; sentTime = new SimpleDateFormat(
                                "yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(new Date());
                    }
                    // outboxAttempt is always 0 here.
                    out.put("clientTime", sentTime).put("outboxAttempt", 0);
                    SiggySoftClient.Reply reply = siggy.signed("submit",
                            out.toString().getBytes(StandardCharsets.UTF_8));
                    // Only a 201 reply with a JSON body counts as success. sentReport is then
                    // emptied, so sending the same text again later gets a new time stamp.
                    if (reply.code == 201 && reply.json != null) {
                        ok = true; sentReport = ""; ticket = reply.json.optString("ticket");
                        url = reply.json.optString("statusUrl"); msg = "";
                    } else {
                        // Uses the server's message when the reply is JSON with an error. Code 0
                        // means the phone was not accepted, and any other code is shown as an HTTP
                        // status.
                        msg = reply.json != null && !reply.error().isEmpty()
                                ? reply.json.optString("message", "feedback.example refused the report (" + reply.error() + ").")
                                : reply.code == 0 ? "feedback.example did not accept this phone. Try again later."
                                : "feedback.example did not answer (HTTP " + reply.code + "). Try again later.";
                    }
                } catch (IOException unreachable) {
                    msg = "Could not reach feedback.example. Check the internet connection and tap Send again.";
                } catch (Exception error) { msg = "The report could not be prepared."; }
                // This runs on every path after the task starts, so the page always gets exactly
                // one feedbackResult for each accepted call.
                script("window.feedbackResult&&feedbackResult(" + ok + "," + JSONObject.quote(ticket) + "," +
                        JSONObject.quote(url) + "," + JSONObject.quote(msg) + ")");
            });
        }
        @JavascriptInterface public void requestTickets() {
            // compareAndSet admits only one fetch at a time. The flag is reset in finally on every
            // path, including a null reply, which returns without calling the page.
            if (network.isShutdown() || !askingTickets.compareAndSet(false, true)) return;
            network.execute(() -> {
                boolean ok = false; String json = "[]";
                try {
                    SiggySoftClient.Reply reply = siggy.mine();
                    if (reply == null) return;
                    // ok is true only for a 200 reply whose JSON holds an "items" array. Otherwise
                    // the page receives false and "[]".
                    JSONArray items = reply.code == 200 && reply.json != null ? reply.json.optJSONArray("items") : null;
                    ok = items != null; json = items != null ? items.toString() : "[]";
                } catch (IOException unavailable) {
                } finally { askingTickets.set(false); }
                script("window.ticketsResult&&ticketsResult(" + ok + "," + JSONObject.quote(json) + ")");
            });
        }
        @JavascriptInterface public void openStatusPage(String url) {
            if (url == null || !url.startsWith("https://" + siggy.host() + "/")) return;
            runOnUiThread(() -> {
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
                catch (Exception missing) { message("A browser is needed to open the report page."); }
            });
        }
        @JavascriptInterface public void memorial() {
            // Opens a fixed web page. Only a missing browser is caught, and it is reported to the
            // page.
            runOnUiThread(() -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://memorial.example/obituary")));
                } catch (ActivityNotFoundException none) {
                    message("No browser is available.");
                }
            });
        }
        @JavascriptInterface public boolean owned() { return edition.owned(); }
        @JavascriptInterface public String label() { return edition.label(); }
        @JavascriptInterface public String price() { return edition.price(); }
        @JavascriptInterface public String privacyUrl() {
            return getString(R.string.privacy_policy_url);
        }
        @JavascriptInterface public String supportEmail() {
            return getString(R.string.support_email);
        }
        @JavascriptInterface public void openPrivacy() {
            String link = getString(R.string.privacy_policy_url);
            if (!link.startsWith("https://")) return;
            runOnUiThread(() -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                } catch (Exception noBrowser) {
                    message("A browser is needed to open the privacy policy.");
                }
            });
        }
        @JavascriptInterface public void contactSupport() {
            String support = getString(R.string.support_email);
            // Does nothing when no support address is configured. When no mail app can open
            // mailto, the address is shown to the user instead.
            if (support.isEmpty()) return;
            runOnUiThread(() -> {
                try {
                    startActivity(new Intent(Intent.ACTION_SENDTO,
                            Uri.fromParts("mailto", support, null)));
                } catch (Exception noMailApp) {
                    message("Contact: " + support);
                }
            });
        }
        /**
         * Milliseconds of preview left, never below zero.
         */
        @JavascriptInterface public long left() { return remaining(); }
        @JavascriptInterface public boolean unused() {
            // True until peek has stored a deadline.
            return !prefs.contains("ends");
        }
        @JavascriptInterface public synchronized void peek() {
            // Starts a one-time 72-hour preview, so ends = now + 259,200,000 ms. Later calls have
            // no effect because "ends" then exists. commit makes unused() false right away.
            if (unused()) prefs.edit().putLong(
                    "ends", now() + 72L * 60 * 60 * 1000).commit();
        }
        @JavascriptInterface public void read(String text) {
            runOnUiThread(() -> {
                // QUEUE_FLUSH cuts off any speech in progress. Until the engine is ready, the user
                // gets a notice instead.
                if (ttsReady) tts.speak(text, TextToSpeech.QUEUE_FLUSH,
                        null, "guide");
                else message("Speech output unavailable on this phone.");
            });
        }
        @JavascriptInterface public void recordingFinished() {
            runOnUiThread(() -> cameraSounds.play(completeSound,
                    0.7f, 0.7f, 1, 0, 1f));
        }
        @JavascriptInterface public void voiceSettings() {
            // Voice input and speech output are stopped before leaving the app. The text-to-speech
            // settings screen is tried first, then general Settings, then a hint.
            runOnUiThread(() -> {
                stopVoice();
                if (tts != null) tts.stop();
                try {
                    startActivity(new Intent("com.android.settings.TTS_SETTINGS"));
                } catch (ActivityNotFoundException missingTtsSettings) {
                    try {
                        startActivity(new Intent(Settings.ACTION_SETTINGS));
                    } catch (ActivityNotFoundException stillMissing) {
                        message("Open your phone Settings and search for Text-to-speech.");
                    }
                }
            });
        }
        @JavascriptInterface public void countTick() {
            // Each sound plays once at a fixed volume on both channels. The count tick is quieter
            // than the shutter.
            runOnUiThread(() -> cameraSounds.play(countSound,
                    0.65f, 0.65f, 1, 0, 1f));
        }
        @JavascriptInterface public void shutter() {
            runOnUiThread(() -> cameraSounds.play(shutterSound,
                    0.8f, 0.8f, 1, 0, 1f));
        }
        @JavascriptInterface public void stopReading() {
            runOnUiThread(() -> { if (tts != null) tts.stop(); });
        }
        @JavascriptInterface public void restore() {
            runOnUiThread(() -> edition.restore(true));
        }
        @JavascriptInterface public void buy() {
            runOnUiThread(edition::buy);
        }
        /**
         * Turning off always stops voice. Turning on starts at once if the microphone is allowed.
         * Otherwise it asks with request code 2, and onRequestPermissionsResult then finishes the
         * request.
         */
        @JavascriptInterface public void voice(boolean on) {
            runOnUiThread(() -> {
                if (!on) { stopVoice(); return; }
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) beginVoice();
                else requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 2);
            });
        }
        @JavascriptInterface public void sharePhoto(String data) {
            // On the saves thread, prunes cached shares older than 24 hours, writes the decoded
            // JPEG under a random name, and opens a share chooser. Success or failure is reported
            // through usageOutcome and a notice.
            saves.execute(() -> {
                try {
                    File shared = new File(getCacheDir(), "shared-photos");
                    if (!shared.isDirectory() && !shared.mkdirs()) throw new IOException("Photo cache unavailable");
                    File[] old = shared.listFiles();
                    if (old != null) for (File f : old) {
                        if (f.isFile() && System.currentTimeMillis() - f.lastModified() > 24L * 60 * 60 * 1000) {
                            f.delete();
                        }
                    }
                    File output = new File(shared, UUID.randomUUID() + ".jpg");
                    try (OutputStream stream = new FileOutputStream(output)) {
                        stream.write(Base64.decode(data, Base64.DEFAULT));
                    }
                    // The content URI carries only the file name, under the package's ".photos"
                    // authority.
                    Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                            .authority(getPackageName() + ".photos")
                            .appendPath(output.getName()).build();
                    runOnUiThread(() -> {
                        try {
                            Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                                    .putExtra(Intent.EXTRA_STREAM, uri);
                            // The URI goes in ClipData as well as EXTRA_STREAM, so the read-grant
                            // flag covers it for the app the user picks.
                            send.setClipData(ClipData.newUri(getContentResolver(),
                                    "Pocket Poise Photo", uri));
                            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(Intent.createChooser(send, "Share Photo"));
                            usageOutcome("photo_share_opened", "chooser_opened");
                        } catch (Exception missing) {
                            usageOutcome("photo_share_failed", "unavailable");
                            message("No photo sharing app is available.");
                        }
                    });
                } catch (Exception error) {
                    usageOutcome("photo_share_failed", "prepare_failed");
                    message("Could not prepare the photo for sharing.");
                }
            });
        }
        @JavascriptInterface public void saveMedia(String kind, String data, int callback) {
            // Only these four MIME types are accepted. Any other type gets an immediate false
            // through mediaSaved without touching storage.
            if (!Arrays.asList("image/jpeg", "image/gif", "video/webm", "video/mp4").contains(kind)) {
                script("window.mediaSaved && mediaSaved(" + callback + ",false)"); return;
            }
            saves.execute(() -> writeMedia(kind, data, callback));
        }
        @JavascriptInterface public void save(String kind, String data) {
            // Same type check as saveMedia. Callback 0 tells writeMedia not to answer the page.
            if (!Arrays.asList("image/jpeg", "image/gif", "video/webm", "video/mp4").contains(kind)) return;
            saves.execute(() -> writeMedia(kind, data, 0));
        }
        // Reports the largest face as a flat array of positions normalized to the photo size.
        @JavascriptInterface public void locateFace(int requestId, String data) {
            // Base64 longer than 600,000 characters, or a call after shutdown, is dropped without
            // a reply. Slots 0–3 hold the box center and size as fractions of the photo. Slot 4
            // holds the head roll, or the eye-line angle when both eyes are found. Unset slots
            // come out as null in the JSON.
            if (data.length() > 600_000 || tracking.isShutdown()) return;
            tracking.execute(() -> {
                Bitmap bitmap = null; String result = "null";
                try {
                    byte[] encoded = Base64.decode(data, Base64.DEFAULT);
                    bitmap = BitmapFactory.decodeByteArray(encoded, 0, encoded.length);
                    // The detector is built once, on the tracking thread, in accurate mode with
                    // every landmark and contour, and then reused.
                    if (faceDetector == null) faceDetector = FaceDetection.getClient(
                            new FaceDetectorOptions.Builder()
                                    .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
                                    .setContourMode(FaceDetectorOptions.CONTOUR_MODE_ALL)
                                    .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
                                    .build());
                    Face largest = null;
                    // Tasks.await blocks the tracking thread until detection finishes. The largest
                    // face by box area wins, and the first one wins a tie. For example,
                    // 100×120=12000 beats 90×90=8100.
                    for (Face found : Tasks.await(faceDetector.process(
                            InputImage.fromBitmap(bitmap, 0)))) {
                        Rect box = found.getBoundingBox();
                        if (largest == null ||
                                box.width() * box.height() > largest.getBoundingBox()
                                        .width() * largest.getBoundingBox().height()) largest = found;
                    }
                    if (largest != null) {
                        Rect box = largest.getBoundingBox();
                        JSONArray observed = new JSONArray()
                                .put(box.exactCenterX() / bitmap.getWidth())
                                .put(box.exactCenterY() / bitmap.getHeight())
                                .put((double) box.width() / bitmap.getWidth())
                                .put((double) box.height() / bitmap.getHeight())
                                .put(largest.getHeadEulerAngleZ());
                        FaceLandmark left = largest.getLandmark(FaceLandmark.LEFT_EYE);
                        FaceLandmark right = largest.getLandmark(FaceLandmark.RIGHT_EYE);
                        if (left != null && right != null) {
                            PointF a = left.getPosition(), b = right.getPosition();
                            // Rise over run from the leftmost eye to the rightmost one, in
                            // degrees. For example, eyes at (100,200) and (200,210) give
                            // atan2(10,100) ≈ 5.71°.
                            observed.put(4, Math.toDegrees(Math.atan2(a.x < b.x
                                    ? b.y - a.y : a.y - b.y, Math.abs(b.x - a.x))));
                            // Slots 5 and 6 hold the eye midpoint and slot 7 the distance between
                            // the eyes, all divided by the photo size. With width 400 and the eyes
                            // above, the midpoint x is 150/400 = 0.375 and the distance is about
                            // 100.5/400 ≈ 0.251.
                            observed.put(5, (a.x + b.x) / (bitmap.getWidth() * 2))
                                    .put(6, (a.y + b.y) / (bitmap.getHeight() * 2))
                                    .put(7, Math.hypot(a.x - b.x, a.y - b.y) / bitmap.getWidth());
                        }
                        FaceLandmark mouthLeft = largest.getLandmark(FaceLandmark.MOUTH_LEFT);
                        FaceLandmark mouthRight = largest.getLandmark(FaceLandmark.MOUTH_RIGHT);
                        if (mouthLeft != null && mouthRight != null) {
                            PointF a = mouthLeft.getPosition(), b = mouthRight.getPosition();
                            // Slots 8 and 9 hold the mouth center and slot 23 the mouth width. If
                            // either mouth corner is missing, the bottom of the mouth fills 8 and
                            // 9 and slot 23 stays null.
                            observed.put(8, (a.x + b.x) / (bitmap.getWidth() * 2))
                                    .put(9, (a.y + b.y) / (bitmap.getHeight() * 2));
                            observed.put(23, Math.hypot(a.x - b.x, a.y - b.y) / bitmap.getWidth());
                        } else {
                            FaceLandmark mouthBottom = largest.getLandmark(FaceLandmark.MOUTH_BOTTOM);
                            if (mouthBottom != null) {
                                observed.put(8, (double) mouthBottom.getPosition().x / bitmap.getWidth())
                                        .put(9, (double) mouthBottom.getPosition().y / bitmap.getHeight());
                            }
                        }
                        // Slot 10 holds the yaw (Y angle) and slot 11 the pitch (X angle).
                        observed.put(10, largest.getHeadEulerAngleY());
                        observed.put(11, largest.getHeadEulerAngleX());
                        int[] guides = {FaceLandmark.NOSE_BASE, FaceLandmark.LEFT_EAR,
                                FaceLandmark.RIGHT_EAR};
                        // Slots 12–17 hold x,y pairs for the nose base, left ear and right ear, in
                        // that order, or null when a point is missing. For example, g=1 (left ear)
                        // fills slots 14 and 15.
                        for (int g = 0; g < guides.length; g++) {
                            FaceLandmark point = largest.getLandmark(guides[g]);
                            observed.put(12 + g * 2, point == null ? JSONObject.NULL
                                    : (double) point.getPosition().x / bitmap.getWidth());
                            observed.put(13 + g * 2, point == null ? JSONObject.NULL
                                    : (double) point.getPosition().y / bitmap.getHeight());
                        }
                        // Slot 18 always keeps the head roll, even when slot 4 was replaced. Slots
                        // 19–22 hold the left and right eye positions, or null.
                        observed.put(18, largest.getHeadEulerAngleZ());
                        observed.put(19, left == null ? JSONObject.NULL : (double) left.getPosition().x / bitmap.getWidth());
                        observed.put(20, left == null ? JSONObject.NULL : (double) left.getPosition().y / bitmap.getHeight());
                        observed.put(21, right == null ? JSONObject.NULL : (double) right.getPosition().x / bitmap.getWidth());
                        observed.put(22, right == null ? JSONObject.NULL : (double) right.getPosition().y / bitmap.getHeight());
                        FaceContour oval = largest.getContour(FaceContour.FACE);
                        double angle = Math.toRadians(largest.getHeadEulerAngleZ());
                        // The chin is the oval point furthest down along the tilted head's axis.
                        PointF chin = null;
                        if (oval != null) {
                            double lowest = -Double.MAX_VALUE;
                            for (PointF point : oval.getPoints()) {
                                // Projects each oval point onto the head's downward axis. When
                                // angle=0, below is y − centerY, so the point lowest on screen
                                // wins. Because lowest starts at −MAX_VALUE, the first point is
                                // always taken.
                                double below = (point.x - box.exactCenterX()) * Math.sin(angle) +
                                        (point.y - box.exactCenterY()) * Math.cos(angle);
                                if (below > lowest) { lowest = below; chin = point; }
                            }
                        }
                        observed.put(24, chin == null ? JSONObject.NULL : (double) chin.x / bitmap.getWidth());
                        observed.put(25, chin == null ? JSONObject.NULL : (double) chin.y / bitmap.getHeight());
                        // Slots 26–28 hold the face outline, the top of the upper lip and the
                        // bottom of the lower lip as [x,y] fraction pairs. A missing contour gives
                        // an empty array.
                        int[] contours = {FaceContour.FACE, FaceContour.UPPER_LIP_TOP, FaceContour.LOWER_LIP_BOTTOM};
                        for (int p = 0; p < contours.length; p++) {
                            JSONArray polygon = new JSONArray();
                            FaceContour contour = largest.getContour(contours[p]);
                            if (contour != null) for (PointF point : contour.getPoints()) {
                                polygon.put(new JSONArray().put((double) point.x / bitmap.getWidth())
                                        .put((double) point.y / bitmap.getHeight()));
                            }
                            observed.put(26 + p, polygon);
                        }
                        result = observed.toString();
                    }
                } catch (Exception unavailable) {
                }
                finally { if (bitmap != null) bitmap.recycle(); }
                // Every accepted request gets one faceLocated reply, matched by requestId. The
                // result is spliced in as raw JSON.
                script("window.faceLocated && faceLocated(" + requestId + "," + result + ")");
            });
        }
        @JavascriptInterface public void segmentHair(int requestId, String data) {
            // Same size limit as locateFace. A photo that cannot be decoded is logged and answered
            // with null.
            if (data.length() > 600_000 || tracking.isShutdown()) return;
            tracking.execute(() -> {
                Bitmap bitmap = null; String result = "null";
                try {
                    byte[] encoded = Base64.decode(data, Base64.DEFAULT);
                    bitmap = BitmapFactory.decodeByteArray(encoded, 0, encoded.length);
                    if (bitmap == null) throw new IOException("Missing photo");
                    // HairMask is built from the assets on first use, on the tracking thread, and
                    // reused. Its string result is spliced into the page call as a JavaScript
                    // expression.
                    if (hairMask == null) hairMask = new HairMask(getAssets());
                    result = hairMask.run(bitmap);
                } catch (Exception unavailable) {
                    Log.w("BriteZo", "Hair cleanup unavailable", unavailable);
                } finally { if (bitmap != null) bitmap.recycle(); }
                script("window.hairSegmented&&hairSegmented(" + requestId + "," + result + ")");
            });
        }
        @JavascriptInterface public void screenFlash(boolean on) {
            // Brightness changes touch the window, so they are posted to the UI thread.
            runOnUiThread(() -> setFlashBrightness(on));
        }
    }
}
