/*
 * Loads drawables for image paths on background threads, scaled through Utility to viewHeight, and
 * caches them under soft references keyed by path. loadDrawable returns a cached drawable at once,
 * or returns null and starts a thread whose result is cached and then passed to the callback
 * through a Handler. That Handler is bound to the thread that called loadDrawable. destory nulls
 * the cache and context, and any load that finishes afterwards is dropped without a callback.
 */
package com.tortalia.hibox.async;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.tortalia.hibox.util.Utility;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Attachment image async load
 * 
 * 
 */
public class AsyncImageLoader {

	private HashMap<String, SoftReference<Drawable>> imageCache;
	private Context context;
	private int viewHeight;

	public AsyncImageLoader(Context context, int viewHeight) {
		this.context = context;
		this.viewHeight = viewHeight;
		imageCache = new HashMap<String, SoftReference<Drawable>>();
	}

	public synchronized Drawable loadDrawable(final String imagePath,
			final ImageCallback imageCallback) {
		if (imageCache.containsKey(imagePath)) {
			SoftReference<Drawable> softReference = imageCache.get(imagePath);
			// The collector may have cleared the reference, in which case the image is loaded
			// again.
			Drawable drawable = softReference.get();
			if (drawable != null) {
				return drawable;
			}
		}
		// The no-argument Handler binds to the calling thread's Looper, so that thread must have
		// one.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, imagePath);
			}
		};
		new Thread() {
			@Override
			public void run() {
				Drawable drawable = loadImageFromFile(imagePath);
				// Locked as loadDrawable and destory are, so loads of several images and destory
				// never touch the cache at once.
				synchronized (AsyncImageLoader.this) {
					// A failed load, or one that finishes after destory, is neither cached nor
					// reported to the callback.
					if (drawable == null || imageCache == null || context == null) {
						return;
					}
					imageCache.put(imagePath, new SoftReference<Drawable>(drawable));
				}
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		}.start();
		return null;
	}

	public Drawable loadImageFromFile(String name) {
		return Utility.getImageDrawable(context, name, viewHeight);
	}

	public synchronized void destory() {
		if (imageCache != null) {
			imageCache.clear();
			imageCache = null;
		}
		if (context != null) {
			context = null;
		}
	}

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imagePath);
	}
}
