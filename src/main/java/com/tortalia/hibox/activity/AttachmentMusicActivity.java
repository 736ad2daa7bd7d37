/*
 * Lists audio files from the external media store. When a row is tapped it broadcasts that file's
 * path locally under the attachment.picker action with a result extra, which the hosting
 * AttachmentActivity turns into its result.
 */
package com.tortalia.hibox.activity;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.tortalia.hibox.R;
import com.tortalia.hibox.adapter.MusicListAdapter;

public class AttachmentMusicActivity extends ListActivity {

	private Cursor musicCursor = null;
	private MusicListAdapter musicListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachment_music);
		musicListAdapter= new MusicListAdapter(getApplicationContext(),musicCursor);
		this.setListAdapter(musicListAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Queried on each resume with no selection or sort order; the adapter, created with a null
		// cursor in onCreate, receives the cursor here.
		musicCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Audio.Media.TITLE ,MediaStore.Audio.Media.DISPLAY_NAME,MediaStore.Audio.Media.DATA ,MediaStore.Audio.Media.ALBUM}
				, null, null, null);
		musicListAdapter.setMusicCursor(musicCursor);
	}

	@Override
	protected void onDestroy() {
		if (musicListAdapter != null) {
            musicListAdapter = null;
		}

		if (musicCursor != null) {
			musicCursor.close();
            musicCursor =null;
		}
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// If the query returned null, taps are ignored.
		if (musicCursor == null) {
			return;
		}
		// The list position is used directly as the cursor row, and the DATA column then gives the
		// file path.
		musicCursor.moveToPosition(position);
		String result = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA));
		Intent intent = new Intent("attachment.picker");
		intent.putExtra("result",result);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
