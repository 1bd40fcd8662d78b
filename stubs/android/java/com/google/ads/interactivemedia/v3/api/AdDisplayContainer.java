/* Stand-in for the IMA SDK's AdDisplayContainer: the view group ads show in. */
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

public class AdDisplayContainer {
    /** The stand-in shows nothing in the view group, so it is not kept. */
    public void setAdContainer(ViewGroup adContainer) {
    }
}
