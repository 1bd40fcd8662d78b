package com.bradanor.velocityweather.Map;

/**
 * Settings of a map layer.
 */
public class LayerOptions
{

	/** Drawing order of the layer's markers among the map's other markers. */
	public float zIndex;
}
