/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome as a local broadcast. Each step also writes a PlaylistStatus to
 * shared preferences, so other components can query progress through the static isLoading,
 * isExpanding and isSaving helpers. A loaded or expanded playlist goes into a static field, and
 * the expand and save actions read from that field, so they depend on an earlier successful load
 * or a call to setCurrentPlaylist. ACTION_CANCEL is handled in onStartCommand on the main thread,
 * where it flags the running loader or expander instead of waiting in the queue behind them.
 */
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

public class Audio317976_PlaylistManager extends IntentService {

	/**
	 * Common prefix for the action and broadcast names, exposed through getActionPrefix so
	 * receivers can build matching filters.
	 */
	private static final String ACTION_PREFIX = 
			"com.solnezo.Mp3.Ani.Carera.Offline.Audio317976.PlaylistManager.";
	
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_ERROR = 
			ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	public static final String EXTRA_FILENAME = 
			"com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = 
			"com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING= 
			"com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = 
			"com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = 
			"com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = 
			"com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = 
			"com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = 
			"com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.STATUS";
	
	/**
	 * Shared-preferences file holding the last status under PREF_STATUS, so the status outlives
	 * this service instance and readStatus can read it from any component.
	 */
	public static final String PREF_FILE = 
			"com.solnezo.Mp3.Ani.Carera.Offline.Audio317976.PlaylistManager";
	
	public static final String PREF_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; it
	 * is only ever set to true, never cleared, for the life of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist survives between service instances; load and expand replace it, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
	 * broadcast put its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because onStartCommand and onDestroy touch these from the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audio317976_PlaylistManager() {
		super("Audio317976_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is; without the extra,
	 * onHandleIntent would apply a one-day limit instead.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, 
				context, Audio317976_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	/**
	 * Returns a built playlist only when loading succeeds and the file is fresh enough; every
	 * other path returns null and leaves the reason in status. For example, with maxAgeMillisecs
	 * 86400000 and a timestamp two days before startTime, age is 172800000, which is over the
	 * limit, so the status becomes STALE and null is returned. A timestamp later than startTime
	 * gives a negative age, which is also STALE unless maxAgeMillisecs is 0 or less.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) {
			try {
				final long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled, unfailed load sets no status here; onHandleIntent sees the
				// cancelled loader and records CANCELLED_LOADING.
				if (!(loader.isCancelled() || loader.isFailed())) {
					final long age = startTime - loader.timestamp;
					
					if (maxAgeMillisecs <= 0L || 
							(age >= 0L && age <= maxAgeMillisecs)) {
						result = loader.buildPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.isFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that names no
	 * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(
				PREF_FILE, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(
					prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename is rejected with ERROR_SAVING and an error
	 * broadcast before any write. On success it sends BROADCAST_PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(final Playlist playlist, 
			final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		
		// Wrapping the playlist in a loader reuses its save logic; storing it in the field lets
		// onDestroy see it, and onDestroy leaves it alone while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
			
		} catch (final IOException ioex) {
			ioex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit writes synchronously, so readStatus in another component sees the new value as soon
	 * as this method returns.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences prefs = this.getSharedPreferences(
				PREF_FILE, Context.MODE_PRIVATE);
		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}			
		}		
	}
	
	/**
	 * The status extra comes from the status field, so callers set the failure status first, as
	 * every caller here does.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, 
					filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
					playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);					
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading; isSaving counts it as saving too, because an expand may end
	 * with a save.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// The broadcast manager is created here, before the first onHandleIntent, since every
		// result path sends through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish so the file write completes; in any other
		// state a running or pending loader is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no extra, the limit defaults to 86400000 ms, which is one day.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
						86400000L);
				
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				final Playlist playlist = loadPlaylist(filename, maxAge);
				
				// Cancellation is checked after loading returns, so a cancelled load ends with
				// CANCELLED_LOADING even if loadPlaylist already built a playlist.
				if (cancelled || (loader != null && loader.isCancelled()) ||
						(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);						
					return;
				}
				
				if (playlist != null) {
					if (playlist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast goes out, so a
						// receiver calling getCurrentPlaylist gets the new one.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, 
								filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
								playlist.id);
						broadcastManager.sendBroadcast(broadcastIntent);					
					}
				} else {
					// The status extra tells receivers why nothing was loaded, for example STALE
					// or NOT_FOUND.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, 
							filename);
					broadcastManager.sendBroadcast(broadcastIntent);					
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expanding works on the current static playlist; with none present, the outer
				// else reports ERROR_EXPANDING with no playlist id.
				final Playlist playlist = currentPlaylist;
				Playlist newPlaylist = null;
				
				if (playlist != null) {
					final String playlistId = playlist.id;
					// A missing resource-id extra gives 0, which getStringArray cannot resolve, so
					// it throws Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename with the flag set still gives true here, since "" does not
					// equal null; savePlaylist then rejects the null name with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();
						
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id,
									playlist.name);
							
							if (expander != null) {
								final String[] filesArray = 
										resources.getStringArray(filesResId);
								final String[] titlesArray = 
										resources.getStringArray(titlesResId);
								final String[] descriptionsArray = 
										resources.getStringArray(descriptionsResId);
								final String[] trackTypesArray = 
										resources.getStringArray(trackTypesResId);

								// Carries over the source, extras, details and options, so the
								// expanded playlist keeps the current one's metadata along with
								// the added tracks.
								expander.source = playlist.source;
								expander.extras = playlist.extras;
								expander.details = playlist.details;
								expander.options = playlist.options;
								newPlaylist = expander
										.addTracks(filesArray, 
												titlesArray,
												descriptionsArray,
												trackTypesArray)
												.build();
							}
						}				
					}
					
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					
					if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told about the new playlist before the static field is
						// replaced and the broadcast is sent.
						AudioService.onPlaylistExpanded(newPlaylist);
						
						if (newPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
									newPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);					
						}
						
						if (saveAfterExpanding) {
							// Saving overwrites the EXPANDED status with SAVING and then SAVED or
							// ERROR_SAVING.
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
				
				// If no playlist has been loaded or set, this is null, and savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread when each intent arrives, before it is queued, so a cancel reaches
	 * the loader and expander while they are still working. The super call still queues the CANCEL
	 * intent, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, 
			final int startId) {
		if (intent != null) {
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

}
