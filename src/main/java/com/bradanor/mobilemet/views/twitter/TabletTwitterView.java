/*
 * Shows a configured Twitter feed in a tablet web view, either in the page or as a dialog, and
 * sizes its content to the view's measured size. onCreateView resolves the TwitterConfigModel,
 * styles the web view and registers this object as a global layout listener. onGlobalLayout then
 * converts the view size to dp and, when that size has changed, writes content formatted for it
 * into the arguments and calls refresh. The cw and ch fields hold the last size handled, and
 * onDestroyView resets them so a recreated view loads again.
 */
package com.bradanor.mobilemet.views.twitter;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.config.models.TwitterConfigModel;
import com.bradanor.mobilemet.modules.config.models.pages.PageModel;
import com.bradanor.mobilemet.modules.config.models.pages.TwitterPageModel;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.bradanor.mobilemet.views.web.TabletWebView;

public class TabletTwitterView extends TabletWebView implements ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Last width and height in dp that onGlobalLayout handled; 0 means no size has been handled
     * yet.
     */
    protected int cw = 0;
    protected int ch = 0;

    public TabletTwitterView () {
        this.custom_layout = R.layout.tablet_twitter_webview;
        this.javascript_src = "fix_twitter_links.js";
        this.autorefresh = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Replaces the layout chosen in the constructor with the dialog variant before super runs.
        this.custom_layout = R.layout.tablet_twitter_webview_dialog;
        return super.onCreateDialog(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);
        TwitterConfigModel twitter = null;

        PageModel page = SybeMexConfig.getPage(this);
        if (page != null && page instanceof TwitterPageModel) {
            twitter = ((TwitterPageModel)page).twitter;
        }
        else {
            // Falls back to the "twitter" argument key when the page is not a TwitterPageModel. An
            // unknown key yields null, and setBackgroundColor below would then throw.
            twitter = SybeMexApplication.getInstance().config.twitterConfigMap.get(this.getArguments().getString("twitter"));
        }
        this.getArguments().putString("baseurl","http://www.twitter.com");

        // Each layout pass calls onGlobalLayout on this object until onDestroyView removes the
        // listener.
        this.webview.getViewTreeObserver().addOnGlobalLayoutListener(this);

        this.webview.setPadding(0, 0, 0, 0);
        this.webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        this.webview.setBackgroundColor(twitter.backcolor);

        Util.logEvent(this.getActivity().getApplicationContext(), "Twitter Popup: " + twitter.url);
        return v;
    }

    @Override
    public void onDestroyView() {
        // Unregistered before super tears the view down, matching the registration in
        // onCreateView.
        this.webview.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        super.onDestroyView();

        cw = 0;
        ch = 0;
    }

	@Override
	public void onGlobalLayout() {
		int density = Resources.getSystem().getDisplayMetrics().densityDpi;
        // Web view size converted from pixels to dp
        int width = (int)(this.webview.getWidth() / ((float)density / DisplayMetrics.DENSITY_DEFAULT));
        int height = (int)(this.webview.getHeight() / ((float)density / DisplayMetrics.DENSITY_DEFAULT));
        TwitterConfigModel twitter = null;

        PageModel page = SybeMexConfig.getPage(this);
        if (page != null && page instanceof TwitterPageModel) {
            twitter = ((TwitterPageModel)page).twitter;
        }
        else {
            twitter = SybeMexApplication.getInstance().config.twitterConfigMap.get(this.getArguments().getString("twitter"));
        }

        // Example: at 320 dpi the factor is 2, so a 1280 x 800 px view is 640 x 400 dp. A later
        // layout at the same size skips the refresh, so repeated layout passes do not reload the
        // page.
        if (width != this.cw ||
                height != this.ch) {

            if (twitter != null) {
                this.getArguments().putString("content", twitter.formatContent(width, height));
                this.refresh();
            }

            // Stored even when twitter is null, so that size is not retried until it changes.
            this.cw = width;
            this.ch = height;
        }
	}
}
