package com.tortalia.hibox.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.tortalia.constant.MailConstant;
import com.tortalia.hibox.R;
import com.tortalia.hibox.async.LoginAsyncTask;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.dao.AccountDao;
import com.tortalia.hibox.util.Utility;
import com.tortalia.model.MailAccount;
import com.tortalia.model.MailServer;
import com.tortalia.util.ValidationUtility;

/**
 * Asks for the account and password and tries them against the IMAP server. Started by MainActivity
 * with request code 1. A successful log-in returns result code 1 with "account" (the MailAccount),
 * "isNewAccount" and "remember"; cancel or back returns result code 2. A rejected log-in shows a
 * message and keeps the screen open.
 */
public class LoginActivity extends AppCompatActivity {

	private static final String TAG = "LoginActivity";

	public static final int RESULT_LOGIN = 1;
	public static final int RESULT_NOT_LOGIN = 2;

	private EditText accountEt;
	private EditText passwordEt;
	private CheckBox rememberCb;
	private ProgressDialog progressDialog;

	private LoginAsyncTask loginAsyncTask;
	private MailAccount account;

	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A result that arrives after the screen has closed is dropped.
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
				// login result
				case Constant.TASK_LOGIN:
					if (msg.arg1 == Constant.THREAD_RESULT_SUCCESS) {
						loginSuccess();
					} else {
						Utility.showMessage(getApplicationContext(), R.string.login_fail);
					}
					break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		progressDialog = new ProgressDialog(this);

		accountEt = (EditText) findViewById(R.id.login_account);
		passwordEt = (EditText) findViewById(R.id.login_password);
		rememberCb = (CheckBox) findViewById(R.id.login_remember);

		// Prefilled from what MainActivity stored after the last log-in. The password is shown
		// only when the user asked to be remembered.
		SharedPreferences preferences = getSharedPreferences(Constant.LOGIN_PREFERENCE, MODE_PRIVATE);
		boolean remember = preferences.getBoolean(Constant.LOGIN_REMEMBER, false);
		accountEt.setText(preferences.getString(Constant.LOGIN_ACCOUNT, ""));
		if (remember) {
			passwordEt.setText(preferences.getString(Constant.LOGIN_PASSWORD, ""));
		}
		rememberCb.setChecked(remember);
	}

	@Override
	protected void onDestroy() {
		if (loginAsyncTask != null && !loginAsyncTask.isCancelled()) {
			loginAsyncTask.cancel(true);
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_NOT_LOGIN);
		super.onBackPressed();
	}

	public void doLogin(View view) {
		String id = accountEt.getText().toString().trim();
		String password = passwordEt.getText().toString();

		if (ValidationUtility.isEmpty(id) || ValidationUtility.isEmpty(password)) {
			Utility.showMessage(getApplicationContext(), R.string.login_input_empty);
			return;
		}
		if (!Utility.haveInternet(getApplicationContext())) {
			Utility.showMessage(getApplicationContext(), R.string.no_network_service);
			return;
		}

		account = new MailAccount(id, password);
		account.setMailServer(new MailServer(MailConstant.getUSER_IMAP_HOST(), MailConstant.getUSER_IMAP_PORT(),
				MailServer.IMAP_PROTOCOL));
		account.setSmtpMailServer(new MailServer(MailConstant.getUSER_SMTP_HOST(), MailConstant.getUSER_SMTP_PORT(),
				MailServer.SMTP_PROTOCOL, MailConstant.getUSER_SMTP_SSL_ENABLE()));

		if (loginAsyncTask != null && !loginAsyncTask.isCancelled()) {
			loginAsyncTask.cancel(true);
		}
		// The task shows the wait dialog and answers on messageHandler with what TASK_LOGIN.
		loginAsyncTask = new LoginAsyncTask(getApplicationContext(), progressDialog, messageHandler, account);
		loginAsyncTask.execute(new String[0]);
	}

	public void cancel(View view) {
		setResult(RESULT_NOT_LOGIN);
		finish();
	}

	private void loginSuccess() {
		Intent data = new Intent();
		data.putExtra("account", account);
		data.putExtra("isNewAccount", isNewAccount(account.getId()));
		data.putExtra("remember", rememberCb.isChecked());
		setResult(RESULT_LOGIN, data);
		finish();
	}

	/**
	 * New when the id differs from the stored account's. After a log-out without "remember" the
	 * account row is gone, so the id MainActivity kept in the "login" preferences is compared
	 * instead; only the very first log-in has neither.
	 */
	private boolean isNewAccount(String id) {
		String storedId = null;
		MailAccount storedAccount = new AccountDao(getApplicationContext()).getMailAccount();
		if (storedAccount != null) {
			storedId = storedAccount.getId();
		} else {
			storedId = getSharedPreferences(Constant.LOGIN_PREFERENCE, MODE_PRIVATE).getString(Constant.LOGIN_ACCOUNT, null);
		}
		return storedId == null || !storedId.equals(id);
	}
}
