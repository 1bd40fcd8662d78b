/*
 * Checks in Robolectric that a web page opens three ways: the embedded WebPageView fragment loads
 * the URL configured for its page_id, WebViewActivity on phones loads the intent's URL with its
 * title and a resizing soft-input mode, and DialogFactory on tablets shows a TabletWebView dialog
 * tagged "webview". Each case reads the last URL its shadow web view was asked to load.
 */
package com.bradanor.mobilemet.views.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.activities.WebViewActivity;
import com.bradanor.mobilemet.modules.home.utils.DialogFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class WebPageViewTest {

    @Test
    public void loadsThePageUrlFullScreenAndInADialog() {
        // the FACEBOOK page
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        WebPageView page = new WebPageView();
        Bundle args = new Bundle();
        // page_id picks a page from the app's config; the fragment must load the URL configured
        // for that page.
        args.putInt("page_id", 4);
        page.setArguments(args);
        // commitNow attaches the fragment synchronously, so its view exists for the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        assertEquals("https://www.weather.gov/", shadowOf((WebView) page.getView().findViewById(R.id.webview)).getLastLoadedUrl());

        // phones
        Intent intent = WebViewActivity.provideIntent(RuntimeEnvironment.getApplication(), "https://www.mobilemet.example/terms", "Terms of use", true);
        WebViewActivity full = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        assertEquals("Terms of use", full.getTitle().toString());
        // Masking with SOFT_INPUT_MASK_ADJUST keeps only the adjust bits of softInputMode, so the
        // state bits do not affect the comparison.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                full.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        WebView view = full.findViewById(R.id.webview);
        assertEquals("https://www.mobilemet.example/terms", shadowOf(view).getLastLoadedUrl());

        // tablets
        DialogFactory.showWebViewDialog("https://www.weather.gov/", "Weather.gov", activity);
        // The dialog's fragment transaction is posted; idling the main looper runs it so the tag
        // lookup finds the dialog.
        ShadowLooper.idleMainLooper();
        TabletWebView dialog = (TabletWebView) activity.getSupportFragmentManager().findFragmentByTag("webview");
        Dialog shown = dialog.getDialog();
        assertTrue(shown.isShowing());
        view = shown.findViewById(R.id.webview);
        assertEquals("https://www.weather.gov/", shadowOf(view).getLastLoadedUrl());
    }
}
