package com.bradanor.mobilemet.modules.home.interfaces;

/** Told which row of the page menu was chosen. */
public interface NavigationListener {
    /**
     * position is the index of the chosen row in the page menu.
     */
    void onPageSelected(int position);
}
