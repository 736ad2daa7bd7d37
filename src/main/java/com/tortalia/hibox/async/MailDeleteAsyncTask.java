/*
 * Deletes a list of envelopes on the mail server in the background, then mirrors the deletion
 * locally. onPreExecute builds the DAOs and the message facade and shows the dialog.
 * doInBackground hands the envelopes to the facade and passes whatever it reports as deleted to
 * deleteMail. deleteMail purges each of those from both DAOs and from MailManager, lowers the
 * current folder's counters and saves the folder tree from its root. onPostExecute hides the
 * dialog, shows any result message and, on success, notifies the handler with TASK_DELETE_MAIL.
 */
package com.tortalia.hibox.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.tortalia.hibox.R;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.dao.LocalEnvelopeDao;
import com.tortalia.hibox.dao.LocalFolderDao;
import com.tortalia.hibox.dao.LocalMessageDao;
import com.tortalia.hibox.result.Result;
import com.tortalia.hibox.util.Utility;
import com.tortalia.mail.facade.MessageFacade;
import com.tortalia.mail.facade.impl.MessageFacadeImpl;
import com.tortalia.manager.MailManager;
import com.tortalia.model.LocalEnvelope;
import com.tortalia.model.LocalFolder;

import java.util.List;

import javax.mail.Flags;
import javax.mail.MessagingException;

public class MailDeleteAsyncTask extends
		AsyncTask<String, Integer, Result> {
	private static final String TAG = "MailDeleteAsyncTask";

	private Context context;

	private ProgressDialog progressDialog;

	private Handler messageHandler;

	private MessageFacade messageFacade;

	private LocalEnvelopeDao localEnvelopeDao;

	private LocalMessageDao localMessageDao;

	/**
	 * Envelopes the caller wants deleted; only those the facade returns as deleted are removed
	 * locally.
	 */
	private List<LocalEnvelope> envelopes;

	private void showProgressDialog() {
		if (progressDialog == null) {
			return;
		}
		progressDialog.setMessage(context.getText(R.string.process_wait_delete));
		progressDialog.show();
	}

	private void hideProgressDialog() {
		if (progressDialog == null) {
			return;
		}
		if (progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}

	/**
	 * The DAOs and facade stay null until onPreExecute, which AsyncTask runs on the UI thread
	 * before doInBackground, so doInBackground depends on the task having been started through
	 * execute.
	 */
	public MailDeleteAsyncTask(Context context, ProgressDialog progressDialog,
			Handler handler, List<LocalEnvelope> envelopes) {
		this.context = context;
		this.progressDialog = progressDialog;
		this.messageHandler = handler;
		this.envelopes = envelopes;
	}

	protected Result doInBackground(String... params) {
		List<LocalEnvelope> deletedEnvelopes = null;
		// A MessagingException is only logged; deletedEnvelopes then stays null and deleteMail
		// turns that into the failure result.
		try {
			deletedEnvelopes = this.messageFacade.deleteMessages(this.envelopes);
		} catch (MessagingException e) {
			Log.v(TAG, "delete message fail!", e);
		}

		return deleteMail(deletedEnvelopes);
	}

	private Result deleteMail(List<LocalEnvelope> deletedEnvelopes) {
		// Null or empty means nothing was confirmed deleted, so no local data is touched and a
		// failure result carrying the delete_message_fail text is returned.
		if (deletedEnvelopes == null || deletedEnvelopes.size() <= 0) {
			return Result.getResult(false, context
					.getString(R.string.delete_message_fail));
		}

		Result deleteMailResult = Result.getEmptyResult();
		int unreadCount = 0;
		for (LocalEnvelope localEnvelope : deletedEnvelopes) {
			// Envelopes without the SEEN flag count toward the unread total subtracted from the
			// folder below.
			if (!localEnvelope.getFlags().contains(Flags.Flag.SEEN)) {
				unreadCount++;
			}
			localEnvelopeDao.removeLocalEnvelope(
					localEnvelope.getFolderFullName(), localEnvelope.getUid());
			localMessageDao.removeLocalMessage(localEnvelope.getFolderFullName(), localEnvelope.getUid());
			MailManager.getInstance().removeLocalEnvelope(localEnvelope);
		}

		// The counters adjusted are those of the folder MailManager currently holds; they are not
		// looked up from each envelope's folder name.
		LocalFolder localFolder = MailManager.getInstance().getLocalFolder();
		
		// Both counters are clamped at zero: an unread count of 3 with 4 unread deletions gives
		// -1, which is stored as 0.
		int unreadCountTotal = localFolder.getUnreadMessageCount() - unreadCount;
		unreadCountTotal = unreadCountTotal < 0 ? 0 : unreadCountTotal;
		
		int messageCountTotal = localFolder.getMessageCount() - deletedEnvelopes.size();
		messageCountTotal = messageCountTotal < 0 ? 0 : messageCountTotal;

		localFolder.setUnreadMessageCount(unreadCountTotal);
		localFolder.setMessageCount(messageCountTotal);

		// saveRootLocalFolder is given the top of the parent chain rather than the folder whose
		// counts changed.
		while (localFolder.getParent() != null) {
			localFolder = localFolder.getParent();
		}

		new LocalFolderDao(context).saveRootLocalFolder(localFolder);

		return deleteMailResult;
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
			// The handler is notified only when the result reports success; a null handler simply
			// skips the notification.
			if (result.isSuccess() && this.messageHandler != null) {
				this.messageHandler.sendMessage(Utility.buildMessage(Constant.TASK_DELETE_MAIL, new int[]{Constant.THREAD_RESULT_SUCCESS, 0}));
			}
		}

		super.onPostExecute(result);
	}

	@Override
	protected void onPreExecute() {
		localEnvelopeDao = new LocalEnvelopeDao(context);
		localMessageDao = new LocalMessageDao(context);
		messageFacade = new MessageFacadeImpl();
		showProgressDialog();
		super.onPreExecute();
	}

	@Override
	protected void onProgressUpdate(Integer... values) {

		super.onProgressUpdate(values);
	}
}
