/*
 * Fetches a stream URL in the background, reading at most about TAG_BYTES of the answer as UTF-8
 * text. From the content type and the text's first line it decides whether the answer is an m3u or
 * pls playlist; if not, it scrapes label/value table rows of a status page into IcecastMetadata.
 * onPostExecute then tells the playlist listener of a playlist, or the metadata listener of the
 * metadata or the error that fail() recorded.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks up a live stream: reads its status page into IcecastMetadata, or, when the URL serves a
 * playlist (m3u or pls) instead, hands that playlist to the playlist listener.
 */
public class HtmlLoadTask extends LoaderTask<String> {
    /** Told the status page's metadata, with the URL it came from. */
    public interface MetadataListener {
        void onMetadataDownloaded(String description, IcecastMetadata metadata);

        void onError(int state, String errorMessage);
    }

    /** Told the playlist that a live stream's URL serves; code -1 is an I/O error, -3 an unreadable answer. */
    public interface PlaylistListener {
        void onPlaylistLoaded(Playlist playlist);

        void onLoadFailed(String html, int code);
    }

    /**
     * Matches a table row such as "Stream Status:</td><td class=x>Up</td>", capturing the label
     * "Stream Status" and the value "Up"; the value ends at the first "<".
     */
    private static final Pattern ROW = Pattern.compile("([A-Za-z][A-Za-z ]*):\\s*</td>\\s*<td[^>]*>([^<]*)</td>", Pattern.CASE_INSENSITIVE);
    private static final Pattern NUMBER = Pattern.compile("\\d+");
    private final MetadataListener listener;
    /**
     * Optional; without it a playlist answer reaches the metadata listener as empty metadata.
     */
    private PlaylistListener playlistListener;
    private String url;
    private String html;
    /**
     * These fields are written in doInBackground and read in onPostExecute, which AsyncTask runs
     * after it.
     */
    private boolean servedPlaylist;
    private Playlist playlist;

    public HtmlLoadTask(MetadataListener listener) {
        super(null);
        this.listener = listener;
    }

    public void setPlaylistListener(PlaylistListener playlistListener) {
        this.playlistListener = playlistListener;
    }

    @Override
    protected IcecastMetadata doInBackground(String... urls) {
        url = urls[0];
        String type;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                // String.valueOf turns a missing content type into "null", so the checks below
                // never see null.
                type = String.valueOf(connection.getContentType()).toLowerCase(Locale.US);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // The limit is checked before each read, so up to one buffer beyond TAG_BYTES may
                // be kept.
                while (out.size() < TAG_BYTES && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                html = out.toString("UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // fail() records state -1 and the message, and returns null, which onPostExecute reads
            // as failure.
            return fail(-1, e);
        }
        String text = html.trim();
        // pls is known from an "scpls" content type or a "[playlist]" first line, in any case; m3u
        // needs "mpegurl" in the type or a text starting with "#EXTM3U".
        boolean pls = type.contains("scpls") || text.toLowerCase(Locale.US).startsWith("[playlist]");
        servedPlaylist = pls || type.contains("mpegurl") || text.startsWith("#EXTM3U");
        if (!servedPlaylist) {
            return parseStatus(html);
        }
        playlist = parsePlaylist(text, pls);
        // A playlist answer with no entries leaves playlist null while servedPlaylist stays true,
        // so the playlist listener is then handed null.
        if (playlist.size() == 0) {
            // A playlist answer without entries: there is no playlist.
            playlist = null;
        }
        // Non-null so onPostExecute does not treat a playlist answer as a failure.
        return IcecastMetadata.empty();
    }

    /** The status page's "Label:</td><td>value</td>" rows; a page without them cannot be read. */
    private IcecastMetadata parseStatus(String page) {
        Map<String, String> rows = new HashMap<>();
        Matcher row = ROW.matcher(page);
        while (row.find()) {
            // Labels are trimmed and lower-cased, so "Current Listeners" is looked up below as
            // "current listeners"; a repeated label keeps its last value.
            rows.put(row.group(1).trim().toLowerCase(Locale.US), row.group(2).trim());
        }
        if (rows.isEmpty()) {
            return fail(-3, new IOException("No stream status at " + url));
        }
        IcecastMetadata metadata = new IcecastMetadata();
        String status = String.valueOf(rows.get("stream status")).toLowerCase(Locale.US);
        // Any status text containing "up" or "online" counts as online, for example "Mount is up".
        metadata.online = status.contains("up") || status.contains("online") ? 1 : 0;
        List<Integer> listeners = numbers(rows.get("current listeners"));
        metadata.currentListeners = listeners.isEmpty() ? 0 : listeners.get(0);
        // From "12 (8 unique)" current is 12 and unique 8; from "12" alone unique also becomes 12,
        // and a missing row gives 0 for both.
        metadata.uniqueListeners = listeners.size() > 1 ? listeners.get(1) : metadata.currentListeners;
        metadata.peakListeners = first(rows.get("peak listeners"));
        metadata.maxListeners = first(rows.get("max listeners"));
        metadata.bitrate = first(rows.get("bitrate"));
        String song = rows.get("current song");
        metadata.streamTitle = song != null ? song : "";
        return metadata;
    }

    private static List<Integer> numbers(String value) {
        List<Integer> numbers = new ArrayList<>();
        // A missing row counts as empty text, giving no numbers.
        Matcher number = NUMBER.matcher(value == null ? "" : value);
        while (number.find()) {
            numbers.add(Integer.parseInt(number.group()));
        }
        return numbers;
    }

    /**
     * The first run of digits, or 0 when there is none; "128 kbps" gives 128.
     */
    private static int first(String value) {
        List<Integer> numbers = numbers(value);
        return numbers.isEmpty() ? 0 : numbers.get(0);
    }

    /** m3u: "#EXTINF:-1,Artist - Title" before each URL; pls: FileN= and TitleN= lines. */
    private Playlist parsePlaylist(String text, boolean pls) {
        List<String> files = new ArrayList<>();
        List<String> titles = new ArrayList<>();
        String title = "";
        for (String line : text.split("\\r?\\n")) {
            line = line.trim();
            // Each FileN= line adds an entry with an empty title, and a later TitleN= line sets
            // the title of the latest entry, whatever its number. A title before any file is
            // dropped.
            if (pls && line.matches("(?i)file\\d+=.*")) {
                files.add(line.substring(line.indexOf('=') + 1));
                titles.add("");
            } else if (pls && line.matches("(?i)title\\d+=.*") && !titles.isEmpty()) {
                titles.set(titles.size() - 1, line.substring(line.indexOf('=') + 1));
            } else if (!pls && line.startsWith("#EXTINF:")) {
                // The text after the first comma becomes the title of the next URL line;
                // "#EXTINF:-1,Artist - Title" gives "Artist - Title".
                title = line.substring(line.indexOf(',') + 1).trim();
            } else if (!pls && !line.isEmpty() && !line.startsWith("#")) {
                files.add(line);
                titles.add(title);
                // Cleared so a URL without its own #EXTINF line gets an empty title.
                title = "";
            }
        }
        String[] types = new String[files.size()];
        // Every entry is typed as a live stream, so later playback treats each as unseekable.
        Arrays.fill(types, AudioItem.ItemType.LIVE_STREAM.name());
        Playlist result = new Playlist.PlaylistExpander(url, url).addTracks(files.toArray(new String[0]),
                titles.toArray(new String[0]), descriptions(files.size()), types).build();
        for (int i = 0; i < result.size(); i++) {
            // Splits at the first " - " only: "A - B - C" gives artist "A" and title "B - C";
            // titles without the separator are left unchanged.
            String[] parts = titles.get(i).split(" - ", 2);
            if (parts.length == 2) {
                result.getItem(i).artist = parts[0];
                result.getItem(i).title = parts[1];
            }
        }
        return result;
    }

    private static String[] descriptions(int count) {
        String[] descriptions = new String[count];
        Arrays.fill(descriptions, "");
        return descriptions;
    }

    @Override
    protected void onPostExecute(IcecastMetadata metadata) {
        // A playlist answer goes only to the playlist listener.
        if (servedPlaylist && playlistListener != null) {
            playlistListener.onPlaylistLoaded(playlist);
            return;
        }
        // On failure with a playlist listener set, both listeners hear of it: the playlist
        // listener gets the page text, or the URL when nothing was read.
        if (metadata == null && playlistListener != null) {
            playlistListener.onLoadFailed(html != null ? html : url, errorState);
        }
        if (metadata != null) {
            // The URL is passed as the description.
            listener.onMetadataDownloaded(url, metadata);
        } else {
            listener.onError(errorState, errorMessage);
        }
    }
}
