/*
 * Handles each request on the IntentService worker thread, one at a time. onHandleIntent reads the
 * item, folder and type extras; saveToMediaStore picks the folder, opens the track through
 * openTrack, writes it through copy and registers it through insert. The content URI it returns
 * becomes the default sound. Every failure surfaces as an exception caught in onHandleIntent,
 * which then broadcasts the ERROR action locally instead of RINGTONE_SET.
 */
package com.TelviLia.musik.rapper.BonezMC;

import android.app.IntentService;
import android.content.ContentResolver;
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the ringtone, notification sound or alarm (RINGTONE_TYPE, a RingtoneManager
 * type). The track, a bundled asset in AUDIO_FOLDER or a remote file, is copied into the public
 * external storage folder for that type (Ringtones, Notifications, Alarms), added to the MediaStore
 * flagged for the type and made the default. RINGTONE_SET is broadcast when all of it worked, ERROR
 * when any step failed.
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
        // Starts as ERROR and switches to RINGTONE_SET only after the last step, so an exception
        // at any point leaves the failure action to be broadcast.
        String action = "com.TelviLia.musik.rapper.BonezMC.SetRingtoneService.ERROR";

        try
        {
            AudioItem item = intent.getParcelableExtra("com.TelviLia.musik.rapper.BonezMC.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.SetRingtoneService.AUDIO_FOLDER");
            // A missing extra gives -1, which matches no case in saveToMediaStore, so the request
            // throws there and reports ERROR.
            int type = intent.getIntExtra("com.TelviLia.musik.rapper.BonezMC.SetRingtoneService.RINGTONE_TYPE", -1);

            Uri uri = saveToMediaStore(item, folder, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = "com.TelviLia.musik.rapper.BonezMC.SetRingtoneService.RINGTONE_SET";
        }
        catch (IOException | RuntimeException e)
        {
            // RuntimeException is caught too; for example, a missing AUDIO_ITEM extra leaves item
            // null, and reading item.url then throws NullPointerException.
            e.printStackTrace();
        }

        Intent result = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT to match this broadcast.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into the type's public folder and adds it to the MediaStore. From Android 10
     * the MediaStore places the file (RELATIVE_PATH) and the copy is written through it; before, the
     * file is written directly and registered by its path.
     */
    private Uri saveToMediaStore(AudioItem item, String folder, int type) throws IOException
    {
        String directory;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;

            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;

            default:
                throw new IOException("Invalid sound type: " + type);
        }

        // The file name is the URL's last path segment, for example "sounds/beep.mp3" gives
        // "beep.mp3". A URL with no path, such as a bare host, has none and is refused.
        String name = Uri.parse(item.url).getLastPathSegment();
        if ((name == null) || (name.length() == 0))
        {
            throw new IOException("No file name in " + item.url);
        }

        ContentResolver resolver = getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, ((item.title != null) && (item.title.length() > 0)) ? item.title : name);
        // The type is derived from the extension, for example "beep.mp3" gives audio/mpeg. When
        // the extension is not recognised, MIME_TYPE is left unset.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        if (mimeType != null)
        {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        // Exactly one of the three flags is true, matching the type checked in the switch above,
        // and the copy is not flagged as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        Uri uri;
        // Opened once before either branch; the finally block closes it whether the copy succeeds
        // or fails.
        InputStream in = openTrack(item, folder);
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                // The row is inserted first to get a URI to write through. If the copy then fails,
                // the row is deleted, so no empty entry is left behind.
                uri = insert(resolver, values);
                try
                {
                    copy(in, resolver.openOutputStream(uri));
                }
                catch (IOException | RuntimeException e)
                {
                    resolver.delete(uri, null, null);
                    throw e;
                }
            }
            else
            {
                File parent = Environment.getExternalStoragePublicDirectory(directory);
                // mkdirs also creates missing parent folders. Failing both checks means the folder
                // cannot be made.
                if (!parent.isDirectory() && !parent.mkdirs())
                {
                    throw new IOException("Cannot create " + parent);
                }
                File file = new File(parent, name);
                try
                {
                    // A partly written file is deleted before the error is passed on.
                    copy(in, new FileOutputStream(file));
                }
                catch (IOException e)
                {
                    file.delete();
                    throw e;
                }
                String path = file.getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                // The size is read after copy has closed the file, so it counts every written
                // byte.
                values.put(MediaStore.MediaColumns.SIZE, file.length());
                // A copy set before is replaced, not listed twice.
                resolver.delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                uri = insert(resolver, values);
            }
        }
        finally
        {
            in.close();
        }

        return uri;
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException
    {
        if (item.isRemote())
        {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.url).openConnection();
            connection.setConnectTimeout(15000);
            // Any status other than 200, even another 2xx code, fails the request. The connection
            // is closed before throwing.
            connection.setReadTimeout(30000);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
            {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + item.url);
            }
            return connection.getInputStream();
        }

        // Bundled tracks are asset paths under the folder when one is given, for example folder
        // "Mix" and url "a.mp3" open "Mix/a.mp3".
        return getAssets().open(((folder != null) && (folder.length() > 0)) ? folder + "/" + item.url : item.url);
    }

    private static Uri insert(ContentResolver resolver, ContentValues values) throws IOException
    {
        // A null result becomes an IOException, so callers handle it like every other failure.
        Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null)
        {
            throw new IOException("The MediaStore did not add " + values.getAsString(MediaStore.MediaColumns.TITLE));
        }
        return uri;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            // Only the output is closed here; the caller owns the input and closes it.
            out.close();
        }
    }
}
