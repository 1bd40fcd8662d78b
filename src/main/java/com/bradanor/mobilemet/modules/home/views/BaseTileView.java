package com.bradanor.mobilemet.modules.home.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.modules.config.models.tiles.HomeTile;

/**
 * A tile of the home page: inflates the tile's layout, shows the tile's label where the layout has
 * a label view, and sends taps to tileWasTapped when the tile allows them.
 */
public abstract class BaseTileView extends Fragment {
    /**
     * Set through setTileModel before the view is created; while null, the layout's own label text
     * stays.
     */
    protected HomeTile tile;

    public void setTileModel(HomeTile tile) {
        this.tile = tile;
    }

    protected abstract int getLayoutId();

    protected abstract void tileWasTapped();

    protected abstract boolean allowsTap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        TextView label = view.findViewById(R.id.tile_label);
        // A layout without a tile_label view, or a tile not yet set, keeps the label the layout
        // has.
        if (label != null && tile != null) {
            label.setText(tile.getLabel());
        }
        // Checked once per view creation; a tile returning false gets no click listener, so
        // tileWasTapped is never called for it.
        if (allowsTap()) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tileWasTapped();
                }
            });
        }
        return view;
    }
}
