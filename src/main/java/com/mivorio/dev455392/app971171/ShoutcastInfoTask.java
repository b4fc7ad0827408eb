/*
 * doInBackground takes the stream url, builds the 7.html address on the same protocol, host and
 * port, downloads the whole body and parses it. Any failure returns null and records a code in
 * state. onPostExecute passes that code and the url to onError, then hands the empty info to
 * onLoaded. url and state are fields because onPostExecute receives only the result.
 */
package com.mivorio.dev455392.app971171;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status of a live stream's station from the SHOUTcast v1 page 7.html on the stream's
 * own server. Its body text is "currentListeners,online,peakListeners,maxListeners,
 * uniqueListeners,bitrate,songTitle".
 */
class ShoutcastInfoTask extends BackgroundTask<String, ShoutcastInfo> {

    interface Callback {
        void onLoaded(ShoutcastInfo info);

        /** url is the requested stream url; state -1 bad page, -2 network error, -3 no page. */
        void onError(String url, int state);
    }

    private final Callback callback;
    private String url;
    /**
     * Stays 0 until a failure sets -1, -2 or -3.
     */
    private int state;

    ShoutcastInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        url = params[0];
        try {
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            try {
                // SHOUTcast v1 serves 7.html only to a browser.
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                // Any status other than 200 is reported as -3.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    state = -3;
                    return null;
                }
                InputStream in = connection.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                // Reads to the end of the stream. The bytes are decoded as UTF-8 only after all of
                // them have arrived, so a character split across two reads stays intact.
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                in.close();
                ShoutcastInfo info = parse(out.toString("UTF-8"));
                if (info == null) state = -1;
                return info;
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            // Covers a malformed url, a connect or read timeout after 15 seconds, and other
            // network failures.
            state = -2;
            return null;
        }
    }

    // The text of the body, with the tags removed, holds seven fields; the song title may contain
    // commas.
    private static ShoutcastInfo parse(String html) {
        // Tags are stripped, and the text is split with a limit of 7 so any commas after the sixth
        // field stay in the title. For example, "<body>5,1,9,32,4,128,A, B</body>" gives the title
        // "A, B".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than seven fields, or any number field that is not an integer, means a bad page.
        if (fields.length < 7) return null;
        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        }
        catch (NumberFormatException e) {
            return null;
        }
        info.description = fields[6].trim();
        return info;
    }

    // Not called after cancel(true). A failure still ends the flow with the empty info, so the
    // progress dialog is replaced by the short info dialog.
    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            callback.onError(url, state);
            info = ShoutcastInfo.empty();
        }
        callback.onLoaded(info);
    }
}
