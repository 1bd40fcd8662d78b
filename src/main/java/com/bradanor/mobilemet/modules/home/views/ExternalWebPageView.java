package com.bradanor.mobilemet.modules.home.views;

import android.content.Intent;
import android.net.Uri;

import com.bradanor.mobilemet.R;

/** External web page tile: opens the tile's URL in the device's browser. */
public class ExternalWebPageView extends BaseTileView {

    @Override
    protected int getLayoutId() {
        return R.layout.tablet_label_tile;
    }

    @Override
    protected void tileWasTapped() {
        // Any app that handles the URL may open it; a null tile.url makes Uri.parse throw.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tile.url)));
    }

    @Override
    protected boolean allowsTap() {
        return true;
    }
}
