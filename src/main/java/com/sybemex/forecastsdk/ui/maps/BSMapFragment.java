/*
 * Sets up the map once it is ready. The map type comes from the default name, and the camera moves
 * to the selected location or else to the valid, user-enabled device location. A radar tile
 * overlay is added when a default product code exists, with an advanced sensors layer above it.
 * The fragment registers as a forecast update listener so the sensors refresh on unit changes, and
 * it unregisters in onDestroyView. The MapView lifecycle is forwarded by hand from the fragment's
 * own callbacks.
 */
package com.sybemex.forecastsdk.ui.maps;

import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.bradanor.velocityweather.Map.Layers.Sensors.Advanced.AdvancedSensorsLayer;
import com.bradanor.velocityweather.Map.Layers.Sensors.Advanced.AdvancedSensorsLayerOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.UrlTileProvider;
import com.sybemex.forecastsdk.R;
import com.sybemex.forecastsdk.controllers.BSActiveLocationManager;
import com.sybemex.forecastsdk.controllers.BSDeviceManager;
import com.sybemex.forecastsdk.controllers.BaronForecast;
import com.sybemex.forecastsdk.controllers.BaronForecastListener;
import com.sybemex.forecastsdk.utils.Util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * The weather map page: a map centred on the selected (or else the device) location, in the
 * default map type, with the default radar product over it and the weather stations' sensors layer.
 */
public class BSMapFragment extends Fragment implements OnMapReadyCallback, BaronForecastListener {

    private static final float ZOOM = 8;
    /**
     * The format arguments are, in order, the shared access key, the product code, zoom, x and y.
     */
    private static final String RADAR_TILE_URL = "https://api.velocityweather.com/v1/%s/tms/1/%s/Standard-Mercator/%d/%d/%d.png";

    protected MapView mapView;
    protected GoogleMap map;
    private AdvancedSensorsLayer sensorsLayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bs_map_fragment, container, false);
        mapView = view.findViewById(R.id.bs_map);
        // MapView needs onCreate with the saved state before getMapAsync; onMapReady runs later,
        // when the map is available.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        BaronForecast forecast = BaronForecast.getInstance();
        map.setMapType(mapType(forecast.getDefaultMapType()));

        Location center = BSActiveLocationManager.getInstance().getSelectedLocation();
        if (center == null) {
            center = BSDeviceManager.getInstance().getValidAndUserEnabledDeviceLocation();
        }
        // When neither location exists, the camera keeps the map's starting view.
        if (center != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(center.getLatitude(), center.getLongitude()), ZOOM));
        }

        final String product = forecast.getDefaultForecastRadarProductCode();
        // A null or empty product code adds no radar overlay.
        if (product != null && !product.isEmpty()) {
            map.addTileOverlay(new TileOverlayOptions().tileProvider(new UrlTileProvider(256, 256) {
                @Override
                public URL getTileUrl(int x, int y, int zoom) {
                    try {
                        // Each 256-pixel tile URL is formatted with Locale.US so the numbers use
                        // ASCII digits, then signed and passed through Util.serverUrl. A malformed
                        // result returns null, which the tile provider treats as no tile.
                        return new URL(Util.serverUrl(SDKConfiguration.signUrl(String.format(Locale.US, RADAR_TILE_URL,
                                SDKConfiguration.getSharedAccessKey(), product, zoom, x, y))));
                    } catch (MalformedURLException e) {
                        return null;
                    }
                }
            }));
        }

        // The metric flag is set before the sensors layer is created, so the layer starts in the
        // app's units.
        SDKConfiguration.setMetric(forecast.getUnits() == BaronForecast.BSForecastUnits.Metric);
        forecast.addUpdateListener(this);
        sensorsLayer = new AdvancedSensorsLayer();
        AdvancedSensorsLayerOptions options = new AdvancedSensorsLayerOptions();
        // A zIndex of 1 draws the sensors above the radar overlay, whose zIndex is left at its
        // default.
        options.zIndex = 1;
        sensorsLayer.addTo(getContext(), map, options);
    }

    /** The sensors' values follow the app's units. */
    @Override
    public void unitsUpdated() {
        sensorsLayer.refresh();
    }

    private static int mapType(String name) {
        // Names are compared ignoring case; null or unknown names give the normal map type.
        if ("satellite".equalsIgnoreCase(name)) {
            return GoogleMap.MAP_TYPE_SATELLITE;
        } else if ("terrain".equalsIgnoreCase(name)) {
            return GoogleMap.MAP_TYPE_TERRAIN;
        } else if ("hybrid".equalsIgnoreCase(name)) {
            return GoogleMap.MAP_TYPE_HYBRID;
        }
        return GoogleMap.MAP_TYPE_NORMAL;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        // The MapView pauses before super.onPause, the reverse of onResume.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Unregistering first stops unit changes from reaching the sensors layer once the map is
        // destroyed.
        BaronForecast.getInstance().removeUpdateListener(this);
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    public GoogleMap getMap() {
        return map;
    }
}
