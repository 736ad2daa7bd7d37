/*
 * Hosts the address book's two tabs, groups then all contacts, and runs the server sync and the
 * device-contact backup. doSync starts syncRunnable on a new thread, which downloads and stores
 * groups and then pages through the server's contacts, reporting each step in a status-bar
 * notification. A refreshing flag in Constant keeps a second sync from starting. Results come back
 * to the UI thread through messageHandler, which on success saves the refresh time and switches
 * tabs away and back so the shown tab's activity resumes and reloads. onCreate must call
 * createNotification before any sync, since it builds the DAOs, facade and notification that the
 * runnable uses.
 */
package com.tortalia.hibox.activity.pab;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.tortalia.hibox.R;
import com.tortalia.hibox.async.DeviceContactSyncAsyncTask;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.dao.PabContactDao;
import com.tortalia.hibox.dao.PabGroupDao;
import com.tortalia.hibox.service.HiboxRefreshService;
import com.tortalia.hibox.service.ServiceObserver;
import com.tortalia.hibox.service.connection.HiboxRefreshServiceConnection;
import com.tortalia.hibox.util.Utility;
import com.tortalia.manager.PabManager;
import com.tortalia.model.pab.Group;
import com.tortalia.model.pab.PagePabContact;
import com.tortalia.pab.facade.PabFacade;
import com.tortalia.pab.facade.impl.PabFacadeImpl;

import java.util.Date;
import java.util.List;

public class PabMainActivity extends TabActivity implements ServiceObserver{
	private int backupSource = 0;//0 for from device，1 for from hibox
	private HiboxRefreshServiceConnection hiboxRefreshServiceConnection = new HiboxRefreshServiceConnection(this);
	private Intent hiboxRefreshServiceIntent;
	
	private TextView refreshTimeTv;
	private ProgressDialog progressDialog;
	private NotificationManager notificationManager;
	private Notification notification;
	
	private PabContactDao pabContactDao;
	private PabGroupDao pabGroupDao;
	private DeviceContactSyncAsyncTask deviceContactSyncAsyncTask;
	
	
	private PabFacade pabFacade;
	private PagePabContact pagePabContact;
	private List<Group> groups;
	private int pageSize = Constant.PAB_CONTACT_PAGE_SIZE;
	/**
	 * Server sync steps. Each step reports to the notification, and the first failing step ends
	 * the run. The finally block runs afterSync after a complete run only, makes the notification
	 * dismissible, clears the refreshing flag and posts message 3 with arg1 1 on success or 2
	 * otherwise.
	 */
	Runnable syncRunnable = new Runnable() {
		// Kept on the shared Runnable, so it is reset at the start of each run before any step can
		// fail.
		private boolean success = false;
		@Override
		public void run() {
			Constant.setRefreshingPAB(true);
			success = false;
			refreshStarted();
			
			try{
				progressUpdate(getString(R.string.download_group_data), 100, 0);
				if(!fetchServerGroups()){
					progressUpdate(getString(R.string.fail_what, getString(R.string.download_group_data)), 100, 0);
					return;
				}
				
				progressUpdate(getString(R.string.merge_group_data), 100, 60);
	    		if(!mergeGroupData()){
	    			progressUpdate(getString(R.string.fail_what, getString(R.string.merge_group_data)), 100, 60);
	    			return;
	    		}
	    		
	    		progressUpdate(getString(R.string.save_group_data), 100, 80);
	    		if(!saveGroupData()){
	    			progressUpdate(getString(R.string.fail_what, getString(R.string.save_group_data)), 100, 80);
	    			return;
	    		}
	    		
	    		progressUpdate(getString(R.string.refresh_contact), 100, 0);
	    		beforeSyncContact();
	    		
	    		// The loop has no bound of its own: it stops on a failed fetch or save, or when
	    		// the last page has been stored.
	    		for(int page = 1; true;page++){
	    			boolean fetched = fetchServerPageContacts(page, pageSize);
	    			
	    			// A fetch that throws returns false, while one that returns no page leaves
	    			// pagePabContact null; both are reported as a download failure.
	    			if(!fetched || pagePabContact == null){
	    				progressUpdate(getString(R.string.fail_what, getString(R.string.download_contact_data)), 100, 0);
	    				return;
	    			}
	    			
	        		if(!savePageContacts()){
	        			progressUpdate(getString(R.string.fail_what, getString(R.string.save_contact_data)), 100, 0);
	        			return;
	        		}
	        		
	        		// Progress is the number of contacts stored so far out of the server total.
	        		// For example, page 3 with a page size of 20 and 7 contacts gives 2*20+7 = 47
	        		// of the count.
	        		progressUpdate(getString(R.string.refresh_contact), pagePabContact.getCount(), (pagePabContact.getPage() - 1)*pageSize + pagePabContact.getContacts().size());
	        		
	        		// The last page is found by comparing the page number the server returned with
	        		// its page count, not by using the loop counter.
	        		if(pagePabContact.getPage() == pagePabContact.getPageCount()){
	        			progressUpdate(getString(R.string.complete_what, getString(R.string.refresh_contact)), pagePabContact.getCount(), (pagePabContact.getPage() - 1)*pageSize + pagePabContact.getContacts().size());
	        			break;
	        		}
	    		}
				success = true;
			} finally{
				if(success) afterSyncContact();
				
				refreshCompleted();
				Constant.setRefreshingPAB(false);
				
				//通知界面刷新
				messageHandler.sendMessage(messageHandler.obtainMessage(Constant.TASK_REFRESH_PAB
						, success ? 1 : 2
						, -1));
			}
		}
		
		// Fetches all server groups and merges local ids into them from the groups stored by
		// pabGroupDao; any exception, or a null group list, reports failure.
		private boolean fetchServerGroups(){
			try {
				groups = pabFacade.getAllGroup();
				pabFacade.mergeLocalIdToServer(groups, pabGroupDao.getGroups());
				return groups != null;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return false;
		}
		
		// Runs the same local-id merge on the fetched groups; it reports failure only when the
		// facade or DAO throws.
		private boolean mergeGroupData(){
			try {
				pabFacade.mergeLocalIdToServer(groups, pabGroupDao.getGroups());
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return false;
		}
		
		// Stores the groups locally and then publishes them through PabManager, which
		// PabGroupPickerActivity reads each time it resumes.
		private boolean saveGroupData(){
			try {
				pabGroupDao.saveGroups(groups);
				
                        PabManager.getInstance().setGroups(groups);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return false;
		}
		
		// Any exception is printed and swallowed; the caller goes on to the page loop either way.
		private boolean beforeSyncContact(){
			try {
				pabContactDao.beforeSync();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return false;
		}
		
		// Called from the finally block only after every page has been saved; its result is
		// ignored.
		private boolean afterSyncContact(){
			try {
				pabContactDao.afterSync();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return false;
		}
		// Stores the page in the shared pagePabContact field, where the loop then reads its counts
		// and contacts.
		private boolean fetchServerPageContacts(int page, int pageSize){
			try {
				pagePabContact = pabFacade.getPageContact(page, pageSize);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return false;
		}
		
		// A page with no contact list counts as a save failure.
		private boolean savePageContacts(){
			try {
				if(pagePabContact == null || pagePabContact.getContacts() == null){
					return false;
				}else{
					pabContactDao.syncContacts(pagePabContact.getContacts());
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return false;
		}
	};
	
	/**
	 * Besides the notification, this builds the DAOs and facade that syncRunnable uses, so it must
	 * run before any sync starts. The notification uses a custom layout whose progress bar starts
	 * at 0 of 100.
	 */
	private void createNotification(){
		pabGroupDao = new PabGroupDao(getApplication());
		pabContactDao = new PabContactDao(getApplication());
		pabFacade = new PabFacadeImpl();
		
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		notification = new Notification(R.drawable.app_icon
                , getText(R.string.download_pab_info)
                , System.currentTimeMillis());
		notification.contentView = new RemoteViews(getPackageName(), R.layout.sync_notify);
		notification.contentView.setProgressBar(R.id.progress, 100, 0, false);
		
		// The intent carries no component or action, and is immutable so no one can fill them in.
		Intent intent = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		notification.contentIntent = contentIntent;
	}
	
	 /**
	  * Each call updates the text and bar in the shared RemoteViews and posts the notification
	  * again under the id TASK_REFRESH_PAB, replacing the previous one.
	  */
	 private void progressUpdate(String message, int max, int progress) {
		 notification.contentView.setTextViewText(R.id.message, message);
		 notification.contentView.setProgressBar(R.id.progress, max, progress, false);
		 
		 showNotification();
	 }
	 
	 /**
	  * Setting the flag and then XOR-ing it always leaves FLAG_AUTO_CANCEL cleared, whatever its
	  * prior state, so a tap cannot dismiss the notification while a sync runs.
	  */
	 private void refreshStarted() {
		 notification.flags |= Notification.FLAG_AUTO_CANCEL;
		 notification.flags ^= Notification.FLAG_AUTO_CANCEL;
	 }

	 /**
	  * Turns auto-cancel back on and posts once more, so a tap dismisses the final status.
	  */
	 private void refreshCompleted() {
		 notification.flags |= Notification.FLAG_AUTO_CANCEL;
		 showNotification();
	 }

	 private void showNotification() {
		 notificationManager.notify(Constant.TASK_REFRESH_PAB, notification);
	 }
	 
	 private void initProgress(){
			progressDialog = new ProgressDialog(this);
			// Releasing the back key hides the dialog; returning false still lets the dialog
			// handle the key itself.
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
						hideProgress();
					}
					return false;
				}
			});
	 }
	 
	 private void showProgress(String message){
		 progressDialog.setMessage(message);
		 progressDialog.show();
	 }
	 
	 private void hideProgress(){
		 // Checked first because onDestroy and the key listener can call this when the dialog is
		 // not showing.
		 if(progressDialog.isShowing()){
			 progressDialog.dismiss();
		 }
	 }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pab_main);
		
		// initProgress must run first because the device backup task is handed progressDialog.
		initProgress();
		createNotification();
		hiboxRefreshServiceIntent = new Intent(this, HiboxRefreshService.class);
		// Bound with BIND_AUTO_CREATE; doSync checks this connection before syncing, and onDestroy
		// unbinds only once the connection holds the service.
		bindService(hiboxRefreshServiceIntent, hiboxRefreshServiceConnection, Context.BIND_AUTO_CREATE);
		
		refreshTimeTv = (TextView) findViewById(R.id.main_refresh_time);
		refreshTime();
		
		TabWidget tabWidget = getTabWidget();
		generateGroupTab();
		generateContactTab();
		
		//set background
		View view = tabWidget.getChildTabViewAt(0);
		view.setBackgroundResource(R.drawable.pab_left_group);
		
		view = tabWidget.getChildTabViewAt(1);
		view.setBackgroundResource(R.drawable.pab_right_contact);
	}
	
	private void generateGroupTab(){
		TabHost tabHost = getTabHost();
		TabHost.TabSpec groupTabSpec = tabHost.newTabSpec(getString(R.string.group));
		
		groupTabSpec.setContent(new Intent(this, PabMainGroupActivity.class));
		groupTabSpec.setIndicator(getTabTitleLayout(View.GONE, R.string.group));
		tabHost.addTab(groupTabSpec);
	}
	
	private void generateContactTab(){
		TabHost tabHost = getTabHost();
		TabHost.TabSpec contactTabSpec = tabHost.newTabSpec(getString(R.string.all_contact));
		
		contactTabSpec.setContent(new Intent(this, PabMainContactActivity.class));
		contactTabSpec.setIndicator(getTabTitleLayout(View.GONE, R.string.all_contact));
		tabHost.addTab(contactTabSpec);
	}
	
	private LinearLayout getTabTitleLayout(int visibility, int titleId){
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout tabTitleLayout = (LinearLayout)layoutInflater.inflate(R.layout.tab_title_view, null);
		ImageView imageView = (ImageView)tabTitleLayout.findViewById(R.id.image);
		
		imageView.setVisibility(visibility);
		
		TextView titleTv = (TextView) tabTitleLayout.findViewById(R.id.title);
		titleTv.setText(titleId);
		
		return tabTitleLayout;
	}
	
	public void goBack(View view){
		finish();
	}
	
	public void add(View view){
		// Tab 0 is the group tab, so the button creates a group there and a contact on the other
		// tab; the layout ids serve as request codes.
		if(getTabHost().getCurrentTab() == 0){
			Intent i = new Intent(this, PabGroupEditActivity.class);
			i.putExtra("mode", Constant.FUNCTION_ADD);
			startActivityForResult(i, R.layout.activity_pab_group_edit);
		}else{
			Intent i = new Intent(this, PabContactEditActivity.class);
			i.putExtra("mode", Constant.FUNCTION_ADD);
			startActivityForResult(i, R.layout.activity_pab_contact_edit);
		}
	}
	
	public void doSync(View view){
		//检测是否在线，不在线给用户提示
		if(!Utility.isRefreshServiceActive(hiboxRefreshServiceConnection)){
			return;
		}
		
		//如果正在同步
		if(Constant.isRefreshingPAB()){
			Utility.showMessage(getApplication(), getString(R.string.still_sync));
		}else{
			// Every sync runs the same Runnable instance on a new thread. The flag is set here too,
			// so a second tap made before the thread runs finds it.
			Constant.setRefreshingPAB(true);
			new Thread(syncRunnable).start();
		}
	}
	
	public void doSyncDeviceContact(View view){
		//选择备份源
		new AlertDialog.Builder(this)
        .setTitle(R.string.choose_contact_backup_type)
        .setIcon(android.R.drawable.ic_dialog_info)
        .setSingleChoiceItems(new String[]{getString(R.string.contact_backup_from_device), getString(R.string.contact_backup_from_hibox)}, backupSource == 0 ? 0 : 1, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which ) {
				// Any choice other than the first maps to 1, the hibox source; the value persists
				// and is preselected the next time the dialog opens.
				backupSource = (which == 0 ? 0 : 1);
			}
		})
        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which ) {
				//执行
				if(null != deviceContactSyncAsyncTask){
					deviceContactSyncAsyncTask.cancel(true);
				}
				deviceContactSyncAsyncTask = new DeviceContactSyncAsyncTask(
						getApplicationContext(),
						progressDialog,
						messageHandler
						, backupSource
						);
				deviceContactSyncAsyncTask.execute();
			}
		})
        .setNegativeButton(R.string.cancel, null)
        .show();
	}
	
	
	
	private Date getDefaultPabRefreshTimeSetting(){
		SharedPreferences preferences = getSharedPreferences(Constant.PAB_PREFERENCE, Context.MODE_PRIVATE);
		// -1 marks that no time was saved; any value of 0 or less returns null, which refreshTime
		// shows as not yet refreshed.
		long time = preferences.getLong(Constant.PAB_REFRESH_TIME, -1);

		if(time <=0)
			return null;
		
		return new Date(time);
	}
	
	private void saveDefaultPabRefreshTimeSetting(){
		SharedPreferences preferences = getSharedPreferences(Constant.PAB_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Stores the current time in milliseconds; commit writes synchronously on the calling
		// thread.
		editor.putLong(Constant.PAB_REFRESH_TIME, new Date().getTime());
		editor.commit();
	}
	
	private void refreshTime(){
		refreshTimeTv.setText(getString(R.string.main_refresh_time, getDefaultPabRefreshTimeSetting() == null ?
				getString(R.string.main_not_yet_refresh) : 
					Constant.REFRESH_DATE_FORMAT.format(getDefaultPabRefreshTimeSetting())));
	}
	
	@Override
	protected void onDestroy() {
		if(hiboxRefreshServiceConnection.getHiboxRefreshService() != null){
			unbindService(hiboxRefreshServiceConnection);
			hiboxRefreshServiceConnection.destory();
		}
		
		hideProgress();
		super.onDestroy();
	}
	
	private void handleAfterSync(){
		refreshTime();
		hideProgress();
	}
	
	//刷新界面上的同步时间，需要时先保存当前时间
	private void handleAfterSync(boolean isSaveRefreshTime){
		if(isSaveRefreshTime){
			saveDefaultPabRefreshTimeSetting();
		}
		refreshTime();
	}
	
	@Override
	public void responseFromService(int action, int callbackType, int fromLocalId,
			Intent intent) {
		// Only action 1 is forwarded: callbackType and fromLocalId go through Utility.buildMessage
		// and are posted to messageHandler, which moves the callback onto the UI thread.
		if(action == 1){
			messageHandler.sendMessage(Utility.buildMessage(callbackType, new int[]{fromLocalId, 0}));
		}
	}
	
	private Handler messageHandler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// After a device backup reports arg1 1, the contact tab is reloaded by switching
				// away and back, but only when it is the tab showing.
				case Constant.TASK_SYNC_MOBILE_PAB:
					if(msg.arg1 == 1){
						TabHost tabHost = getTabHost();
						if(tabHost.getCurrentTab() == 1){
							tabHost.setCurrentTab(0);
							tabHost.setCurrentTab(1);
						}
					}
					break;
					
				case Constant.TASK_REFRESH_PAB:
					// arg1 is 1 only for a successful server sync and 2 otherwise. Switching to
					// the other tab and back makes the shown tab's activity resume and reload; on
					// failure nothing is refreshed and the stored time is kept.
					if(msg.arg1 == 1){
						handleAfterSync(true);
						TabHost tabHost = getTabHost();
						if(tabHost.getCurrentTab() == 1){
							tabHost.setCurrentTab(0);
							tabHost.setCurrentTab(1);
						}else{
							tabHost.setCurrentTab(1);
							tabHost.setCurrentTab(0);
						}
					}
					break;
			}
			
			super.handleMessage(msg);
		}
	};

	@Override
	public void notifyNetworkState(int state, int vpn_state, int logon_state) {}
}
