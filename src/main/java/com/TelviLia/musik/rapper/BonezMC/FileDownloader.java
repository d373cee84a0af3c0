package com.TelviLia.musik.rapper.BonezMC;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: filled in by its issue.
public class FileDownloader extends IntentService
{
    public FileDownloader()
    {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        throw new UnsupportedOperationException("TODO");
    }
}
