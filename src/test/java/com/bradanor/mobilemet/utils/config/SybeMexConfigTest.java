/*
 * Tests the app configuration: the shipped page list parsed into typed page and tile models, and
 * the lookup of a page from a fragment's page_id argument. It also checks refreshing the product
 * config and the UI archive from a stub host, keeping the local copy when the host answers 304,
 * and ending both refreshes with the shipped pages when the host cannot be reached. Refreshes
 * finish asynchronously, so the tests count listener callbacks in arrays and await the counts.
 * Some tests start a server and the After method stops it.
 */
package com.bradanor.mobilemet.utils.config;

import static com.sybemex.forecastsdk.controllers.SdkTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController.TabType;
import com.bradanor.mobilemet.modules.config.models.pages.HomePageModel;
import com.bradanor.mobilemet.modules.config.models.pages.MediaPageModel;
import com.bradanor.mobilemet.modules.config.models.pages.TwitterPageModel;
import com.bradanor.mobilemet.modules.config.models.tiles.AdTileModel;
import com.bradanor.mobilemet.modules.config.models.tiles.FeedTileModel;
import com.bradanor.mobilemet.modules.config.models.tiles.HomeTile;

import com.sybemex.forecastsdk.controllers.SdkTestSupport;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SybeMexConfigTest {
    private StubServer server;

    @After
    public void stopServer() {
        SdkTestSupport.stop(server);
    }

    @Test
    public void readsTheShippedPagesAndFindsAFragmentsPage() {
        SybeMexConfig config = SybeMexApplication.getInstance().config;
        // Ten pages, indices 0 to 9, which is why page_id 10 below finds nothing.
        assertEquals(10, config.pages.size());
        HomePageModel home = (HomePageModel) config.pages.get(0);
        assertEquals("Home", home.getMenuTitle());
        assertEquals(TabType.TILES, home.getType());
        assertEquals(HomeTile.TileSize.FULL, home.tiles.get(0).getSize());
        // The tile at index 3 is a feed tile for feed 1 that opens page index 3.
        FeedTileModel news = (FeedTileModel) home.tiles.get(3);
        assertEquals(1, news.feed._id);
        assertEquals(3, news.page_index);
        AdTileModel ad = (AdTileModel) home.tiles.get(5);
        assertEquals(AdTileModel.AdTileSize.STANDARD, ad.adSize);
        assertEquals("ca-app-pub-3940256099942544/6300978111", ad.ad.getAdNetworkKey());
        assertEquals("banner", config.pages.get(1).ad_list.get(0).getType());
        // assertSame: the twitter page holds the very object stored under "main" in the map.
        assertSame(config.twitterConfigMap.get("main"), ((TwitterPageModel) config.pages.get(5)).twitter);
        assertEquals("Weather radio", ((MediaPageModel) config.pages.get(6)).media.notify_title);

        Fragment fragment = new Fragment();
        Bundle args = new Bundle();
        args.putInt("page_id", 6);
        fragment.setArguments(args);
        // getPage reads page_id from the fragment's arguments. Index 6 gives that page, and index
        // 10, one past the last, gives null rather than throwing.
        assertSame(config.pages.get(6), SybeMexConfig.getPage(fragment));
        args.putInt("page_id", 10);
        assertNull(SybeMexConfig.getPage(fragment));
    }

    @Test
    public void refreshesFromTheMobileHostKeepsAnUnchangedCopyAndFindsArchivedImages() throws Exception {
        server = SdkTestSupport.serve();
        SybeMexApplication app = SybeMexApplication.getInstance();
        SybeMexConfig config = app.config;
        // done[0] counts product config downloads and done[1] UI downloads; the arrays let the
        // lambdas increment them.
        final int[] done = new int[2];
        config.addProductDownloadListener(() -> done[0]++);
        config.addUIDownloadListener(() -> done[1]++);

        // The host's copy names the first page "Today", unlike the shipped "Home".
        config.refreshProductConfig(app);
        await(() -> done[0] == 1);
        assertEquals("Today", config.pages.get(0).title);

        // The server answers 304 to the stored ETag, so the local copy stays as it is.
        String local = new String(readAll(app.openFileInput("productConfig.json")), StandardCharsets.UTF_8);
        // The rewritten local file now differs from the host's copy. If the second refresh
        // downloaded again instead of taking the 304, the title would go back to "Today".
        try (FileOutputStream out = app.openFileOutput("productConfig.json", Context.MODE_PRIVATE)) {
            out.write(local.replace("\"Today\"", "\"Local\"").getBytes(StandardCharsets.UTF_8));
        }
        config.refreshProductConfig(app);
        await(() -> done[0] == 2);
        assertEquals("Local", config.pages.get(0).title);

        // Before the UI archive is downloaded there is no path for this image.
        assertNull(SybeMexConfig.imagePathForFilename("wx_cloudy", app));
        config.refreshDynamicUI(app);
        await(() -> done[1] == 1);
        assertNotNull(SybeMexConfig.imagePathForFilename("wx_cloudy", app));
        // The file is read from inside the downloaded archive by its path there; 79 is the byte
        // length of that file as served.
        assertEquals(79, readAll(SybeMexConfig.inputStreamForArchivedFile("ui/wx_cloudy.png", app)).length);
        assertNotNull(Util.Json.load_bitmap_from_filepath("wx_cloudy", app));
    }

    @Test
    public void anUnreachableHostStillEndsTheRefreshesWithTheShippedPages() throws Exception {
        // Port 1 on the loopback address refuses the connection, so both downloads fail.
        System.setProperty("mobilemet.server", "http://127.0.0.1:1");
        SybeMexApplication app = SybeMexApplication.getInstance();
        final int[] done = new int[1];
        app.config.addProductDownloadListener(() -> done[0]++);
        app.config.addUIDownloadListener(() -> done[0]++);
        app.config.refreshProductConfig(app);
        app.config.refreshDynamicUI(app);
        // Both refreshes still call their listeners, once each, so done reaches 2.
        await(() -> done[0] == 2);
        // The first page keeps its shipped title.
        assertEquals("Home", app.config.pages.get(0).title);

        // a host that answers 404 leaves no UI archive
        server = SdkTestSupport.serve();
        // The "/none" path makes the stub host answer 404 to the UI archive request.
        System.setProperty("mobilemet.server", server.url() + "/none");
        app.config.refreshDynamicUI(app);
        await(() -> done[0] == 3);
        assertFalse(app.getFileStreamPath("ui.zip").exists());
    }

    private static byte[] readAll(InputStream in) throws Exception {
        // try-with-resources closes the passed stream once all its bytes are read.
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
