/*
 * Twitter tile: a tap puts the tile's twitter value into a bundle and asks the host activity,
 * which must implement Util.PageRequestHandler, to show that page.
 */
package com.bradanor.mobilemet.modules.home.views;

import android.os.Bundle;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.R;

/** Twitter tile: opens the twitter page of the tile's timeline. */
public class TabletTwitterTileView extends BaseTileView {

    @Override
    protected int getLayoutId() {
        return R.layout.tablet_label_tile;
    }

    @Override
    protected void tileWasTapped() {
        Bundle bundle = new Bundle();
        // Stored under the key the page handler reads.
        bundle.putString("twitter", tile.twitter);
        ((Util.PageRequestHandler) getContext()).showTwitterPage(bundle, tile.getLabel());
    }

    @Override
    protected boolean allowsTap() {
        return true;
    }
}
