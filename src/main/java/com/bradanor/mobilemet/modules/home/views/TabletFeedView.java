/*
 * Shows the icon of the newest item for a feed tile, and on a tap opens either the feed's article
 * page or a categories page. onResume prepares a placeholder bitmap cached on the model, starts an
 * androidx loader keyed by the feed id, and shows the remembered icon URL or the placeholder.
 * onLoadFinished acts only on the first delivery that has a row: it loads the row's icon with
 * Glide, bypassing memory and disk caches, or shows the placeholder, then sets feedLoaded. The
 * hosting context must implement Util.PageRequestHandler.
 */
package com.bradanor.mobilemet.modules.home.views;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.models.FeedProvider;
import com.bradanor.mobilemet.modules.config.models.tiles.FeedTileModel;
import com.sybemex.forecastsdk.utils.Logger;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

public class TabletFeedView extends BaseTileView implements LoaderManager.LoaderCallbacks<Cursor>
{
    protected static final String TAG                   = "TabletFeedTile";

    /**
     * The title at index 1 is read by position for the debug log.
     */
    private static final   String[] PROJECTION = new String[]
                                                                  {
                                                                          "_id",
                                                                          "title",
                                                                          "icon",
                                                                          "description"
                                                                  };

    protected TextView  details         = null;
    protected ImageView imageview       = null;
    private   String    placeholderIcon = null;
    private   String    iconUrl         = null;
    /**
     * Set on the first delivery that has a row and never cleared, so later deliveries leave the
     * image to onResume.
     */
    private Boolean feedLoaded = false;

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle args)
    {
        if ( (this.tile instanceof FeedTileModel) == false) {
            return null;
        }
        Logger.dLog(TAG, "onCreateLoader", this.getContext());
        final FeedTileModel model = (FeedTileModel) this.tile;

        // Create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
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
        if ((this.tile instanceof FeedTileModel) == false) {
            return;
        }

        final Context context = getContext();
        if (context == null) {
            return;
        }

        if (this.imageview == null) {
            return;
        }
        final FeedTileModel model = (FeedTileModel) this.tile;

        if (this.getContext() == null) {
            return;
        }
        this.placeholderIcon = model.placeholder_icon;

        Bitmap bitmap = model.bitmap;
        if (bitmap == null) {
            // Decoded once from the placeholder_icon file path and stored on the model, so later
            // resumes and other views of the same model reuse it. A failed decode stays null and
            // is tried again next time.
            bitmap = Util.Json.load_bitmap_from_filepath(this.placeholderIcon, this.getContext());
            model.bitmap = bitmap;
        }

        LoaderManager lm = getLoaderManager();
        // The cast wraps ids beyond int range, so 4294967297 gives loader id 1. initLoader reuses
        // an existing loader with that id and redelivers its last result.
        int loaderId = (int) model.feed._id;
        lm.initLoader(loaderId, null, this);

        // Runs after initLoader, so a URL remembered from an earlier load is fetched again here.
        // With none, the placeholder bitmap shows until a row arrives.
        if (this.iconUrl != null) {
            // Caching is off, so every load fetches the URL again rather than reusing a stored
            // copy.
            Glide.with(this.getContext())
                    .load(iconUrl)
                    .apply(RequestOptions.skipMemoryCacheOf(true))
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                 .into(this.imageview);
        } else {
            this.imageview.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
    {
        if ( (this.tile instanceof FeedTileModel) == false) {
            return;
        }

        final Context context = getContext();
        if (context == null) {
            return;
        }

        if (this.imageview == null) {
            return;
        }
        if (this.feedLoaded) {
            return;
        }

        final FeedTileModel model = (FeedTileModel) this.tile;
        this.placeholderIcon = model.placeholder_icon;

        // Reads the same model cache as onResume, decoding the placeholder only if it is still
        // missing.
        Bitmap bitmap = model.bitmap;
        if (bitmap == null) {
            bitmap = Util.Json.load_bitmap_from_filepath(this.placeholderIcon, this.getContext());
            model.bitmap = bitmap;
        }
        Logger.dLog(TAG, String.format("onLoadFinished %d", model.feed._id), this.getContext());

        // Without a row feedLoaded stays false, so a later delivery still gets its turn.
        if (cursor != null && cursor.moveToPosition(0))
        {
            Logger.dLog(TAG, String.format("onLoadFinished %d, loading caption %s, path = %s",
                    model.feed._id,
                    cursor.getString(1),
                    this.placeholderIcon), this.getContext());

            String url = cursor.getString(cursor.getColumnIndexOrThrow("icon"));
            if (url != null) {
                Glide.with(this.getContext())
                     .load(url)
                        .apply(RequestOptions.skipMemoryCacheOf(true))
                        .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                     .into(this.imageview);
                this.iconUrl = url;
            } else {
                // A row with no icon falls back to the placeholder bitmap.
                this.imageview.setImageBitmap(bitmap);
            }
            this.feedLoaded = true;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {

    }

    @Override
    protected void tileWasTapped()
    {
        if ( (this.tile instanceof FeedTileModel) == false) {
            return;
        }
        final FeedTileModel model = (FeedTileModel) this.tile;
        // The cast throws ClassCastException if the context does not implement PageRequestHandler.
        Util.PageRequestHandler handler = (Util.PageRequestHandler) this.getContext();

        // A page_index of -1 opens the article page at item 1. Any other value opens the
        // categories page, passing that index as page_id.
        if (model.page_index == -1) {
            Bundle bundle = new Bundle();
            bundle.putLong("feed", model.feed._id);
            bundle.putLong("item", 1);
            handler.showArticlePage(bundle, model.getLabel());
        } else {
            Bundle bundle = new Bundle();
            bundle.putLong("feed", model.feed._id);
            bundle.putInt("page_id", model.page_index);
            handler.showCategoriesPage(bundle, model.getLabel());
        }
    }

    @Override
    protected boolean allowsTap()
    {
        return true;
    }

}
