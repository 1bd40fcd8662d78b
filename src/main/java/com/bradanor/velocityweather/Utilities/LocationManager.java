package com.bradanor.velocityweather.Utilities;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

/**
 * The device's last known position from the system's location providers.
 */
public final class LocationManager
{

	/**
	 * Created when the class loads; it holds no state.
	 */
	private static final LocationManager instance = new LocationManager();

	private LocationManager()
	{
	}

	public static LocationManager getInstance()
	{
		return instance;
	}

	/** The newest last-known fix of any provider, or null when none (or no permission). */
	public LatLng getLastKnownLocation(Context context)
	{
		android.location.LocationManager manager = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null)
		{
			return null;
		}
		Location best = null;
		// Only providers that are enabled are asked.
		for (String provider : manager.getProviders(true))
		{
			try
			{
				Location location = manager.getLastKnownLocation(provider);
				// The fix with the latest time wins, whichever provider gave it.
				if (location != null && (best == null || location.getTime() > best.getTime()))
				{
					best = location;
				}
			}
			catch (SecurityException e)
			{
				// no location permission
			}
		}
		return best == null ? null : new LatLng(best.getLatitude(), best.getLongitude());
	}
}
