package com.bradanor.velocityweather.Core;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Settings of the velocity weather SDK: the shared access key and secret of v1 calls, and the
 * unit system (BaronForecast's units setting) that DataValue shows values in.
 */
public final class SDKConfiguration
{

	private static String sharedAccessKey;
	private static String sharedAccessKeySecret;
	/**
	 * volatile because the unit getter and setter are unsynchronized, so other threads still see
	 * the latest setting.
	 */
	private static volatile boolean metric;

	private SDKConfiguration()
	{
	}

	public static synchronized void setSharedAccessKeyAndSecret(String key, String secret)
	{
		sharedAccessKey = key;
		sharedAccessKeySecret = secret;
	}

	public static synchronized String getSharedAccessKey()
	{
		return sharedAccessKey;
	}

	public static void setMetric(boolean isMetric)
	{
		metric = isMetric;
	}

	public static boolean isMetric()
	{
		return metric;
	}

	/**
	 * Appends ts and sig to a v1 URL: sig is base64 of HMAC-SHA1(secret, "key:ts") with '+' as
	 * '-' and '/' as '_'.
	 */
	public static synchronized String signUrl(String url)
	{
		// ts is in Unix seconds. The same ts goes into both the query and the signed "key:ts"
		// message.
		String ts = Long.toString(System.currentTimeMillis() / 1000);
		// Uses "&" when the URL already has a query string.
		return url + (url.contains("?") ? "&" : "?") + "ts=" + ts + "&sig=" + sign(sharedAccessKey + ":" + ts);
	}

	static String sign(String message)
	{
		try
		{
			Mac mac = Mac.getInstance("HmacSHA1");
			// String.valueOf stops a null secret from throwing here. It is then keyed as the text
			// "null".
			mac.init(new SecretKeySpec(String.valueOf(sharedAccessKeySecret).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			byte[] digest = mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
			// NO_WRAP leaves out the trailing newline. Swapping '+' and '/' keeps sig usable in a
			// query; '=' padding stays.
			return Base64.encodeToString(digest, Base64.NO_WRAP).replace('+', '-').replace('/', '_');
		}
		catch (Exception e)
		{
			// Checked crypto exceptions are rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
