package com.bradanor.mobilemet.modules.home.utils;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bradanor.mobilemet.views.web.TabletWebView;

/** Dialogs of the tablet screens. */
public class DialogFactory {

    /** Shows a URL with its title in a dialog over the activity. */
    public static void showWebViewDialog(String url, String title, AppCompatActivity activity) {
        Bundle args = new Bundle();
        // The URL and title travel as fragment arguments, which survive the dialog fragment being
        // recreated.
        args.putString("url", url);
        args.putString("title", title);
        TabletWebView dialog = new TabletWebView();
        dialog.setArguments(args);
        dialog.show(activity.getSupportFragmentManager(), "webview");
    }
}
