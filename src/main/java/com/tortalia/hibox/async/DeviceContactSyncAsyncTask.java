/*
 * Copies contacts between the phone's address book and the locally stored contacts, in the
 * direction chosen by backupSource. From the device, phone contacts are matched by default id
 * against stored contacts, then merged or appended. They are sent in one batch through the
 * PabFacade, and the returned list is synced into PabContactDao together with its photos. From
 * HiBox, the stored contacts are written to the device and then synced locally. onPreExecute
 * creates the facade and DAO that both paths use, and onPostExecute reports the outcome and sends
 * TASK_SYNC_MOBILE_PAB to the handler.
 */
package com.tortalia.hibox.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.tortalia.hibox.R;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.dao.PabContactDao;
import com.tortalia.hibox.result.Result;
import com.tortalia.hibox.util.DeviceContactUtility;
import com.tortalia.hibox.util.Utility;
import com.tortalia.model.pab.Contact;
import com.tortalia.pab.facade.PabFacade;
import com.tortalia.pab.facade.impl.PabFacadeImpl;

import java.util.List;

public class DeviceContactSyncAsyncTask extends
		AsyncTask<String, Integer, Result> {

	/**
	 * Passed to mergeDeviceContact for every device contact that matches a stored one.
	 */
	private static int API_LEVEL = 4;
	public static final int BACKUP_FROM_DEVICE = 0;
	public static final int BACKUP_FROM_HIBOX = 1;
	
	/**
	 * Any value other than BACKUP_FROM_DEVICE runs the HiBox-to-device path.
	 */
	private int backupSource;

	private Context context;
	private ProgressDialog progressDialog;
	private Handler messageHandler;
	private PabFacade pabFacade;
	private PabContactDao pabContactDao;

	private void showProgressDialog() {
		if (progressDialog == null)	return;
		progressDialog.setMessage(context.getText(R.string.process_wait_sync));
		progressDialog.show();
	}

	private void hideProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	public DeviceContactSyncAsyncTask(Context context, ProgressDialog progressDialog, Handler messageHandler, int backupSource) {
		this.context = context;
		this.progressDialog = progressDialog;
		this.messageHandler = messageHandler;
		this.backupSource=backupSource;
	}

	@Override
	protected Result doInBackground(String... params) {
		if(backupSource==BACKUP_FROM_DEVICE)
			return backupFromDevice();
		else
			return backupFromHibox();
	}

	private Result backupFromDevice(){
		List<Contact> deviceContacts = DeviceContactUtility
				.getDeviceContacts(context);
		// When there are no device contacts, whether the list is null or empty, the task fails
		// here before anything is merged or sent.
		if(deviceContacts == null||deviceContacts.size()==0)
			return new Result(false, context
					.getString(R.string.no_contact_data_in_mobile));
		List<Contact> contactsForMerge = pabContactDao.getContacts();

		// The stored contacts are read twice. The first list is the working list that gets merged
		// and extended, and the second is passed as the source to merge local ids and photos from.
		pabFacade.mergeLocalIdPhotoToServer(contactsForMerge,
				pabContactDao.getContacts());
		
		// Each device contact is looked up in the working list by default id. A match is merged
		// into the stored contact; otherwise the device contact is appended. Appended contacts
		// join the list being searched, so a later device contact with the same id merges into the
		// earlier one. A device contact with a null id never matches and is always appended.
		for (Contact deviceContact : deviceContacts) {
			boolean merged = false;
			String deviceId = deviceContact.getDefaultId();
			for (Contact c : contactsForMerge) {
				if (c.getDefaultId() != null
						&& c.getDefaultId().equals(deviceId)) {
					pabFacade.mergeDeviceContact(deviceContact, c, API_LEVEL);
					merged = true;
					deviceContact = null;
					break;
				}
			}
			if (!merged){
				contactsForMerge.add(deviceContact);
			}
		}
		
		// The batch store returns the list to keep locally. Null means the store failed, and
		// nothing is synced into the DAO.
		List<Contact> contactsForSave = pabFacade
				.storeBatchContacts(contactsForMerge);

		if (contactsForSave == null)
			return new Result(false, context
					.getString(R.string.sync_mobile_contact_to_hibox_fail));
		
		pabContactDao.syncContacts(contactsForSave);
		// Photos are saved separately after the contact sync, keyed by the id in the batch result,
		// and each contact's image bytes are then cleared.
		for (Contact c : contactsForSave) {
			if (c.getImage() != null) {
				pabContactDao.saveContactPhoto(c.getId(), c.getImage());
				c.setImage(null);
			}
		}
		return Result.getEmptyResult();
	}
	
	private Result backupFromHibox(){
		try {
			List<Contact> contactsForStore = pabContactDao.getContacts();
			pabFacade.mergeLocalIdPhotoToServer(contactsForStore, pabContactDao.getContacts());
			// The contacts are written to the device before the local sync. An exception from any
			// of these steps becomes a failure result with the HiBox-to-mobile message.
			DeviceContactUtility.storeDeviceContacts(context, contactsForStore, pabContactDao);
			pabContactDao.syncContacts(contactsForStore);
		} catch (Exception e) {
			e.printStackTrace();
			return new Result(false, context
					.getString(R.string.sync_hibox_contact_to_mobile_fail));
		}
		return Result.getEmptyResult();
	}

	@Override
	protected void onCancelled() {
		hideProgressDialog();
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Result result) {
		hideProgressDialog();
		if (result != null) {
			if (result.getMessage() != null) {
				Utility.showMessage(context, result.getMessage());
			}
			if (result.isSuccess()) {
				if (messageHandler != null) {
					// The success toasts are shown only when a handler was given. The handler
					// message carries 1 as its first int.
					if(backupSource==BACKUP_FROM_DEVICE ){
						Utility.showMessage(context, R.string.sync_mobile_contact_to_hibox_success);
					}else{
						Utility.showMessage(context, R.string.sync_hibox_contact_to_mobile_success);
					}
					Message msg = Utility.buildMessage(Constant.TASK_SYNC_MOBILE_PAB, new int[]{1, 0});
					messageHandler.sendMessage(msg);
				}
			}
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		pabFacade = new PabFacadeImpl();
		pabContactDao = new PabContactDao(context);
		showProgressDialog();
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

}
