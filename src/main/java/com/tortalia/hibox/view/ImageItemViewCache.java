package com.tortalia.hibox.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortalia.hibox.R;

/**
 * This class is used to store image item views.
 */
public class ImageItemViewCache
{
	/**
	 * The base view must contain the image and title ids.
	 */
	private View baseView;
	private ImageView imageView;
	private TextView textView;

	/**
	 * Constructor of ImageItemViewCache
	 * @param base View
	 */
	public ImageItemViewCache(View base)
	{
		this.baseView = base;
	}

	/**
	 * Get image view.
	 * @return ImageView
	 */
	public ImageView getImageView()
	{
		// Looked up once and then reused when the row is recycled.
		if (null == imageView)
		{
			imageView = (ImageView) baseView.findViewById(R.id.image);
		}

		return imageView;
	}

	/**
	 * Get title view.
	 * @return TextView
	 */
	public TextView getTextView()
	{
		if (null == textView)
		{
			textView = (TextView) baseView.findViewById(R.id.title);
		}

		return textView;
	}
}
