/*
 * A RecyclerView adapter that shows AudioFileInfo rows with title, artist, album and a tinted type
 * icon, and updates them through an AsyncListDiffer. Taps reach a SongActionListener: a row tap
 * calls onSongClick, while a long press or the options button calls onSongMenu. Each click handler
 * maps the tapped view back to its adapter position through the RecyclerView passed to the
 * constructor, and ignores positions outside the current list.
 */
package com.pellania.audiotrimmer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.AsyncListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * All reads go through differ.getCurrentList(); the adapter keeps no separate copy of the list.
 */
public class SongListAdapter extends RecyclerView.Adapter<SongListAdapter.SongViewHolder>
{
	private final RecyclerView recyclerView;
	private final AsyncListDiffer<AudioFileInfo> differ;
	/**
	 * Must be set before any row is tapped, since the click handlers call it without a null check.
	 */
	private SongActionListener listener;

	/**
	 * Caches the row's views, looked up by id from item_song, once per holder.
	 */
	static class SongViewHolder extends RecyclerView.ViewHolder
	{
		final RelativeLayout rowLayout;
		final TextView titleView;
		final TextView artistView;
		final TextView albumView;
		final ImageView iconView;
		final ImageView optionsButton;

		SongViewHolder(View itemView)
		{
			super(itemView);
			rowLayout = itemView.findViewById(R.id.audio_row);
			titleView = itemView.findViewById(R.id.row_title);
			artistView = itemView.findViewById(R.id.row_artist);
			albumView = itemView.findViewById(R.id.row_album);
			iconView = itemView.findViewById(R.id.row_icon);
			optionsButton = itemView.findViewById(R.id.row_options_button);
		}
	}

	SongListAdapter(RecyclerView recyclerView)
	{
		// areContentsTheSame treats entries with equal titles as equal, even when they are different files. areItemsTheSame tests
		// only the old item's id, so an old id of -1 against a real new id falls through to the
		// path check. title and filePath must be non-null, since equals is called on them.
		DiffUtil.ItemCallback<AudioFileInfo> itemCallback = new DiffUtil.ItemCallback<AudioFileInfo>()
		{
			@Override
			public boolean areContentsTheSame(AudioFileInfo oldItem, AudioFileInfo newItem)
			{
				return hasSameTitle(oldItem, newItem);
			}

			@Override
			public boolean areItemsTheSame(AudioFileInfo oldItem, AudioFileInfo newItem)
			{
				return hasSameMedia(oldItem, newItem);
			}

			public boolean hasSameTitle(AudioFileInfo oldItem, AudioFileInfo newItem)
			{
				return oldItem.title.equals(newItem.title);
			}

			public boolean hasSameMedia(AudioFileInfo oldItem, AudioFileInfo newItem)
			{
				// Items without a media id are compared by file path
				if (oldItem.mediaId != -1)
				{
					return oldItem.mediaId == newItem.mediaId;
				}
				return oldItem.filePath.equals(newItem.filePath);
			}
		};
		this.recyclerView = recyclerView;
		// The differ is given this adapter, so it sends its computed insert, remove and change
		// events straight here.
		differ = new AsyncListDiffer<>(this, itemCallback);
	}

	public interface SongActionListener
	{
		void onSongClick(AudioFileInfo info);
		void onSongMenu(AudioFileInfo info);
	}

	void setListener(SongActionListener callback)
	{
		listener = callback;
	}

	/**
	 * An artist or album that is null or the literal "<unknown>" shows as an empty string. Any
	 * exception is caught and printed, which can leave the row only partly bound.
	 */
	public void bindSong(SongViewHolder holder, int position)
	{
		try
		{
			AudioFileInfo info = differ.getCurrentList().get(position);
			applyTypeStyle(holder.iconView, info);
			holder.titleView.setText(info.title);
			if(info.artist == null || info.artist.equals("<unknown>"))
			{
				holder.artistView.setText("");
			}
			else
			{
				holder.artistView.setText(info.artist);
			}
			if(info.album == null || info.album.equals("<unknown>"))
			{
				holder.albumView.setText("");
			}
			else
			{
				holder.albumView.setText(info.album);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		Context context = parent.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.item_song, parent, false);
		SongViewHolder holder = new SongViewHolder(view);
		// Listeners are attached once per holder rather than on each bind; they resolve the
		// position at tap time, so a recycled holder reports the item it currently shows.
		holder.optionsButton.setOnClickListener(this::onOptionsClick);
		holder.rowLayout.setOnLongClickListener(this::onRowLongClick);
		holder.rowLayout.setOnClickListener(this::onRowClick);
		return holder;
	}

	/**
	 * AsyncListDiffer ignores a submit of the same list instance it already holds, so a changed
	 * list must arrive as a new ArrayList to be diffed.
	 */
	void submitList(ArrayList<AudioFileInfo> list) { differ.submitList(list); }

	@Override
	public int getItemCount()
	{
		return differ.getCurrentList().size();
	}

	@Override
	public void onBindViewHolder(SongViewHolder holder, int position) { bindSong(holder, position); }

	/**
	 * The view passed in must be the item's root, a direct child of the RecyclerView. While
	 * updates are pending the position can be NO_POSITION (-1), which isValidPosition rejects.
	 */
	private int positionOf(View view) { return recyclerView.getChildViewHolder(view).getBindingAdapterPosition(); }
	private AudioFileInfo itemAt(int position) { return differ.getCurrentList().get(position); }
	private boolean isValidPosition(int position) { return position >= 0 && position < differ.getCurrentList().size(); }

	/**
	 * Assumes the options button sits two levels below the item root.
	 */
	private void onOptionsClick(View v) { int i = positionOf((View) v.getParent().getParent());if (isValidPosition(i)) { listener.onSongMenu(itemAt(i)); } }
	/**
	 * Returns true to consume the long press, so a plain click does not also fire; the row layout
	 * is assumed to sit directly under the item root.
	 */
	private boolean onRowLongClick(View v) { int i = positionOf((View) v.getParent());if (isValidPosition(i)) { listener.onSongMenu(itemAt(i)); } return true; }
	private void onRowClick(View v) { int i = positionOf((View) v.getParent());if (isValidPosition(i)) { listener.onSongClick(itemAt(i)); } }

	/**
	 * The first true flag wins, checked in the order isRingtone, isAlarm, isNotification, isMusic.
	 * With none set, the music icon gets the unsupported tint.
	 */
	private void applyTypeStyle(ImageView iconView, AudioFileInfo song)
	{
		// The RecyclerView's context is used to resolve the tint colours.
		Context context = recyclerView.getContext();
		if(song.isRingtone)
		{
			iconView.setImageResource(R.drawable.type_ringtone_24dp);
			ImageViewCompat.setImageTintList(
					iconView, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.type_bkgnd_ringtone)));
		}
		else if(song.isAlarm)
		{
			iconView.setImageResource(R.drawable.type_alarm_24dp);
			ImageViewCompat.setImageTintList(
					iconView, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.type_bkgnd_alarm)));
		}
		else if(song.isNotification)
		{
			iconView.setImageResource(R.drawable.type_notification_24dp);
			ImageViewCompat.setImageTintList(
					iconView, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.type_bkgnd_notification)));
		}
		else if(song.isMusic)
		{
			iconView.setImageResource(R.drawable.type_music_24dp);
			ImageViewCompat.setImageTintList(
					iconView, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.type_bkgnd_music)));
		}
		else
		{
			iconView.setImageResource(R.drawable.type_music_24dp);
			ImageViewCompat.setImageTintList(
					iconView, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.type_bkgnd_unsupported)));
		}
	}
}
