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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import androidx.core.view.MenuItemCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.appcompat.app.AlertDialog;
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

public class Audio318471 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackMenuListener {

    private static boolean catChange = true;
    /**
     * Shared by every instance of the screen; isParentReachable passes it this activity and the
     * "material" key to decide whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means not resolved yet. onCreate fills it from LabelResolver.resolveResId, and both share
     * paths pass it to LabelResolver.resolve to build the fallback share text when a track yields
     * none.
     */
    int themeId;

    private LocalBroadcastManager broadcastManager;

    /**
     * The context-menu group (1 ringtone, 2 notification, 3 alarm) and track index of a ringtone
     * request that is waiting on a permission step; -1 in both means nothing is pending. They
     * survive the trip to the system settings screen or the permission dialog, and refusing or
     * cancelling either prompt resets both to -1.
     */
    private int permissionRequestCode;
    private int pendingItemId;

    private int toolbarColor;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing, so it is
     * saved in the instance state and can be compared with the no_track placeholder by
     * refreshPlaybackUi and the broadcast handlers.
     */
    private String statusText;

    /**
     * Assigned from the binder in playerConnection.onServiceConnected and set to null in
     * onDestroy; it is null before the first connection, so callers check it before each use.
     */
    private AudioService audioService;
    /**
     * Each of the three receivers is created and registered in onStart only while its field is
     * null, and unregistered and set back to null in onStop, so a non-null field means the
     * receiver is registered with broadcastManager.
     */
    private AudioServiceReceiver audioReceiver;

    // Cache management
    private boolean cacheServiceBound;
    /**
     * Null until cacheConnection connects. The download and delete entries of the context menu
     * fall back to starting AudioCacheService with an intent when it is null, while cancelling a
     * download and the file-presence check need it bound.
     */
    private AudioCacheService cacheService;
    /**
     * Cancelled and dropped in onStop, so a background pass does not keep running after the screen
     * stops.
     */
    private CacheSyncTask cacheSyncTask;

    // Content management
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Track info
    private View trackInfoView;
    /**
     * Created with dialog id 2 in onCreateDialog; fillTrackInfoViews re-runs the dialog
     * preparation on it to push changed fields into the views.
     */
    private Dialog trackInfoDialog;
    /**
     * Text and scroll state of the track-info dialog. fillTrackInfo or resetTrackInfo write the
     * strings, onSaveInstanceState stores all of them and onCreate restores them, so the dialog
     * can be rebuilt with the same content after recreation.
     */
    int trackInfoScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * The track whose info is being fetched while progress dialog 3 is showing. It is saved and
     * restored, and a restored value makes onCreate load the playlist with a max age of 0.
     * showTrackInfo, a failed asset open and the dialog's cancel listener clear it.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it and
     * set it to null.
     */
    LoaderTask pendingTask;
    /**
     * URI of the last live-stream page that produced no metadata; isNewHtml compares against it so
     * that dialog 3 shows empty info for that page instead of fetching it again. It is saved and
     * restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable says the resource arrays must be expanded by the playlist
     * manager. It decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    private boolean pendingRefresh;

    private boolean retainedInstance;

    // Recycler view management
    protected RecyclerView playlistView;
    /**
     * Read by savePlaybackState for the first fully visible row and used by refreshPlaylistView to
     * scroll back to the stored row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The toolbar refresh entry, captured in onCreateOptionsMenu and null when the menu is not
     * built yet or the entry was removed. startRefreshAnimation sets startProgressWhenReady when
     * it cannot expand the item yet, and onCreateOptionsMenu replays the animation once the item
     * exists; needRefreshAction decides whether the entry stays in the menu.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * True while dialog 2 is open; its OK and cancel handlers clear it. When it is restored as
     * true, onCreate loads the playlist with a max age of 0 and onPrepareDialog fills the dialog
     * views.
     */
    boolean showingTrackInfo;

    /**
     * The list this screen shows. onServiceConnected swaps in the service's own object when both
     * are the same playlist, and the manager's result replaces it on load or expand; it stays null
     * until one of these paths runs, so most uses check it first.
     */
    private Playlist playlist;

    private AudioCacheListener cachedItemRef;

    /**
     * These views are found by id on first use and cached. onStop sets seekBar and trackTitleView
     * back to null, which makes the next refresh look them up again and re-read the now-playing
     * title.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;

    /**
     * Created once by showToast and then reused, so each mode message updates the same Toast's
     * text.
     */
    private Toast toast;

    /**
     * Tints for the control icons and labels. applyThemeColors recomputes both; the shuffle and
     * repeat indicators use activeColor while their mode is on and inactiveColor while it is off.
     */
    private int activeColor;
    private int inactiveColor;

    /**
     * serviceBindRequested is set as soon as bindService is called and serviceBound once
     * onServiceConnected runs. onStart binds only when both are false, and onStop unbinds when
     * either is set, so a binding that has not connected yet is released too.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;

    /**
     * Flags for the context-menu entries and the toolbar share action. They are private and set
     * only in the constructor, all to true.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareOptionVisible;

    /**
     * blinkState holds the visibility the next tick applies; blinkTimer runs that tick, started by
     * startBlinking when playback is paused and stopped by stopBlinking.
     */
    private boolean blinkState;
    private BlinkHelper blinkTimer;
    /**
     * Created in the constructor, which for an activity runs on the main thread, so runnables
     * posted to it from task callbacks remove and show dialogs on that thread.
     */
    private final Handler handler;

    private int lastRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none.
     * refreshPlaylistView or onServiceConnected use it once and then reset it to -1, so the track
     * is not started again on a later refresh.
     */
    private int autoPlayTrack;

    /**
     * Sets the field defaults: -1 marks the unset theme, permission request, rotation and
     * auto-play slots. Both runnables are built here so that they exist before any lifecycle
     * callback can post them.
     */
    public Audio318471() {
        themeId = -1;
        permissionRequestCode = -1;
        pendingItemId = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        activeColor = -536870913;
        inactiveColor = -536870913;
        serviceBound = false;
        serviceBindRequested = false;
        ringtoneMenuEnabled = true;
        notificationMenuEnabled = true;
        alarmMenuEnabled = true;
        shareMenuEnabled = true;
        shareOptionVisible = true;
        blinkState = false;
        handler = new Handler();
        lastRotation = -1;
        autoPlayTrack = -1;
        // Toggles the current-time view between VISIBLE and INVISIBLE on each tick while
        // paused. stopBlinking leaves it VISIBLE.
        blinkTimer = new BlinkHelper(new Runnable() {

            public final void run() {
                if (currentTimeView != null) {
                    TextView textview = currentTimeView;
                    int i;
                    // Example: blinkState false hides the time on this tick and flips to true, so
                    // the next tick shows it again.
                    if (blinkState)
                    {
                        i = View.VISIBLE;
                    } else
                    {
                        i = View.INVISIBLE;
                    }
                    textview.setVisibility(i);
                    blinkState = !blinkState;
                }
            }
        }
            );
        // Polls the service once a second: it moves the seek bar and time label to the current
        // position, then reposts itself only while the service still reports playing. Pausing or
        // stopping therefore ends the loop until refreshPlaybackUi posts it again.
        progressUpdater = new Runnable() {

            public final void run() {
                if (audioService != null && seekBar != null) {
                    int i = audioService.getPosition();
                    // A position of -1 means the service has none, and the label falls back to
                    // 0:00.
                    if (i != -1) {
                        seekBar.setProgress(i);
                        setCurrentTimeText(TimeFormat.format(i));
                    } else {
                        seekBar.setProgress(i);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the event name from the lowercase activity type with an _event suffix, giving
     * audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative positions are ignored; any other position goes to playTrack, which also moves the
     * playlist cursor to that track.
     */
    @Override
    public final void onTrackClicked(int song_index) {
        if (song_index < 0) {
            return;
        } else {
            playTrack(song_index);
            getEventName();
            getActivityTitleForAnalytics();
            return;
        }
    }

    /**
     * Builds the per-track context menu. Each entry's group id selects the action (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and its item id carries the track position,
     * which onContextItemSelected reads back as the track index.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu contextmenu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioitem = playlist.getItem(position);
        // A position with no item still gets a menu, but without the info entry, because dialog 3
        // needs an item to fetch info for.
        if (audioitem != null) {
            contextmenu.setHeaderTitle(audioitem.title);
            contextmenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is the only one that also depends on the device having a phone radio.
        if (ringtoneMenuEnabled && hasTelephony()) {
            contextmenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled)
        {
            contextmenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            contextmenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Builds share text for a track: the title, then artist, album and year in parentheses joined
     * by commas with empty parts skipped, then the URI when the item has a shareable one, all
     * wrapped in the listening_to string. Example: title "Song", artist "A", album "B" and no year
     * give "Song (A, B)". A track without a title uses its URI alone and skips the details and the
     * shareable-URI step; a null item formats an empty string.
     */
    private String formatTrackText(AudioItem audioitem) {
        String text = "";
        if (audioitem != null) {
            String title = audioitem.title;
            if (title == null || title.length() <= 0) {
                if (audioitem.uri != null && audioitem.uri.length() > 0) {
                    text = audioitem.uri;
                }
            } else {
                String artist = audioitem.artist;
                String album = audioitem.album;
                String year = audioitem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum;
                if (album != null && album.length() > 0)
                {
                    hasAlbum = true;
                } else
                {
                    hasAlbum = false;
                }
                boolean hasYear;
                if (year != null && year.length() > 0)
                {
                    hasYear = true;
                } else
                {
                    hasYear = false;
                }
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = "";
                    if (hasArtist) {
                        details = artist;
                        if (hasAlbum) {
                            details = (new StringBuilder()).append(details).append(", ").append(album).toString();
                        }
                        if (hasYear) {
                            details = (new StringBuilder()).append(details).append(", ").append(year).toString();
                        }
                    } else
                    if (hasAlbum) {
                        details = album;
                        if (hasYear) {
                            details = (new StringBuilder()).append(details).append(", ").append(year).toString();
                        }
                    } else
                    if (hasYear) {
                        details = year;
                    }
                    text = (new StringBuilder()).append(title).append(" (").append(details).append(")").toString();
                } else
                {
                    text = title;
                }
                // The URI is added after a single space, or alone if nothing came before it.
                if (audioitem.hasShareableUri())
                {
                    if (text.length() > 0)
                    {
                        text = (new StringBuilder()).append(text).append(" ").toString();
                    }
                    text = (new StringBuilder()).append(text).append(audioitem.uri).toString();
                }
            }
        }
        return getString(R.string.listening_to, new Object[] {
                text
            });
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio318471_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 belongs to the system write-settings screen opened by onclicklistener. If
     * the permission is now held and a ringtone request was stored, that request resumes through
     * handleSetRingtoneRequest; otherwise the stored request is dropped. Every result is also
     * passed to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingItemId != -1) {
                    handleSetRingtoneRequest(permissionRequestCode, pendingItemId);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the music-control buttons by view id. Play, pause and stop need the bound service;
     * without it the click does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch (view.getId())
        {
            // The service first receives this screen's playlist, so the index sent in the intent
            // refers to the same list; with no playlist, track 0 is requested.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int i;
                    if (playlist != null) {
                        i = playlist.getCurrentIndex();
                    } else {
                        i = 0;
                    }
                    intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.TRACK_INDEX", i);
                    intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
                break;

            // When the service already holds this playlist, the service skips back; otherwise only
            // the local cursor moves and the list redraws, with no playback started. The next
            // button below follows the same rule.
            case R.id.prev:
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlaylistActive()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // The button flips between the two modes: SEQUENTIAL turns shuffle on, and any
                // other mode turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // Each click advances the repeat mode one step in the cycle OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, with a toast naming the new mode.
                switch (getRepeatMode())
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;
        }
    }

    /**
     * The item id is the track position set by onCreateTrackMenu and the group id selects the
     * action; -1 means the item has no position and goes to the superclass. Groups 1 to 3 need the
     * write-settings permission first: with it the request goes straight to
     * handleSetRingtoneRequest, without it the request is stored and the permission screen is
     * offered.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int trackIndex = menuitem.getItemId();
        if (trackIndex == -1)
        {
            return super.onContextItemSelected(menuitem);
        }
        int groupId = menuitem.getGroupId();
        // Info stores the item and opens progress dialog 3; preparing that dialog starts the
        // fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        Intent intent = null;
        switch (groupId) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        handleSetRingtoneRequest(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                return true;

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        handleSetRingtoneRequest(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                return true;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        handleSetRingtoneRequest(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                return true;

            case 4:
                if (shareMenuEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String shareText = formatTrackText(audioItem);
                            // The app label from LabelResolver is the fallback when the track
                            // yields no text.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, LabelResolver.resolve(this, themeId));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            // Groups 11 to 19 are handled here but are not added by onCreateTrackMenu. Live
            // streams and non-cacheable items are skipped for downloads.
            case 11:
                // Queues a download that plays the track when it finishes. The play intent carries
                // the track index, player type 0, the playlist id, the manager's action prefix,
                // the title when present, and a PendingIntent that loads the saved playlist JSON
                // through the manager. Live streams and items that are not cacheable are skipped.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.solnezo.Mp3.Ani.Carera.Offline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.PLAYLIST_MANAGER_PREFIX", Audio318471_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio318471_PlaylistManager.createLoadIntent(this, "Audio318471_playlist.json");
                        playIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pendingintent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A bound cache service takes the job directly; otherwise a DOWNLOAD
                        // intent with the autoplay flag and the PendingIntent starts the service.
                        // If no PendingIntent could be made, a toast reports that the audio
                        // service cannot be started.
                        if (pendingintent != null) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(audioItem.uri, false, true, pendingintent);
                            } else {
                                Intent downloadIntent = new Intent("com.solnezo.Mp3.Ani.Carera.Offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.AUTOPLAY_INTENT", pendingintent);
                                startService(downloadIntent);
                            }
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                return true;

            // Plain download with no autoplay, choosing between the bound service and a DOWNLOAD
            // intent in the same way as the autoplay download.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.solnezo.Mp3.Ani.Carera.Offline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;

            // Cancelling a download needs the bound cache service; with none bound this entry does
            // nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            case 14:
            // Both play entries go to playTrack and then to the shared ending after the switch.
            case 15:
                playTrack(trackIndex);
                break;

            // Pause and stop act only when the service holds this playlist and the chosen row is
            // its current track, and they turn auto-resume off and reset the retry count before
            // sending the action.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;

            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;

            // Resets the track's saved position. For the current track of this playlist the
            // service also seeks to 0; for any other track only the cache progress is cleared,
            // which needs the cache service. The list redraws only when something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean progressReset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        progressReset = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Removes the cached copy through the bound service, or starts the cache service with
            // a DELETE intent for that URI.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.solnezo.Mp3.Ani.Carera.Offline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(menuitem);
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Wires the controls, then chooses how to get the playlist. If the manager is not already
     * loading, a non-expandable playlist is built directly from the resource arrays, and an
     * expandable one is requested from the manager's saved JSON. If the manager is loading, its
     * result arrives later by broadcast and only the refresh state is set up here.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio318471_activity_title);

        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.music_controls);
            // setInflatedId(-1) passes View.NO_ID, so the inflated controls keep the id from their
            // own layout.
            viewstub.setInflatedId(-1);
            View view = viewstub.inflate();
            if (view == null) {
                viewstub.setVisibility(View.GONE);
            }
        }
        // Every control uses this activity as its click listener, and onClick dispatches on the
        // view id.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = LabelResolver.resolveResId(this);
        }
        // Records that a track-info fetch was in flight before recreation; together with
        // showingTrackInfo it forces the load below to use a max age of 0.
        boolean lookupPending = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                lookupPending = true;
            }
            trackTitle = bundle.getString("TrackInfoTitle");
            trackAlbum = bundle.getString("TrackInfoAlbum");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackYear = bundle.getString("TrackInfoYear");
            trackShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            lookupPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingRefresh = false;
        if (!Audio318471_PlaylistManager.isLoading(this)) {
            boolean expandable = Playlist.isExpandable(this, R.array.Audio318471_track_types, R.array.Audio318471_track_files);
            playlistExpandable = expandable;
            if (expandable) {
                needRefreshAction = true;
                // The default max age applies on a normal start; onRestart passes the same value
                // when reloading a saved playlist.
                long maxAge = 0x5265c00L;
                if (showingTrackInfo || lookupPending)
                {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // A fixed playlist is built synchronously with shuffle and repeat modes taken from
                // preferences and shown at once, with no manager broadcast involved.
                Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
                playlistbuilder.path = "Audio318471/playlist_799306_633959_318471";
                playlistbuilder = playlistbuilder.fromResources(this, R.array.Audio318471_track_files, R.array.Audio318471_track_titles, R.array.Audio318471_track_descriptions, R.array.Audio318471_track_types);
                playlistbuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistbuilder.shuffleMode = getShuffleMode();
                playlistbuilder.repeatMode = getRepeatMode();
                playlistbuilder.ownerClassName = getClass().getName();
                playlist = playlistbuilder.build();
                refreshPlaylistView();
            }
        } else
        {
            // After recreation the expandable and refresh flags came from the bundle; on a fresh
            // start they are computed here. The refresh spinner starts if the manager is in the
            // middle of expanding.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio318471_track_types, R.array.Audio318471_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio318471_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // The volume keys adjust playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // onDelayedAdLoad loads the same content ad slot again later.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }
        // -1 means no toolbar swatch yet, so the tints come from the toolbar theme attribute.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is a cancelable spinner shown while that info is
     * fetched. Both are filled or started in onPrepareDialog, which the platform runs each time
     * showDialog is called for them.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                return trackInfoDialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            public final void onClick(DialogInterface dialoginterface, int j) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            public final void onCancel(DialogInterface dialoginterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    // Cancelling stops the running fetch and forgets the item, and removeDialog
                    // discards the spinner so the next request builds a new one. With no task
                    // running, the cancel only dismisses the dialog.
                    public final void onCancel(DialogInterface dialoginterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                }
                );
                return progressdialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Removes the share and refresh actions when their flags are off. The refresh item is kept so
     * startRefreshAnimation can expand it, and an animation requested before the menu existed
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info fetch and drops the service reference before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Repeat items with a playlist, stop, share, go-to-current and refresh are marked handled and
     * return true. The shuffle items still change the mode but then also pass to the superclass;
     * repeat items with no playlist do nothing before passing on.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {

        boolean handled;

        handled = false;
        switch (menuitem.getItemId())
        {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    handled = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Prefers the service's now-playing text when it has a prepared track, skipping the
            // no_track placeholder, and adds the current item's URI if it is shareable. Without a
            // prepared service track, the local current track is formatted; the app label is the
            // last fallback.
            case R.id.share:
                handled = true;
                String shareText = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (shareText.length() > 0)
                        {
                            shareText = (new StringBuilder()).append(shareText).append(" ").toString();
                        }
                        shareText = (new StringBuilder()).append(shareText).append(currentItem.uri).toString();
                    }
                } else
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareText = formatTrackText(currentItem);
                }
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, LabelResolver.resolve(this, themeId));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                break;

            // This entry only shows a toast saying there is no current track.
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Saves the scroll position and playback state first, then asks the manager to rebuild
            // the playlist from resources with the spinner running.
            case R.id.refresh:
                handled = true;
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
        }
        if (handled)
        {
            return true;
        } else
        {
            return super.onOptionsItemSelected(menuitem);
        }
    }

    /**
     * Stores the scroll position and current track every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedInstance = false;
    }

    /**
     * Dialog 2 copies the track-info fields into its views. Dialog 3 starts the fetch for
     * pendingItem, choosing the task by item type. With no pendingItem, or when an asset cannot be
     * opened, dialog 3 is removed through a handler post.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            // Each optional field's heading, divider and text are shown only when the value is
            // non-empty; otherwise all three are GONE.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // An empty title shows the track_has_no_title text instead of hiding the row.
                    titleView.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll position is restored only in the branch that shows a
                        // description, and this branch returns before the shared return below.
                        final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null)
                        {
                            // Restore the scroll position once the dialog has been laid out
                            scrollview.post(new Runnable() {

                                public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else
        if (id == 3)
        {
            final AudioItem audioitem = pendingItem;
            if (audioitem != null)
            {
                // Live streams: a page not recorded in lastBadHtml is fetched with HtmlLoadTask,
                // and a null result records the page there. A page already recorded shows the
                // empty metadata instance without any fetch.
                if (audioitem.type.isLiveStream())
                {
                    if (isNewHtml(audioitem.uri)) {
                        pendingItem = audioitem;
                        MetadataTaskFinishedListener htmlListener = new MetadataTaskFinishedListener() {

                            @Override
                            public void onTaskFinished(IcecastMetadata metadata)
                            {
                                if (metadata == null)
                                {
                                    // Remember the page that gave no metadata so it is not fetched again
                                    lastBadHtml = audioitem.uri;
                                }
                                showTrackInfo(audioitem, metadata);
                            }
                        };
                        HtmlLoadTask htmlloadtask = new HtmlLoadTask(htmlListener);
                        htmlloadtask.setPlaylistListener(new TrackInfoResultListener(this, audioitem));
                        pendingTask = htmlloadtask;
                        htmlloadtask.execute(audioitem.uri);
                        return;
                    } else
                    {
                        showTrackInfo(audioitem, IcecastMetadata.empty());
                        return;
                    }
                }
                pendingItem = audioitem;
                MetadataTaskFinishedListener metadatataskfinishedlistener = new MetadataTaskFinishedListener() {

                    @Override
                    public void onTaskFinished(IcecastMetadata metadata)
                    {
                        showTrackInfo(audioitem, metadata);
                    }
                };
                // Bundled assets are opened as file descriptors under the playlist folder when one
                // is set: folder "music" and uri "a.mp3" open "music/a.mp3". If opening fails, the
                // pending state is cleared and the spinner removed.
                if (audioitem.isAsset())
                {
                    AssetLoadTask assetloadtask = new AssetLoadTask(metadatataskfinishedlistener);
                    pendingTask = assetloadtask;
                    try
                    {
                        String path = audioitem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder))
                        {
                            path = (new StringBuilder()).append(folder).append("/").append(path).toString();
                        }
                        assetloadtask.execute(getAssets().openFd(path));
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable() {

                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item has its URI probed by StreamInfoTask.
                StreamInfoTask streaminfotask = new StreamInfoTask(metadatataskfinishedlistener);
                pendingTask = streaminfotask;
                streaminfotask.execute(audioitem.uri);
                return;
            }
            if (handler != null)
            {
                handler.post(new Runnable() {

                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes from
        // preferences, so the menu reflects changes made with the indicator buttons.
        MenuItem menuitem = menu.findItem(R.id.shuffle_mode);
        SubMenu submenu;
        int i;
        // The condition assigns as it goes: it finds the shuffle item, then its submenu, then the
        // entry for the current mode, and stops at the first null.
        if (menuitem != null && (submenu = menuitem.getSubMenu()) != null && (menuitem = submenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on)) != null) {
            menuitem.setChecked(true);
        }
        menuitem = menu.findItem(R.id.repeat_mode);
        if (menuitem != null) {
            submenu = menuitem.getSubMenu();
            if (submenu != null) {
                i = R.id.repeat_mode_off;
                // OFF and any mode not listed keep the repeat_mode_off entry.
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        i = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        i = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                menuitem = submenu.findItem(i);
                if (menuitem != null) {
                    menuitem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Receives the storage-permission answer asked for by handleSetRingtoneRequest, whose request
     * code is the menu group. Group 3 maps to ringtone type 4. The stored track is used only when
     * permission is granted, and the pending request is cleared for every request code. The
     * default label comes first, but it still matches only codes other than 1 to 3.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
        switch (requestCode)
        {
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, 4);
                }
                break;
        }
        permissionRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * For expandable playlists, returning to the screen re-reads the manager status: an expanded
     * list is expanded again, a saved one is reloaded with the default max age, and any other
     * status leaves the current list.
     */
    @Override
    protected void onRestart() {
        PlaylistStatus playliststatus;
        super.onRestart();
        if (!playlistExpandable) {
            return;
        }
        AdManager.reset();
        playliststatus = Audio318471_PlaylistManager.readStatus(this);
        if (playliststatus == PlaylistStatus.EXPANDED) {
            expandPlaylist();
        } else
        if (playliststatus == PlaylistStatus.SAVED) {
            loadPlaylist(0x5265c00L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track-info dialog state and the item being fetched so onCreate can restore them.
     * The scroll offset is sampled from the live view only while dialog 2 is showing; otherwise no
     * offset is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        // These keys must stay the same as the ones onCreate reads, including their spelling.
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                int i = view.getScrollY();
                trackInfoScrollY = i;
                bundle.putInt("TrackInfoScrollY", i);
            }
        }
        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the player service once per start cycle and registers the three local receivers, then
     * draws the controls from whatever service state is already known. BIND_AUTO_CREATE creates
     * the service if it is not running.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.solnezo.Mp3.Ani.Carera.Offline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.solnezo.Mp3.Ani.Carera.Offline.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.solnezo.Mp3.Ani.Carera.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.solnezo.Mp3.Ani.Carera.Offline.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.solnezo.Mp3.Ani.Carera.Offline.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.solnezo.Mp3.Ani.Carera.Offline.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.solnezo.Mp3.Ani.Carera.Offline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.solnezo.Mp3.Ani.Carera.Offline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.solnezo.Mp3.Ani.Carera.Offline.Audio318471.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.solnezo.Mp3.Ani.Carera.Offline.Audio318471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.solnezo.Mp3.Ani.Carera.Offline.Audio318471.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.solnezo.Mp3.Ani.Carera.Offline.Audio318471.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.solnezo.Mp3.Ani.Carera.Offline.Audio318471.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving, cancels
     * the cache sync, unbinds the player service, unregisters the receivers and stops the blink
     * and refresh animations.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio318471_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        stopBlinking();
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch color: the controls bar keeps its background and the tints come from the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int iconColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null) {
                linearlayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(iconColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Second step of a ringtone request, after write settings is allowed: it also needs the
     * external-storage write permission. If that is held, the menu group maps to a ringtone type
     * (1 to 1, 2 to 2, 3 to 4) and the pending request is cleared. Otherwise it shows a rationale
     * dialog whose OK asks for the permission, or asks directly; the answer reaches
     * onRequestPermissionsResult with the group as request code, so the pending fields stay set
     * until then.
     */
    private void handleSetRingtoneRequest(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemId = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener onclicklistener =
                        new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialoginterface, int k) {
                                switch(k) {
                                    // Only the positive button goes on to the runtime permission
                                    // request, reusing the stored request code.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio318471.this,
                                                new String[] {
                                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                                },
                                                permissionRequestCode);
                                        return;

                                    default:
                                        permissionRequestCode = -1;
                                        pendingItemId = -1;
                                        return;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        permissionRequestCode = -1;
                                        pendingItemId = -1;
                                        return;
                                }
                            }

                        }
                 ;
                //oncancellistener
                DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialoginterface) {
                        permissionRequestCode = -1;
                        pendingItemId = -1;
                    }

                }
                 ;
                showConfirmDialog(getString(R.string.file_save_permission_request), onclicklistener, oncancellistener);
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[] {
                            "android.permission.WRITE_EXTERNAL_STORAGE"
                    }, requestCode);
            return;
        }

        switch (requestCode) {
            case 1:
                setRingtone(itemIndex, 1);
                break;

            case 2:
                setRingtone(itemIndex, 2);
                break;

            case 3:
                setRingtone(itemIndex, 4);
                break;

            default:
                break;
        }

        permissionRequestCode = -1;
        pendingItemId = -1;
    }

    /**
     * Click handler for the write-settings prompt: OK opens the system screen for this app's
     * package with request code 50, and any other button drops the pending request.
     */
    DialogInterface.OnClickListener onclicklistener =
            new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialoginterface, int k) {
                    switch(k)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            intent.setData(Uri.parse("package:com.solnezo.Mp3.Ani.Carera.Offline"));
                            startActivityForResult(intent, 50);
                            return;

                        default:
                            permissionRequestCode = -1;
                            pendingItemId = -1;
                            return;

                        case DialogInterface.BUTTON_NEGATIVE:
                            permissionRequestCode = -1;
                            pendingItemId = -1;
                            return;
                    }
                }

            }
            ;
    //oncancellistener
    DialogInterface.OnCancelListener oncancellistener = new DialogInterface.OnCancelListener() {
        public final void onCancel(DialogInterface dialoginterface) {
            permissionRequestCode = -1;
            pendingItemId = -1;
        }

    }
            ;

    /**
     * Stores the request before asking, so onActivityResult can resume it once the system screen
     * returns.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        permissionRequestCode = requestCode;
        pendingItemId = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), onclicklistener, oncancellistener);
    }

    /**
     * Reconciles a newly loaded playlist with the service's copy. If the service holds no list, or
     * one that matches this screen's, the new list is handed over with the service's playback
     * state. If the service's list does not match but is the same playlist, the new list's cursor
     * first moves to the service's playing track. A different playlist in the service leaves it
     * untouched.
     */
    private void applyLoadedPlaylist(Playlist playlist) {
        Playlist servicePlaylist;
        if (audioService == null || playlist == null) {
            return;
        }
        servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.checkState();
            if (!servicePlaylist.matches(this.playlist)) {
                if (!servicePlaylist.isSamePlaylist(playlist)) {
                    return;
                }
                int index = servicePlaylist.getCurrentIndex();
                // The service's own index is used only while the item there is the one it is
                // playing; otherwise the playing item is looked up in the new list, first as an
                // item and then by URI. Example: the service is at index 3 but plays an item now
                // at index 5 of the new list, so indexOf gives 5.
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = playlist.indexOf(currentItem);
                        if (index == -1) {
                            index = playlist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An index of -1 or out of range leaves the new list's cursor unchanged.
                if (playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }
            playlist.playbackState = audioService.getState();
        }
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
    }

    /**
     * Fills the dialog fields from stream metadata. With real metadata, the stream title follows
     * the track title after a blank line, and trackShoutcast lists online status, current and
     * unique listeners, peak, maximum and bitrate, one per line. Null or the instance returned by
     * empty() gives the track title alone. Artist, album and year are always blanked, so those
     * rows are hidden.
     */
    private void fillTrackInfo(AudioItem audioitem, IcecastMetadata icecastmetadata) {
        String shoutcast;
        if (icecastmetadata != null && icecastmetadata != IcecastMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackTitle = icecastmetadata.getStreamTitle().length() > 0 ? (new StringBuilder()).append(audioitem.title).append(lineSeparator).append(lineSeparator).append(icecastmetadata.getStreamTitle()).toString() : audioitem.title;
            shoutcast = (new StringBuilder())
                    .append(getString(icecastmetadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(icecastmetadata.currentListeners), Integer.valueOf(icecastmetadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(icecastmetadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(icecastmetadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(icecastmetadata.bitrate))).toString();
        } else {
            trackTitle = audioitem.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = audioitem.description;
    }

    /**
     * Last checks before handing the job to SetRingtoneService: external storage must be mounted,
     * the playlist and item must exist, the item must not be a live stream, and type 1 needs
     * telephony. Each failure shows a toast and stops. The service receives the item, the playlist
     * folder and the type.
     */
    private void setRingtone(int itemIndex, int ringtoneType) {
        // The literal is the value of Environment.MEDIA_MOUNTED, so any other storage state stops
        // here.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(
                    Audio318471.this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)
                    ), Toast.LENGTH_LONG

            ).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(Audio318471.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(itemIndex)) {
            audioItem = playlist.getItem(itemIndex);
        }

        if (audioItem == null) {
            Toast.makeText(
                    Audio318471.this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (audioItem.type.isLiveStream()) {
            Toast.makeText(
                    Audio318471.this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == 1) {
            Toast.makeText(
                    Audio318471.this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        Intent intent = new Intent(Audio318471.this, SetRingtoneService.class);
        intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Each text setter looks its view up once and caches it; if the layout has no such view the
     * call does nothing.
     */
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * statusText is updated even when the view is absent, so the saved state and the no_track
     * comparisons still see the text.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Picks the active tint from the argument, or from the toolbar theme when the argument is -1,
     * and derives the inactive tint from it, then tints every control. If the argument is -1 and
     * the theme attribute resolves to 0, activeColor keeps its previous value and inactiveColor
     * equals it. The shuffle and repeat indicators start with the inactive tint.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getActiveColor(ThemeUtils.wrapTheme(this, themeRes));
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, themeRes), activeColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    /**
     * SHUFFLE tints the current icon with activeColor; SEQUENTIAL and any other mode reset the
     * shuffle icon and tint it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shufflemode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local playlist and the service's, reshuffling on SHUFFLE. The
     * service's list is reshuffled only when its order differs from the local one, so a list
     * object shared by both is not shuffled twice. The mode is then stored under PLAYLIST_MODE,
     * which getShuffleMode reads first, and s is shown as a toast if it is not empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String s) {
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shufflemode;
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shufflemode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * OFF shows the plain repeat icon tinted inactive, ONE_TRACK the single-track icon tinted
     * active, and ALL_TRACKS the plain icon tinted active.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int color;
            switch (repeatmode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;

                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service, the local playlist and the REPEAT_MODE preference, then
     * redraws the indicator and shows s if it is not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatmode;
        }
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise it records the request
     * in startProgressWhenReady for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        boolean flag;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            flag = false;
        } else
        {
            flag = true;
        }
        startProgressWhenReady = flag;
    }

    /**
     * Redraws the controls from the service. When the service holds this playlist, the bar is
     * enabled and, for a prepared track, its maximum, position, both time labels and possibly the
     * title are set, with the one-second poll started while playing. Otherwise everything resets
     * to 0:00, the no_track title and the play button, blinking stops and the list redraws.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached or the status is
                    // missing or the no_track placeholder, so any other title already shown is
                    // kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    String positionString;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        positionString = TimeFormat.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        positionString = "0:00";
                    }

                    setCurrentTimeText(positionString);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Each refresh installs a new listener. Only changes made by the user seek, and
                // only while the service holds this playlist; the time label follows the drag in
                // both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public final void onProgressChanged(SeekBar seekbar, int currentPosition, boolean f) {
                        if (f && audioService != null) {
                            if (isPlaylistActive()) {
                                audioService.seekTo(currentPosition);
                            }
                            setCurrentTimeText(TimeFormat.format(currentPosition));
                        }
                    }

                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }


                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Preferences file holding PLAYLIST_MODE and REPEAT_MODE, kept apart from getPreferences(0),
     * the activity's own file used for the scroll position and track state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.solnezo.Mp3.Ani.Carera.Offline.AudioActivity", 0);
    }

    /**
     * Gives the manager the current playlist through its static slot, then asks it to write the
     * JSON file.
     */
    private void savePlaylist() {

        Intent saveIntent = new Intent("com.solnezo.Mp3.Ani.Carera.Offline.Audio318471.PlaylistManager.action.SAVE", null, this, Audio318471_PlaylistManager.class);

        saveIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.FILENAME", "Audio318471_playlist.json");
        Audio318471_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state and current index in the activity's own preferences; refreshPlaylistView
     * scrolls back to the stored row.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {

            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The PLAYLIST_MODE preference decides, defaulting to SEQUENTIAL when absent. The playlist,
     * service and SEQUENTIAL fallbacks run only when no preferences object is returned, since
     * valueOf never returns null; a stored name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup order as getShuffleMode, using REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode reapeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            reapeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (reapeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            } else if (audioService != null) {
                return audioService.getRepeatMode();
            } else {
                return Playlist.RepeatMode.OFF;
            }
        }
        return reapeatMode;
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing the max age in milliseconds.
     * PlaylistManagerReceiver handles the outcome, expanding from resources when the list was not
     * loaded.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.solnezo.Mp3.Ani.Carera.Offline.Audio318471.PlaylistManager.action.LOAD", null, this, Audio318471_PlaylistManager.class);
        loadIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.FILENAME", "Audio318471_playlist.json");
        loadIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Creates the adapter the first time and later swaps the playlist into it, then scrolls to the
     * row stored by savePlaybackState. With the service bound, a pending auto-play track starts
     * only when the service is stopped, or paused on another playlist, so playback in progress is
     * not interrupted; the auto-play index is cleared either way.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter playlistadapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio318471);
            playlistView.setAdapter(playlistadapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingRefresh) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingRefresh = false;
        }

    }

    /**
     * Gives the manager a playlist built from this screen's path, modes and owner only, then sends
     * the resource array ids so the manager can fill it and save the JSON afterwards. The spinner
     * keeps running until the expanded broadcast or an expand error arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.solnezo.Mp3.Ani.Carera.Offline.Audio318471.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio318471_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Audio318471/playlist_799306_633959_318471";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio318471_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio318471_track_files);
        expandIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio318471_track_titles);
        expandIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio318471_track_descriptions);
        expandIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio318471_track_types);
        expandIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.FILENAME", "Audio318471_playlist.json");
        expandIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * True when the bound service holds the same playlist as this screen. Playback controls and
     * AudioServiceReceiver depend on it, so playback of another list does not drive these
     * controls.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Takes ringtone types, not menu groups: 1, 2 and 4 each map to a label, and any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameResId;
        switch (type) {
            case 1:
                nameResId = R.string.ringtone;
                break;
            case 2:
                nameResId = R.string.notification_sound;
                break;
            case 4:
                nameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameResId);
    }

    private boolean hasTelephony() {
        // A null TelephonyManager counts as telephony present. PHONE_TYPE_NONE hides the ringtone
        // entry and blocks type 1.
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise it checks
     * whether the file exists at the service's cache path for that name.
     */
    private boolean isCacheFilePresent(String s) {
        return cacheService != null && s != null && s.length() > 0 && new File(cacheService.getCachePath(s)).exists();
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the button constant it
     * receives.
     */
    private void showConfirmDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        new AlertDialog.Builder(this)
                .setMessage(s)
                .setPositiveButton(android.R.string.ok, onclicklistener)
                .setNegativeButton(android.R.string.cancel, onclicklistener)
                .setOnCancelListener(oncancellistener)
                .create().show();
    }

    /**
     * Finishes a metadata fetch: it clears the pending state at once, then on the handler's thread
     * removes the spinner, fills the fields, resets the scroll to the top and opens dialog 2.
     * Posting keeps that dialog work on the main thread, whichever thread the callback runs on.
     */
    private void showTrackInfo(final AudioItem audioitem, final IcecastMetadata icecastmetadata) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(audioitem, icecastmetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioitem.uri);
                }
            });
        }

    }

    /**
     * Blanks every field, which makes dialog 2 hide all optional rows and show the no-title text.
     */
    void resetTrackInfo() {
        trackTitle = "";
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackShoutcast = "";
        trackDescription = "";
    }

    /** Pushes the track-info fields into the dialog's views, as preparing dialog 2 does. */
    void fillTrackInfoViews() {
        if (trackInfoDialog != null) {
            onPrepareDialog(2, trackInfoDialog);
        }
    }

    /** New track info opens at the top of the dialog. */
    void updateTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Shows the info of a live stream whose URL served a playlist.
     */
    void showTrackInfo(AudioItem item, Playlist playlist) {
        pendingTask = null;
        pendingItem = null;
        handler.post(PlaylistInfo.answer(playlist, new TrackInfoErrorRunnable(this), new TrackInfoFallback(this, item),
                new TrackInfoResultCallback(this, item)));
    }

    /**
     * False for null and true for any URI other than lastBadHtml. Example: once a page has given
     * no metadata, the same URI returns false, so the next request shows empty info without
     * fetching.
     */
    private boolean isNewHtml(String s) {
        boolean flag = false;
        if (s != null) {
            boolean flag1;
            if (!s.equals(lastBadHtml)) {
                flag1 = true;
            } else {
                flag1 = false;
            }
            flag = flag1;
        }
        return flag;
    }

    /**
     * Empty or null text shows nothing.
     */
    private void showToast(String s) {
        if (s != null && s.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(s);
                toast.show();
                return;
            }
        }
    }

    /**
     * Shows pause only when playing is requested and the service holds this playlist; when both
     * buttons exist, exactly one of them is visible afterwards.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing && isPlaylistActive()) {
            showPause = true;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE: View.GONE);
        }
    }

    /**
     * Moves the local cursor, then, if the adapter has an item at that index and the service is
     * bound, gives the service this playlist and starts that index with auto-resume off. If the
     * connection is not up, a bind is requested with the same intent and onServiceConnected
     * redraws the controls; otherwise they redraw at once.
     */
    private void playTrack(int songIndex) {
        if (playlist != null)
        {
            playlist.setCurrentIndex(songIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(songIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.TRACK_INDEX", songIndex);
            this.startService(playIntent);
            // Clearing the cached title view makes refreshPlaybackUi fetch the new now-playing
            // text.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBindRequested = true;
                this.bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Collapses the action view and clears any deferred start, so a later menu build does not
     * restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Needs the time view to have been looked up; the view is left visible after the timer stops.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On connect, takes the service from the binder's reference, redraws the controls and starts
     * blinking if this playlist is paused. If the service already has a non-empty copy of the same
     * playlist, the screen adopts that object so both share one cursor; if it has none or an empty
     * one, it receives this screen's list. A pending auto-play track, or track 0 on a pending
     * refresh, then starts, and the mode indicators redraw.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            updateModeIndicators();
        }

        // Only the bound flag is cleared here; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            serviceBound = false;
        }

    };

    /**
     * On connect, switches the cache service to the audio_cache.dat store and calls mergeAndDelete
     * with this screen's own cache file name. Disconnecting clears the bound flag and the cached
     * item reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
            cacheServiceBound = true;
            cacheService.changeCurrent("audio_cache.dat");
            cacheService.mergeAndDelete("Audio318471_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            cacheServiceBound = false;
            cachedItemRef = null;
        }

    };
    private Runnable progressUpdater;

    /**
     * Background pass reconciling cache records with storage and playback for each track. A cached
     * record whose file is missing, or whose storage is unavailable, loses autoplay; a DOWNLOADED
     * record gains autoplay if its file exists, else returns to NONE. With the service bound,
     * queued items download when auto-download is on, PLAYING or STREAMING marks on tracks that
     * are not current become STOPPED, and the current track's mark follows the service state. The
     * result reports whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio318471 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared against
                    // AudioItem.empty() instead, and samePlaylist being false also skips the
                    // live-status block below.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Checking isCancelled on each iteration lets the cancel from onStop end the
                    // pass early.
                    for (int k = 0; k < count && !isCancelled(); k++) {
                        AudioItem item = activity.playlist.getItem(k);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.isReady(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCacheFilePresent(cacheItem.filename))) {
                                        activity.cacheService.setAutoplay(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCacheFilePresent(cacheItem.filename)) {
                                        activity.cacheService.setAutoplay(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cachestate = cacheItem.state;
                                if (downloadAllowed && cachestate == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // Only the current track of this playlist gets a live status; if the
                            // service is neither playing nor paused, its mark is left as it is.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isReady(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCacheFilePresent(cacheItem.filename))) {
                                        activity.cacheService.setAutoplay(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCacheFilePresent(cacheItem.filename)) {
                                        activity.cacheService.setAutoplay(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the pass changed a record and the list view exists.
         */
        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean changed = (Boolean)obj;
            if (isCancelled())
            {
                return;
            }
            if (changed.booleanValue() && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the manager's results. Loaded and expanded lists replace the screen's playlist with
     * the manager's static current playlist, reapply the preferred modes, reconcile with the
     * service and redraw; a load also saves again and refreshes the playback controls, an expand
     * stops the spinner. A failed load falls back to expanding from resources, and an ERROR with
     * status ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean handToService = true;
            // It stays true only when the service exists and is idle or holds this playlist.
            // Then it is given the new list. This also keeps audioService non-null at the
            // setPlaylist call below.
            if ("com.solnezo.Mp3.Ani.Carera.Offline.Audio318471.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // handToService is decided against the playlist shown before the replacement
                // below.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    handToService = false;
                }
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist loaded = Audio318471_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.solnezo.Mp3.Ani.Carera.Offline.Audio318471.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }
            if ("com.solnezo.Mp3.Ani.Carera.Offline.Audio318471.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    handToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio318471_PlaylistManager.getCurrentPlaylist();
                if (expanded != null)
                {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyLoadedPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (handToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // A saved broadcast needs no action; for ERROR, the STATUS extra names the failure and
            // only ERROR_EXPANDING has an effect.
            if (!"com.solnezo.Mp3.Ani.Carera.Offline.Audio318471.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.solnezo.Mp3.Ani.Carera.Offline.Audio318471.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(status);
                    switch (playliststatus)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        return;

                    default:
                        return;
                    }
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if (!"com.solnezo.Mp3.Ani.Carera.Offline.SetRingtoneService.RINGTONE_SET".equals(s)) {
                "com.solnezo.Mp3.Ani.Carera.Offline.SetRingtoneService.ERROR".equals(s);
            }
        }
    }


    /**
     * Updates the controls from service broadcasts, but only while the service holds this
     * playlist. STATE_CHANGED switches on the state name and then redraws the list;
     * POSITION_CHANGED moves the bar and time label; NOW_PLAYING_TEXT_CHANGED sets the title;
     * ERROR shows its message as the title when one is present.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s;
            s = intent.getAction();
            if (!isPlaylistActive())
            {
                return;
            }
            if ("com.solnezo.Mp3.Ani.Carera.Offline.broadcast.STATE_CHANGED".equals(s)) {
                String state = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.STATE");
                intent.getIntExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws for any other
                // string or for null.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // The title is blanked only when it shows real text, so the no_track
                    // placeholder stays in place.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing redraws the whole control set, which also restarts the one-second
                    // position poll.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused starts the blinking time label; Preparing, Stopped and Playing stop
                    // it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.solnezo.Mp3.Ani.Carera.Offline.broadcast.POSITION_CHANGED".equals(s)) {
                if (seekBar != null) {
                    int j = intent.getIntExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(j);
                    setCurrentTimeText(TimeFormat.format(j));
                }
                return;
            }
            if ("com.solnezo.Mp3.Ani.Carera.Offline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
                String nowPlayingText = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder. Non-empty text that arrives while
                // stopped is blanked if a real title is showing. Example: with "Song" shown after
                // a stop, a new "Song" text blanks the title; with no_track shown, the new text
                // replaces it.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
                return;
            }
            if (!"com.solnezo.Mp3.Ani.Carera.Offline.broadcast.TRACK_CHANGED".equals(s))
            {
                if ("com.solnezo.Mp3.Ani.Carera.Offline.broadcast.ERROR".equals(s))
                {
                    s = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.ERROR_MESSAGE");
                    if (s != null)
                    {
                        setTrackTitle(s);
                    }
                }
            }
        }
    }

}
