package com.alveTra;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a screen's playlist: title, description and the play-state image of the current track. A tap
 * plays the row's track; a long press opens the row's context menu, which the screen fills and to which the
 * adapter adds the cache and player items (groups 11-19, item id = position) that the screens'
 * onContextItemSelected handles.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder>
{
	public interface OnItemClickListener { void onItemClick(int position); }
	public interface OnContextMenuListener { void onCreateContextMenu(ContextMenu menu, int position); }

	// The context menu groups of the cache and player items
	static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	static final int GROUP_DOWNLOAD = 12;
	static final int GROUP_CANCEL_DOWNLOAD = 13;
	static final int GROUP_PLAY = 14;
	static final int GROUP_RESUME = 15;
	static final int GROUP_PAUSE = 16;
	static final int GROUP_STOP = 17;
	static final int GROUP_BACK_TO_START = 18;
	static final int GROUP_DELETE_DOWNLOAD = 19;

	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final AspectRatioImageView image;
		final TextView title;
		final TextView description;

		ViewHolder(View view)
		{
			super(view);
			image = (AspectRatioImageView) view.findViewById(R.id.row_image);
			title = (TextView) view.findViewById(R.id.row_title);
			description = (TextView) view.findViewById(R.id.row_description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION && clickListener != null) {
				clickListener.onItemClick(position);
			}
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
		{
			int position = getAdapterPosition();
			if (position == RecyclerView.NO_POSITION)
				return;
			if (menuListener != null) {
				menuListener.onCreateContextMenu(menu, position);
			}
			addCacheAndPlayerItems(menu, position);
		}
	}

	private final Context context;
	private final OnItemClickListener clickListener;
	private final OnContextMenuListener menuListener;
	private final int rowLayoutResId;
	private Playlist playlist;

	public AudioListAdapter(Context context, OnItemClickListener clickListener, OnContextMenuListener menuListener,
			Playlist playlist, int rowLayoutResId)
	{
		this.context = context;
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayoutResId = rowLayoutResId;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The track at the position, or null. */
	public AudioItem getItem(int position)
	{
		return (playlist != null && playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		return new ViewHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		AudioItem item = getItem(position);
		if (holder.title != null) {
			holder.title.setText(item != null ? item.title : null);
		}
		if (holder.description != null) {
			holder.description.setText(item != null ? item.description : null);
		}
		if (holder.image != null) {
			holder.image.setVisibility(isActive(position) ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	// True for the current track while it plays, is paused or is being prepared.
	private boolean isActive(int position)
	{
		if (playlist == null || !playlist.isCurrentIndex(position))
			return false;
		AudioService.PlaybackState state = playlist.playerState;
		return state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Paused
				|| state == AudioService.PlaybackState.Preparing;
	}

	/**
	 * The download items for a cacheable track (the screen's handlers check the cache), and the player items:
	 * pause or resume, stop and back to the start for the current track, play for any other.
	 */
	void addCacheAndPlayerItems(ContextMenu menu, int position)
	{
		AudioItem item = getItem(position);
		if (item == null)
			return;

		if (item.isCacheable()) {
			menu.add(GROUP_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
			menu.add(GROUP_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
			menu.add(GROUP_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
			menu.add(GROUP_DELETE_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_delete_download);
		}

		if (isActive(position)) {
			if (playlist.playerState == AudioService.PlaybackState.Paused) {
				menu.add(GROUP_RESUME, position, Menu.NONE, R.string.audio_context_menu_resume);
			} else {
				menu.add(GROUP_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
			}
			menu.add(GROUP_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
			menu.add(GROUP_BACK_TO_START, position, Menu.NONE, R.string.audio_context_menu_back_to_start);
		} else {
			menu.add(GROUP_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
		}
	}
}
