/*
 * Checks in Robolectric that the tablet timeline fragment builds its page from the "main" Twitter
 * config at the web view's laid-out size, reloads when that size changes, runs the link script
 * once a page finishes, sends tapped links to an outside browser, and also works as a dialog. The
 * fragment is first hosted in a plain AppCompatActivity, then a second one is shown as a dialog
 * from the same fragment manager. The shadow web view has no real frame, so resize forces its
 * bounds and fires a global layout, and layout idles the main looper so pending passes run before
 * assertions.
 */
package com.bradanor.mobilemet.views.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.config.models.TwitterConfigModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TabletTwitterViewTest {

    @Test
    public void loadsTheTimelineForItsSizeKeepsLinksOutsideAndShowsAsADialog() throws Exception {
        // The expected HTML comes from the same config entry the fragment reads, so assertions
        // compare against formatContent rather than a fixed page.
        TwitterConfigModel twitter = SybeMexApplication.getInstance().config.twitterConfigMap.get("main");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        TabletTwitterView page = new TabletTwitterView();
        Bundle args = new Bundle();
        // When embedded, the fragment is chosen by page_id; the dialog case below picks its config
        // through the "twitter" argument instead.
        args.putInt("page_id", 5);
        page.setArguments(args);
        // commitNow attaches the fragment synchronously, so getView is non-null on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        layout();

        // mdpi: one dp per pixel
        WebView webview = page.getView().findViewById(R.id.webview);
        // The fragment must pass the view's size straight into formatContent, so 300 by 200 pixels
        // yields formatContent(300, 200).
        resize(webview, 300, 200);
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf(webview).getLastLoadDataWithBaseURL();
        // The base URL gives relative links and scripts in the loaded HTML a Twitter origin.
        assertEquals("http://www.twitter.com", loaded.baseUrl);
        assertEquals(twitter.formatContent(300, 200), loaded.data);
        // The timeline markup must carry the configured account's profile link.
        assertTrue(loaded.data.contains("href=\"https://twitter.com/NWS\""));

        // A changed size must trigger a fresh load rather than keep the 300 by 200 page.
        resize(webview, 320, 240);
        assertEquals(twitter.formatContent(320, 240), shadowOf(webview).getLastLoadDataWithBaseURL().data);

        // The client is called directly, as the web view would after a load; the fragment must
        // then evaluate exactly the asset script's text.
        shadowOf(webview).getWebViewClient().onPageFinished(webview, "http://www.twitter.com");
        try (InputStream in = activity.getAssets().open("fix_twitter_links.js")) {
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), shadowOf(webview).getLastEvaluatedJavascript());
        }
        // Returning true means the web view does not navigate itself; the link must leave through
        // an ACTION_VIEW intent that the activity's shadow records.
        assertTrue(shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, request("https://twitter.com/NWS/status/1")));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://twitter.com/NWS/status/1", browser.getDataString());

        // as a dialog, named by the "twitter" argument
        TabletTwitterView dialog = new TabletTwitterView();
        args = new Bundle();
        args.putString("twitter", "main");
        dialog.setArguments(args);
        // show adds the fragment under the tag "twitter" asynchronously; the idle below lets the
        // dialog appear before it is queried.
        dialog.show(activity.getSupportFragmentManager(), "twitter");
        layout();
        assertTrue(dialog.getDialog().isShowing());
        WebView content = dialog.getDialog().findViewById(R.id.webview);
        // In the dialog, the web view's parent must hold a minimum width of 480.
        assertEquals(480, ((View) content.getParent()).getMinimumWidth());
        resize(content, 400, 300);
        assertEquals(twitter.formatContent(400, 300), shadowOf(content).getLastLoadDataWithBaseURL().data);
    }

    /** Lets the pending layout pass (a frame later) run. */
    private static void layout() {
        // idleFor advances the paused main looper's clock by 100 ms, running anything posted or
        // delayed up to then, such as layout passes and fragment transactions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Robolectric's web view keeps no frame (no renderer behind it): its laid-out size is set here. */
    private static void resize(WebView webview, int width, int height) throws Exception {
        // mRight and mBottom are View's private bounds; with left and top at zero, setting them
        // makes getWidth and getHeight return the given size.
        Field right = View.class.getDeclaredField("mRight");
        Field bottom = View.class.getDeclaredField("mBottom");
        right.setAccessible(true);
        bottom.setAccessible(true);
        right.setInt(webview, width);
        bottom.setInt(webview, height);
        // Dispatching a global layout lets the fragment's layout listener read the forced size and
        // reload; without it the new bounds would go unnoticed.
        webview.getViewTreeObserver().dispatchOnGlobalLayout();
    }

    /** A tapped link's request. */
    public static WebResourceRequest request(final String url) {
        // Only getUrl matters to the link check; the rest describe a main-frame GET tapped by the
        // user, with no redirect and no headers.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return null;
            }
        };
    }
}
