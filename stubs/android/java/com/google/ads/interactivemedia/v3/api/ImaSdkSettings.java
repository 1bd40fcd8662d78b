/* Stand-in for the IMA SDK's ImaSdkSettings (the stand-in has no settings). */
package com.google.ads.interactivemedia.v3.api;

public class ImaSdkSettings {
}
