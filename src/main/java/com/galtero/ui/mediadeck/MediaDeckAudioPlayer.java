/*
 * The constructor inflates the controls into the deck's content. setUrl builds a MediaPlayer and
 * prepares it asynchronously, and onPrepared fills in the duration and starts playback. While
 * playing, progressUpdate refreshes the position and bar every 500 ms. closeMediaDeck releases the
 * player and resets the flags.
 */
package com.galtero.ui.mediadeck;

import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cydador.landscapearchitectbusiness.R;
import com.galtero.origin.StatsCollector;
import com.galtero.structure.links.Link;

/**
 * Audio controls in the media deck playing an audio link with a MediaPlayer. Playback starts when
 * the player is prepared and ends when the deck closes.
 */
public class MediaDeckAudioPlayer implements IMediaDeckChangeListener {
	private static final String LOG_TAG = "MediaDeckAudioPlayer";

	private Link link;
	private View view;
	private ImageButton playButton;
	private TextView position;
	private TextView duration;
	private ProgressBar progress;
	private MediaPlayer player;
	/**
	 * False until onPrepared, and again after close; the play button ignores taps while it is
	 * false.
	 */
	private boolean prepared;
	private boolean playing;

	private Runnable progressUpdate = new Runnable() {
		public void run() {
			// The loop ends itself: once playing is false, the next run posts nothing more.
			if (playing) {
				position.setText(formatTime(player.getCurrentPosition()));
				progress.setProgress(player.getCurrentPosition());
				view.postDelayed(this, 500);
			}
		}
	};

	public MediaDeckAudioPlayer(LinearLayout content, Link link) {
		this.link = link;
		view = LayoutInflater.from(content.getContext()).inflate(R.layout.audio, content, false);
		content.addView(view);
		playButton = (ImageButton) view.findViewById(R.id.audio_play);
		position = (TextView) view.findViewById(R.id.audio_position);
		duration = (TextView) view.findViewById(R.id.audio_duration);
		progress = (ProgressBar) view.findViewById(R.id.audio_progressbar);
		playButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (prepared) {
					if (playing) {
						pause();
					} else {
						play();
					}
				}
			}
		});
	}

	/**
	 * @param url a "file://" path of the cached copy or the web address
	 */
	public void setUrl(String url) {
		player = new MediaPlayer();
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				duration.setText(formatTime(mp.getDuration()));
				// Bar and position are in milliseconds, so a 185000 ms track gets max 185000 and
				// shows 3:05.
				progress.setMax(mp.getDuration());
				play();
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				// Clearing playing stops the update loop, and the bar is filled to its end.
				playing = false;
				playButton.setImageResource(R.drawable.play);
				progress.setProgress(progress.getMax());
			}
		});
		try {
			player.setDataSource(url);
			player.prepareAsync();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Can't play " + url, e);
		}
	}

	private void play() {
		player.start();
		playing = true;
		playButton.setImageResource(R.drawable.pause);
		// post runs the first update on the UI thread after the current event.
		view.post(progressUpdate);
		StatsCollector.getInstance().reportAudioPlay(link.getPageId(), link.getId());
	}

	private void pause() {
		player.pause();
		playing = false;
		playButton.setImageResource(R.drawable.play);
		StatsCollector.getInstance().reportAudioPaused(link.getPageId(), link.getId());
	}

	/**
	 * @return m:ss of a time in milliseconds
	 */
	static String formatTime(int ms) {
		// Negative times count as 0, and minutes are not capped: 125400 gives 2:05 and 3725000
		// gives 62:05.
		int s = Math.max(ms, 0) / 1000;
		return String.format("%d:%02d", s / 60, s % 60);
	}

	@Override
	public void changeContent(LinearLayout content) {
		// The view is detached from any old parent first, since a view can have only one parent.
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
		if (player != null) {
			if (playing) {
				// A pause is reported only while playing, so a reported play gets its pause.
				StatsCollector.getInstance().reportAudioPaused(link.getPageId(), link.getId());
			}
			player.release();
			// Null after release, so a second close skips the player.
			player = null;
		}
		prepared = false;
		playing = false;
	}
}
