package com.alveTra;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

/** The rows of a screen's playlist. SKELETON */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.ViewHolder>
{
	public interface OnItemClickListener { void onItemClick(int position); }
	public interface OnContextMenuListener { void onCreateContextMenu(ContextMenu menu, int position); }

	static class ViewHolder extends RecyclerView.ViewHolder
	{
		ViewHolder(View view) { super(view); }
	}

	public AudioListAdapter(Context context, OnItemClickListener clickListener, OnContextMenuListener menuListener,
			Playlist playlist, int rowLayoutResId) { }

	public void setPlaylist(Playlist playlist) { }
	public AudioItem getItem(int position) { return null; }

	@Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return null; }
	@Override public void onBindViewHolder(ViewHolder holder, int position) { }
	@Override public int getItemCount() { return 0; }
}
