package com.TelviLia.musik.rapper.BonezMC;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the title tag of a bundled track through its asset descriptor, which it closes; a track
 * without one, or that cannot be read, gives StreamMetadata.empty().
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {
    public AssetInfoTask(InfoHandler handler) { super(handler); }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... descriptors) {
        AssetFileDescriptor afd = descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTitle(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return StreamMetadata.empty();
        } finally {
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
