package app.britezo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class MirrorActivityTest {
    static final String ORIGIN = "https://appassets.androidplatform.net";
    ActivityController<MirrorActivity> controller;
    MirrorActivity activity;
    WebView web;
    MirrorActivity.Bridge phone;

    @Before public void open() {
        PageShadow.scripts.clear();
        controller = Robolectric.buildActivity(MirrorActivity.class).setup();
        activity = controller.get();
        web = (WebView) ((FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content))
            .getChildAt(0)).getChildAt(0);
        phone = (MirrorActivity.Bridge) shadowOf(web).getJavascriptInterface("Phone");
    }

    /** Runs the app's threads until the page has a script that starts with the given text. */
    String script(String start) throws InterruptedException {
        for (int tries = 0; tries < 400; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : PageShadow.scripts) if (script.startsWith(start)) return script;
            Thread.sleep(25);
        }
        throw new AssertionError("no script " + start + " in " + PageShadow.scripts);
    }

    WebResourceResponse fetch(String url) {
        return shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        });
    }

    @Test public void opensTheMirrorPageFromTheAssets() throws Exception {
        assertEquals(ORIGIN + "/index.html", shadowOf(web).getLastLoadedUrl());
        WebResourceResponse page = fetch(ORIGIN + "/index.html");
        assertEquals("text/html", page.getMimeType());
        assertEquals(new String(Files.readAllBytes(Paths.get("src/main/assets/index.html")), StandardCharsets.UTF_8),
            new String(page.getData().readAllBytes(), StandardCharsets.UTF_8));
        assertEquals(404, fetch(ORIGIN + "/missing.js").getStatusCode());
        assertEquals(404, fetch("https://elsewhere.example/index.html").getStatusCode());
        assertEquals("1.0", phone.version());
    }
}
