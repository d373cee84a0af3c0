package com.TelviLia.musik.rapper.BonezMC;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

// SKELETON: issue 4 fills this in.
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    public Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) { throw new UnsupportedOperationException("TODO"); }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { throw new UnsupportedOperationException("TODO"); }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) { throw new UnsupportedOperationException("TODO"); }

    @Override
    public int getItemCount() { throw new UnsupportedOperationException("TODO"); }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        TrackViewHolder(View itemView) { super(itemView); }
    }
}
