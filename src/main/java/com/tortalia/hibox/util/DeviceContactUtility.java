/*
 * Copies contacts between the phone's address book, read and written through the older Contacts
 * provider API, and the app's Contact model. getDeviceContacts walks every person row and, for
 * each person, runs separate queries for phones, emails, postal addresses and the photo, turning
 * device type codes into strings such as "home" or "work". storeDeviceContacts goes the other way:
 * storeDeviceContact updates the person whose defaultId still matches a row or inserts a new one.
 * Both paths then hand the same ContentValues to setDeviceContactDetail, which clears and reuses
 * it for each child row. The getXType and getDeviceXType methods translate between the two sets of
 * type values.
 */
package com.tortalia.hibox.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.Contacts;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.ContactMethodsColumns;
import android.provider.Contacts.Phones;
import android.util.Log;

import com.tortalia.hibox.dao.PabContactDao;
import com.tortalia.model.pab.Address;
import com.tortalia.model.pab.Contact;
import com.tortalia.model.pab.Email;
import com.tortalia.model.pab.Phone;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 
 * <p>
 * 这里是对手机通讯录的管理类
 * 
 * 获取设备通讯录，添加和更新手机通讯录<br>
 * 字段说明 字段 说明 _id 联系人的ID (long) name 联系人姓名 (String)
 * 
 * </p>
 * 
 */
public class DeviceContactUtility {
	private static final String TAG = "DeviceContactUtility";

	/**
	 * 获取手机通讯录
	 * 
	 * @param context
	 * @return
	 */

	static public List<Contact> getDeviceContacts(final Context context) {

		List<Contact> list = new ArrayList<Contact>();		
		// The query has no selection, so it returns every person row with all columns. A null
		// cursor yields an empty list.
		Cursor people = context.getContentResolver().query(Contacts.People.CONTENT_URI, null, null, null, null);
		if (people == null)
			return list;
		ContentResolver resolver = context.getContentResolver();
		while (people.moveToNext()) {
			Contact contact = new Contact();
			int idindex = people.getColumnIndex(BaseColumns._ID);
			// The name column is looked up by the literal "name", which is the same key the add
			// and update paths write.
			int txtindex = people.getColumnIndex("name");
			String contactId = people.getString(idindex);
			String contactName = people.getString(txtindex);
			// defaultId holds the device row id as a string. storeDeviceContact later uses it to
			// choose between updating and inserting.
			contact.setDefaultId(contactId + "");
			contact.setSn("");
			// The whole device name goes into givenName and displayName, and sn is always empty.
			contact.setGivenName(contactName);
			contact.setDisplayName(contactName);

			// 获取该联系人手机号码
			Cursor phones = resolver.query(Phones.CONTENT_URI, null, Phones.PERSON_ID + " = ?", new String[] { contactId }, null);
			// Phones, emails and addresses are each fetched with a separate query keyed by the
			// person id. A null cursor leaves that list unset on the contact, not empty.
			if (phones != null) {
				List<Phone> phoneCellInfos = new ArrayList<Phone>();
				while (phones.moveToNext()) {
					final int phoneFieldColumnIndex = phones.getColumnIndex(Phones.TYPE);
					// getPhoneType returns null for any code other than home, mobile, work or work
					// fax, so such phones carry a null type.
					String phoneType = getPhoneType(phones.getInt(phoneFieldColumnIndex));
					final int phoneColumnIndex = phones.getColumnIndex(Phones.NUMBER);
					String phoneNumber = phones.getString(phoneColumnIndex);

					Phone phoneCellInfo = new Phone();
					phoneCellInfo.setType(phoneType);
					phoneCellInfo.setPhoneNumber(phoneNumber);
					// Each "work" phone is inserted at index 0, so later work entries go ahead of
					// earlier ones. For types home, work1, mobile, work2 the list becomes work2,
					// work1, home, mobile.
					if (phoneCellInfo.getType() != null && phoneCellInfo.getType().equals("work")) {
						phoneCellInfos.add(0, phoneCellInfo);
					} else {
						phoneCellInfos.add(phoneCellInfo);
					}
				}
				phones.close();
				contact.setPhones(phoneCellInfos);
			}

			Cursor emails = resolver.query(ContactMethods.CONTENT_EMAIL_URI, null, ContactMethods.PERSON_ID + " = ?", new String[] { contactId }, null);
			if (emails != null) {
				List<Email> emailCellInfos = new ArrayList<Email>();
				while (emails.moveToNext()) {
					final int emailFieldColumnIndex = emails.getColumnIndex(ContactMethods.TYPE);
					// getEmailType maps TYPE_OTHER to "master" and any unknown code to null. Work
					// emails are moved to the front in the same way as phones.
					String emailType = getEmailType(emails.getInt(emailFieldColumnIndex));

					final int emailColumnIndex = emails.getColumnIndex(ContactMethods.DATA);
					String emailData = emails.getString(emailColumnIndex);

					Email emailCellInfo = new Email();
					emailCellInfo.setType(emailType);
					emailCellInfo.setAddress(emailData);
					if (emailCellInfo.getType() != null && emailCellInfo.getType().equals("work")) {
						emailCellInfos.add(0, emailCellInfo);
					} else {
						emailCellInfos.add(emailCellInfo);
					}
				}
				emails.close();
				contact.setEmails(emailCellInfos);
			}

			// Addresses come from the general contact-methods table filtered by kind, while emails
			// use the email URI. Country is set to "" because the device keeps the whole address
			// in one DATA string.
			Cursor addresses = resolver.query(ContactMethods.CONTENT_URI, null, ContactMethods.PERSON_ID + " = ? and kind=?", new String[] { contactId, "2" }, null);
			if (addresses != null) {
				List<Address> addrCellInfos = new ArrayList<Address>();
				while (addresses.moveToNext()) {
					final int typeColumnIndex = addresses.getColumnIndex(ContactMethods.TYPE);
					String type = getAddressType(addresses.getInt(typeColumnIndex));

					final int dataColumnIndex = addresses.getColumnIndex(ContactMethods.DATA);
					String data = addresses.getString(dataColumnIndex);

					Address addrCellInfo = new Address();
					addrCellInfo.setType(type);
					addrCellInfo.setAddress(data);
					addrCellInfo.setCountry("");
					addrCellInfos.add(addrCellInfo);
				}
				contact.setAddresses(addrCellInfos);
			}
			addresses.close();

			// Long.parseLong throws if the id is not numeric. When the person has no photo the
			// stream is null, and inputStreamToByteArray then leaves the image null.
			InputStream is = getPhotoInputStream(context.getContentResolver(), Long.parseLong(contactId));
			contact.setImage(inputStreamToByteArray(is));
			list.add(contact);
		}
		people.close();
		return list;
	}

	/**
	 * Reads the stream to its end in 1024-byte chunks and closes it. Null input gives null. A read
	 * error is printed, and the bytes read so far are still returned, because toByteArray runs
	 * after the finally block.
	 */
	static public byte[] inputStreamToByteArray(InputStream is) {

		if (is == null)
			return null;
		byte[] buffer = new byte[1024];
		DataInputStream in = new DataInputStream(is);

		ByteArrayOutputStream out = new ByteArrayOutputStream(5000);
		try {
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		}
		return out.toByteArray();
	}

	/**
	 * 更新本地方通讯录到手机中.
	 * 
	 * 
	 * @param context
	 */
	static public void storeDeviceContacts(Context context, List<Contact> list, PabContactDao dao) {
		// A null or empty list does nothing. A non-negative result is the device row id. It is
		// written back into defaultId so that a later call updates instead of inserting, and the
		// photo that dao holds under the app id is copied to that row. A negative result leaves
		// the contact unchanged.
		if (list == null || list.size() <= 0)
			return;
		long result;
		for (Contact vCard : list) {
			// 更新通讯录保存结果
			result = storeDeviceContact(context, vCard);
			Log.d(TAG, result + "--->" + vCard.getDisplayName() + "?store?");
			if (result >= 0) {
				vCard.setDefaultId(result + "");
				byte[] photo = dao.getContactPhoto(vCard.getId());
				if (photo != null)
					setPhotoData(context.getContentResolver(), result, photo);
			}

		}
	}

	/**
	 * 更新本地方通信录到手机中
	 * 
	 * @param context
	 * @param vCard
	 * @return
	 */
	static public long storeDeviceContact(Context context, Contact vCard) {
		// -1 means failure: a null contact, or an add or update that could not read back a row id.
		long result = -1;
		// 传入为空直接返回
		if (vCard == null)
			return result;
		// 如果设备ID null 或为空，则以新建的形式添加联系人
		if (vCard.getDefaultId() == null || vCard.getDefaultId().equals("")) {
			return addDeviceContact(context, vCard);
			// 如果不为空，直接进行更新
		} else {
			// A defaultId that is not numeric makes Integer.parseInt below throw
			// NumberFormatException.
			Log.d(TAG, "With Device Id");
			// 更新联系人
			// 1.更新联系人信息(联系人姓名)
			Uri personUri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, Integer.parseInt(vCard.getDefaultId()));

			// 对更新之前的通讯录进行查询
			Cursor c = context.getContentResolver().query(personUri, null, null, null, null);
			// The row is updated only if exactly one row matches. A null cursor or a missing row,
			// such as one deleted on the device, falls back to inserting a new person, whose new
			// id is returned. The cursor is closed on both ways.
			if (c != null && c.getCount() == 1) {
				// updateDeviceContact reads the id from this cursor, so the cursor is closed only
				// after that call returns.
				result = updateDeviceContact(context, vCard, personUri, c);
				c.close();

				// 尝试更新，如没有找到的插入的策略更新记录
			} else {
				if (c != null)
					c.close();
				return addDeviceContact(context, vCard);
			}
		}
		return result;
	}

	/**
	 * 更新设备联系人
	 */
	static public long updateDeviceContact(Context context, Contact vCard, Uri personUri, Cursor cursor) {
		long result = -1;
		if (vCard == null)
			return result;
		String displayName = vCard.getDisplayName();
		Log.d(TAG, "updateDeviceContact=>" + displayName);
		ContentValues values = new ContentValues();

		// The existing id is put back into the values, so the update keeps the row's primary key
		// as it is.
		values.put(BaseColumns._ID, Integer.parseInt(vCard.getDefaultId()));
		values.put("name", displayName);
		// phonetic_name is the display name with a "--" prefix, so "Ann" is stored as "--Ann". The
		// add path does the same.
		values.put("phonetic_name", "--" + displayName);
		values.put("starred", 0);

		// Only the person row is updated here. No existing phone, email or address rows are
		// removed before setDeviceContactDetail inserts the contact's current ones.
		context.getContentResolver().update(personUri, values, null, null);

		// The cursor is still before its first row, so moveToNext reads the id from the row
		// queried before the update.
		if (cursor.moveToNext()) {
			final int columnIndex = cursor.getColumnIndex(BaseColumns._ID);
			result = cursor.getLong(columnIndex);
		}

		setDeviceContactDetail(context, vCard, values, personUri);
		return result;
	}

	/**
	 * 添加联系人到设备联系人列表
	 */
	static public long addDeviceContact(Context context, Contact vCard) {
		long result = -1;
		if (vCard == null)
			return result;
		String displayName = vCard.getDisplayName();
		Log.d(TAG, "addDeviceContact=>" + displayName);
		ContentValues values = new ContentValues();
		values.put("name", displayName);
		values.put("phonetic_name", "--" + displayName);
		values.put("starred", 0);

		// 插入联系人并取得其主键
		Uri uri = context.getContentResolver().insert(Contacts.People.CONTENT_URI, values);

		// The returned URI is queried again to read back the generated _id. That id becomes the
		// contact's new defaultId in storeDeviceContacts.
		Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
		if (cursor != null && cursor.moveToNext()) {
			final int columnIndex = cursor.getColumnIndex(BaseColumns._ID);
			result = cursor.getLong(columnIndex);
		}
		if (cursor != null)
			cursor.close();
		setDeviceContactDetail(context, vCard, values, uri);
		return result;
	}

	/**
	 * Inserts child rows under the person URI: phones under "phones", and emails and postal
	 * addresses under "contact_methods". values is cleared before each row so that no person
	 * column or earlier child column is carried into it. Phones with a null number and emails with
	 * a null address are skipped.
	 */
	static private void setDeviceContactDetail(Context context, Contact vCard, ContentValues values, Uri uriPerson) {
		List<Phone> phoneCellInfoList = vCard.getPhones();
		if (phoneCellInfoList != null && phoneCellInfoList.size() > 0) {
			Uri phonesUri = Uri.withAppendedPath(uriPerson, "phones");
			for (Phone phoneCellInfo : phoneCellInfoList) {
				if (phoneCellInfo.getPhoneNumber() == null)
					continue;
				values.clear();
				values.put(Phones.TYPE, getDevicePhoneType(phoneCellInfo.getType()));
				values.put(Phones.NUMBER, phoneCellInfo.getPhoneNumber());
				context.getContentResolver().insert(phonesUri, values);
			}
		}

		List<Email> emailCellInfoList = vCard.getEmails();
		Uri emailUri = null;
		if (emailCellInfoList != null && emailCellInfoList.size() > 0) {
			emailUri = Uri.withAppendedPath(uriPerson, "contact_methods");
			for (Email emailCellInfo : emailCellInfoList) {
				if (emailCellInfo.getAddress() == null)
					continue;
				values.clear();
				values.put(ContactMethods.KIND, Contacts.KIND_EMAIL);
				values.put(ContactMethods.TYPE, getDeviceEmailType(emailCellInfo.getType()));
				values.put(ContactMethods.DATA, emailCellInfo.getAddress());
				context.getContentResolver().insert(emailUri, values);
			}
		}

		List<Address> addrCellInfoList = vCard.getAddresses();
		if (addrCellInfoList != null && addrCellInfoList.size() > 0) {
			// Addresses share the contact_methods URI with emails, which is built here if no email
			// created it.
			if (emailUri == null)
				emailUri = Uri.withAppendedPath(uriPerson, "contact_methods");
			for (Address addrCellInfo : addrCellInfoList) {
				// Country, city and address are joined with no separator, so "CN", "Beijing" and
				// "Main St 1" give "CNBeijingMain St 1". If all three are null or empty the result
				// is "" and no row is inserted.
				String data = "";
				if (addrCellInfo.getCountry() != null) {
					data += addrCellInfo.getCountry();
				}
				if (addrCellInfo.getCity() != null) {
					data += addrCellInfo.getCity();
				}
				if (addrCellInfo.getAddress() != null) {
					data += addrCellInfo.getAddress();
				}
				if (data.length() <= 0)
					continue;
				values.clear();
				values.put(ContactMethods.KIND, Contacts.KIND_POSTAL);
				values.put(ContactMethods.TYPE, getDeviceAddressType(addrCellInfo.getType()));
				values.put(ContactMethods.DATA, data);
				context.getContentResolver().insert(emailUri, values);
			}
		}
	}

	/**
	 * The reverse of getPhoneType. Matching is case-sensitive, and null or any other string
	 * becomes TYPE_OTHER.
	 */
	static public int getDevicePhoneType(String type) {

		if (type == null)
			return Phones.TYPE_OTHER;
		if (type.equals("home"))
			return Phones.TYPE_HOME;
		if (type.equals("mobile"))
			return Phones.TYPE_MOBILE;
		if (type.equals("work"))
			return Phones.TYPE_WORK;
		if (type.equals("workfax"))
			return Phones.TYPE_FAX_WORK;
		return Phones.TYPE_OTHER;
	}

	/**
	 * "master", produced by getEmailType for TYPE_OTHER, falls through to TYPE_OTHER here, so that
	 * type survives a round trip.
	 */
	static public int getDeviceEmailType(String type) {

		if (type == null)
			return Contacts.ContactMethodsColumns.TYPE_OTHER;
		if (type.equals("home"))
			return Contacts.ContactMethodsColumns.TYPE_HOME;
		if (type.equals("work"))
			return Contacts.ContactMethodsColumns.TYPE_WORK;
		return Contacts.ContactMethodsColumns.TYPE_OTHER;
	}

	/**
	 * Only "home" and "work" are recognized. Null and every other value map to TYPE_OTHER.
	 */
	static public int getDeviceAddressType(String type) {

		if (type == null)
			return Contacts.ContactMethodsColumns.TYPE_OTHER;
		if (type.equals("home"))
			return Contacts.ContactMethodsColumns.TYPE_HOME;
		if (type.equals("work"))
			return Contacts.ContactMethodsColumns.TYPE_WORK;
		return Contacts.ContactMethodsColumns.TYPE_OTHER;
	}

	/**
	 * Builds the person URI from the row id and returns the provider's photo stream, which is null
	 * when the person has no photo.
	 */
	static public InputStream getPhotoInputStream(ContentResolver cr, long defaultId) {

		Uri person = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, defaultId);
		return Contacts.People.openContactPhotoInputStream(cr, person);
	}

	/**
	 * Does the same as setPhotoData; only the order of the arguments differs.
	 */
	static public void setContactPhoto(ContentResolver cr, byte[] data, long defaultId) {

		Uri contactPhoto = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, defaultId);
		Contacts.People.setPhotoData(cr, contactPhoto, data);
	}

	static public void setPhotoData(ContentResolver cr, long defaultId, byte[] data) {

		Uri contactPhoto = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, defaultId);
		Contacts.People.setPhotoData(cr, contactPhoto, data);
	}

	/**
	 * Codes other than home and work give null, which getDeviceAddressType later turns back into
	 * TYPE_OTHER.
	 */
	static public String getAddressType(int type) {

		String result = null;
		switch (type) {
		case ContactMethods.TYPE_HOME:
			result = "home";
			break;
		case ContactMethods.TYPE_WORK:
			result = "work";
			break;
		}

		return result;
	}

	static public String getEmailType(int type) {

		String result = null;
		switch (type) {
		case ContactMethodsColumns.TYPE_HOME:
			result = "home";
			break;
		case ContactMethodsColumns.TYPE_WORK:
			result = "work";
			break;
		case ContactMethodsColumns.TYPE_OTHER:
			result = "master";
			break;
		}

		return result;
	}

	/**
	 * Only four codes are mapped; any other code yields null.
	 */
	static public String getPhoneType(int type) {

		String result = null;
		switch (type) {
		case Phones.TYPE_HOME:
			result = "home";
			break;
		case Phones.TYPE_MOBILE:
			result = "mobile";
			break;
		case Phones.TYPE_WORK:
			result = "work";
			break;
		case Phones.TYPE_FAX_WORK:
			result = "workfax";
			break;
		}

		return result;
	}

}
