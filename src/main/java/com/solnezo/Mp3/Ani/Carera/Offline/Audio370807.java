/*
 * Runs one audio playlist screen. It builds or loads the track list, shows it in a RecyclerView,
 * and turns button, seek and menu actions into intents for a bound AudioService. The service
 * reports back through local broadcasts, which AudioServiceReceiver turns into seek bar, title and
 * play/pause updates. Loading, expanding and saving the playlist are handed to
 * Audio370807_PlaylistManager, whose result broadcasts replace the shared playlist field in
 * PlaylistManagerReceiver. The service binding and the three receivers are set up in onStart and
 * released in onStop, so most paths check audioService and playlist for null first.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the control buttons and as the adapter's track click and track
 * menu listener. Row taps therefore arrive in onTrackClicked, and long presses arrive in
 * onCreateTrackMenu.
 */
public class Audio370807 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.TrackClickListener,
		PlaylistAdapter.TrackMenuListener
{
	/**
	 * Ids for the managed-dialog API. DIALOG_GETTING_INFO is an indeterminate spinner shown while
	 * metadata loads; it is removed and replaced by DIALOG_TRACK_INFO once the data arrives.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_INFO = 3;

	/**
	 * Context menu group ids. Each menu item is added with the track position as its item id, so
	 * onContextItemSelected takes the action from the group id and the track from the item id.
	 */
	private static final int CONTEXT_MENU_SET_AS_RINGTONE_GROUP_ID = 1;
	private static final int CONTEXT_MENU_SET_AS_NOTIFICATION_GROUP_ID = 2;
	private static final int CONTEXT_MENU_SET_AS_ALARM_GROUP_ID = 3;
	private static final int CONTEXT_MENU_SHARE_GROUP_ID = 4;
	private static final int CONTEXT_MENU_TRACK_INFO_GROUP_ID = 6;
	private static final int CONTEXT_MENU_LIBRARY_DOWNLOAD_GROUP_ID = 11;
	private static final int CONTEXT_MENU_LIBRARY_CACHE_GROUP_ID = 12;
	private static final int CONTEXT_MENU_LIBRARY_CANCEL_GROUP_ID = 13;
	private static final int CONTEXT_MENU_PLAY_NOW_GROUP_ID = 14;
	private static final int CONTEXT_MENU_PLAY_NOW_BUTTON_GROUP_ID = 15;
	private static final int CONTEXT_MENU_LIBRARY_PAUSE_GROUP_ID = 16;
	private static final int CONTEXT_MENU_LIBRARY_STOP_GROUP_ID = 17;
	private static final int CONTEXT_MENU_LIBRARY_RESET_GROUP_ID = 18;
	private static final int CONTEXT_MENU_LIBRARY_DELETE_GROUP_ID = 19;

	private static boolean enabled = true;
	/**
	 * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
	 * can be navigated to.
	 */
	private static AndromoActivity.ParentChecker parentChecker =
		new AndromoActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	private Dialog trackInfoDialog;
	/**
	 * Contents of the track-info dialog. They are kept in fields so that onPrepareDialog can
	 * rebuild the views from them, and onSaveInstanceState can carry them and the scroll offset
	 * across a recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched and the task that fetches it. Every loader listener
	 * checks that pendingTask is non-null before acting, so clearing it (on cancel, error or
	 * destroy) makes late answers be ignored.
	 */
	AudioItem pendingItem;
	LoaderTask pendingTask;
	/**
	 * The last stream description a live-stream load returned. It is written from loader callbacks
	 * and read when the dialog is prepared; volatile makes each write visible across threads.
	 * hasNewHtml compares a stream URI against it to decide whether to fetch again.
	 */
	volatile String lastHtml;
	/**
	 * True when the track resources must be expanded by the playlist manager. In that case the
	 * list comes from the saved JSON file or from an expand run, not from the resource arrays
	 * directly; the flag is saved and restored with the instance state.
	 */
	private boolean playlistExpandable;
	private boolean autoPlayPending;
	private boolean retainingConfig;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshItem;
	/**
	 * refreshSpinning records that a spinner was asked for before the menu existed. needRefresh
	 * decides whether the refresh action stays in the menu at all; onCreate sets it for expandable
	 * playlists.
	 */
	private boolean refreshSpinning;
	private boolean needRefresh;
	boolean showingTrackInfo;
	/**
	 * The playlist this screen shows. When the service already holds the same playlist, this field
	 * is replaced by the service's object so that index and state changes reach both sides.
	 */
	private Playlist playlist;
	private AudioCacheListener mediaTask;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 until onCreate resolves it. It is then passed to LabelResolver to build the fallback
	 * share text when no track can be described.
	 */
	int listColor = -1;
	/**
	 * State of the permission flow: the pending action code (1 ringtone, 2 notification, 3 alarm)
	 * and the track index, or -1 when no flow is running. Both values outlive the system
	 * permission dialog or settings screen and are consumed in onRequestPermissionsResult or
	 * onActivityResult.
	 */
	private int pendingRequest = -1;
	private int pendingPermission = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	/**
	 * Icon tints, replaced by applyToolbarTheme once the toolbar theme or swatch is known. The
	 * default color marks controls that are on, and the accent color marks controls that are off.
	 */
	private int defaultIconColor = 0xdfffffff;
	private int accentIconColor = 0xdfffffff;

	/**
	 * bindRequested stops a second bindService call between the request and onServiceConnected.
	 * onStop unbinds when either flag is set and then clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Gates for the context menu actions. A disabled action is neither offered in
	 * onCreateTrackMenu nor acted on in onContextItemSelected.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	private boolean blinkVisible = false;
	/**
	 * Created together with the activity, so runnables posted to it run on the UI thread. Loader
	 * callbacks use it to change dialogs.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none. It is consumed
	 * by onServiceConnected or refreshList, whichever first runs with both a playlist and a
	 * service present, and is then reset to -1.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playbackConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className,
				IBinder service)
			{
				// The service is read from the binder's serviceRef and may come back null, which
				// the later checks allow for; updatePlaybackUi runs first so the controls reflect
				// the new connection.
				audioService = (AudioService)((ServiceBinder)service)
					.serviceRef.get();
				serviceBound = true;
				updatePlaybackUi();
				if (audioService != null
					&& isPlaylistActive()
					&& audioService.getState() ==
					AudioService.PlaybackState.Paused)
				{
					// A paused active playlist makes the current-time label blink, the same visual
					// cue the Paused broadcast starts.
					if (blinker != null)
						blinker.start();
				}
				// Reconciles the two playlists. If the service has no tracks, it receives this
				// screen's list. If it already holds the same playlist, this screen adopts the
				// service's object so both share one current index and playback state, and the
				// adapter is pointed at it.
				if (playlist != null && audioService != null)
				{
					Playlist p = audioService.getPlaylist();
					if (p == null || p.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
					}
					else
					{
						if (playlist.isSamePlaylist(p))
						{
							playlist = p;
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							PlaylistAdapter adapter =
								(PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null)
								adapter.setPlaylist(p);
						}
					}
					// A pending auto-play request is honored only here, once the service exists;
					// playTrack needs audioService to be non-null.
					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending)
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}
				// Icons take the modes from preferences, so they match the user's last choice even
				// when the service's playlist carries other values.
				updateShuffleIcon(getShuffleMode());
				updateRepeatIcon(getRepeatMode());
			}

			@Override
			public void onServiceDisconnected(ComponentName className)
			{
				// Only the flag is cleared; audioService keeps its last reference until onDestroy
				// nulls it.
				serviceBound = false;
			}
		};

	private ServiceConnection cacheConnection = new ServiceConnection()
		{
			@Override
			public void onServiceConnected(ComponentName className,
				IBinder service)
			{
				// On connection, the cache service is switched to the shared cache data file, and
				// mergeAndDelete is called with this screen's own cache file name.
				audioCacheService = (AudioCacheService)((ServiceBinder)service)
					.serviceRef.get();
				cacheBound = true;
				audioCacheService.changeCurrent("audio_cache.dat");
				audioCacheService.mergeAndDelete("Audio370807_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName className)
			{
				cacheBound = false;
				// mediaTask depends on the cache service, so it is dropped together with the
				// connection.
				mediaTask = null;
			}
		};

	/**
	 * Each run flips the current-time label between visible and invisible, which gives the blink
	 * while paused. stopBlinking stops the helper and forces the label visible, so the label is
	 * never left hidden.
	 */
	private BlinkHelper blinker = new BlinkHelper(
	new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility((blinkVisible
					? android.view.View.VISIBLE
					: android.view.View.INVISIBLE));
				blinkVisible = !blinkVisible;
			}
		}
	}
	);

	/**
	 * Reads the service position into the seek bar and the time label, then reschedules itself
	 * after 1000 ms only while the service is playing. The chain ends once playback stops or
	 * onStop nulls seekBar. A position of -1 still goes to setProgress, but the label shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable()
		{
			@Override
			public void run()
			{
				AudioService audioService = Audio370807.this.audioService;
				if (audioService == null)
					return;

				SeekBar seekBar = Audio370807.this.seekBar;
				if (seekBar != null)
				{
					int progress = audioService.getPosition();
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormat.format(progress));
					}
					else
					{
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying())
					{
						// Repeat once per second.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		};

	/**
	 * Builds share text from the item's metadata. For example, title "Song", empty album, artist
	 * "Band" and year "1999" give "Song (Band, 1999)". A shareable URI is appended after a space.
	 * Without a title, the URI alone is used. The result is wrapped in the listening_to string.
	 */
	private String describeTrack(AudioItem audioItem)
	{
		String trackMsg = "";
		String trackInfo = "";

		if (audioItem != null)
		{
			// Get track title
			String trackTitle = audioItem.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				// Include any other metadata in parens
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				// The first present field opens the parentheses, and each later one is prefixed
				// with ", ". This avoids a leading separator when album or artist is missing.
				if (haveAlbum || haveArtist || haveYear)
				{
					String separator = ", ";
					String metadata = trackTitle + " (";
					if (haveAlbum)
					{
						metadata += album;
						if (haveArtist)
							metadata += separator + artist;
						if (haveYear)
							metadata += separator + year;
					}
					else if (haveArtist)
					{
						metadata += artist;
						if (haveYear)
							metadata += separator + year;
					}
					else
					{
						metadata += year;
					}
					metadata += ")";
					trackInfo = metadata;
				}
				else
				{
					trackInfo = trackTitle;
				}

				// Include the link if available
				if (audioItem.hasShareableUri())
				{
					if (trackInfo.length() > 0)
						trackInfo += " ";
					trackInfo += audioItem.uri;
				}
			}
			else
			{
				// Use the file URL instead
				String s = audioItem.uri;
				if (s != null && s.length() > 0)
					trackInfo = audioItem.uri;
			}
		}
		String msg = getString(R.string.listening_to, trackInfo);
		trackMsg += msg;
		return trackMsg;
	}

	/**
	 * Entry point after the settings check. It first records the action and track in the pending
	 * fields. If storage permission is missing, it either shows a rationale dialog or asks at
	 * once; the grant then comes back through onRequestPermissionsResult. If permission is already
	 * held, it dispatches setAsSound directly and clears the pending state.
	 */
	private void ensureStoragePermission(int requestCode, int trackIndex)
	{
		pendingRequest = requestCode;
		pendingPermission = trackIndex;
		if (ContextCompat.checkSelfPermission(this,
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(
				this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String rationaleMsg = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener clickListener =
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									// Requests with pendingRequest, the code stored when the
									// dialog was shown, so the answer reaches the matching case in
									// onRequestPermissionsResult.
									ActivityCompat.requestPermissions(
										Audio370807.this, new String[]{
											android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequest);
									break;
									
								// Negative and any other button abandon the flow;
								// showConfirmDialog sends both buttons to this one listener.
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequest = -1;
									pendingPermission = -1;
									break;
							}
						}
					};
				DialogInterface.OnCancelListener cancelListener =
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequest = -1;
							pendingPermission = -1;
						}
					};
				showConfirmDialog(rationaleMsg, clickListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else
		{
			// Codes 1, 2 and 3 match the ringtone, notification and alarm menu actions, and each
			// maps to its RingtoneManager type.
			switch (pendingRequest)
			{
				case 1:		// Ringtone
					setAsSound(pendingPermission, RingtoneManager.TYPE_RINGTONE);
					break;
					
				case 2:		// Notification
					setAsSound(pendingPermission, RingtoneManager.TYPE_NOTIFICATION);
					break;
					
				case 3:		// Alarm
					setAsSound(pendingPermission, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequest = -1;
			pendingPermission = -1;
		}
	}

	/**
	 * Asks the playlist manager service to read the saved JSON playlist, no older than
	 * maxAgeMsecs. The answer arrives later in PlaylistManagerReceiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED; the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMsecs)
	{
		Intent loadIntent =
			new Intent("com.solnezo.Mp3.Ani.Carera.Offline.Audio370807.PlaylistManager.action.LOAD",
				null, this, Audio370807_PlaylistManager.class);
		loadIntent.putExtra(
			"com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.FILENAME",
			"Audio370807_playlist.json");
		loadIntent.putExtra(
			"com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMsecs);
		startService(loadIntent);
	}

	/**
	 * Fills the dialog fields for a live stream. Artist, album and year are always blanked, so
	 * only the title, the stream status text and the description sections show.
	 */
	private void fillStreamTrackInfo(AudioItem item, IcecastMetadata metadata)
	{
		String metadataMsg;
		// The check against IcecastMetadata.empty() compares object identity, so only that exact
		// shared instance counts as no metadata.
		if (metadata != null && metadata != IcecastMetadata.empty())
		{
			String separator =
				System.getProperty("line.separator");
			// With a stream title, the item title and the stream title are joined by two line
			// separators; for example, "Radio" and "Song" become "Radio", a blank line, then
			// "Song".
			trackInfoTitle = (metadata.getStreamTitle().length() > 0
				? item.title + separator + separator + metadata.getStreamTitle()
				: item.title);
			// Builds one line each for online status, current/unique listeners, peak, maximum and
			// bitrate, joined by line separators.
			metadataMsg = getString((metadata.online != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)) + separator +
				getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners) + separator +
				getString(R.string.metadata_peak_listeners,
					metadata.peakListeners) + separator +
				getString(R.string.metadata_max_listeners,
					metadata.maxListeners) + separator +
				getString(R.string.metadata_bitrate, metadata.bitrate);
		}
		else
		{
			trackInfoTitle = item.title;
			metadataMsg = "";
		}
		trackInfoShoutcast = metadataMsg;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void resetTrackInfo()
	{
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
	}

	/** Pushes the track-info fields into the dialog's views, as preparing dialog 2 does. */
	void fillTrackInfoViews()
	{
		if (trackInfoDialog != null)
			onPrepareDialog(DIALOG_TRACK_INFO, trackInfoDialog);
	}

	/** New track info opens at the top of the dialog. */
	void updateTrackInfoDialog()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Shows the info of a live stream whose URL served a playlist.
	 */
	void showTrackInfo(AudioItem item, Playlist playlist)
	{
		pendingTask = null;
		pendingItem = null;
		handler.post(PlaylistInfo.answer(playlist, new TrackInfoErrorTask(this), new FallbackTrackInfoTask(this, item),
			new PlaylistInfoCallback(this, item)));
	}

	private void showTrackInfo(final AudioItem item,
		final IcecastMetadata metadata)
	{
		pendingTask = null;
		pendingItem = null;
		if (handler != null)
		{
			// Posted so that the dialog change runs on the UI thread. showingTrackInfo must be set
			// before showDialog, because onPrepareDialog fills the views only while that flag is
			// true.
			handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_INFO);
						fillStreamTrackInfo(item, metadata);
						// A new track's info opens scrolled to the top, not at the offset left by
						// the previous one.
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						hasNewHtml(item.uri);
					}
				});
		}
	}

	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton =
			(ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			// SEQUENTIAL tints the icon with the accent (off) color and SHUFFLE with the default
			// (on) color. Only the SEQUENTIAL and default branches reset the drawable.
			switch (shuffleMode)
			{
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentIconColor,
						PorterDuff.Mode.SRC_IN);
					break;
					
				case SHUFFLE:
					shuffleButton.setColorFilter(defaultIconColor,
						PorterDuff.Mode.SRC_IN);
					break;
					
				default:
					shuffleButton.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(accentIconColor,
						PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to both the screen's playlist and the service's playlist, updates the icon,
	 * persists the mode under PLAYLIST_MODE and shows the optional toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
		String toastMsg)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist p =(audioService != null ? audioService.getPlaylist() : null);
		if (p != null)
		{
			p.shuffleMode = shuffleMode;
			// When both fields hold one object, or lists already in the same order, hasSameOrder
			// is true and the list is not shuffled a second time. This keeps the service's order
			// equal to the order on screen.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
			&& (playlist != null ? !p.hasSameOrder(playlist) : true))
				p.shuffle();
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode read right after sees the new
				// value.
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton =
			(ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			// OFF uses the accent tint and the plain repeat icon; ONE_TRACK uses the repeat-one
			// icon with the default tint; ALL_TRACKS ends with the plain icon and the default
			// tint.
			switch (repeatMode)
			{
				case OFF:
					repeatButton.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(accentIconColor,
						PorterDuff.Mode.SRC_IN);
					break;
					
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(defaultIconColor,
						PorterDuff.Mode.SRC_IN);
					break;
					
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(defaultIconColor,
						PorterDuff.Mode.SRC_IN);
					break;
					
				default:
					repeatButton.setImageDrawable(getResources().
						getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(accentIconColor,
						PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The service gets the mode first, because it drives playback. The local playlist, icon and
	 * REPEAT_MODE preference follow, and the toast is shown only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * Routes both buttons to the one click listener, which tells them apart by the button
	 * constant. Back or a tap outside the dialog reaches the cancel listener instead.
	 */
	private void showConfirmDialog(String msg,
		DialogInterface.OnClickListener okListener,
		DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(msg)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	/**
	 * Exactly one of play and pause is left visible. Pause shows only when show is true and the
	 * service is playing this screen's playlist; otherwise play shows.
	 */
	private void updatePlayPauseButtons(boolean show)
	{
		boolean showPause = (show && isPlaylistActive());
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(android.view.View.GONE);
			else
				playButton.setVisibility(android.view.View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(android.view.View.VISIBLE);
			else
				pauseButton.setVisibility(android.view.View.GONE);
		}
	}

	/**
	 * False while the cache service is not connected or the name is empty; otherwise checks the
	 * file at the service's cache path on disk.
	 */
	private boolean isCachedFilePresent(String filename)
	{
		return (audioCacheService != null
			&& filename != null
			&& filename.length() > 0
			&& new File(audioCacheService.getCachePath(filename)).exists());
	}

	/**
	 * True for any non-null string that differs from lastHtml; while lastHtml is null, every
	 * non-null string counts as new.
	 */
	private boolean hasNewHtml(String html)
	{
		return (html != null && !html.equals(lastHtml));
	}

	/**
	 * Shown when the system write-settings permission is missing. OK opens the settings screen,
	 * and its result returns in onActivityResult with code 50, which resumes the flow through
	 * ensureStoragePermission.
	 */
	private void requestSettingsPermission(final int requestCode,
		final int trackIndex)
	{
		pendingRequest = requestCode;
		pendingPermission = trackIndex;

		String rationaleMsg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener clickListener =
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent =
								new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							// The package: URI scopes the system settings screen to this
							// application.
							intent.setData(Uri.parse("package:com.solnezo.Mp3.Ani.Carera.Offline"));
							startActivityForResult(intent, 50);
							break;
							
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequest = -1;
							pendingPermission = -1;
							break;
					}
				}
			};
		DialogInterface.OnCancelListener cancelListener =
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequest = -1;
					pendingPermission = -1;
				}
			};
		showConfirmDialog(rationaleMsg, clickListener, cancelListener);
	}

	/**
	 * Hands a freshly loaded playlist to the service without losing the playback position. If the
	 * service holds a different playlist that is not the same as the new one, the method returns
	 * and leaves the service untouched. Otherwise the service's current track is found in the new
	 * list and made current, the service's playback state is copied across, and the new list
	 * replaces the service's one.
	 */
	private void updateFromService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist current = audioService.getPlaylist();
			if (current != null)
			{
				Playlist.checkState();
				if (!current.matches(playlist))
				{
					if (!current.isSamePlaylist(newPlaylist))
						return;
					int index = current.getCurrentIndex();
					// If the service playlist's own current index is missing or points at an item
					// other than the one playing, the playing item is found in the new list by
					// identity first and by URI second; -1 means it was not found.
					if (index == -1
					|| !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem item = audioService.getCurrentItem();
						if (item != null)
						{
							index = newPlaylist.indexOf(item);
							if (index == -1)
								index = newPlaylist.indexOfUri(item.uri);
						}
						else
						{
							index = -1;
						}
					}
					// An index that is not valid in the new list is skipped, so the new list keeps
					// its own current index.
					if (newPlaylist.isValidIndex(index))
						newPlaylist.setCurrentIndex(index);
				}
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Reuses one Toast object, so a quick second message replaces the text on screen instead of
	 * queuing another toast.
	 */
	private void showToast(String msg)
	{
		if (msg != null && msg.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(msg);
				toast.show();
			}
		}
	}

	/**
	 * Applies the specified color for icons placed directly on the toolbar
	 * color, and an appropriate accent color.
	 * @param textColor icon color, or -1 to take it from the toolbar theme
	 */
	private void applyToolbarTheme(int textColor)
	{
		if (textColor == -1)
		{
			int toolbarTextTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTextTheme != 0)
			{
				textColor = ThemeUtils.getActiveColor(ThemeUtils.wrapTheme(this,
					toolbarTextTheme));
				defaultIconColor = textColor;
			}
		}
		else
		{
			defaultIconColor = textColor;
		}
		// The accent color starts equal to the default and is then derived as the inactive variant
		// whenever the toolbar theme attribute resolves. Play, pause, prev, next and the time
		// labels get the default tint; shuffle and repeat get the accent.
		accentIconColor = defaultIconColor;
		int toolbarTextTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTextTheme != 0)
		{
			accentIconColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this,
				toolbarTextTheme), defaultIconColor);
		}
		ImageView icon;
		icon =(ImageView)findViewById(R.id.play);
		if (icon != null)
			icon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		icon =(ImageView)findViewById(R.id.pause);
		if (icon != null)
			icon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		TextView text =(TextView)findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(defaultIconColor);
		text =(TextView)findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(defaultIconColor);
		icon =(ImageView)findViewById(R.id.prev);
		if (icon != null)
			icon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		icon =(ImageView)findViewById(R.id.next);
		if (icon != null)
			icon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
		icon =(ImageView)findViewById(R.id.indicator_shuffle);
		if (icon != null)
			icon.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		icon =(ImageView)findViewById(R.id.indicator_repeat);
		if (icon != null)
			icon.setColorFilter(accentIconColor, PorterDuff.Mode.SRC_IN);
		text =(TextView)findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(defaultIconColor);
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, a valid item, not a live
	 * stream, and telephony for ringtones. Each failed check shows its own toast. On success,
	 * SetRingtoneService is started with the item, the playlist folder and the sound type, and its
	 * answer comes back to SetRingtoneReceiver.
	 */
	private void setAsSound(int position, int soundKind)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			AudioItem item = null;
			if (playlist != null)
			{
				item = (playlist.isValidIndex(position) ?
					playlist.getItem(position) : null);
				if (item != null)
				{
					if (!(item.type.isLiveStream()))
					{
						// Notification and alarm sounds pass without a phone radio; only ringtones
						// need one.
						if (hasTelephony()
						|| soundKind != RingtoneManager.TYPE_RINGTONE)
						{
							Intent ringtoneIntent =
								new Intent(this, SetRingtoneService.class);
							ringtoneIntent.putExtra(
								"com.solnezo.Mp3.Ani.Carera.Offline.SetRingtoneService.AUDIO_ITEM",
								item);
							ringtoneIntent.putExtra(
								"com.solnezo.Mp3.Ani.Carera.Offline.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
							ringtoneIntent.putExtra(
								"com.solnezo.Mp3.Ani.Carera.Offline.SetRingtoneService.RINGTONE_TYPE",
								soundKind);
							startService(ringtoneIntent);
						}
						else	// !hasTelephony() && soundKind == RingtoneManager.TYPE_RINGTONE
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
					}
					else	// live stream
					{
						Toast.makeText(this,
							getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(soundKind)), Toast.LENGTH_LONG).show();
					}
				}
				else	// item == null
				{
					Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else	// playlist == null
			{
				Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else	// state != MEDIA_MOUNTED
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(soundKind)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String s)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(s);
	}

	/**
	 * Makes the position current, passes the playlist to the service and starts it with the play
	 * action and TRACK_INDEX. The item is taken from the adapter, so refreshList must have
	 * installed an adapter first. With no item or no service, nothing plays.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		PlaylistAdapter adapter =(PlaylistAdapter)recyclerView.getAdapter();
		AudioItem item = (adapter != null ? adapter.getItem(position) : null);
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			Intent intent =
				new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.TRACK_INDEX", position);
			// Start and bind to the service
			startService(intent);

			// trackTitleView is cleared so that setTrackTitle looks up the view again and
			// updatePlaybackUi sees no title, which lets the new track's now-playing text replace
			// the old one.
			trackTitleView = null;
			// If not bound yet, binding with the same intent lets onServiceConnected refresh the
			// controls; if already bound, the controls are refreshed at once.
			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updatePlaybackUi();
		}
	}

	private void setCurrentTimeText(String s)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(s);
	}

	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Name used inside the error toasts. Only the three RingtoneManager types map to a name; any
	 * other value throws IllegalArgumentException, and the callers here pass only those three.
	 */
	private String getSoundTypeName(int soundKind)
	{
		String name;
		switch (soundKind)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;

			default:
				throw new IllegalArgumentException(
					"Invalid type: " + soundKind);
		}
		return name;
	}

	/**
	 * statusText remembers the shown title even when the view is missing. updatePlaybackUi and the
	 * receivers compare it with no_track, and it is saved across recreation.
	 */
	private void setTrackTitle(String s)
	{
		statusText = s;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(s);
	}

	/**
	 * Builds an empty playlist shell with path, source, modes and owner class, and stores it as
	 * the manager's current playlist. It then sends EXPAND with the resource array ids, asking the
	 * manager to save afterwards. The spinner keeps turning until PLAYLIST_EXPANDED or an
	 * ERROR_EXPANDING broadcast stops it.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent =
			new Intent("com.solnezo.Mp3.Ani.Carera.Offline.Audio370807.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio370807_PlaylistManager.class);
		Playlist.PlaylistBuilder plBuilder =
			new Playlist.PlaylistBuilder(this);
		plBuilder.path = "Audio370807/playlist_799306_633959_370807";
		plBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		plBuilder.shuffleMode = getShuffleMode();
		plBuilder.repeatMode = getRepeatMode();
		plBuilder.ownerClassName = getClass().getName();
		Audio370807_PlaylistManager.setCurrentPlaylist(plBuilder.build());
		expandIntent.putExtra(
			"com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio370807_track_files);
		expandIntent.putExtra(
			"com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio370807_track_titles);
		expandIntent.putExtra(
			"com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio370807_track_descriptions);
		expandIntent.putExtra(
			"com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio370807_track_types);
		expandIntent.putExtra(
			"com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.FILENAME",
			"Audio370807_playlist.json");
		expandIntent.putExtra(
			"com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Creates the adapter on first use, or gives the existing one the current playlist, then
	 * scrolls to the row saved by savePlaybackState. Auto-play follows only when both playlist and
	 * service exist.
	 */
	private void refreshList()
	{
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, R.layout.audio_list_row_audio370807));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}
		// getPreferences is this activity's private file, separate from the named file that
		// getAppPrefs returns for the modes.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		int lastListItem;
		if (prefs != null)
		{
			lastListItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(lastListItem);
		}

		if (playlist != null && audioService != null)
		{
			// A requested track plays only if the service is stopped, or is paused on another
			// playlist; a paused session of this same playlist is left alone. The request is
			// cleared either way.
			if (autoPlayTrack >= 0)
			{
				boolean playlistIsActive =
					playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused()
						&& !playlistIsActive))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else
			{
				if (!autoPlayPending)
					return;
				boolean playlistIsActive =
					playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped()
					|| (audioService.isPaused()
						&& !playlistIsActive))
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	private SharedPreferences getAppPrefs()
	{
		return getSharedPreferences(
			"com.solnezo.Mp3.Ani.Carera.Offline.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved preference wins and defaults to OFF when absent. The playlist, service and OFF
	 * fallbacks apply only when no preferences object is returned.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			String s = prefs.getString("REPEAT_MODE",
				Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(s);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
				repeatMode = playlist.repeatMode;
			else if (audioService != null)
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, for shuffle: the preference first, defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getAppPrefs();
		if (prefs != null)
		{
			String s = prefs.getString("PLAYLIST_MODE",
				Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(s);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, with NO_POSITION turned into 0, plus the playback state
	 * and current index. This happens only when a layout manager exists, which is after onCreate.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)	// -1
				listIndex = 0;
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null)
				{
					prefsEditor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						prefsEditor.putString("playerState",
							playlist.playbackState.name());
						prefsEditor.putInt("currentTrack",
							playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * True only when the service exists and holds the same playlist as this screen. The receivers
	 * and controls use it to decide whether service state belongs to this screen.
	 */
	private boolean isPlaylistActive()
	{
		return (audioService != null
			&& playlist != null
			&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Before Android M there is no runtime write-settings check, so writing counts as allowed.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			canWrite = Settings.System.canWrite(this);
		else
			canWrite = true;
		return canWrite;
	}

	/**
	 * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
	 * blocks ringtones.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager telephonyManager =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * If the refresh menu item is not created yet, only refreshSpinning is set;
	 * onCreateOptionsMenu starts the animation once the item exists.
	 */
	private void startRefreshAnimation()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
		else
		{
			refreshSpinning = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshItem != null)
			MenuItemCompat.collapseActionView(refreshItem);
		refreshSpinning = false;
	}

	/**
	 * Looks up the seek bar on every call, because onStop nulls it. For the active playlist, it
	 * sets the range, the position, the time labels and the title from the service, and starts the
	 * one-second progress polling while playing. Otherwise it resets the controls to the no-track
	 * state.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlaylistActive())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's now-playing text replaces the title only when none was shown
					// yet or the title still reads no_track, so an error message or a receiver-set
					// title is kept.
					if (trackTitleView == null
					|| statusText == null
					|| statusText.equals(
						getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int progress = audioService.getPosition();
					String progressStr;
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						progressStr = TimeFormat.format(progress);
					}
					else
					{
						seekBar.setProgress(0);
						progressStr = "0:00";
					}
					setCurrentTimeText(progressStr);
					int duration = audioService.getDuration();
					String durationStr;
					if (duration != -1)
					{
						durationStr = TimeFormat.format(duration);
					}
					else
					{
						durationStr = "0:00";
					}
					setTotalTimeText(durationStr);
					if (audioService.isPlaying())
					{
						// Repeat once per second.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// Only user drags seek, and only while this playlist is active. The time label
				// follows the drag in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
					{
						@Override
						public void onProgressChanged(SeekBar s,
							int progress, boolean fromUser)
						{
							if (fromUser && audioService != null)
							{
								if (isPlaylistActive())
									audioService.seekTo(progress);
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar s)
						{
						}

						@Override
						public void onStopTrackingTouch(SeekBar s)
						{
						}
					});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				// Inactive state: disabled seek bar at zero, play button shown, zero times, the
				// no_track title and no blinking. The list is redrawn so that row highlights drop.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Parks the playlist as the manager's current one and asks the manager to write it to the JSON
	 * file; the PLAYLIST_SAVED reply is not acted on.
	 */
	private void savePlaylist()
	{
		Intent saveIntent =
			new Intent("com.solnezo.Mp3.Ani.Carera.Offline.Audio370807.PlaylistManager.action.SAVE",
				null, this, Audio370807_PlaylistManager.class);
		saveIntent.putExtra(
			"com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.FILENAME",
			"Audio370807_playlist.json");
		Audio370807_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(android.view.View.VISIBLE);	// Keep shown
		}
	}

	@Override
	public void onTrackClicked(int position)
	{
		// Negative positions are ignored.
		if (position < 0)
			return;
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateTrackMenu(ContextMenu menu, int position)
	{
		// Nothing is added for an invalid position. Track info is offered only when the item
		// exists, and ringtone only when the device has telephony.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_TRACK_INFO_GROUP_ID,
					position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony())
			{
				menu.add(CONTEXT_MENU_SET_AS_RINGTONE_GROUP_ID,
					position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed)
			{
				menu.add(CONTEXT_MENU_SET_AS_NOTIFICATION_GROUP_ID,
					position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed)
			{
				menu.add(CONTEXT_MENU_SET_AS_ALARM_GROUP_ID,
					position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed)
			{
				menu.add(CONTEXT_MENU_SHARE_GROUP_ID,
					position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio370807_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {

		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Determines if the parent of this activity can be reached.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Code 50 is the write-settings screen. If writing is now allowed and an action is still
	 * pending, the storage permission step follows; otherwise the pending action is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:	// Write settings request
				if (canWriteSettings())
				{
					if (pendingRequest != -1 && pendingPermission != -1)
						ensureStoragePermission(pendingRequest, pendingPermission);
				}
				else
				{
					pendingRequest = -1;
					pendingPermission = -1;
				}
				break;

			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}
	
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			// Play resumes at the playlist's current index, or at 0 without a playlist, after
			// handing the playlist to the service.
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent =
						new Intent(audioService.getPlayAction(), null,
							this, audioService.getClass());
					int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.PLAYER_TYPE", 0);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent =
						new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent =
						new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// While this playlist is active, prev and next go to the service. Otherwise they
				// only move the local current index and redraw the list, and without a playlist
				// they show an error toast.
				if (isPlaylistActive())
				{
					Intent intent =
						new Intent(audioService.getRewindAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlaylistActive())
				{
					Intent intent =
						new Intent(audioService.getSkipAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this,
						R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between the two shuffle modes from the saved preference, and the toast
				// reports the new state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					setShuffleMode(shuffleMode,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					setShuffleMode(shuffleMode,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to OFF,
				// announcing each step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						setRepeatMode(repeatMode,
							getString(R.string.repeating_current_song));
						break;
						
					case ONE_TRACK:
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						setRepeatMode(repeatMode,
							getString(R.string.repeating_all_songs));
						break;
						
					case ALL_TRACKS:
						repeatMode = Playlist.RepeatMode.OFF;
						setRepeatMode(repeatMode,
							getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	// Handle clicks from the context menu
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id carries the track position chosen in onCreateTrackMenu; an id of -1 goes
		// straight to the superclass.
		int trackIndex = item.getItemId();
		if (trackIndex != -1)
		{
			switch (item.getGroupId())
			{
				case CONTEXT_MENU_TRACK_INFO_GROUP_ID:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							audioItem.type.isLiveStream();
							// The item is stored before showDialog, because preparing
							// DIALOG_GETTING_INFO reads pendingItem to choose and start the
							// loader.
							pendingItem = audioItem;
							showDialog(DIALOG_GETTING_INFO);
						}
					}
					break;

				case CONTEXT_MENU_SET_AS_RINGTONE_GROUP_ID:
					// Each sound action first needs the write-settings permission; the storage
					// step follows either at once or after the settings screen returns.
					if (ringtoneAllowed)
					{
						if (canWriteSettings())
						{
							ensureStoragePermission(1, trackIndex);
						}
						else
						{
							requestSettingsPermission(1, trackIndex);
						}
					}
					break;

				case CONTEXT_MENU_SET_AS_NOTIFICATION_GROUP_ID:
					if (notificationAllowed)
					{
						if (canWriteSettings())
						{
							ensureStoragePermission(2, trackIndex);
						}
						else
						{
							requestSettingsPermission(2, trackIndex);
						}
					}
					break;

				case CONTEXT_MENU_SET_AS_ALARM_GROUP_ID:
					if (alarmAllowed)
					{
						if (canWriteSettings())
						{
							ensureStoragePermission(3, trackIndex);
						}
						else
						{
							requestSettingsPermission(3, trackIndex);
						}
					}
					break;

				case CONTEXT_MENU_SHARE_GROUP_ID:
					Intent intent = null;

					if (shareAllowed)
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(trackIndex);
							if (audioItem != null)
							{
								String trackMsg = describeTrack(audioItem);
								if (trackMsg.length() == 0)
									trackMsg = getString(R.string.listening_to,
										LabelResolver.resolve(this, listColor));
								intent =
									new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT,
									trackMsg);
							}
							else
							{
								Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this,
								R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;

				case CONTEXT_MENU_LIBRARY_DOWNLOAD_GROUP_ID:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isCacheable()
						&& !audioItem.type.isLiveStream())
						{
							// Builds a deferred play intent that names the track, the playlist id,
							// the manager action prefix, an optional title and a pending load
							// intent for the JSON playlist. The cache service receives it with the
							// download as the autoplay intent. Each PendingIntent gets its own
							// RequestCodes.next() code, so downloads of different tracks do not
							// share one PendingIntent.
							int autoplayCode = RequestCodes.next();
							String trackTitle = audioItem.title;
							Intent autoplayIntent =
								new Intent(
									"com.solnezo.Mp3.Ani.Carera.Offline.audio.action.PLAY",
									null, this, AudioService.class);
							autoplayIntent.putExtra(
								"com.solnezo.Mp3.Ani.Carera.Offline.extra.TRACK_INDEX",
								trackIndex);
							autoplayIntent.putExtra(
								"com.solnezo.Mp3.Ani.Carera.Offline.extra.PLAYER_TYPE",
								0);
							if (playlist != null)
							{
								autoplayIntent.putExtra(
									"com.solnezo.Mp3.Ani.Carera.Offline.extra.PLAYLIST_ID", playlist.id);
							}
							autoplayIntent.putExtra(
								"com.solnezo.Mp3.Ani.Carera.Offline.extra.PLAYLIST_MANAGER_PREFIX",
								Audio370807_PlaylistManager.getActionPrefix());
							if (trackTitle != null && !trackTitle.isEmpty())
							{
								autoplayIntent.putExtra(
									"com.solnezo.Mp3.Ani.Carera.Offline.extra.TITLE",
									trackTitle);
							}
							Intent loadIntent =
								Audio370807_PlaylistManager.createLoadIntent(this,
									"Audio370807_playlist.json");
							PendingIntent loadPIntent =
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
							autoplayIntent.putExtra(
								"com.solnezo.Mp3.Ani.Carera.Offline.extra.PLAYLIST_LOAD_INTENT",
								loadPIntent);

							PendingIntent pintent =
								PendingIntent.getService(this, autoplayCode, autoplayIntent, 0);
							if (pintent != null)
							{
								// With the cache service connected, the call is direct; otherwise
								// the same download is requested by starting the service with
								// equivalent extras.
								if (audioCacheService != null)
								{
									audioCacheService.enqueueDownload(audioItem.uri,
										false, true, pintent);
								}
								else
								{
									Intent cacheIntent =
										new Intent("com.solnezo.Mp3.Ani.Carera.Offline.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FROM_URI",
										audioItem.uri);
									cacheIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.AUTOPLAY", true);
									cacheIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.AUTOPLAY_INTENT", pintent);
									startService(cacheIntent);
								}
								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
					break;

				case CONTEXT_MENU_LIBRARY_CACHE_GROUP_ID:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isCacheable()
						&& !audioItem.type.isLiveStream())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri);
							}
							else
							{
								Intent cacheIntent =
									new Intent("com.solnezo.Mp3.Ani.Carera.Offline.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FROM_URI",
									audioItem.uri);
								cacheIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;

				case CONTEXT_MENU_LIBRARY_CANCEL_GROUP_ID:
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
							audioCacheService.cancelDownload(audioItem.uri);
					}
					break;

				case CONTEXT_MENU_PLAY_NOW_GROUP_ID:
				case CONTEXT_MENU_PLAY_NOW_BUTTON_GROUP_ID:
					playTrack(trackIndex);
					getEventName();
					getActivityTitleForAnalytics();
					break;

				case CONTEXT_MENU_LIBRARY_PAUSE_GROUP_ID:
					if ((audioService != null)
					&& (playlist != null)
					&& (playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrent(trackIndex)))
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						Intent pauseIntent =
							new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(pauseIntent);
					}
					break;

				case CONTEXT_MENU_LIBRARY_STOP_GROUP_ID:
					if ((audioService != null)
					&& (playlist != null)
					&& (playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrent(trackIndex)))
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						Intent stopIntent =
							new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
						startService(stopIntent);
					}
					break;

				// On the current active track, a reset seeks to 0 and clears the saved cache
				// progress. On another track, only the saved progress is cleared, and only while
				// the cache service is connected. The list is redrawn when something changed.
				case CONTEXT_MENU_LIBRARY_RESET_GROUP_ID:
					if ((audioService != null)
					&& (playlist != null))
					{
						boolean reset = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrent(trackIndex))
						{
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								String position = playlist.getUri(trackIndex);
								audioCacheService.setProgress(position, 0);
							}
							reset = true;
						}
						else if (audioCacheService != null)
						{
							String position = playlist.getUri(trackIndex);
							audioCacheService.setProgress(position, 0);
							reset = true;
						}
						if (reset)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;

				case CONTEXT_MENU_LIBRARY_DELETE_GROUP_ID:
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCached(audioItem.uri);
							}
							else
							{
								Intent cacheIntent =
									new Intent("com.solnezo.Mp3.Ani.Carera.Offline.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FROM_URI",
									audioItem.uri);
								startService(cacheIntent);
							}
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Order matters here: the controls stub is inflated before the buttons are looked up, the
		// recycler and layout manager are set before refreshList may run, and saved state is
		// restored before the playlist source is chosen.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio370807_activity_title);

		// The music controls are inflated in place; setInflatedId with NO_ID keeps the inflated
		// layout's own id.
		ViewStub vstub = (ViewStub)findViewById(R.id.music_controls);
		if (vstub != null)
		{
			vstub.setLayoutResource(R.layout.music_controls);
			vstub.setInflatedId(android.view.View.NO_ID);
			View inflated = vstub.inflate();
			if (inflated == null)
				vstub.setVisibility(android.view.View.GONE);
		}
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);
		ImageButton shuffleButton =
			(ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);
		ImageButton repeatButton =
			(ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		recyclerView =(RecyclerView)findViewById(R.id.recycler);
		// The recycler is fetched without a null check, so the layout must contain it.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (listColor == -1)
			listColor = LabelResolver.resolveResId(this);

		boolean gettingTrackInfo = false;
		// Restores the fields written by onSaveInstanceState under the same keys, including the
		// refresh and expandable flags the menu relies on.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			gettingTrackInfo = (pendingItem != null);

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");

		    if (statusText != null)
				setTrackTitle(statusText);

			refreshSpinning =
				savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh =
				savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable =
				savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is idle, an expandable list is loaded from the saved file, and any
		// other list is built directly from the resource arrays and shown at once.
		if (!Audio370807_PlaylistManager.isLoadingOrExpanding(this))
		{
			// Check if the playlist is expandable
			playlistExpandable =
				Playlist.isExpandable(this,
					R.array.Audio370807_track_types,
					R.array.Audio370807_track_files);

			if (playlistExpandable)
			{
				needRefresh = true;
				// While track info is shown or being fetched, 0 is passed instead of one day
				// (86400000 ms) as the maximum age for the saved playlist.
				long maxAgeMsecs = (showingTrackInfo || gettingTrackInfo
					? 0L : 86400000L);
				loadPlaylist(maxAgeMsecs);
			}
			else
			{
				Playlist.PlaylistBuilder playlistBuilder =
					new Playlist.PlaylistBuilder(this);
				playlistBuilder.path = "Audio370807/playlist_799306_633959_370807";
				playlistBuilder = playlistBuilder.fromResources(this,	// context
					R.array.Audio370807_track_files,
					R.array.Audio370807_track_titles,
					R.array.Audio370807_track_descriptions,
					R.array.Audio370807_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = getShuffleMode();
				playlistBuilder.repeatMode = getRepeatMode();
				playlistBuilder.ownerClassName = getClass().getName();
				playlist = playlistBuilder.build();
				refreshList();
			}
		}
		else	// isLoadingOrExpanding() == true;
		{
			// While the manager is busy, a fresh start recomputes the flags, and a recreated
			// screen keeps the restored ones; a spinner shows only during an expand run.
			if (savedInstanceState == null)
			{
				playlistExpandable =
					Playlist.isExpandable(this,
						R.array.Audio370807_track_types,
						R.array.Audio370807_track_files);
				needRefresh = playlistExpandable;	//true if list is expandable
			}
			if (Audio370807_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add the ad view
		LinearLayout adViewLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adViewLayout);

		// Get current screen rotation
		Display disp = ((WindowManager)getSystemService(Context.WINDOW_SERVICE))
			.getDefaultDisplay();
		if (disp != null)
			displayRotation = disp.getRotation();

		// -1 makes applyToolbarTheme take the icon color from the toolbar theme until the swatch
		// callback supplies one.
		applyToolbarTheme(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch(id)
		{
			case DIALOG_GETTING_INFO:
				{
					ProgressDialog pd = new ProgressDialog(this);
					pd.setMessage(getString(R.string.getting_track_info));
					pd.setIndeterminate(true);
					// Cancelling the spinner cancels the running loader and clears the pending
					// fields, so a late callback finds pendingTask null.
					pd.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								if (pendingTask != null)
								{
									pendingTask.cancel(true);
									pendingTask = null;
									pendingItem = null;
									removeDialog(DIALOG_GETTING_INFO);
								}
							}
						});
					dialog = pd;
				}
				break;
			
			case DIALOG_TRACK_INFO:
				LayoutInflater li;
				li = LayoutInflater.from(this);
				// The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = li.inflate(R.layout.audio_track_info, null);
				dialog = trackInfoDialog = new AlertDialog.Builder(Audio370807.this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced onto the toolbar with its icon when showShareAction is set, and
		// removed otherwise.
		if (showShareAction)
		{
			// Show Share action
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item stays only when needRefresh is set. Keeping it in refreshItem lets
		// start and stop of the spinner reach it, and a spinner requested earlier starts here.
		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning)
				startRefreshAnimation();
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		
		LinearLayout adViewLayout =
			(LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, adViewLayout);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any loader so it cannot call back into this destroyed activity, and drops the
		// service reference.
		if (pendingTask != null)
		{
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Actions marked handled return true. Anything else, including the shuffle items, also
		// goes to the superclass, whose answer is returned.
		boolean handled = false;

		int itemId = item.getItemId();
		switch (itemId)
		{
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			
			case R.id.goto_current_track:
				Toast.makeText(this,
					R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			
			case R.id.share:
				{
					String trackMsg = "";
					
					// Share text comes from the service when it is prepared, otherwise from the
					// playlist's current item. If both give nothing, the screen label from
					// LabelResolver is used.
					if (audioService != null && audioService.isPrepared())
					{
						String title = audioService.getNowPlayingText();
						if (title != null
						&& title.length() > 0
						&& !title.equals(getString(R.string.no_track)))
							trackMsg = getString(R.string.listening_to, title);
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null && currentItem.hasShareableUri())
						{
							if (trackMsg.length() > 0)
								trackMsg += " ";
							trackMsg += currentItem.uri;
						}
					}
					else if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						trackMsg = describeTrack(audioItem);
					}

					if (trackMsg.length() == 0)
						trackMsg = getString(R.string.listening_to,
							LabelResolver.resolve(this, listColor));

					Intent intent =
						new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT,
						trackMsg);
					startActivity(intent);
					handled = true;
				}
				break;
			
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent =
						new Intent(audioService.getStopAction(), null,
							Audio370807.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			default:
				break;
		}

		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				return true;
			else
				return false;
		}

		return true;
	}

	@Override
	protected void onPause()
	{
		// Saves the scroll row and playback state each time the screen leaves the foreground.
		super.onPause();
		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Runs each time a managed dialog is shown. For DIALOG_GETTING_INFO it starts the loader
		// that matches the item type; for DIALOG_TRACK_INFO it copies the stored fields into the
		// views.
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_GETTING_INFO:
				if (pendingItem != null)
				{
					final AudioItem pendingAudioItem = pendingItem;
					// Live streams load their description and metadata only when the URI differs
					// from lastHtml; otherwise the info dialog shows at once with empty metadata.
					if (pendingAudioItem.type.isLiveStream())
					{
						// Show stream metadata
						if (hasNewHtml(pendingAudioItem.uri))
						{
							pendingItem = pendingAudioItem;
							HtmlLoadTask.MetadataListener listener =
								new HtmlLoadTask.MetadataListener()
								{
									@Override
									public void onMetadataDownloaded(
										String description,
										final IcecastMetadata metadata)
									{
										// Results count only while pendingTask is still set and
										// both values arrived. The description is then stored in
										// lastHtml, and showTrackInfo swaps the dialogs on the UI
										// thread.
										if (pendingTask != null
										&& description != null
										&& metadata != null)
										{
											lastHtml = description;
											showTrackInfo(pendingAudioItem, metadata);
										}
									}

									@Override
									public void onError(final int state,
										final String errorMessage)
									{
										// On error, clearing the pending fields first makes any
										// later callback a no-op; TrackInfoErrorTask runs on the
										// UI handler.
										if (pendingTask != null)
										{
											pendingTask = null;
											pendingItem = null;
											if (handler != null)
												handler.post(new TrackInfoErrorTask(Audio370807.this));
										}
									}
								};
							HtmlLoadTask task =
								new HtmlLoadTask(listener);
							task.setPlaylistListener(new InfoLoadListener(this, pendingAudioItem));
							pendingTask = task;
							task.execute(new String[]{pendingAudioItem.uri});
						}
						else
						{
							showTrackInfo(pendingAudioItem, IcecastMetadata.empty());
						}
					}
					else
					{
						pendingItem = pendingAudioItem;
						LoaderTask.LoaderListener listener =
							new LoaderTask.LoaderListener()
							{
								@Override
								public void onMetadataDownloaded(
									File file,
									final IcecastMetadata metadata)
								{
									if (pendingTask != null
									&& file != null
									&& metadata != null)
									{
										lastHtml = null;
										showTrackInfo(pendingAudioItem, metadata);
									}
								}

								@Override
								public void onError(final int state,
									final String errorMessage)
								{
									if (pendingTask != null)
									{
										pendingTask = null;
										pendingItem = null;
										if (handler != null)
										{
											handler.post(new Runnable()
												{
													@Override
													public void run()
													{
														removeDialog(DIALOG_GETTING_INFO);
													}
												});
										}
									}
								}
							};
						// Non-stream items are read from the bundled assets or fetched by URI, and
						// both report to the same listener, which drops lastHtml on success.
						if (pendingAudioItem.isAsset())
						{
							AssetLoadTask task =
								new AssetLoadTask(listener);
							pendingTask = task;
							try {
								String assetFile =
									pendingAudioItem.uri;
								// The playlist folder, when set, prefixes the asset name; for
								// example, folder "tracks" and URI "a.mp3" open "tracks/a.mp3". If
								// openFd throws, the pending state is cleared and the spinner
								// removed.
								String assetFolder = playlist != null ? playlist.folder : null;
								if (assetFolder != null
								&& !"".equals(assetFolder))
									assetFile = assetFolder +
										"/" + assetFile;
								task.execute(new AssetFileDescriptor[]{
									getAssets().openFd(assetFile)});
							} catch (IOException e) {
								e.printStackTrace();
								pendingTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
										{
											@Override
											public void run()
											{
												removeDialog(DIALOG_GETTING_INFO);
											}
										});
								}
							}
						}
						else
						{
							StreamInfoTask task =
								new StreamInfoTask(listener);
							pendingTask = task;
							task.execute(new String[]{pendingAudioItem.uri});
						}
					}
				}
				else
				{
					// Without a pending item there is nothing to load, so the spinner is removed
					// and an error toast shown.
					if (handler != null)
					{
						handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									removeDialog(DIALOG_GETTING_INFO);
									Toast.makeText(Audio370807.this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
								}
							});
					}
				}
				break;

			case DIALOG_TRACK_INFO:
				// Each section (artist, album, year, stream status, description) hides its
				// heading, divider and text when the value is empty. An empty title shows
				// track_has_no_title.
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleTextView;

					titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null)
					{
						titleTextView.setText(trackInfoTitle != null
							&& trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null
					&& trackInfoArtist.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(android.view.View.VISIBLE);
						if (line != null)
							line.setVisibility(android.view.View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(android.view.View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(android.view.View.GONE);
						if (line != null)
							line.setVisibility(android.view.View.GONE);
						if (textView != null)
							textView.setVisibility(android.view.View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null
					&& trackInfoAlbum.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(android.view.View.VISIBLE);
						if (line != null)
							line.setVisibility(android.view.View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(android.view.View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(android.view.View.GONE);
						if (line != null)
							line.setVisibility(android.view.View.GONE);
						if (textView != null)
							textView.setVisibility(android.view.View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null
					&& trackInfoYear.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(android.view.View.VISIBLE);
						if (line != null)
							line.setVisibility(android.view.View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(android.view.View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(android.view.View.GONE);
						if (line != null)
							line.setVisibility(android.view.View.GONE);
						if (textView != null)
							textView.setVisibility(android.view.View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
					&& trackInfoShoutcast.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(android.view.View.VISIBLE);
						if (line != null)
							line.setVisibility(android.view.View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(android.view.View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(android.view.View.GONE);
						if (line != null)
							line.setVisibility(android.view.View.GONE);
						if (textView != null)
							textView.setVisibility(android.view.View.GONE);
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null
					&& trackInfoDescription.length() > 0)
					{
						if (heading != null)
							heading.setVisibility(android.view.View.VISIBLE);
						if (line != null)
							line.setVisibility(android.view.View.VISIBLE);
						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(android.view.View.VISIBLE);

							// The saved scroll offset is applied in a posted runnable, after the
							// ScrollView has laid out its new text.
							final ScrollView scrollview =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollview != null)
							{
								scrollview.post(new Runnable()
									{
										@Override
										public void run()
										{
											scrollview.scrollTo(0, trackInfoScrollY);
										}
									});
							}
						}
					}
					else
					{
						if (heading != null)
							heading.setVisibility(android.view.View.GONE);
						if (line != null)
							line.setVisibility(android.view.View.GONE);
						if (textView != null)
							textView.setVisibility(android.view.View.GONE);
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem;

		menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				// Checks the submenu entries that match the saved shuffle and repeat modes each
				// time the menu opens.
				int itemId = ((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
					? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				int itemId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
		int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:		// Ringtone
				// Codes 1 to 3 come from ensureStoragePermission. The sound is set only when the
				// first permission was granted, and the pending state is cleared for every code.
				if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermission, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2:		// Notification
				if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermission, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3:		// Alarm
				if (grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsSound(pendingPermission, RingtoneManager.TYPE_ALARM);
				break;

			default:
				super.onRequestPermissionsResult(
					requestCode, permissions, grantResults);
		}
		pendingRequest = -1;
		pendingPermission = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// For expandable playlists, the manager's stored status decides what to do: EXPANDED
		// re-runs the expansion, and SAVED reloads the file with a one-day maximum age.
		if (playlistExpandable)
		{
			AdManager.reset();
			PlaylistStatus status = Audio370807_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxAgeMsecs = 86400000L;
				loadPlaylist(maxAgeMsecs);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// See onCreate() for items that were restored
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining state; onPause clears the mark again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// The pending item is saved so that a recreated screen knows a fetch was in progress;
		// onCreate then loads the playlist with a maximum age of 0.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);
		outState.putString("LastBad7Html", lastHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is captured only while the info dialog is showing and its view
		// exists.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollview =
				trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// The player type is read fresh each time the screen becomes visible.
		playerType = PodcastPreferences.getPlayerType(this);

		// Binds with the START action; the connection callback then reconciles playlists and
		// refreshes the controls.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent =
				new Intent("com.solnezo.Mp3.Ani.Carera.Offline.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Register broadcast receiver
		if (audioReceiver == null)
		{
			// The three receivers are registered on the local broadcast manager here and
			// unregistered in onStop, so service and manager updates reach the screen only while
			// it is visible.
			IntentFilter audioFilter = new IntentFilter(
				"com.solnezo.Mp3.Ani.Carera.Offline.broadcast.STATE_CHANGED");
			audioFilter.addAction(
				"com.solnezo.Mp3.Ani.Carera.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction(
				"com.solnezo.Mp3.Ani.Carera.Offline.broadcast.POSITION_CHANGED");
			audioFilter.addAction(
				"com.solnezo.Mp3.Ani.Carera.Offline.broadcast.TRACK_CHANGED");
			audioFilter.addAction(
				"com.solnezo.Mp3.Ani.Carera.Offline.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, audioFilter);
			}
		}
		// Register broadcast receiver for Setting the ringtone
		if (ringtoneReceiver == null)
		{
			IntentFilter rtFilter = new IntentFilter(
				"com.solnezo.Mp3.Ani.Carera.Offline.SetRingtoneService.RINGTONE_SET");
			rtFilter.addAction(
				"com.solnezo.Mp3.Ani.Carera.Offline.SetRingtoneService.ERROR");
			rtFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, rtFilter);
			}
		}

		// Register broadcast receiver
		if (playlistReceiver == null)
		{
			IntentFilter plmFilter = new IntentFilter(
				"com.solnezo.Mp3.Ani.Carera.Offline.Audio370807.PlaylistManager.broadcast.PLAYLIST_LOADED");
			plmFilter.addAction(
				"com.solnezo.Mp3.Ani.Carera.Offline.Audio370807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			plmFilter.addAction(
				"com.solnezo.Mp3.Ani.Carera.Offline.Audio370807.PlaylistManager.broadcast.PLAYLIST_SAVED");
			plmFilter.addAction(
				"com.solnezo.Mp3.Ani.Carera.Offline.Audio370807.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			plmFilter.addAction(
				"com.solnezo.Mp3.Ani.Carera.Offline.Audio370807.PlaylistManager.broadcast.ERROR");
			plmFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, plmFilter);
			}
		}

		// Refreshes the controls right away from whatever service reference is held, before the
		// binding completes.
		updatePlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding.
		if (playlistExpandable
		&& !Audio370807_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds only when a bind is in effect or requested; both flags are then cleared so that
		// onStart binds again.
		if (serviceBound || bindRequested)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}
		// Unregister broadcast listeners
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// View references are dropped so the next visible cycle looks them up again, and the
		// spinner is stopped.
		stopBlinking();
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor)
	{
		// -1 means no swatch color; the controls then keep their background, and only the icon
		// tints are reapplied.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout musicControls =
				(LinearLayout)findViewById(R.id.music_controls);
			if(musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receives the results of SetRingtoneService; both the success action and the error action are
	 * accepted without any screen change.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		/**
		 * This method is called when the Audio370807 receives an Intent broadcast.
		 * @param context the Context in which the receiver is running
		 * @param intent the intent being received
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Ringtone set
			if ("com.solnezo.Mp3.Ani.Carera.Offline.SetRingtoneService.RINGTONE_SET"
				.equals(action))
			{
			}
			// Error
			else if ("com.solnezo.Mp3.Ani.Carera.Offline.SetRingtoneService.ERROR"
				.equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * This method is called when the Audio370807 receives an Intent broadcast.
		 * @param context the Context in which the receiver is running
		 * @param intent the intent being received
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Playlist loaded
			if ("com.solnezo.Mp3.Ani.Carera.Offline.Audio370807.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action))
			{
				// Computed before the playlist field is replaced, so it tells whether the service
				// held the previous list, or had none.
				boolean playlistIsActive =
					(audioService != null
						&& (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio370807_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					// The loaded list takes the saved modes, is synced with the service, shown,
					// and saved back. If the service was using the old list, it now gets the new
					// one, and paused playback resumes blinking.
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateFromService(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					savePlaylist();
					if (playlistIsActive)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlaybackUi();
					if (audioService != null
						&& isPlaylistActive()
						&& audioService.getState() ==
						AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
							blinker.start();
					}
				}
			}
			// Playlist not loaded
			else if ("com.solnezo.Mp3.Ani.Carera.Offline.Audio370807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				// Expand the playlist from the resources
				expandPlaylist();
			}
			// Playlist expanded
			else if ("com.solnezo.Mp3.Ani.Carera.Offline.Audio370807.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				// Same steps as a load, without saving, since the expand request already asked the
				// manager to save; the spinner stops whether or not a playlist arrived.
				boolean playlistIsActive =
					(audioService != null
						&& (audioService.getPlaylist() == null
							|| audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist p = Audio370807_PlaylistManager.getCurrentPlaylist();
				if (p != null)
				{
					playlist = p;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateFromService(playlist);
					refreshList();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());
					if (playlistIsActive)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				stopRefreshAnimation();
			}
			// Playlist saved
			else if ("com.solnezo.Mp3.Ani.Carera.Offline.Audio370807.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action))
			{
			}
			// Error
			else if ("com.solnezo.Mp3.Ani.Carera.Offline.Audio370807.PlaylistManager.broadcast.ERROR"
				.equals(action))
			{
				String stateName = intent.getStringExtra(
					"com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.STATUS");
				if (stateName != null)
				{
					// The status name from the extra selects the case; only ERROR_EXPANDING stops
					// the spinner, and load or save errors change nothing on screen.
					PlaylistStatus status = PlaylistStatus.valueOf(stateName);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						case ERROR_LOADING:
						case ERROR_SAVING:
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Declared with an empty onReceive.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * This method is called when the Audio370807 receives an Intent broadcast.
		 * @param context the Context in which the receiver is running
		 * @param intent the intent being received
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts are ignored unless the service is playing this screen's playlist, so
			// another screen's playback does not touch these controls.
			if (!isPlaylistActive())
				return;
			
			// The state of the audio service (playing, paused, stopped)
			if ("com.solnezo.Mp3.Ani.Carera.Offline.broadcast.STATE_CHANGED"
				.equals(action))
			{
				String stateName = intent.getStringExtra(
					"com.solnezo.Mp3.Ani.Carera.Offline.extra.STATE");
				intent.getIntExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.PLAYER_TYPE", 0);
				// The state name from the extra is mapped to a PlaybackState. Preparing and
				// Playing show pause, while Stopped and Paused show play; only Paused starts the
				// blink, and the list is redrawn for every state.
				AudioService.PlaybackState state =
					AudioService.PlaybackState.valueOf(stateName);
				switch(state)
				{
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// On stop, the title is blanked unless it already reads no_track.
						if (statusText != null
						&& !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;

					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
							blinker.start();
						break;

					default:
						break;
				}
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			// Track position changed
			else if ("com.solnezo.Mp3.Ani.Carera.Offline.broadcast.POSITION_CHANGED"
				.equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra(
						"com.solnezo.Mp3.Ani.Carera.Offline.extra.SEEK_POSITION",
						0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			// Now playing text changed
			else if ("com.solnezo.Mp3.Ani.Carera.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED"
				.equals(action))
			{
				String nowPlayingText = intent.getStringExtra(
					"com.solnezo.Mp3.Ani.Carera.Offline.extra.NOW_PLAYING_TEXT");
				// Empty text becomes no_track. While the service is stopped and a title other than
				// no_track is shown, the text is blanked instead.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = getString(R.string.no_track);
				}
				else if (audioService != null
				&& audioService.getState() ==
					AudioService.PlaybackState.Stopped
				&& statusText != null 
				&& !statusText.equals(getString(R.string.no_track)))
				{
					nowPlayingText = "";
				}
				setTrackTitle(nowPlayingText);
			}
			// Track changed
			else if ("com.solnezo.Mp3.Ani.Carera.Offline.broadcast.TRACK_CHANGED"
				.equals(action))
			{
			}
			// Error
			else if ("com.solnezo.Mp3.Ani.Carera.Offline.broadcast.ERROR"
				.equals(action))
			{
				String errorMessage = intent.getStringExtra(
					"com.solnezo.Mp3.Ani.Carera.Offline.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}

	/**
	 * Background pass that reconciles the cache records of every playlist track with the files on
	 * disk and with the service's playback state; the list is redrawn if anything changed.
	 * activity must be assigned before execute, because doInBackground dereferences it.
	 */
	final class CacheSyncTask
		extends AsyncTask
	{
		Audio370807 activity;

		@Override
		protected Object doInBackground(Object[] params)
		{
			// Stays false unless some record was changed, and is returned so that onPostExecute
			// can skip a needless redraw.
			boolean cacheChanged = false;

			if (activity.playlist != null
			&& activity.audioCacheService != null)
			{
				boolean cachingEnabled = CacheSettings.isStorageAvailable();
				boolean autoLibraryEnabled = CacheSettings.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					boolean playlistIsActive =
						activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service holds another playlist, AudioItem.empty() stands in for the
					// current item, so no row matches it.
					AudioItem currentItem =
						(playlistIsActive
							? activity.audioService.getCurrentItem()
							: AudioItem.empty());
					int count = activity.playlist.size();
					// The loop checks isCancelled on each step, so cancelling in onStop ends the
					// pass between tracks.
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String mediaUrl = audioItem.uri;
							boolean isCurrentItem =
								(audioItem.isSameAs(currentItem));

							// Check if we lost that file on sdcard
							if (activity.audioCacheService.isReady(mediaUrl))
							{
								CacheItem item =
									activity.audioCacheService.getItem(mediaUrl);
								// For a cached record whose file is gone or whose storage is
								// unavailable, autoplay is turned off. For a DOWNLOADED record,
								// autoplay is turned on when its file exists, and the state is
								// reset to NONE when it does not.
								if (item.cached)
								{
									if (!(cachingEnabled
									&& activity.isCachedFilePresent(item.filename)))
									{
										activity.audioCacheService.setAutoplay(mediaUrl,
											false);
										cacheChanged = true;
									}
								}
								else
								{
									// If it's downloaded...
									if (item.state == CacheItem.CacheState.DOWNLOADED)
									{
										if (cachingEnabled
										&& activity.isCachedFilePresent(item.filename))
											activity.audioCacheService.setAutoplay(mediaUrl,
												true);
										else
											activity.audioCacheService
												.setStatus(mediaUrl, CacheItem
												.CacheState.NONE);
										cacheChanged = true;
									}
								}

								// Check for QUEUED (auto-download) or
								// PLAYING/STREAMING
								CacheItem.CacheState state = item.state;
								// A QUEUED track is downloaded only with auto-download enabled and
								// only when it is cacheable and not a live stream. A PLAYING or
								// STREAMING record that is no longer the active current track is
								// set back to STOPPED.
								if (autoLibraryEnabled
								&& state == CacheItem.CacheState.QUEUED)
								{
									if (audioItem.isCacheable()
									&& !(audioItem.type.isLiveStream()))
									{
										activity.audioCacheService.download(audioItem.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING
								|| state == CacheItem.CacheState.STREAMING)
								{
									// Return to Stopped if no longer active
									if (!playlistIsActive || !isCurrentItem)
									{
										activity.audioCacheService.setStatus(mediaUrl,
											CacheItem.CacheState.STOPPED);
										cacheChanged = true;
									}
								}
							}

							// Update cache status
							if (playlistIsActive && isCurrentItem)
							{
								// The active current track is marked STREAMING or PLAYING while
								// playing and PAUSED while paused; in any other state its record
								// is left as it is.
								CacheItem.CacheState state;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										state = CacheItem.CacheState.STREAMING;
									else
										state = CacheItem.CacheState.PLAYING;
								}
								else
								{
									if (!activity.audioService.isPaused())
										continue;
									state = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setStatus(mediaUrl, state);
								cacheChanged = true;
							}
						}
					}
				}
				else	// activity.audioService == null
				{
					// Without a service, only the lost-file and downloaded-file checks run; the
					// continue statements skip records that need no change, so cacheChanged stays
					// accurate.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null)
						{
							String mediaUrl = audioItem.uri;

							// Check if we lost that file on sdcard
							if (activity.audioCacheService.isReady(mediaUrl))
							{
								CacheItem item =
									activity.audioCacheService.getItem(mediaUrl);
								if (item.cached)
								{
									if (cachingEnabled
									&& activity.isCachedFilePresent(item.filename))
										continue;
									activity.audioCacheService.setAutoplay(mediaUrl,
										false);
								}
								else
								{
									// If it's downloaded...
									if (item.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (cachingEnabled
									&& activity.isCachedFilePresent(item.filename))
										activity.audioCacheService.setAutoplay(mediaUrl,
											true);
									else
										activity.audioCacheService
											.setStatus(mediaUrl, CacheItem
											.CacheState.NONE);
								}
								cacheChanged = true;
							}
						}
					}
				}
			}
			else
			{
				if (activity.playlist != null)
				{
					AudioCacheService audioCacheService = activity.audioCacheService;
				}
			}

			return Boolean.valueOf(cacheChanged);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The adapter is redrawn only for a pass that was not cancelled and changed at least
			// one record.
			Boolean cacheChanged = (Boolean)result;

			// Update adapter list
			if (!isCancelled() && cacheChanged)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}
}
