/*
 * Sends each update to three child views, basic, advanced and pie, that are found in one inflated
 * layout. It remembers the last condition, sun events and time zone it received, so updateMetrics
 * can replay them through the same update paths. A null input is passed on as the children's empty
 * state instead of being ignored. Alerts are forwarded to the basic view only and are not kept.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;

import com.bradanor.velocityweather.Core.Models.Astronomy.SunEvents;
import com.bradanor.velocityweather.Core.Models.NWS.Alert;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Utilities.CollectionUtils;
import com.sybemex.forecastsdk.R;

import java.util.List;
import java.util.TimeZone;

/**
 * Encapsulates the display of data in the Current Data Tab.
 */
final class CurrentDataView extends BaseDataView {
    private CurrentAdvDataView currentAdvDataView;
    private CurrentBasicDataView currentBasicDataView;
    private CurrentPieView currentPieView;
    @Nullable
    private Condition mMetar;
    @Nullable
    private SunEvents mSunEvents;
    @Nullable
    private TimeZone mTimeZone;

    public CurrentDataView(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View view = inflater.inflate(R.layout.view_current, this, true);
        this.currentBasicDataView =
                view.findViewById(R.id.view_currentbasicdata);

        this.currentAdvDataView =
                view.findViewById(R.id.view_currentadvdata);

        this.currentPieView =
                view.findViewById(R.id.view_currentpie);
    }

    public void setOnAlertClickListener(View.OnClickListener clickListener) {
        currentBasicDataView.setAlertClickListener(clickListener);
    }

    public void updateAlertsData(@Nullable final List<Alert> alertList) {
        // Only lists that pass this check reach displayAlertData, which needs at least one entry.
        if (CollectionUtils.isEmpty(alertList)) {
            currentBasicDataView.displayEmptyAlertData();
            return;
        }

        currentBasicDataView.displayAlertData(alertList);
    }

    public void updateCurrentData(@Nullable final Condition metar) {
        // The value is stored before the null check, so a null is remembered too, and a later
        // updateMetrics shows the empty state again.
        this.mMetar = metar;
        if (metar == null) {
            currentBasicDataView.displayEmptyCurrentData();
            currentAdvDataView.displayEmptyCurrentData();
            currentPieView.displayEmptyCurrentData();
            return;
        }

        currentBasicDataView.displayCurrentData(metar);
        currentAdvDataView.displayCurrentData(metar);
        currentPieView.displayCurrentData(metar);
    }

    public void updateMetrics() {
        // This replays the stored condition first and then the stored sun data. Each call
        // re-stores the same values, so the saved state does not change.
        updateCurrentData(mMetar);
        updateSunEventsData(mSunEvents, mTimeZone);
    }

    public void updateSunEventsData(@Nullable final SunEvents sunEvents, @Nullable final TimeZone tz) {
        // The time zone is kept even when sunEvents is null, so it is ready for the next replay.
        mSunEvents = sunEvents;
        mTimeZone = tz;
        if (sunEvents == null) {
            currentAdvDataView.displayEmptySunData();
            return;
        }

        currentAdvDataView.displaySunData(sunEvents, tz);
    }
}
