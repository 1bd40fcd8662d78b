/*
 * Checks that the external browser intent factory turns the configured weather-map page into a
 * VIEW intent for that page's URL. The page is read from the application's loaded configuration.
 */
package com.bradanor.mobilemet.modules.home.models;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.config.models.pages.PageModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExternalBrowserIntentFactoryTest {

    @Test
    public void opensTheWeatherMapPageUrlInTheBrowser() {
        // Index 9 of the configuration's pages is taken as given. The next assertion fails early,
        // before any intent is built, if the configuration puts a different page type at that
        // index.
        PageModel page = SybeMexApplication.getInstance().config.pages.get(9);
        assertEquals(TabController.TabType.WEATHERMAP, page.getType());
        Intent intent = new ExternalBrowserIntentFactory().provideIntent(RuntimeEnvironment.getApplication(), page);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://radar.weather.gov/", intent.getDataString());
    }
}
