/*
 * Shows one Google Mobile Ads banner inside a home tile. onResume builds an AdView sized by
 * getAdSize, loads a request into it and adds it to adContainer, which onCreateView found and
 * sized. onPause removes and destroys that view and clears the field, so at most one ad view is
 * attached while the tile is resumed. Every request carries an "rdp" extra for the AdMob adapter.
 * Only when a Reveal API key string is set does it also carry Reveal personas and the last known
 * location.
 */
package com.bradanor.mobilemet.modules.home.views;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.modules.config.models.tiles.AdTileModel;
import com.bradanor.velocityweather.Utilities.LocationManager;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.google.android.gms.maps.model.LatLng;
import com.stepleaderdigital.reveal.Reveal;

import java.util.List;

public class AdTileView extends BaseTileView
{
    private FrameLayout adContainer;
    private AdView adView = null;
    
    @Override
    protected int getLayoutId()
    {
        return R.layout.tablet_ad_tile;
    }
    
    /**
     * On tablets the model is never read, and two boolean resources pick LEADERBOARD or BANNER.
     * Elsewhere the model's adSize maps FULL to MEDIUM_RECTANGLE, STANDARD to BANNER and DOUBLE to
     * LARGE_BANNER. Any other value, null included, falls through to BANNER. model itself must be
     * non-null off tablets, since adSize is read from it.
     */
    public AdSize getAdSize(final AdTileModel model)
    {
        final Resources r = getContext().getResources();
        boolean isTabletMode = r.getBoolean(R.bool.tablet_mode);
        if (isTabletMode) {
            boolean useLeaderboard = r.getBoolean(R.bool.adsize_leaderboard);
            if(useLeaderboard) {
                return AdSize.LEADERBOARD;
            } else {
                return AdSize.BANNER;
            }
        } else {
            if (model.adSize == AdTileModel.AdTileSize.FULL) return AdSize.MEDIUM_RECTANGLE;
            if (model.adSize == AdTileModel.AdTileSize.STANDARD) return AdSize.BANNER;
            if (model.adSize == AdTileModel.AdTileSize.DOUBLE) return AdSize.LARGE_BANNER;
        }
        return AdSize.BANNER;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        
        adContainer = result.findViewById(R.id.adContainer);
        // Replaces the container's inflated layout params: full width, with a height that wraps
        // the ad view added later in onResume.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adContainer.setLayoutParams(params);
        
        return result;
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        // Dropping the reference lets the next onResume build a fresh ad view; the old one is
        // removed from the container here.
        if (adView != null) {
            adContainer.removeView(adView);
            adView.destroy();
        }
        adView = null;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Tiles of any other model type get no ad.
        if ((this.tile instanceof AdTileModel) == false) {
            return;
        }
        // An ad view still held means the tile has not been paused since it was built. Returning
        // here keeps a second ad from being stacked in the container.
        if (adView != null) {
            return;
        }
        
        final AdTileModel model = (AdTileModel) this.tile;
        
        final Context context = getContext();
        
        String adKey = model.ad.getAdNetworkKey();
        AdSize adSize = getAdSize(model);
        
        adView = new AdView(context);
        adView.setAdSize(adSize);
        adView.setAdUnitId(adKey);
        
        // Height is fixed to the chosen size in pixels, so BANNER's 50 dp becomes 100 px at a
        // density of 2.0, while width follows the container.
        final FrameLayout.LayoutParams adLayoutParams =
            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, adSize.getHeightInPixels(context));
        adView.setLayoutParams(adLayoutParams);
        
        final Bundle rdpExtras = new Bundle();
        rdpExtras.putInt("rdp", 1);
        final AdRequest.Builder builder = new AdRequest.Builder()
            .addNetworkExtrasBundle(AdMobAdapter.class, rdpExtras);
        
        // reveal personalization
        String revealApiKey = context.getString(R.string.revealApiKey);
        if (revealApiKey != null && revealApiKey.length() > 0)
        {
            List<String> personas = Reveal.getInstance().getPersonas();
            
            final Bundle extras = new Bundle();
            // Personas are sent as one comma-joined string, so ["a", "b"] becomes "a,b".
            extras.putString("reveal", TextUtils.join(",", personas));
            
            final AdMobExtras admobExtras = new AdMobExtras(extras);
            
            builder.addNetworkExtras(admobExtras);
            
            // Location is attached only inside this branch, so with no key set the request has
            // none even when a fix exists.
            final LatLng latLng = LocationManager.getInstance().getLastKnownLocation(context);
            if (latLng != null)
            {
                final Location loc = new Location("");
                loc.setLatitude(latLng.latitude);
                loc.setLongitude(latLng.longitude);
                // Only latitude and longitude are known here, so the accuracy is set to a flat
                // 1000 metres.
                loc.setAccuracy(1000.0f);
                builder.setLocation(loc);
            }
        }
        
        // test devices
        builder.addTestDevice("TEST_EMULATOR");
        builder.addTestDevice("5D7BE534B4C117E1D0F292BD81420B75");
        builder.addTestDevice("1003CD5BCAA149A8B454DEADCB8EADAB");
        builder.addTestDevice("DF01745A841758BAF8D404CF7543F062");
        
        final AdRequest adRequest = builder.build();
        // loadAd is called before the view is attached. onPause relies on this same instance being
        // in adContainer to remove it.
        adView.loadAd(adRequest);
        adContainer.addView(adView);
    }
    
    @Override
    protected void tileWasTapped()
    {
        return;
    }
    
    @Override
    protected boolean allowsTap()
    {
        // Ad tiles report that they take no taps, and tileWasTapped does nothing.
        return false;
    }
}
