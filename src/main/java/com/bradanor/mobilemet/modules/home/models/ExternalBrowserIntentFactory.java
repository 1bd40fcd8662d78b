package com.bradanor.mobilemet.modules.home.models;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bradanor.mobilemet.modules.config.models.pages.PageModel;
import com.bradanor.mobilemet.modules.home.interfaces.TabIntentFactory;

/** Opens the page's URL in the device's browser (the WEATHERMAP page). */
public class ExternalBrowserIntentFactory implements TabIntentFactory {
    @Override
    public Intent provideIntent(Context context, PageModel page) {
        // No component is named, so the system picks an app for the URL; a null page.url makes
        // Uri.parse throw.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(page.url));
    }
}
