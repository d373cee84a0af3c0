/*
 * Shows a Playlist in a RecyclerView: getItemCount and onBindViewHolder read the shared playlist
 * field, and setPlaylist swaps it and redraws every row. The listeners are attached once per
 * holder in onCreateViewHolder and look up the holder's position only when they fire, so a
 * recycled row always reports the track it shows at that moment.
 */
package com.TelviLia.musik.rapper.BonezMC;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track, title over description, with the current track selected and in bold. A tap
 * reports the row to OnTrackClickListener; a long press opens the activity's context menu, filled
 * by OnTrackContextMenuListener, so the activity's onContextItemSelected receives the choice.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Null shows an empty list, since getItemCount then returns 0. Assigning this field directly
     * instead of through setPlaylist leaves the rows stale until the next notify call.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener, OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is refreshed because the new playlist may differ in length, items and
        // current track.
        notifyDataSetChanged();
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final TrackViewHolder holder = new TrackViewHolder(inflater.inflate(R.layout.playlist_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured at creation, because the
                // holder is reused for other rows; NO_POSITION means the row is leaving or the
                // data changed before layout, and the tap is dropped.
                int position = holder.getAdapterPosition();
                if(position != RecyclerView.NO_POSITION) clickListener.onTrackClick(position);
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if(position != RecyclerView.NO_POSITION) contextMenuListener.onCreateTrackContextMenu(menu, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // getItem returns null outside the list, but positions here come from getItemCount, so
        // they stay below size.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        // A missing or empty title falls back to the track URL, so no row is left blank.
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE lets the title take the whole row when there is no
        // description.
        holder.description.setVisibility(item.description != null && item.description.length() > 0 ? View.VISIBLE : View.GONE);
        holder.itemView.setSelected(current);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    static class TrackViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.track_item_title);
            description = itemView.findViewById(R.id.track_item_description);
        }
    }
}
