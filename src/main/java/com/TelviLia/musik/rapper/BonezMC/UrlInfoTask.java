package com.TelviLia.musik.rapper.BonezMC;

// SKELETON: issue 7 fills this in.
public class UrlInfoTask extends InfoTask<String> {
    public UrlInfoTask(InfoHandler handler) { super(handler); }

    @Override
    protected StreamMetadata doInBackground(String... urls) { throw new UnsupportedOperationException("TODO"); }
}
