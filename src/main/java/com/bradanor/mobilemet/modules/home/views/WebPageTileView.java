package com.bradanor.mobilemet.modules.home.views;

import android.os.Bundle;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.R;

/** Web page tile: opens the tile's URL in a web page of the app. */
public class WebPageTileView extends BaseTileView {

    @Override
    protected int getLayoutId() {
        return R.layout.tablet_label_tile;
    }

    @Override
    protected void tileWasTapped() {
        // The host context must implement Util.PageRequestHandler; the cast below throws
        // ClassCastException otherwise.
        Bundle bundle = new Bundle();
        bundle.putString("url", tile.url);
        ((Util.PageRequestHandler) getContext()).showWebPage(bundle, tile.getLabel());
    }

    @Override
    protected boolean allowsTap() {
        return true;
    }
}
