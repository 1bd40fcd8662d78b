/*
 * Builds an explicit Intent for an activity class fixed at construction, for pages that open as
 * their own screen instead of a fragment.
 */
package com.bradanor.mobilemet.modules.home.models;

import android.content.Context;
import android.content.Intent;

import com.bradanor.mobilemet.modules.config.models.pages.PageModel;
import com.bradanor.mobilemet.modules.home.interfaces.TabIntentFactory;

/** Opens a page as a popup activity of the given class. */
public class PopupIntentFactory<T> implements TabIntentFactory {
    /**
     * The activity the Intent starts; one factory instance always opens the same class.
     */
    private final Class<T> popupClass;

    public PopupIntentFactory(Class<T> popupClass) {
        this.popupClass = popupClass;
    }

    @Override
    public Intent provideIntent(Context context, PageModel page) {
        // The Intent carries no extras.
        return new Intent(context, popupClass);
    }
}
