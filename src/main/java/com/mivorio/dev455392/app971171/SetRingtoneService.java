/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent reads the
 * AudioItem, an asset folder and a RingtoneManager type from the extras, and picks the matching
 * public directory. It opens the source through open, then writes it either through a media store
 * insert (Android 10 and later) or into a file that is inserted afterwards. Once a media store uri
 * exists, it becomes the default sound for the type and a local broadcast reports it. An
 * IOException or SecurityException sends the ERROR broadcast instead.
 */
package com.mivorio.dev455392.app971171;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the public ringtone, notification or alarm folder, adds it to the media store
 * and makes it the default sound of that type. Reports RINGTONE_SET (with the media store uri in
 * RINGTONE_URI) or ERROR (with ERROR_MESSAGE) as local broadcasts.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix of the extra names and broadcast actions, except the error message extra, which uses
     * its own full name.
     */
    private static final String PREFIX = "com.mivorio.dev455392.app971171.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means TYPE_RINGTONE, and any value other than notification or alarm keeps
        // the ringtones directory.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        String directory = Environment.DIRECTORY_RINGTONES;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        }

        Intent result;
        try {
            // The url's last path segment is the display name and the source of the extension; for
            // example, .../clip.mp3 gives the name clip.mp3 and the extension mp3.
            String name = Uri.parse(item.url).getLastPathSegment();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
            // For each of the three known types exactly one flag is true; for any other type all
            // three are false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri;
            // The source is opened before any insert or file is made, so a source that fails to
            // open leaves nothing behind.
            InputStream in = open(item, folder);
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // Since Android 10 the media store makes the file, and it is written through its uri.
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    // When insert returns null the copy is skipped, and the failure is reported
                    // after the source stream is closed.
                    if (uri != null) {
                        copy(in, getContentResolver().openOutputStream(uri));
                    }
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // Creates the public directory if needed. If it still cannot be written,
                    // FileOutputStream throws FileNotFoundException, which ends in ERROR.
                    dir.mkdirs();
                    File file = new File(dir, name);
                    // Before Android 10 the file is written first, and the media store only
                    // records its path in DATA.
                    copy(in, new FileOutputStream(file));
                    values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    uri = getContentResolver().insert(
                            MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                }
            } finally {
                // Closes the source on every path, including a failed copy; copy closes the output
                // itself.
                in.close();
            }
            if (uri == null) {
                throw new IOException("Unable to add " + name + " to the media store");
            }
            // Reached only with a non-null media store uri.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            result = new Intent(PREFIX + "RINGTONE_SET");
            result.putExtra(PREFIX + "RINGTONE_URI", uri);
        } catch (IOException | SecurityException e) {
            result = new Intent(PREFIX + "ERROR");
            result.putExtra("com.mivorio.dev455392.app971171.extra.ERROR_MESSAGE", e.getMessage());
        }
        // Receivers must list CATEGORY_DEFAULT in their filter, because every category of the
        // intent has to match.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * An asset is read from the playlist folder; any other track from its cached copy, else from
     * its web url, or from the file its url names.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // An asset url is a relative name with the folder put in front when the folder is
        // non-empty, so folder "pl" and url "a.mp3" open "pl/a.mp3".
        if (item.isAsset()) {
            return getAssets().open((folder != null && !"".equals(folder)) ? (folder + "/" + item.url) : item.url);
        }
        AudioCacheMap map = AudioCacheService.getCacheMap("audio_cache.dat");
        // A cached copy, keyed by the item's url, is used before the network.
        if (map != null && map.isCached(item.url)) {
            return new FileInputStream(map.getPath(item.url));
        }
        // Only http and https urls go to the network; anything else is opened as a local path.
        return TrackType.isWebUrl(item.url) ? new URL(item.url).openStream() : new FileInputStream(item.url);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Reads in 8 KB chunks until read returns -1. The output is closed even when a read or
        // write fails; the input is left for the caller to close.
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            out.close();
        }
    }
}
