/*
 * Downloads the address-book groups and then every contact, page by page, from the server into
 * local storage. Progress is shown in a notification and the outcome goes to observers. start()
 * refuses while a refresh is flagged; otherwise it makes a fresh notification helper and a new
 * PabSyncThread. The thread fetches, merges and saves groups, then pages through contacts between
 * the store's beforeSync and afterSync calls, and any failed step ends the run with a message. Its
 * finally block always completes the notification, clears the flag and reports the result.
 */
package com.tortalia.hibox.sync;

import android.content.Context;
import android.util.Log;

import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.dao.PabContactDao;
import com.tortalia.hibox.dao.PabGroupDao;
import com.tortalia.hibox.notify.NotificationHelper;
import com.tortalia.manager.PabManager;
import com.tortalia.model.pab.Group;
import com.tortalia.model.pab.PagePabContact;
import com.tortalia.pab.facade.PabFacade;
import com.tortalia.pab.facade.impl.PabFacadeImpl;

import java.util.List;

public class PabSyncTask extends ServerTask {

	private Context context;
	private PabGroupDao pabGroupDao;
	private PabContactDao pabContactDao;
	/**
	 * Last page fetched, written by the fetch step and read by the save and progress steps.
	 */
	private PagePabContact pagePabContact;

	
	/**
	 * Filled by the group fetch, then read by the merge and save steps.
	 */
	private List<Group> groups;

	/**
	 * Contacts per request, also used to turn a page number into a progress count.
	 */
	private int pageSize = Constant.PAB_CONTACT_PAGE_SIZE;

	private PabSyncThread pabSyncThread;

	private NotificationHelper notificationHelper;

	private PabFacade pabFacade;

	public PabSyncTask(Context context) {
		this.context = context;
		this.pabGroupDao = new PabGroupDao(this.context);
		this.pabContactDao = new PabContactDao(this.context);
		this.pabFacade = new PabFacadeImpl();
		// Six hours, 21,600,000 ms.
		this.setInterval(6 * 60 * 60 * 1000);
		// Also keys the notification made in initNotification().
		setTaskId(11);
		this.pabSyncThread = new PabSyncThread();

		Log.d("XXX", "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");

	}

	/**
	 * Returns false and starts nothing while the refresh flag is still true. It is set here, so a
	 * second call made before the thread runs finds it, and cleared by run().
	 */
	public boolean start() {
		if (Constant.isRefreshingPAB()) {
			return false;
		}
		this.initNotification();
		this.pabSyncThread = new PabSyncThread();
		Constant.setRefreshingPAB(true);
		this.pabSyncThread.start();
		return true;
	}

	/**
	 * Disposes of the previous run's helper, so each run owns one notification under the task id.
	 */
	private void initNotification() {
		if (notificationHelper != null) {
			notificationHelper.destory();
		}
		notificationHelper = new NotificationHelper(context, getTaskId());
	}

	/**
	 * These helpers need initNotification() to have run first; before start() the helper is null.
	 */
	private void createNotification(String message, int maxProgress,
			int currentProgress) {
		notificationHelper.createNotification(message, maxProgress,
				currentProgress);
	}

	private void progressUpdate(String message, int maxProgress,
			int currentProgress) {
		notificationHelper.progressUpdate(message, maxProgress, currentProgress);
	}

	private void progressUpdate(int maxProgress, int currentProgress) {
		notificationHelper.progressUpdate(maxProgress, currentProgress);
	}

	class PabSyncThread extends Thread {

		/**
		 * Set only when the last contact page is saved; it decides afterSync and the reported
		 * result.
		 */
		private boolean success = false;

		@Override
		public synchronized void start() {
			super.start();
			PabSyncTask.this.notifyStartObservers();
		}

		/**
		 * Exceptions turn into false so run() can stop with a message; a null group list also
		 * gives false.
		 */
		private boolean fetchServerGroups() {
			try {
				groups = pabFacade.getAllGroup();
				pabFacade.mergeLocalIdToServer(groups, pabGroupDao.getGroups());
				return groups != null;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		private boolean mergeGroupData() {
			try {
				pabFacade.mergeLocalIdToServer(groups, pabGroupDao.getGroups());
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		private boolean saveGroupData() {
			try {
				pabGroupDao.saveGroups(groups);
				PabManager.getInstance().setGroups(groups);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		/**
		 * run() does not check this result; contacts are fetched either way.
		 */
		private boolean beforSyncContact() {
			try {
				pabContactDao.beforeSync();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		private boolean afterSyncContact() {
			try {
				pabContactDao.afterSync();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		/**
		 * True even when the server returns null; run() checks the field for null separately.
		 */
		private boolean fetchServerPageContacts(int page, int pageSize) {
			try {
				pagePabContact = pabFacade.getPageContact(page, pageSize);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		/**
		 * False when the page or its contact list is missing, which ends the loop.
		 */
		private boolean savePageContacts() {
			try {
				if (pagePabContact != null
						&& pagePabContact.getContacts() != null) {
					pabContactDao.syncContacts(pagePabContact.getContacts());
					return true;
				}
				return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		public void run() {
			// Already true from start(); only the finally block clears it.
			Constant.setRefreshingPAB(true);
			try {

				// The group phase uses a fixed 0 to 100 scale: 0, 60, 80.
				createNotification("Download group data", 100, 0);
				if (!fetchServerGroups()) {
					notificationHelper
							.messageUpdate("Download group data fail");
					return;
				}

				progressUpdate("Merege group data", 100, 60);
				if (!mergeGroupData()) {
					notificationHelper.messageUpdate("Merege group data fail");
					return;
				}

				progressUpdate("Save group data", 100, 80);

				if (!saveGroupData()) {
					notificationHelper.messageUpdate("Save group data fail");
					return;
				}

				// From here the scale switches to the server's total contact count.
				progressUpdate("Refresh contact", 100, 0);
				beforSyncContact();

				// Pages count from 1, which the progress formula relies on.
				int page = 1;

				// Fetch and store contacts page by page until the last page
				while (true) {
					// A failed fetch leaves the page read before in the field, so it ends the run too.
					if (!fetchServerPageContacts(page, pageSize) || pagePabContact == null) {
						notificationHelper
								.messageUpdate("Refresh contact data fail");
						break;
					}
					if (!savePageContacts()) {
						notificationHelper
								.messageUpdate("Save contact data fail");
						break;
					}

					// With pageSize 50, page 3 holding 20 contacts and a count of 120: (3 - 1) *
					// 50 + 20 = 120 of 120.
					progressUpdate("Refresh contact", pagePabContact
							.getCount(),
							((pagePabContact.getPage() - 1) * pageSize)
									+ pagePabContact.getContacts().size());

					// The only place success is set; otherwise the loop ends on a failed fetch or
					// save.
					if (pagePabContact.getPage() == pagePabContact
							.getPageCount()) {
						success = true;
						break;
					}
					page++;
				}

			} finally {

				// Only a complete run drops the contacts the server no longer has.
				if (success)
					this.afterSyncContact();

				// Early returns in the group phase also reach here, so the flag is cleared and
				// observers get false.
				notificationHelper.completed();
				Constant.setRefreshingPAB(false);
				notifyObservers(success);
			}
		}

	}

}
