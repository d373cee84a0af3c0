package com.TelviLia.musik.rapper.BonezMC;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries by track URL. Setters create a missing entry; getters answer defaults for
 * one. The map is used from the main thread, the sync task and the saver, hence concurrent.
 */
public class AudioCacheMap
{
    public interface DeleteResultListener
    {
        void onDeleteResult(String source, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public DeleteResultListener deleteCallback;
    public StatusCallback statusCallback;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteResultListener deleteCallback)
    {
        this.deleteCallback = deleteCallback;
    }

    private CacheItem addItem(String filename)
    {
        return items.computeIfAbsent(filename, CacheItem::new);
    }

    public CacheItem getItem(String filename)
    {
        CacheItem item = items.get(filename);
        return item != null ? item : CacheItem.empty();
    }

    public boolean contains(String filename)
    {
        return items.containsKey(filename);
    }

    public boolean isCached(String filename)
    {
        return getItem(filename).cached;
    }

    public String getFilePath(String filename)
    {
        return getItem(filename).path;
    }

    public CacheItem.CacheState getState(String filename)
    {
        return getItem(filename).state;
    }

    public void setStatus(String filename, CacheItem.CacheState state)
    {
        addItem(filename).state = state;
        if (statusCallback != null)
        {
            statusCallback.onStatusChanged(filename, state);
        }
    }

    public void setFlag(String filename, boolean cached)
    {
        addItem(filename).cached = cached;
    }

    public void setProgress(String filename, int percent)
    {
        addItem(filename).progress = percent;
    }

    public void setPath(String filename, String path)
    {
        addItem(filename).path = path;
    }

    /**
     * A file in getDirectory() named after the URL's last segment, extension kept, with "-2",
     * "-3"... before the extension when a file or another entry already has that name.
     */
    public String newTargetPath(String filename)
    {
        String name = filename.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0 || name.startsWith("."))
        {
            name = "track" + name;
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String path = new File(getDirectory(), name).getPath();
        for (int number = 2; new File(path).exists() || isPathTaken(filename, path); number++)
        {
            path = new File(getDirectory(), base + "-" + number + extension).getPath();
        }
        return path;
    }

    private boolean isPathTaken(String filename, String path)
    {
        for (CacheItem item : items.values())
        {
            if (path.equals(item.path) && !filename.equals(item.filename))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * The cache folder on external storage, inside the public Music folder.
     */
    public String getDirectory()
    {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "BonezMC").getPath();
    }

    /**
     * Takes in the entries of other, which is the newer in-memory state: its entry replaces this
     * map's, except that an entry cached here stays when other's is not cached. When both hold a
     * downloaded file at different paths, other's is kept if it still exists, and the dropped file
     * is deleted and reported to deleteCallback.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        for (CacheItem theirs : other.items.values())
        {
            CacheItem mine = items.get(theirs.filename);
            CacheItem kept = theirs;
            if (mine != null && mine.cached)
            {
                if (!theirs.cached)
                {
                    kept = mine;
                }
                else if (!mine.path.equals(theirs.path))
                {
                    CacheItem dropped = mine;
                    if (!new File(theirs.path).exists())
                    {
                        kept = mine;
                        dropped = theirs;
                    }
                    File file = new File(dropped.path);
                    if (file.exists())
                    {
                        boolean deleted = file.delete();
                        if (deleteCallback != null)
                        {
                            deleteCallback.onDeleteResult(theirs.filename, dropped.path, deleted);
                        }
                    }
                }
            }
            items.put(theirs.filename, kept);
        }
    }

    /**
     * The cache file format read by AudioCacheLoader and written by AudioCacheSaver and
     * AudioCacheUpdater: the entry count, then each entry's key, path, flag, state and progress.
     */
    void save(Context context, String filename) throws IOException
    {
        CacheItem[] entries = items.values().toArray(new CacheItem[0]);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))))
        {
            out.writeInt(entries.length);
            for (CacheItem item : entries)
            {
                out.writeUTF(item.filename);
                out.writeUTF(item.path);
                out.writeBoolean(item.cached);
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
            }
        }
    }

    static AudioCacheMap load(Context context, String filename) throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename))))
        {
            for (int count = in.readInt(); count > 0; count--)
            {
                CacheItem item = new CacheItem(in.readUTF());
                item.path = in.readUTF();
                item.cached = in.readBoolean();
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.progress = in.readInt();
                map.items.put(item.filename, item);
            }
        }
        return map;
    }
}
