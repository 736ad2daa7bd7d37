package com.tortalia.hibox.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.dao.PabContactDao;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Contact photo loading
 * 
 */
public class AsyncContactPhotoLoader {
	/**
	 * Keyed by contact id. Soft references let the collector drop bitmaps, so a key can be present
	 * while its bitmap is gone. The loading threads fill it while the UI thread reads it, so it is
	 * a concurrent map.
	 */
	private Map<String, SoftReference<Bitmap>> imageCache;
	private Context context;
	private PabContactDao pabContactDao;

	public AsyncContactPhotoLoader(Context context) {
		this.context = context;
		this.pabContactDao = new PabContactDao(this.context);
		imageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();
	}

	/**
	 * Returns the cached bitmap at once if it is still held. Otherwise it returns null and later
	 * delivers the photo through the callback. The Handler binds to the calling thread, which must
	 * have a Looper.
	 */
	public Bitmap loadBitmap(final String contactId,
			final ContactPhotoCallback contactPhotoCallback) {
		if (imageCache.containsKey(contactId)) {
			SoftReference<Bitmap> softReference = imageCache.get(contactId);
			Bitmap photo = softReference.get();
			if (photo != null) {
				return photo;
			}
		}
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				// Nothing is delivered after destory.
				if (imageCache != null)
					contactPhotoCallback.photoLoaded((Bitmap) message.obj,
							contactId);
			}
		};
		new Thread() {
			@Override
			public void run() {
				Bitmap photo = loadPhoto(contactId);
				// A contact with no photo gets no callback at all, nor does a load that ends
				// after destory.
				Map<String, SoftReference<Bitmap>> cache = imageCache;
				if (photo != null && cache != null) {
					cache.put(contactId, new SoftReference<Bitmap>(
							photo));
					Message message = handler.obtainMessage(0, photo);
					handler.sendMessage(message);
				}
			}
		}.start();
		return null;
	}

	public Bitmap loadPhoto(String contactId) {
		// destory may drop the dao while a load runs; such a load finds no photo.
		PabContactDao dao = pabContactDao;
		if (dao == null)
			return null;
		byte[] photoBytes = dao.getContactPhoto(contactId);
		if (photoBytes != null) {
			Bitmap photo = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length,
					Constant.bitmapFactoryOptions);
			// Every photo is scaled to exactly 60x60 pixels, whatever its aspect ratio. Bytes that
			// are no picture give null, as no photo does.
			if (photo != null)
				photo = Bitmap.createScaledBitmap(photo, 60, 60, true);

			return photo;
		}
		return null;
	}

	/**
	 * Recycles every cached bitmap that is still held, so views must not draw them afterwards.
	 */
	public void destory() {
		if (imageCache != null) {
			Iterator<SoftReference<Bitmap>> iter = imageCache.values()
					.iterator();
			while (iter.hasNext()) {
				SoftReference<Bitmap> softReference = iter.next();
				// the soft reference may already have been cleared
				Bitmap bitmap = softReference.get();
				if (bitmap != null)
					bitmap.recycle();
			}
			imageCache.clear();
			imageCache = null;
		}
		if (pabContactDao != null) {
			pabContactDao = null;
		}
		if (context != null) {
			context = null;
		}
	}

	public interface ContactPhotoCallback {
		public void photoLoaded(Bitmap photo, String contactId);
	}
}
