/*
 * Keeps two lists indexed by position: mFragments holds the fragment made for each position, and
 * mItemDatas holds the data it was made for. getFragmentByPosition fills both lazily through
 * getItem and getItemData. instantiateItem and destroyItem queue adds and removes on one shared
 * transaction, which finishUpdate commits at once. notifyDataSetChanged rebuilds both lists by
 * looking up each fragment's stored data with getDataPosition and records the new positions in
 * mNewPositions, which the pager then reads through getItemPosition. saveState returns null, so no
 * page state is saved.
 */
package com.sybemex.forecastsdk.ui.forecast;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A fragment pager adapter whose pages follow their data: after notifyDataSetChanged a page whose
 * data is still in the list moves to the data's new position and keeps its fragment, and a page
 * whose data is gone is removed.
 */
public abstract class OpenPagerAdapter<T> extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    private FragmentTransaction mCurTransaction;
    private List<Fragment> mFragments = new ArrayList<>();
    private List<T> mItemDatas = new ArrayList<>();
    private final Map<Fragment, Integer> mNewPositions = new HashMap<>();
    private Fragment mCurrentPrimaryItem;

    public OpenPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /** The fragment that shows the page at this position. */
    public abstract Fragment getItem(int position);

    /** The data of the page at this position. */
    protected abstract T getItemData(int position);

    /** Whether two data are the same page. */
    protected abstract boolean dataEquals(T data, T dataInView);

    /** The position of the data, or a negative number when it is not in the list. */
    public abstract int getDataPosition(T data);

    /** The page's fragment at this position, made when the pager has not made it yet. */
    public Fragment getFragmentByPosition(int position) {
        // Positions out of range give null, which includes every position when getCount is zero.
        if (position < 0 || position >= getCount()) {
            return null;
        }
        // Pads both lists with nulls up to the position so set can be used; asking for position 3
        // with two entries adds two nulls.
        while (mFragments.size() <= position) {
            mFragments.add(null);
            mItemDatas.add(null);
        }
        Fragment fragment = mFragments.get(position);
        if (fragment == null) {
            fragment = getItem(position);
            mFragments.set(position, fragment);
            // The data is captured when the fragment is made, so notifyDataSetChanged can later
            // find where that data moved.
            mItemDatas.set(position, getItemData(position));
        }
        return fragment;
    }

    public Fragment getCurrentPrimaryItem() {
        return mCurrentPrimaryItem;
    }

    @Override
    public void startUpdate(@NonNull ViewGroup container) {
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Fragment fragment = getFragmentByPosition(position);
        // A fragment that is already added, such as one kept at a new position by
        // notifyDataSetChanged, is returned without a second add.
        if (fragment.isAdded()) {
            return fragment;
        }
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        // New pages start with their menu hidden; setPrimaryItem shows the menu of the current
        // page.
        fragment.setMenuVisibility(false);
        mCurTransaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Fragment fragment = (Fragment) object;
        // Clearing the slot makes a later getFragmentByPosition create a fresh fragment there. A
        // fragment that notifyDataSetChanged already dropped is no longer in the list, so it is
        // only removed.
        int index = mFragments.indexOf(fragment);
        if (index >= 0) {
            mFragments.set(index, null);
            mItemDatas.set(index, null);
        }
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        mCurTransaction.remove(fragment);
        if (fragment == mCurrentPrimaryItem) {
            mCurrentPrimaryItem = null;
        }
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Fragment fragment = (Fragment) object;
        // At most one page shows its menu: the previous primary page is hidden before the new one
        // is shown.
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
            }
            fragment.setMenuVisibility(true);
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        if (mCurTransaction != null) {
            // commitNowAllowingStateLoss runs the queued adds and removes immediately, and does
            // not throw after state has been saved.
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return ((Fragment) object).getView() == view;
    }

    /** Moves each made page to its data's new position; pages whose data is gone go. */
    @Override
    public void notifyDataSetChanged() {
        // The new lists take the new count, filled with nulls; positions with no fragment made yet
        // stay null.
        List<Fragment> fragments = new ArrayList<>();
        List<T> datas = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            fragments.add(null);
            datas.add(null);
        }
        mNewPositions.clear();
        for (int i = 0; i < mFragments.size(); i++) {
            Fragment fragment = mFragments.get(i);
            if (fragment == null) {
                continue;
            }
            T data = mItemDatas.get(i);
            // A fragment keeps a place only if its data's new position is in range and not yet
            // taken, and the data now at that position matches it; otherwise it gets
            // POSITION_NONE. Example: with [A,B,C] all made and B deleted, A stays at 0, C moves
            // to 1, and B's fragment gets POSITION_NONE.
            int position = data == null ? -1 : getDataPosition(data);
            if (position >= 0 && position < getCount() && fragments.get(position) == null
                    && dataEquals(getItemData(position), data)) {
                fragments.set(position, fragment);
                datas.set(position, data);
                mNewPositions.put(fragment, position);
            } else {
                mNewPositions.put(fragment, POSITION_NONE);
            }
        }
        mFragments = fragments;
        mItemDatas = datas;
        // The parent call makes the pager ask getItemPosition for its pages, so mNewPositions must
        // be filled before this call.
        super.notifyDataSetChanged();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // A fragment missing from the last notifyDataSetChanged falls back to its index in the
        // current list, or to POSITION_NONE if it is absent.
        Integer position = mNewPositions.get(object);
        if (position == null) {
            int index = mFragments.indexOf(object);
            return index >= 0 ? index : POSITION_NONE;
        }
        return position;
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }
}
