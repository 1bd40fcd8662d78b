package com.bradanor.mobilemet.views;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.bradanor.mobilemet.R;

/**
 * Says that there is no internet connection. Trying again returns to the landing page, which
 * stayed open beneath and goes on with the launch when it resumes with the network back.
 */
public class NoInternetActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.no_internet);
        findViewById(R.id.tryAgainButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing is checked here; the landing page beneath does the check when it
                // resumes.
                finish();
            }
        });
    }
}
