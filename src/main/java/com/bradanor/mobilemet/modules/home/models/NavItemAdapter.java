/*
 * Holds the navigation pages for the sidebar list and shows each one as a row with its menu title.
 * It turns page selections, tab requests and popup-message requests into calls on the delegate.
 * currentIndex records the last page picked by either a selection or a tab request. With no
 * delegate set, selections and tab requests still move currentIndex, but nothing is shown.
 */
package com.bradanor.mobilemet.modules.home.models;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.modules.application.controllers.TabController;
import com.bradanor.mobilemet.modules.home.interfaces.NavTab;
import com.bradanor.mobilemet.modules.home.interfaces.NavigationListener;

public class NavItemAdapter<U extends NavTab> extends ArrayAdapter<U> implements NavigationListener, TabController.OnTabRequestHandler {
    /**
     * Receives the show, hide and dialog calls. It may stay null, and every handler checks for
     * that.
     */
    public NavItemAdapterDelegate delegate;

    private int currentIndex;

    public NavItemAdapter(Context context, U[] pages) {
        // Resource id 0 is passed because getView inflates nav_row itself rather than using
        // ArrayAdapter's default text view.
        super(context, 0, pages);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Recycled rows reuse the holder kept in their tag, so findViewById runs only when a row
        // is first inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.nav_row, null);

            holder = new ViewHolder();
            holder.title = convertView.findViewById(R.id.row_title);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        NavTab item = getItem(position);

        holder.title.setText(item.getMenuTitle());

        return convertView;
    }

    @Override
    public void onPageSelected(int position) {
        if (delegate != null) {
            // The page is shown first and the menu is hidden after it.
            delegate.showPage(position, getItem(position));

            delegate.hideMenu();
        }

        currentIndex = position;
    }

    @Override
    public void onPopupMessageRequested(int message) {
        // Only the two message ids with cases open a dialog; any other id is ignored.
        switch (message) {
            case R.string.alertDataFailed:
                if (delegate != null) {
                    delegate.showAlertDataFailedDialog();
                }

                break;
            case R.string.uploadFailed:
                if (delegate != null) {
                    delegate.showUploadFailedDialog();
                }

                break;
        }
    }

    @Override
    public void onTabRequested(TabController.TabType type) {
        int count = getCount();

        // The first tab whose type matches wins. If none matches, nothing is shown and
        // currentIndex keeps its value.
        for (int i = 0; i < count; i += 1) {
            NavTab tab = getItem(i);

            if (tab.getType() == type) {
                if (delegate != null) {
                    delegate.showPage(i, tab);
                }

                currentIndex = i;

                break;
            }
        }
    }

    private class ViewHolder {
        public TextView title;
    }

    public interface NavItemAdapterDelegate {
        void hideMenu();
        void showAlertDataFailedDialog();
        void showPage(int position, NavTab page);
        void showUploadFailedDialog();
    }
}
