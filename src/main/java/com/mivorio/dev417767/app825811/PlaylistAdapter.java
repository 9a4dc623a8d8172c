/*
 * Binds each row of a Playlist to a row layout the caller picks. It reads the title, description
 * and current-row mark from the playlist, and the cache state from the cache named
 * audio_cache.dat. Click and long-press handlers are set once per holder and report the holder's
 * adapter position at the moment of the event, so they still name the right row after holders are
 * reused. setPlaylist swaps the data and redraws every row.
 */
package com.mivorio.dev417767.app825811;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

/**
 * A screen's track rows: title, description, and the track's cache state; the current track is
 * in bold. A tap plays a row, a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
    interface ItemClickListener {
        void onTrackSelected(int index);
    }

    interface ContextMenuListener {
        void populateContextMenu(ContextMenu menu, int index);
    }

    /**
     * Finds the three TextViews once per inflated row; every row layout passed in must contain all
     * three ids.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayout;
    /**
     * May be null, which shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh, since the new playlist may differ in every row.
        notifyDataSetChanged();
    }

    /**
     * Null where there is no row.
     */
    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than bind time; during a layout change
                // it can be RecyclerView.NO_POSITION, and the listener receives it as is.
                clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo info) {
                menuListener.populateContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int index) {
        // The index comes from getItemCount(), so it names an existing row.
        AudioItem item = playlist.getItem(index);
        holder.title.setText(item.title);
        // Both weights are set because holders are reused, so a row that was current must be
        // turned back to normal.
        holder.title.setTypeface(null, playlist.isCurrentIndex(index) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
        // Looked up on every bind; with no cache available, every row counts as NONE.
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        CacheItem.CacheState state = cache != null ? cache.getStatus(item.uri) : CacheItem.CacheState.NONE;
        // A known cache state shows as its lower-case name, DOWNLOADING as "downloading", with
        // Locale.US keeping that independent of the device language. Without one, live streams get
        // the live label and other tracks an empty string.
        holder.state.setText(state != CacheItem.CacheState.NONE ? state.name().toLowerCase(Locale.US)
                : item.type.isLiveStream() ? holder.itemView.getContext().getString(R.string.live) : "");
    }
}
