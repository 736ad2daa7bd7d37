/*
 * Adds, updates or removes one contact on the server. It then mirrors the change in PabManager's
 * page contact list, the local contact and group DAOs and the stored photo. onPreExecute creates
 * the DAOs and facade that doInBackground needs. The page list is edited in memory, and
 * editContact or removeContact hand it back with setContacts after the local stores are updated.
 * The dialog is used without null checks, so a ProgressDialog must be supplied.
 */
package com.tortalia.hibox.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.tortalia.hibox.R;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.dao.PabContactDao;
import com.tortalia.hibox.dao.PabGroupDao;
import com.tortalia.hibox.result.Result;
import com.tortalia.hibox.util.Utility;
import com.tortalia.manager.PabManager;
import com.tortalia.model.pab.Contact;
import com.tortalia.pab.facade.PabFacade;
import com.tortalia.pab.facade.impl.PabFacadeImpl;

import java.util.List;

public class EditContactAsyncTask extends AsyncTask<String, Integer, Result> {

	private Context context;
	private ProgressDialog progressDialog;
	private Handler messageHandler;
	/**
	 * Compared with Constant.FUNCTION_ADD, FUNCTION_MODIFY and FUNCTION_DELETE. Any other value
	 * makes doInBackground return null.
	 */
	private int mode;
	private Contact contact;
	private List<String> selectedGroupIds;
	private List<Contact> contacts;
	private PabFacade pabFacade;
	private PabContactDao pabContactDao;
	private PabGroupDao pabGroupDao;

	private void showProgressDialog() {
		progressDialog.setMessage(context.getText(R.string.process_wait));
		progressDialog.show();
	}

	private void hideProgressDialog() {
		progressDialog.dismiss();
	}
	
	public EditContactAsyncTask(Context context,ProgressDialog progressDialog, Handler messageHandler, int mode, Contact contact, List<String> selectedGroupIds) {
		this.context = context;
		this.progressDialog = progressDialog;
		this.mode = mode;
		this.contact = contact;
		this.selectedGroupIds = selectedGroupIds;
		this.messageHandler = messageHandler;
	}

	@Override
	protected Result doInBackground(String... params) {
		contacts = PabManager.getInstance().getPagePabContact().getContacts();

		// The group ids are set before any mode runs, so both the server call and the group
		// relation refresh see the selection.
		contact.setGroupIds(selectedGroupIds);

		// mode: 1 = add, 2 = update, 3 = remove
		if (mode == Constant.FUNCTION_ADD) {
			// The image is kept aside and set again on the contact the server returns, so
			// editContact can still store the photo locally.
			byte[] image = contact.getImage();
			contact = pabFacade.addContactByObject(contact);
			if (contact == null)
				return Result.getResult(false,context.getString(R.string.add_contact_fail));
			contact.setImage(image);
			contacts.add(contact);
			return editContact();
		} else if (mode == Constant.FUNCTION_MODIFY) {
			if (!pabFacade.updateContactByObject(contact))
				return Result.getResult(false,context.getString(R.string.update_contact_fail));
			// The contact must already be in the list by equals. Otherwise indexOf gives -1 and
			// set throws.
			contacts.set(contacts.indexOf(contact), contact);
			return editContact();
		} else if (mode == Constant.FUNCTION_DELETE) {
			if (!pabFacade.removeContact(contact.getId()))
				return Result.getResult(false,context.getString(R.string.delete_contact_fail));
			contacts.remove(contact);
			return removeContact();
		}
		// An unknown mode yields a null result, so onPostExecute only hides the dialog.
		return null;
	}

	private Result removeContact() {
		Result result = Result.getEmptyResult();
		
		// The local row is deleted first. Then the groups returned by refreshGroupContactRelation,
		// called with true here and with false in editContact, are saved. Then the photo is
		// removed.
		pabContactDao.deleteContact(contact);
		pabGroupDao.saveGroups(pabFacade.refreshGroupContactRelation(PabManager.getInstance().getGroups(), contact, true));
		pabContactDao.deleteContactPhoto(contact.getId());
		
		PabManager.getInstance().getPagePabContact().setContacts(contacts);
		return result;
	}

	private Result editContact() {
		Result result = Result.getEmptyResult();
		
		pabContactDao.saveContact(contact);
		pabGroupDao.saveGroups(pabFacade.refreshGroupContactRelation(PabManager.getInstance().getGroups(), contact, false));
		// A contact without an image leads to no photo call at all.
		if(contact.getImage() != null){
			pabContactDao.saveContactPhoto(contact.getId(), contact.getImage());
		}
		PabManager.getInstance().getPagePabContact().setContacts(contacts);
		return result;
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
					// Success is signalled with an empty message whose what is 1.
					messageHandler.sendEmptyMessage(1);
				}
			}
		}
		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		pabGroupDao = new PabGroupDao(context);
		pabContactDao = new PabContactDao(context);
		pabFacade = new PabFacadeImpl();
		showProgressDialog();
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

}
