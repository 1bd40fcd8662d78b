/*
 * Map tile: tapping it asks the application's tab controller to switch to the standard map tab.
 */
package com.bradanor.mobilemet.modules.home.views;

import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.R;

/** Map tile: opens the map page. */
public class WeatherMapView extends BaseTileView {

    @Override
    protected int getLayoutId() {
        return R.layout.tablet_label_tile;
    }

    @Override
    protected void tileWasTapped() {
        // The tab controller handles the switch.
        SybeMexApplication.getInstance().tabController.requestTab(TabController.TabType.STD_MAP);
    }

    @Override
    protected boolean allowsTap() {
        return true;
    }
}
