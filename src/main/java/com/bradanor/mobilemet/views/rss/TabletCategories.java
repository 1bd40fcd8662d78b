/*
 * onCreateView decides which feed the page shows and binds an ArrayAdapter over the feeds list;
 * each row runs a content query for that feed's newest item. While the fragment is resumed, a
 * ContentObserver on FeedProvider's observer URI invalidates the list, which makes every visible
 * row query again. A tap on a row asks the hosting activity, which must implement
 * Util.PageRequestHandler, to show that feed's article page.
 */
package com.bradanor.mobilemet.views.rss;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.models.FeedProvider;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.config.models.FeedModel;
import com.bradanor.mobilemet.modules.config.models.pages.PageModel;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * The RSSARTICLES page: the page's feed (or the "feed" argument's) with its newest item; a tap
 * opens the feed's articles. Rows are redrawn whenever FeedProvider changes.
 */
public class TabletCategories extends Fragment {
    /**
     * Holds at most one feed. The adapter shares this list, so it is cleared and refilled for each
     * new view.
     */
    private final List<FeedModel> feeds = new ArrayList<>();
    private ListView list;

    /**
     * The handler is on the main looper, so invalidateViews runs on the UI thread whichever thread
     * reported the change.
     */
    private final ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            list.invalidateViews();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.rss_categories, container, false);
        PageModel page = SybeMexConfig.getPage(this);
        // A "feed" argument wins over the page's own feed. -1 means the argument is absent, and an
        // id that getFeed does not know throws.
        long feedId = getArguments() == null ? -1 : getArguments().getLong("feed", -1);
        feeds.clear();
        if (feedId >= 0) {
            feeds.add(SybeMexApplication.getInstance().config.getFeed(feedId));
        } else if (page != null && page.feed != null) {
            feeds.add(page.feed);
        }
        list = v.findViewById(R.id.list);
        list.setAdapter(new ArrayAdapter<FeedModel>(inflater.getContext(), R.layout.rss_category_row, feeds) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                if (row == null) {
                    row = LayoutInflater.from(getContext()).inflate(R.layout.rss_category_row, parent, false);
                }
                bind(row, getItem(position));
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FeedModel feed = feeds.get(position);
                Bundle bundle = new Bundle();
                bundle.putLong("feed", feed._id);
                bundle.putLong("item", 1);
                ((Util.PageRequestHandler) getActivity()).showArticlePage(bundle, feed.title);
            }
        });
        return v;
    }

    private void bind(View row, FeedModel feed) {
        ((TextView) row.findViewById(R.id.row_title)).setText(feed.title);
        TextView headline = row.findViewById(R.id.row_headline);
        ImageView icon = row.findViewById(R.id.imageView);
        // Rows are recycled, so headline and icon are cleared first; otherwise a feed with no
        // items would show another feed's text or image.
        headline.setText(null);
        icon.setImageDrawable(null);
        // The sort clause carries LIMIT 1, asking only for this feed's newest item.
        Cursor cursor = requireContext().getContentResolver().query(FeedProvider.Items.CONTENT_URI,
                new String[] { FeedProvider.Items.TITLE, FeedProvider.Items.ICON }, "feed = ?",
                new String[] { String.valueOf(feed._id) }, "date DESC LIMIT 1");
        if (cursor.moveToFirst()) {
            headline.setText(cursor.getString(0));
            if (cursor.getString(1) != null) {
                // Glide.with(this) ties the image load to the fragment's lifecycle.
                Glide.with(this).load(cursor.getString(1)).into(icon);
            }
        }
        cursor.close();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered with descendants, so a change under any URI below the observer URI counts.
        // Invalidating here redraws changes missed while paused.
        requireContext().getContentResolver().registerContentObserver(FeedProvider.CONTENT_OBSERVER_URI, true, observer);
        list.invalidateViews();
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause, so no change reaches the list while the fragment is
        // not resumed.
        requireContext().getContentResolver().unregisterContentObserver(observer);
        super.onPause();
    }
}
