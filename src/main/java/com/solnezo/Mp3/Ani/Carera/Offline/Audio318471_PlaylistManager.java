package com.solnezo.Mp3.Ani.Carera.Offline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService that manages playlists.
 */
public class Audio318471_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX =
			"com.solnezo.Mp3.Ani.Carera.Offline.Audio318471.";
	private static final String EXTRA_PREFIX =
			"com.solnezo.Mp3.Ani.Carera.Offline.";
	/**
	 * An action sent by a client to request loading the playlist from its file.
	 * Include FILENAME as an extra.
	 */
	public static final String ACTION_LOAD =
			ACTION_PREFIX + "PlaylistManager.action.LOAD";
	/**
	 * An action sent by a client to request expanding the current playlist.
	 * Include FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID,
	 * TRACK_TYPES_RES_ID, FILENAME,
	 * and SAVE_AFTER_EXPANDING as extras.
	 */
	static final String ACTION_EXPAND =
			ACTION_PREFIX + "PlaylistManager.action.EXPAND";
	/**
	 * An action sent by a client to request saving the current playlist.
	 * Include FILENAME as an extra.
	 */
	static final String ACTION_SAVE =
			ACTION_PREFIX + "PlaylistManager.action.SAVE";
	/**
	 * An action sent by a client to request canceling
	 * a load or expand action.
	 */
	static final String ACTION_CANCEL =
			ACTION_PREFIX + "PlaylistManager.action.CANCEL";
	/**
	 * Intent extra: The playlist filename.
	 */
	public static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "PlaylistManager.extra.FILENAME";
	/**
	 * Intent extra: The ID of a playlist.
	 */
	static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Intent extra: The manager's status.
	 */
	static final String EXTRA_STATUS =
			EXTRA_PREFIX + "PlaylistManager.extra.STATUS";
	/**
	 * Intent extra: The maximum age in milliseconds after which
	 * a playlist stored in a file will be stale.
	 * The default maximum age is one day (86,400,000 milliseconds).
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Intent extra: The resource ID of an array of
	 * the files listed in a playlist.
	 */
	static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "PlaylistManager.extra.FILES_RES_ID";
	/**
	 * Intent extra: The resource ID of an array of
	 * the titles listed in a playlist.
	 */
	static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "PlaylistManager.extra.TITLES_RES_ID";
	/**
	 * Intent extra: The resource ID of an array of
	 * the descriptions listed in a playlist.
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Intent extra: The resource ID of an array of
	 * the track types listed in a playlist.
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Intent extra:
	 * With value true, save the playlist after it has been expanded,
	 * using the filename given in EXTRA_FILENAME.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Intent broadcast: A playlist was saved to a file.
	 */
	static final String INTENT_PLAYLIST_SAVED =
			ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * Intent broadcast: A playlist was loaded from a file.
	 */
	static final String INTENT_PLAYLIST_LOADED =
			ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Intent broadcast:
	 * A playlist was not loaded because its file is stale, missing or unreadable.
	 */
	static final String INTENT_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * Intent broadcast: A playlist was expanded.
	 */
	static final String INTENT_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Intent broadcast: An error occurred while loading, saving, or expanding.
	 */
	static final String INTENT_ERROR =
			ACTION_PREFIX + "PlaylistManager.broadcast.ERROR";
	/**
	 * SharedPreferences namespace.
	 */
	static final String PREFS_NAME = 
			"com.solnezo.Mp3.Ani.Carera.Offline.Audio318471.PlaylistManager";
	/**
	 * Key for the manager's status in the SharedPreferences.
	 */
	static final String PREFS_KEY_STATUS = "STATUS";
	/**
	 * Held in a volatile field because onStartCommand and onDestroy read it on the main thread
	 * while onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader worker;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set on the main thread by a CANCEL intent and never reset, so once set it makes every later
	 * load or expand in this instance end as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives each service instance and stays reachable through
	 * getCurrentPlaylist after the service stops.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Creates an Intent to load a playlist from a file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD,
				null, context, Audio318471_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of zero turns the staleness check in loadPlaylist off, so this intent
		// loads the file however old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Creates the service.
	 */
	public Audio318471_PlaylistManager() {
		super("Audio318471_PlaylistManager");
	}
	
	// Loads the playlist from a file and returns it,
	// or returns null if it is stale, missing or could not be loaded.
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		worker = new Playlist.PlaylistLoader();
		if (worker == null) {
			return null;
		}
		try {
			// The time is taken before the file is read, so a slow read does not count against the
			// playlist's age.
			long now = System.currentTimeMillis();
			worker.load(this, filename);
			if (worker.isCancelled()
					|| worker.isFailed()) {
				if (worker.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// Example: with a timestamp of 1,000 and now at 86,401,001, the age is 86,400,001 ms,
			// which is stale under the one-day default of 86,400,000. A negative age means the
			// timestamp lies in the future, and it is treated as stale too.
			long timeSinceLastLoad = now - worker.timestamp;
			if (maxAgeMillisecs > 0
					&& (timeSinceLastLoad < 0
					|| timeSinceLastLoad > maxAgeMillisecs)) {
				// Playlist was last loaded more than
				// maxAgeMillisecs ago or is in the future.
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// Builds and returns the playlist.
			playlist = worker.buildPlaylist(this);
			// The status is only set to FRESH after the playlist has been built. If buildPlaylist
			// throws an IOException, the status becomes ERROR_LOADING instead.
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
	 * Returns the playlist status.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME,
				android.content.Context.MODE_PRIVATE);
		if (prefs != null
				&& prefs.contains(PREFS_KEY_STATUS)) {
			// valueOf throws IllegalArgumentException when the stored name is not a constant of
			// PlaylistStatus.
			status = PlaylistStatus.valueOf(prefs.getString(
					PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Returns the action prefix for intent filters.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + "PlaylistManager.";
	}
	
	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	// Saves the playlist to a file.
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null
				|| filename == null
				|| "".equals(filename)) {
			// An empty or null filename, or a null playlist, is reported as a save error without
			// touching any file.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// This replaces the loader field, so onDestroy and a CANCEL request act on the saver from
		// then on, not on any earlier loader.
		worker = new Playlist.PlaylistLoader(playlist);
		if (worker == null) {
			return;
		}
		try {
			worker.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent intentBroadcast = new Intent();
			intentBroadcast.setAction(INTENT_PLAYLIST_SAVED);
			intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
			intentBroadcast.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intentBroadcast);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The status is written both to the field and to SharedPreferences. The static readers such as
	 * readStatus only see the stored copy.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				android.content.Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				// commit writes synchronously, so a status read right after this call on another
				// thread sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcasts an error message.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction(INTENT_ERROR);
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status must be set before this is called, because the broadcast carries the current
		// status name.
		intentBroadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intentBroadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intentBroadcast);
	}
	
	/**
	 * Returns the current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns true if a playlist is expanding,
	 * even though it might not have expanded yet.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if a playlist is loading,
	 * even though it might not have loaded yet.
	 * Also returns true if a playlist is expanding.
	 */
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// An expand counts as loading because it replaces the current playlist.
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if a playlist is saving,
	 * even though it might not have saved yet.
	 * Also returns true if a playlist is expanding.
	 */
	static boolean isSaving(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		// An expand counts as saving because it may save once it finishes.
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts go to this app only.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A worker that is saving is not cancelled here, so that a partly written file is not left
		// behind.
		if (status != PlaylistStatus.SAVING
				&& worker != null
				&& (worker.isRunning()
				|| worker.isPending())) {
			// Cancels a load in progress; a save is left to complete.
			worker.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null
				&& (expander.isRunning()
				|| expander.isPending())) {
			// Cancels expanding in progress.
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Handles a queued Intent on the worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the extras are checked, so isLoading reports true while the
			// request is being validated.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The default maximum age is one day.
			final long maxAgeMillisecs =
					intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
							86400000L);
			if (filename == null
					|| "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// The cancel check runs after loadPlaylist returns, so a cancelled load broadcasts an
			// error and never a not-loaded result.
			if (cancelled
					|| (worker != null
					&& worker.isCancelled())
					|| (expander != null
					&& expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(INTENT_PLAYLIST_LOADED);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					intentBroadcast.putExtra(EXTRA_FILENAME, filename);
					intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(intentBroadcast);
				}
			} else {
				Intent intentBroadcast = new Intent();
				intentBroadcast.setAction(INTENT_PLAYLIST_NOT_LOADED);
				intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The status here is STALE, NOT_FOUND or ERROR_LOADING, as set inside
				// loadPlaylist.
				intentBroadcast.putExtra(EXTRA_STATUS, status.name());
				intentBroadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intentBroadcast);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlistNew = null;
			final Playlist playlist = currentPlaylist;
			String playlistId = null;
			if (playlist != null) {
				playlistId = playlist.id;
			}
			// A resource ID of 0 means the extra was missing, and getStringArray throws
			// Resources.NotFoundException for it.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename still passes this test. savePlaylist then rejects it and broadcasts
			// a save error.
			boolean saveAfterExpanding =
					!"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else {
				Resources res = getResources();
				if (res != null) {
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] types = res.getStringArray(typesResId);
						// The expanded playlist takes its source, extras, details and options from
						// the current playlist, so only the track arrays change.
						expander.source = playlist.source;
						expander.extras = playlist.extras;
						expander.details = playlist.details;
						expander.options = playlist.options;
						playlistNew = expander.addTracks(files, titles, descriptions, types).build();
					}
				}
			}
			// A cancel request that arrived during the expand wins over its result, and
			// currentPlaylist keeps the old playlist.
			if (expander != null
					&& expander.isCancelled()) {
				// The expanding of the playlist has been cancelled.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			} else if (playlistNew != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlistNew);
				if (playlistNew != null) {
					Intent intentBroadcast = new Intent();
					intentBroadcast.setAction(INTENT_PLAYLIST_EXPANDED);
					intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlistNew;
					intentBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistNew.id);
					broadcaster.sendBroadcast(intentBroadcast);
				}
				if (saveAfterExpanding) {
					// This runs only after the EXPANDED broadcast, so listeners learn of the new
					// playlist before it is saved.
					savePlaylist(playlistNew, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread, so the cancel takes effect at once instead of
		// waiting behind queued intents.
		if (intent != null &&
				ACTION_CANCEL.equals(intent.getAction())) {
			// Cancels loading and expanding, then stops the service.
			cancelled = true;
			if (worker != null) {
				worker.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf ends the service after the current intent finishes, and any intents still
			// queued are dropped.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
