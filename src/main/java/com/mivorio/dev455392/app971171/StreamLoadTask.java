/*
 * Takes one url in the background, lets MediaMetadataRetriever read its tags through
 * AssetInfoTask.readTags, and on completion hands the TrackInfo, or null on failure, to the
 * MetadataListener.
 */
package com.mivorio.dev455392.app971171;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track at a URL (for an mp3 its ID3 tags).
 */
class StreamLoadTask extends BackgroundTask<String, TrackInfo> {

    private final MetadataListener listener;

    StreamLoadTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty header map is passed. A source that cannot be opened throws a
            // RuntimeException, which turns into a null result.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return AssetInfoTask.readTags(retriever);
        }
        catch (RuntimeException e) {
            return null;
        }
        finally {
            try {
                // The retriever is released on every path; an IOException from release is only
                // logged.
                retriever.release();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Not called after cancel(true).
    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
