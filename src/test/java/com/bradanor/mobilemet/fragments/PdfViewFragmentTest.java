/*
 * Robolectric tests of the PDF page, in which the test itself plays the download manager. Each
 * test gets a PdfViewFragment to queue a download, either directly or through a tapped web link.
 * download() then checks the single queued request and sends a completion broadcast for an
 * unrelated id, which must leave the spinner showing. Next it copies the file from the stub server
 * into the request's destination and sends the completion the page waits for. Afterwards the tests
 * read the PDFView's page count, plus the error log for a file that is not a PDF.
 */
package com.bradanor.mobilemet.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.modules.home.activities.MobileMetActivity;
import com.bradanor.mobilemet.views.twitter.TabletTwitterViewTest;
import com.github.barteksc.pdfviewer.PDFView;

import com.sybemex.forecastsdk.controllers.SdkTestSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PdfViewFragmentTest {
    private StubServer server;
    /**
     * The Application Robolectric built for this test; it is used for shadows, system services and
     * the broadcasts that stand in for DownloadManager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = SdkTestSupport.serve();
        // Storage permissions are granted up front, so permission checks on the Downloads folder
        // the page writes into pass under Robolectric.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        SdkTestSupport.stop(server);
    }

    @Test
    public void downloadsThePdfIntoDownloadsAndShowsItsPages() throws Exception {
        PdfViewFragment page = openAndDownload("forecast.pdf");
        // The served forecast.pdf has two pages; a count of 2 shows the file was written and then
        // rendered.
        assertEquals(2, ((PDFView) page.getView().findViewById(R.id.pdfView)).getPageCount());
    }

    @Test
    public void aFileThatIsNotAPdfReachesTheErrorListener() throws Exception {
        PdfViewFragment page = openAndDownload("notapdf.pdf");
        // A file that does not parse as a PDF leaves zero pages, and the fragment's error listener
        // logs "onError" under its own tag.
        assertEquals(0, ((PDFView) page.getView().findViewById(R.id.pdfView)).getPageCount());
        assertTrue(ShadowLog.getLogsForTag("PdfViewFragment").stream().anyMatch(l -> l.msg.equals("onError")));
    }

    /** A tapped link to a PDF in the app's web page opens the PDF page with that file. */
    @Test
    public void aTappedPdfLinkOfAWebPageOpensThePdfPage() throws Exception {
        // The "tab" extra STD_WEB makes the activity start on its web page, whose WebView receives
        // the tapped link below.
        MobileMetActivity screen = Robolectric.buildActivity(MobileMetActivity.class,
                new Intent(app, MobileMetActivity.class).putExtra("tab", "STD_WEB")).setup().get();
        ShadowLooper.idleMainLooper();
        WebView web = screen.findViewById(R.id.webview);
        // A true return means the app's client handled the PDF link itself instead of letting the
        // WebView load it; the request is built with a helper from another test.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                TabletTwitterViewTest.request("https://mobile.mobilemet.example/media/forecast.pdf")));
        ShadowLooper.idleMainLooper();
        // Handling the link replaced the content of page_container with the PDF fragment, which
        // has already queued its download.
        PdfViewFragment page = (PdfViewFragment) screen.getSupportFragmentManager().findFragmentById(R.id.page_container);
        assertEquals(2, ((PDFView) download(page, "forecast.pdf").getView().findViewById(R.id.pdfView)).getPageCount());
    }

    /** Opens the PDF page for the mobile host's file and downloads it. */
    private PdfViewFragment openAndDownload(String name) throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PdfViewFragment page = PdfViewFragment.newInstance("https://mobile.mobilemet.example/media/" + name);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        return download(page, name);
    }

    /** Plays DownloadManager's part for the page's file (another download ends first) and waits for the page's answer. */
    private PdfViewFragment download(PdfViewFragment page, String name) throws Exception {
        ShadowDownloadManager downloads = shadowOf(app.getSystemService(DownloadManager.class));
        // Exactly one request is expected; the page must queue its file once, not repeatedly.
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        // The page was given the mobile host's URL, yet the queued URI is expected on the stub
        // server's address with the same /media/<name> path.
        assertEquals(server.url() + "/media/" + name, request.getUri().toString());
        File file = new File(request.getDestination().getPath());
        // The destination must be the named file in the public Downloads directory; copying later
        // writes to this path.
        assertEquals(new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), name), file);
        // Id 7 is a different download finishing; the page has to ignore completions that are not
        // for its own request.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
        ShadowLooper.idleMainLooper();
        // any load the page started ends and reports before the file is there
        for (Thread load : Thread.getAllStackTraces().keySet()) {
            // Joining every thread named "PDFView load" makes sure that any load the stray
            // broadcast triggered has finished before the spinner is checked.
            if (load.getName().equals("PDFView load")) load.join();
        }
        // A second idle runs the callbacks that the joined load threads posted back to the main
        // looper.
        ShadowLooper.idleMainLooper();
        View progress = page.getView().findViewById(R.id.progress);
        // The spinner still showing proves that the id-7 broadcast did not make the page load or
        // fail.
        assertEquals("another download loads nothing", View.VISIBLE, progress.getVisibility());
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            // REPLACE_EXISTING overwrites a file left at the same path, so the bytes are always
            // the ones just served.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // Id 0 is the completion the page is waiting for; it is sent only after the file exists.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));

        // Loading runs off the main thread, so the test polls until the page hides the spinner; it
        // then requires GONE, not INVISIBLE.
        SdkTestSupport.await(() -> progress.getVisibility() != View.VISIBLE);
        assertEquals(View.GONE, progress.getVisibility());
        return page;
    }
}
