/*
 * Checks how Util.setupAd puts an AdViewFragment into a page's adContainer and how it picks the ad
 * unit and size. The sw600dp qualifier makes the app see a tablet screen. adOn hosts a bare Page
 * with page_id 2 and lets the setup callback add the ad fragment. It then runs the main looper so
 * the child fragment attaches, and returns the AdView inside it.
 */
package com.bradanor.mobilemet.fragments;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.Util;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp")
public class AdViewFragmentTest {

    /** A page with the ad container that Util.setupAd fills. */
    public static class Page extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            FrameLayout view = new FrameLayout(inflater.getContext());
            // setupAd looks for this id, and adOn later finds the ad fragment by the same id in
            // the page's child fragment manager.
            view.setId(R.id.adContainer);
            return view;
        }
    }

    @Test
    public void bannerForThePagesAdUnitFollowsTabletModeUnlessABannerIsPreferred() {
        // Given only the page, setupAd uses page 2's ad unit, and the tablet screen gives
        // FULL_BANNER.
        AdView ad = adOn(fragment -> Util.setupAd(fragment, fragment.getView()));
        assertEquals("ca-app-pub-3940256099942544/6300978111", ad.getAdUnitId());
        assertEquals(AdSize.FULL_BANNER, ad.getAdSize());

        // When the ad unit is passed and a banner is preferred, the plain BANNER size is used even
        // on a tablet.
        AdView preferred = adOn(fragment -> Util.setupAd(fragment, "ca-app-pub-3940256099942544/1033173712", true));
        assertEquals("ca-app-pub-3940256099942544/1033173712", preferred.getAdUnitId());
        assertEquals(AdSize.BANNER, preferred.getAdSize());
    }

    private static AdView adOn(Consumer<Fragment> setupAd) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Page page = new Page();
        Bundle args = new Bundle();
        // page_id 2 decides which page's ad unit the first case gets.
        args.putInt("page_id", 2);
        page.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        setupAd.accept(page);
        // Runs pending main-looper work so the ad fragment that setupAd added is attached before
        // it is looked up.
        ShadowLooper.idleMainLooper();
        AdViewFragment ad = (AdViewFragment) page.getChildFragmentManager().findFragmentById(R.id.adContainer);
        return (AdView) ((ViewGroup) ad.getView()).getChildAt(0);
    }
}
