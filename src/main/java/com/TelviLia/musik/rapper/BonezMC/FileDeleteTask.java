package com.TelviLia.musik.rapper.BonezMC;

import android.os.AsyncTask;

// SKELETON: issue 6 fills this in.
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleteFinished(boolean deleted);
    }

    public FileDeleteTask(DeleteCallback callback) { }

    @Override
    protected Boolean doInBackground(String... paths) { throw new UnsupportedOperationException("TODO"); }
}
