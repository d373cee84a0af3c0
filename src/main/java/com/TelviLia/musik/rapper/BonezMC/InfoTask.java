package com.TelviLia.musik.rapper.BonezMC;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Gets a track's or stream's metadata in the background and hands it to the handler on the main
 * thread. A cancelled task never reaches the handler (AsyncTask calls onCancelled instead).
 */
public abstract class InfoTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {

    public interface InfoHandler {
        void run(StreamMetadata result);
    }

    protected final InfoHandler handler;

    protected InfoTask(InfoHandler handler) {
        this.handler = handler;
    }

    @Override
    protected void onPostExecute(StreamMetadata result) {
        if (handler != null) {
            handler.run(result);
        }
    }

    /** The title tag of the retriever's source as the song title, or empty() when it has none. */
    static StreamMetadata readTitle(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);

        return ((title != null) && (title.length() > 0)) ? new StreamMetadata(title) : StreamMetadata.empty();
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
