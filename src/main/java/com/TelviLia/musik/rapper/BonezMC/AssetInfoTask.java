package com.TelviLia.musik.rapper.BonezMC;

import android.content.res.AssetFileDescriptor;

// SKELETON: issue 7 fills this in.
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {
    public AssetInfoTask(InfoHandler handler) { super(handler); }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... descriptors) { throw new UnsupportedOperationException("TODO"); }
}
