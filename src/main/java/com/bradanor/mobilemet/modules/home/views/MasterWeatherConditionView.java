package com.bradanor.mobilemet.modules.home.views;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManagerListener;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BaseLocationModel;
import com.sybemex.forecastsdk.ui.locations.BSLocationsActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the saved locations as horizontally scrolling pages, each as wide as the screen. The
 * device location goes first when one is valid and enabled, and BSActiveLocationManager moves the
 * active location to the front. onResume registers a device-change listener and calls
 * reloadLocations, which builds that list and sets a new LocationAdapter, or shows a prompt that
 * opens BSLocationsActivity when the list is empty. When the first visible page changes, the
 * scroll listener rebuilds the list and broadcasts that location's uuid locally under
 * "forecastTileChangedLocation". onDestroyView unregisters the device listener.
 */
public class MasterWeatherConditionView extends BaseTileView {

    /**
     * Tracks which page is first visible and reacts only when that changes. It declares nothing
     * abstract, and onCreateView uses it through an empty anonymous subclass.
     */
    abstract private class LocationScrollListener extends RecyclerView.OnScrollListener {
        int lastFirstPosition = 0;
        LinearLayoutManager layoutManager;

        public LocationScrollListener(LinearLayoutManager layoutManager) {
            this.layoutManager = layoutManager;
            // Starting at 0 means a scroll that keeps page 0 first sends nothing.
            lastFirstPosition = 0;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

            // findFirstVisibleItemPosition gives -1 when nothing is shown. That value is recorded
            // but sends no broadcast.
            if (firstVisibleItemPosition != lastFirstPosition) {
                lastFirstPosition = firstVisibleItemPosition;
                if (firstVisibleItemPosition >= 0) {

                    // we have a new first !
                    List<BSLocationModel> locations = BSFavLocManager.getInstance().getLocations();
                    // add the device location to the beginning
                    BSDeviceLocationModel deviceLocation = BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();
                    if(deviceLocation!=null) {
                        locations.add(0,deviceLocation);
                    }
                    BSActiveLocationManager.getInstance().moveActiveToFront(locations);
                    // The position is looked up by index in a list rebuilt from the managers, not
                    // read from the adapter. It names the shown location only while this order
                    // matches the one reloadLocations built.
                    BaseLocationModel loc = locations.get(firstVisibleItemPosition);
                    Intent intent = new Intent("forecastTileChangedLocation");
                    intent.putExtra("uuid", loc.getUuid());
                    // app is set in reloadLocations, which onResume calls before any scroll can
                    // happen.
                    LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(intent);
                }
            }
        }
    }

    class LocationAdapter extends RecyclerView.Adapter {
        private Activity activity;
        private List<BSLocationModel> locations;
        private int screenWidth;

        public LocationAdapter(Activity activity, List<BSLocationModel> locations) {
            this.activity = activity;
            this.locations = locations;
        }

        /**
         * Copies the given list, so later changes to the caller's list do not reach the adapter.
         */
        public void setLocations(List<BSLocationModel> locations) {
            this.locations = new ArrayList<>();
            this.locations.addAll(locations);
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return locations != null? locations.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // There is one view type only, so every holder comes from onCreateViewHolder as a
            // WeatherConditionViewHolder and the cast in onBindViewHolder holds.
            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
            WeatherConditionViewHolder locationHolder = (WeatherConditionViewHolder) holder;
            BSLocationModel location = locations.get(pos);
            locationHolder.onBindData(location);

            DisplayMetrics displayMetrics = new DisplayMetrics ();
            // The screen width is read again on each bind. Each item is made that wide and as tall
            // as its parent, so one location fills a page: a 1080 px wide screen gives 1080 px
            // items.
            activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;

            ViewGroup.LayoutParams layoutParams = locationHolder.itemView.getLayoutParams();

            if (null != layoutParams) {
                layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.width = screenWidth;
                locationHolder.itemView.setLayoutParams(layoutParams);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            return new WeatherConditionViewHolder(parent, activity);
        }

        /**
         * True as soon as any entry is a BSDeviceLocationModel; false for a null or empty list.
         */
        public boolean hasDeviceLocation() {
            if(locations == null) {
                return false;
            }
            int i = 0;
            for(i=0; i<locations.size(); i++) {
                BSLocationModel loc = locations.get(i);
                if(loc instanceof BSDeviceLocationModel) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Set in reloadLocations and used by the scroll listener to send its broadcast.
     */
    SybeMexApplication app;

    protected RecyclerView recyclerView;
    protected TextView noLocTextView;
    protected LinearLayoutManager layoutManager;
    protected int currentPage = 0;
    protected LocationAdapter adapter;

    private BSDeviceManagerListener deviceListener;

    public MasterWeatherConditionView() {
        super();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.tablet_master_weather_tile;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View result = super.onCreateView(inflater, container, savedInstanceState);

        noLocTextView = result.findViewById(R.id.weather_noloc_textview);
        // Hidden until reloadLocations decides between the list and the prompt.
        noLocTextView.setVisibility(View.INVISIBLE);

        recyclerView = result.findViewById(R.id.weather_recycler_view);
        recyclerView.setHasFixedSize(true);

        // Horizontal and not reversed, so each location page sits beside the next and swiping
        // moves between them.
        layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        // allow swiping between multiple locations
        recyclerView.setOnScrollListener(new LocationScrollListener(layoutManager) {
        });
        recyclerView.setLayoutManager(layoutManager);

        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        BSDeviceManager deviceMgr = BSDeviceManager.getInstance();
        // deviceListener is kept in a field so the instance removed here is the one onResume
        // added. A new one is created only when none exists yet.
        if(deviceListener==null) {
            deviceListener = new DeviceLocationListener(this);
        }
        deviceMgr.removeDeviceChangeListener(deviceListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        BSDeviceManager deviceMgr = BSDeviceManager.getInstance();
        if(deviceListener==null) {
            deviceListener = new DeviceLocationListener(this);
        }
        deviceMgr.addDeviceChangeListener(deviceListener);
        // Runs after the listener is added. Each call replaces the adapter, so the pages are
        // rebuilt from the managers on every resume.
        this.reloadLocations();
    }

    final void reloadLocations() {

        // Returns if onCreateView has not yet found the views.
        if(this.recyclerView==null) {
            return;
        }

        List<BSLocationModel> list = BSFavLocManager.getInstance().getLocations();
        // add the device location to the beginning
        BSDeviceLocationModel deviceLocation = BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();
        // Here the device location goes first only if it is also user-enabled.
        if(deviceLocation!=null && deviceLocation.getUserEnabled()) {
            list.add(0,deviceLocation);
        }
        BSActiveLocationManager.getInstance().moveActiveToFront(list);
        app = SybeMexApplication.getInstance();

        if (list.size() > 0) {

            noLocTextView.setVisibility(View.INVISIBLE);
            recyclerView.setVisibility(View.VISIBLE);

            // The adapter needs an Activity to read display metrics. With any other context, any
            // earlier adapter stays.
            if (this.getContext() instanceof Activity) {
                adapter = new LocationAdapter((Activity) this.getContext(), list);
                recyclerView.setAdapter(adapter);
            }
        } else {
            // Show NoLoc
            noLocTextView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);

            // Tapping the prompt opens the location list screen.
            noLocTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), BSLocationsActivity.class);
                    startActivity(intent);
                }
            });
        }
    }

    @Override
    protected void tileWasTapped() {

    }

    @Override
    protected boolean allowsTap()
    {
        return false;
    }
}
