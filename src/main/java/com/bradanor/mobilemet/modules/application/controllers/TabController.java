package com.bradanor.mobilemet.modules.application.controllers;

import com.bradanor.mobilemet.modules.application.SybeMexApplication;

/**
 * Carries tab and popup requests (from pushes, the widget, tiles and the landing page) to the main
 * screen. While the main screen has registered its handler the tab host is running and requests
 * go straight to it; otherwise the last request is kept until a handler registers.
 */
public class TabController {

    /**
     * The page kinds that the display modes switch on, and the STD_ names that pushes, the widget
     * and pages request. Each STD_ name leads to the page kind it stands for (getPageType).
     */
    public enum TabType {
        DATA, FORECAST, PHOTOS, INBOX, FACEBOOK, WEATHERMAP, RSSARTICLES, RSSARTICLES_DISPLAY, TWITTER, TILES, CONTRIBUTE,
        STD_FORECAST(FORECAST), STD_WEB(FACEBOOK), STD_RSS_ARTICLE(RSSARTICLES), STD_UGC(CONTRIBUTE), STD_MAP(DATA),
        STD_TILES(TILES), STD_TWITTER(TWITTER);

        private final TabType pageType;

        TabType() {
            this.pageType = null;
        }

        TabType(TabType pageType) {
            this.pageType = pageType;
        }

        /** The page kind a request of this type opens. */
        public TabType getPageType() {
            return pageType == null ? this : pageType;
        }
    }

    public interface OnTabRequestHandler {
        void onTabRequested(TabType type);
        void onPopupMessageRequested(int message);
    }

    private static final String REQUESTED_TAB = "requestedTab";

    private OnTabRequestHandler handler;
    private TabType requestedTab;
    private int requestedPopupMessage;

    /** Registers the main screen's handler (null unregisters) and hands it any pending request. */
    public void setOnTabRequestHandler(OnTabRequestHandler handler) {
        this.handler = handler;
        if (handler != null) {
            if (requestedTab != null) {
                TabType tab = requestedTab;
                requestedTab = null;
                handler.onTabRequested(tab.getPageType());
            }
            if (requestedPopupMessage != 0) {
                int message = requestedPopupMessage;
                requestedPopupMessage = 0;
                handler.onPopupMessageRequested(message);
            }
        }
    }

    public boolean isTabHostRunning() {
        return handler != null;
    }

    /** Returns true when the running tab host took the request; else it waits for the host. */
    public boolean requestTab(TabType type) {
        if (handler != null) {
            handler.onTabRequested(type.getPageType());
            return true;
        }
        requestedTab = type;
        return false;
    }

    public void clearRequestedTab() {
        requestedTab = null;
    }

    public void requestPopupMessage(int message) {
        if (handler != null) {
            handler.onPopupMessageRequested(message);
        } else {
            requestedPopupMessage = message;
        }
    }

    /** Reads a request kept by save from the app's saved options. */
    public void load(SybeMexApplication app) {
        String tab = app.getPrefsDatabase().getOptions().getString(REQUESTED_TAB);
        requestedTab = null;
        if (tab != null && !tab.isEmpty()) {
            try {
                requestedTab = TabType.valueOf(tab);
            } catch (IllegalArgumentException e) {
                // a name from another version; no request.
            }
        }
    }

    public void save(SybeMexApplication app) {
        app.getPrefsDatabase().setOption(REQUESTED_TAB, requestedTab == null ? "" : requestedTab.name());
    }
}
