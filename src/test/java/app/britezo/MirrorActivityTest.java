/*
 * Drives MirrorActivity through its page bridge and WebView clients under Robolectric, and checks
 * what reaches the page and the system. Effects on the page are seen as scripts that PageShadow
 * records and script() waits for; effects on the system as started intents, permission requests,
 * media store rows, played sounds, window brightness and text-to-speech state. Permission dialogs
 * are answered with Start.answerPermissions, and page loads go through the WebView client with
 * Start.request. Billing and the one-time peek are checked through Edition, the bridge and the
 * "access" preferences.
 */
package app.britezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.util.Base64;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

public class MirrorActivityTest extends AppTest {
    /**
     * Asks the activity's WebView client to serve a GET for the URL, the way the page's own loads
     * reach it.
     */
    WebResourceResponse fetch(String url) {
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, Start.request(Uri.parse(url)));
    }

    /**
     * The start page is loaded from the asset origin and served byte for byte from the assets
     * folder; an unknown asset and any other host both get 404.
     */
    @Test public void opensTheMirrorPageFromTheAssets() throws Exception {
        assertEquals(ORIGIN + "/index.html", shadowOf(web).getLastLoadedUrl());
        WebResourceResponse page = fetch(ORIGIN + "/index.html");
        assertEquals("text/html", page.getMimeType());
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/index.html")), StandardCharsets.UTF_8),
            new String(page.getData().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(404, fetch(ORIGIN + "/missing.js").getStatusCode());
        assertEquals(404, fetch("https://elsewhere.example/index.html").getStatusCode());
    }

    /**
     * A page permission request that appends granted or denied to answers, so the order of
     * outcomes can be compared at the end.
     */
    PermissionRequest cameraRequest(String origin, String resource, List<String> answers) {
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[] {resource}; }
            public void grant(String[] resources) { answers.add("granted"); }
            public void deny() { answers.add("denied"); }
        };
    }

    /**
     * The first request, from the origin with a trailing slash, makes the activity ask Android
     * with request code 1, and refusing denies the page. Granting on the second request grants it;
     * once Android holds the permission the third is granted at once. Another origin, or audio
     * capture, is denied.
     */
    @Test public void grantsTheCameraToThePageOnly() {
        List<String> answers = new ArrayList<>();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        chrome.onPermissionRequest(cameraRequest(ORIGIN + "/", PermissionRequest.RESOURCE_VIDEO_CAPTURE, answers));
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        Start.answerPermissions(activity, false);
        chrome.onPermissionRequest(cameraRequest(ORIGIN, PermissionRequest.RESOURCE_VIDEO_CAPTURE, answers));
        Start.answerPermissions(activity, true);
        chrome.onPermissionRequest(cameraRequest(ORIGIN, PermissionRequest.RESOURCE_VIDEO_CAPTURE, answers));
        chrome.onPermissionRequest(cameraRequest("https://elsewhere.example", PermissionRequest.RESOURCE_VIDEO_CAPTURE, answers));
        chrome.onPermissionRequest(cameraRequest(ORIGIN, PermissionRequest.RESOURCE_AUDIO_CAPTURE, answers));
        assertEquals(Arrays.asList("denied", "granted", "granted", "denied", "denied"), answers);
    }

    /**
     * The bytes start with the JPEG marker. The page gets mediaSaved with its id 7 and true plus a
     * notice, and the media store row lies in the app's Pictures subfolder with exactly these
     * bytes; a text/plain type answers false for id 8.
     */
    @Test public void savesAPhotoToPictures() throws Exception {
        byte[] photo = {(byte) 0xff, (byte) 0xd8, 1, 2, 3};
        phone.saveMedia("image/jpeg", Base64.encodeToString(photo, Base64.NO_WRAP), 7);
        assertEquals("window.mediaSaved && mediaSaved(7,true)", script("window.mediaSaved"));
        assertTrue(PageShadow.scripts.contains("window.notice && notice(\"Saved to Pictures\\/Pocket Poise\")"));
        ContentResolver media = activity.getContentResolver();
        try (Cursor saved = media.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                 new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
            assertTrue(saved.moveToFirst());
            assertEquals("Pictures/Pocket Poise", saved.getString(1));
            Uri entry = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, saved.getLong(0));
            assertArrayEquals(photo, media.openInputStream(entry).readAllBytes());
        }
        phone.saveMedia("text/plain", "AAAA", 8);
        assertEquals("window.mediaSaved && mediaSaved(8,false)", script("window.mediaSaved && mediaSaved(8"));
    }

    /**
     * A share file backdated 25 hours is gone once another activity has been set up. Sharing opens
     * a chooser wrapping ACTION_SEND whose stream is a content URI named by a random UUID;
     * querying it gives a display name and the byte count, and reading it gives the bytes. An
     * unknown name returns no rows, and writing or deleting through the resolver is refused.
     */
    @Test public void sharesAPhotoThroughItsProvider() throws Exception {
        File old = new File(activity.getCacheDir(), "shared-photos/" + UUID.randomUUID() + ".jpg");
        assertTrue(old.getParentFile().mkdirs() && old.createNewFile());
        old.setLastModified(System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        Robolectric.buildActivity(MirrorActivity.class).setup();
        assertFalse(old.exists());
        byte[] photo = {(byte) 0xff, (byte) 0xd8, 9, 8, 7};
        phone.sharePhoto(Base64.encodeToString(photo, Base64.NO_WRAP));
        script("window.usage && usage(\"photo_share_opened\"");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertTrue(shared.toString().matches("content://app\\.britezo\\.photos/[0-9a-f-]{36}\\.jpg"));
        ContentResolver resolver = activity.getContentResolver();
        try (Cursor about = resolver.query(shared, null, null, null, null)) {
            assertTrue(about.moveToFirst());
            assertEquals("Pocket-Poise-Photo.jpg", about.getString(about.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(photo.length, about.getLong(about.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertArrayEquals(photo, resolver.openInputStream(shared).readAllBytes());
        try (Cursor other = resolver.query(Uri.parse("content://app.britezo.photos/secret.jpg"), null, null, null, null)) {
            assertEquals(0, other.getCount());
        }
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(shared));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(shared, null, null));
    }

    /**
     * cameraSounds is read by reflection; each of the three bridge calls is expected to have
     * played its own raw resource.
     */
    @Test public void playsTheCameraSounds() {
        SoundPool sounds = ReflectionHelpers.getField(activity, "cameraSounds");
        phone.countTick();
        phone.shutter();
        phone.recordingFinished();
        for (int sound : new int[] {R.raw.count_tick, R.raw.shutter_click, R.raw.replay_complete}) {
            assertTrue(shadowOf(sounds).wasResourcePlayed(sound));
        }
    }

    /**
     * Focus is given first; a flash sets the full brightness override, ending it restores the
     * earlier value, and pausing during a flash restores it as well.
     */
    @Test public void flashesTheScreenAndRestoresItsBrightness() {
        controller.windowFocusChanged(true);
        float prior = activity.getWindow().getAttributes().screenBrightness;
        phone.screenFlash(true);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, activity.getWindow().getAttributes().screenBrightness, 0);
        phone.screenFlash(false);
        assertEquals(prior, activity.getWindow().getAttributes().screenBrightness, 0);
        phone.screenFlash(true);
        controller.pause();
        assertEquals(prior, activity.getWindow().getAttributes().screenBrightness, 0);
    }

    /**
     * A 200 by 160 blue JPEG, with a skin-coloured oval for a face when asked, sent as Base64 the
     * way the page sends photos.
     */
    static String jpeg(boolean face) {
        Bitmap photo = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(30, 60, 200));
        Paint skin = new Paint();
        skin.setColor(Color.rgb(230, 190, 160));
        if (face) new Canvas(photo).drawOval(60, 32, 140, 128, skin);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 95, output);
        return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * faceLocated gets the request id, then a JSON array whose first four values are centre x,
     * centre y, width and height as fractions of the photo.
     */
    @Test public void findsTheFace() throws Exception {
        phone.locateFace(1, jpeg(true));
        String found = script("window.faceLocated && faceLocated(1,");
        JSONArray face = new JSONArray(found.substring(found.indexOf('[') , found.lastIndexOf(')')));
        // The oval's box: centre (100, 80), 80 by 96, in a 200 by 160 photo.
        double[] box = {0.5, 0.5, 0.4, 0.6};
        for (int index = 0; index < 4; index++) assertEquals(box[index], face.getDouble(index), 0.02);
        // Index 19 is expected 0.15 box widths left of centre, 0.5 − 0.06 = 0.44, and index 20 at
        // 0.4 box heights below the box top, 0.2 + 0.24 = 0.44.
        assertEquals(0.5 - 0.15 * 0.4, face.getDouble(19), 0.02);
        assertEquals(0.2 + 0.4 * 0.6, face.getDouble(20), 0.02);
        // Index 8 sits at the horizontal centre, and index 26 is a nested array of 36 entries;
        // with no face the answer is null.
        assertEquals(0.5, face.getDouble(8), 0.02);
        assertEquals(36, face.getJSONArray(26).length());
        phone.locateFace(2, jpeg(false));
        assertEquals("window.faceLocated && faceLocated(2,null)", script("window.faceLocated && faceLocated(2,"));
    }

    /**
     * hairSegmented gets the request id, then an object holding two Base64 PNG masks of 256 by
     * 256.
     */
    @Test public void masksHairAndSkin() throws Exception {
        phone.segmentHair(3, jpeg(true));
        String found = script("window.hairSegmented&&hairSegmented(3,");
        JSONObject masks = new JSONObject(found.substring(found.indexOf('{'), found.lastIndexOf(')')));
        // With even class scores: hair mask red hair, green skin (two classes), blue background;
        // anatomy red face, green body, blue clothes and others (two classes).
        int[] expected = {Color.rgb(43, 85, 43), Color.rgb(43, 43, 85)};
        String[] names = {"hair", "anatomy"};
        // The values fit six classes with even scores: one class gives 255 / 6 ≈ 43 and two give
        // 85, checked at the centre pixel.
        for (int index = 0; index < 2; index++) {
            byte[] png = Base64.decode(masks.getString(names[index]), Base64.DEFAULT);
            Bitmap mask = BitmapFactory.decodeByteArray(png, 0, png.length);
            assertEquals(256, mask.getWidth());
            assertEquals(256, mask.getHeight());
            assertEquals(expected[index], mask.getPixel(128, 128));
        }
        // A payload the test expects to fail answers null for id 4.
        phone.segmentHair(4, "AAAA");
        assertEquals("window.hairSegmented&&hairSegmented(4,null)", script("window.hairSegmented&&hairSegmented(4,"));
    }

    /**
     * Before the engine reports ready, reading only sends a notice; after onInit with SUCCESS it
     * speaks the text, stopReading stops it, and voiceSettings opens the system speech settings.
     */
    @Test public void readsTheGuideAloud() throws Exception {
        phone.read("Stand tall.");
        assertEquals("window.notice && notice(\"Speech output unavailable on this phone.\")", script("window.notice"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        phone.read("Stand tall.");
        assertEquals("Stand tall.", shadowOf(tts).getLastSpokenText());
        phone.stopReading();
        assertTrue(shadowOf(tts).isStopped());
        phone.voiceSettings();
        assertEquals("com.android.settings.TTS_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Turning voice on asks for the microphone with code 2, and a refusal sends a notice. With
     * on-device recognition available and the permission granted, the page gets voiceState(true),
     * a heard "next" arrives as voiceCommand, and turning off sends voiceState(false).
     */
    @Test public void takesVoiceSteps() throws Exception {
        phone.voice(true);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        Start.answerPermissions(activity, false);
        script("window.notice && notice(\"Microphone permission is needed");
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        phone.voice(true);
        Start.answerPermissions(activity, true);
        script("voiceState(true)");
        Bundle heard = new Bundle();
        heard.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("next")));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard);
        assertEquals("voiceCommand(\"next\")", script("voiceCommand"));
        PageShadow.scripts.clear();
        phone.voice(false);
        script("window.voiceState && voiceState(false)");
    }

    /**
     * Without billing set up, restore and buy report no_verified_purchase and not_configured. A
     * purchase carrying a test signature string is still not taken as verified, so owned stays
     * false; the static purchase list is cleared in finally so later tests do not see it.
     */
    @Test public void keepsTheDressingRoomLockedAndThePeekOnce() throws Exception {
        phone.restore();
        script("window.usage && usage(\"restore_outcome\",{outcome:\"no_verified_purchase\"})");
        phone.buy();
        script("window.usage && usage(\"purchase_outcome\",{outcome:\"not_configured\"})");
        BillingClient.purchases.add(new Purchase("{\"packageName\":\"app.britezo\",\"productIds\":"
            + "[\"dressing_room_lifetime\"],\"purchaseState\":1,\"purchaseToken\":\"token\"}", "c2lnbmVk"));
        try {
            PageShadow.scripts.clear();
            phone.restore();
            script("window.usage && usage(\"restore_outcome\",{outcome:\"no_verified_purchase\"})");
            assertFalse(phone.owned());
        } finally {
            BillingClient.purchases.clear();
        }
        // The peek starts unused with no time left; peek() starts it with between 71 and 72 hours,
        // and a second peek does not extend it.
        assertTrue(phone.unused());
        assertEquals(0, phone.left());
        phone.peek();
        long hour = 60 * 60 * 1000L, left = phone.left();
        assertTrue(left > 71 * hour && left <= 72 * hour);
        phone.peek();
        assertTrue(phone.left() <= left);
        // The clock was ten hours later before it was set back: the peek does not grow back.
        activity.getSharedPreferences("access", 0).edit().putLong("latest", System.currentTimeMillis() + 10 * hour).commit();
        // Moving latest ten hours ahead must take at least ten hours off: 72 − 10 = 62.
        assertTrue(phone.left() <= 62 * hour);
    }

    /**
     * Each onPurchasesUpdated is expected to yield one purchase_outcome in order: state 2 gives
     * pending, an unsigned state 1 gives not_verified, then cancelled, already_owned and failed.
     * script() waits for the failure notice, the last of them, and the regex pulls each outcome
     * word out of its script.
     */
    @Test public void reportsEachPurchaseOutcome() throws Exception {
        Edition edition = new Edition(activity);
        edition.connect();
        Purchase pending = new Purchase("{\"productIds\":[\"dressing_room_lifetime\"],\"purchaseState\":2}", "");
        Purchase bought = new Purchase("{\"productIds\":[\"dressing_room_lifetime\"],\"purchaseState\":1}", "");
        edition.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), Arrays.asList(pending));
        edition.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), Arrays.asList(bought));
        edition.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.USER_CANCELED), null);
        edition.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
        edition.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.ERROR), null);
        script("window.notice && notice(\"Google Play could not complete");
        List<String> outcomes = new ArrayList<>();
        for (String script : PageShadow.scripts) {
            if (script.contains("\"purchase_outcome\"")) outcomes.add(script.replaceAll(".*outcome:\"(\\w+)\".*", "$1"));
        }
        assertEquals(Arrays.asList("pending", "not_verified", "cancelled", "already_owned", "failed"), outcomes);
        assertTrue(PageShadow.scripts.contains("window.notice && notice(\"Purchase pending in Google Play.\")"));
    }

    /**
     * The acceptance time is read in seconds and may be up to 5 s off the time taken before the
     * call.
     */
    @Test public void keepsTheAcceptedTerms() {
        long before = System.currentTimeMillis();
        phone.acceptTerms(2);
        assertEquals(2, phone.termsVersion());
        assertEquals(before / 1000.0, phone.termsAcceptedAt(), 5);
    }

    /**
     * Version name and code come from the build; the last seen code is expected to read back as
     * stored.
     */
    @Test public void tellsTheVersionAndKeepsTheLastSeen() {
        assertEquals("1.0", phone.version());
        assertEquals(1, phone.versionCode());
        phone.setLastSeenVersionCode(1);
        assertEquals(1, phone.lastSeenVersionCode());
    }

    /**
     * The next started intent as "action data", for one comparison.
     */
    String opened() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getAction() + " " + intent.getData();
    }

    /**
     * Privacy and the memorial open views of their pages; support opens a mailto whose @ is
     * percent-encoded.
     */
    @Test public void opensPrivacySupportAndMemorial() {
        assertEquals("https://britezo.example/privacy", phone.privacyUrl());
        assertEquals("support@britezo.example", phone.supportEmail());
        phone.openPrivacy();
        assertEquals(Intent.ACTION_VIEW + " https://britezo.example/privacy", opened());
        phone.contactSupport();
        assertEquals(Intent.ACTION_SENDTO + " mailto:support%40britezo.example", opened());
        phone.memorial();
        assertEquals(Intent.ACTION_VIEW + " https://memorial.example/obituary", opened());
    }

    /**
     * Back asks the page through goBack(); a true reply keeps the activity, null finishes it.
     * closeApp finishes too, once the finishing flag has been reset.
     */
    @Test public void asksThePageBeforeGoingBackAndCloses() {
        activity.onBackPressed();
        assertEquals("window.goBack && goBack()", shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(activity.isFinishing());
        shadowOf(activity).resetIsFinishing();
        phone.closeApp();
        assertTrue(activity.isFinishing());
    }

    /**
     * Pausing sends suspendMirror; after resume two resumeMirror scripts are expected, one of them
     * from setup. Destroying destroys the WebView and shuts down text-to-speech.
     */
    @Test public void suspendsResumesAndReleases() throws Exception {
        controller.pause();
        script("window.suspendMirror && suspendMirror()");
        controller.resume();
        assertEquals(2, Collections.frequency(PageShadow.scripts, "window.resumeMirror && resumeMirror()"));
        controller.pause().stop().destroy();
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }
}
