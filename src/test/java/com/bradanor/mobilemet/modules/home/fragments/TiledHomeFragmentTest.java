/*
 * Tests how TiledHomeFragment lays out the home page's configured tiles, hosted by
 * HomeTestActivity while SdkTestSupport runs the stub UI server. HomeTestActivity.rows renders
 * each row as Full[...] or Half[...] with its tile view classes in order. The layout must come out
 * the same after the fragment's view is rebuilt and after the activity is recreated. A page whose
 * last half row is never filled still shows its trailing tile.
 */
package com.bradanor.mobilemet.modules.home.fragments;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.config.models.pages.HomePageModel;
import com.bradanor.mobilemet.modules.home.views.HomeTestActivity;
import com.sybemex.forecastsdk.controllers.SdkTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TiledHomeFragmentTest {
    private StubServer server;
    private ActivityController<HomeTestActivity> controller;
    private HomeTestActivity activity;

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.startUi();
        controller = Robolectric.buildActivity(HomeTestActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        SdkTestSupport.stop(server);
    }

    /** The configured tiles appear in their rows in order, once, also after a view or screen re-creation. */
    @Test
    public void tilesOfTheHomePageAppearInTheirRows() {
        // There are seven rows: three full and four half. They hold 11 tile views, counted in
        // order from index 0.
        List<String> expected = Arrays.asList("Full[MasterWeatherConditionView]", "Half[AlertsTileView, WeatherMapView]",
                "Half[TabletFeedView, TabletTwitterTileView]", "Full[AdTileView]", "Half[WebPageTileView, ExternalWebPageView]",
                "Half[TabletMediaView, UGCTileView]", "Full[TabletArticleFeedView]");
        TiledHomeFragment home = activity.showHome();
        ShadowLooper.idleMainLooper();
        assertEquals(expected, HomeTestActivity.rows(home));
        LinearLayout rows = home.getView().findViewById(R.id.linearLayout);
        assertEquals(7, rows.getChildCount());
        // The first full row must hold exactly one tile; a rebuild that appended tiles again would
        // raise this count.
        assertEquals(1, ((android.view.ViewGroup) rows.getChildAt(0).findViewById(R.id.tile_full)).getChildCount());

        // Detaching and then attaching destroys the fragment's view and builds it again from the
        // same fragment instance.
        activity.getSupportFragmentManager().beginTransaction().detach(home).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(home).commitNow();
        ShadowLooper.idleMainLooper();
        assertEquals(expected, HomeTestActivity.rows(home));
        rows = home.getView().findViewById(R.id.linearLayout);
        assertEquals(7, rows.getChildCount());
        assertEquals(1, ((android.view.ViewGroup) rows.getChildAt(0).findViewById(R.id.tile_full)).getChildCount());

        // Recreating the activity makes the fragment manager restore the fragment, so the new
        // instance is looked up as its first fragment.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        home = (TiledHomeFragment) controller.get().getSupportFragmentManager().getFragments().get(0);
        assertEquals(expected, HomeTestActivity.rows(home));
        assertEquals(7, ((LinearLayout) home.getView().findViewById(R.id.linearLayout)).getChildCount());
    }

    /** A home page ending in a row that is still open keeps its last tile. */
    @Test
    public void trailingTileOfAnOpenRowIsShown() {
        // The application's config is changed in place, so the next showHome sees the shortened
        // tile list.
        List<?> tiles = ((HomePageModel) SybeMexApplication.getInstance().config.pages.get(0)).tiles;
        // Counting the views in the expected rows, indexes 9 and 10 are UGCTileView and
        // TabletArticleFeedView. Removing them leaves TabletMediaView alone in a half row that
        // never closes.
        tiles.subList(9, 11).clear();
        TiledHomeFragment home = activity.showHome();
        ShadowLooper.idleMainLooper();
        List<String> rows = HomeTestActivity.rows(home);
        // The lone trailing tile is shown as a full row rather than dropped.
        assertEquals(Arrays.asList("Half[WebPageTileView, ExternalWebPageView]", "Full[TabletMediaView]"), rows.subList(4, 6));
    }
}
