/*
 * Loads weather stations and their current conditions for the area around the map camera, and
 * turns each station into markers that a subclass draws. addTo stores the context and map, runs
 * onCreate to keep the options, loads once, and loads again each time the camera stops moving.
 * refresh builds a signed region request, fetches it on a new thread and posts the parsed station
 * array to the main thread. There, showStations removes every marker of the previous load and
 * calls addSensorMarker once per station. Subclasses add markers through addMarker, which records
 * them for removal, and may link a marker to its SensorModel with addMarkerModel so getSensorModel
 * can find it.
 */
package com.bradanor.velocityweather.Map.Layers.Sensors;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bradanor.velocityweather.Core.DataValue;
import com.bradanor.velocityweather.Core.Models.Miscellaneous.Sensor;
import com.bradanor.velocityweather.Core.Models.Observation.Condition;
import com.bradanor.velocityweather.Core.SDKConfiguration;
import com.bradanor.velocityweather.Map.LayerOptions;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sybemex.forecastsdk.utils.Util;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Map layer of weather stations: loads the stations and their current conditions for the area the
 * map shows from the velocity server and adds each one's markers through addSensorMarker.
 */
public abstract class SensorsLayer
{

	private static final String TAG = "SensorsLayer";
	/**
	 * The format arguments come in order: the shared access key, then the north, south, east and
	 * west bounds, each printed with four decimals.
	 */
	private static final String SENSORS_URL = "https://api.velocityweather.com/v1/sensors/%s/metar/region.json?n=%.4f&s=%.4f&e=%.4f&w=%.4f";

	private Context context;
	private GoogleMap map;
	private LayerOptions layerOptions;
	/**
	 * Holds every marker added through addMarker since the last load, so showStations can take
	 * them all off the map before drawing new ones.
	 */
	private final List<Marker> markers = new ArrayList<>();
	/**
	 * Cleared together with markers, so a marker from an older load no longer resolves to a model.
	 */
	private final Map<Marker, SensorModel> markerModels = new HashMap<>();
	/**
	 * Results from the network thread are posted through this main-looper handler because map
	 * markers must be changed on the main thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** Puts the layer on the map and loads its stations, again whenever the camera comes to rest. */
	public void addTo(Context context, GoogleMap map, LayerOptions layerOptions)
	{
		this.context = context;
		this.map = map;
		// Runs before the first load, so getZIndex already has the options when markers are drawn.
		onCreate(layerOptions);
		refresh();
		// GoogleMap keeps only one camera idle listener, so this replaces any listener already set
		// on the map.
		map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener()
		{
			@Override
			public void onCameraIdle()
			{
				refresh();
			}
		});
	}

	protected void onCreate(LayerOptions layerOptions)
	{
		this.layerOptions = layerOptions;
	}

	protected abstract void addSensorMarker(Sensor sensor, Condition condition);

	/**
	 * Reloads the stations of the area around the map's camera: half a span of 360 / 2^zoom
	 * degrees each way, about what a phone screen shows.
	 */
	public void refresh()
	{
		CameraPosition camera = map.getCameraPosition();
		// Example: zoom 10 gives 360 / 1024 ≈ 0.352 degrees, and the box reaches that far north,
		// south, east and west of the camera target.
		double span = 360.0 / Math.pow(2, camera.zoom);
		// Only the latitudes are clamped, to the poles. Locale.US keeps a dot as the decimal
		// separator whatever the device locale is. The URL is signed and then passed through
		// Util.serverUrl.
		final String url = Util.serverUrl(SDKConfiguration.signUrl(String.format(java.util.Locale.US, SENSORS_URL, SDKConfiguration.getSharedAccessKey(),
				Math.min(90, camera.target.latitude + span), Math.max(-90, camera.target.latitude - span),
				camera.target.longitude + span, camera.target.longitude - span)));
		// Each refresh runs on its own thread. Any failure (network, HTTP status or JSON) is only
		// logged, and the markers of the previous load stay on the map.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// The response must be a JSON object with a stations array; getJSONArray
					// throws when it is missing, and the catch below handles it.
					final JSONArray stations = new JSONObject(get(url)).getJSONArray("stations");
					mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							showStations(stations);
						}
					});
				}
				catch (Exception e)
				{
					Log.e(TAG, "sensors not loaded: " + e);
				}
			}
		}).start();
	}

	private void showStations(JSONArray stations)
	{
		for (Marker marker : markers)
		{
			marker.remove();
		}
		markers.clear();
		markerModels.clear();
		for (int i = 0; i < stations.length(); i++)
		{
			JSONObject station = stations.optJSONObject(i);
			JSONArray coordinates = station.optJSONArray("coordinates");
			// Coordinates are read as [longitude, latitude], so index 1 is the latitude. A missing
			// id gives a null sensor id.
			Sensor sensor = new Sensor(station.optString("id", null), new LatLng(coordinates.optDouble(1), coordinates.optDouble(0)));
			Condition condition = new Condition();
			condition.rawMetar = station.optString("raw", null);
			// The category text is mapped to 0 to 3 by its position in this list; a missing or
			// unknown category gives -1.
			condition.flightCategory = java.util.Arrays.asList("VFR", "MVFR", "IFR", "LIFR").indexOf(station.optString("flight_category"));
			condition.temperature = DataValue.fromJson(station, "temperature");
			condition.dewPoint = DataValue.fromJson(station, "dew_point");
			condition.windSpeed = DataValue.fromJson(station, "wind_speed");
			condition.windDirection = DataValue.fromJson(station, "wind_direction");
			condition.cloudCover = DataValue.fromJson(station, "cloud_cover");
			condition.visibility = DataValue.fromJson(station, "visibility");
			addSensorMarker(sensor, condition);
		}
	}

	private static String get(String url) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try
		{
			// Any status other than 200 becomes an exception, so refresh logs it instead of
			// parsing an error body.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
			{
				throw new Exception("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) > 0; )
			{
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		}
		finally
		{
			// disconnect runs on every path, including the status exception.
			connection.disconnect();
		}
	}

	/** Marker size factor: the screen density, so markers keep their size in dp. */
	protected float getScale()
	{
		// Example: at density 2.0, a size given in dp is drawn at twice as many pixels.
		return context.getResources().getDisplayMetrics().density;
	}

	protected float getZIndex()
	{
		// Needs onCreate to have run first, as addTo does; before that layerOptions is null.
		return layerOptions.zIndex;
	}

	protected Marker addMarker(MarkerOptions markerOptions)
	{
		// Subclasses add markers here rather than on the map directly, so that each marker is
		// removed on the next load.
		Marker marker = map.addMarker(markerOptions);
		markers.add(marker);
		return marker;
	}

	protected void addMarkerModel(Marker marker, SensorModel sensorModel)
	{
		markerModels.put(marker, sensorModel);
	}

	/** The station and conditions a marker of this layer shows (e.g. for a tapped marker), or null. */
	public SensorModel getSensorModel(Marker marker)
	{
		return markerModels.get(marker);
	}
}
