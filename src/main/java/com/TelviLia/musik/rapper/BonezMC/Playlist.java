package com.TelviLia.musik.rapper.BonezMC;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Tracks with a current track and shuffle and repeat modes. A playlist is built from the track
 * arrays (Builder), expanded from them with every M3U entry replaced by the tracks it lists
 * (PlaylistBuilder), or read back from its JSON file (PlaylistFile).
 */
public class Playlist {

    public enum ChangeReason { MANUAL, COMPLETION }
    public enum ExpansionMode { AUTOMATIC }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** The application context, kept for reading bundled M3U lists while expanding. */
    private static Context appContext;
    /**
     * Playlists are built on the playlist manager's worker thread and compared on the main thread.
     * Each build ends with a write of this volatile field and prepareComparison reads it, so the
     * comparison sees every field of a playlist built before.
     */
    private static volatile int builtCount;

    public String playlistId;
    public String name;
    public String ownerClassName;
    public String folder;
    public String fileName;
    public ArrayList<AudioItem> items = new ArrayList<>();
    public ArrayList<Integer> shuffleOrder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
    public Builder.ExpanderState expanderState;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String[] files;
    public String[] titles;
    public String[] trackTypes;
    private int currentIndex = -1;

    /** Bundled tracks live in the asset folder named like the playlist. */
    private Playlist(String playlistId, String name) {
        this.playlistId = playlistId;
        this.name = name;
        this.folder = name;
    }

    /** The playlist that a loaded playlist file holds. */
    public Playlist(PlaylistFile playlistFile, Context context) {
        remember(context);
        JSONObject json = playlistFile.json;
        playlistId = json.optString("playlistId", null);
        name = json.optString("name", null);
        ownerClassName = json.optString("ownerClassName", null);
        folder = json.optString("folder", null);
        fileName = playlistFile.fileName;
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        expansionMode = ExpansionMode.valueOf(json.optString("expansionMode", expansionMode.name()));
        if(json.has("expanderState")) {
            expanderState = Builder.ExpanderState.valueOf(json.optString("expanderState"));
        }
        JSONArray array = json.optJSONArray("items");
        for(int i = 0; array != null && i < array.length(); i++) {
            JSONObject entry = array.optJSONObject(i);
            AudioItem item = new AudioItem(entry.optString("url", null), entry.optString("title", null),
                    entry.optString("description", null), AudioItem.TrackType.valueOf(entry.optString("trackType")));
            item.artist = entry.optString("artist", null);
            item.album = entry.optString("album", null);
            item.year = entry.optString("year", null);
            items.add(item);
        }
        array = json.optJSONArray("shuffleOrder");
        if(array != null) {
            shuffleOrder = new ArrayList<>();
            for(int i = 0; i < array.length(); i++) shuffleOrder.add(array.optInt(i));
        }
        files = strings(json.optJSONArray("files"));
        titles = strings(json.optJSONArray("titles"));
        trackTypes = strings(json.optJSONArray("trackTypes"));
        setCurrentIndex(json.optInt("currentIndex", -1));
        builtCount++;
    }

    private static void remember(Context context) {
        if(context != null) appContext = context.getApplicationContext();
    }

    private static String[] strings(JSONArray array) {
        if(array == null) return null;
        String[] strings = new String[array.length()];
        for(int i = 0; i < strings.length; i++) strings[i] = array.optString(i);
        return strings;
    }

    private static JSONArray array(String[] strings) {
        if(strings == null) return null;
        JSONArray array = new JSONArray();
        for(String s : strings) array.put(s);
        return array;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("playlistId", playlistId);
        json.put("name", name);
        json.put("ownerClassName", ownerClassName);
        json.put("folder", folder);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("expansionMode", expansionMode.name());
        if(expanderState != null) json.put("expanderState", expanderState.name());
        json.put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for(AudioItem item : items) {
            JSONObject entry = new JSONObject();
            entry.put("url", item.url);
            entry.put("title", item.title);
            entry.put("description", item.description);
            entry.put("trackType", item.trackType.name());
            entry.put("artist", item.artist);
            entry.put("album", item.album);
            entry.put("year", item.year);
            array.put(entry);
        }
        json.put("items", array);
        if(shuffleOrder != null) json.put("shuffleOrder", new JSONArray(shuffleOrder));
        json.put("files", array(files));
        json.put("titles", array(titles));
        json.put("trackTypes", array(trackTypes));
        return json;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An index outside the list selects nothing (-1). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The track's URL, the key its cache entry is kept under. */
    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int size() {
        return items.size();
    }

    /** Track indexes in playing order: the shuffle order in SHUFFLE mode, else the list order. */
    private ArrayList<Integer> playingOrder() {
        if(shuffleMode == ShuffleMode.SHUFFLE) {
            if(shuffleOrder == null || shuffleOrder.size() != items.size()) shuffle();
            return shuffleOrder;
        }
        ArrayList<Integer> order = new ArrayList<>();
        for(int i = 0; i < items.size(); i++) order.add(i);
        return order;
    }

    /**
     * Moves to the next track; false when there is none (end of list with repeat off). A track
     * that completes with ONE_TRACK repeat stays current.
     */
    public boolean next(ChangeReason reason) {
        if(items.isEmpty()) return false;
        if(reason == ChangeReason.COMPLETION && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        ArrayList<Integer> order = playingOrder();
        int position = order.indexOf(currentIndex) + 1;
        if(position >= order.size()) {
            if(repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves to the previous track; false at the start of the list unless ALL_TRACKS repeats. */
    public boolean previous() {
        if(items.isEmpty()) return false;
        ArrayList<Integer> order = playingOrder();
        int position = order.indexOf(currentIndex) - 1;
        if(position < 0) {
            if(repeatMode != RepeatMode.ALL_TRACKS) return false;
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** A new random order of all tracks, starting with the current one so the rest follow it. */
    public void shuffle() {
        ArrayList<Integer> order = new ArrayList<>();
        for(int i = 0; i < items.size(); i++) {
            if(i != currentIndex) order.add(i);
        }
        Collections.shuffle(order);
        if(isValidIndex(currentIndex)) order.add(0, currentIndex);
        shuffleOrder = order;
    }

    /** The same playlist (same id), though perhaps another build or load of it. */
    public boolean isSameAs(Playlist other) {
        return other != null && ObjectUtils.equal(playlistId, other.playlistId);
    }

    /**
     * Makes playlists built on other threads fully visible before their fields are compared: this
     * volatile read pairs with the write that ends each build; the value itself is not needed.
     */
    public static void prepareComparison() {
        int built = builtCount;
    }

    /** Whether the app's track data holds an M3U entry that expansion replaces. */
    public static boolean isExpandable(Context context) {
        remember(context);
        for(String type : context.getResources().getStringArray(R.array.Audio488453_track_types)) {
            if(AudioItem.TrackType.PLAYLIST.name().equals(type)) return true;
        }
        return false;
    }

    public static class Builder {
        public enum ExpanderState { NOT_EXPANDABLE, NOT_EXPANDED, EXPANDED }

        public String name;
        public ExpanderState expanderState = ExpanderState.NOT_EXPANDED;
        public ExpansionMode expansionMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerClassName;
        private final ArrayList<AudioItem> items = new ArrayList<>();
        private String[] files;
        private String[] titles;
        private String[] trackTypes;

        public Builder(Context context) {
            remember(context);
        }

        /** One track per entry of the arrays; types are AudioItem.TrackType names. */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            items.clear();
            for(int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.valueOf(types[i])));
            }
            this.files = files;
            this.titles = titles;
            this.trackTypes = types;
        }

        /** The id is made from the owner class and the name, so every build of a playlist shares it. */
        public Playlist build() {
            Playlist playlist = new Playlist(ownerClassName + ":" + name, name);
            playlist.ownerClassName = ownerClassName;
            playlist.items.addAll(items);
            playlist.files = files;
            playlist.titles = titles;
            playlist.trackTypes = trackTypes;
            playlist.expanderState = expanderState;
            if(expansionMode != null) playlist.expansionMode = expansionMode;
            if(repeatMode != null) playlist.repeatMode = repeatMode;
            if(shuffleMode != null) playlist.shuffleMode = shuffleMode;
            if(playlist.shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Expands the track arrays into a playlist: each PLAYLIST entry, an M3U list in the playlist's
     * asset folder or at an http(s) URL, is replaced by the tracks it lists. cancel() may come from
     * another thread at any time; the expansion then stops and isFinished() is true.
     */
    public static class PlaylistBuilder {
        public enum ExpanderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String name;
        public String fileName;
        public String[] files;
        public String[] titles;
        public String[] trackTypes;
        private final String playlistId;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(String playlistId, String fileName) {
            this.playlistId = playlistId;
            this.fileName = fileName;
        }

        public synchronized void cancel() {
            state = ExpanderState.CANCELLED;
        }

        /** True once cancelled: the expansion was cut short and its result is not to be used. */
        public boolean isFinished() {
            return state == ExpanderState.CANCELLED;
        }

        /** Moves on unless cancelled, so a cancel is never overwritten. */
        private synchronized boolean moveTo(ExpanderState next) {
            if(state == ExpanderState.CANCELLED) return false;
            state = next;
            return true;
        }

        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if(!moveTo(ExpanderState.RUNNING)) return this;
            try {
                for(int i = 0; i < files.length && state == ExpanderState.RUNNING; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.valueOf(types[i]);
                    if(type == AudioItem.TrackType.PLAYLIST) {
                        readList(files[i], titles[i]);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                moveTo(ExpanderState.DONE);
            } catch (IOException e) {
                e.printStackTrace();
                moveTo(ExpanderState.FAILED);
            }
            return this;
        }

        /**
         * Adds the tracks of one M3U list, titled by their #EXTINF lines and described by the
         * list's title. Relative entries of a remote list are resolved against its URL; those of
         * a bundled list stay asset names in the same folder.
         */
        private void readList(String file, String listTitle) throws IOException {
            boolean remote = new AudioItem(file, null, null, AudioItem.TrackType.PLAYLIST).isRemote();
            InputStream in;
            if(remote) {
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                int code = connection.getResponseCode();
                if(code != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + code + " for " + file);
                in = connection.getInputStream();
            } else {
                in = appContext.getAssets().open(name == null || name.length() == 0 ? file : name + "/" + file);
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String title = null;
                String line;
                while((line = reader.readLine()) != null && state == ExpanderState.RUNNING) {
                    line = line.trim();
                    if(line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if(line.length() > 0 && !line.startsWith("#")) {
                        String url = remote ? new URL(new URL(file), line).toString() : line;
                        items.add(new AudioItem(url, title != null ? title : line, listTitle, AudioItem.TrackType.FILE));
                        title = null;
                    }
                }
            } finally {
                reader.close();
            }
        }

        /** The expanded playlist, keeping the id it was expanded for; null unless expansion completed. */
        public Playlist build() {
            if(state != ExpanderState.DONE) return null;
            Playlist playlist = new Playlist(playlistId, name);
            playlist.fileName = fileName;
            playlist.files = files;
            playlist.titles = titles;
            playlist.trackTypes = trackTypes;
            playlist.items.addAll(items);
            playlist.expanderState = Builder.ExpanderState.EXPANDED;
            builtCount++;
            return playlist;
        }
    }

    /** The playlist's app-private JSON file. */
    public static class PlaylistFile {
        public enum PlaylistFileState { NONE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        public volatile PlaylistFileState state = PlaylistFileState.NONE;
        public long lastModified;
        private Playlist playlist;
        private JSONObject json;
        private String fileName;

        public PlaylistFile() { }

        /** A file to write this playlist to. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; FileNotFoundException when there is none. A cancel during the read is kept. */
        public void load(Context context, String filename) throws IOException {
            state = PlaylistFileState.LOADING;
            fileName = filename;
            try {
                InputStream in = context.openFileInput(filename);
                lastModified = context.getFileStreamPath(filename).lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
                } finally {
                    in.close();
                }
                json = new JSONObject(bytes.toString("UTF-8"));
            } catch (JSONException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = PlaylistFileState.FAILED;
                throw e;
            }
            if(state == PlaylistFileState.LOADING) state = PlaylistFileState.LOADED;
        }

        /** True once cancelled: the load or save was cut short. */
        public boolean isFinished() {
            return state == PlaylistFileState.CANCELLED;
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                out.write(playlist.toJson().toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
