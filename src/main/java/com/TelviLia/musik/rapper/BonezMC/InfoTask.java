package com.TelviLia.musik.rapper.BonezMC;

import android.os.AsyncTask;

// SKELETON: issue 7 fills this in.
public abstract class InfoTask<Params> extends AsyncTask<Params, Void, StreamMetadata> {

    public interface InfoHandler {
        void run(StreamMetadata result);
    }

    protected final InfoHandler handler;

    protected InfoTask(InfoHandler handler) {
        this.handler = handler;
    }
}
