/*
 * Keeps one process-wide location tracker on top of the fused location provider and passes its
 * fixes and state changes on to registered listeners. Starting goes through
 * startRequestedLocationUpdates, which stops any current request, checks permission, builds a
 * request for the chosen precision, asks for the last known fix and subscribes the shared callback
 * on the main looper. Every fix, from the callback or from getLastLocation, goes through
 * onLocationChanged, which stores it and notifies listeners. The locationTrackingActive flag and
 * the current precision decide whether a start is skipped, whether callback results are forwarded
 * and what getLocationStatus reports.
 */
package com.sybemex.forecastsdk.controllers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import com.sybemex.forecastsdk.models.BSDeviceLocationModel;
import com.sybemex.forecastsdk.utils.Logger;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;

import java.util.ArrayList;

public class GPSManager {

    private static final String TAG = "BaronForecast:GPSMgr";
    /**
     * Request codes that onRequestPermissionsResult switches on; the host must use the same values
     * when it requests permissions and pass the result back here.
     */
    public final static int MY_PERMISSION_ACCESS_LOCATION = 12;
    public final static int MY_BACKGROUND_PERMISSION_ACCESS_LOCATION = 13;



    private static volatile GPSManager instance = null;
    /**
     * Set true by startLocationUpdates before it subscribes and by onLocationChanged on any fix,
     * and set false only by stopLocationUpdates.
     */
    private boolean locationTrackingActive;
    /**
     * NONE while stopped; startRequestedLocationUpdates compares the requested precision with this
     * value to decide whether a restart is needed.
     */
    private UpdatePrecision currentLocationUpdatePrecision;
    private UpdateFrequency currentLocationUpdateFrequency;

    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;

    public enum GPSStatusType {
        NO_PERMISSION,
        NO_SERVICES,
        NOT_ACTIVE,
        ACTIVE
    }

    public enum UpdatePrecision {

        NONE,
        NETWORK,
        GPS
    }

    enum UpdateFrequency {
        LOW,
        MEDIUM,
        HIGH
    }

    private GPSManager() {
        currentLocationUpdatePrecision = UpdatePrecision.NONE;
        currentLocationUpdateFrequency = UpdateFrequency.LOW;
        locationTrackingActive = false;

        Context appContext = ApplicationContextManager.getInstance().getAppContext();
        // With no context, the fused client stays null; stopLocationUpdates and
        // startLocationUpdates create it later. The callback needs no context.
        if (appContext == null) {
            Logger.iLog(TAG, "GPS Manager initialized with a null context.", appContext);
        } else {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(appContext);
        }
        // One callback object serves every subscription, so removeLocationUpdates can detach it.
        // Results are forwarded only while tracking is active, so a result that arrives after a
        // stop is dropped.
        mLocationCallback = new LocationCallback() {

            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationTrackingActive) {
                    onLocationChanged(locationResult.getLastLocation());
                }
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {

            }
        };
    }

    /**
     * The field is volatile, so a thread that sees a non-null instance outside the lock also sees
     * a fully built object.
     */
    public static GPSManager getInstance() {
        // Double check locking pattern only so that we don't obtain a global lock unless we need to
        if (instance == null) {
            synchronized (GPSManager.class) {
                // check if still uninitialized since we may have waited for
                // the lock on another thread
                if (instance == null) {
                    instance = new GPSManager();
                }
            }
        }
        return instance;
    }

    ///////////////////////////////////////////////////
    //
    //  Location Permission Methods
    //
    ///////////////////////////////////////////////////

    private boolean hasLocationPermissionGranted(@NonNull Context context) {
        // Either fine or coarse permission counts as granted; background permission is checked
        // separately in checkBackgroundLocationAccess.
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Lets callers test for the singleton without creating it, since getInstance would build one
     * and create a location client as a side effect.
     */
    public static boolean isInstanceNull() {
        return (instance == null);
    }

    private final ArrayList<GPSManagerListener> gpsListeners = new ArrayList<GPSManagerListener>();
    private Location activeLocation;

    /**
     * Iterates over a copy, so a listener can add or remove listeners during the callback without
     * breaking the loop. The same pattern is used by the four notifyGPSServices methods.
     */
    private void notifyLocationUpdate() {
        ArrayList<GPSManagerListener> listeners = new ArrayList(this.gpsListeners);
        for (GPSManagerListener listener : listeners) {
            listener.locationUpdatedWith(this.activeLocation);
        }
    }

    public void addGPSListener(GPSManagerListener listener) {
        // Duplicates are ignored by equals, so a listener registered twice is called once and a
        // single removeGPSListener detaches it.
        if (!this.gpsListeners.contains(listener)) {
            this.gpsListeners.add(listener);
        }
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    public boolean checkBackgroundLocationAccess() {
        Context context = ApplicationContextManager.getInstance().getAppContext();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED ) {
            return true;
        }

        return false;
    }

    /**
     * True for both NOT_ACTIVE and ACTIVE, that is, when a provider is enabled and permission is
     * held, whether or not updates are running.
     */
    public boolean checkLocationAccess() {
        GPSManager.GPSStatusType status = getLocationStatus();
        if (status == GPSManager.GPSStatusType.NO_PERMISSION || status == GPSManager.GPSStatusType.NO_SERVICES)
            return false;
        else
            return true;
    }

    /**
     * The interval is the product of the two second counts. GPS gives 1 × 4 × 1000 = 4000 ms at
     * high accuracy. Any other precision uses low power: 5 × 4 × 1000 = 20000 ms, or 3 × 4 × 1000
     * = 12000 ms when the frequency is HIGH. The fastest interval is always 4000 ms.
     */
    private LocationRequest getLocationRequest(UpdatePrecision precision) {
        int updateIntervalInSeconds = 5;
        int priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
        int minUpdateSeconds = 4;

        if (precision == UpdatePrecision.GPS) {
            priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
            updateIntervalInSeconds = 1;
        } else {
            priority = LocationRequest.PRIORITY_LOW_POWER;
            if (currentLocationUpdateFrequency == UpdateFrequency.HIGH) {
                updateIntervalInSeconds = 3;
            }
        }

        LocationRequest locationRequest = new LocationRequest();

        locationRequest.setInterval(updateIntervalInSeconds * minUpdateSeconds * 1000);

        locationRequest.setFastestInterval(minUpdateSeconds * 1000);
        locationRequest.setPriority(priority);
        return locationRequest;
    }

    /**
     * Returns without doing anything if neither location permission is held. A non-null result is
     * fed to onLocationChanged, which can turn tracking on by itself even when no update
     * subscription exists. Cancellation shows a long toast.
     */
    public void getLastLocation() {
        Context context = ApplicationContextManager.getInstance().getAppContext();

        if (!hasLocationPermissionGranted(context)) {
            return;
        }

        mFusedLocationClient.getLastLocation()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        onLocationChanged(task.getResult());
                    } else {
                        if (!hasLocationPermissionGranted(context)) {
                        }
                    }
                })
                .addOnCanceledListener(() -> {
                    Toast.makeText(ApplicationContextManager.getInstance().getAppContext() , "GPS Cancelled", Toast.LENGTH_LONG).show();
                });
    }

    /**
     * Get State of the Device GPS Hardware and Software configuration
     *
     * @return GPSStatusType instance
     */
    public GPSStatusType getLocationStatus() {
        // The checks run in order, so a device with no enabled provider reports NO_SERVICES even
        // if permission is also missing. ACTIVE only reflects the tracking flag, not whether fixes
        // are still arriving.
        Context context = ApplicationContextManager.getInstance().getAppContext();

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        if (!gpsEnabled && !networkEnabled) {
            return GPSStatusType.NO_SERVICES;
        }

        if (!hasLocationPermissionGranted(context)) {
            return GPSStatusType.NO_PERMISSION;
        }

        if (locationTrackingActive) {
            return GPSStatusType.ACTIVE;
        }

        return GPSStatusType.NOT_ACTIVE;
    }

    /**
     * Check if the device has any kind of location access, GPS will be required.
     *
     * @return boolean -- true if the user has GPS access. Otherwise false.
     */
    public boolean hasGPS() {
        // True only when location access is available and tracking is currently active.
        return checkLocationAccess() == false ? false : locationTrackingActive;
    }

    public boolean isLocationServiceEnabled() {
        return hasLocationPermissionGranted(ApplicationContextManager.getInstance().getAppContext());
    }

    ///////////////////////////////////////////////////
    //
    //  Location Notifications
    //
    ///////////////////////////////////////////////////

    public void notifyGPSServicesAuthorized() {
        ArrayList<GPSManagerListener> listeners = new ArrayList<GPSManagerListener>(gpsListeners);
        for (GPSManagerListener listener : listeners) {
            listener.servicesAuthorized();
        }
    }

    public void notifyGPSServicesDenied() {
        ArrayList<GPSManagerListener> listeners = new ArrayList<GPSManagerListener>(gpsListeners);
        for (GPSManagerListener listener : listeners) {
            listener.servicesDenied();
        }
    }

    public void notifyGPSServicesStarted() {
        ArrayList<GPSManagerListener> listeners = new ArrayList<GPSManagerListener>(gpsListeners);
        for (GPSManagerListener listener : listeners) {
            listener.servicesStarted();
        }
    }

    public void notifyGPSServicesStopped() {
        ArrayList<GPSManagerListener> listeners = new ArrayList<GPSManagerListener>(gpsListeners);
        for (GPSManagerListener listener : listeners) {
            listener.servicesStopped();
        }
    }

    ///////////////////////////////////////////////////
    //
    //  Location Changed Hook
    //
    ///////////////////////////////////////////////////

    public void onLocationChanged(Location location) {

        if (location == null) {
            return;
        }

        Boolean startingGPS = false;
        if (!locationTrackingActive) {
            startingGPS = true;
        }

        locationTrackingActive = true;
        this.activeLocation = location;

        if (startingGPS) {
            notifyGPSServicesStarted();
        } else {
            notifyLocationUpdate();
        }
    }

    ///////////////////////////////////////////////////
    //
    //  Location Permissions
    //
    ///////////////////////////////////////////////////

    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes other than the two constants are ignored. An empty result array, which the
        // existing comment describes as a cancelled request, sends no notification in the
        // foreground case.
        switch (requestCode) {
            case MY_PERMISSION_ACCESS_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    // From Android Q the request is expected to return at least two results, and
                    // both must be granted. Even then, updates start and servicesAuthorized is
                    // sent only if checkLocationAccess also passes; otherwise nothing is sent.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                        if(grantResults.length >= 2){
                            if(grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED){
                                if(this.checkLocationAccess()){
                                    this.startRequestedLocationUpdates(true);
                                    this.notifyGPSServicesAuthorized();
                                }
                            }else{
                                this.notifyGPSServicesDenied();
                            }
                        } else {
                            this.notifyGPSServicesDenied();
                        }
                    } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        this.startRequestedLocationUpdates(true);
                        this.notifyGPSServicesAuthorized();
                    } else {
                        this.notifyGPSServicesDenied();
                    }
                }
                break;
            }

            // A refused or cancelled background request reports denial only when no foreground
            // permission is held either, so listeners keep working with foreground access alone.
            case MY_BACKGROUND_PERMISSION_ACCESS_LOCATION: {
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    if (!this.hasLocationPermissionGranted(ApplicationContextManager.getInstance().getAppContext())){
                        notifyGPSServicesDenied();
                    }
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates(@NonNull Context appContext, UpdatePrecision prec) {

        if (locationTrackingActive) {
            return;
        }

        if (!hasLocationPermissionGranted(appContext)) {
            return;
        }

        locationTrackingActive = true;

        LocationRequest locationRequest = getLocationRequest(prec);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        LocationSettingsRequest locationSettingsRequest = builder.build();
        // Only failures of the settings check get a listener, and the subscription below goes
        // ahead whatever the outcome.
        SettingsClient settingsClient = LocationServices.getSettingsClient(appContext);
        settingsClient.checkLocationSettings(locationSettingsRequest)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        int statusCode = ((ApiException) e).getStatusCode();
                    }
                });

        // The client may still be null if the singleton was built before an application context
        // was available.
        if (mFusedLocationClient == null) {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(appContext);
        }

        // The last known fix is requested both before and after subscribing, so listeners can get
        // a position before the first periodic update arrives.
        getLastLocation();

        mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.getMainLooper());
        currentLocationUpdatePrecision = prec;
        getLastLocation();
    }

    /**
     * Brings tracking in line with the current access state. If access is lost while tracking,
     * updates are stopped with notification. If access is gained while idle, updates restart only
     * when the device location model exists and its user-enabled flag is true.
     */
    public void refreshPermissionStatus(){
        Boolean status = this.checkLocationAccess();

        Logger.iLog("GPSManager", "GPSManager: permission: " + status + " Active: " + locationTrackingActive, ApplicationContextManager.getInstance().getAppContext());

        if(status == false && locationTrackingActive == true){
            Logger.iLog("GPSManager", "GPSManager: Stopping location updates for permission change", ApplicationContextManager.getInstance().getAppContext());
            stopLocationUpdates(true);
        } else if (status == true && locationTrackingActive == false){
            Logger.iLog("GPSManager", "GPSManager: Starting location updates for permission change", ApplicationContextManager.getInstance().getAppContext());
            BSDeviceLocationModel locModel = BSDeviceManager.getInstance().getDeviceLocation(false, false, false);

            if(locModel != null && locModel.getUserEnabled() == true){
                this.startRequestedLocationUpdates(true);
            }
        }
    }

    /** The last fix that reached onLocationChanged. */
    public Location getActiveLocation() {
        return activeLocation;
    }

    public void removeGPSListener(GPSManagerListener listener) {
       this.gpsListeners.remove(listener);
    }

    /**
     * Always uses GPS precision, so callers of this overload get the 4-second high-accuracy
     * request.
     */
    public void startRequestedLocationUpdates(Boolean force) {
        startRequestedLocationUpdates(force, UpdatePrecision.GPS);
    }

    /**
     * Stops without sending servicesStopped; startRequestedLocationUpdates uses this form before
     * it restarts.
     */
    public void stopLocationUpdates() {
        stopLocationUpdates(false);
    }

    /**
     * Does nothing unless tracking is active. The client is created on demand if it is missing, so
     * the callback can still be removed. Precision returns to NONE so that the next start is not
     * skipped as unchanged.
     */
    public void stopLocationUpdates(Boolean notify) {

        if(this.locationTrackingActive) {
            if (mFusedLocationClient == null) {
                Context c = ApplicationContextManager.getInstance().getAppContext();
                if (c != null) {
                    mFusedLocationClient = LocationServices.getFusedLocationProviderClient(c);
                }
            }

            if (mFusedLocationClient != null) {
                mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            }

            this.currentLocationUpdatePrecision = UpdatePrecision.NONE;
            Logger.iLog(TAG, "Stopping location updates", ApplicationContextManager.getInstance().getAppContext());

            locationTrackingActive = false;
            if (notify) {
                notifyGPSServicesStopped();
            }
        }
    }

    /**
     * Restarts when forced or when the requested precision differs from the current one; an
     * unchanged precision without force leaves things as they are. With no application context
     * nothing happens. After a start, the LocationUpdateTimer alarm is set if it is not already
     * set.
     */
    public void startRequestedLocationUpdates(Boolean force, UpdatePrecision prec) {
        Logger.iLog("LocationUpdateTimer - startRequestedLocationUpdates", "prec: " + prec + " currentLocationUpdatePrecision: " +  this.currentLocationUpdatePrecision, ApplicationContextManager.getInstance().getAppContext());
        if (force || (prec != this.currentLocationUpdatePrecision ? true : false)) {
            Context appContext = ApplicationContextManager.getInstance().getAppContext();
            if (appContext != null) {
                Logger.iLog("LocationUpdateTimer - startRequestedLocationUpdates", "startingLocationUpdates", ApplicationContextManager.getInstance().getAppContext());
                this.stopLocationUpdates();
                startLocationUpdates(appContext, prec);
                if(!LocationUpdateTimer.isAlarmSet(appContext)){
                    LocationUpdateTimer.setAlarm(appContext);
                }
            }
        }
    }
}
