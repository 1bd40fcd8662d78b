/*
 * Tests of TabController's request queue. Tab and popup requests made while no handler is set are
 * held, and they are delivered in order once setOnTabRequestHandler gives one. Each requested tab
 * type reaches the handler as its page type. save and load carry a pending tab request over to a
 * new controller, while a cleared request is not restored.
 */
package com.bradanor.mobilemet.modules.application.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController.TabType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TabControllerTest {

    /**
     * Records tab and popup requests in one list, in arrival order, so the test can check how the
     * two kinds interleave.
     */
    static class Host implements TabController.OnTabRequestHandler {
        final List<Object> requests = new ArrayList<>();

        @Override
        public void onTabRequested(TabType type) {
            requests.add(type);
        }

        @Override
        public void onPopupMessageRequested(int message) {
            requests.add(message);
        }
    }

    @Test
    public void requestsWaitForTheTabHostAndReachThePageOfTheirKind() {
        TabController tabs = new TabController();
        // With no handler set, requestTab returns false and the request is held.
        assertFalse(tabs.requestTab(TabType.STD_MAP));
        tabs.requestPopupMessage(7);
        assertFalse(tabs.isTabHostRunning());

        Host host = new Host();
        tabs.setOnTabRequestHandler(host);
        assertTrue(tabs.isTabHostRunning());
        assertTrue(tabs.requestTab(TabType.STD_WEB));
        assertTrue(tabs.requestTab(TabType.STD_FORECAST));
        assertTrue(tabs.requestTab(TabType.INBOX));
        // The held STD_MAP request arrives as DATA ahead of the held popup 7; requests made
        // afterwards arrive as they are made. STD_WEB becomes FACEBOOK and STD_FORECAST becomes
        // FORECAST, while INBOX stays INBOX.
        assertEquals(Arrays.asList(TabType.DATA, 7, TabType.FACEBOOK, TabType.FORECAST, TabType.INBOX), host.requests);
        for (TabType type : TabType.values()) {
            // No page type carries the "STD_" prefix, so the handler never receives a requested
            // type unchanged.
            assertFalse(type.getPageType().name().startsWith("STD_"));
        }
        // Removing the handler marks the tab host as stopped again.
        tabs.setOnTabRequestHandler(null);
        assertFalse(tabs.isTabHostRunning());
    }

    @Test
    public void aPendingRequestIsSavedAndAClearedOneIsNot() {
        SybeMexApplication app = SybeMexApplication.getInstance();
        TabController tabs = new TabController();
        tabs.requestTab(TabType.STD_TWITTER);
        // The pending STD_TWITTER request is stored through the application, and load on a new
        // controller reads it back.
        tabs.save(app);
        TabController restored = new TabController();
        restored.load(app);
        Host host = new Host();
        restored.setOnTabRequestHandler(host);
        // The restored request is delivered when the handler is set, as its page type TWITTER.
        assertEquals(Arrays.asList(TabType.TWITTER), host.requests);

        // Clearing and saving again overwrites the stored request, so the next controller restores
        // nothing.
        tabs.clearRequestedTab();
        tabs.save(app);
        restored = new TabController();
        restored.load(app);
        host = new Host();
        restored.setOnTabRequestHandler(host);
        assertTrue(host.requests.isEmpty());
    }
}
