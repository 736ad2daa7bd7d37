/*
 * Shows contacts with a photo, name, first phone number, first email and an optional detail arrow.
 * Row views are recycled through a ContactItemViewCache stored as each row's tag. Photos come from
 * AsyncContactPhotoLoader: a cached Bitmap is shown at once; otherwise a placeholder appears and
 * the loader's callback later finds the photo view in the ListView by its contact-id tag. destory
 * releases the loader and clears the ListView and context references.
 */
package com.tortalia.hibox.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortalia.hibox.R;
import com.tortalia.hibox.async.AsyncContactPhotoLoader;
import com.tortalia.hibox.view.ContactItemViewCache;
import com.tortalia.model.pab.Contact;
import com.tortalia.model.pab.Email;
import com.tortalia.model.pab.Phone;

import java.util.List;

public class ContactListAdapter extends ArrayAdapter<Contact/* data item */> {

	private static final String TAG = "ContactListAdapter";
	
	private Context context;
	private AdapterType adapterType;
	
	private ListView listView;
	private AsyncContactPhotoLoader asyncContactPhotoLoader;

	public ContactListAdapter(Context context, List<Contact> data, AdapterType adapterType, ListView listView) {
		// Resource id 0 is passed because getView inflates its own layout and never uses
		// ArrayAdapter's default view.
		super(context, 0, data);
		this.context = context;
		this.listView = listView;
		this.adapterType = adapterType;
		this.asyncContactPhotoLoader = new AsyncContactPhotoLoader(this.context);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View viewContainer;
		ContactItemViewCache cache;

		if (convertView == null) {
			viewContainer = LayoutInflater.from(context).inflate(R.layout.contact_list_item, null);

			// Child views are looked up once per inflated row; recycled rows reuse them from the
			// tag.
			cache = new ContactItemViewCache(viewContainer);

			viewContainer.setTag(cache);
		} else {
			viewContainer = convertView;

			cache = (ContactItemViewCache) viewContainer.getTag();
		}

		Contact contact = getItem(position);

		// base initialization
		String contactId = contact.getId();
		
		
		ImageView iconIv = cache.getPhotoView();

		// tag the photo view so the async callback can find it
		iconIv.setTag(contactId);
		
		// If a recycled row is retagged with another contact before the photo arrives,
		// findViewWithTag no longer finds it under the old id, so a late photo only lands on the
		// row now showing that contact.
		Bitmap loadedCacheBitmap = asyncContactPhotoLoader.loadBitmap(contactId, new AsyncContactPhotoLoader.ContactPhotoCallback() {
			@Override
			public void photoLoaded(Bitmap photo, String contactId) {
				ImageView imageViewByTag = (ImageView) listView.findViewWithTag(contactId);
				if (imageViewByTag != null) {
					imageViewByTag.setImageBitmap(photo);
				}
			}
		});
		
		// A null result means the photo is not cached yet. The placeholder must be set here, or a
		// recycled row would keep the previous contact's photo.
		if (loadedCacheBitmap == null)	{
			iconIv.setImageResource(R.drawable.icon_no_photo);
		} else {
			iconIv.setImageBitmap(loadedCacheBitmap);
		}

		// name
		TextView nameV = cache.getNameView();
		nameV.setText(contact.getDisplayName());

		// phone
		TextView phoneNumberV = cache.getPhoneView();
		if (contact.getPhones() != null && contact.getPhones().size() > 0) {
			
			Phone phone = contact.getPhones().get(0);

			phoneNumberV.setText(phone.getPhoneNumber());
			// A recycled row may come hidden from a contact without one.
			phoneNumberV.setVisibility(View.VISIBLE);
		} else {
			phoneNumberV.setVisibility(View.GONE);
		}

		// mail
		TextView mailV = cache.getMailView();
		if (contact.getEmails() != null && contact.getEmails().size() > 0) {
			Email email = contact.getEmails().get(0);
			// Visibility is restored for the same reason as the phone field, since a recycled row
			// may arrive with this view hidden.
			mailV.setText(email.getAddress());
			mailV.setVisibility(View.VISIBLE);
		} else {
			mailV.setVisibility(View.GONE);
		}

		// detail
 		ImageView detailIv = cache.getDetailView();
 		// NO_DETAIL hides the arrow and WITH_DETAIL shows it; setting it on every call keeps
 		// recycled rows correct.
 		if (adapterType.equals(AdapterType.NO_DETAIL)) {
			detailIv.setVisibility(View.GONE);
		} else {
			if (adapterType.equals(AdapterType.WITH_DETAIL)) {
				detailIv.setVisibility(View.VISIBLE);
			}
		}
		
		return viewContainer;
	}
	
	public void destory() {
		// The null check lets destory be called more than once.
		if (asyncContactPhotoLoader != null) {
			asyncContactPhotoLoader.destory();
			asyncContactPhotoLoader = null;
		}
		
		listView = null;
		context = null;
	}
}
