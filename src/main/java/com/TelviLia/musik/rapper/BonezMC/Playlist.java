package com.TelviLia.musik.rapper.BonezMC;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

// SKELETON: issue 4 fills this in.
public class Playlist {

    public enum ChangeReason { MANUAL, COMPLETION }
    public enum ExpansionMode { AUTOMATIC }
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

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

    public Playlist(PlaylistFile playlistFile, Context context) { throw new UnsupportedOperationException("TODO"); }

    public int getCurrentIndex() { throw new UnsupportedOperationException("TODO"); }
    public void setCurrentIndex(int index) { throw new UnsupportedOperationException("TODO"); }
    public boolean isCurrentIndex(int index) { throw new UnsupportedOperationException("TODO"); }
    public boolean isValidIndex(int index) { throw new UnsupportedOperationException("TODO"); }
    public AudioItem getItem(int index) { throw new UnsupportedOperationException("TODO"); }
    public AudioItem getCurrentItem() { throw new UnsupportedOperationException("TODO"); }
    public String getTrackUri(int index) { throw new UnsupportedOperationException("TODO"); }
    public int size() { throw new UnsupportedOperationException("TODO"); }
    /** Moves to the next track; false when there is none (end of list with repeat off). */
    public boolean next(ChangeReason reason) { throw new UnsupportedOperationException("TODO"); }
    public boolean previous() { throw new UnsupportedOperationException("TODO"); }
    public void shuffle() { throw new UnsupportedOperationException("TODO"); }
    public boolean isSameAs(Playlist other) { throw new UnsupportedOperationException("TODO"); }
    public static void prepareComparison() { throw new UnsupportedOperationException("TODO"); }
    public static boolean isExpandable(Context context) { throw new UnsupportedOperationException("TODO"); }

    public static class Builder {
        public enum ExpanderState { NOT_EXPANDABLE, NOT_EXPANDED, EXPANDED }

        public String name;
        public ExpanderState expanderState;
        public ExpansionMode expansionMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerClassName;

        public Builder(Context context) { throw new UnsupportedOperationException("TODO"); }
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) { throw new UnsupportedOperationException("TODO"); }
        public Playlist build() { throw new UnsupportedOperationException("TODO"); }
    }

    public static class PlaylistBuilder {
        public enum ExpanderState { PENDING, RUNNING, DONE, CANCELLED }

        public volatile ExpanderState state = ExpanderState.PENDING;
        public String name;
        public String fileName;
        public String[] files;
        public String[] titles;
        public String[] trackTypes;

        public PlaylistBuilder(String playlistId, String fileName) { throw new UnsupportedOperationException("TODO"); }
        public void cancel() { throw new UnsupportedOperationException("TODO"); }
        public boolean isFinished() { throw new UnsupportedOperationException("TODO"); }
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] types) { throw new UnsupportedOperationException("TODO"); }
        public Playlist build() { throw new UnsupportedOperationException("TODO"); }
    }

    public static class PlaylistFile {
        public enum PlaylistFileState { NONE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        public volatile PlaylistFileState state = PlaylistFileState.NONE;
        public long lastModified;

        public PlaylistFile() { }
        public PlaylistFile(Playlist playlist) { throw new UnsupportedOperationException("TODO"); }
        public void load(Context context, String filename) throws IOException { throw new UnsupportedOperationException("TODO"); }
        public boolean isFinished() { throw new UnsupportedOperationException("TODO"); }
        public void write(DataOutputStream out) throws IOException { throw new UnsupportedOperationException("TODO"); }
    }
}
