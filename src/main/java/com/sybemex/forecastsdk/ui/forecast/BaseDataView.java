package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

/**
 * Base of the forecast page's data views: a vertical layout that each view fills with its own
 * layout.
 */
public abstract class BaseDataView extends LinearLayout {

    public BaseDataView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Subclasses inflate their layouts into this, so their rows stack from top to bottom.
        setOrientation(VERTICAL);
    }
}
