/*
 * Lists images from a MediaStore cursor, showing each image's display name and a thumbnail that
 * AsyncImageLoader may deliver later through a callback. Rows are recycled through convertView,
 * with an ImageItemViewCache kept in the view's tag. Each ImageView is tagged with its image path
 * so the callback can look up, through the ListView, the row still showing that path. destory
 * releases the loader, after which no rows should be drawn because the loader field is null.
 */
package com.tortalia.hibox.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortalia.hibox.R;
import com.tortalia.hibox.async.AsyncImageLoader;
import com.tortalia.hibox.view.ImageItemViewCache;

public class ImageListAdapter extends BaseAdapter {
	
	private Context context;
    private Cursor imageCursor;
    private ListView listView;
    private AsyncImageLoader asyncImageLoader;
    
	public ImageListAdapter(Context context, Cursor imageCursor, ListView listView) {
		super();
		this.context = context;
		this.imageCursor = imageCursor;
		this.listView = listView;
		View item = LayoutInflater.from(context).inflate(R.layout.attachment_image_item, null);
		// Not laid out yet, so the row's height is measured here; getHeight would be 0.
		item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		asyncImageLoader = new AsyncImageLoader(this.context,  item.getMeasuredHeight());
	}
	
	public int getCount() {
		// A null cursor gives zero rows.
		return imageCursor == null ? 0 : imageCursor.getCount();
	}

	public Object getItem(int position) {
		// The item is the position itself, and image data is read from the cursor in getView.
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ImageItemViewCache viewCache = null;
		// A new row caches its child views in the tag, and a recycled row reuses them instead of
		// looking them up again.
		if(convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.attachment_image_item, null);
			viewCache = new ImageItemViewCache(convertView);
			convertView.setTag(viewCache);
        } else {
        	viewCache = (ImageItemViewCache)convertView.getTag();
        }
			
		// The cursor is moved for each row so the column reads below belong to this position.
		imageCursor.moveToPosition(position);
		String title = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
		String imagePath = imageCursor.getString(imageCursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
        
        ImageView imageView = viewCache.getImageView();
        // The path tag must be set before loading so the callback's findViewWithTag can match it.
        // If the row is recycled for another image, the tag changes and a late result for the old
        // path finds no view.
        imageView.setTag(imagePath);
        
        // 使用异步加载图片      
        Drawable drawable = asyncImageLoader.loadDrawable(imagePath, new AsyncImageLoader.ImageCallback() {
              // Looks the view up by path instead of holding this ImageView, which may by then
              // show another image.
              public void imageLoaded(Drawable imageDrawable, String imagePath) {
                 ImageView imageViewByTag = (ImageView) listView.findViewWithTag(imagePath);
                 if (imageViewByTag != null) {
                	 imageViewByTag.setImageDrawable(imageDrawable);
                 }
              }
        });
        
        // A non-null return is shown at once; otherwise the view is cleared, so a reused row
        // shows no earlier image, and the callback sets the image later.
        if(drawable != null) {
        	imageView.setImageDrawable(drawable);
        } else {
        	imageView.setImageDrawable(null);
        }
        
        TextView textView = viewCache.getTextView();		
        textView.setText(title);
        
		return convertView;
	}

	public Cursor getImageCursor() {
		return imageCursor;
	}

	public void setImageCursor(Cursor imageCursor) {
		// Swapping the cursor triggers a redraw; the previous cursor is not closed here.
		this.imageCursor = imageCursor;
		this.notifyDataSetChanged();
	}
	
	public void destory(){
		if(asyncImageLoader != null){
			asyncImageLoader.destory();
			// The field is nulled after release so a second call does nothing.
			asyncImageLoader = null;
		}
	}

}
