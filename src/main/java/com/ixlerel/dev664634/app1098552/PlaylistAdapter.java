/*
 * Rows come from one Playlist held by the adapter, which setPlaylist can swap or clear; with no
 * playlist the count is 0, so nothing is bound. Click and context-menu handlers are attached once
 * per holder in onCreateViewHolder, and they look up the row's position only when the event fires,
 * so a recycled holder reports the track it now shows. Binding reads each item and its
 * current-track flag from the same playlist.
 */
package com.ixlerel.dev664634.app1098552;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist: its title, its description when it has one, and the current
 * track marked (activated, title in bold). A click on a row goes to the ItemClickListener; a long
 * press opens a context menu filled by the ItemMenuListener, whose chosen item reaches the
 * screen's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ItemMenuListener {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.row_title);
            description = itemView.findViewById(R.id.row_description);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemMenuListener menuListener;
    private final int layoutResId;
    /**
     * May be null. getItem and getItemCount check for that, while binding relies on the zero
     * count.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ItemMenuListener menuListener,
                    Playlist playlist, int layoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.layoutResId = layoutResId;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist may differ in length and in its current
        // track.
        notifyDataSetChanged();
    }

    /**
     * Null when there is no playlist or no such track.
     */
    AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(layoutResId, parent, false);
        final ViewHolder holder = new ViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time rather than kept from binding; it can be
                // RecyclerView.NO_POSITION while the row is being removed, and is passed on as is.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateItemMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist.isCurrentTrack(position);
        holder.title.setText(item.title);
        // Both styles are set explicitly because a recycled holder may still be bold from an
        // earlier current track.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        if (TextUtils.isEmpty(item.description)) {
            holder.description.setVisibility(View.GONE);
        } else {
            holder.description.setText(item.description);
            // Restores a holder that was hidden for an earlier track without a description.
            holder.description.setVisibility(View.VISIBLE);
        }
        // Set to true or false on each bind, so the mark moves with the current track.
        holder.itemView.setActivated(current);
    }
}
