package com.bradanor.mobilemet.dialogs;

import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's popup activities, which the manifest gives the dialog theme. They fill the
 * screen while full screen is preferred (phones); the tablet display mode turns that off, which
 * leaves them windowed.
 */
public class DialogWrapper extends AppCompatActivity {
    private static boolean fullScreenPreferred = true;

    public static void setFullScreenPreferred(boolean preferred) {
        fullScreenPreferred = preferred;
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        if (fullScreenPreferred) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
