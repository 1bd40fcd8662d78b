/*
 * Callback told that the splash screens have finished being displayed.
 */
package com.bradanor.mobilemet.modules.intro.controllers;

public interface SplashScreenControllerListener {
    void splashScreensDisplayed();
}
