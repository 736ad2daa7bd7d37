/*
 * Lists audio tracks from a MediaStore cursor, one row per cursor row, showing each track's title
 * and album. setMusicCursor swaps in a new cursor and refreshes the list, and a null cursor gives
 * an empty list.
 */
package com.tortalia.hibox.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tortalia.hibox.R;

public class MusicListAdapter extends BaseAdapter {
    private Cursor musicCursor;
    private Context context;

    public MusicListAdapter(Context context, Cursor musicCursor) {
        this.context = context;
        this.musicCursor = musicCursor;
    }

    @Override
    public int getCount() {
        return musicCursor == null ? 0 : musicCursor.getCount();
    }

    @Override
    public Object getItem(int position) {
        // The item is just its position, and the track data is read from the cursor.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = LayoutInflater.from(context).inflate(R.layout.attachment_music_item, null);

        // Moves the shared cursor to this row before reading the columns by their MediaStore
        // names.
        musicCursor.moveToPosition(position);
        ((TextView) view.findViewById(R.id.title)).setText(musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
        ((TextView) view.findViewById(R.id.album)).setText(musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
        return view;
    }

    public void setMusicCursor(Cursor musicCursor) {
        this.musicCursor = musicCursor;
        notifyDataSetChanged();
    }
}
