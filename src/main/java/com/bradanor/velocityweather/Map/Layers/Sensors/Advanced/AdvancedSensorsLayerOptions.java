package com.bradanor.velocityweather.Map.Layers.Sensors.Advanced;

import com.bradanor.velocityweather.Map.LayerOptions;

/**
 * Settings of an AdvancedSensorsLayer.
 */
public class AdvancedSensorsLayerOptions extends LayerOptions
{
}
