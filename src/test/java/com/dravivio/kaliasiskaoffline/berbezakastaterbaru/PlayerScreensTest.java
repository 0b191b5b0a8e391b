/*
 * Runs the same three checks against each of four player activities, parameterized by the activity
 * class, a display name and the labels of the info dialog's fourth and sixth lines. Each test
 * opens its screen through open(), which also runs the services the screen started, so the track
 * list is filled before anything is pressed. Taps are judged by the ShadowMediaPlayer states and
 * toasts they produce. Long presses are judged by the progress dialog, by the info dialog with id
 * 2 and by the absence of dialog 3, with the main looper idled while a background lookup finishes.
 */
package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_GENRE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;

/**
 * The four player screens, started as Android starts them, with the test doing the host's part for
 * their PlaylistManager services. The tracks are those of res/values/arrays.xml; ShadowMediaPlayer
 * and ShadowMediaMetadataRetriever stand for the device.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreensTest {
	/**
	 * Track sources; the shadows key their canned media info, exceptions and metadata by these
	 * strings.
	 */
	private static final String TRACK_1 = "https://example.com/audio/track1.mp3";
	private static final String TRACK_2 = "https://example.com/audio/track2.mp3";
	private static final String STREAM = "https://example.com/live/stream";

	/**
	 * The run label is the second parameter, the numeric screen name.
	 */
	@Parameters(name = "{1}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ Audioplayer_1596303329_b2320f3e06.class, "1596303329", "Genre", "Path" },
				{ Audioplayer_1596303554_abd254be78.class, "1596303554", "Genre", "URL" },
				{ Audioplayer_1596305018_75cb4193a3.class, "1596305018", "Year", "Description" },
				{ Audioplayer_1599201746_425257b50e.class, "1599201746", "Genre", "URL" } });
	}

	private final Class<? extends Activity> screen;
	/** The labels of the fourth and sixth lines of the screen's track-info dialog. */
	private final String fourth;
	private final String sixth;
	/**
	 * Set by open() and read by dialog() to find the screen's managed dialogs.
	 */
	private Activity activity;

	public PlayerScreensTest(Class<? extends Activity> screen, String name, String fourth, String sixth) {
		this.screen = screen;
		this.fourth = fourth;
		this.sixth = sixth;
	}

	@Test
	public void opensListingItsPlaylistsTracks() throws Exception {
		RecyclerView list = open();

		assertTrue(list.getLayoutManager() instanceof ColumnGridLayoutManager);
		List<CharSequence> titles = new ArrayList<>();
		// Children are read in view order, so the assertion checks the order of the three tracks
		// as well as their titles.
		for (int i = 0; i < list.getChildCount(); i++)
			titles.add(((TextView) list.getChildAt(i)).getText().toString());
		assertEquals(Arrays.asList("Track 1", "Track 2", "Live stream"), titles);
	}

	@Test
	public void tapPlaysTheTrackOrShowsWhyItCannotBeLoaded() throws Exception {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Shadows are collected in creation order: index 0 plays track 1, 1 is track 2's failed
		// open, 2 is the stream and 3 is track 1 played again.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Track 1 prepares at once, with a duration of 1000 ms.
		ShadowMediaPlayer.addMediaInfo(toDataSource(TRACK_1), new MediaInfo(1000, 0));
		// Setting track 2 as the data source throws, which should yield the "Unable to open"
		// toast.
		ShadowMediaPlayer.addException(toDataSource(TRACK_2), new IOException("not found"));
		// Never prepared: the player fails while preparing (below).
		ShadowMediaPlayer.addMediaInfo(toDataSource(STREAM), new MediaInfo(1000, -1));
		RecyclerView list = open();

		press(list, 0, false);
		assertEquals(State.STARTED, players.get(0).getState());

		press(list, 1, false);
		assertEquals("Unable to open Track 2", ShadowToast.getTextOfLatestToast());
		// The player that could not open was released, reaching END.
		assertEquals(State.END, players.get(1).getState());

		press(list, 2, false);
		// Reports the stream player's failure; player 0 staying STARTED shows that the failed
		// stream did not stop the track already playing.
		players.get(2).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals("Unable to play Live stream", ShadowToast.getTextOfLatestToast());
		assertEquals(State.STARTED, players.get(0).getState());

		// Tapping track 1 again releases its first player and starts a newly created fourth one.
		press(list, 0, false);
		assertEquals(State.END, players.get(0).getState());
		assertEquals(State.STARTED, players.get(3).getState());
	}

	@Test
	public void longPressShowsTheTrackInfoDialog() throws Exception {
		// Track 2's metadata lookup fails, which leads to the "Unable to get track info" toast at
		// the end.
		ShadowMediaMetadataRetriever.addException(toDataSource(TRACK_2), new IllegalArgumentException());
		// A lookup of the stream would fail; it must get its info without one.
		ShadowMediaMetadataRetriever.addException(toDataSource(STREAM), new IllegalArgumentException());
		RecyclerView list = open();

		// A source without tags gives null info: the tag fields are blank.
		press(list, 0, true);
		// While the lookup runs on another thread, a ProgressDialog is the first dialog shown.
		assertTrue(ShadowDialog.getShownDialogs().get(0) instanceof ProgressDialog);
		idleUntil(() -> dialog(2) != null);
		assertInfoDialog("Track 1", "", "", "", "", TRACK_1, "The first track");

		// Tags added after the first lookup must appear on the next long press, so the info is
		// looked up again rather than reused.
		ShadowMediaMetadataRetriever.addMetadata(TRACK_1, METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(TRACK_1, METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(TRACK_1, METADATA_KEY_GENRE, "Jazz");
		ShadowMediaMetadataRetriever.addMetadata(TRACK_1, METADATA_KEY_YEAR, "1999");
		press(list, 0, true);
		// Waits until dialog 3 is gone, which happens only after this second lookup has finished.
		idleUntil(() -> dialog(3) == null);
		assertInfoDialog("Track 1", "Artist", "Album", "Jazz", "1999", TRACK_1, "The first track");

		// The stream's info comes at once and stops the lookup still running for track 1.
		list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
		// The track 1 lookup started just above has not been idled, so it is still pending when
		// the stream is long-pressed.
		press(list, 2, true);
		// Joining every thread named TrackInfoLookup makes sure that anything the stopped lookup
		// posts is already queued before the looper idles, so the assertion shows the stream's
		// info is what remains.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("TrackInfoLookup"))
				thread.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertInfoDialog("Live stream", "", "", "", "", STREAM, "A live audio stream");

		press(list, 1, true);
		// The failed lookup reports through a toast, and no dialog 3 is left open afterwards.
		idleUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		assertNull(dialog(3));
	}

	private RecyclerView open() throws Exception {
		// setup() takes the activity through create, start and resume; runStartedServices then
		// runs the services it started, so the returned list has its tracks.
		activity = Robolectric.buildActivity(screen).setup().get();
		ScreenLauncher.runStartedServices();
		return (RecyclerView) activity.findViewById(R.id.track_list);
	}

	private Dialog dialog(int id) {
		return shadowOf(activity).getDialogById(id);
	}

	/**
	 * Idling the main looper after the click lets the work posted by the handlers run before the
	 * caller asserts.
	 */
	private static void press(RecyclerView list, int position, boolean longPress) {
		View track = list.findViewHolderForAdapterPosition(position).itemView;
		if (longPress)
			track.performLongClick();
		else
			track.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// Polls every 5 ms for up to 10 s, idling the main looper each round so results posted
		// from background threads are handled; it fails with "timed out" once the deadline passes.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(5)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Dialog 2 shows: title, artist, album, genre or year, comment (empty), and url or
	 * description, as the screen's labels say.
	 */
	private void assertInfoDialog(String title, String artist, String album, String genre,
			String year, String url, String description) {
		assertNull(dialog(3));
		Dialog dialog = dialog(2);
		assertTrue(dialog.isShowing());
		// For 1596305018, for example, the fourth line reads "Year: 1999" instead of the genre,
		// and the sixth line shows the description instead of the url.
		assertEquals("Title: " + title + "\nArtist: " + artist + "\nAlbum: " + album
				+ "\n" + fourth + ": " + (fourth.equals("Year") ? year : genre) + "\nComment: \n"
				+ sixth + ": " + (sixth.equals("Description") ? description : url),
				shadowOf((AlertDialog) dialog).getMessage().toString());
	}
}
