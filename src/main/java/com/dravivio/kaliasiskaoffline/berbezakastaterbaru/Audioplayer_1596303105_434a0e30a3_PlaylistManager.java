/*
 * Runs playlist jobs on the IntentService worker thread and reports each outcome through local
 * broadcasts. onHandleIntent picks the job by action. Load reads a file through a PlaylistStore
 * and checks its age. Expand builds a new playlist from four string-array resources with a
 * PlaylistBuilder. Save writes the static currentPlaylist. Each step records a PlaylistStatus in
 * the volatile field and in private SharedPreferences, so other components can poll readStatus,
 * isLoading, isExpanding or isSaving without binding. Cancel requests are acted on in
 * onStartCommand, on the main thread, while a job may still be running.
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

public class Audioplayer_1596303105_434a0e30a3_PlaylistManager extends IntentService {

    // Actions:
    public static String getActionPrefix() {
        // Return a unique action prefix for this app, followed by a dot.
        return "com.dravivio.kaliasiskaoffline.berbezakastaterbaru.Audioplayer_1596303105_434a0e30a3.PlaylistManager.";
    }
    /**
     * Ends with a dot, so the action and broadcast names append directly to it; readStatus and
     * putStatus drop that last character to get the preferences file name.
     */
    private static final String ACTION_PREFIX =
            getActionPrefix();

    // - Load, expand, save or cancel a playlist
    static final String ACTION_LOAD =
    		ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
    		ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
    		ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
    		ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX =
    		ACTION_PREFIX + "broadcast.";

    // - Unable to find/load the specified playlist
    // - Unable to expand tracks in the playlist
    // - Unable to save or unknown playlist save error
    public static final String BROADCAST_ERROR =
    		BROADCAST_PREFIX + "ERROR";

    // - Playlist loaded or not loaded
    private static final String BROADCAST_PLAYLIST_LOADED =
    		BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    // - Playlist with expanded tracks
    static final String BROADCAST_PLAYLIST_EXPANDED =
    		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    // - Playlist saved
    private static final String BROADCAST_PLAYLIST_SAVED =
    		BROADCAST_PREFIX + "PLAYLIST_SAVED";

    //  Extras:
    private static final String EXTRA_PREFIX =
            "com.dravivio.kaliasiskaoffline.berbezakastaterbaru.PlaylistManager.extra.";
    //  - Status information
    private static final String EXTRA_STATUS =
    		EXTRA_PREFIX + "STATUS";
    //  - Save the playlist after expanding its tracks
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
    		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    // - Playlist filename
    static final String EXTRA_FILENAME =
    		EXTRA_PREFIX + "FILENAME";

    // - Playlist resource ids for file, title, description, and track-type arrays
    private static final String EXTRA_FILES_RES_ID =
    		EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
    		EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
    		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
    		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // - Maximum age of a loaded playlist; 0 or less accepts any age
    static final String EXTRA_MAX_AGE_MILLISECS =
    		EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    // - For broadcasts regarding a specific playlist
    static final String EXTRA_PLAYLIST_ID =
    		EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Static, so it outlives a service instance and is shared with callers through the getter and
     * setter; a successful load or expand replaces it, and expand and save read it.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy reach loader and expander on the main thread
     * while onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistStore loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Only ever set to true, so once a cancel arrives, later load and expand intents handled by
     * the same instance also end as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;

    /**
     * Mirrors the value last written by setStatus; broadcastError and the not-loaded broadcast
     * send its name, and onDestroy checks it for SAVING.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1596303105_434a0e30a3_PlaylistManager() {
        super("Audioplayer_1596303105_434a0e30a3_PlaylistManager");
    }

    /**
     * A max age of 0 accepts a file of any age, overriding the one-day default that onHandleIntent
     * applies when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent loadIntent = new Intent(ACTION_LOAD, null,
            context, Audioplayer_1596303105_434a0e30a3_PlaylistManager.class);

        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Returns null unless the file reads completely and is young enough. Stale, missing and
     * I/O-failed files set their own status, a failed read sets ERROR_LOADING, and a cancelled read
     * leaves the status as it was.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisec) {

        loader = new Playlist.PlaylistStore();

        Playlist playlist = null;

        try {
            // The clock is read before the file, and a timestamp later than now gives a negative
            // age, which is treated as stale; with a limit of 86400000 and a file written 90000000
            // ms ago, age exceeds the limit and the status becomes STALE.
            long now = System.currentTimeMillis();
            loader.read(this, filename);

            if (!loader.isCancelled() && !loader.isFailed()) {
                long age = now - loader.timestamp;

                if (maxAgeMillisec > 0L && (age < 0 || age > maxAgeMillisec)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service gets the playlist here, before onHandleIntent sends the
                    // loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (loader.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Reads the status last committed by any instance of this service, and returns UNKNOWN when
     * nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sp =
                cw.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
                    Context.MODE_PRIVATE);

        if (sp != null) {
            if (sp.contains("STATUS"))
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

	static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

    /**
     * Lets callers install the playlist that a later expand or save intent works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * A null playlist or a null or empty name gives ERROR_SAVING and an error broadcast with the
     * name as given. Otherwise the write runs through a new store held in loader, so onDestroy can
     * see it.
     */
    private void savePlaylist(Playlist playlist, String fn) {
        if (playlist == null || fn == null || "".equals(fn)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fn, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistStore(playlist);
            try {
                loader.write(this, fn);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fn);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fn, null);
            }
        }
    }

    /**
     * The field and the preferences are updated together, so the value a broadcast sends matches
     * what pollers read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    static boolean isExpanding(ContextWrapper cw) {
    	return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here, and isSaving counts it as saving too, because an expand
     * can end in a save.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously on the calling thread, here the worker thread, so the new
     * status is on disk when setStatus returns.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sp =
            getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);

        if (sp != null) {
            SharedPreferences.Editor editor =
                sp.edit();

            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

	@Override
	public void onCreate() {
		super.onCreate();
        // Every broadcast method relies on this instance; onCreate runs before onStartCommand and
        // onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // A store that is reading or writing is marked cancelled, except while the status is
        // SAVING, so a save in progress is left to finish.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isReading() || loader.isWriting()))
        {
            loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCELLED;
        }

        // The expander is cancelled only when it is still pending or running.
        if (expander != null && (expander.isPending() || expander.isRunning()))
    			expander.cancel();

		super.onDestroy();
	}

    /**
     * Carries the current status name so receivers can tell which failure occurred; the filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Handles one intent at a time on the worker thread; each branch sets an in-progress status
     * first, then a final status and a broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisec);

                    // Cancellation is checked after the read and overrides whatever status
                    // loadPlaylist set. It covers the service-wide flag, the store, and an
                    // expander left from an earlier expand in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent br = new Intent();
                            br.setAction(BROADCAST_PLAYLIST_LOADED);
                            br.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only after a successful, uncancelled
                            // load.
                            currentPlaylist = playlist;
                            br.putExtra(EXTRA_FILENAME, filename);
                            br.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(br);
                        } else {
                        	// The status extra carries what loadPlaylist recorded, such as STALE,
                        	// NOT_FOUND or ERROR_LOADING, so receivers can tell why no playlist
                        	// came back.
                        	Intent br = new Intent();
                            br.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            br.addCategory(Intent.CATEGORY_DEFAULT);
                            br.putExtra(EXTRA_STATUS, status.name());
                            br.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(br);
                        }
                    }
                } else {
                    // A missing or empty filename fails at once, without touching the loader.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the shared current playlist, not on a file named in the
                // intent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;

                if (playlist != null) {
                    String playlistId = playlist.id;

                    // Each resource id defaults to 0 when the extra is absent.
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs this flag and SAVE_AFTER_EXPANDING both true;
                    // savePlaylist itself rejects a null or empty name.
                    boolean save = !"".equals(filename);

                    boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this job returns early, without building
                    // anything.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources res = getResources();

                        if (res != null) {
                            // The builder goes into the field before the tracks are added, so a
                            // cancel in onStartCommand or onDestroy can stop it while addTracks
                            // runs.
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);

                            String[] files = res.getStringArray(filesId);
                            String[] titles = res.getStringArray(titlesId);
                            String[] descriptions = res.getStringArray(descriptionsId);
                            String[] trackTypes = res.getStringArray(trackTypesId);

                            // The new playlist keeps the old id and title, and these lines copy
                            // over the remaining metadata.
                            expander.description = playlist.description;
                            expander.language = playlist.language;
                            expander.category = playlist.category;
                            expander.options = playlist.options;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions,
                                trackTypes).build();
                        }
                    }

                    // A cancel during the build takes precedence over any playlist it produced.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            Intent br = new Intent();
                            br.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            br.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one before the broadcast,
                            // so receivers that call getCurrentPlaylist already see it.
                            currentPlaylist = expandedPlaylist;
                            br.putExtra(EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id);
                            broadcaster.sendBroadcast(br);

                            // The save runs after the expanded broadcast, so receivers get
                            // EXPANDED before SAVED or a save error.
                            if (save && saveAfterExpanding)
                                savePlaylist(expandedPlaylist, filename);
                        } else {
                            // Reached when getResources returned null or the builder produced no
                            // playlist.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // There is no current playlist to expand, so the error broadcast carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the shared current playlist holds at this moment.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// handled in onStartCommand
            }
        }
    }

	/**
	 * Runs on the main thread, so a cancel takes effect while the worker is busy instead of
	 * waiting in the queue behind the job it is meant to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null)
                    loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCELLED;

                if (expander != null)
                    expander.cancel();

                // Stopping the service leads to onDestroy, which cancels the loader and expander
                // again if they are still active.
                stopSelf();
            }
        }

		// The cancel intent is still queued through super and reaches onHandleIntent, which does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
