/*
 * The constructor inflates a VideoView with controls into the deck's content. setUrl sets the
 * prepare and completion handlers and the URI, then calls play at once, before the video is
 * prepared. The seek bar runs in milliseconds: progressUpdate moves it every 500 ms while playing,
 * and a user drag seeks the video. closeMediaDeck stops playback.
 */
package com.galtero.ui.mediadeck;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.cydador.landscapearchitectbusiness.R;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.links.Link;

/**
 * Video with play button and seek bar in the media deck. Playback starts at once and ends when
 * the deck closes.
 */
public class MediaDeckVideoPlayer implements IMediaDeckChangeListener {
	private Link link;
	private View view;
	private VideoView video;
	private ImageButton playButton;
	private TextView position;
	private TextView duration;
	private SeekBar seekBar;
	private boolean playing;

	private Runnable progressUpdate = new Runnable() {
		public void run() {
			// The loop stops itself once playing is false; pause does not remove the pending run.
			if (playing) {
				position.setText(MediaDeckAudioPlayer.formatTime(video.getCurrentPosition()));
				seekBar.setProgress(video.getCurrentPosition());
				view.postDelayed(this, 500);
			}
		}
	};

	public MediaDeckVideoPlayer(LinearLayout content, Link link) {
		this.link = link;
		view = LayoutInflater.from(content.getContext()).inflate(R.layout.video, content, false);
		content.addView(view);
		video = (VideoView) view.findViewById(R.id.video);
		playButton = (ImageButton) view.findViewById(R.id.video_play);
		position = (TextView) view.findViewById(R.id.video_position);
		duration = (TextView) view.findViewById(R.id.video_duration);
		seekBar = (SeekBar) view.findViewById(R.id.video_seekbar);
		playButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Unlike the audio player, there is no prepared check here, so a tap toggles at
				// any time.
				if (playing) {
					pause();
				} else {
					play();
				}
			}
		});
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				// Only drags seek; the bar moves set by progressUpdate come with fromUser false
				// and are ignored.
				if (fromUser) {
					// Dragging to 60000 seeks to 60000 ms and shows 1:00 at once, without waiting
					// for the next update.
					video.seekTo(progress);
					position.setText(MediaDeckAudioPlayer.formatTime(progress));
				}
			}

			public void onStartTrackingTouch(SeekBar bar) {
			}

			public void onStopTrackingTouch(SeekBar bar) {
			}
		});
	}

	/**
	 * @param url a "file://" uri of the cached copy or the web address
	 */
	public void setUrl(String url) {
		video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				duration.setText(MediaDeckAudioPlayer.formatTime(video.getDuration()));
				// The max is in milliseconds to match getCurrentPosition; a 90000 ms video shows
				// 1:30.
				seekBar.setMax(video.getDuration());
			}
		});
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				playing = false;
				playButton.setImageResource(R.drawable.play);
				// Clearing playing ends the loop, and the bar jumps to its end.
				seekBar.setProgress(seekBar.getMax());
			}
		});
		video.setVideoURI(Uri.parse(url));
		// Playback is requested before preparation finishes; VideoView holds the start until it is
		// prepared.
		play();
	}

	private void play() {
		video.start();
		playing = true;
		playButton.setImageResource(R.drawable.pause);
		view.post(progressUpdate);
		StatsCollector.getInstance().reportVideoPlay(link.getPageId(), link.getId());
	}

	private void pause() {
		video.pause();
		playing = false;
		playButton.setImageResource(R.drawable.play);
		StatsCollector.getInstance().reportVideoPaused(link.getPageId(), link.getId());
	}

	@Override
	public void changeContent(LinearLayout content) {
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		content.addView(view);
	}

	@Override
	public void changeScreen(boolean isFullScreen) {
	}

	@Override
	public void closeMediaDeck() {
		view.removeCallbacks(progressUpdate);
		// A pause is reported only if the video was playing when the deck closed.
		if (playing) {
			StatsCollector.getInstance().reportVideoPaused(link.getPageId(), link.getId());
		}
		playing = false;
		// After stopPlayback, a new setUrl is needed to play again.
		video.stopPlayback();
	}
}
