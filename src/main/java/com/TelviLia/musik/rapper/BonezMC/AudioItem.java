package com.TelviLia.musik.rapper.BonezMC;

import android.os.Parcel;
import android.os.Parcelable;

// SKELETON: issue 4 fills this in.
public class AudioItem implements Parcelable {

    /** Track types, by name in R.array.Audio488453_track_types. */
    public enum TrackType {
        FILE, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() { throw new UnsupportedOperationException("TODO"); }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String url;
    public TrackType trackType = TrackType.FILE;

    public AudioItem(String url, String title, String description, TrackType trackType) {
        throw new UnsupportedOperationException("TODO");
    }

    public boolean isRemote() { throw new UnsupportedOperationException("TODO"); }
    public boolean isAsset() { throw new UnsupportedOperationException("TODO"); }
    public boolean isDownloadable() { throw new UnsupportedOperationException("TODO"); }
    public static AudioItem empty() { throw new UnsupportedOperationException("TODO"); }
    public static boolean isSameTrack(AudioItem a, AudioItem b) { throw new UnsupportedOperationException("TODO"); }
    public static String stripParameters(String url) { throw new UnsupportedOperationException("TODO"); }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) { throw new UnsupportedOperationException("TODO"); }

    public static final Creator<AudioItem> CREATOR = null;
}
