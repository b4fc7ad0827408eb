/*
 * Binds a Playlist's AudioItems to rows inflated from a layout the caller gives, each row showing
 * a title, a description and a status line. The status comes from the playlist's player state for
 * the current track, and otherwise from the cache map that AudioCacheService loads under
 * "audio_cache.dat", keyed by the item's url. Each RowHolder sends taps and context-menu creation
 * back through the adapter. It reads the adapter's playlist at the moment of the event, so
 * setPlaylist changes both what is drawn and what later events act on.
 */
package com.mivorio.dev455392.app971171;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.EnumSet;

/**
 * Shows the tracks of a playlist in a RecyclerView. A tap reports the row to the ItemClickListener;
 * a long press opens the row's context menu, which the ContextMenuListener fills and this adapter
 * completes with the row actions (groups 11..19, item id = row). The choice reaches
 * Activity.onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
    public interface ItemClickListener
    {
        void onItemClick(int position);
    }

    public interface ContextMenuListener
    {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    // The cache states a row shows besides DOWNLOADED, which a cached file shows.
    private static final EnumSet<CacheItem.Status> DOWNLOAD_STATES = EnumSet.of(CacheItem.Status.QUEUED,
        CacheItem.Status.DOWNLOADING, CacheItem.Status.CANCELLED, CacheItem.Status.ERROR);

    private final Activity activity;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null: getItem and getItemCount then report nothing. setPlaylist replaces it and
     * rebinds every row.
     */
    private Playlist playlist;

    public PlaylistAdapter(Activity activity, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayout)
    {
        this.activity = activity;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Every row is rebound, because nothing works out per-item changes between the old and the
        // new playlist.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at position, or null.
     */
    public Object getItem(int position)
    {
        return (playlist != null) ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount()
    {
        // With no playlist the count is zero, so onBindViewHolder, which reads playlist without a
        // null check, is not reached.
        return (playlist != null) ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the view itself; parent is still passed
        // so the layout's LayoutParams are resolved against it.
        return new RowHolder(LayoutInflater.from(activity).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position)
    {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The play state of the current track, else the track's state in the shared cache.
        boolean showState = playlist.isCurrentTrack(position) &&
            (playlist.playerState == AudioService.State.Playing || playlist.playerState == AudioService.State.Paused);
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // Without a loaded cache map, the state is taken from CacheItem.empty().
        CacheItem cached = (cache != null) ? cache.getItem(item.url) : CacheItem.empty();
        // A local file shows DOWNLOADED whatever its status. Otherwise only the four
        // DOWNLOAD_STATES are shown by name, and any other status leaves the text empty. For
        // example, status DOWNLOADING with isLocal false shows "DOWNLOADING".
        String cacheState = cached.isLocal ? CacheItem.Status.DOWNLOADED.name() :
            DOWNLOAD_STATES.contains(cached.status) ? cached.status.name() : "";
        // A Playing or Paused current track overrides the cache text; any other player state falls
        // back to it.
        holder.status.setText(showState ? playlist.playerState.name() : cacheState);
    }

    /**
     * Looks up the three TextViews once per inflated view and listens for clicks and context-menu
     * creation on that view, so onBindViewHolder sets no listeners.
     */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final TextView status;

        RowHolder(View view)
        {
            super(view);
            title = (TextView)view.findViewById(R.id.item_title);
            description = (TextView)view.findViewById(R.id.item_description);
            status = (TextView)view.findViewById(R.id.item_status);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition is read at click time, so a row that moved after it was bound
            // reports its current index.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            int position = getAdapterPosition();
            // The listener adds its entries first, and it is called even when the position has no
            // item.
            contextMenuListener.onCreateContextMenu(menu, position);
            // getItem gives null when there is no playlist; the menu then keeps only the
            // listener's entries.
            AudioItem item = (AudioItem)getItem(position);
            if (item == null)
            {
                return;
            }
            // The order is the group id, so the row actions follow the listener's entries in a fixed order.
            if (item.isCacheable() && !item.trackType.isLive())
            {
                // Each add passes the row as the item id, so the handler takes the action from the
                // group and the row from the id. For example, Download on row 3 arrives as group
                // 12, id 3.
                menu.add(11, position, 11, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 12, R.string.audio_context_menu_download);
                menu.add(13, position, 13, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 19, R.string.audio_context_menu_delete_file);
            }
            menu.add(14, position, 14, R.string.audio_context_menu_play);
            // Pause, stop and go-to-start are offered only on the current track's row, whatever
            // the player state.
            if (playlist.isCurrentTrack(position))
            {
                menu.add(16, position, 16, R.string.audio_context_menu_pause);
                menu.add(17, position, 17, R.string.audio_context_menu_stop);
                menu.add(18, position, 18, R.string.audio_context_menu_go_to_start);
            }
        }
    }
}
