/*
 * Binds a Playlist to a RecyclerView. The item count and row contents come from the playlist, each
 * row's views are looked up once in its holder, and taps and long presses flow from the holder
 * back to the two listener interfaces. The playlist is the only state that changes: setPlaylist
 * swaps it and redraws every row, while the other fields keep the values the constructor gave
 * them.
 */
package com.sydeZa;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Rows of a playlist. The current track's row is selected and shows the player state; a tap plays
 * the row and a long press opens its context menu, both reported by adapter position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    /**
     * Receives the adapter position of a tapped row.
     */
    public interface OnItemClickListener
    {
        void onPlaylistItemClick(int position);
    }

    /**
     * Called while a row's context menu is being built, so the listener can add items for that
     * position.
     */
    public interface OnItemContextMenuListener
    {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Layout resource inflated for every row. It must contain row_title; row_description and
     * row_state may be absent.
     */
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
        OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout)
    {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Redraws every row, because the old and new playlists are not compared.
        notifyDataSetChanged();
    }

    /**
     * Null for an index outside the playlist, or when there is no playlist.
     */
    public AudioItem getItem(int position)
    {
        return (playlist != null ? playlist.getItem(position) : null);
    }

    @Override
    public int getItemCount()
    {
        return (playlist != null ? playlist.size() : 0);
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Inflated with the parent only for layout parameters and not attached, because
        // RecyclerView attaches rows itself.
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem audioItem = getItem(position);
        // Sets an empty title when no item is found, so a reused row does not keep a stale title
        // from its last position.
        holder.title.setText(audioItem != null ? audioItem.title : "");
        if (holder.description != null)
        {
            String description = (audioItem != null ? audioItem.description : null);
            holder.description.setText(description);
            // Hidden when null or empty, so the row keeps no blank space for it.
            holder.description.setVisibility(description != null && description.length() > 0 ? View.VISIBLE : View.GONE);
        }

        // Selection marks the current track. It is set on every bind because holders are reused
        // for other positions.
        boolean current = (playlist != null && playlist.isCurrentIndex(position));
        holder.itemView.setSelected(current);
        if (holder.state != null)
        {
            // Only the current row shows a state label. Other rows, and the current row when there
            // is no player state, are cleared.
            holder.state.setText(current && playlist.playerState != null ? stateLabel(playlist.playerState) : "");
        }
    }

    /**
     * Preparing, Playing and Paused each get their own label; every other state shows the generic
     * current-row text.
     */
    private String stateLabel(AudioService.PlayerState state)
    {
        switch (state)
        {
            case Preparing:
                return context.getString(R.string.row_state_preparing);

            case Playing:
                return context.getString(R.string.row_state_playing);

            case Paused:
                return context.getString(R.string.row_state_paused);

            default:
                return context.getString(R.string.row_state_current);
        }
    }

    /**
     * Inner class, so its callbacks can reach the adapter's listener fields. It registers itself
     * as the row's click and context-menu listener.
     */
    class RowHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View itemView)
        {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
            state = itemView.findViewById(R.id.row_state);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            if (clickListener != null)
            {
                // getAdapterPosition gives the row's position at the moment of the tap, which can
                // differ from its bind position after items move. A null listener simply ignores
                // the event.
                clickListener.onPlaylistItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            if (contextMenuListener != null)
            {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
