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

/**
 * IntentService runs LOAD, EXPAND and SAVE one at a time on a worker thread. CANCEL takes effect
 * in onStartCommand on the main thread, so it can reach an operation that is already running.
 */
public class Audioplayer_1599201746_425257b50e_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.dravivio.kaliasiskaoffline.berbezakastaterbaru.Audioplayer_1599201746_425257b50e.PlaylistManager.";
	static final String EXTRA_PREFIX = "com.dravivio.kaliasiskaoffline.berbezakastaterbaru.PlaylistManager.extra.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Prefix of the actions and broadcasts of this service.
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	/* PRIVATE */
	
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, so it must stay
	 * volatile.
	 */
	private volatile boolean cancelled; // A flag that indicates whether or not loading/expanding/saving operation has been cancelled.
	
	// Stores the currently loaded/expanded playlist - needed here because the service might need to provide it to the saving process.
	// The static property can be used to get this state from outside the service, assuming the service is alive.
	private static Playlist currentPlaylist;
	
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistStore loader;
	
	/**
	 * Every change goes through setStatus, which also persists it, so the static getters can read
	 * it without a service instance.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audioplayer_1599201746_425257b50e_PlaylistManager()
	{
		super("Audioplayer_1599201746_425257b50e_PlaylistManager");
	}
	
	/**
	 * STATUS holds the status current at send time, so setStatus must run before this call.
	 */
	private void broadcastError(String filenameOrNull, String playlistIdOrNull)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "STATUS", status.name()); // So that the client can find out what the error is.
		if(filenameOrNull != null)
			intent.putExtra(EXTRA_PREFIX + "FILENAME", filenameOrNull); // So that the client knows which file caused this.
		if(playlistIdOrNull != null)
			intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistIdOrNull); // For knowing which playlist caused this.

		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Start this service to load a playlist file. This is a convenience method. The following parameters are required:
	 *   1. The context, which allows access to the application environment.
	 *   2. The name of the file to load.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intentResult = new Intent(ACTION_LOAD, null, context, Audioplayer_1599201746_425257b50e_PlaylistManager.class);
		intentResult.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so this intent accepts a
		// file of any age.
		intentResult.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intentResult;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN until the service has stored a status. The file name must match the one in
	 * saveStatus. valueOf throws if the stored text is not an enum constant name, so renaming
	 * constants breaks values already stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);
		if(preferences != null && preferences.contains("STATUS"))
			statusResult = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return statusResult;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Ask the loader to stop searching/parsing.
		if(status != PlaylistStatus.SAVING && loader != null)
		{
			if(loader.isReading() || loader.isWriting())
				loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCELLED;
		}
		// Ask the expander to stop expanding the tracks.
		if(expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent == null)
			return;
		String action = intent.getAction();
		// If the action is for loading a playlist file...
		if(ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			// Get the name of the file.
			String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
			long millisecondsInOneDay = 1000L * 60L * 60L * 24L; // The number of milliseconds in a day
			// Without the extra, the limit is one day (86,400,000 ms). A value of 0 or less
			// accepts any age.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", millisecondsInOneDay);
			Playlist playlist = null;
			if(filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Try load the playlist.
			playlist = loadPlaylist(filename, maxAgeMillisecs);
			// If the operation has been cancelled, report the cancellation instead of the result.
			if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			// Failed to load the playlist.
			if(playlist == null)
			{
				// STATUS tells the client why: STALE, NOT_FOUND or ERROR_LOADING.
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
				broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename); // So that the client knows which file caused this.
				broadcaster.sendBroadcast(broadcast);
			}
			else
			{
				// Broadcast details of the loaded playlist.
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Only a successful load replaces the playlist. A failed load keeps the
				// previous one.
				currentPlaylist = playlist; // Kept for later expanding or saving.
				broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
				broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
				broadcaster.sendBroadcast(broadcast);
			}
		}
		// If the action is for expanding the most recently loaded playlist...
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			Playlist pl = currentPlaylist; // Get the most recently loaded/expanded playlist, or null if one or both operations has not occurred yet.
			// Nothing to expand.
			if(pl == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = pl.id;
			// All four IDs are required. A missing extra gives 0, and getStringArray(0) throws
			// Resources.NotFoundException.
			int fileListRes = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
			int titleListRes = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
			int descriptionListRes = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
			int trackTypeListRes  = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
			String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
			// A null filename still passes here. savePlaylist then reports ERROR_SAVING.
			boolean autoSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
			if(cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			else
			{
				// Get a resources object that allows access to resource IDs.
				Resources resources = getResources();
				if(resources != null)
				{
					expander = new Playlist.PlaylistBuilder(pl.id, pl.title);
					// Get the track filenames, titles, etc. from the application's resources.
					String files[] = resources.getStringArray(fileListRes);
					String titles[] = resources.getStringArray(titleListRes);
					String descriptions[] = resources.getStringArray(descriptionListRes);
					String trackTypes[] = resources.getStringArray(trackTypeListRes);
					// Inject the values into the PlaylistBuilder in order to expand the Track objects.
					expander.description = pl.description;
					expander.author = pl.author;
					expander.category = pl.category;
					expander.artwork = pl.artwork;
					playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
				}
			}
			// If the expander has been cancelled, report the cancellation and return.
			if(expander != null && expander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			// If the playlist is now expanded...
			if(playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				// Broadcast details of the expanded playlist.
				Intent broadcast = new Intent();
				broadcast.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The expanded playlist replaces the loaded one, so a later SAVE writes the
				// expanded tracks.
				currentPlaylist = playlist;
				broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
				broadcaster.sendBroadcast(broadcast);
				// Save the playlist, if requested.
				if(autoSave)
					savePlaylist(playlist, filename);
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		// If the action is for saving a playlist file...
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			Playlist pl = currentPlaylist; // Get the most recently loaded/expanded playlist, or null if one or both operations has not occurred yet.
			String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
			// savePlaylist reports ERROR_SAVING when nothing has been loaded or expanded, or when
			// the filename is missing.
			savePlaylist(pl, filename);
		}
		// If the action is for cancelling a playlist operation...
		else if(ACTION_CANCEL.equals(action))
		{
			// Cancelling is handled in onStartCommand().
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid)
	{
		String action = intent == null ? null : intent.getAction();
		// This runs on the main thread before the intent is queued. Handling it in onHandleIntent
		// would only happen after the current operation ended.
		if(ACTION_CANCEL.equals(action)) // If the action is for cancelling an operation...
		{
			// If we're currently loading a playlist, ask the loader to abort its search/parsing.
			cancelled = true;
			if(loader != null)
				loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCELLED;
			// If we're currently expanding the playlist, ask the expander to abort its expansion.
			if(expander != null)
				expander.cancel();
			stopSelf();
        }
        // The cancel intent is still queued. Its branch in onHandleIntent does nothing.
        return super.onStartCommand(intent, flags, startid);
    }
	
	
	/**
	 * Loads a playlist file from the device.
	 * @param filename The filename of the playlist file
	 * @return The Playlist object, or null if there was error.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistStore();
		try
		{
			// Take the time before loading, so that the loading time doesn't affect the computed age.
			long nowMillis = System.currentTimeMillis();
			// Load the file.
			loader.read(this, filename);
			// When the loader was cancelled or has an error, result stays null. An error sets
			// ERROR_LOADING; a cancel is left for the caller to report.
			if(!loader.isCancelled() && !loader.isFailed())
			{
				// Find out if the loaded playlist is too old. In this case, the result will remain null.
				long ageMillis = nowMillis - loader.timestamp;
				// Example: max age 86,400,000 and a file stamped 25 hours before nowMillis
				// give age 90,000,000, so it is STALE. A timestamp later than nowMillis gives
				// a negative age and is also STALE.
				if(maxAgeMillisecs > 0 && (ageMillis < 0 || ageMillis > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return result;
				}
				result = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(result);
			}
			else if(loader.isFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
		}
		catch(FileNotFoundException ex)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
			return result;
		}
		catch(IOException ex)
		{
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return result;
		}
		return result;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Report an error if there is no playlist or no filename.
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Get an object that can save the playlist.
		loader = new Playlist.PlaylistStore(playlist);
		try
		{
			loader.write(this, filename);
			setStatus(PlaylistStatus.SAVED);
			// Broadcast an alert telling receivers that the playlist has been saved.
			broadcastPlaylistSaved(filename);
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filenameOrNull)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filenameOrNull); // So that the client knows which file caused this.
		broadcaster.sendBroadcast(intent);
	}

	
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus("STATUS", newStatus);
	}

	/** Stores the status under the given key in the shared preferences. */
	private void saveStatus(String key, PlaylistStatus value)
	{
		SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.')), Context.MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString(key, value.name());
				// commit() writes synchronously, so the status is on disk before any broadcast
				// that follows. Readers calling getStatus then see it.
				editor.commit();
			}
		}
	}
	
	
	// Sets the playlist that the service works on.
	static void setCurrentPlaylist(Playlist pl)
	{
		Audioplayer_1599201746_425257b50e_PlaylistManager.currentPlaylist = pl;
	}
}
