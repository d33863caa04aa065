/*
 * Binds a Playlist to a RecyclerView with one inflated row per track. Taps and long presses go
 * back, as adapter positions, to the two listeners given at construction. setPlaylist swaps the
 * list and redraws every row, and with no playlist the list is empty. The row layout has to hold
 * the views row_title, row_description and row_state.
 */
package com.solnezo.Mp3.Ani.Carera.Offline;

import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The rows of an audio screen's track list: a tap plays the track, a long press opens its menu,
 * and the current track is marked.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    public interface TrackClickListener {
        void onTrackClicked(int position);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new list can differ in length and order.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // The divider decoration is added each time the adapter is attached to a RecyclerView.
        recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(context, null, LinearLayoutManager.VERTICAL));
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // An empty or null description hides its view with GONE, so the row collapses to the
        // title.
        holder.description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
        // INVISIBLE rather than GONE keeps the marker's space, so rows line up whether or not they
        // are current.
        holder.state.setVisibility(playlist.isCurrent(position) ? View.VISIBLE : View.INVISIBLE);
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener,
            SelectiveDividerItemDecoration.DividableViewHolder {
        final TextView title;
        final TextView description;
        final View state;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            state = row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // A row whose position is not known gives NO_POSITION, -1, and its tap is dropped
            // instead of being passed on.
            if (getAdapterPosition() >= 0) {
                clickListener.onTrackClicked(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The same guard applies here: no menu is built for a row without a position.
            if (getAdapterPosition() >= 0) {
                menuListener.onCreateTrackMenu(menu, getAdapterPosition());
            }
        }

        /** A divider runs between two tracks, above every row but the first. */
        @Override
        public boolean isDividable() {
            return getAdapterPosition() > 0;
        }
    }
}
