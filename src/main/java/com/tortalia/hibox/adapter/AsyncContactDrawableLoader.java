/*
 * Returns a contact's photo as a Drawable. If a soft-reference cache still holds it, the cached
 * copy is returned; otherwise the photo bytes are read through PabContactDao on a new thread and
 * the Drawable is posted back to the caller's Handler. The dao is static and replaced by every
 * constructor call, so the static loadPhoto uses whichever loader was built last and needs at
 * least one to exist.
 */
package com.tortalia.hibox.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.tortalia.hibox.dao.PabContactDao;

import java.io.ByteArrayInputStream;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AsyncContactDrawableLoader {
	// static field
	private static  PabContactDao pabContactDao;
	
	private Context context;

	// concurrent, as the loading threads fill it while the UI thread reads it
	private Map<String, SoftReference<Drawable>> imageCaches;

	public AsyncContactDrawableLoader(Context context) {
		this.context = context;
		
		// dao
		pabContactDao = new PabContactDao(this.context);
		// cache
		imageCaches = new ConcurrentHashMap<String, SoftReference<Drawable>>();
	}

	/**
	 * Returns null whenever the photo is not cached. The callback then receives the photo later,
	 * on the thread that called this method; that thread needs a Looper because the Handler is
	 * created here.
	 */
	public Drawable loadDrawable(final String contactId, final ContactPhotoCallback contactPhotoCallback) {

		// load from cache
		if (imageCaches.containsKey(contactId)) {
			SoftReference<Drawable> softReference = imageCaches.get(contactId);
			// The key can still exist after the garbage collector has reclaimed its Drawable; in
			// that case the photo is loaded again.
			Drawable cacheDrawable = softReference.get();
			if (cacheDrawable != null) {
				return cacheDrawable;
			}
		}

		// load from db
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				contactPhotoCallback.photoLoaded((Drawable) msg.obj, contactId);
			}
		};
		new Thread() {
			@Override
			public void run() {
				Drawable photoDrawable = loadPhoto(contactId);
				// A missing photo produces no cache entry and no callback, so the caller keeps
				// whatever it showed in the meantime.
				if (photoDrawable != null) {
					imageCaches.put(contactId, new SoftReference<Drawable>(photoDrawable));
					Message msg = handler.obtainMessage(0, photoDrawable);
					handler.sendMessage(msg);
				}
			}
		}.start();

		return null;
	}

	public interface ContactPhotoCallback {
		public void photoLoaded(Drawable drawable, String contactId);
	}

	public static Drawable loadPhoto(String contactId) {

		byte[] blob = pabContactDao.getContactPhoto(contactId);
		
		if (blob == null)
			return null;

		return Drawable.createFromStream(new ByteArrayInputStream(blob), "src");
	}
}
