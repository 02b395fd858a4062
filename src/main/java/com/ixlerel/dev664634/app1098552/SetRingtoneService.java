package com.ixlerel.dev664634.app1098552;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification or alarm sound: adds it to the MediaStore as
 * such a sound in the external storage's public folder for that sound type, copies it there (an
 * asset from its playlist's folder, or a remote file downloaded from its URL) and makes it the
 * default.
 * Broadcasts RINGTONE_SET when done, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    static final String EXTRA_AUDIO_ITEM = "com.ixlerel.dev664634.app1098552.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.ixlerel.dev664634.app1098552.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.ixlerel.dev664634.app1098552.SetRingtoneService.RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = "com.ixlerel.dev664634.app1098552.SetRingtoneService.ERROR_MESSAGE";

    static final String ACTION_RINGTONE_SET = "com.ixlerel.dev664634.app1098552.SetRingtoneService.RINGTONE_SET";
    static final String ACTION_ERROR = "com.ixlerel.dev664634.app1098552.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        Intent result;
        try {
            Uri uri = copyTrack(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = new Intent(ACTION_ERROR);
            result.putExtra(EXTRA_ERROR_MESSAGE, e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into a new MediaStore entry in the public folder for the sound type, under
     * the last part of its location: asset "music/a.mp3" or URL "http://host/a.mp3" both give
     * a.mp3. The track is opened first, so one that cannot be read adds no entry. Returns the
     * entry's content Uri.
     */
    private Uri copyTrack(AudioItem item, String folder, int type) throws IOException {
        String path = item.isAsset() ? item.url : Uri.parse(item.url).getPath();
        String fileName = path != null ? new File(path).getName() : "";
        if (fileName.length() == 0)
            throw new IOException(getString(R.string.unable_to_determine_filename));

        InputStream in;
        HttpURLConnection connection = null;
        if (item.isAsset()) {
            in = getAssets().open(item.assetPath(folder));
        } else {
            connection = (HttpURLConnection) new URL(item.url).openConnection();
            in = connection.getInputStream();
        }
        try {
            Uri uri = addToMediaStore(fileName, item, type);
            OutputStream out = getContentResolver().openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally {
                out.close();
            }
            return uri;
        } finally {
            in.close();
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Adds an entry named fileName in the public folder of the sound type to the MediaStore as a
     * sound of that type, and returns its content Uri. The MediaStore places the file (Android 10 and later).
     */
    private Uri addToMediaStore(String fileName, AudioItem item, int type) throws IOException {
        String relativePath = getDirectoryType(type) + "/";
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(fileName)).toString());

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
        values.put(MediaStore.Audio.AudioColumns.ARTIST, item.artist);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null)
            throw new IOException("Unable to add " + relativePath + fileName + " to the MediaStore");
        return uri;
    }

    /**
     * The Environment public directory of a RingtoneManager sound type.
     */
    private static String getDirectoryType(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
