package com.bradanor.mobilemet.modules.home.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.bradanor.mobilemet.R;

/** A home page row holding two tiles side by side. */
public class HalfRowView extends Fragment {
    private BaseTileView left;
    private BaseTileView right;

    /**
     * Both sides must be set before the row's view is created; they are added in one transaction.
     */
    public void setLeftFragment(BaseTileView left) {
        this.left = left;
    }

    public void setRightFragment(BaseTileView right) {
        this.right = right;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tablet_half_row, container, false);
        // The tiles are added once; on a later view creation the child fragment manager brings them back.
        if (left != null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.add(R.id.tile_left, left);
            // Only left gates the transaction: a row given just a right tile adds nothing.
            if (right != null) {
                transaction.add(R.id.tile_right, right);
            }
            transaction.commit();
            left = null;
            right = null;
        }
        return view;
    }
}
