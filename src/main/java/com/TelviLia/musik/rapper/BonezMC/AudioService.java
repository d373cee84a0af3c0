package com.TelviLia.musik.rapper.BonezMC;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: issue 5 fills this in.
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public int resumePosition;

    public static void onPlaylistLoaded(Playlist playlist) { throw new UnsupportedOperationException("TODO"); }
    public static void onPlaylistExpanded(Playlist playlist) { throw new UnsupportedOperationException("TODO"); }

    public String getPlayAction() { throw new UnsupportedOperationException("TODO"); }
    public String getPauseAction() { throw new UnsupportedOperationException("TODO"); }
    public String getStopAction() { throw new UnsupportedOperationException("TODO"); }
    public String getPreviousAction() { throw new UnsupportedOperationException("TODO"); }
    public String getNextAction() { throw new UnsupportedOperationException("TODO"); }

    public PlaybackState getState() { throw new UnsupportedOperationException("TODO"); }
    public boolean isStopped() { throw new UnsupportedOperationException("TODO"); }
    public boolean isPaused() { throw new UnsupportedOperationException("TODO"); }
    public boolean isPlaying() { throw new UnsupportedOperationException("TODO"); }
    public boolean isStreaming() { throw new UnsupportedOperationException("TODO"); }
    public boolean isTrackLoaded() { throw new UnsupportedOperationException("TODO"); }
    public int getDuration() { throw new UnsupportedOperationException("TODO"); }
    public int getCurrentPosition() { throw new UnsupportedOperationException("TODO"); }
    public void seekTo(int milliseconds) { throw new UnsupportedOperationException("TODO"); }
    public String getNowPlayingText() { throw new UnsupportedOperationException("TODO"); }
    public AudioItem getCurrentItem() { throw new UnsupportedOperationException("TODO"); }
    public Playlist getPlaylist() { throw new UnsupportedOperationException("TODO"); }
    public void setPlaylist(Playlist playlist) { throw new UnsupportedOperationException("TODO"); }
    public Playlist.RepeatMode getRepeatMode() { throw new UnsupportedOperationException("TODO"); }
    public void setRepeatMode(Playlist.RepeatMode mode) { throw new UnsupportedOperationException("TODO"); }
    public Playlist.ShuffleMode getShuffleMode() { throw new UnsupportedOperationException("TODO"); }
    public void setAutoResume(boolean autoResume) { throw new UnsupportedOperationException("TODO"); }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
