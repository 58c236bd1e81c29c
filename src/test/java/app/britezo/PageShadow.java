package app.britezo;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The WebView as the page meets it: keeps every script that the activity sends, in order. */
@Implements(WebView.class)
public class PageShadow extends ShadowWebView {
    /**
     * Static and copy-on-write, because the app's threads add scripts while tests read the list.
     */
    static final List<String> scripts = new CopyOnWriteArrayList<>();

    @Implementation @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        scripts.add(script);
        // Still passed on, so the last script and its callback stay available through
        // shadowOf(web).
        super.evaluateJavascript(script, callback);
    }
}
