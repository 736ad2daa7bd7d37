/*
 * Shows the mail envelopes of the folder held by the shared MailManager. It lists cached envelopes
 * from the local DAO first, then fetches pages, or search batches, from the server on a background
 * thread. The thread posts its result to syncViewUpdateHandler, which runs on the main thread,
 * merges the result into MailManager and repaints the adapter. The data mode stored in MailManager
 * decides whether normal or search results are in effect. Manual sync goes through the bound
 * refresh service, and deletes go through an async task; both report to messageHandler, which
 * updates the list on the main thread.
 */
package com.tortalia.hibox.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tortalia.hibox.R;
import com.tortalia.hibox.adapter.EnvelopeListAdapter;
import com.tortalia.hibox.async.MailDeleteAsyncTask;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.dao.AccountDao;
import com.tortalia.hibox.dao.LocalEnvelopeDao;
import com.tortalia.hibox.dao.LocalFolderDao;
import com.tortalia.hibox.service.HiboxRefreshService;
import com.tortalia.hibox.service.ServiceObserver;
import com.tortalia.hibox.service.connection.HiboxRefreshServiceConnection;
import com.tortalia.hibox.sync.AndroidSyncManager;
import com.tortalia.hibox.sync.ServerToClientTask;
import com.tortalia.hibox.util.Utility;
import com.tortalia.mail.facade.FolderFacade;
import com.tortalia.mail.facade.MessageFacade;
import com.tortalia.mail.facade.impl.FolderFacadeImpl;
import com.tortalia.mail.facade.impl.MessageFacadeImpl;
import com.tortalia.manager.MailAccountManager;
import com.tortalia.manager.MailManager;
import com.tortalia.model.LocalEnvelope;
import com.tortalia.model.LocalFolder;
import com.tortalia.model.MailAccount;
import com.tortalia.util.ValidationUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.MessagingException;

/**
 * Also acts as the list's item-click listener and as the ServiceObserver that the refresh-service
 * connection calls back.
 */
public class EnvelopeActivity extends AppCompatActivity
		implements AdapterView.OnItemClickListener, ServiceObserver
{
	private static final String TAG = "EnvelopeActivity";
	/**
	 * Shared singleton holding the current folder, envelope lists and data mode. It is nulled in
	 * onDestroy, so both handlers return early on messages that arrive after that.
	 */
	private MailManager mailManager;
	private LocalEnvelopeDao localEnvelopeDao;
	private MessageFacade messageFacade;
	private FolderFacade folderFacade;
	private MailDeleteAsyncTask mailDeleteAsyncTask;

	private EnvelopeListAdapter envelopeListAdapter;
	private ListView envelopeListView;

	private TextView refreshTimeTv;
	private TextView folderNameTv;
	private ProgressDialog progressDialog;

	private boolean isInEdit;
	private Button activityModeBtn;
	private Button backBtn;
	private Button refreshBtn;
	private Button newMailBtn;
	private Button deleteMailBtn;

	private String folderName;
	private EditText searchWordEt;
	/**
	 * Smallest server UID seen across all loaded pages, with -1 meaning none yet. It is stored per
	 * folder in the sync task and passed to the service by doSync.
	 */
	private long minUid = -1L;

	/**
	 * pageSize is the size of the first page; morePageSize is the size of each scroll-triggered
	 * page and of each search batch.
	 */
	private int pageSize = 10;
	private int morePageSize = 10;

	/**
	 * Only the most recent loader thread is kept here; starting a new one interrupts the previous
	 * one through stopThread.
	 */
	private Thread loadThread;
	/**
	 * Kind of the loader that is currently wanted, either load-more or search. A finishing thread
	 * posts its Message only when its what equals this value, so a stale result of the other kind
	 * is dropped.
	 */
	private int focusThreadId = -1;

	private MailAccount account;

	/**
	 * Guard so a scroll triggers at most one pending load. It is cleared by the handler, by
	 * cancelling the progress dialog and by the offline early returns.
	 */
	private boolean isLoadingMore = false;
	/**
	 * Set once a search batch comes back null or empty, which stops further scroll-triggered
	 * search loads. doSearch resets it.
	 */
	private boolean isFinishSearch = false;

	/**
	 * Built with this activity, which implements ServiceObserver; service replies arrive in
	 * responseFromService.
	 */
	private HiboxRefreshServiceConnection hiboxRefreshServiceConnection = new HiboxRefreshServiceConnection(this);
	
	private Intent hiboxRefreshServiceIntent;

	/**
	 * Request parameters copied into fields so the worker thread and the handler read the same
	 * values. A tmpStartIdx of 1 makes the handler replace the list instead of appending to it.
	 */
	private String tmpSearchWord;
	private int tmpStartIdx;
	private int tmpPageSize;
	List<LocalEnvelope> tmpLocalEnvelopes = null;

	// ////////////////////////////////////////////////////////////////////////////////////
	// life cycle method
	// ////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// initView must run before initData, because initData writes folderNameTv and repaints the
		// adapter. initSync runs last, because refreshTime writes refreshTimeTv.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_envelope);

		mailManager = MailManager.getInstance();

		// init view and all button listener
		this.initView();

		// init data
		this.initData();
		
		// for service
		this.initSync();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request code 2 is the one used when opening MessageActivity from onItemClick; the list
		// is repainted only when that screen returns RESULT_OK.
		if (requestCode == 2)
		{
			if (resultCode == RESULT_OK)
			{
				envelopeListAdapter.repaint();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void initProgress()
	{
		this.progressDialog = new ProgressDialog(this);
		// Releasing Back on the dialog cancels the running loader, clears the load guard and
		// closes the dialog. Returning false leaves the key event unconsumed.
		this.progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
				{
					stopThread();
					isLoadingMore = false;
					hideProgress();
				}
				return false;
			}
		});
	}

	private void showProgress(String msg)
	{
		// After onDestroy the dialog is null, so late calls do nothing. Hiding first lets the same
		// dialog be reused with a new message.
		if (progressDialog == null)
		{
			return;
		}
		hideProgress();
		progressDialog.setMessage(msg);
		progressDialog.show();
	}

	private void hideProgress()
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
	}

	/**
	 * interrupt only sets the thread's flag. The worker's finally block checks isInterrupted and
	 * skips posting, so a cancelled load never reaches the handler. The loading-more footer is
	 * turned off here as well.
	 */
	private void stopThread()
	{
		if (loadThread != null && loadThread.isAlive())
		{
			this.envelopeListAdapter.setShowLoadingMore(false);
			try
			{
				loadThread.interrupt();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// In search mode Back is swallowed on key down so the activity is not finished;
			// onKeyUp then returns to the normal list instead.
			switch (mailManager.getDataMode())
			{
				// search mode
				case MailManager.SEARCH_MODE:
					return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			switch (mailManager.getDataMode())
			{
				// search mode
				case MailManager.SEARCH_MODE:
					gotoNormalList();
					return false;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onResume()
	{
		envelopeListAdapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	protected void onDestroy()
	{
		// The service is unbound only if the connection ever got a service instance.
		if (hiboxRefreshServiceConnection.getHiboxRefreshService() != null)
		{
			unbindService(hiboxRefreshServiceConnection);
			hiboxRefreshServiceConnection.destory();
		}

		// Nulling loadThread also makes a still-running worker skip recording failure and skip
		// posting, since both check loadThread != null.
		if (loadThread != null)
		{
			loadThread.interrupt();
			loadThread = null;
		}
		hideProgress();
		progressDialog = null;

		envelopeListAdapter.destory();
		
		folderFacade = null;
		messageFacade = null;
		mailDeleteAsyncTask = null;
		
		mailManager = null;
		
		super.onDestroy();
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// init method
	// ////////////////////////////////////////////////////////////////////////////////////
	private void initView()
	{
		// The dialog must exist before any load starts, since showProgress silently does nothing
		// while it is null.
		initProgress();

		// normal mode
		this.mailManager.setDataMode(MailManager.NORMAL_MODE);

		// Must be set before the adapter is built, because the adapter takes the edit flag at
		// construction.
		this.isInEdit = false;

		this.envelopeListView = (ListView) this.findViewById(R.id.envelope_list);
		this.envelopeListAdapter = new EnvelopeListAdapter(this.getApplication(), this.isInEdit);
		this.envelopeListView.setAdapter(this.envelopeListAdapter);
		this.envelopeListView.setOnItemClickListener(this);
		// Runs on every scroll-state change and loads more only when not editing, the last row is
		// visible and no load is pending. The guard is set before the work so repeated state
		// changes do not start a second load.
		this.envelopeListView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public synchronized void onScrollStateChanged(AbsListView view, int scrollState)
			{
				if (!isInEdit && view.getLastVisiblePosition() == view.getCount() - 1 && !isLoadingMore)
				{
					isLoadingMore = true;
					try
					{
						// Example: 10 rows with a total of 25 messages gives 9 < 25, so the next
						// morePageSize envelopes load starting at the adapter's data count. Once
						// the rows cover the total, the guard is released without loading.
						if (view.getCount() - 1 < mailManager.getTotalMessageCount())
						{
							if (mailManager.isInDataNormalMode())
							{
								loadEnvelope(envelopeListAdapter.getDataCount(), morePageSize, true, false);
							}
							else
							{
								// In search mode more batches are requested until one comes back
								// empty.
								if (!isFinishSearch)
								{
									loadSearchMessageList(tmpSearchWord, true);
								}
								else
								{
									isLoadingMore = false;
								}
							}
						}
						else
						{
							isLoadingMore = false;
						}
					}
					catch (MessagingException e)
					{
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
			}
		});

		this.folderNameTv = (TextView) this.findViewById(R.id.folder_name);
		this.folderNameTv.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				gotoNormalList();
			}
		});

		this.refreshTimeTv = (TextView) this.findViewById(R.id.main_refresh_time);
		// Placeholder text until initSync shows the real last sync time.
		this.refreshTimeTv.setText(getString(R.string.main_refresh_time, getString(R.string.main_not_yet_refresh)));

		this.searchWordEt = (EditText) this.findViewById(R.id.search_word);
		this.searchWordEt.clearFocus();

		this.activityModeBtn = (Button) this.findViewById(R.id.activity_mode_btn);
		this.backBtn = (Button) this.findViewById(R.id.back_btn);
		this.refreshBtn = (Button) this.findViewById(R.id.sync_refresh);
		this.newMailBtn = (Button) this.findViewById(R.id.new_mail);
		this.deleteMailBtn = (Button) this.findViewById(R.id.delete_mail_btn);
	}

	private void initData()
	{
		// DAOs and facades are created only once; the folder facade is built for the account
		// stored by AccountDao.
		if (this.localEnvelopeDao == null)
		{
			this.localEnvelopeDao = new LocalEnvelopeDao(this.getApplication());
		}
		if (this.folderFacade == null)
		{
			this.folderFacade = new FolderFacadeImpl(new AccountDao(this.getApplication()).getMailAccount());
		}
		if (this.messageFacade == null)
		{
			this.messageFacade = new MessageFacadeImpl();
		}

		// An intent extra byNotify equal to "Y" switches the current folder to the local inbox
		// before anything is loaded.
		String byNotify = this.getIntent().getStringExtra("byNotify");
		if (byNotify != null && byNotify.equals("Y"))
		{
			mailManager.setLocalFolder(new LocalFolderDao(this.getApplication()).getInboxLocalFolder());
		}

		this.initFolderName();
		this.folderNameTv.setText(folderName);

		// Online, only the first pageSize cached envelopes are shown because a server page
		// follows; offline, every cached envelope in the folder is shown.
		if (Utility.haveInternet(this.getApplication()))
		{
			this.mailManager.setLocalEnvelopes(this.localEnvelopeDao.getLocalEnvelopes(this.mailManager.getLocalFolder().getFullName(), pageSize));
		}
		else
		{
			this.mailManager.setLocalEnvelopes(this.localEnvelopeDao.getLocalEnvelopes(this.mailManager.getLocalFolder().getFullName()));
		}

		Log.d(TAG, "setLocalEnvelopes=" + mailManager.getSizeOfLocalEnvelopes());

		this.loadMoreCallBack();

		try
		{
			// The first server page starts at index 1, which later makes the handler replace the
			// list. The wait dialog appears only when nothing cached could be shown.
			this.loadEnvelope(1, this.pageSize, false, (mailManager.getSizeOfLocalEnvelopes() <= 0));
		}
		catch (MessagingException e)
		{
			e.printStackTrace();
		}
	}

	private void initFolderName()
	{
		// Only level-1 folders named INBOX, Drafts, Sent or Trash get a localized label; every
		// other folder shows its raw name.
		if (this.mailManager.getLocalFolder().getLevel() == 1)
		{
			if (this.mailManager.getLocalFolder().getName().equals("INBOX"))
			{
				this.folderName = getString(R.string.folder_name_inbox);
			}
			else if (this.mailManager.getLocalFolder().getName().equals("Drafts"))
			{
				this.folderName = getString(R.string.folder_name_drafts);
			}
			else if (this.mailManager.getLocalFolder().getName().equals("Sent"))
			{
				this.folderName = getString(R.string.folder_name_sent);
			}
			else if (this.mailManager.getLocalFolder().getName().equals("Trash"))
			{
				this.folderName = getString(R.string.folder_name_trash);
			}
			else
			{
				this.folderName = this.mailManager.getLocalFolder().getName();
			}
		}
		else
		{
			this.folderName = this.mailManager.getLocalFolder().getName();
		}
	}
	
	private void initSync(){
		
		hiboxRefreshServiceIntent = new Intent(this, HiboxRefreshService.class);	
		
		// BIND_AUTO_CREATE starts the refresh service if needed; the binding is released in
		// onDestroy.
		this.bindService(hiboxRefreshServiceIntent,
				this.hiboxRefreshServiceConnection, 
				Context.BIND_AUTO_CREATE);		
		
		refreshTime();
	}

	private void checkServerFolder() throws MessagingException
	{
		// The server folder is fetched only when MailManager reports none. Its message and unread
		// counts are then copied into the local folder. This runs on the loader threads, not the
		// main thread.
		if (!MailManager.isFolderExist())
		{
			Folder folder = this.folderFacade.getFolderByFullName(this.mailManager.getLocalFolder().getFullName());
			this.mailManager.setFolder(folder);

			LocalFolder localFolder = this.mailManager.getLocalFolder();
			localFolder.setMessageCount(folder.getMessageCount());
			localFolder.setUnreadMessageCount(folder.getUnreadMessageCount());
		}
	}

	private void loadEnvelope(int startIdx, int pageSize, boolean isLoadingMore, boolean isFirst) throws MessagingException
	{
		// Offline the call returns quietly and only releases the scroll guard, so the cached list
		// stays as it is.
		if (!Utility.haveInternet(getApplication()))
		{
			this.isLoadingMore = false;
			return;
		}

		this.tmpStartIdx = startIdx;
		this.tmpPageSize = pageSize;

		if (isFirst)
		{
			showProgress(getString(R.string.process_wait_load));
		}

		// load more thread
		this.focusThreadId = Constant.THREAD_PROCESS_LOADMORE;
		// focusThreadId is set before the old thread is stopped, so an older thread of the other
		// kind that is still finishing will not post.
		this.stopThread();

		if (isLoadingMore)
		{
			this.envelopeListAdapter.setShowLoadingMore(true);
		}

		this.loadThread = new Thread()
		{
			@Override
			public void run()
			{	
				StringBuilder threadLog = new StringBuilder();				
				// The Message's what is LOADMORE; the finally block compares it with focusThreadId
				// before sending.
				Message msg = syncViewUpdateHandler.obtainMessage(Constant.THREAD_PROCESS_LOADMORE);
				
				try
				{
					Date beginDate = new Date();
					
					// if login account info loss
					if(MailAccountManager.getAccount() == null){
						MailAccountManager.getInstance((new AccountDao(getApplication())).getMailAccount());											
					}
						
					checkServerFolder();
					
					Date afterCheckDate = new Date();
					
					threadLog.append("\r\n checkServerFolder info cost:" + (afterCheckDate.getTime() - beginDate.getTime()));
					
					List<LocalEnvelope> envelopes = messageFacade.getEnvelopes(
							threadLog,
							mailManager.getFolder(),
							tmpStartIdx,
							tmpPageSize);
					msg.obj = envelopes;
					
					Date afterLoadMsgsDate = new Date();

					threadLog.append("\r\n load messages from server total cost:" + (afterLoadMsgsDate.getTime() - afterCheckDate.getTime()));
					
					// Finds the smallest UID across the page. Example: starting from -1 with UIDs
					// 120, 125, 118 gives 120, then 120, then 118. Because minUid is not reset
					// between pages, it keeps the lowest UID ever seen.
					if (envelopes != null && envelopes.size() > 0)
					{
						for (LocalEnvelope localEnvelope : envelopes)
						{
							if (minUid == -1)
							{
								minUid = localEnvelope.getUid();
							}
							else
							{
								if (minUid > localEnvelope.getUid())
								{
									minUid = localEnvelope.getUid();
								}
							}
						}

						// save min uid
						AndroidSyncManager.getInstance(getApplication())
							.getServerToClientTask()
							.setMinUid(mailManager.getLocalFolder().getFullName(), minUid);
						
						Date afterAddToManagerDate = new Date();
						
						threadLog.append("\r\n after assign " + envelopes.size() + " messages to mailManager cost:" + (afterAddToManagerDate.getTime() - afterLoadMsgsDate.getTime()));
					}
					else {
						// An empty page is still reported as a success; the handler clears the
						// list only when it was the first page.
						threadLog.append("\r\n can't find any message from server:tmpStartIdx=" +tmpStartIdx);
					}

					// success
					msg.arg1 = Constant.THREAD_RESULT_SUCCESS;
					
				}
				catch (MessagingException  e)
				{
					// A failure is recorded only while the activity still holds a loader; after
					// onDestroy nulls it, nothing is reported.
					if (loadThread != null)
					{					
						threadLog.append("\r\n MessagingException=" + e);
						e.printStackTrace();

						// fail
						msg.arg1 = Constant.THREAD_RESULT_FAIL;
					}
				}
				catch (Exception e)
				{
					if (loadThread != null)
					{						
						threadLog.append("\r\n Exception=" + e);
						e.printStackTrace();

						// fail
						msg.arg1 = Constant.THREAD_RESULT_FAIL;
					}
				}
				finally
				{
					// A timing log is written to a timestamped file on every load, whether it
					// succeeded or failed.
					Utility.writeLogToFile(
							threadLog, 
							"log-" +
									new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date()) +
									".txt");

					// The result is posted only if the activity still holds a loader, this thread
					// was not interrupted and load-more is still the wanted kind. Otherwise it is
					// only logged.
					if (loadThread != null && !isInterrupted() && focusThreadId == msg.what)
					{
						Log.d(TAG, "syncViewUpdateHandler.sendMessage(msg)");
						syncViewUpdateHandler.sendMessage(msg);
					}
					else
					{
						Log.d(TAG, "loadEnvelope???=" + isInterrupted() + ":" + focusThreadId + ":" + msg.what);
					}
				}
			}
		};
		this.loadThread.setPriority(Thread.MAX_PRIORITY);
		this.loadThread.start();
	}

	private void loadMoreCallBack()
	{
		if (this.mailManager.isInDataNormalMode())
		{
			Log.d(TAG, "loadMoreCallBack.isInDataNormalMode");
			this.envelopeListAdapter.repaint();
		}
		else
		{
			Log.d(TAG, "loadMoreCallBack.isNotInDataNormalMode");
		}
	}

	private void loadSearchMessageList(String searchWord, boolean isLoadingMore)
	{
		if (!Utility.haveInternet(getApplication()))
		{
			Utility.showMessage(getApplication(), R.string.no_network_service);
			this.isLoadingMore = false;
			return;
		}

		// The word is kept so scroll-triggered search pages reuse it.
		this.tmpSearchWord = searchWord;

		// Unlike loadEnvelope, a search always shows the wait dialog, including for
		// scroll-triggered batches.
		showProgress(getString(R.string.process_wait_search));

		// search thread
		this.focusThreadId = Constant.THREAD_PROCESS_SEARCH;
		this.stopThread();

		if (isLoadingMore)
		{
			this.envelopeListAdapter.setShowLoadingMore(true);
		}

		this.loadThread = new Thread()
		{
			@Override
			public void run()
			{
				Message msg = syncViewUpdateHandler.obtainMessage(Constant.THREAD_PROCESS_SEARCH);
				
				try
				{
					checkServerFolder();
					// Each batch starts at the number of search results held so far and asks for
					// morePageSize more. Example: 20 results held gives offset 20 and size 10.
					List<LocalEnvelope> envelopes = messageFacade.searchEnvelopes(
							mailManager.getFolder(),
							tmpSearchWord,
							mailManager.getSizeOfSearchLocalEnvelopes(),
							morePageSize);
					msg.obj = envelopes;

					// A null or empty batch marks the search finished, so scrolling stops
					// requesting more.
					if (envelopes == null || envelopes.size() <= 0)
					{
						isFinishSearch = true;
					}

					// success
					msg.arg1 = Constant.THREAD_RESULT_SUCCESS;
				}
				catch (MessagingException e)
				{
					e.printStackTrace();
					// fail
					msg.arg1 = Constant.THREAD_RESULT_FAIL;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// fail
					msg.arg1 = Constant.THREAD_RESULT_FAIL;
				}
				finally
				{
					// Posting uses the same staleness check as loadEnvelope, with search as the
					// wanted kind.
					if (loadThread != null && !isInterrupted() && focusThreadId == msg.what)
					{
						hideProgress();
						syncViewUpdateHandler.sendMessage(msg);
					}
				}
			}
		};
		this.loadThread.setPriority(Thread.MAX_PRIORITY);
		this.loadThread.start();
	}

	private void searchCallBack()
	{
		// search mode
		this.mailManager.setDataMode(MailManager.SEARCH_MODE);
		this.envelopeListAdapter.repaint();
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// load more view method
	// ////////////////////////////////////////////////////////////////////////////////////
	private Handler syncViewUpdateHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{						
			if(mailManager == null){
				return;
			}
			
			switch (msg.what)
			{
				// load more
				case Constant.THREAD_PROCESS_LOADMORE:
					
					Log.d(TAG, "syncViewUpdateHandler.THREAD_PROCESS_LOADMORE");
					hideProgress();
					
					envelopeListAdapter.setShowLoadingMore(false);
					
					isLoadingMore = false;

					// Any arg1 other than success or fail, for example when the activity was
					// already torn down, only resets the loading state shown above.
					switch (msg.arg1)
					{
						// success
						case Constant.THREAD_RESULT_SUCCESS:

							tmpLocalEnvelopes = (List<LocalEnvelope>) msg.obj;
							if (tmpLocalEnvelopes != null && tmpLocalEnvelopes.size() > 0)
							{
								// The first page replaces the envelopes and later pages are
								// appended. An empty first page clears the list, while an empty
								// later page leaves it as it is.
								if (tmpStartIdx == 1)
								{
									mailManager.setLocalEnvelopes(tmpLocalEnvelopes);
								}
								else
								{
									mailManager.addLocalEnvelopes(tmpLocalEnvelopes);
								}
							}
							else
							{
								if (tmpStartIdx == 1)
								{
									mailManager.setLocalEnvelopes(new ArrayList<LocalEnvelope>());
								}
							}
														
							Log.d(TAG, "syncViewUpdateHandler.THREAD_PROCESS_LOADMORE.THREAD_RESULT_SUCCESS");
							
							loadMoreCallBack();
							break;

						// fail
						case Constant.THREAD_RESULT_FAIL:
							
							Log.d(TAG, "syncViewUpdateHandler.THREAD_PROCESS_LOADMORE.THREAD_RESULT_FAIL");
							
							Utility.showMessage(getApplication(), R.string.load_fail);
							break;
					}

					break;

				// search
				case Constant.THREAD_PROCESS_SEARCH:

					envelopeListAdapter.setShowLoadingMore(false);
					isLoadingMore = false;

					switch (msg.arg1)
					{
						case Constant.THREAD_RESULT_SUCCESS:
							tmpLocalEnvelopes = (List<LocalEnvelope>) msg.obj;
							// Each batch is appended to the search results, and the data mode is
							// then switched to search.
							mailManager.addSearchLocalEnvelopes(tmpLocalEnvelopes);
							searchCallBack();
							break;

						case Constant.THREAD_RESULT_FAIL:
							Utility.showMessage(getApplication(), R.string.search_fail);
							break;
					}

					break;
			}
			super.handleMessage(msg);
		}
	};

	// ////////////////////////////////////////////////////////////////////////////////////
	// edit button method
	// ////////////////////////////////////////////////////////////////////////////////////
	public void goBack(View view)
	{
		// Back in search mode returns to the normal list; in normal mode it closes the activity.
		if (!this.mailManager.isInDataNormalMode())
		{
			gotoNormalList();
		}
		else
		{
			this.finish();
		}
	}

	/**
	 * Does nothing when the refresh service is not active. The dialog stays up until
	 * messageHandler receives the service's refresh result through responseFromService.
	 */
	public synchronized void doSync(View view){
		
		// return when refresh service is not active
		if (!Utility.isRefreshServiceActive(hiboxRefreshServiceConnection))
		{
			return;
		}
		
		showProgress(getString(R.string.process_wait_sync));
		
		// send refresh command to service
		hiboxRefreshServiceConnection.getHiboxRefreshService().refreshMail(
				ServerToClientTask.MODE_CUSTOM_FOLDER,
				mailManager.getLocalFolder().getFullName(),
				minUid);
		
	}
	
	public void changeActivityMode(View view)
	{
		// In edit mode back, refresh, the refresh time and new mail are hidden, the delete button
		// is shown and search input is disabled. The scroll listener also stops loading while
		// editing.
		this.isInEdit = !this.isInEdit;

		this.backBtn.setVisibility(this.isInEdit ? View.GONE : View.VISIBLE);
		this.activityModeBtn.setText(this.isInEdit ? R.string.complete : R.string.edit);
		this.searchWordEt.setEnabled(!this.isInEdit);
		this.refreshBtn.setVisibility(this.isInEdit ? View.GONE : View.VISIBLE);
		this.refreshTimeTv.setVisibility(this.isInEdit ? View.GONE : View.VISIBLE);
		this.newMailBtn.setVisibility(this.isInEdit ? View.GONE : View.VISIBLE);
		this.deleteMailBtn.setVisibility(this.isInEdit ? View.VISIBLE : View.GONE);
		this.envelopeListAdapter.setInEdit(this.isInEdit);
	}

	public void callNewMail(View view)
	{
		Intent intent = new Intent(this, MailAddActivity.class);
		startActivity(intent);
	}

	/**
	 * Envelopes handed to the delete task; messageHandler removes them from MailManager once the
	 * task reports success.
	 */
	private List<LocalEnvelope> deleteTargets;
	private Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			if(mailManager == null){
				return;
			}
			
			switch (msg.what)
			{
				// sync finished
				case Constant.TASK_REFRESH_MAIL:
					// The list and refresh time are updated only on a successful sync. On failure
					// a progress dialog still up is closed and the failure shown.
					if(msg.arg1 == Constant.THREAD_RESULT_SUCCESS){										
						handleAfterSync();
					}else if(progressDialog != null && progressDialog.isShowing()){
						hideProgress();
						Utility.showMessage(getApplication(), R.string.load_fail);
					}
					break;
					
				// mails deleted
				case Constant.TASK_DELETE_MAIL:

					// On success each deleted envelope is removed from MailManager and the delete
					// button's count is refreshed; on failure nothing changes.
					if (msg.arg1 == Constant.THREAD_RESULT_SUCCESS)
					{
						for (LocalEnvelope localEnvelope : deleteTargets)
						{
							mailManager.removeLocalEnvelope(localEnvelope);
						}
						envelopeListAdapter.repaint();
						deleteMailBtn.setText(getResources().getString(R.string.delete_message_count, envelopeListAdapter.getDeleteCount()));
					}

					break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	public void doDeleteMessage(View view)
	{
		// Nothing happens unless at least one envelope is marked and the device is online.
		if (this.envelopeListAdapter.getDeleteCount() <= 0)
		{
			Utility.showMessage(getApplication(), R.string.delete_message_not_select);
			return;
		}

		if (!Utility.haveInternet(getApplication()))
		{
			Utility.showMessage(getApplication(), R.string.no_network_service);
			return;
		}

		this.deleteTargets = new ArrayList<LocalEnvelope>();

		// Marked envelopes are those whose flags contain DELETED, which onItemClick toggles while
		// in edit mode.
		for (int i = 0; i < envelopeListAdapter.getDataCount(); i++)
		{
			LocalEnvelope localEnvelope = envelopeListAdapter.getItem(i);
			if (localEnvelope.getFlags().contains(Flags.Flag.DELETED))
			{
				this.deleteTargets.add(localEnvelope);
			}
		}

		// A delete task that is still live is cancelled before the new one is created, so only the
		// latest selection is reported.
		if (this.mailDeleteAsyncTask != null && !this.mailDeleteAsyncTask.isCancelled())
		{
			this.mailDeleteAsyncTask.cancel(true);
		}
		this.mailDeleteAsyncTask = new MailDeleteAsyncTask(this.getApplication(), this.progressDialog, messageHandler, this.deleteTargets);
		this.mailDeleteAsyncTask.execute();
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// search view button
	// ////////////////////////////////////////////////////////////////////////////////////

	public void gotoNormalList()
	{
		// Returning to the normal list only flips the mode and repaints; the search results are
		// kept until the next doSearch.
		if (!this.mailManager.isInDataNormalMode())
		{
			// normal mode
			this.mailManager.setDataMode(MailManager.NORMAL_MODE);
			this.envelopeListAdapter.repaint();
		}
	}

	public void doSearch(View view)
	{	
		String searchWord = this.searchWordEt.getText().toString();

		// An empty search word is rejected with a message.
		if (ValidationUtility.isEmpty(searchWord))
		{
			Utility.showMessage(getApplication(), R.string.search_not_input);
			return;
		}

		// Resetting the finish flag and the result list makes the new search start at offset 0.
		this.isFinishSearch = false;

		this.mailManager.setSearchLocalEnvelopes(new ArrayList<LocalEnvelope>());

		this.loadSearchMessageList(searchWord, false);
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// click item view method
	// ////////////////////////////////////////////////////////////////////////////////////
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		LocalEnvelope localEnvelope = this.envelopeListAdapter.getItem(position);

		// A null item is ignored.
		if (localEnvelope == null)
		{
			return;
		}
		if (this.isInEdit)
		{
			// In edit mode a tap toggles the DELETED flag on the envelope itself, which marks it
			// for doDeleteMessage.
			if (localEnvelope.getFlags().contains(Flags.Flag.DELETED))
			{
				localEnvelope.getFlags().remove(Flags.Flag.DELETED);
			}
			else
			{
				localEnvelope.getFlags().add(Flags.Flag.DELETED);
			}
			this.envelopeListAdapter.repaint();
			this.deleteMailBtn.setText(getResources().getString(R.string.delete_message_count, envelopeListAdapter.getDeleteCount()));
		}
		else
		{
			Intent intent = new Intent(this, MessageActivity.class);
			intent.putExtra("folderName", folderName);
			// The tapped envelope is handed over through MailManager, and request code 2 triggers
			// the repaint in onActivityResult.
			mailManager.setFocusLocalEnvelope(localEnvelope);
			this.startActivityForResult(intent, 2);
		}
	}

	@Override
	public void responseFromService(int type, int actionType, int arg1, Intent data)
	{			
		// Only refresh-service replies are handled. actionType and arg1 are packed through
		// Utility.buildMessage and sent to messageHandler so the result is handled on its thread.
		switch(type){
			// message from service
			case Constant.SERVICE_HIBOX_REFRESH:
				this.messageHandler.sendMessage(
						Utility.buildMessage(actionType, new int[]{arg1, 0}));
				break;
		}	
	}
	
	@Override
	public void notifyNetworkState(int networkState, int result, int durationMinute) {
	}	

	// ////////////////////////////////////////////////////////////////////////////////////
	// util view method
	// ////////////////////////////////////////////////////////////////////////////////////
	private void refreshTime(){	
		
		// set the time
		refreshTimeTv.setText(
				getString(
						R.string.main_refresh_time, 
								AndroidSyncManager.getInstance(this.getApplication())
									.getServerToClientTask().getLastSyncTime() == null ? 
										getString(R.string.main_not_yet_refresh) : 
											Constant.REFRESH_DATE_FORMAT.format(
													AndroidSyncManager.getInstance(this.getApplication())
														.getServerToClientTask().getLastSyncTime())));
		
	}
	
	/**
	 * Replaces the list with the folder's envelopes kept by the sync task; if that is null the
	 * current list is left unchanged.
	 */
	private void refreshEnvelope(){
		
		// get last sync from manager
		List<LocalEnvelope> localEnvelopes =
				AndroidSyncManager.getInstance(this.getApplication())
					.getServerToClientTask().getFolderEnvelopes(this.mailManager.getLocalFolder().getFullName());
		
		if(localEnvelopes != null){		
			
			mailManager.setLocalEnvelopes(localEnvelopes);
			
			envelopeListAdapter.repaint();
		}
	}
	
	private void handleAfterSync(){
		
		// The list is refreshed first, then the last-sync time, and finally the wait dialog that
		// doSync opened is closed.
		refreshEnvelope();
			
		refreshTime();
		
		hideProgress();
	}

}
