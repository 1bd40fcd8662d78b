/*
 * A Runnable that loads an image URL with Glide into a row's image view, center-cropped, so the
 * load can be posted to run later.
 */
package com.bradanor.mobilemet.modules.home.views;

import android.content.Context;

import com.bradanor.mobilemet.modules.intro.controllers.SplashScreenController;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

class WeatherImageLoader implements Runnable {
    final WeatherConditionViewHolder holder;
    final String imageUrl;

    WeatherImageLoader(WeatherConditionViewHolder holder, String imageUrl) {
        this.holder = holder;
        this.imageUrl = imageUrl;
    }

    public void run() {
        // Skips the load when the holder's context fails the splash controller's Glide check,
        // leaving the image view unchanged.
        if (SplashScreenController.isValidContextForGlide(this.holder.context)) {
            Glide.with((Context) this.holder.context).load(this.imageUrl).apply((new RequestOptions()).centerCrop()).into(this.holder.views.imageView);
        }
    }
}
