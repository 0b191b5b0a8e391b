/*
 * Drives the playlist manager services through Robolectric service controllers and records every
 * local broadcast they send. run() creates the service for the first intent's component and
 * delivers each intent through startCommand with start ids 1, 2 and onwards. finish() then idles
 * the service's worker looper, then the main looper so the broadcasts arrive, destroys the service
 * and returns the events heard. Statuses are checked both in the broadcasts and through readStatus
 * and the is* queries, which read shared preferences. The tests cover save and load round trips
 * for all five managers, expansion from string arrays, error, stale and cancelled outcomes, and
 * the store's and builder's state queries.
 */
package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.dravivio.kaliasiskaoffline.berbezakastaterbaru.Audioplayer_1596303329_b2320f3e06_PlaylistManager.*;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The PlaylistManager services started as Android starts them, each intent delivered through
 * onStartCommand and run on the service's worker thread; their broadcasts are heard through
 * LocalBroadcastManager as "ACTION STATUS PLAYLIST_ID" (the extras present). After the check
 * that all five save and load, the rules are tested through one of them, 1596303329, whose members
 * are imported.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras are named with this prefix: STATUS and PLAYLIST_ID are read from broadcasts, and
     * FILENAME and MAX_AGE_MILLISECS are written into intents.
     */
    private static final String EXTRA = "com.dravivio.kaliasiskaoffline.berbezakastaterbaru.PlaylistManager.extra.";
    private static final String FILE = "playlist.json";
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
     */
    private static final long DAY = 86400000L;

    /**
     * events is filled by the receiver registered in listen() and emptied by finish().
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();

    @Before
    public void listen() {
        // The support library keeps its instance, tied to an earlier test's application, statically.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Each manager's action prefix plus "broadcast." and an event name gives the actions one
        // receiver must hear, covering all five managers.
        for (Intent load : loadIntents())
            for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
                filter.addAction(prefix(load) + "broadcast." + name);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The event is the text after the last dot, followed by whichever extras are
                // present; a loaded broadcast with id p, for example, becomes "PLAYLIST_LOADED p".
                String event = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
                // STATUS is appended before PLAYLIST_ID, which fixes the order seen in strings
                // such as "ERROR CANCELLED_EXPANDING p".
                for (String extra : new String[] {"STATUS", "PLAYLIST_ID"})
                    if (intent.hasExtra(EXTRA + extra))
                        event += " " + intent.getStringExtra(EXTRA + extra);
                events.add(event);
            }
        }, filter);
    }

    @Test
    public void eachManagerSavesThePlaylistAndLoadsItBackUnderItsId() {
        for (Intent load : loadIntents()) {
            // The manager's class name doubles as the playlist id, so each round's result can be
            // told apart in AudioService.
            String id = load.getComponent().getClassName();
            Playlist saved = playlist(id);
            // The manager is known only by its class here, so its static setter is called by
            // reflection.
            ReflectionHelpers.callStaticMethod(manager(load), "setCurrentPlaylist",
                    ClassParameter.from(Playlist.class, saved));

            // A save broadcasts PLAYLIST_SAVED with no status or id extras.
            assertEquals(id, asList("PLAYLIST_SAVED"), run(action(load, "SAVE").putExtra(EXTRA + "FILENAME", FILE)));
            assertEquals(id, asList("PLAYLIST_LOADED " + id), run(load));
            Playlist loaded = AudioService.getPlaylist(id);
            assertEquals(id, describe(saved), describe(loaded));
            // The loaded playlist is a new object read from the file, not the saved instance, and
            // it becomes the manager's current playlist.
            assertTrue(id, loaded != saved && loaded == ReflectionHelpers.callStaticMethod(manager(load), "getCurrentPlaylist"));
        }
        // The status read through 1596303329's readStatus is FRESH after the final manager's load.
        assertEquals(PlaylistStatus.FRESH, readStatus(app));
    }

    @Test
    public void eachManagerHandsTheExpandedPlaylistToAudioService() {
        for (Intent load : loadIntents()) {
            String id = load.getComponent().getClassName();
            // The base playlist has no tracks, so all three tracks counted below come from the
            // arrays.
            ReflectionHelpers.callStaticMethod(manager(load), "setCurrentPlaylist",
                    ClassParameter.from(Playlist.class, new Playlist.PlaylistBuilder(id, "Base").build()));

            assertEquals(id, asList("PLAYLIST_EXPANDED " + id), run(arrays(action(load, "EXPAND"))));
            // AudioService is handed the very same instance that the manager holds as current.
            assertSame(id, ReflectionHelpers.callStaticMethod(manager(load), "getCurrentPlaylist"), AudioService.getPlaylist(id));
            assertEquals(id, 3, AudioService.getPlaylist(id).tracks.size());
        }
    }

    @Test
    public void eachManagerReportsAFileThatHoldsNoPlaylistAsErrorLoading() throws Exception {
        // A truncated JSON text that cannot be parsed as a playlist.
        write("{\"id\": \"p\", \"tracks\": [");
        for (Intent load : loadIntents())
            assertEquals(load.getComponent().getClassName(), asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(load));
        assertEquals(PlaylistStatus.ERROR_LOADING, readStatus(app));
        // After the failed loads, neither a load nor an expansion is reported as in progress.
        assertFalse(isLoadingOrExpanding(app));
    }

    @Test
    public void loadReportsMissingAndStaleFilesAndSaveReportsNothingToSave() throws Exception {
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), run(buildLoadIntent(app, "missing.json")));
        assertEquals(PlaylistStatus.NOT_FOUND, readStatus(app));

        // With no current playlist, a save reports ERROR_SAVING and writes no file.
        setCurrentPlaylist(null);
        assertEquals(asList("ERROR ERROR_SAVING"), run(action(ACTION_SAVE, FILE)));
        assertEquals(PlaylistStatus.ERROR_SAVING, readStatus(app));
        assertFalse(new File(app.getFilesDir(), FILE).exists());

        // The age check: within the limit loads, past it is STALE, a limit of 0 accepts any age.
        setCurrentPlaylist(playlist("p"));
        run(action(ACTION_SAVE, FILE));
        // The sleep makes the saved file at least 20 ms old: that is under DAY, so it loads, but
        // over the 10 ms limit, so it is STALE.
        Thread.sleep(20);
        assertEquals(asList("PLAYLIST_LOADED p"), run(load(DAY)));
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), run(load(10L)));
        assertEquals(PlaylistStatus.STALE, readStatus(app));
        // A load intent without the max-age extra still loads the file, whatever its age.
        assertEquals(asList("PLAYLIST_LOADED p"), run(buildLoadIntent(app, FILE)));
    }

    @Test
    public void expandAddsTheArrayTracksAndSavesOnlyWhenAsked() throws Exception {
        Playlist base = new Playlist.PlaylistBuilder("base", "Base").build();
        base.author = "Author";
        setCurrentPlaylist(base);
        assertEquals(asList("PLAYLIST_EXPANDED base"), run(expand(false)));
        // Without the save flag, expanding broadcasts only PLAYLIST_EXPANDED and writes no file.
        assertFalse(new File(app.getFilesDir(), FILE).exists());

        // Resetting to base means the second expansion starts from the same playlist and ends with
        // three tracks, not six.
        setCurrentPlaylist(base);
        assertEquals(asList("PLAYLIST_EXPANDED base", "PLAYLIST_SAVED"), run(expand(true)));
        assertEquals(PlaylistStatus.SAVED, readStatus(app));
        Playlist expanded = getCurrentPlaylist();
        // The id, title and author survive, the other fields stay null, and the tracks follow the
        // arrays' order along with their types.
        assertEquals("base|Base|null|Author|null|null|null|null|null"
                + "|Track 1,https://example.com/audio/track1.mp3,The first track,file"
                + "|Track 2,https://example.com/audio/track2.mp3,The second track,file"
                + "|Live stream,https://example.com/live/stream,A live audio stream,stream", describe(expanded));
        // Reading the file back through a fresh store gives the same description, so the saved
        // file holds the expanded playlist.
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.read(app, FILE);
        assertEquals(describe(expanded), describe(store.toPlaylist(app)));
    }

    @Test
    public void cancelWinsOverTheResultOfALoadOrAnExpansion() throws Exception {
        Playlist current = playlist("p");
        setCurrentPlaylist(current);
        run(action(ACTION_SAVE, FILE));

        // A CANCEL handled by onStartCommand before the saved file's LOAD runs: the read playlist is dropped.
        assertEquals(asList("ERROR CANCELLED_LOADING"), run(action(ACTION_CANCEL, null), buildLoadIntent(app, FILE)));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus(app));
        assertSame(current, getCurrentPlaylist());

        // A CANCEL reaching an expansion while it reads its arrays: nothing expanded, nothing saved.
        ServiceController<HeldManager> held = Robolectric.buildService(HeldManager.class, expand(true)).create().startCommand(0, 1);
        // Returns once the worker is inside the expansion, so the CANCEL below is sure to arrive
        // mid-expansion.
        assertTrue(held.get().entered.await(20, TimeUnit.SECONDS));
        held.withIntent(action(ACTION_CANCEL, null)).startCommand(0, 2);
        // Only after the cancel is in does the worker go on; the broadcast carries the id p of the
        // playlist that was current.
        held.get().release.countDown();
        assertEquals(asList("ERROR CANCELLED_EXPANDING p"), finish(held));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus(app));
        assertSame(current, getCurrentPlaylist());
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        // With nothing stored, the status is UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, readStatus(app));
        status("EXPANDING");
        // EXPANDING counts as both loading-or-expanding and saving-or-expanding; LOADING and
        // SAVING each count toward only their own query.
        assertTrue(isExpanding(app) && isLoadingOrExpanding(app) && isSavingOrExpanding(app));
        status("LOADING");
        assertTrue(isLoadingOrExpanding(app) && !isSavingOrExpanding(app) && !isExpanding(app));
        status("SAVING");
        assertTrue(isSavingOrExpanding(app) && !isLoadingOrExpanding(app));
    }

    @Test
    public void storeStampsTheWriteAndReadsNothingWhenCancelledOrNotAPlaylist() throws Exception {
        long before = System.currentTimeMillis();
        new Playlist.PlaylistStore(playlist("p")).write(app, FILE);
        Playlist.PlaylistStore store = new Playlist.PlaylistStore();
        store.read(app, FILE);
        // The timestamp read back lies between the moments before and after the write, so it
        // records the write time.
        assertTrue(store.timestamp >= before && store.timestamp <= System.currentTimeMillis());

        Playlist.PlaylistStore cancelled = new Playlist.PlaylistStore();
        // The cancel mode is set before read, so the read ends cancelled and not reading, and the
        // store yields no playlist.
        cancelled.cancelMode = Playlist.PlaylistStore.CancelMode.CANCELLED;
        cancelled.read(app, FILE);
        assertTrue(cancelled.isCancelled() && !cancelled.isReading());
        assertNull(cancelled.toPlaylist(app));

        write("{\"id\": \"p\", \"tracks\": [");
        Playlist.PlaylistStore failed = new Playlist.PlaylistStore();
        failed.read(app, FILE);
        // An unparsable file leaves the store failed rather than cancelled, and it yields no
        // playlist.
        assertTrue(failed.isFailed() && !failed.isCancelled());
        assertNull(failed.toPlaylist(app));
    }

    @Test
    public void builderIsPendingThenRunningAndBuildsNothingOnceCancelled() {
        String[] one = {"x"};
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
        assertTrue(builder.isPending() && !builder.isRunning());
        // Adding tracks moves the builder from pending to running, and a successful build leaves
        // it neither running nor cancelled.
        builder.addTracks(one, one, one, one);
        assertTrue(builder.isRunning() && !builder.isPending());
        assertNotNull(builder.build());
        assertFalse(builder.isRunning() || builder.isCancelled());

        builder = new Playlist.PlaylistBuilder("id", "title").addTracks(one, one, one, one);
        // Once cancelled, the builder returns null from build.
        builder.cancel();
        assertTrue(builder.isCancelled());
        assertNull(builder.build());
    }

    /**
     * The 1596303329 manager, holding its worker inside an expansion (once the builder exists)
     * until the test lets it go on.
     */
    public static class HeldManager extends Audioplayer_1596303329_b2320f3e06_PlaylistManager {
        /**
         * entered opens when the worker first reads an array, and release lets it go on; after
         * release is counted down, later reads return at once.
         */
        final CountDownLatch entered = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);

        @Override
        public Resources getResources() {
            final Resources base = super.getResources();
            // The wrapper shares the base resources' assets, metrics and configuration and
            // overrides only array reads.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    entered.countDown();
                    try {
                        release.await(20, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        // An interrupted wait fails the test instead of continuing silently.
                        throw new AssertionError(e);
                    }
                    return base.getStringArray(id);
                }
            };
        }
    }

    private Intent[] loadIntents() {
        // One load intent per manager, each made by that manager's own factory method; this order
        // is the order the loops visit them.
        return new Intent[] {
                Audioplayer_1596303105_434a0e30a3_PlaylistManager.createLoadIntent(app, FILE),
                Audioplayer_1596303329_b2320f3e06_PlaylistManager.buildLoadIntent(app, FILE),
                Audioplayer_1596303554_abd254be78_PlaylistManager.loadIntent(app, FILE),
                Audioplayer_1596305018_75cb4193a3_PlaylistManager.createLoadIntent(app, FILE),
                Audioplayer_1599201746_425257b50e_PlaylistManager.createLoadIntent(app, FILE)};
    }

    private List<String> run(Intent... intents) {
        @SuppressWarnings("unchecked")
        ServiceController<IntentService> service =
                Robolectric.buildService((Class<IntentService>) manager(intents[0]), intents[0]).create();
        for (int i = 0; i < intents.length; i++)
            service.withIntent(intents[i]).startCommand(0, i + 1);
        return finish(service);
    }

    /** Waits for the worker to handle every intent, delivers the broadcasts and stops the service. */
    private List<String> finish(ServiceController<? extends IntentService> service) {
        // IntentService handles intents on the looper it keeps in mServiceLooper; idling that
        // looper runs the queued intents in start order before the broadcasts are delivered on the
        // main looper.
        shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        service.destroy();
        // A copy is returned before clearing, so the next run starts with no events.
        List<String> heard = new ArrayList<String>(events);
        events.clear();
        return heard;
    }

    private Class<?> manager(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static String prefix(Intent load) {
        // An action ending in action.LOAD, for example, gives everything before "action.", which
        // is also where the broadcast names begin.
        return load.getAction().substring(0, load.getAction().indexOf("action."));
    }

    private Intent action(Intent load, String name) {
        return new Intent(prefix(load) + "action." + name, null, app, manager(load));
    }

    private Intent action(String action, String file) {
        // Targets 1596303329; a null file leaves the FILENAME extra present with a null value.
        return new Intent(action, null, app, Audioplayer_1596303329_b2320f3e06_PlaylistManager.class).putExtra(EXTRA + "FILENAME", file);
    }

    private Intent load(long maxAgeMillis) {
        return buildLoadIntent(app, FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
    }

    private Intent expand(boolean save) {
        return arrays(action(ACTION_EXPAND, FILE)).putExtra(EXTRA_SAVE_AFTER_EXPANDING, save);
    }

    /** Names the playlist arrays that an EXPAND adds its tracks from. */
    private static Intent arrays(Intent expand) {
        // The four array resource ids from which an EXPAND reads the tracks' files, titles,
        // descriptions and types.
        return expand.putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    private void write(String text) throws Exception {
        // Overwrites playlist.json in the app's files directory, where the managers read and write
        // it.
        OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    private void status(String name) {
        // Writes the STATUS key into the preferences file named after ACTION_PREFIX without its
        // last character, which is where readStatus and the is* queries find it.
        app.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", name).commit();
    }

    /** A playlist with every field set but one, and a track with a missing description. */
    private static Playlist playlist(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Title");
        builder.description = "Description";
        builder.author = "Author";
        builder.category = "Category";
        builder.artwork = "https://example.com/art.png";
        builder.language = "ms";
        builder.options = "shuffle";
        return builder.addTracks(new String[] {"https://example.com/1.mp3", "https://example.com/live"},
                new String[] {"One", "Live"}, new String[] {"first"}, new String[] {"file", "stream"}).build();
    }

    private static String describe(Playlist p) {
        // String concatenation turns null fields into "null", as in the expected text of the
        // expansion test, so unset fields are compared too.
        String text = p.id + "|" + p.title + "|" + p.description + "|" + p.author + "|" + p.category
                + "|" + p.artwork + "|" + p.language + "|" + p.options + "|" + p.copyright;
        for (AudioItem item : p.tracks)
            text += "|" + item.title + "," + item.url + "," + item.description + "," + item.type;
        return text;
    }
}
