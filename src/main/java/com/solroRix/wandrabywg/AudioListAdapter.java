/*
 * Binds each track of the current playlist to a row inflated from the given layout, and builds the
 * long-press menu for a row. Row binding and menu building both read the playlist's current index
 * and player state, and both look up a track's download state in the audio cache named by
 * CACHE_FILENAME. A row holder passes taps and context-menu creation to the listeners with its
 * adapter position. The menu gets the adapter's track actions before the screen's listener adds
 * its own, and setPlaylist swaps the data and redraws every row.
 */
package com.solroRix.wandrabywg;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a screen's playlist. A row shows its track, marks the current one and shows its play
 * or download state; a tap and a long press go to the screen's listeners.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /**
     * Called with the adapter position of the tapped row.
     */
    public interface OnTrackSelectedListener {
        void onTrackSelected(int index);
    }

    /**
     * Called after the adapter's own track actions are in the menu, so the screen's items come
     * after them.
     */
    public interface OnTrackContextMenuListener {
        void onTrackContextMenu(ContextMenu menu, int index);
    }

    /** The cache file the screens make current in the audio cache service. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    private final Context context;
    private final OnTrackSelectedListener clickListener;
    private final OnTrackContextMenuListener menuListener;
    /**
     * Layout resource inflated for every row; binding checks the description and state views for
     * null, so a layout may leave them out.
     */
    private final int rowLayoutRes;
    /**
     * Null stands for an empty list: getItemCount gives 0 and getItem gives null.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackSelectedListener clickListener,
            OnTrackContextMenuListener menuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since any row's track, highlight or icon may differ in the new
        // playlist.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int index) {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) return;
        // Whether this is the current row decides the bold title, the activated background and
        // whether the icon shows player state or download state.
        boolean isCurrent = playlist.isCurrentIndex(position);

        String title = item.title;
        if (title == null || title.length() == 0) title = context.getString(R.string.track_has_no_title);
        holder.title.setText(title);
        holder.title.setTypeface(null, isCurrent ? Typeface.BOLD : Typeface.NORMAL);
        if (holder.description != null) {
            holder.description.setText(item.description);
            // A null or empty description is hidden so the row keeps no blank line for it.
            holder.description.setVisibility(item.description == null || item.description.length() == 0
                    ? View.GONE : View.VISIBLE);
        }
        holder.itemView.setActivated(isCurrent);

        // An icon of 0 means none; the state view is then made INVISIBLE rather than GONE, so
        // every row keeps the same layout.
        int icon = 0;
        // Only the current row shows a player icon, and only while playing, paused or preparing;
        // otherwise the row falls through to its cache state. For example, the current row with
        // the player Stopped and a finished download shows the download-done icon.
        if (isCurrent && playlist.playerState == AudioService.State.Playing) {
            icon = android.R.drawable.ic_media_play;
        } else if (isCurrent && playlist.playerState == AudioService.State.Paused) {
            icon = android.R.drawable.ic_media_pause;
        } else if (isCurrent && playlist.playerState == AudioService.State.Preparing) {
            icon = android.R.drawable.ic_popup_sync;
        } else {
            CacheItem cacheItem = getCacheItem(item);
            if (cacheItem != null) {
                // A queued download shows the same icon as one in progress.
                if (cacheItem.state == CacheItem.State.DOWNLOADING || cacheItem.state == CacheItem.State.QUEUED) {
                    icon = android.R.drawable.stat_sys_download;
                } else if (cacheItem.downloaded) {
                    icon = android.R.drawable.stat_sys_download_done;
                }
            }
        }
        if (holder.state != null) {
            if (icon != 0) holder.state.setImageResource(icon);
            // The framework icons are white: draw them in the row's text colour.
            holder.state.setColorFilter(holder.title.getCurrentTextColor(), PorterDuff.Mode.SRC_IN);
            holder.state.setVisibility(icon != 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private static CacheItem getCacheItem(AudioItem item) {
        AudioCacheMap cache = AudioCacheService.getCache(CACHE_FILENAME);
        // Null when the cache isn't loaded, the track has no url or the cache has no entry for it.
        if (cache == null || item.url == null || !cache.hasItem(item.url)) return null;
        return cache.getItem(item.url);
    }

    /**
     * Adds the play and download actions that fit the track (groups 11-19, item id = row index),
     * which the screens' onContextItemSelected handles, then lets the screen add its own.
     */
    void addTrackActions(ContextMenu menu, int index) {
        AudioItem item = getItem(index);
        if (item == null) return;
        boolean isCurrent = playlist.isCurrentIndex(index);
        // Preparing counts as playing, so while a track loads the menu offers pause and stop
        // instead of play.
        boolean playing = isCurrent && (playlist.playerState == AudioService.State.Playing
                || playlist.playerState == AudioService.State.Preparing);
        boolean paused = isCurrent && playlist.playerState == AudioService.State.Paused;

        // Only a remote, non-live file gets download actions; assets, live streams and feeds go
        // straight to the play actions.
        if (item.isDownloadable()) {
            CacheItem cacheItem = getCacheItem(item);
            CacheItem.State state = cacheItem != null ? cacheItem.state : CacheItem.State.NONE;
            if (state == CacheItem.State.DOWNLOADING || state == CacheItem.State.QUEUED) {
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
            } else if (cacheItem != null && cacheItem.downloaded) {
                if (!playing) menu.add(15, index, 0, R.string.audio_context_menu_play_downloaded);
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
            } else {
                if (!playing) menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
            }
        }
        if (!playing) {
            menu.add(14, index, 0, R.string.audio_context_menu_play);
        } else {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
        }
        if (playing || paused) {
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        }
        // A live stream has no start to go back to, so it gets no restart action.
        if (!item.type.isLiveStream()) {
            menu.add(18, index, 0, R.string.audio_context_menu_restart);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            description = view.findViewById(R.id.row_description);
            state = view.findViewById(R.id.row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) clickListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int index = getAdapterPosition();
            // A row being removed or not yet laid out has no position, so its menu is left empty.
            if (index == RecyclerView.NO_POSITION) return;
            addTrackActions(menu, index);
            if (menuListener != null) menuListener.onTrackContextMenu(menu, index);
        }
    }
}
