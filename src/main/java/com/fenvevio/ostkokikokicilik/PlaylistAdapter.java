/*
 * Binds a Playlist to a RecyclerView. The row count and each row's track come from the playlist
 * field, which setPlaylist swaps before redrawing every row. Each row is inflated from the layout
 * resource given to the constructor and must contain TextViews with the ids title and description.
 * Row clicks and context-menu requests pass the holder's adapter position to the two listeners,
 * and the screen can then look the track up through getItem.
 */
package com.fenvevio.ostkokikokicilik;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist one row per track, with the current track in bold. A tap plays the track and a
 * long press opens the track's context menu, both through the screen's listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Receives the adapter position of the tapped row. This can be RecyclerView.NO_POSITION (-1)
     * while the row is being removed or rebound.
     */
    public interface ItemClickListener {
        void onItemClicked(int index);
    }

    /**
     * Receives the menu to fill and the row's adapter position. The position can be NO_POSITION,
     * as for clicks.
     */
    public interface ContextMenuListener {
        void onItemContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutRes;
    /**
     * May be null, in which case the list shows no rows and getItem returns null.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
                    Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because the new playlist may differ in size as well as in current
        // index.
        notifyDataSetChanged();
    }

    /** The track at a position, or null when there is none. */
    AudioItem getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Binding only happens for positions below getItemCount, which is 0 while playlist is
        // null, so playlist is never null here.
        boolean current = playlist.getCurrentIndex() == position;
        holder.title.setText(item != null ? item.title : null);
        // A null typeface with a style picks the default font in that style. NORMAL has to be set
        // explicitly, because a recycled holder that was once bold would otherwise stay bold.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item != null ? item.description : null);
        // Marks the current row in the activated state as well as in bold, so a background that
        // reacts to that state can highlight it.
        holder.itemView.setActivated(current);
    }

    final class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            description = (TextView) row.findViewById(R.id.description);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read when the tap happens rather than captured at bind time,
                    // so it stays correct after rows move.
                    clickListener.onItemClicked(getAdapterPosition());
                }
            });
            // Makes the row long-clickable; the menu is then built by the screen
            row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
                @Override
                public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                    menuListener.onItemContextMenu(menu, getAdapterPosition());
                }
            });
        }
    }
}
