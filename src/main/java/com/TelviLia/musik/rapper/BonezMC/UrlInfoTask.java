package com.TelviLia.musik.rapper.BonezMC;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the title tag of a remote track; a track without one, or that cannot be read, gives StreamMetadata.empty(). */
public class UrlInfoTask extends InfoTask<String> {
    public UrlInfoTask(InfoHandler handler) { super(handler); }

    @Override
    protected StreamMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTitle(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return StreamMetadata.empty();
        } finally {
            release(retriever);
        }
    }
}
