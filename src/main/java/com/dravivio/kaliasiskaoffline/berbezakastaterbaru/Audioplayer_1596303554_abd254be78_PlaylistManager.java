/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action. A load reads a stored playlist through a PlaylistStore and
 * rejects it if it is older than the allowed age. An expand rebuilds the current playlist from
 * string-array resources with a PlaylistBuilder and can then save the result, while a save writes
 * the current playlist to a file. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so static helpers can read it without the service instance, and each outcome
 * goes out as a local broadcast. The loaded or expanded playlist is kept in a static field that
 * later expand and save requests start from, and a cancel intent sets flags on the store and
 * builder from onStartCommand.
 */
package com.dravivio.kaliasiskaoffline.berbezakastaterbaru;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1596303554_abd254be78_PlaylistManager extends IntentService {
    /**
     * Store of the load or save in progress, volatile so onStartCommand and onDestroy on the main
     * thread can see and cancel it while the worker uses it.
     */
    private volatile Playlist.PlaylistStore store;
    /**
     * Once set by a cancel intent it stays set for this service instance, so later load and expand
     * requests report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Builder of the expand in progress, shared with the main thread for cancellation in the same
     * way as store.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value last persisted by setStatus; error and not-loaded broadcasts read this
     * field for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives one service instance; set after a successful load or expand, or
     * through setCurrentPlaylist, and used as input by ACTION_EXPAND and ACTION_SAVE.
     */
    private static Playlist currentPlaylist;

    public static String getActionPrefix() {
        return "com.dravivio.kaliasiskaoffline.berbezakastaterbaru.Audioplayer_1596303554_abd254be78.PlaylistManager.";
    }

    public static final String ACTION_BASE =
            "com.dravivio.kaliasiskaoffline.berbezakastaterbaru.Audioplayer_1596303554_abd254be78.PlaylistManager.action.";

    public static final String ACTION_LOAD =
            ACTION_BASE + "LOAD";

    public static final String ACTION_SAVE =
            ACTION_BASE + "SAVE";

    public static final String ACTION_CANCEL =
            ACTION_BASE + "CANCEL";

    public static final String ACTION_EXPAND =
            ACTION_BASE + "EXPAND";

    public static final String BROADCAST_BASE =
            "com.dravivio.kaliasiskaoffline.berbezakastaterbaru.Audioplayer_1596303554_abd254be78.PlaylistManager.broadcast.";

    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_BASE + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_BASE + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_BASE + "PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_BASE + "PLAYLIST_EXPANDED";

    public static final String BROADCAST_ERROR =
            BROADCAST_BASE + "ERROR";

    public static final String EXTRA_BASE =
            "com.dravivio.kaliasiskaoffline.berbezakastaterbaru.PlaylistManager.extra.";

    public static final String EXTRA_FILENAME =
            EXTRA_BASE + "FILENAME";

    public static final String EXTRA_PLAYLIST_ID =
            EXTRA_BASE + "PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID =
            EXTRA_BASE + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            EXTRA_BASE + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_BASE + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_BASE + "TRACK_TYPES_RES_ID";

    public static final String EXTRA_STATUS =
            EXTRA_BASE + "STATUS";

    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_BASE + "MAX_AGE_MILLISECS";

    public static final String PREFS_NAME =
            "com.dravivio.kaliasiskaoffline.berbezakastaterbaru.Audioplayer_1596303554_abd254be78.PlaylistManager";

    public static final String PREFS_STATUS_KEY =
            "STATUS";

    static Playlist getCurrentPlaylist() {

        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audioplayer_1596303554_abd254be78_PlaylistManager() {
        super("Audioplayer_1596303554_abd254be78_PlaylistManager");
    }

    @Override public void onCreate() {
        super.onCreate();
        // Every broadcast helper depends on this manager, and onCreate runs before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Reads the persisted status rather than the field, so callers outside the service get the
     * last recorded state.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status =  readStatus(ctx);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status =  readStatus(ctx);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper ctx) {

        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    @Override protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true while the read
                // runs.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to 24 hours (24 × 60 × 60 × 1000 = 86,400,000 ms) when the extra is
                // absent; loadIntent passes 0, which turns the age check off.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

                // Cancellation wins over the result: if the service, the store or the builder was
                // cancelled, even a loaded playlist is dropped and CANCELLED_LOADING is reported.
                if (!cancelled && (store == null || !store.isCancelled())
                        && (builder == null || !builder.isCancelled())) {
                    if (playlist != null) {
                        Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before sending, so receivers that call getCurrentPlaylist on this
                        // broadcast see the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        return;
                    }

                    // Reached when loadPlaylist returned null without cancellation; EXTRA_STATUS
                    // carries the reason it set, such as STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    return;
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Copied once so every later step uses the same base even if setCurrentPlaylist
                // runs meanwhile.
                final Playlist basePlaylist = currentPlaylist;

                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                final String playlistId = basePlaylist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Needs both the flag and a filename that is not empty; savePlaylist separately
                // turns a null filename into ERROR_SAVING.
                final boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                false);
                final Playlist expandedPlaylist;

                // Checked before any resource work, so a cancel that arrived while this request
                // was queued skips building entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);

                    return;
                }

                final Resources res = getResources();

                if (res == null) {
                    expandedPlaylist = null;
                } else {
                    // Assigned to the field before the resources are read, so a cancel from
                    // onStartCommand can reach this builder during addTracks or build.
                    builder = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);

                    // The four arrays go together to addTracks; the base playlist gives only its
                    // id, title and metadata, and its own tracks are not passed in.
                    final String[] files = res.getStringArray(filesResId);
                    final String[] titles = res.getStringArray(titlesResId);
                    final String[] descriptions = res.getStringArray(descriptionsResId);
                    final String[] trackTypes = res.getStringArray(trackTypesResId);

                    builder.description = basePlaylist.description;
                    builder.author = basePlaylist.author;
                    builder.artwork = basePlaylist.artwork;
                    builder.copyright = basePlaylist.copyright;
                    expandedPlaylist = builder.addTracks(files, titles, descriptions,
                            trackTypes).build();
                }

                // Checked after build, so a cancel during building discards the result even when
                // one was produced.
                if (builder != null && builder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }

                if (expandedPlaylist != null) {
                    // EXPANDED is persisted before AudioService and receivers hear of the new
                    // playlist, so isExpanding already reads false for them.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    final Intent broadcastIntent = new Intent();

                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Saving follows the expanded broadcast, so receivers get PLAYLIST_EXPANDED
                    // first and then PLAYLIST_SAVED or ERROR.
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist; with no playlist or no filename, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override public void onDestroy() {
        // While status is SAVING the store's cancel mode is left untouched; in any other state a
        // store still reading or writing is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (store != null && (store.isReading()
                    || store.isWriting()))
                store.cancelMode = Playlist.PlaylistStore.CancelMode.CANCELLED;
        }

        // Only a pending or running builder is cancelled; a finished one is left as it is.
        if (builder != null && (builder.isPending()
                || builder.isRunning()))
            builder.cancel();

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once
     * instead of waiting behind the request it should stop.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (store != null)
                    store.cancelMode = Playlist.PlaylistStore.CancelMode.CANCELLED;

                if (builder != null)
                    builder.cancel();

                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued, where onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
	
    /**
     * Builds a load request with a max age of 0, so the stored playlist is accepted however old it
     * is.
     */
    static Intent loadIntent(Context context, String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1596303554_abd254be78_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    static PlaylistStatus readStatus(ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPrefs =
                ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        // Without a stored key the result stays UNKNOWN; a stored name is turned back into the
        // enum with valueOf.
        if (sharedPrefs != null && sharedPrefs.contains(PREFS_STATUS_KEY))
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PREFS_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name()));

        return status;
    }

    private Playlist loadPlaylist(String inputFile, long maxAgeMilliSecs) {
        // A new store for each load, kept in the field so a cancel can reach it while read runs.
        store = new Playlist.PlaylistStore();

        Playlist playlist = null;

        try {
            // The time is taken before reading, so the read's own duration does not add to the
            // age.
            final long now = System.currentTimeMillis();

            store.read(this, inputFile);

            // A failed read sets ERROR_LOADING here; a cancelled read returns null without a new
            // status, and onHandleIntent then sets CANCELLED_LOADING.
            if (store.isFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);

            if (store.isCancelled() || store.isFailed())
                return null;

            final long age = now - store.timestamp;

            // A max age of 0 or less disables the check, and a timestamp later than now counts as
            // stale. Example: max 86,400,000 and a store written 90,000,000 ms ago give age
            // 90,000,000, over the limit, so STALE and null.
            if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                setStatus(PlaylistStatus.STALE);

                return null;
            }

            playlist = store.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * A null playlist, a null or empty filename, or a failed write all fall through to
     * ERROR_SAVING and an error broadcast; only success returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);

            // The field is replaced by a store built from the playlist, so onDestroy sees the
            // store that is writing.
            store = new Playlist.PlaylistStore(playlist);

            try {
                store.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);

                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus value) {
        // Both copies change together: the field for broadcasts from this instance, the
        // preferences for the static readers.
        status = value;
        writeStatus(PREFS_STATUS_KEY, value);
    }

    private void broadcastSaved(String filename) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void writeStatus(String key, PlaylistStatus value) {
        final SharedPreferences sharedPrefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * EXTRA_STATUS comes from the status field, so callers set the failure status first; filename
     * and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(broadcastIntent);
    }    
}
