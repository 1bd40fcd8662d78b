/*
 * Media tile with play, stop and volume controls, all sent to MediaPlayerService. The stream comes
 * from the configured page at the tile's page_index. The tile itself takes no taps; only its
 * controls respond.
 */
package com.bradanor.mobilemet.modules.home.views;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.modules.application.SybeMexApplication;
import com.bradanor.mobilemet.modules.config.models.pages.MediaPageModel;
import com.bradanor.mobilemet.services.MediaPlayerService;

/** Media tile: play, stop and volume of the stream of the media page the tile names (page_index). */
public class TabletMediaView extends BaseTileView {

    @Override
    protected int getLayoutId() {
        return R.layout.tablet_media_tile;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base class inflates the layout and fills in the label.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The page is looked up each time the view is created. The cast requires the indexed page
        // to be a media page.
        final MediaPageModel page = (MediaPageModel) SybeMexApplication.getInstance().config.pages.get(tile.page_index);
        view.findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Starts the page's stream, passing the notification title and subtitle.
                MediaPlayerService.play(getActivity(), Uri.parse(page.media.url), page.media.notify_title, page.media.notify_subtitle);
            }
        });
        view.findViewById(R.id.stop).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MediaPlayerService.stop(getActivity());
            }
        });
        SeekBar volume = view.findViewById(R.id.volume);
        // A maximum of 100 lets progress divided by 100 span 0.0 to 1.0, so 40 sets volume 0.4.
        volume.setMax(100);
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also fires for programmatic changes, since fromUser is not checked.
                MediaPlayerService.volume(getActivity(), (float) progress / 100);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return view;
    }

    @Override
    protected void tileWasTapped() {
    }

    @Override
    protected boolean allowsTap() {
        // False, so no click listener is installed on the tile's root view.
        return false;
    }
}
