/*
 * Shows a feed's articles in a ViewPager, one article per page, read from a Cursor over
 * FeedProvider's items with the newest first. onCreateView takes the feed and a 0-based start
 * index from the arguments, attaches the adapter and calls load(), then registers a
 * ContentObserver that calls load() again whenever the provider changes. load() swaps in a fresh
 * cursor, tells the adapter to rebuild, closes the old cursor and jumps to the start item once.
 * The adapter reads columns by their position in PROJECTION, so that order and the column indices
 * must change together.
 */
package com.bradanor.mobilemet.views.tiles;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.models.FeedProvider;
import com.bradanor.mobilemet.modules.config.models.pages.PageModel;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.bumptech.glide.Glide;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The RSSARTICLES_DISPLAY page (phones): a feed's articles newest first, one per page (title,
 * author, date, text, image). Arguments: "feed" (else the page's feed) and "item", the 1-based
 * article to start at. Reloads whenever FeedProvider changes.
 */
public class TabletArticlesViewPager extends Fragment {
    /**
     * Order matters: the adapter reads index 0 as title, 1 author, 2 date, 3 content, 4
     * description and 5 icon.
     */
    private static final String[] PROJECTION = {
            FeedProvider.Items.TITLE, FeedProvider.Items.AUTHOR, FeedProvider.Items.DATE,
            FeedProvider.Items.CONTENT, FeedProvider.Items.DESCRIPTION, FeedProvider.Items.ICON };

    protected ViewPager pager;
    /**
     * Current query result, replaced by load() and closed in onDestroyView; null before the first
     * load and after the view is gone, when getCount() gives 0.
     */
    private Cursor cursor;
    /**
     * Feed id bound into the query's selection; -1 when neither the arguments nor the page supply
     * one.
     */
    private long feed;
    /**
     * 0-based page to show after a load that has that many rows; set to -1 once used, so later
     * reloads keep the reader's current page.
     */
    private int start;

    /**
     * The main looper's Handler makes onChange run on the UI thread, where load() touches the
     * adapter and pager.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            load();
        }
    };

    private final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return cursor == null ? 0 : cursor.getCount();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // POSITION_NONE makes notifyDataSetChanged destroy and re-create every page, so a
            // reload shows the new cursor's rows instead of stale views.
            return POSITION_NONE;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View page = LayoutInflater.from(container.getContext()).inflate(R.layout.rss_article, container, false);
            // Each page is filled from the cursor row at its position; the cursor is non-null here
            // because getCount() is 0 without one, so no page is requested.
            cursor.moveToPosition(position);
            ((TextView) page.findViewById(R.id.article_title)).setText(cursor.getString(0));
            ((TextView) page.findViewById(R.id.article_author)).setText(cursor.getString(1));
            ((TextView) page.findViewById(R.id.article_date)).setText(date(cursor.getString(2)));
            // Prefers the full content and falls back to the description when content is null or
            // empty; either one is rendered as HTML below.
            String text = cursor.getString(3) != null && !cursor.getString(3).isEmpty() ? cursor.getString(3) : cursor.getString(4);
            ((TextView) page.findViewById(R.id.article_text)).setText(text == null ? null : HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY));
            ImageView image = page.findViewById(R.id.imageView);
            if (cursor.getString(5) != null) {
                Glide.with(TabletArticlesViewPager.this).load(cursor.getString(5)).into(image);
            } else {
                // An item without an icon URL hides the image view instead of leaving an empty
                // space.
                image.setVisibility(View.GONE);
            }
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rss_articles, container, false);
        PageModel page = SybeMexConfig.getPage(this);
        Bundle args = getArguments() == null ? new Bundle() : getArguments();
        feed = args.getLong("feed", page != null && page.feed != null ? page.feed._id : -1);
        // The argument is 1-based: item 3 gives start 2, and a missing item gives 0, the newest
        // article.
        start = (int) args.getLong("item", 1) - 1;
        pager = v.findViewById(R.id.pager);
        pager.setAdapter(adapter);
        load();
        // Passing true also reacts to changes under URIs below the observer URI, so any such
        // change triggers a reload.
        requireContext().getContentResolver().registerContentObserver(FeedProvider.CONTENT_OBSERVER_URI, true, observer);
        return v;
    }

    @Override
    public void onDestroyView() {
        requireContext().getContentResolver().unregisterContentObserver(observer);
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        super.onDestroyView();
    }

    private void load() {
        Cursor old = cursor;
        cursor = requireContext().getContentResolver().query(FeedProvider.Items.CONTENT_URI, PROJECTION,
                "feed = ?", new String[] { String.valueOf(feed) }, "date DESC");
        // The adapter is pointed at the new cursor before the old one is closed.
        adapter.notifyDataSetChanged();
        if (old != null) {
            old.close();
        }
        // Jumps only when that row exists; with fewer rows start stays pending, and the next
        // reload that has enough rows moves there.
        if (start >= 0 && start < cursor.getCount()) {
            pager.setCurrentItem(start, false);
            start = -1;
        }
    }

    /** The table's "yyyy-MM-dd HH:mm:ss" UTC date in the device's format. */
    private static String date(String stored) {
        // A null date gives null text, and a string that doesn't parse is shown as stored.
        if (stored == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // The stored time is read as UTC and handed to Util.dateTimeStr in a Calendar of the
        // device's default zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(format.parse(stored));
            return Util.dateTimeStr(calendar);
        } catch (java.text.ParseException e) {
            return stored;
        }
    }
}
