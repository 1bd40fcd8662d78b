/*
 * Contribute tile: tapping it asks the application's tab controller to switch to the standard UGC
 * tab.
 */
package com.bradanor.mobilemet.modules.home.views;

import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.R;

/** Contribute tile: opens the page for sending a photo in. */
public class UGCTileView extends BaseTileView {

    @Override
    protected int getLayoutId() {
        return R.layout.tablet_label_tile;
    }

    @Override
    protected void tileWasTapped() {
        // The tab controller decides how the tab is shown.
        SybeMexApplication.getInstance().tabController.requestTab(TabController.TabType.STD_UGC);
    }

    @Override
    protected boolean allowsTap() {
        return true;
    }
}
