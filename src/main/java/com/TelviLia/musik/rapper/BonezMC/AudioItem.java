package com.TelviLia.musik.rapper.BonezMC;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. A remote track has an http(s) URL; any other URL names a file in the
 * playlist's asset folder.
 */
public class AudioItem implements Parcelable {

    /** Track types, by name in R.array.Audio488453_track_types. */
    public enum TrackType {
        FILE, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String url;
    public TrackType trackType = TrackType.FILE;

    public AudioItem(String url, String title, String description, TrackType trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    public boolean isRemote() {
        if(url == null) return false;
        String lower = url.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    public boolean isAsset() {
        return !isRemote();
    }

    /** Only remote files can be downloaded; a live stream never ends. */
    public boolean isDownloadable() {
        return isRemote() && !trackType.isLiveStream();
    }

    /** An item with no track, which matches no playlist entry. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, TrackType.FILE);
    }

    /** Both items point at the same URL, ignoring its parameters and case. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if(a == null || b == null || a.url == null || b.url == null) return false;
        return stripParameters(a.url).equalsIgnoreCase(stripParameters(b.url));
    }

    /** The URL without its query, e.g. "http://h/a.mp3?token=1" gives "http://h/a.mp3". */
    public static String stripParameters(String url) {
        int query = url.indexOf('?');
        return query < 0 ? url : url.substring(0, query);
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(trackType.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
