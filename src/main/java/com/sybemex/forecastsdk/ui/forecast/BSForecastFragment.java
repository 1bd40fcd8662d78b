/*
 * Shows a swipeable pager with one forecast page per location, filled from a BSLocationDataSource
 * and kept in step with the favourite-location, device-location and units singletons. onCreateView
 * builds the ForecastPagerAdapter, loads the data source's ordered list with the device entry, and
 * registers three listeners that onDestroyView removes again. Those listeners add, remove or
 * scroll pages through the adapter's own list. Selecting a page reports its location to
 * BSFavLocManager, which the share menu action reads back. The data source is read in
 * onCreateView, and the ad units and delegate are read each time a page fragment is created.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManagerListener;
import com.sybemex.forecastsdk.controllers.BSFavLocManager;
import com.sybemex.forecastsdk.controllers.BSFavLocManagerListener;
import com.sybemex.forecastsdk.controllers.BSLocationManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.BaronForecastListener;
import com.sybemex.forecastsdk.controllers.GPSManager;
import com.sybemex.forecastsdk.interfaces.BSLocationDataSource;
import com.sybemex.forecastsdk.interfaces.BSLocationDelegate;
import com.sybemex.forecastsdk.models.BSAdInfo;
import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.models.BSLocationModel;
import com.sybemex.forecastsdk.models.BaseLocationModel;
import com.sybemex.forecastsdk.ui.baronalerts.BSAlertsInboxActivity;
import com.sybemex.forecastsdk.ui.dialogs.UnitPrefsDialog;
import com.sybemex.forecastsdk.ui.locations.BSLocationsActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BSForecastFragment extends Fragment implements ViewPager.OnPageChangeListener, BSLocationDelegate {

    /**
     * Keeps its own copy of the page models in mDatas; each method that edits that list then calls
     * notifyDataSetChanged so the pager rebuilds its pages. getItem hands page creation to the
     * outer fragment, so each page takes the outer dataSource, adUnits and delegate as they are at
     * creation time.
     */
    public class ForecastPagerAdapter extends OpenPagerAdapter<BSLocationModel> {

        private List<BSLocationModel> mDatas = new ArrayList<>();

        public ForecastPagerAdapter(FragmentManager fm, List<BSLocationModel> data) {
            super(fm);
            mDatas.clear();
            // A null list, as passed from onCreateView, leaves the adapter empty until setNewData
            // fills it.
            if(data != null) {
                mDatas.addAll(data);
            }
        }

        public void addData(BSLocationModel location) {
            mDatas.add(location);
            notifyDataSetChanged();
        }

        public void addData(int position, BSLocationModel location) {
            mDatas.add(position, location);
            notifyDataSetChanged();
        }

        void clearAllItems() {
            mDatas.clear();
            notifyDataSetChanged();
        }

        @Override
        protected boolean dataEquals(BSLocationModel data, BSLocationModel dataInView) {
            // Page identity rests on BSLocationModel.equals; getDataPosition uses the same
            // equality through indexOf.
            return data.equals(dataInView);
        }

        BSForecastLocationFragment getCachedFragmentByPosition(int pos) {
            return (BSForecastLocationFragment)getFragmentByPosition(pos);
        }

        List<BSForecastLocationFragment> getCachedFragments() {
            // One entry per position in pager order, each cast to BSForecastLocationFragment, so
            // every page is expected to be of that type.
            List<BSForecastLocationFragment> cachedFragments = new ArrayList<>(getCount());

            for(int i = 0; i < getCount(); i++) {
                cachedFragments.add((BSForecastLocationFragment)getFragmentByPosition(i));
            }

            return cachedFragments;
        }

        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public int getDataPosition(BSLocationModel data) {
            return mDatas.indexOf(data);
        }

        public BSForecastLocationFragment getCurrentFragmentItem() {
            return (BSForecastLocationFragment)getCurrentPrimaryItem();
        }

        @Override
        protected BSLocationModel getItemData(int position) {
            // Positions at or past getCount give null instead of throwing, and onPageSelected
            // passes that result on unchanged.
            return position < getCount() ? mDatas.get(position) : null;
        }

        /**
         * Return the Fragment associated with a specified position.
         */
        @Override
        public Fragment getItem(int position) {
            // The model is resolved again against the data source inside
            // createBSForecastLocationFragment, which returns null when the source no longer knows
            // it.
            BSLocationModel data = mDatas.get(position);
            return BSForecastFragment.this.createBSForecastLocationFragment(data);
        }

        public void moveData(int from, int to) {
            if(from == to){
                return;
            }

            // Swaps the two entries rather than shifting those between them: moving 0 to 2 in
            // [A,B,C] gives [C,B,A].
            Collections.swap(mDatas, from, to);
            notifyDataSetChanged();
        }

        public void moveDataToFirst(int from) {

            // Removes and reinserts at index 0, so entries before from shift right by one: moving
            // 2 in [A,B,C] gives [C,A,B].
            BSLocationModel dataToMove = mDatas.remove(from);
            mDatas.add(0, dataToMove);

            notifyDataSetChanged();
        }

        public void remove(int pos) {
            mDatas.remove(pos);
            notifyDataSetChanged();
        }

        public void setNewData(List<BSLocationModel> mDatas) {
            // The parameter shadows the field, so the field is reached through this; clearing
            // first makes the new list replace the old one instead of appending to it.
            this.mDatas.clear();
            this.mDatas.addAll(mDatas);
            notifyDataSetChanged();
        }

        /**
         * Nothing is saved or restored through the FragmentManager, so pages are rebuilt from the
         * data source when the view is created again.
         */
        @Override
        public void restoreState(Parcelable p, ClassLoader c) {

        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        void updateMetrics() {
            // Walks every position, not just the visible page, so a units change reaches all pages
            // that have a cached fragment.
            for(int i = 0; i < this.getCount(); i++) {
                getCachedFragmentByPosition(i).updateMetrics();
            }
        }
    }


    private ViewPager viewPager;

    /**
     * The fragment's copy of the ordered list, reloaded in onCreateView and onResume and edited by
     * locListener; it drives the empty-list message, the share fallback and the page lookup in
     * onResume.
     */
    private List<BSLocationModel> locationModels = new ArrayList<>();
    /**
     * Handed to each page fragment when created, and the target of radarViewMapButtonPressed; may
     * be null.
     */
    private BSLocationDelegate delegate;

    protected ArrayList<BSAdInfo> adUnits = new ArrayList<>();

    /**
     * Fills four default ad entries, then replaces the whole list with BaronForecast's
     * forecastAdKeys when those are set, so the defaults only survive when no keys are configured.
     */
    public BSForecastFragment() {

        /* Set default ad units */
        this.adUnits.add(new BSAdInfo("ca-app-pub-3940256099942544/6300978111", "square"));
        this.adUnits.add(new BSAdInfo("ca-app-pub-3940256099942544/6300978111", "square"));
        this.adUnits.add(new BSAdInfo("ca-app-pub-3940256099942544/6300978111", "banner"));
        this.adUnits.add(new BSAdInfo("ca-app-pub-3940256099942544/6300978111", "square"));

        //Default dataSource, just in case fragment is not provided with one
        this.dataSource = new BSLocationManager();

        /* Set ad units */
        if(BaronForecast.getInstance().forecastAdKeys != null) {
            this.adUnits = BaronForecast.getInstance().forecastAdKeys;
        }
    }

    public static BSForecastFragment newInstance() {
        return new BSForecastFragment();
    }

    private TextView noLocationsTextView;

    /**
     * A units change pushes new metrics to every cached page.
     */
    private BaronForecastListener baronListener = new BaronForecastListener() {
        @Override
        public void unitsUpdated() {
            updateMetrics();
        }
    };

    /**
     * Mirrors favourite-location changes into both locationModels and the pager.
     */
    private BSFavLocManagerListener locListener = new BSFavLocManagerListener() {
        @Override
        protected void locationAdded(BSLocationModel addedLocation) {

            // The new location goes last, both in the local list and as the last page.
            locationModels.add(addedLocation);
            addForecastLocationFragment(addedLocation);
        }

        public void selectedLocationChanged(BSLocationModel selectedLocation) {

            // scroll to the tab/page associated with the location
            // The page index is taken from the data source's ordered list with the device entry,
            // the same list the pager is filled from.
            List<BSLocationModel> locations = dataSource.getOrderedLocationList(true);
            // Stops at the first match; if no location matches, the pager stays on its current
            // page.
            for (int index=0; index < locations.size(); index++) {
                BSLocationModel location = locations.get(index);
                if (location.equals(selectedLocation)) {
                    viewPager.setCurrentItem(index);
                    break;
                }
            }
        }

        @Override
        protected void locationDeleted(String id) {

            BSLocationModel modelToDelete = null;
            // The scan does not stop early, so when several uuids match case-insensitively the
            // last one is removed from locationModels.
            for (BSLocationModel model: locationModels) {
                if (model.getUuid().equalsIgnoreCase(id)) {
                    modelToDelete = model;
                }
            }
            if (modelToDelete != null) {
                locationModels.remove(modelToDelete);
            }

            // The page is removed separately by matching the id against each cached fragment, so
            // the pager changes even when the model was not in locationModels.
            removeForecastLocationFragment(id);
        }

        @Override
        public void alertTappedForLocation(BSLocationModel location) {

            // The tapped location is not handed to AlertDisplayFragment; it replaces whatever is
            // in alertContainer and goes on the back stack so Back dismisses it, and
            // commitAllowingStateLoss lets it commit after the host's state is saved.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            AlertDisplayFragment fragment = new AlertDisplayFragment();

            transaction.replace(R.id.alertContainer, fragment);
            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        }

    };

    /**
     * Adds or removes the device-location page as the current-location setting is turned on or
     * off.
     */
    private BSDeviceManagerListener deviceListener = new BSDeviceManagerListener() {
        @Override
        protected void currentLocationEnabled(BSDeviceLocationModel deviceLocation) {
            addDeviceLocationFragment();
        }

        @Override
        protected void currentLocationDisabled(BSDeviceLocationModel deviceLocation) {
            removeDeviceLocationFragment();
        }
    };

    private BSLocationDataSource dataSource;

    private void addForecastLocationFragment(BSLocationModel data) {
        this.addForecastLocationFragment(data, null);
    }

    private void addDeviceLocationFragment() {
        // Only adds when no cached fragment reports being the device location, so a second enable
        // does not duplicate the page; it goes first and the pager is shown, since it may have
        // been hidden while the list was empty.
        int devicePos = getLocationDeviceIndex();
        if(devicePos < 0) {
            this.addForecastLocationFragment(this.dataSource.getDeviceLocation(), 0);
            viewPager.setVisibility(View.VISIBLE);
            this.noLocationsTextView.setVisibility(View.INVISIBLE);
        }
    }

    private void addForecastLocationFragment(BSLocationModel location, Integer pos) {
        // A null position appends; otherwise the page is inserted at that index and later pages
        // shift right.
        if(pos == null) {
            ((ForecastPagerAdapter) viewPager.getAdapter()).addData(location);
        } else {
            ((ForecastPagerAdapter) viewPager.getAdapter()).addData(pos, location);
        }
    }

    /**
     * Rebuilds every page from the data source, forcing a weather refresh on each location, and
     * then reselects the page index that was showing before.
     */
    private void reloadForecastLocationFragments() {

        // Captured before the adapter is cleared so the same index can be reselected after the
        // rebuild.
        int currentPosition = this.viewPager.getCurrentItem();


        ((ForecastPagerAdapter) viewPager.getAdapter()).clearAllItems();
        List<BSLocationModel> locations = this.dataSource.getOrderedLocationList(true);
        for(int i = 0; i < locations.size(); i++) {
            BSLocationModel location = locations.get(i);

            //Forcing update on all locations here.
            location.refreshWeatherData(true);

            this.addForecastLocationFragment(location);

        }

        this.viewPager.setCurrentItem(currentPosition);
    }

    private void removeDeviceLocationFragment() {
        // Removes only the first page whose fragment reports being the device location; nothing
        // happens when there is none.
        int devicePos = getLocationDeviceIndex();
        if(devicePos >= 0) {
            ((ForecastPagerAdapter) viewPager.getAdapter()).remove(devicePos);
        }
    }

    private void removeForecastLocationFragment(String locationId) {
        // Matches the fragment's location id case-insensitively and stops at the first hit.
        ForecastPagerAdapter adapter = ((ForecastPagerAdapter) viewPager.getAdapter());
        for (int i=0; i < adapter.getCount(); i++) {
            BSForecastLocationFragment fragment = adapter.getCachedFragmentByPosition(i);
            if (fragment.getLocationID().equalsIgnoreCase(locationId)) {
                adapter.remove(i);
                break;
            }
        }
    }

    /**
     * Each incoming model is resolved against the data source, device entries through
     * getDeviceLocation and others by uuid, and any the source cannot find are dropped: [device,
     * A, unknown] becomes [device', A'], and that list replaces the adapter's contents.
     */
    private void setForecastLocationFragments(List<BSLocationModel> data) {

        List<BSLocationModel> datas = new ArrayList<BSLocationModel>(data.size());

        for(BSLocationModel droppedInLocation: data) {
            //look up the full location model by its uuid (or the device location)
            BSLocationModel location = (droppedInLocation instanceof BSDeviceLocationModel ?
                    dataSource.getDeviceLocation() :
                    dataSource.getLocationForId(droppedInLocation.getUuid()));

            if(location != null) {
                datas.add(location);
            }
        }
        ((ForecastPagerAdapter) viewPager.getAdapter()).setNewData(datas);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.fragment_bsforecastview, container, false);
        viewPager = fragView.findViewById(R.id.forecast_viewpager);

        // Keeps 17 pages on each side of the current one alive, so lookups of cached fragments by
        // position find a fragment for pages within that range.
        viewPager.setOffscreenPageLimit(17);
        // create the adapter to manage fragment
        ForecastPagerAdapter pagerAdapter = new ForecastPagerAdapter(getChildFragmentManager(), null);

        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(this);

        locationModels = this.dataSource.getOrderedLocationList(true);

        // Runs after setAdapter because it reaches the adapter through viewPager.
        setForecastLocationFragments(locationModels);

        noLocationsTextView = fragView.findViewById(R.id.tv_noLocationsMsg);
        noLocationsTextView.setVisibility(locationModels.isEmpty() ? View.VISIBLE : View.INVISIBLE);

        // Registered only after the pager holds its first pages, because these callbacks edit the
        // adapter; onDestroyView removes the same three listeners.
        BSFavLocManager.getInstance().addLocationChangeListener(locListener);

        BSDeviceManager.getInstance().addDeviceChangeListener(deviceListener);

        BaronForecast.getInstance().addUpdateListener(baronListener);

        // The first page starts out selected without onPageSelected being called for it, so it is
        // reported as visible here.
        if(locationModels.size() > 0) {
            BSFavLocManager.getInstance().setLocationVisible(locationModels.get(0));
        }

        return fragView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the registrations in onCreateView so the singletons stop calling into this
        // fragment once its view is gone.
        BSFavLocManager.getInstance().removeLocationChangeListener(locListener);
        BSDeviceManager.getInstance().removeDeviceChangeListener(deviceListener);
        BaronForecast.getInstance().removeUpdateListener(baronListener);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The checks are separate ifs, but an item has one id so at most one branch runs; every
        // id, known or not, is reported as handled by returning true.
        int id = item.getItemId();

        if (id == R.id.action_locations) {
            startActivity(new Intent(getContext(), BSLocationsActivity.class));
        }

        if (id == R.id.action_inbox) {
            // A host-supplied alertsViewHandler takes precedence over the built-in inbox activity.
            if(BaronForecast.getInstance().alertsViewHandler == null) {
                startActivity(new Intent(getContext(), BSAlertsInboxActivity.class));
            } else {
                BaronForecast.getInstance().alertsViewHandler.showAlertsView();
            }
        }

        if (id == R.id.action_units) {

            this.showPrefsDialog();
        }

        if (id == R.id.action_share) {
            BSLocationModel loc = BSFavLocManager.getInstance().getVisibleLocation();
            // Falls back to the first location when BSFavLocManager reports none visible; nothing
            // is shared when the list is empty.
            if(loc == null) {
                if (this.locationModels.size() > 0) {
                    ShareUtils.shareForecast(getActivity(), this.locationModels.get(0));
                }
            } else {

                ShareUtils.shareForecast(getActivity(), loc);
            }
        }

        return true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Maps the position back to its model so BSFavLocManager knows which location is visible,
        // which the share action reads.
        ForecastPagerAdapter pagerAdapter = ((ForecastPagerAdapter) viewPager.getAdapter());
        BSLocationModel data = pagerAdapter.getItemData(position);
        BSFavLocManager.getInstance().setLocationVisible(data);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Clearing first makes main_menu replace anything already in the menu rather than merge
        // with it.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.main_menu, menu);

        MenuItem item = menu.findItem(R.id.action_inbox);
        item.setVisible(BaronForecast.getInstance().isBaronAlertsActive());

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the result so GPSManager can react to a location permission grant or refusal.
        GPSManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();


        // A selection made elsewhere is applied once: the page whose uuid matches is shown, then
        // the selection is cleared so the next resume does not reapply it. With no match, index
        // ends equal to the list size and the pager stays where it is.
        BaseLocationModel selected = BSActiveLocationManager.getInstance().getSelectedLocation();
        if (selected != null) {
            int index = 0;
            for (BSLocationModel model: this.locationModels) {
                if (model.getUuid().equals(selected.getUuid())) {
                    break;
                }
                index++;
            }
            if (index < this.locationModels.size()) {
                viewPager.setCurrentItem(index);
            }

            BSActiveLocationManager.getInstance().clearSelected();
        }

        // Reloaded after the selection lookup, so that lookup uses the list from the previous
        // load; the message and the pager then get opposite visibility.
        this.locationModels = this.dataSource.getOrderedLocationList(true);
        this.noLocationsTextView.setVisibility(this.locationModels.isEmpty() ? View.VISIBLE : View.INVISIBLE);
        this.viewPager.setVisibility(this.locationModels.isEmpty() ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Returns the first position whose cached fragment is the device location, or -1 when none is.
     */
    private int getLocationDeviceIndex() {
        ForecastPagerAdapter adapter = ((ForecastPagerAdapter) viewPager.getAdapter());
        List<BSForecastLocationFragment> forecastFragments = adapter.getCachedFragments();
        for(int i = 0; i < forecastFragments.size(); i++) {
            BSForecastLocationFragment fragment = adapter.getCachedFragmentByPosition(i);
            if(fragment.isDeviceLocation()) {
                return i;
            }
        }
        return -1;
    }

    private void showPrefsDialog() {
        UnitPrefsDialog dialog = new UnitPrefsDialog();
        dialog.show(this.getFragmentManager(), "unit_prefs_dialog_popup");
    }

    /**
     * Read in onCreateView and whenever a page is created, so it has to be set before the view is
     * built for the first pages to use it.
     */
    public void setDataSource(BSLocationDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setDelegate(BSLocationDelegate locationDelegate) {

        this.delegate = locationDelegate;
    }

    public void setAdUnits(ArrayList<BSAdInfo> adUnits) {

        // Before the view exists there are no pages yet; each page made later takes these units.
        this.adUnits = adUnits;
        if (viewPager == null) {
            return;
        }

        /* Update the cached fragments, in case the ad units are set
           after a location fragment has been created. */
        List<BSForecastLocationFragment> cachedFragments = ((ForecastPagerAdapter) viewPager.getAdapter()).getCachedFragments();
        // Every page that already exists gets the new list; pages made afterwards read it in
        // createBSForecastLocationFragment.
        if(cachedFragments != null) {

            for(BSForecastLocationFragment frag : cachedFragments) {
                frag.setAdUnits(this.adUnits);
            }
        }
    }

    private void updateMetrics() {

        //Iterate through all fragments (cache), and update metrics.
        ((ForecastPagerAdapter) viewPager.getAdapter()).updateMetrics();
    }

    /**
     * Creates BSForecastLocationFragment with the passed in location.
     * Returns null if the location cannot be found in the data source.
     */
    BSForecastLocationFragment createBSForecastLocationFragment(BSLocationModel passedInLocation) {
        // create fragment to display the information
        BSLocationModel location = (passedInLocation instanceof BSDeviceLocationModel ?
                this.dataSource.getDeviceLocation() :
                this.dataSource.getLocationForId(passedInLocation.getUuid()));

        if(location == null) {
            return null;
        }

        // The fragment is identified by the passed model's uuid and device flag but shows the
        // model resolved from the data source.
        BSForecastLocationFragment locationFragment = BSForecastLocationFragment.newInstance(
                passedInLocation.getUuid(), passedInLocation instanceof BSDeviceLocationModel);
        locationFragment.setAdUnits(this.adUnits);
        locationFragment.setDelegate(this.delegate);
        locationFragment.setLocation(location);

        return locationFragment;
    }

    @Override
    public void radarViewMapButtonPressed() {

        // Presses are ignored when no delegate has been set.
        if (this.delegate != null) {
            this.delegate.radarViewMapButtonPressed();
        }
    }
}
