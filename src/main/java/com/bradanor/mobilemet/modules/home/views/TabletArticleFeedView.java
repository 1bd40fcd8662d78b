/*
 * Shows the icon of the newest item for an article-feed tile. onResume starts a framework loader,
 * keyed by the feed id, through the hosting Activity. onLoadFinished gets the feed's latest row
 * and loads its icon, or the feed's placeholder, into imageview with Glide. It remembers the icon
 * URL so later resumes can show it at once. A tap asks the hosting context, which must implement
 * Util.PageRequestHandler, to open the feed's article page.
 */
package com.bradanor.mobilemet.modules.home.views;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.models.FeedProvider;
import com.bradanor.mobilemet.modules.config.models.tiles.ArticleFeedTileModel;
import com.sybemex.forecastsdk.utils.Logger;
import com.bumptech.glide.Glide;

public class TabletArticleFeedView extends BaseTileView implements LoaderManager.LoaderCallbacks<Cursor>
{
    protected static final String TAG = "Tablet`";
    
    /**
     * Column order matters: onLoadFinished reads index 1 as the title for its log line.
     */
    private static final String[] PROJECTION = new String[] {
            "_id",
            "title",
            "icon",
            "description"
    };
    
    protected TextView details = null;
    protected ImageView imageview = null;
    private String placeholderIcon = null;
    private String iconUrl = null;
    
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args)
    {
        // Returns null for tiles of other types; onResume starts the loader only for article-feed
        // tiles.
        if ((this.tile instanceof ArticleFeedTileModel) == false) {
            return null;
        }
        
        final ArticleFeedTileModel model = (ArticleFeedTileModel) this.tile;
        
        // Selects only rows of this feed, newest by date, and the sort clause limits the result to
        // one row.
        final CursorLoader loader = new CursorLoader(
                this.getContext(),
                FeedProvider.Items.CONTENT_URI,
                PROJECTION,
                "feed = ?",
                new String[] { String.valueOf(model.feed._id) },
                "date DESC LIMIT 1"
        );
        return loader;
    }
    
    @Override
    protected int getLayoutId()
    {
        return R.layout.tablet_categories_tile;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View result = super.onCreateView(inflater, container, savedInstanceState);
        this.imageview = result.findViewById(R.id.imageView);
        return result;
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        if ((this.tile instanceof ArticleFeedTileModel) == false) {
            return;
        }
        
        final Context context = getContext();
        if (context == null) {
            return;
        }
        // The loader result shows the icon; a stored icon URL is shown again at once.
        if (imageview == null) {
            return;
        }
        final ArticleFeedTileModel model = (ArticleFeedTileModel) this.tile;
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            // The feed id is cast to int for the loader id, so ids beyond int range wrap:
            // 4294967297 becomes 1. If a loader with that id exists, initLoader reuses it and
            // hands back its last result instead of querying again.
            activity.getLoaderManager().initLoader((int) model.feed._id, null, this);
        }
        
        // Used only by the debug log in onLoadFinished.
        this.placeholderIcon = model.placeholder_icon;
        
        if (this.iconUrl != null) {
            Glide.with(this.getContext())
                 .load(iconUrl)
                 .into(this.imageview);
        }
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        if ((this.tile instanceof ArticleFeedTileModel) == false) {
            return;
        }
        
        final Context context = getContext();
        if (context == null) {
            return;
        }
        
        if (imageview == null) {
            return;
        }
        
        final ArticleFeedTileModel model = (ArticleFeedTileModel) this.tile;
        
        // With no row the image is left as it was.
        if (cursor != null && cursor.moveToPosition(0)) {
            Logger.dLog(TAG, String.format("onLoadFinished %d, loading caption %s, path = %s",
                    model.feed._id,
                    cursor.getString(1),
                    this.placeholderIcon), this.getContext());
            
            String url = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
            
            // A null icon shows the feed's placeholder instead.
            if (url == null) {
                Glide.with(this.getContext())
                     .load(model.placeholder_icon)
                     .into(this.imageview);
            } else {
                Glide.with(this.getContext())
                     .load(url)
                     .into(this.imageview);
                // Only a real URL is remembered, not the placeholder, so onResume redraws nothing
                // until a row with an icon has loaded.
                this.iconUrl = url;
                
            }
        }
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
    
    }
    
    @Override
    protected void tileWasTapped()
    {
        if ((this.tile instanceof ArticleFeedTileModel) == false) {
            return;
        }
        final ArticleFeedTileModel model = (ArticleFeedTileModel) this.tile;
        // The cast throws ClassCastException if the context does not implement PageRequestHandler.
        Util.PageRequestHandler handler = (Util.PageRequestHandler) this.getContext();
        
        Bundle bundle = new Bundle();
        bundle.putLong("feed", model.feed._id);
        bundle.putLong("item", 1);
        handler.showArticlePage(bundle, model.getLabel());
    }
    
    @Override
    protected boolean allowsTap()
    {
        return true;
    }

}
