/*
 * Checks how the CONTRIBUTE popup uploads a user photo. sendPhoto opens SubmitContentPopup with
 * the intent PopupIntentFactory builds for config page 8. It feeds back a JPEG file as the picked
 * content, types a caption and presses send. A successful send is recorded in MediaApi.uploads on
 * the StubServer. A failed send is reported through the TabController's popup-message callback,
 * which setUp captures in popups.
 */
package com.bradanor.mobilemet.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.config.models.pages.PageModel;
import com.bradanor.mobilemet.modules.home.models.PopupIntentFactory;

import com.sybemex.forecastsdk.controllers.SdkTestSupport;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.MediaApi;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class SubmitContentPopupTest {
    private StubServer server;
    private final SybeMexApplication app = SybeMexApplication.getInstance();
    /**
     * Message resource ids that the app asked TabController to show; this must stay empty after a
     * good upload.
     */
    private final List<Integer> popups = new ArrayList<>();
    /**
     * An 8×8 bitmap compressed to JPEG at quality 90 in setUp; the server must receive exactly
     * these bytes.
     */
    private byte[] photo;

    @Before
    public void setUp() throws Exception {
        // uploads is static on MediaApi, so it is cleared to keep one test's uploads out of the
        // other's count.
        MediaApi.uploads.clear();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        photo = jpeg.toByteArray();
        server = SdkTestSupport.serve();
        // Records popup requests. tearDown removes this handler because tabController belongs to
        // the shared application object.
        app.tabController.setOnTabRequestHandler(new TabController.OnTabRequestHandler() {
            public void onTabRequested(TabController.TabType type) {
            }

            public void onPopupMessageRequested(int message) {
                popups.add(message);
            }
        });
    }

    @After
    public void tearDown() {
        app.tabController.setOnTabRequestHandler(null);
        SdkTestSupport.stop(server);
    }

    @Test
    public void contributeTabSendsThePickedPhotoAndCaptionToTheUgcHost() throws Exception {
        sendPhoto("Hail in Denver");
        assertEquals(1, MediaApi.uploads.size());
        MediaApi.Upload upload = MediaApi.uploads.get("ugc-1");
        assertEquals("Hail in Denver", upload.caption);
        assertEquals("image/jpeg", upload.type);
        assertArrayEquals(photo, upload.photo);
        assertTrue(popups.isEmpty());
    }

    @Test
    public void aFailedUploadRequestsTheUploadFailedPopup() throws Exception {
        // Util.serverUrl sends each request to the base URL in this setting, so the upload goes to
        // this address instead of the StubServer and fails.
        System.setProperty("mobilemet.server", "http://127.0.0.1:1");
        sendPhoto("Hail");
        assertEquals(List.of(R.string.uploadFailed), popups);
    }

    /** Opens the CONTRIBUTE page as the main screen does, picks the photo, writes the caption, sends and waits for the popup to close. */
    private SubmitContentPopup sendPhoto(String caption) throws Exception {
        // The CONTRIBUTE page is expected at index 8 of the app config; the assertion stops the
        // test early if another page sits there.
        PageModel page = app.config.pages.get(8);
        assertEquals(TabController.TabType.CONTRIBUTE, page.getType());
        Intent intent = new PopupIntentFactory<>(SubmitContentPopup.class).provideIntent(app, page);
        SubmitContentPopup popup = Robolectric.buildActivity(SubmitContentPopup.class, intent).setup().get();

        // The file in the cache directory is returned below as a file: Uri, which the popup reads
        // as the chosen photo.
        File file = new File(app.getCacheDir(), "photo.jpg");
        Files.write(file.toPath(), photo);
        popup.findViewById(R.id.choosePhoto).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(popup).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Robolectric runs no picker app, so the GET_CONTENT result is delivered directly with the
        // file's Uri and RESULT_OK.
        shadowOf(popup).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ((EditText) popup.findViewById(R.id.caption)).setText(caption);
        popup.findViewById(R.id.send).performClick();

        // The popup finishes once the upload ends, whether it succeeded or failed, so both tests
        // wait for isFinishing before checking results.
        SdkTestSupport.await(popup::isFinishing);
        assertTrue(popup.isFinishing());
        return popup;
    }
}
