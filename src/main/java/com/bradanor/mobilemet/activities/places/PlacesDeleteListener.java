package com.bradanor.mobilemet.activities.places;

import android.view.View;

/** Told when the delete button of the saved place at a list position is tapped. */
public interface PlacesDeleteListener {
    void onClick(View view, int position);
}
