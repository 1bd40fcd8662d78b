/*
 * Callback told that the landing screen's downloads have completed.
 */
package com.bradanor.mobilemet.modules.intro.controllers;

public interface LandingDownloadControllerListener {
    void downloadsComplete();
}
