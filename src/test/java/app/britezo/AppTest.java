package app.britezo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** MirrorActivity started as the launcher starts it, with its bridge "Phone" as the page holds it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public abstract class AppTest {
    static final String ORIGIN = "https://appassets.androidplatform.net";
    ActivityController<MirrorActivity> controller;
    MirrorActivity activity;
    WebView web;
    MirrorActivity.Bridge phone;

    @Before public void open() throws Exception {
        // The list is static and outlives each test, so it is cleared first; otherwise script()
        // could match a script left by an earlier test.
        PageShadow.scripts.clear();
        controller = Robolectric.buildActivity(MirrorActivity.class).setup();
        activity = controller.get();
        // The WebView sits two FrameLayouts below the content view, so a change to that nesting
        // breaks this cast.
        web = (WebView) ((FrameLayout) ((FrameLayout) activity.findViewById(android.R.id.content))
            .getChildAt(0)).getChildAt(0);
        phone = (MirrorActivity.Bridge) shadowOf(web).getJavascriptInterface("Phone");
    }

    /** Runs the app's threads until the page has a script that starts with the given text. */
    String script(String start) throws InterruptedException {
        // 400 rounds of 25 ms give the app's background threads about ten seconds to post their
        // script.
        for (int tries = 0; tries < 400; tries++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : PageShadow.scripts) if (script.startsWith(start)) return script;
            Thread.sleep(25);
        }
        throw new AssertionError("no script " + start + " in " + PageShadow.scripts);
    }
}
