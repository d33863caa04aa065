/*
 * Holds the tracks of one audio screen with a cursor into them, and moves that cursor under the
 * shuffle and repeat modes. A playlist comes from one of three nested builders. PlaylistBuilder
 * turns a screen's resource arrays into a list as given, PlaylistExpander replaces each m3u entry
 * with the tracks that list names, and PlaylistLoader restores a list from a JSON file or writes
 * one to it. The class has no public method that adds tracks, so only these builders fill the
 * private items list. checkState throws when called off the main thread, and isExpandable tells
 * beforehand whether an expansion is needed.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, the shuffle and repeat modes, and the folder of
 * the assets its files are read from.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * isSamePlaylist compares this field. A built playlist takes its owner's class name here, and
     * an expanded one takes its expander's id.
     */
    public String id = "";
    public String name = "";
    /** The asset folder of the playlist's files. */
    public String folder = "";
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    /** Free data that the screen attaches; kept through an expansion. */
    public Object extras;
    /** The asset folder that an expansion reads its m3u lists from. */
    public String details = "";
    /** The assets that an expansion reads its m3u lists from. */
    public AssetManager options;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * The cursor can hold a value outside the list, such as the default 0 on an empty list or any
     * value passed to setCurrentIndex or read from a file. Readers therefore check it with
     * isValidIndex before use.
     */
    private int currentIndex;

    /** Playlists are shared between the screens and the service: reconcile them on the main thread. */
    public static void checkState() {
        // A worker thread has a null or different looper, so a call from it throws
        // IllegalStateException.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are reconciled on the main thread");
        }
    }

    /** True when one of the tracks is an m3u list that the playlist manager has to expand. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        String[] types = context.getResources().getStringArray(typesResId);
        String[] files = context.getResources().getStringArray(filesResId);
        // The loop only walks as far as the shorter array and stops at the first PLAYLIST entry.
        // Each type string must name an ItemType constant, or valueOf throws
        // IllegalArgumentException.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.ItemType.valueOf(types[i]) == AudioItem.ItemType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index, including -1, gives null instead of throwing, so callers can pass
        // getCurrentIndex unchecked.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        // A bad cursor maps to -1, the same value that indexOf and indexOfUri return for a missing
        // track.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrent(int index) {
        // An invalid index is never current. getCurrentIndex gives -1 for a bad cursor, and the
        // second test keeps -1 itself from matching.
        return index == getCurrentIndex() && index != -1;
    }

    public AudioItem getCurrentItem() {
        // This reads the raw cursor, and getItem turns an out-of-range one into null.
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // When two tracks share a uri, the first one wins.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same list as another: the same id, even when it is another object. */
    public boolean isSamePlaylist(Playlist other) {
        // Ids are compared by value, so a copy reloaded from a file counts as the same list, while
        // matches would not. A null other is never the same.
        return other != null && id.equals(other.id);
    }

    /** The very same object. */
    public boolean matches(Playlist other) {
        return this == other;
    }

    public boolean hasSameOrder(Playlist other) {
        // Lists of different sizes differ at once. Otherwise each position is compared with
        // AudioItem.areSame, so the same tracks in another order count as different.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle() {
        // The current track is taken before shuffling and found again afterwards with indexOf.
        // When there is no current track, the cursor keeps its old value.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    /**
     * Moves to the next track and returns whether there is one to play. A finished track is
     * repeated under ONE_TRACK; the end of the list wraps under ALL_TRACKS or when the user asks.
     */
    public boolean next(AdvanceReason reason) {
        // An empty list never advances, whatever the modes.
        if (items.isEmpty()) {
            return false;
        }
        // Under ONE_TRACK a completed track leaves the cursor where it is, so the same track plays
        // again. A MANUAL skip still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        // Example with three tracks and the cursor at 2: COMPLETED under OFF returns false and
        // leaves the cursor at 2. COMPLETED under ALL_TRACKS, or MANUAL under any mode, sets the
        // cursor to 0 and returns true.
        if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Moves to the previous track, from the first to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            // Repeat mode plays no part here. Example with three tracks: a cursor of 0, or of -1,
            // becomes 2.
            currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        }
    }

    /**
     * Builds a playlist for a screen: path is "folder/name", and the owner's class name is its id.
     */
    public static class PlaylistBuilder {
        public String path = "";
        public String ownerClassName = "";
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * These are kept so the built playlist can hand them to an expansion as options.
         */
        private final AssetManager assets;
        private final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context) {
            assets = context.getAssets();
        }

        public PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            // This appends, so a second call adds the second set of arrays after the first. The
            // four arrays are read in parallel by index, and the files array sets the count.
            addItems(items, context.getResources().getStringArray(filesResId), context.getResources().getStringArray(titlesResId),
                    context.getResources().getStringArray(descriptionsResId), context.getResources().getStringArray(typesResId));
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = ownerClassName;
            // Example: "music/rock.m3u" gives folder "music" and name "rock.m3u". A path without a
            // slash gives folder "" and the whole path as name.
            int slash = path.lastIndexOf('/');
            playlist.folder = slash >= 0 ? path.substring(0, slash) : "";
            playlist.name = path.substring(slash + 1);
            // details copies folder, so an expansion reads its m3u lists from the same asset
            // folder.
            playlist.details = playlist.folder;
            playlist.options = assets;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items.addAll(items);
            // The shuffle runs after the items are copied, while the cursor is still 0. The track
            // that was first therefore stays current at its new position.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    private static void addItems(List<AudioItem> items, String[] files, String[] titles, String[] descriptions, String[] types) {
        // Builds one AudioItem per file, taking the title, description and type at the same index.
        // Each type string must be an ItemType constant name.
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.ItemType.valueOf(types[i])));
        }
    }

    /**
     * Builds the expanded list from the resource arrays: an m3u entry becomes the tracks it lists,
     * read from the assets and folder that options and details name.
     */
    public static class PlaylistExpander {
        public PlaylistSource source;
        public Object extras;
        public String details;
        public AssetManager options;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These flags are volatile, so a cancel from one thread is seen by the loops of an
         * addTracks running on another.
         */
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // running is true only for the length of the call. Entries keep their order: a
            // PLAYLIST entry is replaced in place by the tracks its list names, and any other
            // entry is kept as it is. Repeated calls add to the same list. Cancellation is checked
            // before each entry and between lines; tracks already added stay, but build then
            // returns null.
            running = true;
            List<AudioItem> entries = new ArrayList<>();
            addItems(entries, files, titles, descriptions, types);
            for (AudioItem entry : entries) {
                if (cancelled) {
                    break;
                }
                if (entry.type == AudioItem.ItemType.PLAYLIST) {
                    readM3u(entry);
                } else {
                    items.add(entry);
                }
            }
            running = false;
            return this;
        }

        /** Each line of an m3u list that is not a comment names a track; #EXTINF gives its title. */
        private void readM3u(AudioItem entry) {
            // The asset path is details, a slash and the entry's uri. Example: details "music" and
            // uri "rock.m3u" open "music/rock.m3u".
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(options.open(details + "/" + entry.uri), StandardCharsets.UTF_8))) {
                String title = null;
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The title is the text after the first comma, so "#EXTINF:123,Artist -
                        // Song" gives "Artist - Song". Without a comma indexOf gives -1, and the
                        // whole line, prefix included, becomes the title.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        boolean web = line.startsWith("http://") || line.startsWith("https://");
                        items.add(new AudioItem(line, title != null ? title : line, entry.description,
                                web ? AudioItem.ItemType.STREAM : AudioItem.ItemType.ASSET));
                        // The title is cleared so it applies only to the next track line.
                        title = null;
                    }
                }
            } catch (IOException e) {
                // An unreadable list adds no tracks.
                e.printStackTrace();
            }
        }

        /** The expanded playlist, or null when it was cancelled. */
        public Playlist build() {
            if (cancelled) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            // folder and details both take details, so the expanded list points at the asset
            // folder its m3u lists came from.
            playlist.folder = details;
            playlist.source = source;
            playlist.extras = extras;
            playlist.details = details;
            playlist.options = options;
            playlist.items.addAll(items);
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            // Pending means nothing was collected while the expander is neither running nor
            // cancelled. An expansion that finished with no tracks also reads as pending.
            return !running && items.isEmpty() && !cancelled;
        }
    }

    /**
     * Reads a playlist from, or writes it to, a JSON file of the app's files; the file records
     * when it was written.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, LOADING, PARSING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * volatile, so a CANCELLED state set from another thread stops the read loop in load.
         * Nothing in this class sets CANCELLED itself.
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded file was written. */
        public long timestamp;
        private final Playlist playlist;
        /**
         * load keeps the file's content here for buildPlaylist, so load has to run first.
         */
        private String text;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            // Reads the whole file in 4096-byte chunks and parses it here only for the timestamp.
            // A read or JSON error sets FAILED and reaches the caller as an IOException.
            state = LoadState.LOADING;
            try (FileInputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1 && state != LoadState.CANCELLED) {
                    out.write(buffer, 0, count);
                }
                text = out.toString("UTF-8");
                timestamp = new JSONObject(text).getLong("timestamp");
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
            // Only a load still marked LOADING moves on to PARSING, so a CANCELLED state set
            // during the read is kept.
            if (state == LoadState.LOADING) {
                state = LoadState.PARSING;
            }
        }

        public Playlist buildPlaylist(Context context) throws IOException {
            try {
                // Every key is required: a missing one throws JSONException, which becomes FAILED
                // and an IOException. An unknown mode or type name throws IllegalArgumentException
                // from valueOf, which this block does not catch.
                JSONObject json = new JSONObject(text);
                Playlist result = new Playlist();
                result.id = json.getString("id");
                result.name = json.getString("name");
                result.folder = json.getString("folder");
                // The file holds neither details nor options. They are rebuilt from the folder and
                // the app's assets, so a restored list can be expanded like a built one.
                result.details = result.folder;
                result.options = context.getAssets();
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"), track.getString("description"),
                            AudioItem.ItemType.valueOf(track.getString("type")));
                    result.items.add(item);
                }
                // The cursor is restored as saved, with no range check, and getCurrentIndex maps a
                // bad one to -1.
                result.currentIndex = json.getInt("currentIndex");
                state = LoadState.DONE;
                return result;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Writes the fields that buildPlaylist reads back, plus the current time as timestamp.
            // extras, source and playbackState are not written. MODE_PRIVATE replaces any earlier
            // file whole. A JSONException becomes FAILED and an IOException, while a stream
            // IOException propagates with the state left at SAVING.
            state = LoadState.SAVING;
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                json.put("timestamp", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("folder", playlist.folder);
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name()));
                }
                json.put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isRunning() {
            // SAVING does not count as running here.
            return state == LoadState.LOADING || state == LoadState.PARSING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }
    }
}
