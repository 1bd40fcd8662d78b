/*
 * A SybeMexConfig reads its product configuration as soon as it is built, and init can be called
 * again at any time to re-read it. read builds each of feeds, twitterConfigMap and pages in a new
 * collection, then swaps it into the public field. Both refresh methods run on one single-thread
 * executor, so product and UI downloads happen one after the other in the order they were asked
 * for. Their results reach listeners through a handler on the main looper. The UI archive is kept
 * whole for inputStreamForArchivedFile and also unpacked into files/ui, where imagePathForFilename
 * looks.
 */
package com.bradanor.mobilemet.utils.config;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.listeners.ProductDownloadListener;
import com.bradanor.mobilemet.listeners.UIDownloadListener;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.config.models.FeedModel;
import com.bradanor.mobilemet.modules.config.models.TwitterConfigModel;
import com.bradanor.mobilemet.modules.config.models.pages.HomePageModel;
import com.bradanor.mobilemet.modules.config.models.pages.MediaPageModel;
import com.bradanor.mobilemet.modules.config.models.pages.PageModel;
import com.bradanor.mobilemet.modules.config.models.pages.TwitterPageModel;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sybemex.forecastsdk.models.BSAdInfo;
import com.sybemex.forecastsdk.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The app's page configuration. The product configuration (productConfig.json: pages, feeds,
 * twitter timelines) ships in the app's assets; refreshProductConfig downloads a newer one from the
 * mobile host into the app's files. refreshDynamicUI downloads the UI archive (ui.zip, images the
 * configuration names) and unpacks it under files/ui. Listeners are told on the main thread when a
 * refresh is done, whether or not anything changed.
 */
public class SybeMexConfig {
    private static final String TAG = "BaronWx:Config";
    static final String PRODUCT_FILE = "productConfig.json";
    static final String UI_FILE = "ui.zip";

    public List<PageModel> pages = new ArrayList<>();
    public List<FeedModel> feeds = new ArrayList<>();
    public Map<String, TwitterConfigModel> twitterConfigMap = new HashMap<>();
    public String preRollAdsUrl;

    private final List<UIDownloadListener> uiListeners = new ArrayList<>();
    private final List<ProductDownloadListener> productListeners = new ArrayList<>();
    private final Executor downloads = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public SybeMexConfig() {
        init(SybeMexApplication.getInstance());
    }

    /** Reads the downloaded product configuration, or the shipped one when none was downloaded. */
    public void init(Context context) {
        // getFileStreamPath gives the file of that name in the app's files directory; a file there
        // is read in place of the shipped asset.
        File saved = context.getFileStreamPath(PRODUCT_FILE);
        try (InputStream in = saved.exists() ? new FileInputStream(saved) : context.getAssets().open(PRODUCT_FILE)) {
            read(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject());
        } catch (Exception e) {
            Logger.eLog(TAG, "Product configuration not read: " + e, context);
            if (saved.exists()) {
                saved.delete();
                init(context);
            }
        }
    }

    /**
     * Each collection is built in full before its field is assigned, so code holding the earlier
     * list or map keeps a complete one. If reading fails part way, init catches it: fields
     * assigned before the failure hold new values, the rest keep their old ones.
     */
    private void read(JsonObject json) {
        List<FeedModel> newFeeds = new ArrayList<>();
        if (json.has("feeds")) {
            for (JsonElement feed : json.getAsJsonArray("feeds")) {
                newFeeds.add(new FeedModel(feed.getAsJsonObject()));
            }
        }
        feeds = newFeeds;
        Map<String, TwitterConfigModel> newTwitter = new HashMap<>();
        if (json.has("twitter")) {
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("twitter").entrySet()) {
                newTwitter.put(entry.getKey(), new TwitterConfigModel(entry.getValue().getAsJsonObject()));
            }
        }
        twitterConfigMap = newTwitter;
        preRollAdsUrl = Util.Json.get_optional_string(json, "preRollAdsUrl", "");
        List<PageModel> newPages = new ArrayList<>();
        // The "pages" array is required: without it getAsJsonArray returns null and the loop
        // throws, which init catches and logs.
        for (JsonElement element : json.getAsJsonArray("pages")) {
            JsonObject page = element.getAsJsonObject();
            // The type is upper-cased with Locale.US so the lookup does not depend on the device
            // language, as a Turkish locale would change the case of "i". It is then looked up as
            // a TabController.TabType constant, whose page type picks the model class. A type with
            // no matching constant makes valueOf throw, so one unknown page fails the whole read.
            switch (TabController.TabType.valueOf(Util.Json.get_required_string(page, "type").toUpperCase(Locale.US)).getPageType()) {
                case TILES:
                    newPages.add(new HomePageModel(page, this));
                    break;
                case PHOTOS:
                    newPages.add(new MediaPageModel(page, this));
                    break;
                case TWITTER:
                    newPages.add(new TwitterPageModel(page, this));
                    break;
                default:
                    newPages.add(new PageModel(page, this));
            }
        }
        pages = newPages;
    }

    /**
     * Linear search by _id. An id that no feed has throws IllegalArgumentException rather than
     * returning null, so callers must pass ids taken from this configuration.
     */
    public FeedModel getFeed(long id) {
        for (FeedModel feed : feeds) {
            if (feed._id == id) {
                return feed;
            }
        }
        throw new IllegalArgumentException("No feed " + id);
    }

    /** An ad of a page or tile: {"key": ad unit, "type": "banner" or "square"}. */
    public static BSAdInfo readAd(JsonObject json) {
        return new BSAdInfo(Util.Json.get_required_string(json, "key"), Util.Json.get_optional_string(json, "type", "banner"));
    }

    /** The page a fragment was opened for (its "page_id" argument), or null. */
    public static PageModel getPage(Fragment fragment) {
        SybeMexConfig config = SybeMexApplication.getInstance().config;
        if (config == null || fragment.getArguments() == null) {
            return null;
        }
        // page_id is an index into pages: with three pages, 0 to 2 return a page, while -1
        // (argument absent) or 3 return null.
        int pageId = fragment.getArguments().getInt("page_id", -1);
        return (pageId >= 0 && pageId < config.pages.size()) ? config.pages.get(pageId) : null;
    }

    /**
     * Builds an https address for the file under /config/ on the host named by
     * R.string.mobileHostName, then passes it through the forecast SDK's serverUrl.
     */
    private static String url(Context context, String file) {
        return com.sybemex.forecastsdk.utils.Util.serverUrl("https://" + context.getString(R.string.mobileHostName) + "/config/" + file);
    }

    public void refreshProductConfig(final Context context) {
        downloads.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A failed download is only logged, and init and the listeners still run
                    // afterwards, so listeners are told even when nothing changed.
                    Util.fetchRemoteProductConfigFile(context, url(context, PRODUCT_FILE), PRODUCT_FILE, "productConfig");
                } catch (Exception e) {
                    Logger.eLog(TAG, "Product configuration not refreshed: " + e, context);
                }
                // init runs on the main thread, so the public fields are replaced there and not on
                // the download thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        init(context);
                        // Iterating over a copy lets a listener add or remove listeners during its
                        // callback without a ConcurrentModificationException.
                        for (ProductDownloadListener listener : new ArrayList<>(productListeners)) {
                            listener.productsDownloaded();
                        }
                    }
                });
            }
        });
    }

    public void refreshDynamicUI(final Context context) {
        downloads.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File archive = context.getFileStreamPath(UI_FILE);
                    // Comparing lastModified before and after the fetch shows whether a new
                    // archive was written. -1 stands for no archive yet, so a first download
                    // counts as changed and is unpacked.
                    long before = archive.exists() ? archive.lastModified() : -1;
                    Util.fetchRemoteUIConfigFile(context, url(context, UI_FILE), UI_FILE, "uiConfig");
                    if (archive.exists() && archive.lastModified() != before) {
                        unpack(archive, new File(context.getFilesDir(), "ui"));
                    }
                } catch (Exception e) {
                    Logger.eLog(TAG, "UI archive not refreshed: " + e, context);
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (UIDownloadListener listener : new ArrayList<>(uiListeners)) {
                            listener.uiDownloaded();
                        }
                    }
                });
            }
        });
    }

    /**
     * Each entry is written under the last part of its name only, so "icons/sun.png" becomes
     * dir/sun.png, and of two entries with the same last part the later one is kept. Directory
     * entries are skipped, and files already in dir are overwritten but never removed.
     */
    private static void unpack(File archive, File dir) throws IOException {
        dir.mkdirs();
        try (ZipFile zip = new ZipFile(archive)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File out = new File(dir, new File(entry.getName()).getName());
                if (entry.isDirectory()) {
                    continue;
                }
                try (InputStream in = zip.getInputStream(entry); OutputStream os = new FileOutputStream(out)) {
                    copy(in, os);
                }
            }
        }
    }

    /**
     * Copies until read reports the end of the stream. It closes neither stream; the callers' try
     * blocks do that.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    /** The unpacked UI archive image of that name (with or without .png/.jpg), or null. */
    public static String imagePathForFilename(String filename, Context context) {
        if (filename == null) {
            return null;
        }
        File dir = new File(context.getFilesDir(), "ui");
        // Candidates are tried in this order: for "sun" that is files/ui/sun, then sun.png, then
        // sun.jpg. Only the last name part is used, matching how unpack flattens entries.
        for (String name : new String[] { filename, filename + ".png", filename + ".jpg" }) {
            File file = new File(dir, new File(name).getName());
            if (file.isFile()) {
                return file.getAbsolutePath();
            }
        }
        return null;
    }

    /** The contents of a file of the UI archive, found by its name (or path's last part), or null. */
    public static InputStream inputStreamForArchivedFile(String path, Context context) {
        File archive = context.getFileStreamPath(UI_FILE);
        if (path == null || !archive.exists()) {
            return null;
        }
        // Only the last part of path is compared, so "a/b/sun.png" and "sun.png" find the same
        // entry, and the first matching entry in the archive wins.
        String name = new File(path).getName();
        try (ZipFile zip = new ZipFile(archive)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory() && new File(entry.getName()).getName().equals(name)) {
                    // The entry is read fully into memory, so the returned stream stays readable
                    // after the try closes the ZipFile.
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    try (InputStream in = zip.getInputStream(entry)) {
                        copy(in, data);
                    }
                    return new ByteArrayInputStream(data.toByteArray());
                }
            }
        } catch (IOException e) {
            // A damaged or unreadable archive gives null after logging, as a missing one does.
            Logger.eLog(TAG, "UI archive not read: " + e, context);
        }
        return null;
    }

    /**
     * Adding the same listener twice keeps a single registration, compared by equals;
     * removeUIDownloadListener undoes it.
     */
    public void addUIDownloadListener(UIDownloadListener listener) {
        if (!uiListeners.contains(listener)) {
            uiListeners.add(listener);
        }
    }

    public void removeUIDownloadListener(UIDownloadListener listener) {
        uiListeners.remove(listener);
    }

    public void addProductDownloadListener(ProductDownloadListener listener) {
        if (!productListeners.contains(listener)) {
            productListeners.add(listener);
        }
    }

    public void removeProductDownloadListener(ProductDownloadListener listener) {
        productListeners.remove(listener);
    }
}
