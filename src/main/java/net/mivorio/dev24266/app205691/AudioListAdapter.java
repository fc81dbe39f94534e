/*
 * Reads rows straight from the Playlist on each bind, so rows already bound show playlist changes
 * only when rebound, for example after setPlaylist's notifyDataSetChanged. A null playlist gives
 * no rows. Each holder registers itself once as click and context-menu listener and reads its
 * position when the event happens, so recycled rows report their current position.
 */
package net.mivorio.dev24266.app205691;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, the current one in bold. A tap on a row reports its position to the
 * click listener; a long press opens the row's context menu, which the menu listener fills.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuCreateListener {
        void onCreateItemMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnContextMenuCreateListener menuListener;
    private Playlist playlist;

    public AudioListAdapter(Context context, OnItemClickListener clickListener,
            OnContextMenuCreateListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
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
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Only called for positions below getItemCount, which is 0 without a playlist, so playlist
        // is not null here.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        // Bold is decided at bind time: when the current index moves, the old and new rows keep
        // their look until they are bound again.
        holder.title.setTypeface(null, position == playlist.getCurrentIndex() ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        ViewHolder(View itemView) {
            super(itemView);
            title = (TextView)itemView.findViewById(R.id.row_title);
            description = (TextView)itemView.findViewById(R.id.row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is RecyclerView.NO_POSITION, -1, while the row is being removed
            // or after a data change before the next layout; that value reaches the listeners as
            // is, here and in the menu callback.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateItemMenu(menu, getAdapterPosition());
        }
    }
}
