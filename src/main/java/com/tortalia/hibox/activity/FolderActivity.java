package com.tortalia.hibox.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tortalia.hibox.R;
import com.tortalia.hibox.adapter.FolderListAdapter;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.dao.LocalFolderDao;
import com.tortalia.hibox.service.HiboxRefreshService;
import com.tortalia.hibox.service.ServiceObserver;
import com.tortalia.hibox.service.connection.HiboxRefreshServiceConnection;
import com.tortalia.hibox.sync.ServerToClientTask;
import com.tortalia.hibox.util.Utility;
import com.tortalia.manager.MailManager;
import com.tortalia.model.LocalFolder;

import java.util.List;

/**
 * Lists the mail folders below the root of the synced folder tree, then the local drafts row. A
 * folder opens EnvelopeActivity, the drafts row opens DraftActivity. The list is reloaded on resume
 * and whenever the refresh service reports a finished sync.
 */
public class FolderActivity extends AppCompatActivity implements AdapterView.OnItemClickListener, ServiceObserver {

	private static final String TAG = "FolderActivity";

	private ListView folderListView;
	private FolderListAdapter folderListAdapter;
	private LocalFolderDao localFolderDao;

	private HiboxRefreshServiceConnection hiboxRefreshServiceConnection = new HiboxRefreshServiceConnection(this);
	private Intent hiboxRefreshServiceIntent;

	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (isFinishing()) {
				return;
			}
			switch (msg.what) {
				// sync finished
				case Constant.TASK_REFRESH_MAIL:
					if (msg.arg1 == Constant.THREAD_RESULT_SUCCESS) {
						loadFolders();
					}
					break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_folder);

		localFolderDao = new LocalFolderDao(getApplication());

		folderListView = (ListView) findViewById(R.id.folder_list);
		folderListAdapter = new FolderListAdapter(getApplication());
		folderListView.setAdapter(folderListAdapter);
		folderListView.setOnItemClickListener(this);

		hiboxRefreshServiceIntent = new Intent(this, HiboxRefreshService.class);
		bindService(hiboxRefreshServiceIntent, hiboxRefreshServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Counts change while other screens are open (read, delete, drafts), so the tree is read
		// again each time.
		loadFolders();
	}

	@Override
	protected void onDestroy() {
		if (hiboxRefreshServiceConnection.getHiboxRefreshService() != null) {
			unbindService(hiboxRefreshServiceConnection);
			hiboxRefreshServiceConnection.destory();
		}
		super.onDestroy();
	}

	/**
	 * The sync task's tree is the freshest; before the first sync of this run the stored one is
	 * used. The root itself is not listed, only its descendants in pre-order.
	 */
	private void loadFolders() {
		LocalFolder rootFolder = ServerToClientTask.getRootFolder();
		if (rootFolder == null) {
			rootFolder = localFolderDao.getRootLocalFolder();
		}
		if (rootFolder != null) {
			List<LocalFolder> folders = rootFolder.toList();
			folders.remove(0);
			folderListAdapter.setFolderList(folders);
		}
		folderListAdapter.notifyDataSetChanged();
	}

	public void goBack(View view) {
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		LocalFolder folder = folderListAdapter.getItem(position);
		// The last row holds no folder: it is the local drafts.
		if (folder == null) {
			startActivity(new Intent(this, DraftActivity.class));
			return;
		}
		// EnvelopeActivity reads the folder from the shared manager.
		MailManager.getInstance().setLocalFolder(folder);
		startActivity(new Intent(this, EnvelopeActivity.class));
	}

	@Override
	public void responseFromService(int type, int actionType, int arg1, Intent data) {
		// Called from the sync thread; type 1 is the refresh service, action 2 a finished sync.
		if (type == Constant.SERVICE_HIBOX_REFRESH) {
			messageHandler.sendMessage(Utility.buildMessage(actionType, new int[]{arg1, 0}));
		}
	}

	@Override
	public void notifyNetworkState(int networkState, int result, int durationMinute) {
	}
}
