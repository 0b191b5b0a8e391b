/*
 * Handles playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker
 * thread, and reports their results through local broadcasts. Each step sets a PlaylistStatus,
 * which is kept in a volatile field and also written to private SharedPreferences, so static
 * helpers such as readStatus can check progress from any component that has a context. A loaded or
 * expanded playlist becomes the static currentPlaylist. Later EXPAND and SAVE requests work on
 * that playlist, so a load or setCurrentPlaylist must come first. CANCEL is handled in
 * onStartCommand on the main thread, which flags the running loader and expander through the
 * shared volatile fields.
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

public class Audioplayer_1596303329_b2320f3e06_PlaylistManager extends IntentService {

  /**
   * Shared by every instance and read by other classes through getCurrentPlaylist. Only the two
   * success broadcasts and setCurrentPlaylist replace it.
   */
  private static Playlist currentPlaylist = null;

  private LocalBroadcastManager broadcastManager;

  /**
   * Set by a CANCEL intent and never cleared. Once it is set, each later LOAD or EXPAND this
   * instance handles reports a cancelled status.
   */
  private volatile boolean cancelled;
  /**
   * In-memory copy of the last value given to setStatus. Broadcasts put its name in EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Hold the store and builder of the current operation, so that onStartCommand and onDestroy,
   * which run off the worker thread, can cancel them.
   */
  private volatile Playlist.PlaylistStore loader;
  private volatile Playlist.PlaylistBuilder expander;

  static final String ACTION_PREFIX = "com.dravivio.kaliasiskaoffline.berbezakastaterbaru.Audioplayer_1596303329_b2320f3e06.PlaylistManager.";
  private static final String BROADCAST_PREFIX = "com.dravivio.kaliasiskaoffline.berbezakastaterbaru.Audioplayer_1596303329_b2320f3e06.PlaylistManager.broadcast.";
  static final String ACTION_PLAYLIST_LOADED =  BROADCAST_PREFIX + "PLAYLIST_LOADED";
  static final String ACTION_PLAYLIST_NOT_LOADED =  BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
  static final String ACTION_PLAYLIST_SAVED =  BROADCAST_PREFIX + "PLAYLIST_SAVED";
  static final String ACTION_PLAYLIST_EXPANDED =  BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
  static final String ACTION_ERROR =  BROADCAST_PREFIX + "ERROR";

  static final String EXTRA_FILES_RES_ID = "com.dravivio.kaliasiskaoffline.berbezakastaterbaru.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID = "com.dravivio.kaliasiskaoffline.berbezakastaterbaru.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID = "com.dravivio.kaliasiskaoffline.berbezakastaterbaru.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID = "com.dravivio.kaliasiskaoffline.berbezakastaterbaru.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  private static final String EXTRA_PREFIX = "com.dravivio.kaliasiskaoffline.berbezakastaterbaru.PlaylistManager.extra.";
  static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  /**
   * Private, so buildLoadIntent is the only code here that sets it. A LOAD intent without it uses
   * one day (86,400,000 ms) as the age limit.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

  private static final String PLAYLIST_MANAGER_PREFS = "com.dravivio.kaliasiskaoffline.berbezakastaterbaru.Audioplayer_1596303329_b2320f3e06.PlaylistManager";
  private static final String PLAYLIST_MANAGER_STATUS = "STATUS";

  public Audioplayer_1596303329_b2320f3e06_PlaylistManager() {
    super("Audioplayer_1596303329_b2320f3e06_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager
        .getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Cancel any in-progress operations
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isReading() || loader.isWriting())) {
        loader.cancelMode =
            Playlist.PlaylistStore.CancelMode.CANCELLED;
      }
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander
          .cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                86400000L);
        if (filename != null && !"".equals(filename)) {
          // The cancel test comes first, so a cancelled request reports CANCELLED_LOADING even
          // when a playlist was read and AudioService was already told of it. A null result
          // without a cancel sends NOT_LOADED.
          Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
          // Check whether loading or expanding was cancelled
          if (cancelled || (loader != null && loader.isCancelled()) ||
              (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (loadedPlaylist != null) {
            broadcastLoadedPlaylist(filename, loadedPlaylist);
          } else {
            broadcastFailedToLoadPlaylist(filename);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // EXPAND works on whatever currentPlaylist holds. With none, it fails with ERROR_EXPANDING
        // and no id.
        Playlist originalPlaylist = currentPlaylist;
        if (originalPlaylist != null) {
          Playlist newPlaylist = null;
          String playlistId = originalPlaylist.id;
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test, and savePlaylist then reports ERROR_SAVING instead
          // of writing. An empty filename turns saving off without any error.
          final boolean saveAfterExpand = !"".equals(filename)
              && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          // This flag is only checked before building starts. A cancel that arrives during
          // building is picked up below through expander.isCancelled().
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, originalPlaylist.id);
            return;
          } else {
            Resources resources = getResources();
            if (resources != null) {
              // The builder keeps the original id and title and copies description, author,
              // artwork and category, so only the tracks come from the four string-array resources
              // named by the extras.
              expander = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              expander.description = originalPlaylist.description;
              expander.author = originalPlaylist.author;
              expander.artwork = originalPlaylist.artwork;
              expander.category = originalPlaylist.category;
              newPlaylist =
                  expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
          // See if this has been cancelled while expanding or broadcast an error
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (newPlaylist != null) {
            // Order: status, then AudioService, then the broadcast (which replaces
            // currentPlaylist), then the optional save. Listeners therefore hear of the expansion
            // before a save status replaces EXPANDED.
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(newPlaylist);
            broadcastExpandedPlaylist(newPlaylist);
            // Automatically save the expanded playlist if desired
            if (saveAfterExpand) {
              savePlaylist(newPlaylist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // SAVE writes currentPlaylist as it stands. A null playlist or a null or empty filename
        // ends in ERROR_SAVING.
        Playlist playlistToSave = currentPlaylist;
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlistToSave, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand
      }
    }
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist playlist = null;
    loader = new Playlist.PlaylistStore();
    try {
      // The clock is read before the file, so the age is measured up to the start of the read.
      final long currentMillis = System.currentTimeMillis();
      loader.read(this, filename);
      // A cancelled read sets no status here; onHandleIntent turns it into CANCELLED_LOADING.
      if (!loader.isCancelled() && !loader.isFailed()) {
        final long ageMillis = currentMillis - loader.timestamp;
        // Example: with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old, the status is
        // STALE and null is returned. A future timestamp gives a negative age and is also stale,
        // unless maxAgeMillis is zero or less, which skips the test.
        if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
          playlist = loader.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // Only a fresh playlist reaches AudioService. currentPlaylist is set later, by
          // broadcastLoadedPlaylist.
          AudioService.onPlaylistLoaded(playlist);
        } else {
          setStatus(PlaylistStatus.STALE);
        }
      } else if (loader.isFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    } catch (FileNotFoundException e) {
      // A missing file is reported as NOT_FOUND, not ERROR_LOADING. This catch has to come before
      // the IOException catch, which would otherwise take it.
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    // Make sure there's something to save
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    setStatus(PlaylistStatus.SAVING);
    // Replaces loader with a store built for writing. onDestroy does not cancel it while status is
    // SAVING.
    loader = new Playlist.PlaylistStore(playlist);
    try {
      loader.write(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Check for a cancelation early
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      // onStartCommand runs on the main thread before the intent is queued, so this reaches a LOAD
      // or EXPAND already running on the worker thread. The CANCEL intent is still queued
      // afterwards and does nothing in onHandleIntent.
      cancelled = true;
      // Cancel any loading or expansion in progress
      if (loader != null) {
        loader.cancelMode = Playlist.PlaylistStore.CancelMode.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  private void broadcastLoadedPlaylist(String filename, Playlist playlist) {
    if (playlist != null) {
      final Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  private void broadcastPlaylistSaved(String filename) {
    final Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastFailedToLoadPlaylist(String filename) {
    final Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // EXTRA_STATUS tells receivers why no playlist came back: STALE, NOT_FOUND or ERROR_LOADING.
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastExpandedPlaylist(Playlist playlist) {
    if (playlist != null) {
      final Intent intent = new Intent();
      intent.setAction(ACTION_PLAYLIST_EXPANDED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      currentPlaylist = playlist;
      intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
      broadcastManager.sendBroadcast(intent);
    }
  }

  /**
   * Load errors pass the filename and expand errors pass the playlist id. Null values are left out
   * of the intent, and EXTRA_STATUS tells which step failed.
   */
  private void broadcastError(String filename, String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  private void saveStatusPref(String name, PlaylistStatus status) {
    SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(name, status.name());
        // commit() writes synchronously, so a readStatus call right after setStatus sees the new
        // value.
        editor.commit();
      }
    }
  }

  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatusPref(PLAYLIST_MANAGER_STATUS, status);
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    // These helpers read the stored preference, not the field, so they work without a service
    // instance.
    final PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    final PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS,
            Context.MODE_PRIVATE);
    // With no stored status yet, UNKNOWN is returned.
    if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS)) {
      status = PlaylistStatus.valueOf(prefs.getString(
              PLAYLIST_MANAGER_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  static Intent buildLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audioplayer_1596303329_b2320f3e06_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // Zero means the loaded playlist never counts as stale
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
}
