package com.bradanor.mobilemet.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bumptech.glide.Glide;
import com.sybemex.forecastsdk.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The CONTRIBUTE page: the user picks a photo, writes a caption and sends both to the UGC host
 * through the web connector. A failed upload asks the main screen for the uploadFailed popup.
 */
public class SubmitContentPopup extends DialogWrapper {
    private static final String TAG = "SubmitContentPopup";
    static final int PICK_PHOTO = 1;

    private Uri photo;
    private ImageView preview;
    private EditText caption;
    private Button send;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.submit_content_popup);
        setTitle(R.string.contributeTitle);

        preview = findViewById(R.id.photo);
        caption = findViewById(R.id.caption);
        send = findViewById(R.id.send);
        send.setEnabled(false);
        findViewById(R.id.choosePhoto).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PHOTO);
            }
        });
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                send();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        Util.logPageView(this, this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_PHOTO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            photo = data.getData();
            Glide.with(this).load(photo).into(preview);
            send.setEnabled(true);
        }
    }

    private void send() {
        send.setEnabled(false);
        final Uri content = photo;
        final String text = caption.getText().toString();
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean sent = false;
                try (InputStream in = getContentResolver().openInputStream(content)) {
                    ByteArrayOutputStream data = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        data.write(buffer, 0, n);
                    }
                    String type = getContentResolver().getType(content);
                    String id = SybeMexApplication.getInstance().getBaronWebConnector()
                            .uploadContent(data.toByteArray(), type == null ? "image/jpeg" : type, text);
                    Logger.dLog(TAG, "Photo sent as " + id, getApplicationContext());
                    sent = true;
                } catch (IOException e) {
                    Logger.eLog(TAG, "Photo not sent: " + e, getApplicationContext());
                }
                final boolean done = sent;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (done) {
                            Toast.makeText(getApplicationContext(), R.string.uploadSent, Toast.LENGTH_LONG).show();
                        } else {
                            SybeMexApplication.getInstance().tabController.requestPopupMessage(R.string.uploadFailed);
                        }
                        finish();
                    }
                });
            }
        }, TAG).start();
    }
}
