/*
 * Downloads one URL to a local file per queued request, reporting each stage by local broadcast.
 * Download intents are handled one at a time on the service's worker thread, while onStartCommand
 * sees every intent first on the main thread. The two threads share cancelTimes: the main thread
 * records a CANCEL there at once, and the worker checks it before starting and after every chunk
 * it reads. The worker later reaches the same CANCEL in its queue and removes the entry again.
 * Each request ends in exactly one CANCELLED, ERROR or DOWNLOADED broadcast.
 */
package com.TelviLia.musik.rapper.BonezMC;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. Every reply broadcast carries the
 * request's extras back (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT...).
 * A refused content type or an HTTP error is an ERROR, and an error or a cancel removes the
 * partly written file.
 */
public class FileDownloader extends IntentService
{
    /**
     * Cancel times by URI. A download of that URI whose TIMESTAMP is not later is cancelled,
     * whether it is running or still queued.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Set in onCreate, which runs before any intent is delivered.
     */
    private LocalBroadcastManager broadcastManager;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a CANCEL reaches the download in
     * progress instead of waiting behind it in the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Records the cancel without consuming the intent: super still queues it, so
        // onHandleIntent can remove the entry once every earlier download has been handled.
        if (intent != null && "com.TelviLia.musik.rapper.BonezMC.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            String fromUri = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.FROM_URI");
            if (fromUri != null)
            {
                cancelTimes.put(fromUri, intent.getLongExtra("com.TelviLia.musik.rapper.BonezMC.extra.TIMESTAMP", System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long timestamp)
    {
        Long cancelTime = cancelTimes.get(fromUri);
        // A cancel sent at time 100 stops downloads stamped 100 or earlier, but not one requested
        // later at 150, so a track re-queued after its cancel still downloads.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private Intent reply(String action, Intent request)
    {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copying all request extras lets receivers match the reply to its request without any
        // extra state here.
        intent.putExtras(request);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
        {
            return;
        }
        String fromUri = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.FROM_URI");
        if ("com.TelviLia.musik.rapper.BonezMC.FileDownloader.action.CANCEL".equals(intent.getAction()))
        {
            // Every download this cancel can reach was queued before it and has ended by now.
            if (fromUri != null)
            {
                // The two-argument remove drops the entry only if it still holds this cancel's
                // time, so a newer cancel of the same URI recorded meanwhile survives.
                cancelTimes.remove(fromUri, intent.getLongExtra("com.TelviLia.musik.rapper.BonezMC.extra.TIMESTAMP", 0));
            }
            return;
        }
        long timestamp = intent.getLongExtra("com.TelviLia.musik.rapper.BonezMC.extra.TIMESTAMP", 0);
        File file = new File(intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.TO_PATH"));
        // Checked before the file-exists test, so a queued request that was cancelled reports
        // CANCELLED without touching the disk.
        if (isCancelled(fromUri, timestamp))
        {
            broadcastManager.sendBroadcast(reply("com.TelviLia.musik.rapper.BonezMC.FileDownloader.broadcast.CANCELLED", intent));
            return;
        }
        // This ERROR returns before the cleanup below, so an existing file is kept rather than
        // deleted.
        if (file.exists() && !intent.getBooleanExtra("com.TelviLia.musik.rapper.BonezMC.extra.OVERWRITE", false))
        {
            Intent error = reply("com.TelviLia.musik.rapper.BonezMC.FileDownloader.broadcast.ERROR", intent);
            error.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.ERROR_MESSAGE", "File exists: " + file);
            broadcastManager.sendBroadcast(error);
            return;
        }
        // Sent before connecting, so receivers see DOWNLOADING during the connect and the wait for
        // the response.
        broadcastManager.sendBroadcast(reply("com.TelviLia.musik.rapper.BonezMC.FileDownloader.broadcast.DOWNLOADING", intent));
        String errorMessage = null;
        boolean cancelled = false;
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // A connect over 15 s or a read stall over 30 s throws a timeout IOException, which
            // becomes an ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra("com.TelviLia.musik.rapper.BonezMC.extra.ACCEPT_HEADER");
            if (accept != null)
            {
                connection.setRequestProperty("Accept", accept);
            }
            // This call sends the request, which is why the Accept header has to be set before it.
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            ArrayList<String> refusedTypes = intent.getStringArrayListExtra("com.TelviLia.musik.rapper.BonezMC.extra.UNACCEPTABLE_MIME_TYPES");
            // Only 2xx is success; a 404 gives "HTTP 404 Not Found", and any 3xx response that
            // reaches this point also fails.
            if (code < 200 || code >= 300)
            {
                errorMessage = "HTTP " + code + " " + connection.getResponseMessage();
            }
            else if (type != null && refusedTypes != null && refusedTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
            {
                errorMessage = "Refused content type " + type;
            }
            else
            {
                cancelled = copy(connection, file, intent, fromUri, timestamp);
            }
        }
        catch (IOException e)
        {
            // Also catches an IOException thrown by copy partway through, so a broken transfer
            // still leads to the partial file being deleted.
            errorMessage = e.toString();
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
        if (cancelled || errorMessage != null)
        {
            // copy has already closed its streams by the time this runs, whether it returned or
            // threw.
            file.delete();
        }
        // Cancel takes precedence over error, and DOWNLOADED is sent only when neither happened.
        if (cancelled)
        {
            broadcastManager.sendBroadcast(reply("com.TelviLia.musik.rapper.BonezMC.FileDownloader.broadcast.CANCELLED", intent));
        }
        else if (errorMessage != null)
        {
            Intent error = reply("com.TelviLia.musik.rapper.BonezMC.FileDownloader.broadcast.ERROR", intent);
            error.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.ERROR_MESSAGE", errorMessage);
            broadcastManager.sendBroadcast(error);
        }
        else
        {
            broadcastManager.sendBroadcast(reply("com.TelviLia.musik.rapper.BonezMC.FileDownloader.broadcast.DOWNLOADED", intent));
        }
    }

    /**
     * Copies the response body to the file, reporting PROGRESS at most every half second. Returns
     * true when a cancel stopped it.
     */
    private boolean copy(HttpURLConnection connection, File file, Intent request, String fromUri, long timestamp) throws IOException
    {
        // An unknown length comes back as -1 and is reported as 0 total bytes.
        long totalBytes = Math.max(connection.getContentLengthLong(), 0);
        long progressBytes = 0;
        // Starting at 0 makes the first chunk always send a PROGRESS broadcast.
        long lastReport = 0;
        byte[] buffer = new byte[8192];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
        {
            for (int count = in.read(buffer); count != -1; count = in.read(buffer))
            {
                // Checked before writing, so a chunk read after the cancel is never written to the
                // file.
                if (isCancelled(fromUri, timestamp))
                {
                    return true;
                }
                out.write(buffer, 0, count);
                progressBytes += count;
                // Reporting is based on elapsed time, not on chunks: with a chunk every 100 ms,
                // roughly every fifth chunk sends one. No PROGRESS is sent at completion, so
                // DOWNLOADED stands for 100%.
                if (System.currentTimeMillis() - lastReport >= 500)
                {
                    lastReport = System.currentTimeMillis();
                    Intent progress = reply("com.TelviLia.musik.rapper.BonezMC.FileDownloader.broadcast.PROGRESS", request);
                    progress.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.PROGRESS_BYTES", progressBytes);
                    progress.putExtra("com.TelviLia.musik.rapper.BonezMC.extra.TOTAL_BYTES", totalBytes);
                    broadcastManager.sendBroadcast(progress);
                }
            }
        }
        return false;
    }
}
