/*
 * Test host activity that puts a tiled home fragment on screen and captures what its tiles ask
 * for. On creation it registers itself as the shared tab controller's request handler. It also
 * implements the page request callbacks and turns each call into a readable string in requests, so
 * tests can compare the whole list in call order. The static helpers walk the fragment tree: rows
 * finds row fragments by consecutive tags, and tile returns the first tile of a given class.
 */
package com.bradanor.mobilemet.modules.home.views;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.home.fragments.TiledHomeFragment;

import java.util.ArrayList;
import java.util.List;

/** Hosts the home page as the main screen will, recording the page and tab requests its tiles make. */
public class HomeTestActivity extends AppCompatActivity implements Util.PageRequestHandler, TabController.OnTabRequestHandler {
    /**
     * Filled in call order. Page calls become "kind bundle title", with the bundle written through
     * its toString, and tab calls become "tab TYPE".
     */
    public final List<String> requests = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here puts the handler in place before any tile can request a tab. It
        // replaces whatever handler the shared tab controller held before.
        SybeMexApplication.getInstance().tabController.setOnTabRequestHandler(this);
    }

    public TiledHomeFragment showHome() {
        TiledHomeFragment home = new TiledHomeFragment();
        Bundle args = new Bundle();
        args.putInt("page_id", 0);
        home.setArguments(args);
        // commitNow runs this transaction synchronously, so the home fragment is attached before
        // the method returns.
        getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
        // Flushes any transactions still queued on this activity's fragment manager before the
        // caller inspects the rows.
        getSupportFragmentManager().executePendingTransactions();
        return home;
    }

    /** The rows in order, each as its tiles' classes, e.g. "Half[AlertsTileView, WeatherMapView]". */
    public static List<String> rows(TiledHomeFragment home) {
        List<String> rows = new ArrayList<>();
        Fragment row;
        // The loop stops at the first missing tag, so rows must be tagged row0, row1 and so on
        // without gaps. A gap hides every later row.
        for (int i = 0; (row = home.getChildFragmentManager().findFragmentByTag("row" + i)) != null; i++) {
            List<String> tiles = new ArrayList<>();
            for (Fragment tile : row.getChildFragmentManager().getFragments()) {
                tiles.add(tile.getClass().getSimpleName());
            }
            // The list's toString gives the bracketed form. For example, class HalfRowView with
            // two tiles becomes "Half[AlertsTileView, WeatherMapView]".
            rows.add(row.getClass().getSimpleName().replace("RowView", "") + tiles);
        }
        return rows;
    }

    @SuppressWarnings("unchecked")
    public static <T extends Fragment> T tile(TiledHomeFragment home, Class<T> type) {
        // Searches only two levels, rows and then their tiles, in manager order. Returns the first
        // instance of the type, or null when none matches.
        for (Fragment row : home.getChildFragmentManager().getFragments()) {
            for (Fragment tile : row.getChildFragmentManager().getFragments()) {
                if (type.isInstance(tile)) {
                    return (T) tile;
                }
            }
        }
        return null;
    }

    private void record(String page, Bundle state, String title) {
        requests.add(page + " " + state + " " + title);
    }

    @Override public void showArticlePage(Bundle state, String title) { record("article", state, title); }
    @Override public void showCategoriesPage(Bundle state, String title) { record("categories", state, title); }
    @Override public void showTwitterPage(Bundle state, String title) { record("twitter", state, title); }
    @Override public void showWebPage(Bundle state, String title) { record("web", state, title); }
    @Override public void showPDFPage(Bundle state, String title) { record("pdf", state, title); }
    @Override public void onTabRequested(TabController.TabType type) { requests.add("tab " + type); }
    /**
     * Popup messages are ignored and not recorded, so they never appear in requests.
     */
    @Override public void onPopupMessageRequested(int message) { }
}
