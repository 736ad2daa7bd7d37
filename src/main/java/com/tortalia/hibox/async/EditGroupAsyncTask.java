/*
 * Adds, updates or removes one contact group on the server. It then mirrors the change in
 * PabManager's group list, the local group row and every stored contact whose group relation the
 * facade refreshes. onPreExecute creates the DAOs and facade that doInBackground needs, and
 * editGroup or removeGroup publish the edited list with setGroups. The dialog is used without null
 * checks, so a ProgressDialog must be supplied.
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
import com.tortalia.model.pab.Group;
import com.tortalia.pab.facade.PabFacade;
import com.tortalia.pab.facade.impl.PabFacadeImpl;

import java.util.List;

public class EditGroupAsyncTask extends AsyncTask<String, Integer, Result> {

	private Context context;
	private ProgressDialog progressDialog;
	private Handler messageHandler;
	/**
	 * Compared with Constant.FUNCTION_ADD, FUNCTION_MODIFY and FUNCTION_DELETE. Any other value
	 * makes doInBackground return null, and onPostExecute then only hides the dialog.
	 */
	private int mode;
	private Group group;
	private List<String> selectedContactIds;
	private List<Group> groups;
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

	public EditGroupAsyncTask(Context context, ProgressDialog progressDialog, Handler messageHandler, int mode, Group group, List<String> selectedContactIds) {
		this.context = context;
		this.progressDialog = progressDialog;
		this.mode = mode;
		this.group = group;
		this.selectedContactIds = selectedContactIds;
		this.messageHandler = messageHandler;
	}

	@Override
	protected Result doInBackground(String... params) {
		groups = PabManager.getInstance().getGroups();
		// The contact ids are set before the server call and set again on the group after add or
		// update. This way the object saved locally and kept in the list carries the selection.
		group.setContactIds(selectedContactIds);

		// mode: 1 = add, 2 = update, 3 = remove
		if (mode == Constant.FUNCTION_ADD) {
			group = pabFacade.addGroup(group);
			if (group == null)
				return Result.getResult(false, context.getString(R.string.add_group_fail));
			group.setContactIds(selectedContactIds);
			groups.add(group);
			return editGroup();
		} else if (mode == Constant.FUNCTION_MODIFY) {
			if (!pabFacade.updateGroup(group))
				return Result.getResult(false, context.getString(R.string.update_group_fail));
			group.setContactIds(selectedContactIds);
			// The group must already be in the list by equals. Otherwise indexOf gives -1 and set
			// throws.
			groups.set(groups.indexOf(group), group);
			return editGroup();
		} else if (mode == Constant.FUNCTION_DELETE) {
			if (!pabFacade.removeGroup(group.getId()))
				return Result.getResult(false, context.getString(R.string.delete_group_fail));
			groups.remove(group);
			return removeGroup();
		}
		return null;
	}

	/**
	 * The local group row is removed and the group is taken out of every stored contact.
	 */
	private Result removeGroup() {
		Result result = Result.getEmptyResult();
         
		pabGroupDao.deleteGroup(group);
		for (Contact contact : pabFacade.refreshContactGroupRelation(pabContactDao.getContacts(), group, true))
			pabContactDao.saveContact(contact);
		PabManager.getInstance().setGroups(groups);
		
		return result;
	}

	/**
	 * Runs after add and update, so the list already holds the new or replaced group. Each contact
	 * returned by refreshContactGroupRelation with false is saved one by one.
	 */
	private Result editGroup() {
		Result result = Result.getEmptyResult();
		pabGroupDao.saveGroup(group);
		for (Contact contact : pabFacade.refreshContactGroupRelation(pabContactDao.getContacts(), group, false))
			pabContactDao.saveContact(contact);
		PabManager.getInstance().setGroups(groups);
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
