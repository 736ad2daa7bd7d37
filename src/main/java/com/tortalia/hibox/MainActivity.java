/*
 * Drives the app's home screen: it waits until nine runtime permissions are granted, then starts
 * and binds HiboxService, loads the stored account and address-book data, and either logs in
 * automatically or opens LoginActivity. Login results and finished syncs come back as messages on
 * messageHandler, and setLogin is where state changes meet. setLogin updates the static login
 * flag, stores the account, rebinds HiboxRefreshService and refreshes the buttons. The "login"
 * SharedPreferences file holds the remember flag, the credentials and an isLogout flag. The
 * isLogout flag decides at startup whether to skip auto-login.
 */
package com.tortalia.hibox;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.tortalia.hibox.activity.AboutActivity;
import com.tortalia.hibox.activity.FolderActivity;
import com.tortalia.hibox.activity.LoginActivity;
import com.tortalia.hibox.activity.calendar.CalendarActivity;
import com.tortalia.hibox.activity.pab.PabMainActivity;
import com.tortalia.hibox.async.LoginAsyncTask;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.dao.AccountDao;
import com.tortalia.hibox.dao.PabContactDao;
import com.tortalia.hibox.dao.PabGroupDao;
import com.tortalia.hibox.exception.HiboxExceptionHandler;
import com.tortalia.hibox.service.HiboxRefreshService;
import com.tortalia.hibox.service.HiboxService;
import com.tortalia.hibox.service.ServiceObserver;
import com.tortalia.hibox.service.connection.HiboxRefreshServiceConnection;
import com.tortalia.hibox.service.connection.HiboxServiceConnection;
import com.tortalia.hibox.sync.AndroidSyncManager;
import com.tortalia.hibox.util.Utility;
import com.tortalia.manager.MailAccountManager;
import com.tortalia.manager.MailManager;
import com.tortalia.manager.PabManager;
import com.tortalia.model.MailAccount;
import com.tortalia.model.pab.PagePabContact;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import javax.mail.MessagingException;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class MainActivity extends AppCompatActivity implements ServiceObserver{
	
	private static final String TAG = "MainActivity";

	/**
	 * Static, so the flag is shared by every instance and read through isLogin() from elsewhere;
	 * setLogin keeps Constant's copy in step.
	 */
	private static boolean isLogin;
	/**
	 * True when the account DAO returned a stored account, even before any login succeeds; setView
	 * uses it to show the account id with a "login" label.
	 */
	private boolean isContainAccount = false;


	private AccountDao accountDao;
	private PabGroupDao pabGroupDao;
	private PabContactDao pabContactDao;
	
	private MailAccount account;


	private LoginAsyncTask loginAsyncTask;

  
    private ProgressDialog progressDialog;

    private TextView accountDataTv;
    private Button calendarBtn;
	private Button loginOutBtn;
	private Button mailBtn;
	private Button pabBtn;
    private Button refreshBtn;
    private TextView refreshTimeTv;
    
    private Intent hiboxServiceIntent;
    private HiboxServiceConnection hiboxServiceConnection = new HiboxServiceConnection();
    
    
    private Intent hiboxRefreshServiceIntent;
    private HiboxRefreshServiceConnection hiboxRefreshServiceConnection = new HiboxRefreshServiceConnection(this);
    
    /**
     * Built on the thread that creates the activity (the main thread), so LoginAsyncTask and
     * responseFromService results touch views safely; msg.what picks the task and msg.arg1 holds
     * its result code.
     */
    private Handler messageHandler = new Handler(){
	    @Override
	    public void handleMessage(Message msg) {
	    	switch(msg.what){
	    		// login result
	    		case Constant.TASK_LOGIN : {
	    			switch(msg.arg1){
                        case Constant.THREAD_RESULT_SUCCESS : {
                            setLogin(true);
                            break;
                        }
                        case Constant.THREAD_RESULT_FAIL : {
                            setLogin(false);
                            // retry the login after two minutes, on the main thread; onDestroy drops it
                            postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    doLogin();
                                }
                            }, Constant.LOGIN_RETRY_INTERVAL);
                            break;
                        }
                    }
	    			break;
	    		}
	    		// sync finished
	    		case Constant.TASK_REFRESH_MAIL : {
	    			// Success and failure are handled alike, because either way the progress
	    			// dialog from doSync must close and the last-sync label must be redrawn.
	    			switch(msg.arg1){
	    				case Constant.THREAD_RESULT_SUCCESS : {
							handleAfterSync();
	    					break;
	    				}
	    				case Constant.THREAD_RESULT_FAIL : {
							handleAfterSync();
	    					break;
	    				}
	    			}
	    			break;
	    		}
    		}
    		super.handleMessage(msg);
    	}
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		Log.i(TAG, "onCreate");
		// Installs the app-wide crash handler only once, even when the activity is recreated.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof HiboxExceptionHandler))
			Thread.setDefaultUncaughtExceptionHandler(new HiboxExceptionHandler());
		// If every permission is already held this only calls the empty gotpermissions; otherwise
		// it starts the request, and goRun then waits for onRequestPermissionsResult.
		MainActivityPermissionsDispatcher.gotpermissionsWithPermissionCheck(this);
		// goRun runs only when all nine permissions are held, so services and data start from here
		// or, after a request, from onRequestPermissionsResult.
		if (checkSelfPermission()) {
			goRun();
		}
	}

	private void goRun () {
		try {
			// If the package lookup fails, the exception message is stored as the version so the
			// value is never left unset.
			Constant.setAppVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName); 
		} catch (PackageManager.NameNotFoundException e) {
			Constant.setAppVersion(e.getMessage());
			e.printStackTrace();
		}
		hiboxServiceIntent = new Intent(this, HiboxService.class);
		// Binds and also starts the service, so it keeps running after this activity unbinds in
		// onDestroy.
		bindService(hiboxServiceIntent, hiboxServiceConnection, Context.BIND_AUTO_CREATE);
		startService(hiboxServiceIntent);
		init();
		Utility.monitorInternet(getApplication());
	}

	private void init(){
		// Views must exist before initDefaultAccount, because setLogin calls setView, which writes
		// to the buttons; the DAOs must exist before the PAB and account loads.
		initView();
		initDao();
		initPabData();
		initDefaultAccount();
	}



	
	private void initView(){
		progressDialog = new ProgressDialog(this);
        // Back-key release closes the progress dialog. Returning false still lets the dialog's
        // default back handling run.
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
        	@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if(keyCode == KeyEvent.KEYCODE_BACK){
					if(event.getAction() == KeyEvent.ACTION_UP){
						if(progressDialog.isShowing()){
							progressDialog.dismiss();
						}
					}
				}
				return false;
			}
        	
        });
		loginOutBtn = (Button)findViewById(R.id.login_logout);
		accountDataTv = (TextView)findViewById(R.id.main_account_data);
		mailBtn = (Button)findViewById(R.id.go_mail);
		calendarBtn = (Button)findViewById(R.id.go_calendar);
		pabBtn = (Button)findViewById(R.id.go_pab);
		refreshBtn = (Button)findViewById(R.id.main_refresh);
		refreshTimeTv = (TextView)findViewById(R.id.main_refresh_time);
		refreshTimeTv.setText(getString(R.string.main_refresh_time, getString(R.string.main_not_yet_refresh)));
		setView();
	}

	
	
	private void setView(){
		// Three states. Logged in with an account shows "logout" and the id; a stored account not
		// yet logged in shows "login" and the id; otherwise "login" with a blank id.
		if(isLogin() && account != null){
			loginOutBtn.setText(getString(R.string.login_logout));
			accountDataTv.setText(account.getId());
		}else if(isContainAccount && account != null){
			loginOutBtn.setText(getString(R.string.login_login));
			accountDataTv.setText(account.getId());
		}else{
			loginOutBtn.setText(getString(R.string.login_login));
			accountDataTv.setText("");
		}
		// The feature buttons are enabled only when logged in, the isLogout flag is false and an
		// account is loaded. For example, a login in progress (isLogin false) with a stored
		// account still leaves them disabled.
		boolean isEnable = ((isContainAccount || isLogin()) && !getLogoutSetting() && isLogin() && account != null);
		mailBtn.setEnabled(isEnable);
		calendarBtn.setEnabled(isEnable);
		pabBtn.setEnabled(isEnable);
		refreshBtn.setEnabled(isEnable);
		
	}

	private void initDao(){
		accountDao = new AccountDao(getApplicationContext());
		pabGroupDao = new PabGroupDao(getApplicationContext());
		pabContactDao = new PabContactDao(getApplicationContext());
	}
	
	private void initDefaultAccount(){
		// A null result means no stored account; isContainAccount records that before
		// setLogin(false) resets the flags and the view.
		account = accountDao.getMailAccount();
		isContainAccount = (account != null);
		setLogin(false);
		// The login screen opens when nothing is stored or when the user last logged out
		// explicitly; otherwise the stored account logs in silently.
		if(account == null || getLogoutSetting()){
			callLoginActivity();
		}else{
			
			doLogin();
		}
	}
	
	private void doLogin(){
		// Only one login task runs at a time: a previous one still live is cancelled before the
		// new one replaces it.
		if(loginAsyncTask != null && !loginAsyncTask.isCancelled()){
			loginAsyncTask.cancel(true);
		}
		// The result returns to messageHandler as TASK_LOGIN, where failure schedules another
		// doLogin.
		loginAsyncTask = new LoginAsyncTask(getApplicationContext(),null,messageHandler,account);
		loginAsyncTask.execute(new String[0]);
	}
	
	private void initSync(){
			if (hiboxRefreshServiceIntent == null)
				hiboxRefreshServiceIntent = new Intent(MainActivity.this, HiboxRefreshService.class);
		Log.d(TAG, "???initSync.hiboxRefreshServiceConnection.getHiboxRefreshService()="+hiboxRefreshServiceConnection.getHiboxRefreshService());
		// A non-null service means an earlier binding is still active. That binding is stopped and
		// unbound first, so repeated successful logins don't stack bindings.
		if(hiboxRefreshServiceConnection.getHiboxRefreshService() != null){
			stopService(hiboxRefreshServiceIntent);
			unbindService(hiboxRefreshServiceConnection);
		}

		
		// The connection object receives this activity as its observer, so refresh results reach
		// responseFromService.
		bindService(hiboxRefreshServiceIntent, hiboxRefreshServiceConnection, Context.BIND_AUTO_CREATE);
		startService(hiboxRefreshServiceIntent);
		refreshTime();
			
		
	}
	
	private void initPabData(){
		PabManager pabManager = PabManager.getInstance();
		List groups = pabGroupDao.getGroups();
		// Loads only the first page of contacts, fifty per page, into the PabManager singleton
		// together with every group.
		PagePabContact pagePabContact = pabContactDao.getPagePabContact(1, 50);
		Log.d(TAG, "initPabData.groups="+groups.size());
		pabManager.setGroups(groups);
		pabManager.setPagePabContact(pagePabContact);
	}
	
	private void callLoginActivity(){
		// Request code 1 is the one onActivityResult checks for a login result.
		startActivityForResult(new Intent(this,LoginActivity.class), 1);
	}
	
	private void storeAccount(){
		Log.d(TAG, "儲存帳號被呼叫了...");
		accountDao.saveMailAccount(account);
	}
	
	/**
	 * Logging out clears the stored account unless "remember" was saved as true, and sets isLogout
	 * so the next start opens the login screen. In every case the login screen is opened.
	 */
	public void clickLoginLogoutBtn(View view){
		if(isLogin()){
			SharedPreferences preferences = getSharedPreferences("login", MODE_PRIVATE);
			if(!preferences.getBoolean("remember", false)){
				Log.d(TAG, "刪除帳號被呼叫了...");
				accountDao.deleteMailAccount();
			}
			setLogoutSetting(true);
		}
		setLogin(false);
		callLoginActivity();
	}
	
	public void clickMailBtn(View view){
		startActivity(new Intent(this,FolderActivity.class));
	}
	
	public void clickPabBtn(View view){
		startActivity(new Intent(this,PabMainActivity.class));
	}
	
	public void clickCalendarBtn(View view){
		startActivity(new Intent(this,CalendarActivity.class));
	}
	public void clickAboutBtn(View view){
		Intent aboutActIntent = new Intent(this,AboutActivity.class);
		startActivity(aboutActIntent);
	}

	public synchronized void doSync(View view){
		Log.d(TAG, "???doSync.hiboxRefreshServiceConnection.getHiboxRefreshService()="+hiboxRefreshServiceConnection.getHiboxRefreshService());
		// Does nothing while the refresh service is not bound, such as before the first successful
		// login.
		if(hiboxRefreshServiceConnection.getHiboxRefreshService() == null){
			return;
		}
		// The dialog stays up until a TASK_REFRESH_MAIL result reaches handleAfterSync, or the
		// user presses back.
		progressDialog.setMessage(getString(R.string.process_wait_sync));
		progressDialog.show();
		
		hiboxRefreshServiceConnection.getHiboxRefreshService().refreshMail(1, null,-1L);
	}
	
	/**
	 * commit writes synchronously, so the values are on disk before onActivityResult goes on to
	 * setLogin.
	 */
	private void saveDefaultSetting(boolean remember,String account,String password){
		SharedPreferences preferences = getSharedPreferences("login", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("remember", remember);
        editor.putString("account", account);
        editor.putString("password", password);
        editor.commit();
	}
	
	private void setLogoutSetting(boolean isLogout){
		SharedPreferences preferences = getSharedPreferences("login", MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("isLogout", isLogout);
        editor.commit();
	}
	
	/**
	 * Defaults to false when never written, so a first install is treated as not logged out.
	 */
	private boolean getLogoutSetting(){
		SharedPreferences preferences = getSharedPreferences("login", MODE_PRIVATE);
		return preferences.getBoolean("isLogout", false);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 comes from callLoginActivity; the account arrives as a serialized extra.
		if(requestCode == 1){
			if(resultCode == LoginActivity.RESULT_LOGIN){
				account = (MailAccount) data.getSerializableExtra("account");
				// For a new account, both services' sync managers are stopped and mail state and
				// local data are cleared before the new credentials take effect; the managers are
				// then restarted. Either service may still be unbound, so each call is
				// null-checked.
				if (data.getBooleanExtra("isNewAccount", false)) {
					Log.e(TAG, "這是新帳號");
					
					HiboxService hs = hiboxServiceConnection.getHiboxService();
					HiboxRefreshService hrs = hiboxRefreshServiceConnection.getHiboxRefreshService();

					if (hs != null) {
						Log.d(TAG, "XXXXX==>hs.stopSyncManager");
						hs.stopSyncManager();
					}
					if (hrs != null) {
						Log.d(TAG, "XXXXX==>hrs.stopSyncManager");
						hrs.stopSyncManager();
					}
					MailManager.destory();
					
					try{
						// Builds the mail-account singleton for the new account; a
						// MessagingException is only printed, and the flow goes on.
						MailAccountManager.getInstance(account);
					}catch(MessagingException e){
						e.printStackTrace();
					}
					Utility.clearData(getApplication());
					saveDefaultSetting(data.getBooleanExtra("remember", false), account.getId(), account.getPassword());
					
					
					if (hs != null) {
						hs.startSyncManager();
					}
					if (hrs != null) {
						hrs.startSyncManager();
					}
					
					Utility.showDialog(MainActivity.this, R.string.notify, R.string.msg_sync_pab_by_hand);
				} else {
					saveDefaultSetting(data.getBooleanExtra("remember", false), account.getId(), account.getPassword());
				}
				// Clearing isLogout before setLogin(true) means the feature buttons enable and the
				// account is stored and synced in that call.
				setLogoutSetting(false);
				setLogin(true);
			}else if(resultCode == LoginActivity.RESULT_NOT_LOGIN){
				setLogin(false);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onResume() {
		getMemoryInfo();

		super.onResume();
	}
	
	@Override
	protected void onDestroy() {

		Log.d(TAG,"onDestroy");
		// Removes the pending login-retry runnable and any queued results, so nothing calls into
		// the destroyed activity.
		messageHandler.removeCallbacksAndMessages(null);
		if (loginAsyncTask != null)
			loginAsyncTask.cancel(true);
		// Tells the still-running HiboxService that no activity is attached before unbinding.
		if (hiboxServiceConnection.getHiboxService() != null) {
			hiboxServiceConnection.getHiboxService().setActivityExist(false);
		}
		
		
		// goRun sets the intent when it binds; without the permissions nothing was bound.
		if (hiboxServiceIntent != null)
			unbindService(hiboxServiceConnection);

		// Only stops and unbinds the refresh service when a binding exists, since initSync runs
		// only after a successful login.
		if(hiboxRefreshServiceConnection.getHiboxRefreshService()!= null){
			stopService(hiboxRefreshServiceIntent);
			unbindService(hiboxRefreshServiceConnection);
            hiboxRefreshServiceConnection.destory();
        }
        AndroidSyncManager.destory();


        super.onDestroy();
	}
	
	private void refreshTime(){
		// Reads the sync manager's last sync time; a null time shows the "not yet refreshed" text,
		// and otherwise it is formatted with REFRESH_DATE_FORMAT.
		refreshTimeTv.setText(getString(R.string.main_refresh_time, 
										(AndroidSyncManager.getInstance(getApplicationContext()).getServerToClientTask().getLastSyncTime() == null ? 
										 getString(R.string.main_not_yet_refresh) 
										 : Constant.REFRESH_DATE_FORMAT.format(AndroidSyncManager.getInstance(getApplicationContext()).getServerToClientTask().getLastSyncTime()))));
	}
	private void handleAfterSync(){
		refreshTime();
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}

	public static boolean isLogin() {
		return isLogin;
	}

	/**
	 * Every login-state change goes through here. It mirrors the flag into Constant, checks
	 * connectivity when an account exists or login succeeded, and redraws the view.
	 */
	public void setLogin(boolean isLogin) {
		Constant.setLogin(isLogin);
		Log.d(TAG, "setLogin.isLogin=="+isLogin);
		MainActivity.isLogin = isLogin;
		if(isContainAccount || isLogin){
			Utility.haveInternet(getApplicationContext());
		}
		// On success the account is saved and HiboxRefreshService is (re)bound, which also updates
		// the sync-time label.
		if(isLogin){
			storeAccount();
			initSync();
		}
		setView();
	}

	@Override
	public void notifyNetworkState(int state, int changeFrom, int changeTo) {
		
	}

	@Override
	public void responseFromService(int type, int what,
			int value, Intent intent) {
		// Only refresh-service events are forwarded; the event code becomes the message's what and
		// the value its result code, handled on the main thread.
		if(type == Constant.SERVICE_HIBOX_REFRESH){
			messageHandler.sendMessage(Utility.buildMessage(what, new int[]{value,0}));
		}
	}

	@SuppressWarnings("unused")
	private void copyFile(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[1024];

        int read;

        // Copies in 1024-byte chunks until read returns -1; neither stream is closed here.
        while ((read = in.read(buffer)) != -1)
                out.write(buffer, 0, read);

    }
	
	private void getMemoryInfo() {

	}

	@Override
	@SuppressLint("NeedOnRequestPermissionsResult")
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		MainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
		if (checkSelfPermission()) {
			goRun();
		}
	}

	@NeedsPermission({Manifest.permission.READ_CALENDAR,
			Manifest.permission.WRITE_CALENDAR,
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.WRITE_CONTACTS,
			Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.CALL_PHONE})
	void gotpermissions() {
	}

	@OnShowRationale({Manifest.permission.READ_CALENDAR,
			Manifest.permission.WRITE_CALENDAR,
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.WRITE_CONTACTS,
			Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.CALL_PHONE})
	void onShowRationale(final PermissionRequest request) {
		new AlertDialog.Builder(this)
				.setMessage("未允許「" + getString(R.string.app_name) + "」打電話及管理通話權限，將使「" + getString(R.string.app_name) + "」無法正常運作，是否重新設定權限？")
				.setPositiveButton("重新設定權限", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						request.proceed();
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						request.cancel();
					}
				})
				.create()
				.show();
	}

	@OnPermissionDenied({Manifest.permission.READ_CALENDAR,
			Manifest.permission.WRITE_CALENDAR,
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.WRITE_CONTACTS,
			Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.CALL_PHONE})
	void onPermissionDenied() {
		Toast.makeText(this, "permission denied", Toast.LENGTH_LONG).show();
	}

	@OnNeverAskAgain({Manifest.permission.READ_CALENDAR,
			Manifest.permission.WRITE_CALENDAR,
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.WRITE_CONTACTS,
			Manifest.permission.GET_ACCOUNTS,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.CALL_PHONE})
	void onNeverAskAgain() {
		new AlertDialog.Builder(this).setMessage("");
		Toast.makeText(this, "never ask again", Toast.LENGTH_LONG).show();
	}

	/**
	 * True only if each of the nine permissions listed in the annotations is granted; one missing
	 * permission keeps goRun from running.
	 */
	private Boolean checkSelfPermission() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) ==
				PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) ==
				PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) ==
				PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_CONTACTS) ==
				PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) ==
				PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) ==
				PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) ==
				PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
				PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) ==
				PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		return false;
	}

}
