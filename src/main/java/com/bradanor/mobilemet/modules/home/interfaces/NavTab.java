package com.bradanor.mobilemet.modules.home.interfaces;

import com.bradanor.mobilemet.modules.application.controllers.TabController;

/** An entry of the page menu. */
public interface NavTab {
    /**
     * The text shown for this entry in the page menu.
     */
    String getMenuTitle();
    TabController.TabType getType();
}
