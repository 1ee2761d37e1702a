/*
 * A RecyclerView adapter over a Playlist: the item count and row text come from the playlist, and
 * each row's status label and progress bar come from the CacheSnapshot. Row clicks and
 * context-menu requests are passed on by adapter position, and replacing the playlist or the cache
 * rebinds every row.
 */
package com.mivorio.dev245803.app667319;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.LayoutRes;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The rows of a list screen: one per playlist item, with its title, description (or date) and
 * cache status; the current track is marked.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

	public interface ItemClickListener {
		void onItemClick(int position);
	}

	public interface ItemMenuListener {
		void onCreateItemMenu(ContextMenu menu, int position);
	}

	/**
	 * Inner rather than static, so its handlers can reach the adapter's listeners.
	 */
	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title, description, status;
		final ProgressBar progress;

		ViewHolder(View itemView) {
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.title_text);
			description = (TextView) itemView.findViewById(R.id.description_text);
			status = (TextView) itemView.findViewById(R.id.status_text);
			progress = (ProgressBar) itemView.findViewById(R.id.download_progress);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition is NO_POSITION while the row is being removed or the data has
			// changed without a new layout; such clicks are dropped, as are clicks with no
			// listener.
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && clickListener != null)
				clickListener.onItemClick(position);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && menuListener != null)
				menuListener.onCreateItemMenu(menu, position);
		}
	}

	private final Context context;
	private final ItemClickListener clickListener;
	private final ItemMenuListener menuListener;
	private final int layoutRes;
	private Playlist playlist;
	private CacheSnapshot cache;

	public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemMenuListener menuListener,
			Playlist playlist, CacheSnapshot cache, @LayoutRes int layoutRes) {
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.cache = cache;
		this.layoutRes = layoutRes;
	}

	/**
	 * notifyDataSetChanged rebinds every row, since the whole list may differ.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The cache whose status the rows show; null shows none. */
	public void setCache(CacheSnapshot cache) {
		this.cache = cache;
		notifyDataSetChanged();
	}

	public Object getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	@Override
	public int getItemCount() {
		// With no playlist the count is 0, so onBindViewHolder never runs against a null playlist.
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ViewHolder(LayoutInflater.from(context).inflate(layoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// position is below size here, so getItem does not return null.
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		holder.title.setText(item.title);
		// The current track is bold italic; all others are plain bold.
		holder.title.setTypeface(null, current ? Typeface.BOLD_ITALIC : Typeface.BOLD);
		// An empty or null description falls back to the item's date text.
		holder.description.setText(TextUtils.isEmpty(item.description) ? item.date : item.description);
		CacheItem.CacheStatus status = cache == null ? null : cache.getStatus(item.uri);
		holder.status.setText(status == null ? "" : status.getDisplayText(context));
		// The label is hidden when there is no cache and for NONE; every other status shows its
		// resource label.
		holder.status.setVisibility(status == null || status == CacheItem.CacheStatus.NONE ? View.GONE : View.VISIBLE);
		// The cache holds no download byte counts, so the bar only shows that a download runs.
		holder.progress.setIndeterminate(true);
		// Only DOWNLOADING shows the bar; QUEUED or PAUSED hide it.
		holder.progress.setVisibility(status == CacheItem.CacheStatus.DOWNLOADING ? View.VISIBLE : View.GONE);
	}
}
