/*
 * Builds a tablet media tile whose play, stop and volume controls send commands to
 * MediaPlayerService. The page model from SybeMexConfig supplies the stream URL and the
 * notification title and subtitle.
 */
package com.bradanor.mobilemet.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.bradanor.mobilemet.R;
import com.bradanor.mobilemet.modules.config.models.pages.MediaPageModel;
import com.bradanor.mobilemet.services.MediaPlayerService;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;

public class MediaView extends Fragment {
	protected static String TAG = "MediaView";

	@Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final MediaPageModel page = (MediaPageModel) SybeMexConfig.getPage(this);

		// get view
		View view = inflater.inflate(R.layout.tablet_media_tile, container, false);

		// set stop button listener
		Button stop = view.findViewById(R.id.stop);
		stop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MediaPlayerService.stop(getActivity());
			}
		});

		// set play button listener
		Button play = view.findViewById(R.id.play);
		play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The page is captured as a final local, so its media URL and titles are read when
				// the button is clicked.
				MediaPlayerService.play(getActivity(), Uri.parse(page.media.url), page.media.notify_title, page.media.notify_subtitle);
			}
		});

		// setup seekbar events
		SeekBar volume = view.findViewById(R.id.volume);
		volume.setMax(100);
		volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress 0–100 is scaled to 0.0–1.0, so 75 sends 0.75. fromUser is ignored, so
				// programmatic changes also set the volume.
				float step = (float) progress / 100;
				MediaPlayerService.volume(getActivity(), step);
			}
		});

		return view;
	}
}
