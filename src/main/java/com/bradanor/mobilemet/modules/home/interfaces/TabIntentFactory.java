package com.bradanor.mobilemet.modules.home.interfaces;

import android.content.Context;
import android.content.Intent;

import com.bradanor.mobilemet.modules.config.models.pages.PageModel;

/** Opens a page that has no fragment: the Intent that shows it. */
public interface TabIntentFactory {
    /**
     * page is the configured page being opened.
     */
    Intent provideIntent(Context context, PageModel page);
}
