/*
 * Checks that PlaylistAdapter binds one row per playlist item in a RecyclerView and reports a row
 * click to its ItemClickListener with that row's position. The playlist comes from
 * PlaylistExpander, and the list is measured and laid out by hand so its rows exist.
 */
package com.mivorio.dev245803.app667319;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

	@Test
	public void rowClickReachesListenerWithPosition() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Podcast25721/podcast_playlist_test", "Test");
		// The four parallel arrays give each item's URI, title, description and type, matched by
		// index.
		expander.expand(new String[] {"silence.wav", "http://127.0.0.1:1/e1.mp3", "http://127.0.0.1:1/e2.mp3"},
				new String[] {"One", "Two", "Three"}, new String[] {"a", "b", "c"},
				new String[] {"ASSET", "REMOTE", "REMOTE"});
		final List<Integer> clicks = new ArrayList<>();
		RecyclerView recycler = new RecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		recycler.setAdapter(new PlaylistAdapter(activity, new PlaylistAdapter.ItemClickListener() {
			@Override
			public void onItemClick(int position) {
				clicks.add(position);
			}
		}, null, expander.build(), null, R.layout.podcast_list_row_podcast25721));
		activity.setContentView(recycler);
		recycler.measure(0, 0);
		// A 2000 px tall layout gives room to lay out all three rows, so getChildCount sees every
		// item.
		recycler.layout(0, 0, 480, 2000);

		assertEquals(3, recycler.getChildCount());
		assertEquals("Three", ((TextView) recycler.getChildAt(2).findViewById(R.id.title_text)).getText().toString());
		// Clicking the second row must reach the listener once with position 1.
		recycler.getChildAt(1).performClick();
		assertEquals(1, clicks.size());
		assertEquals(1, (int) clicks.get(0));
	}
}
