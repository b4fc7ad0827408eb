/*
 * Downloads one HTTP(S) resource to a file, rejecting non-2xx responses and unwanted content types
 * before any data is written. The listener first gets the total size, or -1 when it is unknown,
 * then the running byte count each time at least its threshold of new bytes has arrived, and it
 * stops the transfer by returning true. Data goes through a temporary part file that exists only
 * until the rename or the final cleanup.
 */
package com.mivorio.dev455392.app971171;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HttpURLConnection. This is not android.app.DownloadManager.
 */
public class DownloadManager {
    public interface ProgressListener {
        /**
         * Returns true to cancel the download.
         */
        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);

        int getUpdateThreshold();
    }

    private DownloadManager() {
    }

    /**
     * Downloads uri into toFile and returns toFile, or null when the listener cancelled. The data
     * goes to a ".part" file next to toFile that is renamed on success and deleted otherwise, so a
     * failed or cancelled download leaves nothing at toFile.
     */
    public static File download(String uri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = null;
        // For a toFile of song.mp3 this is song.mp3.part; a file already there is overwritten once
        // writing starts.
        File partFile = new File(toFile.getPath() + ".part");
        boolean done = false;

        try {
            URL url = new URL(uri);
            URLConnection urlConnection = url.openConnection();

            // Only HTTP and HTTPS connections are accepted; file: and other schemes fail before
            // anything is read.
            if (!(urlConnection instanceof HttpURLConnection))
                throw new IOException("Unsupported URL: " + url);

            connection = (HttpURLConnection) urlConnection;
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);

            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);

            int code = connection.getResponseCode();

            if (code < 200 || code > 299)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);

            String contentType = connection.getContentType();

            if (contentType != null && unacceptableMimeTypes != null) {
                // Only the media type before any parameters is compared, lower-cased: "Text/HTML;
                // charset=UTF-8" becomes "text/html", so the collection has to hold lower-case
                // types.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);

                if (unacceptableMimeTypes.contains(mimeType))
                    throw new IOException("Unacceptable content type " + mimeType + ": " + url);
            }

            // -1 means unknown: there is no Content-Length header, or its value is not a number.
            long totalBytes = -1;
            String contentLength = connection.getHeaderField("Content-Length");

            if (contentLength != null) {
                try {
                    totalBytes = Long.parseLong(contentLength.trim());
                } catch (NumberFormatException e) {
                    totalBytes = -1;
                }
            }

            listener.setTotalBytes(totalBytes);

            int threshold = listener.getUpdateThreshold();
            long progressBytes = 0;
            long reportedBytes = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);

            try {
                byte[] buffer = new byte[8192];
                int count;

                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    // With a threshold of 65536 and full 8192-byte reads, the listener is called
                    // at 65536, 131072 and so on; a threshold of 0 or less calls it after every
                    // read, and bytes that arrive after the last call are never reported.
                    if (progressBytes - reportedBytes >= threshold) {
                        reportedBytes = progressBytes;

                        // Returning here still runs both finally blocks: the streams close, the
                        // connection is dropped and, with done still false, the part file is
                        // deleted.
                        if (listener.onProgress(progressBytes))
                            return null;
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            // renameTo reports failure by returning false; throwing here keeps done false, so the
            // part file is removed.
            if (!partFile.renameTo(toFile))
                throw new IOException("Unable to rename " + partFile + " to " + toFile);

            done = true;

            return toFile;
        } finally {
            if (connection != null)
                connection.disconnect();

            if (!done)
                partFile.delete();
        }
    }
}
