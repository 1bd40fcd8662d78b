package com.sybemex.forecastsdk.models;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bradanor.velocityweather.Core.Models.Astronomy.MoonPhase;
import com.bradanor.velocityweather.Core.Models.Astronomy.SunEvents;
import com.bradanor.velocityweather.Core.Models.Forecasts.DailyForecast;
import com.bradanor.velocityweather.Core.Models.Forecasts.HourlyForecast;
import com.bradanor.velocityweather.Core.Models.NWS.Alert;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.sybemex.forecastsdk.controllers.ApplicationContextManager;
import com.sybemex.forecastsdk.interfaces.CompletionHandler;
import com.sybemex.forecastsdk.models.Legacy.BSLocationModel_v1;
import com.sybemex.forecastsdk.utils.Logger;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a subclass of the BSCoreLocationModel and encapsulates all the requests and data
 * for the weather that is specific to this location.
 */
public class BSWeatherLocationModel extends BSCoreLocationModel {

    /**
     * This list of weather type to be collected when any of the refresh or force refresh methods are called.
     */
    public enum BSWeatherType {
        DAILY_FORECAST,
        HOURLY_FORECAST,
        SUN_EVENTS,
        CURRENT_CONDITIONS,
        TODAYS_FORECAST,
        MOON_PHASE,
        ALERTS,
    }

    private List<BSWeatherLocationModelListener> weatherListeners = new ArrayList<>();
    private boolean refreshingWeather = false;

    // Holds and refreshes the weather data for this location's coordinate.
    private BSWeatherModel weather = new BSWeatherModel(this.getCoordinate());

    /**
     * This is the initializer that can be called with only latitude and longitude.
     *
     * @param latitude  Latitude as a double value -90.0 to 90.0
     * @param longitude Longitude as a double value -180 to 180.0
     */
    public BSWeatherLocationModel(double latitude, double longitude) {
        // Name, country and state are left null. Daily forecast refreshes will pass these nulls
        // on.
        this(latitude, longitude, null, null, null);
    }

    /**
     * This is the initializer that can be called with longitude, latitude, name, country, state
     *
     * @param latitude  Latitude as a double value -90.0 to 90.0
     * @param longitude Longitude as a double value -180 to 180.0
     * @param name
     * @param country
     * @param state
     */
    public BSWeatherLocationModel(double latitude, double longitude, String name, String country, String state) {
        this(new LatLng(latitude, longitude), name, country, state, null);
    }

    /**
     * This is the initializer that can be called with coordinate, name, country, state, and zipcode
     *
     * @param coordinate The Maps LatLng object that wraps coordinate
     * @param name
     * @param country
     * @param state
     * @param zipCode
     */
    public BSWeatherLocationModel(LatLng coordinate, String name, String country, String state, String zipCode) {
        super(coordinate, name, country, state, zipCode);
    }

    /**
     * This initializer can be used if you have a legacy location model to
     * initialize the BSWeatherLocationModel
     *
     * @param model The legacy location model
     */
    public BSWeatherLocationModel(BSLocationModel_v1 model) {
        super(model);
    }

    /**
     * This init method builds the model from the JSON passed in, using the given
     * JsonDeserializationContext.
     *
     * @param json
     * @param context
     */
    public BSWeatherLocationModel(JsonObject json, JsonDeserializationContext context) {
        super(json, context);
    }

    // Public Methods

    /**
     * Adds a listener or 'observer' (delegate interface pattern)
     * that will be notifed for every weather data update.
     *
     * @param weatherLocationModelListener
     */
    public void addWeatherListener(BSWeatherLocationModelListener weatherLocationModelListener) {
        // The null check covers the case where the field was never initialized, which can happen
        // when the object is built by JSON deserialization rather than by a constructor.
        if (this.weatherListeners == null) {
            this.weatherListeners = new ArrayList<>();
        }

        // A listener is registered at most once, so it receives each notification exactly once
        // even if it is added repeatedly.
        if (this.weatherListeners.contains(weatherLocationModelListener) == false) {
            this.weatherListeners.add(weatherLocationModelListener);
        }
    }

    /**
     * Facility method to get the application context and call the argumented forceRefreshData
     * method.
     */
    public void forceRefreshData() {
        // When no application context has been registered yet, this call silently does nothing,
        // and neither the base refresh nor the weather refresh runs.
        Context context = ApplicationContextManager.getInstance().getAppContext();

        if (context != null) {
            this.forceRefreshData(context);
        }
    }

    @Override
    public void forceRefreshData(@NonNull Context context) {
        super.forceRefreshData(context);

        // The base class refresh runs first, so the location data it updates is in place before
        // the forced weather refresh reads the coordinate and region.
        this.refreshWeatherData(true);
    }

    /**
     * Every getter returns null while the weather model is absent, and otherwise returns whatever
     * the model currently holds, which may still be null before its first refresh completes.
     */
    public List<Alert> getAlerts() {
        if (this.weather != null) {
            return this.weather.getAlerts();
        }

        return null;
    }

    public Condition getCondition() {
        if (this.weather != null) {
            return this.weather.getCondition();
        }

        return null;
    }

    public List<DailyForecast> getDailyForecasts() {
        if (this.weather != null) {
            return this.weather.getDailyForecasts();
        }

        return null;
    }

    public List<HourlyForecast> getHourlyForecasts() {
        if (this.weather != null) {
            return this.weather.getHourlyForecasts();
        }

        return null;
    }

    public MoonPhase getMoonPhase() {
        if (this.weather != null) {
            return this.weather.getMoonPhase();
        }

        return null;
    }

    public SunEvents getSunEvents() {
        if (this.weather != null) {
            return this.weather.getSunEvents();
        }

        return null;
    }

    public DailyForecast getTodayForecast() {
        if (this.weather != null) {
            return this.weather.getTodayForecast();
        }

        return null;
    }

    /**
     * Refreshes this specific collection of weather data.
     */
    public void refreshWeatherData() {
        // A plain refresh asks for all seven data sets without forcing and without a completion
        // handler.
        this.refreshWeatherData(false, null);
    }

    /**
     * Refreshes this specific collection of weather data.
     *
     * @param force Passed on to each request to force the refresh.
     */
    public void refreshWeatherData(Boolean force) {
        this.refreshWeatherData(force, null);
    }

    /**
     * Removes listener or 'observer' (delegate interface pattern) (See above)
     *
     * @param weatherLocationModelListener
     */
    public void removeWeatherListener(BSWeatherLocationModelListener weatherLocationModelListener) {
        if (this.weatherListeners != null) {
            this.weatherListeners.remove(weatherLocationModelListener);
        }
    }

    @Override
    public void set(Location l) {
        super.set(l);

        // A null Location is passed to the base class but skipped here, so the weather model keeps
        // its previous coordinate.
        if (this.weather != null && l != null) {
            this.weather.setCoordinate(l.getLatitude(), l.getLongitude());
        }
    }

    @Override
    public void setCoordinate(LatLng coordinate) {
        super.setCoordinate(coordinate);

        if (this.weather != null) {
            // The coordinate is dereferenced without a check, so passing null throws a
            // NullPointerException after the base class has already been updated.
            this.weather.setCoordinate(coordinate.latitude, coordinate.longitude);
        }
    }

    @Override
    public void updateWithData(JSONObject jsonObject) {
        super.updateWithData(jsonObject);

        String value = null;
        try {
            // getString throws if the key is missing. The exception is only printed, so a payload
            // without location_value leaves the weather coordinate unchanged.
            value = jsonObject.getString("location_value");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONObject coordinate = null;
        if (value != null) {
            try {
                // location_value holds a JSON document encoded as a string, so it is parsed a
                // second time here.
                coordinate = new JSONObject(value);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONArray latLong = null;

            if (coordinate != null) {
                try {
                    latLong = coordinate.getJSONArray("coordinates");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (latLong != null) {
                    // The coordinates array is only used as a presence check. The values
                    // themselves come from the base class, which is assumed to have already
                    // applied them in super.updateWithData.
                    this.weather.setCoordinate(this.getLatitude(), this.getLongitude());
                }
            }
        }
    }

    // Private & Protected Methods

    /**
     * Used as a local broadcast method to notify the weather listeners (those who have specificially asked for such updates)
     * that the alerts data has been updated.
     */
    private void notifyDidUpdateAlerts() {
        // Iterating over a copy lets a listener add or remove listeners from inside its callback
        // without a ConcurrentModificationException on the live list. Each notify method below
        // relies on the same copy for this reason.
        List<BSWeatherLocationModelListener> weatherListenersCopy = new ArrayList<BSWeatherLocationModelListener>(this.weatherListeners);
        for (BSWeatherLocationModelListener listener : weatherListenersCopy) {
            listener.didUpdateAlerts();
        }
    }

    /**
     * Used as a local broadcast method to notify the weather listeners (those who have specificially asked for such updates)
     * that the current conditions data has been updated.
     */
    private void notifyDidUpdateCurrentConditions() {
        List<BSWeatherLocationModelListener> weatherListenersCopy = new ArrayList<BSWeatherLocationModelListener>(this.weatherListeners);
        for (BSWeatherLocationModelListener listener : weatherListenersCopy) {
            listener.didUpdateCurrentConditions();
        }
    }

    /**
     * Used as a local broadcast method to notify the weather listeners (those who have specificially asked for such updates)
     * that the daily forecast data has been updated.
     */
    private void notifyDidUpdateDailyForecast() {
        List<BSWeatherLocationModelListener> weatherListenersCopy = new ArrayList<BSWeatherLocationModelListener>(this.weatherListeners);
        for (BSWeatherLocationModelListener listener : weatherListenersCopy) {
            listener.didUpdateDailyForecast();
        }
    }

    /**
     * Used as a local broadcast method to notify the weather listeners (those who have specificially asked for such updates)
     * that the hourly forecast data has been updated.
     */
    private void notifyDidUpdateHourlyForecast() {
        List<BSWeatherLocationModelListener> weatherListenersCopy = new ArrayList<BSWeatherLocationModelListener>(this.weatherListeners);
        for (BSWeatherLocationModelListener listener : weatherListenersCopy) {
            listener.didUpdateHourlyForecast();
        }
    }

    /**
     * Used as a local broadcast method to notify the weather listeners (those who have specificially asked for such updates)
     * that the moon phase data has been updated.
     */
    private void notifyDidUpdateMoonPhase() {
        List<BSWeatherLocationModelListener> weatherListenersCopy = new ArrayList<BSWeatherLocationModelListener>(this.weatherListeners);
        for (BSWeatherLocationModelListener listener : weatherListenersCopy) {
            listener.didUpdateMoonPhases();
        }
    }

    /**
     * Used as a local broadcast method to notify the weather listeners (those who have specificially asked for such updates)
     * that the sun events data has been updated.
     */
    private void notifyDidUpdateSunEvents() {
        List<BSWeatherLocationModelListener> weatherListenersCopy = new ArrayList<BSWeatherLocationModelListener>(this.weatherListeners);
        for (BSWeatherLocationModelListener listener : weatherListenersCopy) {
            listener.didUpdateSunEvents();
        }
    }

    /**
     * Used as a local broadcast method to notify the weather listeners (those who have specificially asked for such updates)
     * that today's forecast data has been updated.
     */
    private void notifyDidUpdateTodaysForecast() {
        List<BSWeatherLocationModelListener> weatherListenersCopy = new ArrayList<BSWeatherLocationModelListener>(this.weatherListeners);
        for (BSWeatherLocationModelListener listener : weatherListenersCopy) {
            listener.didUpdateTodayForecast();
        }
    }

    /**
     * Used as a local broadcast method to notify the weather listeners (those who have specificially asked for such updates)
     * that the alerts data is about to be updated.
     */
    private void notifyWillUpdateAlerts() {
        List<BSWeatherLocationModelListener> weatherListenersCopy = new ArrayList<BSWeatherLocationModelListener>(this.weatherListeners);
        for (BSWeatherLocationModelListener listener : weatherListenersCopy) {
            listener.willUpdateAlerts();
        }
    }

    /**
     * Used as a local broadcast method to notify the weather listeners (those who have specificially asked for such updates)
     * that the current conditions data is about to be updated.
     */
    private void notifyWillUpdateCurrentConditions() {
        List<BSWeatherLocationModelListener> weatherListenersCopy = new ArrayList<BSWeatherLocationModelListener>(this.weatherListeners);
        for (BSWeatherLocationModelListener listener : weatherListenersCopy) {
            listener.willUpdateCurrentConditions();
        }
    }

    /**
     * Used as a local broadcast method to notify the weather listeners (those who have specificially asked for such updates)
     * that the daily forecast data is about to be updated.
     */
    private void notifyWillUpdateDailyForecast() {
        List<BSWeatherLocationModelListener> weatherListenersCopy = new ArrayList<BSWeatherLocationModelListener>(this.weatherListeners);
        for (BSWeatherLocationModelListener listener : weatherListenersCopy) {
            listener.willUpdateDailyForecast();
        }
    }

    /**
     * Used as a local broadcast method to notify the weather listeners (those who have specificially asked for such updates)
     * that the hourly forecast data is about to be updated.
     */
    private void notifyWillUpdateHourlyForecast() {
        List<BSWeatherLocationModelListener> weatherListenersCopy = new ArrayList<BSWeatherLocationModelListener>(this.weatherListeners);
        for (BSWeatherLocationModelListener listener : weatherListenersCopy) {
            listener.willUpdateHourlyForecast();
        }
    }

    /**
     * Used as a local broadcast method to notify the weather listeners (those who have specificially asked for such updates)
     * that the moon phase data is about to be updated.
     */
    private void notifyWillUpdateMoonPhase() {
        List<BSWeatherLocationModelListener> weatherListenersCopy = new ArrayList<BSWeatherLocationModelListener>(this.weatherListeners);
        for (BSWeatherLocationModelListener listener : weatherListenersCopy) {
            listener.willUpdateMoonPhases();
        }
    }

    /**
     * Used as a local broadcast method to notify the weather listeners (those who have specificially asked for such updates)
     * that the sun events data is about to be updated.
     */
    private void notifyWillUpdateSunEvents() {
        List<BSWeatherLocationModelListener> weatherListenersCopy = new ArrayList<BSWeatherLocationModelListener>(this.weatherListeners);
        for (BSWeatherLocationModelListener listener : weatherListenersCopy) {
            listener.willUpdateSunEvents();
        }
    }

    /**
     * Used as a local broadcast method to notify the weather listeners (those who have specificially asked for such updates)
     * that today's forecast data is about to be updated.
     */
    private void notifyWillUpdateTodaysForecast() {
        List<BSWeatherLocationModelListener> weatherListenersCopy = new ArrayList<BSWeatherLocationModelListener>(this.weatherListeners);
        for (BSWeatherLocationModelListener listener : weatherListenersCopy) {
            listener.willUpdateTodayForecast();
        }
    }

    /**
     * Refreshes this specific collection of weather data.
     *
     * @param force Passed on to each request to force the refresh.
     */
    public void refreshWeatherData(Boolean force, final CompletionHandler completionHandler) {
        // Types are requested in this order, but completion order depends on the responses.
        // Listeners must not assume that "did update" events arrive in this sequence.
        List<BSWeatherType> types = new ArrayList<>();

        types.add(BSWeatherType.DAILY_FORECAST);
        types.add(BSWeatherType.HOURLY_FORECAST);
        types.add(BSWeatherType.SUN_EVENTS);
        types.add(BSWeatherType.CURRENT_CONDITIONS);
        // TODAYS_FORECAST is requested separately from DAILY_FORECAST, so today's entry may be
        // refreshed at a different moment than the daily list.
        types.add(BSWeatherType.TODAYS_FORECAST);
        types.add(BSWeatherType.MOON_PHASE);
        types.add(BSWeatherType.ALERTS);

        this.refreshWeatherData(types, force, completionHandler);
    }

    /**
     * Refreshes a specific collection of weather data sets.
     *
     * @param types A list of types that specify which values should be refreshed.
     * @param force Passed on to each request to force the refresh.
     */
    public void refreshWeatherData(List<BSWeatherType> types, Boolean force) {
        this.refreshWeatherData(types, force, null);
    }

    /**
     * Refreshes a specific collection of weather data sets.
     *
     * @param types    A list of types that specify which values should be refreshed.
     * @param force    Passed on to each request to force the refresh.
     * @param handler A callback block that can be called to notify the calling class that the
     *                 refresh has completed successfully.
     */
    public void refreshWeatherData(List<BSWeatherType> types, Boolean force, final CompletionHandler handler) {
        // A failed request of this round turns the final onSuccess into onFailure.
        final CompletionHandler complete = this.weather.reportingFailures(handler);
        Log.d("TAG", "refreshing weather data");

        // Everything below depends on the coordinate already being stored in the weather model.
        // The setters in this class keep that copy in step with the base class.
        if (this.hasValidCoordinates()) {
            Logger.iLog("BSCombo!", "refreshing weather data lat: " + this.getLatitude() + " lon: " + this.getLongitude(), ApplicationContextManager.getInstance().getAppContext());

            this.refreshingWeather = true;
            // The pending count is the size of the given list, so a duplicate type issues its
            // request twice and counts twice. An empty list sets the count to zero, and since no
            // callback ever runs, the completion handler is never called and refreshingWeather
            // stays true.
            final int totalToComplete = types.size();

            // Each refresh counts its own callbacks, so a refresh started before an earlier one
            // finishes leaves the earlier one's count alone and both end.
            final int[] numComplete = {0};

            // A type not listed in the switch would be counted in the total but never complete,
            // which would leave the refresh unfinished. Any new BSWeatherType needs a case here.
            for (BSWeatherType type : types) {
                switch (type) {
                    case CURRENT_CONDITIONS:

                        this.notifyWillUpdateCurrentConditions();

                        // A failed request still counts toward completion; the model keeps its
                        // error, so the round ends in onFailure.
                        this.weather.refreshCurrentWeather(force, new BSWeatherModel.RequestCallback() {
                            @Override
                            public void onComplete(Throwable e) {
                                // Unlike the other data sets, current conditions only notify "did
                                // update" when a condition is actually present. Listeners that got
                                // "will update" may therefore never get the matching "did update"
                                // for this type.
                                if (weather.getCondition() != null) {
                                    notifyDidUpdateCurrentConditions();
                                }

                                numComplete[0]++;
                                // Each callback increments this refresh's counter, and the one that
                                // reaches the total ends the refresh. With three types, the third
                                // callback to return, in whatever order, clears refreshingWeather
                                // and fires the handler once. The comparison uses >=, so extra
                                // late callbacks fire the handler again.
                                if (numComplete[0] >= totalToComplete) {
                                    refreshingWeather = false;

                                    if (complete != null) {
                                        complete.onSuccess();
                                    }
                                }
                            }
                        });

                        break;
                    case DAILY_FORECAST:

                        this.notifyWillUpdateDailyForecast();

                        // Daily forecasts are the only request that takes the location's country
                        // and state in addition to the coordinate held by the weather model.
                        this.weather.refreshDailyForecast(this.getCountry(), this.getState(), force, new BSWeatherModel.RequestCallback() {
                            @Override
                            public void onComplete(Throwable e) {
                                // This is notified whatever the outcome, so listeners should read
                                // getDailyForecasts() and expect it may be null or stale after a
                                // failure.
                                notifyDidUpdateDailyForecast();

                                numComplete[0]++;
                                if (numComplete[0] >= totalToComplete) {
                                    refreshingWeather = false;

                                    if (complete != null) {
                                        complete.onSuccess();
                                    }
                                }
                            }
                        });

                        break;
                    case HOURLY_FORECAST:

                        this.notifyWillUpdateHourlyForecast();

                        this.weather.refreshHourlyForecast(force, new BSWeatherModel.RequestCallback() {
                            @Override
                            public void onComplete(Throwable e) {
                                notifyDidUpdateHourlyForecast();

                                numComplete[0]++;
                                if (numComplete[0] >= totalToComplete) {
                                    refreshingWeather = false;

                                    if (complete != null) {
                                        complete.onSuccess();
                                    }
                                }
                            }
                        });

                        break;
                    case MOON_PHASE:

                        this.notifyWillUpdateMoonPhase();

                        this.weather.refreshMoonPhase(force, new BSWeatherModel.RequestCallback() {
                            @Override
                            public void onComplete(Throwable e) {
                                notifyDidUpdateMoonPhase();

                                numComplete[0]++;
                                if (numComplete[0] >= totalToComplete) {
                                    refreshingWeather = false;

                                    if (complete != null) {
                                        complete.onSuccess();
                                    }
                                }
                            }
                        });

                        break;
                    case SUN_EVENTS:

                        this.notifyWillUpdateSunEvents();

                        this.weather.refreshSunPositions(force, new BSWeatherModel.RequestCallback() {
                            @Override
                            public void onComplete(Throwable e) {
                                notifyDidUpdateSunEvents();

                                numComplete[0]++;
                                if (numComplete[0] >= totalToComplete) {
                                    refreshingWeather = false;

                                    if (complete != null) {
                                        complete.onSuccess();
                                    }
                                }
                            }
                        });

                        break;
                    case TODAYS_FORECAST:

                        this.notifyWillUpdateTodaysForecast();

                        this.weather.refreshTodaysForecast(force, new BSWeatherModel.RequestCallback() {
                            @Override
                            public void onComplete(Throwable e) {
                                notifyDidUpdateTodaysForecast();

                                numComplete[0]++;
                                if (numComplete[0] >= totalToComplete) {
                                    refreshingWeather = false;

                                    if (complete != null) {
                                        complete.onSuccess();
                                    }
                                }
                            }
                        });

                        break;
                    case ALERTS:

                        this.notifyWillUpdateAlerts();

                        this.weather.refreshAlerts(force, new BSWeatherModel.RequestCallback() {
                            @Override
                            public void onComplete(Throwable e) {
                                notifyDidUpdateAlerts();

                                numComplete[0]++;
                                if (numComplete[0] >= totalToComplete) {
                                    refreshingWeather = false;

                                    if (complete != null) {
                                        complete.onSuccess();
                                    }
                                }
                            }
                        });

                        break;
                }
            }
        } else {
            // Without valid coordinates no request is made, but the handler still reports success
            // immediately, and no will/did notifications are sent.
            if (complete != null)
                complete.onSuccess();
        }
    }
}
