/*
 * Lists images from the external media store, and tapping a row broadcasts that image's file path
 * locally under the attachment.picker action with a result extra. The cursor is queried again in
 * each onResume and handed to the adapter, which starts with a null cursor in onCreate. This
 * activity also listens for that action and finishes itself with RESULT_OK when a broadcast
 * arrives.
 */
package com.tortalia.hibox.activity;

import android.app.Activity;
import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.tortalia.hibox.R;
import com.tortalia.hibox.adapter.ImageListAdapter;

public class AttachmentImageActivity extends ListActivity {

    private ListView listView;
    private Cursor imageCursor = null;
    private ImageListAdapter imageListAdapter;
    private AttachmentReceiver attachmentReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.public_list_view);
        listView = (ListView)findViewById(android.R.id.list);
        attachmentReceiver = new AttachmentReceiver();
        LocalBroadcastManager.getInstance(this).registerReceiver(attachmentReceiver,new IntentFilter("attachment.picker"));
        // imageCursor is still null here; the adapter only gets data when onResume sets the
        // cursor.
        imageListAdapter= new ImageListAdapter(getApplicationContext(),imageCursor,listView);
        this.setListAdapter(imageListAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // No selection or sort order is passed, so every external image row comes back in the
        // provider's default order.
        imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{ MediaStore.Images.Media.TITLE ,MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATA ,MediaStore.Images.Media.SIZE}
                , null, null, null);
        imageListAdapter.setImageCursor(imageCursor);
    }

    @Override
    protected void onDestroy() {
        if (imageListAdapter != null) {
            imageListAdapter.destory();
            imageListAdapter = null;
        }

        if (imageCursor != null) {
            imageCursor.close();
            imageCursor = null;
        }

        if(listView!=null){
            listView = null;
        }

        if (attachmentReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(attachmentReceiver);
        }

        super.onDestroy();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A null query result leaves imageCursor null, and then a tap does nothing.
        if (imageCursor == null) {
            return;
        }
        imageCursor.moveToPosition(position);
        // DATA is the file path column, and it is the only value sent back.
        String result = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.Media.DATA));
        Intent intent = new Intent("attachment.picker");
        intent.putExtra("result",result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void goBack(View v) {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Runs when the local broadcast from onListItemClick or from the sibling music picker arrives,
     * and ends this embedded activity with the broadcast intent as its result.
     */
    private void callBack(Intent intent) {
        setResult(Activity.RESULT_OK,intent);
        finish();
    }

    class AttachmentReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(final Context context, Intent intent) {callBack(intent);
        }
    }
}
