package com.sybemex.forecastsdk.ui.forecast;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

/**
 * A fragment pager adapter over a list of data items that keeps its live pages by position.
 * Written by the app core only as far as the build of BSForecastFragment (which Util needs) requires; the forecast page's issue completes it.
 */
public abstract class OpenPagerAdapter<T> extends FragmentStatePagerAdapter {

    private final SparseArray<Fragment> fragments = new SparseArray<>();
    private Fragment currentPrimaryItem;

    public OpenPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    protected abstract boolean dataEquals(T data, T dataInView);

    public abstract int getDataPosition(T data);

    protected abstract T getItemData(int position);

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.setPrimaryItem(container, position, object);
        currentPrimaryItem = (Fragment) object;
    }

    public Fragment getFragmentByPosition(int position) {
        return fragments.get(position);
    }

    public Fragment getCurrentPrimaryItem() {
        return currentPrimaryItem;
    }
}
