/*
 * Shows the device's external images in a list and returns the file path of the tapped image to
 * the activity that started this one. The adapter is created with no cursor in onCreate. onResume
 * queries MediaStore and hands the adapter the cursor, and onListItemClick reads the DATA column
 * of that same cursor at the tapped position. onDestroy releases the adapter first, then closes
 * the cursor.
 */
package com.tortalia.hibox.activity.pab;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tortalia.hibox.R;
import com.tortalia.hibox.adapter.ImageListAdapter;

public class PhotoPickerActivity extends ListActivity {
	
	// field items
	private ListView listView;
	
	// field data
	private Cursor imageCursor = null;
	private ImageListAdapter imageListAdapter;
	
	/*
	 *	lifecycle
	 */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_photo_picker);
		
		((TextView)findViewById(R.id.single_picker_header)).setText(R.string.image_picker);
		
		// image list
		listView = (ListView)findViewById(android.R.id.list);

		// imageCursor is still null here; the real cursor is only supplied in onResume.
		imageListAdapter = new ImageListAdapter(getApplicationContext(), imageCursor, listView);
		setListAdapter(imageListAdapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// get cursor
		String[] proj = {  MediaStore.Images.Media.TITLE,
				MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.SIZE };
		// Passing null for selection and sort order returns every external image in the provider's
		// default order.
		imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj, 
				null, null,null);
		
		// prepare for image list cursor and operation
		imageListAdapter.setImageCursor(imageCursor);
	}
	
	@Override
	protected void onDestroy() {
		
		if(imageListAdapter != null)
		{	
			imageListAdapter.destory();
			imageListAdapter = null;
		}
		
		if(imageCursor != null)
		{
			imageCursor.close();
			imageCursor = null;
		}
		
		if(listView != null)
		{
			listView = null;
		}
		
		super.onDestroy();
	}

	/*
	 *	actions
	 */
	
	public void goBack(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		
		if (imageCursor == null)
			return;

		// Positions match cursor rows because the adapter is fed this same cursor.
		imageCursor.moveToPosition(position);

		// get image file absolute path
		String data = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));

		// send path to caller
		getIntent().putExtra("result", data);
		
		// The launching intent is reused as the result carrier, so the caller receives the path
		// under "result".
		setResult(RESULT_OK, getIntent());
		finish();
	}
}
