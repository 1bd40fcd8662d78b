/*
 * Shows a tile's picture from a file path, choosing a portrait or landscape image by screen
 * orientation. Decoded bitmaps are cached on the model, with portrait and landscape kept apart, so
 * later calls reuse them instead of decoding the file again. onCreateView must run first, as
 * loadImage does nothing while imageView is null.
 */
package com.bradanor.mobilemet.modules.home.views;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.modules.config.models.tiles.ImageTileModel;

public class ImageTileView extends BaseTileView
{
    private ImageView imageView;
    private Boolean imageLoaded = false;
    
    /**
     * orientation is a Configuration orientation; any other than portrait takes the landscape path.
     */
    void loadImage(int orientation)
    {
        imageLoaded = false;
        if (imageView == null) {
            return;
        }
        if ((this.tile instanceof ImageTileModel) == false) {
            return;
        }
        if (imageLoaded == false)
        {
            ImageTileModel model = (ImageTileModel) this.tile;
            
            String image = model.image;
            String landscape_image = model.landscape_image;
            
            // Cache previously loaded bitmaps
            Bitmap bitmap = model.bitmap;
            
            // Portrait uses only image. With no image path the view is left as it was.
            if (orientation == Configuration.ORIENTATION_PORTRAIT)
            {
                if (image != null) {
                    if (bitmap == null) {
                        bitmap = Util.Json.load_bitmap_from_filepath(image, this.getContext());
                        model.bitmap = bitmap;
                    }
                    // A failed decode leaves the cache null and the view unchanged, so the next
                    // call tries the file again.
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
            else
            {
                // try landscape image first
                if (landscape_image != null)
                {
                    // The landscape image has a cache of its own, apart from the portrait bitmap.
                    bitmap = model.landscape_bitmap;
                    if (bitmap == null) {
                        bitmap = Util.Json.load_bitmap_from_filepath(landscape_image, this.getContext());
                        model.landscape_bitmap = bitmap;
                    }
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                    
                }
                else if (image != null)
                {
                    // fall back to portrait image
                    if (bitmap == null) {
                        // bitmap still holds model.bitmap read above, so a portrait bitmap decoded
                        // earlier is reused here. One decoded now is stored in the portrait cache
                        // and serves both orientations.
                        bitmap = Util.Json.load_bitmap_from_filepath(image, this.getContext());
                        model.bitmap = bitmap;
                    }
                    if (bitmap != null) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
            
            // FIT_XY stretches the bitmap to the view's bounds in both directions without keeping
            // its aspect ratio. It is set even when no bitmap was shown.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            imageLoaded = true;
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View result = super.onCreateView(inflater, container, savedInstanceState);
        // Looked up in the view the base class inflated; until this runs, loadImage returns at
        // once.
        imageView = result.findViewById(R.id.image_tile_view);
        return result;
    }
    
    @Override
    protected void tileWasTapped()
    {
    
    }
    
    @Override
    protected boolean allowsTap()
    {
        return true;
    }
    
    @Override
    protected int getLayoutId()
    {
        return -1;
    }
}
