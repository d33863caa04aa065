/*
 * Loads, expands and saves one playlist on the IntentService worker thread. Progress goes into a
 * status that is kept both in a field and in SharedPreferences, and results go out as local
 * broadcasts. onHandleIntent picks the work by intent action. LOAD goes through loadPlaylist.
 * EXPAND builds a new playlist from the static currentPlaylist plus four string-array resources,
 * and can then call savePlaylist. SAVE writes currentPlaylist. CANCEL takes effect in
 * onStartCommand, which sets flags and loader or expander state that the worker checks after
 * loading or expanding, while the static helpers read the stored status from any context.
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

public class Audio370807_PlaylistManager extends IntentService
{
  public Audio370807_PlaylistManager()
  {
    super("Audio370807_PlaylistManager");
    // Only the in-memory copy starts as UNKNOWN; the stored preference keeps whatever value an
    // earlier run wrote until setStatus runs.
    status = PlaylistStatus.UNKNOWN;
  }
  
  public static String getActionPrefix()
  {
    // Every action and broadcast string used below starts with this prefix.
    String ans = "com.solnezo.Mp3.Ani.Carera.Offline.Audio370807.PlaylistManager.";
    return ans;
  }
  
  /**
   * Static, so it outlives the service instance. LOAD, EXPAND and setCurrentPlaylist write it;
   * EXPAND and SAVE read it as their input.
   */
  private static Playlist currentPlaylist;
  
  static Intent createLoadIntent(Context context, String filename)
  {
    // The max age of 0 turns off the staleness check in loadPlaylist. An intent without this extra
    // would instead get onHandleIntent's default of 86400000 ms (24 hours).
    Intent ans = new Intent("com.solnezo.Mp3.Ani.Carera.Offline.Audio370807.PlaylistManager.action.LOAD", null, context, Audio370807_PlaylistManager.class);
    ans.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.FILENAME", filename);
    ans.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return ans;
  }
  
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Set only by onStartCommand and never cleared, so any later LOAD or EXPAND that this instance
   * handles is reported as cancelled.
   */
  private volatile boolean cancelled;
  
  /**
   * The volatile fields are written on the worker thread and read or cancelled from onStartCommand
   * and onDestroy on the main thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  
  private volatile Playlist.PlaylistLoader loader;
  
  private volatile PlaylistStatus status;
  
  /**
   * Returns null on a missing file, I/O failure, cancellation or staleness, and sets the matching
   * status for every case except cancellation. On success it sets FRESH and notifies AudioService
   * before the caller stores and broadcasts the playlist.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist ans = null;
    
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try
      {
        // Taken before load so the age is measured from when loading began, not from when it
        // ended.
        long loadStart = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled load returns null without setting a status here. The caller decides what
        // to report.
        if ((loader.isCancelled()) || (loader.isFailed())) {
          if (loader.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return ans;
        }
        // A positive maxAgeMillis rejects playlists older than that age
        long dt = loadStart - loader.timestamp;
        // Worked case: maxAgeMillis 86400000, loadStart 100000000, timestamp 10000000 gives dt
        // 90000000, which is over the limit, so STALE. A timestamp later than loadStart makes dt
        // negative and is also STALE.
        if ((maxAgeMillis > 0L) && ((dt < 0L) || (dt > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        ans = loader.buildPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(ans);
      }
      catch (FileNotFoundException x)
      {
        // This catch must stay before the IOException one, because FileNotFoundException is a
        // subclass and would otherwise be swallowed as ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException x)
      {
        x.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return ans;
  }
  
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    // Same preferences file and STATUS key that setStatus writes; mode 0 is MODE_PRIVATE.
    SharedPreferences sp = context.getSharedPreferences("com.solnezo.Mp3.Ani.Carera.Offline.Audio370807.PlaylistManager", 0);
    if ((sp != null) && (sp.contains("STATUS")))
    {
      String statusValue = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      // valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
      // constant name.
      result = PlaylistStatus.valueOf(statusValue);
    }
    return result;
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  /**
   * A null playlist, a null or empty filename, or an IOException all end at ERROR_SAVING plus an
   * error broadcast. Success sets SAVED, broadcasts PLAYLIST_SAVED and returns early so the error
   * path is skipped.
   */
  private void savePlaylist(Playlist result, String filename)
  {
    if ((result != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      
      // Replaces the shared loader field, so onDestroy and onStartCommand now act on this saving
      // loader.
      loader = new Playlist.PlaylistLoader(result);
      if (loader == null) {
        return;
      }
      try
      {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.solnezo.Mp3.Ani.Carera.Offline.Audio370807.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(savedIntent);
        return;
      }
      catch (IOException x)
      {
        x.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    
    broadcastError(filename, null);
  }
  
  /**
   * commit writes synchronously, so once this returns readStatus in any component sees the new
   * value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences sp = getSharedPreferences("com.solnezo.Mp3.Ani.Carera.Offline.Audio370807.PlaylistManager", 0);
    if (sp != null)
    {
      SharedPreferences.Editor e = sp.edit();
      if (e != null)
      {
        e.putString("STATUS", status.name());
        e.commit();
      }
    }
  }
  
  /**
   * The STATUS extra is read from this.status, so callers set the error status first. Filename and
   * playlist id are added only when non-null.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent errorIntent = new Intent();
    errorIntent.setAction("com.solnezo.Mp3.Ani.Carera.Offline.Audio370807.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory("android.intent.category.DEFAULT");
    errorIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      errorIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    broadcastManager.sendBroadcast(errorIntent);
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * These helpers read the stored status rather than the instance field, so callers need no
   * running service instance.
   */
  static boolean isExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    boolean ans = status == PlaylistStatus.EXPANDING;
    return ans;
  }
  
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    boolean ans = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    return ans;
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    boolean ans = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    return ans;
  }
  
  public void onCreate()
  {
    super.onCreate();
    // Every broadcast in this class goes through this manager, so onCreate must run before any
    // intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  public void onDestroy()
  {
    // A loader is left alone while status is SAVING. Otherwise a running or pending loader is
    // marked cancelled by writing its state directly, and the expander is cancelled in either
    // case.
    if (status != PlaylistStatus.SAVING) {
      if ((loader != null) && ((loader.isRunning()) || (loader.isPending())))
      {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
    }
    if ((expander != null) && ((expander.isRunning()) || (expander.isPending())) ) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.solnezo.Mp3.Ani.Carera.Offline.Audio370807.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.FILENAME");
        // Defaults to 86400000 ms (24 hours) when the extra is absent.
        long maxAge = intent.getLongExtra("com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename == null) || ("".equals(filename)))
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          
          broadcastError(filename, null);
        }
        else
        {
          Playlist result = loadPlaylist(filename, maxAge);
          // Cancellation wins over a built result: the playlist is dropped and an error is
          // broadcast even though loadPlaylist may already have called
          // AudioService.onPlaylistLoaded. The expander test can match an expander left over from
          // an earlier EXPAND.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            
            broadcastError(filename, null);
          }
          else if (((loader != null) && (loader.isCancelled())) || ((expander != null) && (expander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            
            broadcastError(filename, null);
          }
          else if (result != null)
          {
            if (result != null)
            {
              Intent intLoaded = new Intent();
              intLoaded.setAction("com.solnezo.Mp3.Ani.Carera.Offline.Audio370807.PlaylistManager.broadcast.PLAYLIST_LOADED");
              intLoaded.addCategory("android.intent.category.DEFAULT");
              // Set before sending so receivers of PLAYLIST_LOADED can fetch it with
              // getCurrentPlaylist.
              currentPlaylist = result;
              intLoaded.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.FILENAME", filename);
              intLoaded.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.PLAYLIST_ID", result.id);
              broadcastManager.sendBroadcast(intLoaded);
            }
          }
          else
          {
            Intent intNotLoaded = new Intent();
            intNotLoaded.setAction("com.solnezo.Mp3.Ani.Carera.Offline.Audio370807.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intNotLoaded.addCategory("android.intent.category.DEFAULT");
            // Carries whatever status loadPlaylist left, for example NOT_FOUND or STALE.
            intNotLoaded.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.STATUS", this.status.name());
            intNotLoaded.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intNotLoaded);
            return;
          }
        }
      }
      else
      {
        int filenamesArrayId;
        Playlist playlist;
        if ("com.solnezo.Mp3.Ani.Carera.Offline.Audio370807.PlaylistManager.action.EXPAND".equals(action))
        {
          setStatus(PlaylistStatus.EXPANDING);
          
          Playlist start = currentPlaylist;
          if (start == null)
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            
            broadcastError(null, null);
            return;
          }
          String playlistId = start.id;
          filenamesArrayId = 0;
          int titlesArrayId = 0;
          int descriptionsArrayId = 0;
          int trackTypesArrayId = 0;
          String filename = null;
          boolean saveAfterExpanding = false;
          
          // Each resource id defaults to 0 when its extra is missing. All four arrays go together
          // into addTracks.
          filenamesArrayId = intent.getIntExtra("com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.FILES_RES_ID", 0);
          titlesArrayId = intent.getIntExtra("com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.TITLES_RES_ID", 0);
          descriptionsArrayId = intent.getIntExtra("com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          trackTypesArrayId = intent.getIntExtra("com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          
          filename = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.FILENAME");
          // For an empty filename no save happens. A null filename still reads the flag, and
          // savePlaylist then rejects it with ERROR_SAVING.
          if (!"".equals(filename)) {
            saveAfterExpanding = intent.getBooleanExtra("com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
          }
          // This check happens before any building, so a cancel that arrives in time skips the
          // resource reads entirely.
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            
            broadcastError(null, start.id);
            return;
          }
          else if (start != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              expander = new Playlist.PlaylistExpander(start.id, start.name);
              if (expander != null)
              {
                String[] audioFileRelativePaths = resources.getStringArray(filenamesArrayId);
                String[] trackNames = resources.getStringArray(titlesArrayId);
                String[] trackDescriptions = resources.getStringArray(descriptionsArrayId);
                String[] trackTypeCodes = resources.getStringArray(trackTypesArrayId);
                // Copies source, extras, details and options from the starting playlist so the
                // expanded playlist keeps them.
                Playlist.PlaylistExpander currentExpander = expander;
                currentExpander.source = start.source;
                currentExpander.extras = start.extras;
                currentExpander.details = start.details;
                currentExpander.options = start.options;
                playlist = currentExpander.addTracks(audioFileRelativePaths, trackNames, trackDescriptions, trackTypeCodes).build();
              }
              else
              {
                playlist = null;
              }
            }
            else
            {
              playlist = null;
            }
          }
          else
          {
            playlist = null;
          }
          // Checked after build, so a cancel that arrives during addTracks is reported with the
          // original playlist id.
          if ((expander != null) && (expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            
            broadcastError(null, playlistId);
            return;
          }
          if (playlist != null)
          {
            // Order: status EXPANDED, AudioService notified, currentPlaylist replaced, broadcast
            // sent. Only then, if asked, comes a save, which moves status to SAVING and then SAVED
            // or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            
            AudioService.onPlaylistExpanded(playlist);
            if (playlist != null)
            {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction("com.solnezo.Mp3.Ani.Carera.Offline.Audio370807.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              expandedIntent.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = playlist;
              expandedIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            } else {
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            
            broadcastError(null, playlistId);
            return;
          }
        }
        else if ("com.solnezo.Mp3.Ani.Carera.Offline.Audio370807.PlaylistManager.action.SAVE".equals(action))
        {
          setStatus(PlaylistStatus.SAVING);
          
          // If no playlist has been loaded or expanded yet, this is null and savePlaylist reports
          // ERROR_SAVING.
          playlist = currentPlaylist;
          String filename = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.PlaylistManager.extra.FILENAME");
          savePlaylist(playlist, filename);
        }
        else
        {
          // CANCEL does its work in onStartCommand, so reaching the worker does nothing more.
          if ("com.solnezo.Mp3.Ani.Carera.Offline.Audio370807.PlaylistManager.action.CANCEL".equals(action)) {}
        }
      }
    }
  }
  
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // CANCEL is handled here on the main thread so it can reach a task already running on the
    // worker, rather than waiting in the queue behind it. The intent is still passed to super, so
    // it is also queued for onHandleIntent.
    if ((intent != null) && ("com.solnezo.Mp3.Ani.Carera.Offline.Audio370807.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null)
      {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
