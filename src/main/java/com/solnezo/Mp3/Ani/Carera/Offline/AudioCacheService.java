/*
 * Keeps an in-memory map of downloaded audio, keyed by source URI, for whichever map file is
 * current. It starts FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater with
 * explicit intents, and learns how each one ended from local broadcasts caught by four receivers
 * registered in onCreate. Its own AudioCache.broadcast events go out through the same
 * LocalBroadcastManager. The in-flight URI set and the activeDownloads counter decide when the
 * foreground download notification is dropped. The savingFile and loadingFile names stop the same
 * save or load from being started twice, and lastRequestTime against lastLoadedTime decides
 * whether the current map needs saving.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import androidx.core.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound and started service. onCreate must run before anything broadcasts, because it sets up
 * broadcastManager, the notification channel and the receivers. onDestroy unregisters the
 * receivers, starts a final save if the map is dirty, and detaches the map.
 */
public class AudioCacheService extends Service implements AudioCacheListener {

    /**
     * Every outgoing event and every receiver goes through this manager, so sending before
     * onCreate has set it would fail on null.
     */
    androidx.localbroadcastmanager.content.LocalBroadcastManager broadcastManager;
    /**
     * Created and registered once in onCreate. Nulled in onDestroy so a later onCreate registers
     * it again.
     */
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the map file whose save has been started and not yet reported back. startSaver
     * refuses a second save of the same name, and the saver receiver ignores broadcasts for any
     * other name. It returns to "" after SAVED, CANCELLED or ERROR.
     */
    private String savingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Name of the map file the loader is reading. loadFile skips a repeat request for it, and the
     * loader receiver ignores CANCELLED, FILE_NOT_FOUND and ERROR for other names.
     */
    private String loadingFile;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Map file that cacheMap belongs to. The empty string means none has been chosen yet, which
     * changeCurrent treats as the first selection and seeds the new map from the existing one.
     */
    private String currentFile = "";
    /**
     * Set only when the saver confirms SAVED. isDirty compares it with lastRequestTime, so a
     * confirmed save marks the map clean.
     */
    private long lastLoadedTime;
    /**
     * Moved forward on every status change and after each load or merge, which marks the current
     * map as needing a save.
     */
    private long lastRequestTime;
    /**
     * A map file to load once the running save ends. The saver receiver loads it and clears it,
     * and loadFile clears it when it starts loading that same name.
     */
    private String queuedFile = "";
    /**
     * Count of downloads started by enqueueDownload that have not yet finished, been cancelled or
     * failed. Each decrement clamps at zero, and reaching zero saves the map if dirty and leaves
     * the foreground state.
     */
    private int activeDownloads;
    /**
     * URIs with a download in flight. The set is created lazily and set back to null whenever it
     * empties, so every reader goes through the null-safe isPending or checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Built once and reused, so progress updates rewrite the same notification instead of making
     * new ones.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    // Cache maps kept in memory, keyed by file name
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null or empty name is ignored. A null map removes the entry instead of storing it, which
     * matters because ConcurrentHashMap rejects null values; for example registerCacheMap("a",
     * null) drops "a" from the registry.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps == null) {
            return;
        }
        if (map != null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Returns null when the name is null or empty, when nothing has been registered yet, or when
     * the name has no entry. Callers such as switchToFile take null to mean "load it from disk".
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap value = null;
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            value = cacheMaps.get(filename);
        }
        return value;
    }


    /**
     * Does nothing when the map is clean. startSaver adds its own checks, so an empty currentFile
     * or a save already running for that name also start nothing.
     */
    private void saveCurrent() {
        if (isDirty()) {
            System.currentTimeMillis();
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * The flag lives under the key "notfound_" plus the name in the private "AudioCacheService"
     * preferences, and mergeAndDelete reads it back to skip the loader. apply() writes in the
     * background, so a read straight afterwards in this process still sees the new value.
     */
    private static void markNotFound(final Context context, final String filename) {
        // Records in shared preferences that a file with this name could not be found.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Needs a non-empty name, a non-null map and no save already running under that name. The
     * intent carries only the file name, so the map is put into the static registry first for the
     * saver to look up.
     */
    private void startSaver(final String filename, final AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFile)) {
            Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCacheMap(filename, map);
            saverIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FILENAME", filename);
            // Set before the service starts, so a second call for the same name made before the
            // saver answers is dropped. ContextCompat uses startForegroundService on API 26 and
            // later and startService below that.
            savingFile = filename;
            androidx.core.content.ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
        }
    }

    /**
     * Delete callback given to every map this service creates or adopts. It turns the map's delete
     * result into a DELETED broadcast, or an ERROR broadcast carrying the formatted
     * unable_to_delete_file message with the path.
     */
    private AudioCacheMap.DeleteCallback mapListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(final String fromUri, final String path, final boolean success) {
            if (success) {
                sendDeleted(fromUri, path);
            } else {
                sendErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Starts with only the delete callback. onCreate attaches the status listener, switchToFile
     * and the merge-and-delete load replace the map, and onDestroy sets it to null, after which
     * every public query falls back to its empty answer.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Every status change counts as a change to the map. It moves lastRequestTime forward so
     * isDirty is true until the next confirmed save. It then broadcasts STATUS_CHANGE with the
     * state's enum name and the URI, and after that tells the optional listener.
     */
    private AudioCacheListener.StatusListener statusListener = new AudioCacheListener.StatusListener() {
        @Override
        public void onStatusChanged(final String fromUri, final CacheItem.CacheState state) {
        lastRequestTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.solnezo.Mp3.Ani.Carera.Offline.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.STATUS", state.name());
        intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
        if (listener != null) {
            listener.onStatusChanged(fromUri, state);
        }
        }
    };

    // Starts downloading the URI into the cache unless it is already cached or pending
    @Override
    public final boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // Checked before anything else, so a repeat request for a URI still downloading returns
        // true without starting a second download or raising activeDownloads.
        if (isPending(fromUri)) {
            return true;
        }
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // A cached entry is only trusted if its file is still on disk. When the file is gone the
        // code falls through and downloads it again; when it exists the item is set to READY and
        // ALREADY_IN_CACHE reports the path.
        if (!overwrite && cacheMap.isInCache(fromUri)) {
            String path = cacheMap.getPath(fromUri);
            if (new File(path).exists()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                Intent intent = new Intent();
                intent.setAction("com.solnezo.Mp3.Ani.Carera.Offline.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FROM_URI", fromUri);
                intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.TO_PATH", path);
                broadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        // When storage is unavailable, the method returns false and changes no state.
        if (CacheSettings.isStorageAvailable()) {
            Notification notification = getNotificationBuilder().setContentText("").build();
            // Raised before startForeground. Each increment is matched by one decrement in a
            // receiver when the download finishes, is cancelled or fails.
            activeDownloads++;
            startForeground(R.id.audio_download_notification, notification);
            cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
            new File(cacheMap.getDirectory()).mkdirs();
            // A fresh name is stored in the map before getPath is read, so TO_PATH points at the
            // new file and not at any earlier one.
            String filename = cacheMap.createFilename(fromUri);
            cacheMap.setFilename(fromUri, filename);
            Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
            intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FROM_URI", fromUri);
            intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.TO_PATH", cacheMap.getPath(fromUri));
            intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.AUTOPLAY", autoplay);
            // Records which map file was current when the download was queued. The receivers
            // compare this with currentFile when the result arrives, and send the result to
            // AudioCacheUpdater if the user has switched maps in between.
            intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.TIMESTAMP", System.currentTimeMillis());
            if (autoplayIntent != null) {
                intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
            intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.OVERWRITE", false);
            ArrayList<String> mime_types = new ArrayList<>();
            mime_types.add("text/html");
            intent.putStringArrayListExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.UNACCEPTABLE_MIME_TYPES", mime_types);
            startService(intent);
            // Added after the downloader is started. The DOWNLOADING broadcast adds it again,
            // which is harmless because the set keeps one copy.
            addPendingDownload(fromUri);
            return true;
        }
        return false;
    }

    /**
     * The set is created on first use. Adding a URI that is already present changes nothing.
     */
    private void addPendingDownload(final String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new androidx.collection.ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    @Override
    public final void setAutoplay(final String fromUri, final boolean autoplay) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, autoplay);
        }
    }

    /**
     * Like setStatus, does nothing while there is no map, as after onDestroy.
     */
    @Override
    public final void setProgress(final String fromUri, final int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    @Override
    public final void setStatus(final String fromUri, final CacheItem.CacheState state) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, state);
        }
    }

    /**
     * Plain request: keep any existing cached copy, no autoplay and no autoplay intent.
     */
    @Override
    public final boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items are sent a cancel request, and this method changes no state
     * itself. The status and counters are updated later, when FileDownloaderReceiver gets the
     * downloader's CANCELLED broadcast.
     */
    @Override
    public final void cancelDownload(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheState state = cacheMap.getStatus(fromUri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) { // Busy
                final Intent intent = new Intent("com.solnezo.Mp3.Ani.Carera.Offline.FileDownloader.action.CANCEL", null, getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FROM_URI", fromUri);
                intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when there is no map, the URI is empty, storage is unavailable or the URI is
     * not cached. Returns true when the request was accepted: an empty path leaves nothing to
     * delete, and an existing file is deleted in the background, so true does not mean the delete
     * worked.
     */
    @Override
    public final boolean deleteCached(final String fromUri) {
        if (cacheMap == null) {
            return false;
        }
        if (fromUri == null || fromUri.length() <= 0 || CacheSettings.isStorageAvailable() == false || !cacheMap.isInCache(fromUri)) {
            return false;
        }
        final String path = cacheMap.getPath(fromUri);
        if (path == null || path.length() <= 0) {
            return true;
        }
        File file = new File(path);
        if (file.exists()) {
            // Runs after the background delete. On success it clears the downloaded flag, sets
            // READY and broadcasts DELETED; on failure it broadcasts ERROR with the path in the
            // message.
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleted(final boolean success) {
                    if (success) {
                        cacheMap.setDownloaded(fromUri, false);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                        sendDeleted(fromUri, path);
                    } else {
                        sendErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            }).execute(path);
        }
        else {
            // The file is already gone, so the entry is reset at once and no DELETED broadcast is
            // sent.
            cacheMap.setDownloaded(fromUri, false);
            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
        }
        return true;
    }

    @Override
    public final CacheItem getItem(String fromUri) {
        // These four queries answer with an empty item, false or "" while cacheMap is null.
        return cacheMap != null? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    @Override
    public final boolean isReady(String fromUri) {
        return cacheMap != null? cacheMap.hasItem(fromUri) : false;
    }

    @Override
    public final boolean isInCache(String fromUri) {
        return cacheMap != null? cacheMap.isInCache(fromUri) : false;
    }

    @Override
    public final String getCachePath(String fromUri) {
        return cacheMap != null? cacheMap.getPath(fromUri) : "";
    }

    /**
     * Optional extra status listener. statusListener calls it after its own broadcast, only when
     * it is non-null.
     */
    private AudioCacheListener.StatusListener listener;

    /**
     * The name must not be null, because its length is read first. Choosing the same file again
     * does nothing. With no current file, the new map is seeded from the existing one. Otherwise
     * the old map is registered and saved under its own name, and the switch is made without
     * seeding.
     */
    @Override
    public final void changeCurrent(final String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (cacheMap != null) {
            if (filename.equals(currentFile)) {
                return;
            }
            if (currentFile == null || currentFile.length() <= 0) {
                switchToFile(filename, true);
            } else {
                // Keeps the old map in the registry, so switching back to this name reuses it
                // without reading the file again.
                registerCacheMap(currentFile, cacheMap);
                saveCache(currentFile);
                switchToFile(filename, false);
            }
        }
        else {
            // Only reached after onDestroy has nulled the map. With no current map there is
            // nothing to seed from.
            switchToFile(filename, false);
        }
    }

    /**
     * Uses the live map when the name is current and the registered one otherwise. An unknown name
     * gives a null map, so startSaver does nothing.
     */
    private void saveCache(final String filename) {
        startSaver(filename, currentFile.equals(filename) ? cacheMap : getCacheMap(filename));
    }

    /**
     * Ignores an empty name or a load already running for it. The loader's result is applied by
     * AudioCacheLoaderReceiver, and only if the name is still current when LOADED arrives.
     */
    final void loadFile(final String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFile)) {
            return;
        }
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FILENAME", filename);
        // Set before the service starts, so a repeat request arriving before the loader answers is
        // skipped.
        loadingFile = filename;
        startService(intent);
        if (filename.equals(queuedFile)) {
            queuedFile = "";
        }
    }

    /**
     * With no registered map, a new empty map becomes current at once and the loader is started.
     * When LOADED arrives for this name, the receiver calls this method again with seeding, and if
     * the registry then holds a different map, the entries of the current map are merged into it.
     */
    private void switchToFile(final String filename, final boolean seedFromCurrent) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        }
        else {
            // A map taken from the registry may have been built without this service's listeners,
            // so both are attached again before it becomes current.
            map.deleteCallback = mapListener;
            map.statusListener = statusListener;
            // Seeding copies the current entries into the target map only when the two are
            // different objects. This keeps downloads recorded during a switch, for example while
            // the loader was still running.
            if (seedFromCurrent && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        // Updated last, so currentFile never names a map that has not yet been put in place.
        currentFile = filename;
    }

    /**
     * Skips the current file and any name marked not-found by an earlier attempt. Otherwise it
     * starts the loader with MERGE_AND_DELETE, and the loader receiver folds that file's entries
     * into the current map and deletes the file.
     */
    @Override
    public final void mergeAndDelete(final String filename) {
        if (filename.length() <= 0) {
            return;
        }
        if (!filename.equals(currentFile)) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    // Pay attention to the result of past attempts to read this file.
                    notFound = prefs.getBoolean("notfound_" + filename, false);
                }
            }
            if (!notFound) {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FILENAME", filename);
                intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients bind to get this instance through ServiceBinder.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Receivers are registered only if the field is null, so a receiver is never registered twice.
     * Each filter lists the helper service's result actions.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later. The id "audio_cache" must match
        // the one getNotificationBuilder uses, and the channel is low importance, hidden on the
        // lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces the map when it is missing or is the shared AudioCacheMap.EMPTY instance, so
        // the status listener below is never attached to that shared object.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                "com.solnezo.Mp3.Ani.Carera.Offline.FileDownloader.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.solnezo.Mp3.Ani.Carera.Offline.FileDownloader.broadcast.DOWNLOADING");
            broadcastFilter.addAction("com.solnezo.Mp3.Ani.Carera.Offline.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("com.solnezo.Mp3.Ani.Carera.Offline.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.solnezo.Mp3.Ani.Carera.Offline.FileDownloader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, broadcastFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                "com.solnezo.Mp3.Ani.Carera.Offline.AudioCacheSaver.broadcast.SAVED");
            broadcastFilter.addAction("com.solnezo.Mp3.Ani.Carera.Offline.AudioCacheSaver.broadcast.CANCELLED");
            broadcastFilter.addAction("com.solnezo.Mp3.Ani.Carera.Offline.AudioCacheSaver.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, broadcastFilter);
                // Cleared so the first startSaver call is not blocked by a name left over from
                // before.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                "com.solnezo.Mp3.Ani.Carera.Offline.AudioCacheLoader.broadcast.LOADED");
            broadcastFilter.addAction("com.solnezo.Mp3.Ani.Carera.Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            broadcastFilter.addAction("com.solnezo.Mp3.Ani.Carera.Offline.AudioCacheLoader.broadcast.CANCELLED");
            broadcastFilter.addAction("com.solnezo.Mp3.Ani.Carera.Offline.AudioCacheLoader.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, broadcastFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                "com.solnezo.Mp3.Ani.Carera.Offline.AudioCacheUpdater.broadcast.SAVED");
            broadcastFilter.addAction("com.solnezo.Mp3.Ani.Carera.Offline.AudioCacheUpdater.broadcast.CANCELLED");
            broadcastFilter.addAction("com.solnezo.Mp3.Ani.Carera.Offline.AudioCacheUpdater.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, broadcastFilter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no late helper broadcast changes a map that is being
     * taken down.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing savingFile here means saveCurrent below is not blocked by a save still
            // running for the same name.
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Starts a final save if the map is dirty. startSaver also registers the map in the static
        // registry, so the saver can still find it after this instance drops its reference.
        saveCurrent();

        // The listeners are detached so a map kept in the registry no longer calls back into this
        // destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Sorts started intents by action. START and SET_ITEM do nothing. SAVE_CACHE and LOAD_CACHE
     * fall back to currentFile when no name is given, and DOWNLOAD and DELETE pass their extras to
     * the matching method. START_NOT_STICKY means the system does not restart the service on its
     * own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.solnezo.Mp3.Ani.Carera.Offline.AudioCache.action.START")) {

        }else if (action.equals("com.solnezo.Mp3.Ani.Carera.Offline.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            // Without ONLY_IF_CHANGED the save always starts. With it set, a clean map is skipped;
            // for example lastRequestTime 900 against lastLoadedTime 1000 saves nothing.
            if (!intent.getBooleanExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.ONLY_IF_CHANGED", false) || isDirty()) {
                saveCache(filename);
            }
        }else if (action.equals("com.solnezo.Mp3.Ani.Carera.Offline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            loadFile(filename);
        }else if (action.equals("com.solnezo.Mp3.Ani.Carera.Offline.AudioCache.action.SET_ITEM")) {
        }else if (action.equals("com.solnezo.Mp3.Ani.Carera.Offline.AudioCache.action.DOWNLOAD")) {
            enqueueDownload(intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FROM_URI"),
                    intent.getBooleanExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.AUTOPLAY_INTENT"));
        }else if (action.equals("com.solnezo.Mp3.Ani.Carera.Offline.AudioCache.action.DELETE")) {
            deleteCached(intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FROM_URI"));
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent iIntent)
    {
        super.onTaskRemoved(iIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Example: a status change at 1200 after a confirmed save at 1000 gives 1200 > 1000, so the
     * map is dirty. The next SAVED sets lastLoadedTime to a later time and the result turns false.
     */
    private boolean isDirty() {
        return lastRequestTime > lastLoadedTime;
    }

    /**
     * Lazily built on the "audio_cache" channel. It is ongoing and alerts only once, so the many
     * progress updates reuse one silent notification.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Generic error event with an empty FILE extra and no message.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.solnezo.Mp3.Ani.Carera.Offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void sendLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.solnezo.Mp3.Ani.Carera.Offline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendCancelled(final String filename) {
        Intent intent = new Intent();
        intent.setAction("com.solnezo.Mp3.Ani.Carera.Offline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDownloaded(final String fromUri, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.solnezo.Mp3.Ani.Carera.Offline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(final String fromUri, final String path) {
        Intent intent = new Intent();
        intent.setAction("com.solnezo.Mp3.Ani.Carera.Offline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FROM_URI", fromUri);
        intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the error text together with the URI or file name it concerns, in the FILE extra.
     */
    final void sendErrorMessage(final String filename, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.solnezo.Mp3.Ani.Carera.Offline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Null-safe, so it can be called after the set has been reset to null.
     */
    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /**
     * Handles FileDownloader results. Each one is first checked against currentFile through its
     * AUDIO_CACHE_FILENAME. Results queued under another map file are still applied to the current
     * map when that map already has the URI, and are ignored when it does not.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isCurrentFile = false;
            String filename = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.AUDIO_CACHE_FILENAME");
            if (filename != null && filename.equals(currentFile)) {
                isCurrentFile = true;
            }
            // Marks the item DOWNLOADING, records the URI as pending and sends the service's own
            // DOWNLOADING broadcast. There is no return here, but no later action check matches.
            if ("com.solnezo.Mp3.Ani.Carera.Offline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || (isCurrentFile == false && cacheMap.hasItem(fromUri) == false)) {
                    return;
                }
                String toPath = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.TO_PATH");
                cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                addPendingDownload(fromUri);
                Intent broadcast = new Intent();
                broadcast.setAction("com.solnezo.Mp3.Ani.Carera.Offline.AudioCache.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(broadcast);
            }

            // A finished download updates the current map whenever the map is current or already
            // holds the URI. Separately, a result queued under another map file is passed on to
            // AudioCacheUpdater, so both can happen for the same broadcast.
            if ("com.solnezo.Mp3.Ani.Carera.Offline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0) {
                    return;
                }

                boolean decrement = true;
                if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                    String path = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.TO_PATH");
                    cacheMap.setDownloaded(fromUri, true);
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                    // The autoplay intent travels with the download request and is fired once the
                    // file exists. A CanceledException means the target no longer takes it, and it
                    // is ignored.
                    if (intent.getBooleanExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent
                                .getParcelableExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Swallow exception.
                            }
                        }
                    }
                    // The counter is lowered only for downloads this service counted: results for
                    // the current file, or URIs still pending. A result from another map file for
                    // a URI that is not pending leaves activeDownloads alone.
                    if (isCurrentFile == false && isPending(fromUri) == false) {
                        decrement = false;
                    }
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    sendDownloaded(fromUri, path);
                    if (decrement) {
                        activeDownloads--;
                        // At zero the counter is clamped, a dirty map is saved, and
                        // stopForeground(true) removes the download notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
                if (isCurrentFile == false) {
                    // The download belongs to another cache file, so let the updater record it there
                    String oldFilename = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.AUDIO_CACHE_FILENAME");
                    String path = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.TO_PATH");
                    // Needs a non-empty map file name, URI and path. All the downloader's extras
                    // are copied, so AUTOPLAY and AUTOPLAY_INTENT reach the updater, and KEY and
                    // PATH are added. The updater's answer comes back through
                    // AudioCacheUpdaterReceiver, which completes the pending bookkeeping.
                    if (oldFilename != null && !oldFilename.isEmpty()) {
                        if (fromUri != null && !fromUri.isEmpty()) {
                            if (path != null && !path.isEmpty()) {
                                Intent updaterIntent = new Intent("com.solnezo.Mp3.Ani.Carera.Offline.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                        getApplicationContext(), AudioCacheUpdater.class);
                                if (intent != null) {
                                    updaterIntent.putExtras(intent.getExtras());
                                }
                                updaterIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.AUDIO_CACHE_FILENAME", oldFilename);
                                updaterIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.KEY", fromUri);
                                updaterIntent.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.PATH", path);
                                androidx.core.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                            }
                        }
                    }
                }
                return;
            }

            // Only updates the notification and leaves the map alone. The shown name is whatever
            // follows the last '/' in TO_PATH, or the last '\\' if there is no '/'; for example
            // "/cache/a/song.mp3" becomes "song.mp3".
            if ("com.solnezo.Mp3.Ani.Carera.Offline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || (isCurrentFile == false && cacheMap.hasItem(fromUri) == false)) {
                    return;
                }
                long progressBytes = intent.getLongExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.PROGRESS_BYTES", 0);
                long totalBytes = intent.getLongExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.TOTAL_BYTES", 0);
                String downloadName = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.TO_PATH");
                if (downloadName == null) {
                    downloadName = "";
                }
                else {
                    int pos = downloadName.lastIndexOf('/');
                    if (pos < 0) {
                        pos = downloadName.lastIndexOf('\\');
                    }
                    if (pos >= 0) {
                        downloadName = downloadName.substring(pos + 1);
                    }
                }
                Notification notification = getNotificationBuilder()
                        .setContentText(downloadName)
                        .setProgress((int)totalBytes, (int)progressBytes, false)
                        .build();
                // Uses the same id as startForeground, so the foreground notification itself is
                // updated.
                notificationManager.notify(R.id.audio_download_notification, notification);
                return;
            }

            // The item is set to CANCELLED whenever the map owns the URI. The pending set and
            // counter change only for the current file or a URI still pending, as for DOWNLOADED.
            if ("com.solnezo.Mp3.Ani.Carera.Offline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || (isCurrentFile == false && cacheMap.hasItem(fromUri) == false)) {
                    return;
                }

                cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                if (isCurrentFile == false && isPending(fromUri) == false) {
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrent();
                    stopForeground(true);
                }
                return;
            }

            // Sets the item to ERROR, then rebroadcasts the downloader's message when there is
            // one, otherwise falls back to the generic error. After that the counter is handled as
            // for CANCELLED.
            if ("com.solnezo.Mp3.Ani.Carera.Offline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || (isCurrentFile == false && cacheMap.hasItem(fromUri) == false)) {
                    return;
                }
                cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                String message = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Intent cacheBroadcast = new Intent();
                    cacheBroadcast.setAction("com.solnezo.Mp3.Ani.Carera.Offline.AudioCache.broadcast.ERROR");
                    cacheBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    cacheBroadcast.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FILE", message);
                    broadcastManager.sendBroadcast(cacheBroadcast);
                } else {
                    sendError();
                }
                if (isCurrentFile == false && isPending(fromUri) == false) {
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(fromUri);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrent();
                    stopForeground(true);
                }
            }
        }
    }

    /**
     * Reacts only to broadcasts for the name in savingFile. Each of the three outcomes clears
     * savingFile and then loads a queued file, so a load waits for the save of the same data to
     * end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solnezo.Mp3.Ani.Carera.Offline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }
                // Marks the map clean as of now; any later status change makes it dirty again.
                lastLoadedTime = System.currentTimeMillis();
                Intent cacheBroadcast = new Intent();
                cacheBroadcast.setAction("com.solnezo.Mp3.Ani.Carera.Offline.AudioCache.broadcast.SAVED");
                cacheBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                cacheBroadcast.putExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(cacheBroadcast);
                savingFile = "";
                // The explicit reset covers the case where loadFile returned early because that
                // name was already loading and so did not clear it.
                if (queuedFile != null && queuedFile.length() > 0) {
                    loadFile(queuedFile);
                    queuedFile = "";
                }
                return;
            }

            if ("com.solnezo.Mp3.Ani.Carera.Offline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }
                sendCancelled(filename);
                savingFile = "";
                if (queuedFile != null && queuedFile.length() > 0) {
                    loadFile(queuedFile);
                    queuedFile = "";
                }
                return;
            }

            if ("com.solnezo.Mp3.Ani.Carera.Offline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FILENAME");
                if (filename == null || !filename.equals(savingFile)) {
                    return;
                }
                sendError();
                savingFile = "";
                if (queuedFile != null && queuedFile.length() > 0) {
                    loadFile(queuedFile);
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. A normal load is applied only if its file is still
     * current, while a merge-and-delete load folds the file into the current map. Loads without
     * MERGE_AND_DELETE are matched against loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.solnezo.Mp3.Ani.Carera.Offline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                // Runs only when the loaded file is not current and its map is registered. The
                // loaded map takes the current entries and becomes the current map under
                // currentFile's name. The source file is then deleted from the app's private files
                // directory and marked not-found, and its registry entry is removed.
                if (intent.getBooleanExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.MERGE_AND_DELETE", false)) {
                    boolean merged = false;
                    if (!filename.equals(currentFile)) {
                        AudioCacheMap map = getCacheMap(filename);
                        if (map != null) {
                            map.deleteCallback = mapListener;
                            map.statusListener = statusListener;
                            if (map != cacheMap && cacheMap != null) {
                                map.merge(cacheMap);
                            }
                            cacheMap = map;
                            // From here on the registry maps the current name to the adopted map,
                            // so later saves and lookups under currentFile use it.
                            registerCacheMap(currentFile, cacheMap);
                            File file = getFileStreamPath(filename);
                            String filePath = file.getAbsolutePath();
                            if (file.exists()) {
                                // The delete runs in the background and its result is ignored.
                                // Either way the not-found mark below stops this file from being
                                // merged again.
                                new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleted(boolean success) {
                                    }
                                }).execute(filePath);
                            }
                            markNotFound(AudioCacheService.this, filename);
                            if (filename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                            merged = true;
                        }
                    }
                    if (merged == false) {
                        return;
                    }
                    // The merged map is marked dirty, so the next save writes it under
                    // currentFile.
                    lastRequestTime = System.currentTimeMillis();
                    sendLoaded(filename);
                    return;
                }
                // A load that finishes after the user has moved to another file is dropped.
                // loadingFile is cleared only if it still names that file.
                if (!filename.equals(currentFile)) {
                    if (filename.equals(loadingFile)) {
                        loadingFile = "";
                    }
                    return;
                }
                // switchToFile now finds the registered map for this name and merges in any
                // entries the temporary empty map gathered while loading.
                switchToFile(filename, true);
                if (filename.equals(queuedFile)) {
                    queuedFile = "";
                }
                lastRequestTime = System.currentTimeMillis();
                sendLoaded(filename);
                loadingFile = "";
                return;
            }

            if ("com.solnezo.Mp3.Ani.Carera.Offline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FILENAME");
                if (filename == null || !filename.equals(loadingFile)) {
                    return;
                }
                sendCancelled(filename);
                loadingFile = "";
                return;
            }

            // In merge mode the file is marked not-found whatever loadingFile holds, because merge
            // loads never set it. A missing file in a normal load broadcasts the generic error and
            // leaves the empty map from switchToFile as current.
            if ("com.solnezo.Mp3.Ani.Carera.Offline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FILENAME");
                if (intent.getBooleanExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }
                if (filename == null || !filename.equals(loadingFile)) {
                    return;
                }
                sendError();
                loadingFile = "";
                return;
            }

            if ("com.solnezo.Mp3.Ani.Carera.Offline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.FILENAME");
                // Other errors in merge mode are dropped without a not-found mark, so a later
                // mergeAndDelete tries that file again.
                if (intent.getBooleanExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (filename == null || !filename.equals(loadingFile)) {
                    return;
                }
                sendError();
                loadingFile = "";
            }
        } // End receive
    } // End receiver

    /**
     * Handles AudioCacheUpdater results for downloads recorded into a map file that is not
     * current. The URI arrives as KEY, and only URIs still pending change the pending set and the
     * counter.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Fires the autoplay intent if one was copied through, then broadcasts DOWNLOADED. The
            // counter is lowered only when the key was pending; a non-pending key just gets the
            // broadcast.
            if ("com.solnezo.Mp3.Ani.Carera.Offline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.KEY");
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.PATH");
                if (intent.getBooleanExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // swallow
                        }
                    }
                }
                if (isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    sendDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        stopForeground(true);
                    }
                    return;
                }

                sendDownloaded(key, path);
                return;
            }

            // Only bookkeeping: the pending entry and the counter are released, with no status
            // change or broadcast, because the map involved is not the current one.
            if ("com.solnezo.Mp3.Ani.Carera.Offline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.KEY");
                if (key == null || key.length() <= 0 || isPending(key) == false) {
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrent();
                    stopForeground(true);
                }
                return;
            }

            // Handled the same way as CANCELLED: a pending key is released and the counter
            // lowered, and nothing is broadcast.
            if ("com.solnezo.Mp3.Ani.Carera.Offline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.solnezo.Mp3.Ani.Carera.Offline.extra.KEY");
                if (key == null || key.length() <= 0 || isPending(key) == false) {
                    return;
                }
                if (pendingDownloads != null) {
                    pendingDownloads.remove(key);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrent();
                    stopForeground(true);
                }
            }
        } // End receive
    } // End receiver
}
