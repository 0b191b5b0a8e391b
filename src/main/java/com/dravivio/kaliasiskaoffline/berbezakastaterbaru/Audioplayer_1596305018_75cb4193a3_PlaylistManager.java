/*
 * Handles playlist load, expand and save requests, which IntentService runs one at a time on a
 * worker thread. Progress is kept as a status name in private shared preferences, and results go
 * out as local broadcasts. A load reads a stored playlist through PlaylistStore, checks its age,
 * hands it to AudioService and keeps it in the static current playlist. An expand builds a new
 * playlist on that current playlist from four string-array resources and can save it afterwards; a
 * save writes the current playlist. Cancel intents are caught on the main thread in
 * onStartCommand, which sets volatile flags that the worker checks between steps.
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

public class Audioplayer_1596305018_75cb4193a3_PlaylistManager extends IntentService {
	
	final static String EXTRA_FILENAME = "com.dravivio.kaliasiskaoffline.berbezakastaterbaru.PlaylistManager.extra.FILENAME";
	final static String EXTRA_FILES_RES_ID = "com.dravivio.kaliasiskaoffline.berbezakastaterbaru.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = "com.dravivio.kaliasiskaoffline.berbezakastaterbaru.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.dravivio.kaliasiskaoffline.berbezakastaterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.dravivio.kaliasiskaoffline.berbezakastaterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only createLoadIntent sets this, and it sets 0, which turns off the age check in
	 * loadPlaylist; a load intent without it gets the default in onHandleIntent.
	 */
	private final static String EXTRA_MAX_AGE_MILLISECS = "com.dravivio.kaliasiskaoffline.berbezakastaterbaru.PlaylistManager.extra.MAX_AGE_MILLISECS";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.dravivio.kaliasiskaoffline.berbezakastaterbaru.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final static String EXTRA_PLAYLIST_ID = "com.dravivio.kaliasiskaoffline.berbezakastaterbaru.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_STATUS = "com.dravivio.kaliasiskaoffline.berbezakastaterbaru.PlaylistManager.extra.STATUS";
	
	/**
	 * This preferences file holds one key, "STATUS", so the static helpers can read the last
	 * status from any component without a service instance.
	 */
	private final static String SHARED_PREFERENCES_NAME = "com.dravivio.kaliasiskaoffline.berbezakastaterbaru.Audioplayer_1596305018_75cb4193a3.PlaylistManager";
	
	private final static String ACTION_PREFIX = "com.dravivio.kaliasiskaoffline.berbezakastaterbaru.Audioplayer_1596305018_75cb4193a3.PlaylistManager.";
	private final static String SERVICE_ACTION_PREFIX = ACTION_PREFIX + "action.";
	private final static String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	
	private final static String ACTION_LOAD = SERVICE_ACTION_PREFIX + "LOAD";
	final static String ACTION_EXPAND = SERVICE_ACTION_PREFIX + "EXPAND";
	private final static String ACTION_SAVE = SERVICE_ACTION_PREFIX + "SAVE";
	private final static String ACTION_CANCEL_PLAYLIST = SERVICE_ACTION_PREFIX + "CANCEL";
	
	final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
	final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
	final static String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
	
	/**
	 * Static so it outlives a single service instance in the process: a load sets it, an expand
	 * reads and then replaces it, and a save writes whatever it holds.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read by the worker after each load or before
	 * each build.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load or save, so a cancel or onDestroy reaches the store that is running
	 * now.
	 */
	private volatile Playlist.PlaylistStore playlistIO;
	private volatile Playlist.PlaylistBuilder expander;
	
	public Audioplayer_1596305018_75cb4193a3_PlaylistManager() {
		super("Audioplayer_1596305018_75cb4193a3_PlaylistManager");
	}
	
	/**
	 * With a max age of 0 the check maxAgeMillisecs > 0 fails, so a playlist of any age is
	 * accepted, for example one written a week ago.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
	  	Intent i = new Intent(ACTION_LOAD, // action
				null, // data uri
				context, // packageContext
				Audioplayer_1596305018_75cb4193a3_PlaylistManager.class // this class
				);
	  	
	  	i.putExtra(EXTRA_FILENAME, fileName);
	  	i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
	  	return i;
	}
	
	/**
	 * Returns null when the file is missing, the read failed or was cancelled, or the playlist is
	 * stale. A failed read sets ERROR_LOADING; on a cancelled read the status is left as the caller
	 * set it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistIO = new Playlist.PlaylistStore();
		try {
			// The time is taken before the read, so the time spent reading does not add to the
			// playlist's age.
			long now = System.currentTimeMillis();
			playlistIO.read(this, fileName);
			if(!playlistIO.isCancelled() && !playlistIO.isFailed()) {
				// Example: max age 86400000 and a timestamp 90000000 ms before now give an age
				// above the max, so the result is STALE; a future timestamp gives a negative age
				// and is stale too.
				long playlistAge = now - playlistIO.timestamp; 
				if(maxAgeMillisecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMillisecs)) {
					// the playlist is too old
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = playlistIO.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService gets the playlist here, before onHandleIntent checks for
					// cancellation or sends its broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			} else if(playlistIO.isFailed()) {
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
	 * A missing key gives UNKNOWN; the stored string must be a PlaylistStatus constant name, as
	 * putStatus writes, since valueOf rejects any other string.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		
		if(sp != null && sp.contains("STATUS")) {
			value = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return value;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist or a null or empty file name skips the write and goes straight to
		// ERROR_SAVING and an error broadcast.
		if(playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// The status is already SAVING when this store becomes playlistIO, so onDestroy leaves
			// the write running.
			playlistIO = new Playlist.PlaylistStore(playlist);
			try {
				playlistIO.write(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(fileName);
				// Returning here keeps a successful save from falling through to the error path
				// below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running read is cancelled on destroy, but a running save is left alone; the builder is
		// cancelled in either case.
		if(status != PlaylistStatus.SAVING) {	
			// stop a running load, unless a save is in progress
			if(playlistIO != null && (playlistIO.isReading() || playlistIO.isWriting())) {
				playlistIO.cancelMode = Playlist.PlaylistStore.CancelMode.CANCELLED;
			}
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	private void broadcastPlaylistSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_FILENAME, fileName);
	    broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The current status name goes with each error, so receivers can tell a failed load, expand or
	 * save from a cancelled one.
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(EXTRA_STATUS, status.name());
	    if(fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
	    if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	    broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * The field serves the worker and onDestroy; the persisted copy serves getStatus callers in
	 * other components.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		putStatus("STATUS", status);
	}
	
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				editor.putString(key, value.name()); 
				// commit writes synchronously, so the new status can be read back through
				// getStatus as soon as this returns.
				editor.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// default maximum age is one day
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A missing or empty file name fails before any read is tried.
				if(fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
	
				Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
				
				// Cancellation wins over the load result: even a loaded playlist is reported as
				// CANCELLED_LOADING.
				if(cancelled 
						|| (playlistIO != null && playlistIO.isCancelled())
						|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				} 
				
				if(playlist != null) {
					// Broadcast that the playlist was loaded
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    // The playlist becomes current before the broadcast, so a receiver calling
				    // getCurrentPlaylist finds it.
				    currentPlaylist = playlist;
				    loadedIntent.putExtra(EXTRA_FILENAME, fileName);
				    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				    broadcastManager.sendBroadcast(loadedIntent);
				} else {
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				    // The status here may be STALE, NOT_FOUND or ERROR_LOADING.
				    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				    notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
				    broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read into a local once, so a change to the static by setCurrentPlaylist during
				// the build does not mix two playlists.
				final Playlist playlist = currentPlaylist;
				Playlist expanded = null;
				if(playlist != null) {
					final String playlistId = playlist.id;
					// All four ids must name string-array resources; getStringArray throws
					// Resources.NotFoundException for an id that is not one.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0); // 0 == invalid resId
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 
					
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// The file name must not be empty; a null name still passes this test, and
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(fileName) 
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The builder is stored in the field before the arrays are read, so a
							// cancel arriving during addTracks or build reaches it.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// Only the metadata comes from the source playlist; the tracks come
							// from the resource arrays alone.
							expander.description = playlist.description;
							expander.category = playlist.category;
							expander.author = playlist.author;
							expander.artwork = playlist.artwork;
							
							expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					} 
					
					// A cancelled builder is checked before the result, so a build that was cut
					// short is never reported as EXPANDED.
					if(expander != null && expander.isCancelled()) {
						// PlaylistBuilder.cancel was called
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if(expanded != null){	
						// Expanded successfully
						setStatus(PlaylistStatus.EXPANDED);
						// Hand the expanded playlist to the service
						AudioService.onPlaylistExpanded(expanded);
						
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The expanded playlist replaces the current one, so a later ACTION_SAVE
						// writes it rather than the unexpanded playlist.
						currentPlaylist = expanded;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(expandedIntent);
						
						if(saveAfterExpanding) {
							// The save runs after the expanded broadcast, so the status goes
							// EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
							savePlaylist(expanded, fileName);
						}
					} else {
						// Expansion didn't happen 
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING); // there wasn't an input playlist
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist sets SAVING again itself and handles a null current playlist as a
				// failed save.
				savePlaylist(currentPlaylist, fileName);
			} else if(ACTION_CANCEL_PLAYLIST.equals(action)) {
				// cancelling is handled in onStartCommand
			} 
		}
	}
	
	/**
	 * This runs on the main thread as each intent arrives, so a cancel takes effect at once
	 * instead of waiting behind the job in progress; the cancel intent still reaches
	 * onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_CANCEL_PLAYLIST.equals(action)) {
				cancelled = true;
				// stop any running work as soon as possible
				if(playlistIO != null) playlistIO.cancelMode = Playlist.PlaylistStore.CancelMode.CANCELLED;
				if(expander != null) expander.cancel();
				// Stopping the service leads to onDestroy, which also cancels the builder unless
				// it has finished.
				stopSelf();
			} 
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Null until a load, expand or setCurrentPlaylist has stored a playlist in this process.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as loading, since an expand builds a new playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING also counts as saving, because an expand can end in a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}
}
