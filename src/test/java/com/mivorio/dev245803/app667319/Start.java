/*
 * Runs one list screen through its real setup so it can be inspected without a device. A
 * PodcastTestRig for the chosen podcast is made first. The activity named by PodcastTestRig.X plus
 * the podcast is then built and resumed, and the rig is pumped. After that the window is measured,
 * laid out and drawn by hand. The rig is stopped in finally, so it is released even when the
 * activity class is missing or fails to start.
 */
package com.mivorio.dev245803.app667319;

import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts a list screen as the launcher does (Podcast25721, or the one named by -Dpodcast=Podcast257NN),
 * with its services, prints the rows it shows and saves the screen as target/Podcast257NN.png.
 * Not a test of its own (its name does not end in Test): run it with
 * mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dpodcast=Podcast25722]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {
	@Test
	public void start() throws Exception {
		String podcast = System.getProperty("podcast", "");
		// Anything that is not exactly Podcast257 followed by two digits falls back to
		// Podcast25721; that includes the empty default and "Podcast2572".
		if (!podcast.matches("Podcast257\\d\\d"))
			podcast = "Podcast25721";
		PodcastTestRig rig = new PodcastTestRig(podcast);
		try {
			// asSubclass throws ClassCastException if the named class is not an Activity; setup()
			// drives it through create, start and resume.
			Activity list = Robolectric.buildActivity(Class.forName(PodcastTestRig.X + podcast).asSubclass(Activity.class)).setup().get();
			// Pumped after setup and before measuring, so whatever the rig delivers is on screen
			// when the rows are laid out and read.
			rig.pump();
			View root = list.getWindow().getDecorView();
			DisplayMetrics screen = list.getResources().getDisplayMetrics();
			// Exact specs force the full configured screen: w360dp-h640dp at xhdpi (density 2)
			// gives 720 by 1280 pixels.
			root.measure(makeMeasureSpec(screen.widthPixels, EXACTLY), makeMeasureSpec(screen.heightPixels, EXACTLY));
			root.layout(0, 0, screen.widthPixels, screen.heightPixels);

			System.out.println(list.getTitle());
			RecyclerView rows = (RecyclerView) list.findViewById(R.id.recycler);
			// Only children the RecyclerView actually laid out are listed, i.e. rows that fit on
			// the screen, not the adapter's full count.
			for (int i = 0; i < rows.getChildCount(); i++) {
				View row = rows.getChildAt(i);
				System.out.println((i + 1) + ". " + text(row, R.id.title_text) + " | " + text(row, R.id.description_text) + " | "
						+ text(row, R.id.status_text));
			}

			// With NATIVE graphics mode the draw produces real pixels, so the PNG shows the actual
			// screen.
			Bitmap shot = Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(shot));
			File png = new File("target", podcast + ".png");
			// Creates target on a first run; the boolean result is ignored, and a failure surfaces
			// when the stream opens.
			png.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(png)) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen saved as " + png.getAbsolutePath());
		} finally {
			rig.stop();
		}
	}

	/**
	 * Gives an empty string for a missing view, a non-TextView, or one that is INVISIBLE or GONE,
	 * so hidden fields print as blanks between the bars.
	 */
	private static String text(View row, int id) {
		View view = row.findViewById(id);
		return view instanceof TextView && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
	}
}
