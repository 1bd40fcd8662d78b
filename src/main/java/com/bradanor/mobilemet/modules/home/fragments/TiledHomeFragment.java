/*
 * Builds the tiled home screen from this fragment's HomePageModel. Its tiles are grouped into
 * rows, and rows of one or two tiles become child FullRowView or HalfRowView fragments added to
 * the inner linear layout. Each tile gets a BaseTileView picked by its type. The created flag is
 * set after the first view creation and cleared only in onDestroy, so rows are not added again
 * when only the view is rebuilt. Each resume logs a page view.
 */
package com.bradanor.mobilemet.modules.home.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.modules.config.models.pages.HomePageModel;
import com.bradanor.mobilemet.modules.config.models.tiles.HomeTile;
import com.bradanor.mobilemet.modules.home.views.AdTileView;
import com.bradanor.mobilemet.modules.home.views.AlertsTileView;
import com.bradanor.mobilemet.modules.home.views.BaseTileView;
import com.bradanor.mobilemet.modules.home.views.ExternalWebPageView;
import com.bradanor.mobilemet.modules.home.views.FullRowView;
import com.bradanor.mobilemet.modules.home.views.HalfRowView;
import com.bradanor.mobilemet.modules.home.views.MasterWeatherConditionView;
import com.bradanor.mobilemet.modules.home.views.TabletArticleFeedView;
import com.bradanor.mobilemet.modules.home.views.TabletFeedView;
import com.bradanor.mobilemet.modules.home.views.TabletMediaView;
import com.bradanor.mobilemet.modules.home.views.TabletTwitterTileView;
import com.bradanor.mobilemet.modules.home.views.UGCTileView;
import com.bradanor.mobilemet.modules.home.views.WeatherMapView;
import com.bradanor.mobilemet.modules.home.views.WebPageTileView;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;

import java.util.ArrayList;
import java.util.List;

public class TiledHomeFragment extends Fragment {
    protected static final String TAG = "TiledHomeFragment";
    protected LinearLayout layout;

    List<String> ids = new ArrayList<String>();

    /**
     * True once this instance has built its rows. A view recreated while the fragment is still
     * alive reuses the rows kept by the child fragment manager.
     */
    protected boolean created = false;

    /**
     * Maps a tile type to a new tile fragment. Any type without a case here gets a UGCTileView.
     */
    public BaseTileView createView(HomeTile.Type type) {
        switch (type) {
            case ALERTS:
                return new AlertsTileView();
            case RSS:
                return new TabletFeedView();
            case TWITTER:
                return new TabletTwitterTileView();
            case MAP:
                return new WeatherMapView();
            case WEBPAGE:
                return new WebPageTileView();
            case EXTERNAL_WEBPAGE:
                return new ExternalWebPageView();
            case MEDIA:
                return new TabletMediaView();
            case MASTER_CONDITIONS:
                return new MasterWeatherConditionView();
            case STD_ADS:
                return new AdTileView();
            case RSSARTICLES:
                return new TabletArticleFeedView();
        }
        return new UGCTileView();

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only redraws the current view; rows and tiles are not rebuilt on a configuration change.
        getView().invalidate();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Inflated without attaching, since the framework adds the returned view to the container.
        View v = inflater.inflate(R.layout.tablet_home, container, false);
        // Row fragments are added into this layout by its id, so tablet_home must contain it.
        layout = v.findViewById(R.id.linearLayout);

        // The child fragment manager keeps previously added rows, so they are only added on the
        // first view creation. Rows it restores from saved state hold tiles without their models,
        // so they are removed and built again.
        if (!created) {
            FragmentTransaction removeRestoredRows = getChildFragmentManager().beginTransaction();
            for (Fragment restoredRow : getChildFragmentManager().getFragments()) {
                removeRestoredRows.remove(restoredRow);
            }
            // commitNow applies the removals at once, before new rows are added into the same
            // layout with the same "row" tags.
            removeRestoredRows.commitNow();

            // The cast requires the configured page for this fragment to be a HomePageModel. A
            // null page, or null tiles, leaves the screen with no rows.
            HomePageModel model = (HomePageModel) SybeMexConfig.getPage(this);
            if (model != null) {

                List<HomeTile> tileList = model.tiles;
                if (tileList != null) {
                    // Group the tiles into rows according to their sizes
                    List<List<HomeTile>> tileRows = new ArrayList<>();
                    // An empty tile list yields no rows at all.
                    if(tileList.size() != 0){
                        HomeTile currentTile = tileList.get(0);
                        List<HomeTile> curRow = new ArrayList<>();
                        curRow.add(currentTile);
                        // The first tile is handled apart so a leading full or ad tile closes its
                        // row at once; other first tiles start the open row.
                        if (currentTile.getSize() == HomeTile.TileSize.FULL || currentTile.getType() == HomeTile.Type.STD_ADS) {
                            tileRows.add(curRow);
                            curRow = new ArrayList<>();
                        }
                        // Example with sizes FULL, HALF, HALF, then four QUARTER tiles: FULL
                        // closes [F] at once, the two halves form [H,H], and the fourth quarter
                        // closes [Q,Q,Q,Q].
                        for (int i = 1; i < tileList.size(); i++) {
                            currentTile = tileList.get(i);
                            HomeTile.TileSize currentSize = currentTile.getSize();
                            // A full tile closes a row still open before it, so it gets a row of
                            // its own.
                            if (currentSize == HomeTile.TileSize.FULL && !curRow.isEmpty()) {
                                tileRows.add(curRow);
                                curRow = new ArrayList<>();
                            }
                            curRow.add(currentTile);
                            // The row ends on a full tile, on a half tile that is at least the
                            // second in the row, or on a quarter tile that is at least the fourth.
                            // The counts include tiles of any size, so HALF then QUARTER leaves a
                            // row of two still open.
                            boolean finishRow = currentSize == HomeTile.TileSize.FULL;
                            finishRow = finishRow || (currentSize == HomeTile.TileSize.HALF && curRow.size() > 1);
                            finishRow = finishRow || (currentSize == HomeTile.TileSize.QUARTER && curRow.size() > 3);
                            // An ad tile ends its row whatever its size.
                            if (currentTile.getType() == HomeTile.Type.STD_ADS) {
                                finishRow = true;
                            }
                            if (finishRow) {
                                tileRows.add(curRow);
                                curRow = new ArrayList<>();
                            }
                        }
                        // A row still open after the last tile is added too, so trailing tiles
                        // that do not fill a row are shown.
                        if (!curRow.isEmpty()) tileRows.add(curRow);
                    }
                    // One-tile rows get a FullRowView and two-tile rows a HalfRowView. Rows of any
                    // other length add no fragment.
                    for (int i = 0; i < tileRows.size(); i++) {
                        List<HomeTile> row = tileRows.get(i);
                        if (row.size() == 1) {
                            FullRowView newFullView = new FullRowView();
                            FragmentTransaction addNewFullViewTrans = getChildFragmentManager().beginTransaction();
                            // Rows are tagged by their index. commit only schedules the add, so
                            // the tiles are set on the row fragment below before its own lifecycle
                            // has run.
                            addNewFullViewTrans.add(layout.getId(), newFullView, "row" + i);
                            addNewFullViewTrans.commit();
                            HomeTile tileModel = row.get(0);
                            BaseTileView newView = createView(tileModel.getType());
                            // Each tile fragment gets its model before it is handed to its row.
                            newView.setTileModel(tileModel);
                            newFullView.setInnerFragment(newView, tileModel);
                        } else if (row.size() == 2) {
                            HalfRowView newHalfView = new HalfRowView();
                            FragmentTransaction addNewHalfViewTrans = getChildFragmentManager().beginTransaction();
                            addNewHalfViewTrans.add(layout.getId(), newHalfView, "row" + i);
                            addNewHalfViewTrans.commit();
                            HomeTile tileModel = row.get(0);
                            BaseTileView newView = createView(tileModel.getType());
                            newView.setTileModel(tileModel);
                            // The first tile of the pair goes on the left and the second on the
                            // right.
                            newHalfView.setLeftFragment(newView);
                            tileModel = row.get(1);
                            BaseTileView newView2 = createView(tileModel.getType());
                            newView2.setTileModel(tileModel);
                            newHalfView.setRightFragment(newView2);
                        }
                    }
                }
            }
        }
        // Set even when no page or tiles were found, so later view creations do not retry until
        // onDestroy clears it.
        created = true;

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the next view creation remove any rows restored from saved state and build them
        // again from the model.
        created = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Uses the application context, so the log call does not hold on to the activity.
        Util.logPageView(getActivity().getApplicationContext(), this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
