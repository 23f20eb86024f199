/*
 * Shows a Playlist in RecyclerView rows built from the layout given to the constructor, one row
 * per track in playlist order. A row is activated when its position is the playlist's current
 * index. The play or pause icon comes from the playerState field that AudioService writes onto the
 * same Playlist, so the rows only show the player's state after they are redrawn. A tap or long
 * press passes the row's adapter position, not the item, to the screen's listeners.
 */
package com.bradador.ozuna;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/** The rows of a playlist screen: each track's title and description, and on the current track
  * whether it plays or pauses.  A tap and a long press go to the screen's listeners. */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

	public interface ItemClickListener {
		void onTrackSelected(int position);
	}

	public interface ContextMenuListener {
		void populateContextMenu(ContextMenu menu, int itemIndex);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	private final int rowLayout;
	/**
	 * May be null, in which case the count is zero and no row is bound.
	 */
	private Playlist playlist;

	AudioListAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
			Playlist playlist, int rowLayout) {
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	void setPlaylist(Playlist playlist) {
		// The new list can have different positions and a different current index, so every row is
		// invalidated.
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The AudioItem at the position, or null. */
	Object getItem(int position) { return playlist == null ? null : playlist.getItem(position); }

	@Override
	public int getItemCount() { return playlist == null ? 0 : playlist.size(); }

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder row, int position) {
		AudioItem item = playlist.getItem(position);
		row.title.setText(item.title);
		row.description.setText(item.description);
		boolean current = playlist.isCurrentIndex(position);
		row.itemView.setActivated(current);
		AudioService.PlayerState state = playlist.playerState;
		// Only Paused picks the pause icon, so both Playing and Preparing show the play icon on
		// the current row; Stopped hides it even there.
		if (current && state != AudioService.PlayerState.Stopped) {
			row.playState.setImageResource(state == AudioService.PlayerState.Paused
				? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
			row.playState.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the icon's space, so a row's layout does not shift
			// when it stops being current.
			row.playState.setVisibility(View.INVISIBLE);
		}
	}

	class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

		final TextView title;
		final TextView description;
		final ImageView playState;

		RowHolder(View row) {
			super(row);
			title = row.findViewById(R.id.title);
			description = row.findViewById(R.id.description);
			playState = row.findViewById(R.id.play_state);
			row.setOnClickListener(this);
			row.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view) { clickListener.onTrackSelected(getAdapterPosition()); }

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
			menuListener.populateContextMenu(menu, getAdapterPosition());
		}
	}
}
