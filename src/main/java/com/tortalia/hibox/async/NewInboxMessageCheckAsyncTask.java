/*
 * Polls the inbox in the background and saves new mail into the local DAOs. onPreExecute builds
 * the facades and DAOs and loads the last seen UIDNEXT from the "inbox" preferences. Each
 * logged-in pass compares that value with the server's. When the server's is higher, the pass
 * saves envelopes and bodies, sends the handler a TASK_CHECK_NEW_MESSAGE message and stores the
 * new UIDNEXT, then sleeps. Any exception in a pass is logged, adds a 10-minute pause when
 * offline, and the loop goes on. Because the loop ends only on cancellation, AsyncTask calls
 * onCancelled, not onPostExecute.
 */
package com.tortalia.hibox.async;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.dao.AccountDao;
import com.tortalia.hibox.dao.LocalEnvelopeDao;
import com.tortalia.hibox.dao.LocalMessageDao;
import com.tortalia.hibox.util.Utility;
import com.tortalia.mail.facade.FolderFacade;
import com.tortalia.mail.facade.MessageFacade;
import com.tortalia.mail.facade.impl.FolderFacadeImpl;
import com.tortalia.mail.facade.impl.MessageFacadeImpl;
import com.tortalia.model.LocalEnvelope;

import javax.mail.Folder;
import javax.mail.Message;

/**
 * Polls the inbox for new mail until cancelled.
 */
public class NewInboxMessageCheckAsyncTask extends AsyncTask<String, Integer, String> {
    private static final String TAG = "NewInboxMessageCheckAsyncTask";
    private Context context;
    private FolderFacade folderFacade;
    private MessageFacade messageFacade;
    private Handler messageHandler;
    private LocalEnvelopeDao localEnvelopeDao;
    private LocalMessageDao localMessageDao;
    /**
     * Server UIDNEXT from the last completed pass; it is 0 when nothing is stored, so the first
     * logged-in pass treats any positive server value as new mail.
     */
    private long uidNext;

    public NewInboxMessageCheckAsyncTask(Context context, Handler messageHandler) {
        this.context = context;
        this.messageHandler = messageHandler;
    }

    @Override
    protected String doInBackground(String... params) {
        while (!isCancelled()) {
            // A fresh log buffer is made for each pass. The finally block writes it to file only
            // for passes that reach the main try, because the logged-out wait continues before
            // that point.
            StringBuilder log = new StringBuilder();
            Utility.appendDebugLog(log, "called::" + Constant.isLogin());
            if (!Constant.isLogin()) {
                // not logged in yet, wait before checking again
                try {
                    // While logged out, wait 10 minutes. An interrupt just goes back to the loop's
                    // check.
                    Thread.sleep(Constant.WAIT_LOGIN_INTERVAL);
                    continue;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                }
            }
            Utility.appendDebugLog(log, "start");
            try {
                int inBoxNewMessageCount = folderFacade.getInboxNewMessageCount();
                long uidNextTmp = folderFacade.getInboxUIDNext();
                Utility.appendDebugLog(log, "count:uidNext=" + inBoxNewMessageCount + ":" + uidNextTmp);
                if (uidNext < uidNextTmp) {
                    Utility.appendDebugLog(log, "found new:" + uidNext + "~" + uidNextTmp);
                    // The in-memory and the stored value advance only after the fetch, so a failure
                    // below leaves both behind and a later pass fetches the mail again.
                    if (inBoxNewMessageCount > 0) {
                        Utility.appendDebugLog(log, "count:" + inBoxNewMessageCount);
                        Folder folder = folderFacade.getFolderByFullName("INBOX");
                        // At most 100 messages are fetched. For example, 250 new messages fetch
                        // 100, while the handler message still reports 250.
                        int count = inBoxNewMessageCount > 100 ? 100 : inBoxNewMessageCount;
                        for (Message message : messageFacade.getMessages(folder, 1, count, false)) {
                            LocalEnvelope localEnvelope = new LocalEnvelope(message, this.messageFacade);
                            localEnvelopeDao.saveLocalEnvelope(localEnvelope);
                            // The envelope is saved every time, but the body is converted and
                            // saved only when no local message exists yet for that folder and UID.
                            if (!localMessageDao.checkExist(localEnvelope.getFolderFullName(), localEnvelope.getUid())) {
                                localMessageDao.saveLocalMessage(this.messageFacade.convertServerMessageToLocalMessage(message, false));
                            }
                        }
                        // arg1 carries the server's new-message count and arg2 its current inbox
                        // unread count.
                        android.os.Message msg = messageHandler.obtainMessage(Constant.TASK_CHECK_NEW_MESSAGE, inBoxNewMessageCount, folderFacade.getInboxUnreadMessageCount());
                        messageHandler.sendMessage(msg);
                    }
                    // When UIDNEXT grew but the new count is 0, nothing is fetched, yet the stored
                    // UIDNEXT still advances.
                    SharedPreferences preferenceStore = context.getSharedPreferences("inbox", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = preferenceStore.edit();
                    edit.putLong("uidNext", uidNextTmp);
                    edit.commit();
                    uidNext = uidNextTmp;
                }
                // This sleep sits inside the try, so an interrupt here lands in the catch below
                // and triggers the connectivity check.
                Thread.sleep(Constant.CHECK_NEW_MAIL_INTERVAL);
            } catch (Exception e) {
                Utility.appendDebugLog(log, e.getMessage());
                e.printStackTrace();
                boolean haveInternet = Utility.haveInternet(context);
                // With no connection the loop waits another 600,000 ms (10 minutes); with one, it
                // starts the next pass at once.
                if (!haveInternet) {
                    try {
                        Thread.sleep(10 * 60 * 1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            } finally {
                Utility.writeDebugMessageToFile(log.toString(), "NewInboxMessageCheckAsyncTask");
            }
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, which relies on these fields and uidNext
        // being set here.
        folderFacade = new FolderFacadeImpl(new AccountDao(context).getMailAccount());
        messageFacade = new MessageFacadeImpl();
        localEnvelopeDao = new LocalEnvelopeDao(context);
        localMessageDao = new LocalMessageDao(context);
        SharedPreferences preferenceStore = context.getSharedPreferences("inbox", Context.MODE_PRIVATE);
        uidNext = preferenceStore.getLong("uidNext", 0L);
        super.onPreExecute();
    }

    @Override
    protected void onProgressUpdate(Integer... params) {
        super.onProgressUpdate(params);
    }
}
