package com.TelviLia.musik.rapper.BonezMC;

// SKELETON: issue 7 fills this in.
public class MetadataFetchTask extends InfoTask<String> {
    public MetadataFetchTask(InfoHandler handler) { super(handler); }

    @Override
    protected StreamMetadata doInBackground(String... urls) { throw new UnsupportedOperationException("TODO"); }
}
