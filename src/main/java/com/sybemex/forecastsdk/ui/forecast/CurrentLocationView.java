/*
 * Shows today's date and the chosen location's nickname and actual name in three text views of an
 * inflated layout. updateData sets the text directly on the calling thread, unlike the posted
 * updates in the data views, so it must be called on the main thread.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.models.BSLocationModel;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Encapsulates the location where the data is displayed.
 */
final class CurrentLocationView extends LinearLayout {
    private TextView tv_actualname;

    private TextView tv_date;

    private TextView tv_nickname;

    public CurrentLocationView(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.view_currentlocation, this, true);

        this.tv_date = view.findViewById(R.id.tv_locCurrentDate);
        this.tv_nickname = view.findViewById(R.id.tv_locNickName);
        this.tv_actualname = view.findViewById(R.id.tv_locActualName);
    }

    public void updateData(final BSLocationModel currLoc) {
        final Date todaysDate = new Date();
        // The formatter uses the device's default locale and time zone. It gives the full weekday
        // name, then a slash, then the short month, a two-digit day and a four-digit year.
        final SimpleDateFormat formatter = new SimpleDateFormat("EEEE / MMM dd, yyyy");

        this.tv_date.setText(formatter.format(todaysDate));

        // A missing nickname shows "---" and a missing actual name shows a single space. The same
        // fallbacks apply when there is no location at all.
        if (currLoc != null) {
            if (currLoc.getNickName() != null) {
                this.tv_nickname.setText(currLoc.getNickName());
            } else {
                this.tv_nickname.setText("---");
            }

            if (currLoc.getActualName() != null) {
                this.tv_actualname.setText(currLoc.getActualName());
            } else {
                this.tv_actualname.setText(" ");
            }

        } else {
            this.tv_nickname.setText("---");
            this.tv_actualname.setText(" ");
        }
    }
}
