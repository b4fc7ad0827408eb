/*
 * Extracts tags from an asset-backed audio file off the main thread and hands them to a
 * MetadataListener when done. doInBackground owns the descriptor it is given: it always releases
 * the retriever and closes the descriptor, whether reading succeeds or not. readTags turns a
 * tagless source into null, so listeners see the same null for no tags and for a failed read.
 */
package com.mivorio.dev455392.app971171;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset; the descriptor is closed when done.
 */
class AssetInfoTask extends BackgroundTask<AssetFileDescriptor, TrackInfo> {

    private final MetadataListener listener;

    AssetInfoTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params) {
        // Only the first parameter is used, so execute must receive at least one descriptor.
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length select this asset's range, because the descriptor may
            // point into a larger file that holds other data.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e) {
            // A RuntimeException from setDataSource, such as one for an unreadable source, becomes
            // a null result like an untagged file.
            return null;
        }
        finally {
            try {
                retriever.release();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fd.close();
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

    /**
     * The title, artist, album, year and genre tags of the retriever's source; null when it has
     * none of them.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
        if (info.title == null && info.artist == null && info.album == null && info.year == null && info.genre == null) {
            return null;
        }
        return info;
    }
}
