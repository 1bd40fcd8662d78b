package com.bradanor.mobilemet.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.ui.baronalerts.BSAlertsInboxActivity;

/** The INBOX tab: the alerts inbox of the forecast SDK as a page of the main screen. */
public class AlertInboxFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_bsalertsinbox, container, false);
        BSAlertsInboxActivity.loadNotices(view);
        return view;
    }
}
