package com.bradanor.mobilemet.fragments;

/**
 * The DATA page on tablets: the same map page as on phones.
 */
public class MapViewFragment_Tablet extends MapViewFragment {
}
