/*
 * Shows the navigation pages as a list and forwards the position of each tapped row to a listener.
 * setNavItemAdapter installs one adapter as both the list's data and that listener, so taps do
 * nothing until it has been called.
 */
package com.bradanor.mobilemet.modules.home.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.modules.home.interfaces.NavigationListener;
import com.bradanor.mobilemet.modules.home.models.NavItemAdapter;

public class NavigationSidebar extends ListFragment {
    private NavigationListener listener = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.nav_list, null);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        if (listener != null)
            listener.onPageSelected(position);
    }

    public void setNavItemAdapter(NavItemAdapter<?> adapter) {
        this.setListAdapter(adapter);
        // Because the adapter is also the listener, a tap moves that same adapter's current index
        // and reaches its delegate.
        this.listener = adapter;
    }

}
