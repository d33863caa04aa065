/*
 * Fetches a URL over HttpURLConnection, rejecting error codes and listed MIME types before any
 * body byte is written, then copies the body into a file. The listener is told the total size,
 * then the running byte count at most once per notify interval, and can stop the copy by returning
 * true.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL into a file over HTTP, reporting its progress to a listener.
 */
public final class DownloadUtil {
    public interface ProgressListener {
        /** Returns true when the download is to stop. */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);

        /** Bytes between two progress reports. */
        int getNotifyInterval();
    }

    private DownloadUtil() {
    }

    /**
     * Throws IOException on a failed request or an unacceptable MIME type; a cancelled download
     * leaves no partial file.
     */
    public static void download(String fromUri, File toFile, String accept, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Codes below 400, redirects included, go on to be read as the body.
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            if (type != null && unacceptableMimeTypes != null) {
                // Parameters are dropped and case is folded, so "Audio/MPEG; charset=x" is checked
                // as "audio/mpeg"; the collection must hold lower-case types to match.
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + " for " + fromUri);
                }
            }
            // HttpURLConnection gives -1 here when the server sends no length.
            listener.setTotalBytes(connection.getContentLengthLong());
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                long total = 0;
                long reported = 0;
                int count;
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // A report is due once the bytes since the last one reach the interval; with
                    // 8192-byte reads and an interval of 100000, the first report comes at 106496
                    // bytes. An interval of zero or less reports after every read.
                    if (total - reported >= listener.getNotifyInterval()) {
                        reported = total;
                        cancelled = listener.onProgress(total);
                    }
                }
                // Reports the final count once, unless the last read already landed on a report.
                if (!cancelled && reported != total) {
                    cancelled = listener.onProgress(total);
                }
            }
            // Deleting after the try-with-resources block means the output stream is closed before
            // the file is removed.
            if (cancelled) {
                toFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
