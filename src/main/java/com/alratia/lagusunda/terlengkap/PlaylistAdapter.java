/*
 * Maps each position of a Playlist onto a row inflated from audio_playlist_row. Taps and
 * context-menu requests are turned into an adapter position at the moment they happen and passed
 * to two optional listeners. The playlist reference is the only shared state: the row count and
 * every bind read it, a null playlist shows no rows, and its current index and playback state
 * decide which row is bold and carries an icon.
 */
package com.alratia.lagusunda.terlengkap;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks: title, description and the play state of the current track.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Receives the adapter position of a tapped row; it is never called with NO_POSITION.
     */
    public interface PlaylistItemListener {
        void onItemSelected(int position);
    }

    public interface PlaylistContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Assigning this field directly does not refresh the list; setPlaylist also calls
     * notifyDataSetChanged.
     */
    public Playlist playlist;

    private final LayoutInflater inflater;
    private final PlaylistItemListener itemListener;
    private final PlaylistContextMenuListener menuListener;

    /**
     * Either listener may be null, in which case the matching gesture does nothing; the playlist
     * may be null too.
     */
    public PlaylistAdapter(Context context, PlaylistItemListener itemListener,
            PlaylistContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist p) {
        playlist = p;
        // Every row is rebound, since the new playlist may differ in size and order.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final RowHolder holder = new RowHolder(
                inflater.inflate(R.layout.audio_playlist_row, parent, false));
        // Tap selects the row; long press opens the row's context menu.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than captured here, because the holder
                // is recycled for other rows; NO_POSITION means the row is being removed or not
                // yet laid out.
                int position = holder.getAdapterPosition();
                if (itemListener != null && position != RecyclerView.NO_POSITION) {
                    itemListener.onItemSelected(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v,
                    ContextMenu.ContextMenuInfo menuInfo) {
                int position = holder.getAdapterPosition();
                if (menuListener != null && position != RecyclerView.NO_POSITION) {
                    menuListener.onCreateItemContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        RowHolder holder = (RowHolder) viewHolder;
        // Any missing piece, from the playlist to the item's text, falls back to an empty string.
        AudioItem item = (playlist != null) ? playlist.getItem(position) : null;
        String title = (item != null && item.title != null) ? item.title : "";
        String description = (item != null && item.description != null) ? item.description : "";
        boolean current = playlist != null && playlist.isCurrentIndex(position);

        holder.title.setText(title);
        // Typeface and visibility are set on every bind because a recycled row keeps whatever the
        // previous row left.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(description);
        // GONE rather than INVISIBLE, so a row without a description takes no space for it.
        holder.description.setVisibility(description.length() > 0 ? View.VISIBLE : View.GONE);

        // The current track shows whether it plays or is paused.
        AudioService.PlaybackState state = current ? playlist.state : null;
        // Non-current rows get a null state, and any state other than Playing or Paused also hides
        // the icon; the else branch clears an icon a recycled row still shows.
        if (state == AudioService.PlaybackState.Playing) {
            holder.state.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        }
        else if (state == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause_black_24dp);
            holder.state.setVisibility(View.VISIBLE);
        }
        else {
            holder.state.setVisibility(View.GONE);
        }
    }

    /**
     * Looks the three child views up once per inflated row, so binding does no view lookups.
     */
    private static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            state = (ImageView) view.findViewById(R.id.row_state);
        }
    }
}
