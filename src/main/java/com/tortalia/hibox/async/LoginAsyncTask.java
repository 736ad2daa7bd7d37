/*
 * Logs in a mail account off the main thread and reports the outcome to a Handler as a TASK_LOGIN
 * message. The optional progress dialog is shown in onPreExecute and hidden on completion or
 * cancellation.
 */
package com.tortalia.hibox.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.tortalia.hibox.R;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.mail.facade.impl.MailLoginFacadeImpl;
import com.tortalia.model.MailAccount;

public class LoginAsyncTask extends AsyncTask<String, Integer, Boolean> {
	
	private Context context;
	private ProgressDialog progressDialog;
	private Handler messageHandler;
	private MailAccount account ;
	
	private void showProgressDialog() {
		if (progressDialog == null)	return;
		progressDialog.setMessage(context.getText(R.string.process_wait));
		progressDialog.show();
	}

	private void hideProgressDialog() {
		// Only null is checked, so dismiss is called even when the dialog is not showing.
		if (progressDialog == null)	return ;
		progressDialog.dismiss();
	}
	
	public LoginAsyncTask(Context context, ProgressDialog progressDialog, Handler messageHandler, MailAccount account) {
		this.context = context;
		this.messageHandler = messageHandler;
		this.progressDialog = progressDialog;
		this.account = account;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		boolean isSuccess = false;
		try {
			// A null account from the facade or any exception counts as failure. Exceptions are
			// printed and not rethrown.
			MailAccount mailAcc = new MailLoginFacadeImpl().login(account);
			if(mailAcc != null){
				isSuccess = true;
				// The account returned by login replaces the one given to the constructor.
				account = mailAcc;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isSuccess;
	}
	
	@Override
	protected void onCancelled() {
		hideProgressDialog();
		super.onCancelled();
	}
	
	/**
	 * messageHandler is used without a null check, so a handler must be supplied. The message is
	 * sent with what TASK_LOGIN on both success and failure.
	 */
	@Override
	protected void onPostExecute(Boolean success) {
		hideProgressDialog();
		Message msg = new Message();
		msg.what = Constant.TASK_LOGIN;
		msg.arg1 = success ? Constant.THREAD_RESULT_SUCCESS : Constant.THREAD_RESULT_FAIL;
		messageHandler.sendMessage(msg);
		super.onPostExecute(success);
	}
	
	@Override
	protected void onPreExecute() {
		showProgressDialog();
		super.onPreExecute();
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

}
