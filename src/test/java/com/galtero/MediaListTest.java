package com.galtero;

import static com.galtero.SearchTest.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.cydador.landscapearchitectbusiness.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.ContentServer;

/** Audio and video lists: the items, play opens the player, the page icon jumps to the page. */
@RunWith(RobolectricTestRunner.class)
public class MediaListTest {

	@Test
	public void mediaListsPlayAndJumpToThePage() throws Exception {
		PageActivity page = open(2001);
		Host.idleFor(2000);
		ListView audio = menu(page, R.id.mi_audio, MediaListActivity.class).findViewById(R.id.media_list);
		assertTrue(Host.idleUntil(() -> audio.getChildCount() > 0, 15000));
		assertEquals(1, audio.getChildCount());
		assertEquals("Birdsong", ((TextView) audio.getChildAt(0).findViewById(R.id.media_title)).getText().toString());
		audio.getChildAt(0).findViewById(R.id.media_play).performClick();
		Intent play = Host.nextStarted();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("audio/*", play.getType());
		assertEquals("http://127.0.0.1:8765/media/2001/song.mp3", play.getDataString());

		MediaListActivity videos = menu(page, R.id.mi_video, MediaListActivity.class);
		ListView video = videos.findViewById(R.id.media_list);
		assertTrue(Host.idleUntil(() -> video.getChildCount() > 0, 15000));
		assertEquals("Planting clip", ((TextView) video.getChildAt(0).findViewById(R.id.media_title)).getText().toString());
		video.getChildAt(0).findViewById(R.id.media_play).performClick();
		play = Host.nextStarted();
		assertEquals("video/*", play.getType());
		assertEquals("http://127.0.0.1:8765/media/2001/clip.mp4", play.getDataString());

		expect(Void.class, 500);
		video.getChildAt(0).findViewById(R.id.media_page).performClick();
		assertTrue(videos.isFinishing());
		assertTrue("the reader jumps to the item's page", Host.idleUntil(() -> at(page, 2001, 1), 10000));
		ContentServer.stop();
	}
}
