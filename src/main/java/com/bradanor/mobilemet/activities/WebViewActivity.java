package com.bradanor.mobilemet.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.bradanor.mobilemet.views.web.TabletWebView;

/** Shows a URL full screen under its title (phones). adjustHeight resizes the page for the keyboard. */
public class WebViewActivity extends AppCompatActivity {

    public static Intent provideIntent(Context context, String url, String title, boolean adjustHeight) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("adjustHeight", adjustHeight);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        if (getIntent().getBooleanExtra("adjustHeight", false)) {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        if (savedInstanceState == null) {
            TabletWebView page = new TabletWebView();
            page.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commit();
        }
    }
}
