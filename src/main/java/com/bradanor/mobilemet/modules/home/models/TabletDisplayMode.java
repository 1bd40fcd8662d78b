/*
 * Sets the tablet display rules, alongside the phone ones. init asks for dialogs that are not full
 * screen and shows the title and logo in the action bar. Tab types map to tablet fragment classes:
 * DATA uses the tablet map and INBOX the forecast SDK fragment. Article display uses
 * RSSArticleView, web pages open in a dialog, and the menu is R.menu.tablet_options. Intent
 * factories and the page adapter are built the same way as on phones.
 */
package com.bradanor.mobilemet.modules.home.models;

import android.content.Context;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.dialogs.DialogWrapper;
import com.bradanor.mobilemet.dialogs.SubmitContentPopup;
import com.bradanor.mobilemet.fragments.ForecastViewFragment;
import com.bradanor.mobilemet.fragments.MapViewFragment_Tablet;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.config.models.pages.PageModel;
import com.bradanor.mobilemet.modules.home.fragments.TiledHomeFragment;
import com.bradanor.mobilemet.modules.home.interfaces.DisplayMode;
import com.bradanor.mobilemet.modules.home.interfaces.TabIntentFactory;
import com.bradanor.mobilemet.modules.home.utils.DialogFactory;
import com.bradanor.mobilemet.services.FeedService;
import com.bradanor.mobilemet.views.RSSArticleView;
import com.bradanor.mobilemet.views.rss.TabletCategories;
import com.bradanor.mobilemet.views.twitter.TabletTwitterView;
import com.bradanor.mobilemet.views.web.WebPageView;
import com.sybemex.forecastsdk.ui.forecast.BSForecastFragment;

import java.util.List;

public class TabletDisplayMode implements DisplayMode {
    @Override
    public void init(AppCompatActivity activity) {
        // Tablets ask for dialogs in a window rather than full screen.
        DialogWrapper.setFullScreenPreferred(false);

        // Requires the activity to have a support action bar.
        final ActionBar actionBar = activity.getSupportActionBar();

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setLogo(R.drawable.logo);
        // The logo is also set as the icon.
        actionBar.setIcon(R.drawable.logo);
        actionBar.setDisplayUseLogoEnabled(true);
    }

    @Override
    public Class<? extends Fragment> getDisplayClass(TabController.TabType type, Context context) {
        // PHOTOS, WEATHERMAP, CONTRIBUTE and every other type without a case return null.
        switch (type) {
            case DATA:
                return MapViewFragment_Tablet.class;
            case INBOX:
                // On tablets INBOX shows the forecast SDK fragment, not an alert inbox.
                return BSForecastFragment.class;
            case FACEBOOK:
                return WebPageView.class;
            case RSSARTICLES:
                // Looking up a feed-backed class starts a feed refresh each time, and the same
                // holds for TILES and RSSARTICLES_DISPLAY below.
                FeedService.refresh(context);
                return TabletCategories.class;
            case TWITTER:

                return TabletTwitterView.class;
            case TILES:


                FeedService.refresh(context);
                return TiledHomeFragment.class;

            case RSSARTICLES_DISPLAY:
                FeedService.refresh(context);
                // Article display uses RSSArticleView on tablets, not the article view pager.
                return RSSArticleView.class;
            case FORECAST:
                return ForecastViewFragment.class;
        }
        return null;
    }

    @Override
    public TabIntentFactory getIntentFactory(TabController.TabType type) {
        switch(type) {
            case CONTRIBUTE:
                // CONTRIBUTE opens the submit-content popup and WEATHERMAP an external browser.
                // Every other type gets null.
                return new PopupIntentFactory<>(SubmitContentPopup.class);
            case WEATHERMAP:
                return new ExternalBrowserIntentFactory();
        }

        return null;
    }

    @Override
    public NavItemAdapter<?> initNavItemAdapter(AppCompatActivity activity) {
        SybeMexApplication app = (SybeMexApplication) activity.getApplication();
        List<PageModel> pages = app.config.pages;
        // Pages keep the order of the application config, so adapter positions match the indexes
        // of the config's page list.
        return new PageNavItemAdapter(activity, pages.toArray(new PageModel[]{}));
    }

    @Override
    public void showWebPage(AppCompatActivity activity, String url, String title, boolean adjustHeight) {
        // A web page opens in a dialog over the current activity, not in a new activity.
        DialogFactory.showWebViewDialog(url, title, activity);
    }

    @Override
    public int getMenuID() {
        return R.menu.tablet_options;
    }

    /**
     * Binds the adapter's type parameter to PageModel for the configured pages.
     */
    private class PageNavItemAdapter extends NavItemAdapter<PageModel> {
        public PageNavItemAdapter(Context context, PageModel[] pages) {
            super(context, pages);
        }
    }
}
