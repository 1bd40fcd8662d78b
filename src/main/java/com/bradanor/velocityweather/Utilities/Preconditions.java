/*
 * Argument checks that throw at once and otherwise return the checked value, so a call can wrap an
 * assignment.
 */
package com.bradanor.velocityweather.Utilities;

import java.util.Collection;

public final class Preconditions
{

	private Preconditions()
	{
	}

	public static <T> T checkNotNull(T reference, String message)
	{
		if (reference == null)
		{
			throw new NullPointerException(message);
		}
		return reference;
	}

	public static <T extends Collection<?>> T checkNotNullOrEmpty(T collection, String message)
	{
		if (collection == null || collection.isEmpty())
		{
			throw new IllegalArgumentException(message);
		}
		return collection;
	}

	public static <T> T checkInstanceOf(Object reference, Class<T> type)
	{
		if (!type.isInstance(reference))
		{
			// The message names both classes; a null reference is reported as null, since
			// isInstance is false for null.
			throw new IllegalArgumentException("expected " + type.getName() + " but got " + (reference == null ? null : reference.getClass().getName()));
		}
		return type.cast(reference);
	}
}
