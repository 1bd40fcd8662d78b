package com.bradanor.mobilemet.modules.home.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.modules.config.models.tiles.HomeTile;

/** A home page row holding one tile across its full width. */
public class FullRowView extends Fragment {
    private BaseTileView inner;

    /**
     * The model goes on the tile before it is added, so the tile's onCreateView can read it.
     */
    public void setInnerFragment(BaseTileView inner, HomeTile tile) {
        inner.setTileModel(tile);
        this.inner = inner;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tablet_full_row, container, false);
        // The tile is added once; on a later view creation the child fragment manager brings it back.
        if (inner != null) {
            getChildFragmentManager().beginTransaction().add(R.id.tile_full, inner).commit();
            inner = null;
        }
        return view;
    }
}
