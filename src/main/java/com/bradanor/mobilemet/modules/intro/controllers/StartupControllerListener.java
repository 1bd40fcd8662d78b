/*
 * Startup callbacks: either no internet was found, or startup has completed.
 */
package com.bradanor.mobilemet.modules.intro.controllers;

public interface StartupControllerListener {
    void noInternetFoundOnStartup();
    void startupCompleted();
}
