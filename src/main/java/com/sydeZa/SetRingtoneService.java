/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the item,
 * asset folder and sound type from extras; setRingtone copies and registers the file; openTrack
 * chooses where the bytes come from; getFolderName maps the sound type to a public folder. Any
 * request with an intent ends in exactly one broadcast, whether it succeeds or fails, and only the
 * action of that broadcast changes. Nothing is kept between requests.
 */
package com.sydeZa;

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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound. The track is copied to
 * the shared folder of its sound type, registered with the media store and made the default of
 * that type; then RINGTONE_SET, or ERROR when any step fails, is broadcast locally.
 */
public class SetRingtoneService extends IntentService
{
    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // With no intent there is nothing to read, so no broadcast is sent either.
        if (intent == null)
        {
            return;
        }
        AudioItem audioItem = intent.getParcelableExtra("com.sydeZa.SetRingtoneService.AUDIO_ITEM");
        String audioFolder = intent.getStringExtra("com.sydeZa.SetRingtoneService.AUDIO_FOLDER");
        // A missing type extra means the phone ringtone.
        int ringtoneType = intent.getIntExtra("com.sydeZa.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // Failure is assumed and replaced only when every step succeeds, so a thrown exception and
        // a false result both end in ERROR.
        String action = "com.sydeZa.SetRingtoneService.ERROR";
        try
        {
            if (audioItem != null && audioItem.uri != null && setRingtone(audioItem, audioFolder, ringtoneType))
            {
                action = "com.sydeZa.SetRingtoneService.RINGTONE_SET";
            }
        }
        catch (IOException | RuntimeException e)
        {
            // I/O and runtime failures are logged and still answered with the ERROR broadcast.
            e.printStackTrace();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
    }

    private boolean setRingtone(AudioItem audioItem, String audioFolder, int ringtoneType) throws IOException
    {
        // The copy keeps the track's own file name, e.g. song.mp3 for a URI ending in
        // /podcast/song.mp3. A URI with no path segment gives no name, and the request fails.
        String fileName = Uri.parse(audioItem.uri).getLastPathSegment();
        if (fileName == null || fileName.length() == 0)
        {
            return false;
        }
        File folder = Environment.getExternalStoragePublicDirectory(getFolderName(ringtoneType));
        // An existing folder is used as is. Otherwise it is created, and if that fails the request
        // fails before any copy.
        if (!folder.isDirectory() && !folder.mkdirs())
        {
            return false;
        }
        // A file with the same name already in the folder is overwritten.
        File file = new File(folder, fileName);
        // try-with-resources closes both streams even when the copy throws; the exception then
        // reaches onHandleIntent.
        try (InputStream in = openTrack(audioItem, audioFolder); OutputStream out = new FileOutputStream(file))
        {
            byte[] buffer = new byte[8192];
            int count;
            // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }

        String path = file.getAbsolutePath();
        String extension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, (audioItem.title != null ? audioItem.title : fileName));
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null ? mimeType : "audio/*"));
        // Exactly one of the three flags is true for notification, alarm or ringtone. For any
        // other type all three are false, although the file still goes to the ringtones folder.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // A copy registered earlier under the same path is replaced.
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        Uri ringtoneUri = getContentResolver().insert(contentUri, values);
        // The default is set only after the provider has returned a row URI for the new entry.
        if (ringtoneUri == null)
        {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, ringtoneUri);
        // Reads the default back and compares it, so a setting the system did not keep is reported
        // as ERROR rather than success.
        return ringtoneUri.equals(RingtoneManager.getActualDefaultRingtoneUri(this, ringtoneType));
    }

    /**
     * Assets are read from audioFolder + "/" + uri when a folder is set, web tracks are fetched,
     * and anything else is a local file.
     */
    private InputStream openTrack(AudioItem audioItem, String audioFolder) throws IOException
    {
        String uri = audioItem.uri;
        // isAsset is checked first, so an asset URI is never fetched or opened as a file.
        if (audioItem.isAsset())
        {
            return getAssets().open(audioFolder != null && audioFolder.length() > 0 ? audioFolder + "/" + uri : uri);
        }
        if (uri.startsWith("http://") || uri.startsWith("https://"))
        {
            return new URL(uri).openStream();
        }
        return new FileInputStream(uri.startsWith("file:") ? Uri.parse(uri).getPath() : uri);
    }

    /**
     * Maps each sound type to its public external-storage folder. Any type not listed, including
     * TYPE_RINGTONE, uses the ringtones folder.
     */
    private static String getFolderName(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;

            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;

            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
