/*
 * Sets the phone display rules. init sets up the action bar logo and up button, and
 * getDisplayClass maps each tab type to the fragment class that shows it. getIntentFactory
 * supplies factories for tabs that open a popup or an external browser instead. initNavItemAdapter
 * builds the navigation adapter from the configured pages, and showWebPage opens a web page in
 * WebViewActivity. WEATHERMAP gets no fragment class but does get an intent factory, and
 * CONTRIBUTE works the same way through the default null.
 */
package com.bradanor.mobilemet.modules.home.models;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.activities.WebViewActivity;
import com.bradanor.mobilemet.dialogs.SubmitContentPopup;
import com.bradanor.mobilemet.fragments.AlertInboxFragment;
import com.bradanor.mobilemet.fragments.ForecastViewFragment;
import com.bradanor.mobilemet.fragments.MapViewFragment;
import com.bradanor.mobilemet.fragments.MediaView;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.config.models.pages.PageModel;
import com.bradanor.mobilemet.modules.home.fragments.TiledHomeFragment;
import com.bradanor.mobilemet.modules.home.interfaces.DisplayMode;
import com.bradanor.mobilemet.modules.home.interfaces.TabIntentFactory;
import com.bradanor.mobilemet.services.FeedService;
import com.bradanor.mobilemet.views.rss.TabletCategories;
import com.bradanor.mobilemet.views.tiles.TabletArticlesViewPager;
import com.bradanor.mobilemet.views.twitter.TabletTwitterView;
import com.bradanor.mobilemet.views.web.WebPageView;

public class PhoneDisplayMode implements DisplayMode {
    @Override
    public void init(AppCompatActivity activity) {
        // Requires the activity to have a support action bar.
        final ActionBar actionBar = activity.getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setLogo(R.drawable.logo);
        actionBar.setDisplayUseLogoEnabled(true);
    }

    @Override
    public Class<? extends Fragment> getDisplayClass(TabController.TabType type, Context context) {
        // WEATHERMAP and every type without a case return null, so no fragment is given for them.
        switch (type) {
            case DATA:
                return MapViewFragment.class;
            case FORECAST:
                return ForecastViewFragment.class;
            case PHOTOS:
                return MediaView.class;
            case INBOX:
                return AlertInboxFragment.class;
            case FACEBOOK:
                return WebPageView.class;
            case WEATHERMAP:
                return null;
            case RSSARTICLES:
                // Looking up a feed-backed class starts a feed refresh as a side effect, so each
                // lookup triggers one.
                FeedService.refresh(context);
                return TabletCategories.class;
            case RSSARTICLES_DISPLAY:
                FeedService.refresh(context);
                return TabletArticlesViewPager.class;
            case TWITTER:

                // TWITTER returns its class without a feed refresh.
                return TabletTwitterView.class;
            case TILES:


                FeedService.refresh(context);
                // TILES also starts a feed refresh, like both article types.
                return TiledHomeFragment.class;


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

        // Pages keep the order of the application config, so adapter positions match the indexes
        // of the config's page list.
        return new PageNavItemAdapter(activity, app.config.pages.toArray(new PageModel[] {}));
    }

    @Override
    public void showWebPage(AppCompatActivity activity, String url, String title, boolean adjustHeight) {
        // On phones a web page opens as a separate activity, with its intent built from the
        // application context.
        Intent i = WebViewActivity.provideIntent(activity.getApplicationContext(), url, title, adjustHeight);
        activity.startActivity(i);
    }

    @Override
    public int getMenuID() {
        return R.menu.options;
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
