/*
 * Keeps an in-memory snapshot of server mail, refreshed in a background loop that runs until the
 * task is cancelled. Each pass with a connection first calls syncFolder, which rebuilds the folder
 * tree from the server and refreshes minUidMap with one entry per named folder. syncMessage then
 * fetches each folder's messages into a new map and swaps it into messageMap only if every folder
 * succeeded. The handler gets a message after a fully successful pass and another on each offline
 * pass. The dialog from onPreExecute is dismissed in onCancelled, since doInBackground returns
 * only on cancellation.
 */
package com.tortalia.hibox.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.tortalia.constant.CoreConstant;
import com.tortalia.hibox.R;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.dao.AccountDao;
import com.tortalia.hibox.util.Utility;
import com.tortalia.mail.facade.FolderFacade;
import com.tortalia.mail.facade.MessageFacade;
import com.tortalia.mail.facade.impl.FolderFacadeImpl;
import com.tortalia.mail.facade.impl.MessageFacadeImpl;
import com.tortalia.model.LocalFolder;
import com.tortalia.model.LocalMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Folder;
import javax.mail.MessagingException;

public class RefreshMailAsyncTask extends AsyncTask<String, Integer, String> {
    private Context context;
    private FolderFacade folderFacade;
    private MessageFacade messageFacade;
    private Handler messageHandler;
    private ProgressDialog progressDialog;
    /**
     * Keyed by folder full name; its key set decides which folders syncMessage fetches.
     */
    private Map<String, Long> minUidMap;
    private LocalFolder rootFolder;
    private Map<String, List<LocalMessage>> messageMap;

    private void showProgressDialog() {
        if (progressDialog == null) {
            return;
        }
        progressDialog.setMessage(context.getText(R.string.process_wait_sync));
        progressDialog.show();
    }

    private void hideProgressDialog() {
        if (progressDialog == null) {
            return;
        }
        progressDialog.dismiss();
    }

    /**
     * Unlike the other hooks, the constructor builds the facades, so the account is read on the
     * thread that creates the task.
     */
    public RefreshMailAsyncTask(Context context, ProgressDialog progressDialog, Handler handler, int minutes) {
        this.context = context;
        this.messageHandler = handler;
        this.progressDialog = progressDialog;
        this.folderFacade = new FolderFacadeImpl(new AccountDao(this.context).getMailAccount());
        this.messageFacade = new MessageFacadeImpl();
        this.minUidMap = new HashMap<String, Long>();
        this.messageMap = new HashMap<String, List<LocalMessage>>();
    }

    protected String doInBackground(String... params) {
        while (true) {
            if (isCancelled()) {
                return null;
            }
            if (!Utility.haveInternet(context)) {
                // The handler is told on every offline pass, once per NO_NETWORK_IDLE_TIME, until
                // a connection returns.
                messageHandler.sendMessage(Utility.buildMessage(2, new int[]{3, 0}));
                //no connection
                try {
                    Thread.sleep(Constant.NO_NETWORK_IDLE_TIME);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            // Cancellation is checked between the stages so that a cancelled task returns without
            // sending the success message. A failed stage skips straight to the sync-interval
            // sleep.
            if (this.syncFolder()) {
                if (isCancelled()) {
                    return null;
                }
                if (this.syncMessage()) {
                    if (isCancelled()) {
                        return null;
                    }
                    messageHandler.sendMessage(Utility.buildMessage(2, new int[]{1, 0}));
                }
            }
            try {
                Thread.sleep(CoreConstant.DEFAULT_SYNC_INTERVAL);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void refreshMinUidMap(LocalFolder rootFolder) {
        // A null tree leaves both rootFolder and the previous minUidMap in place.
        if (rootFolder == null) {
            return;
        }
        this.rootFolder = rootFolder;
        // The map is built aside and swapped in whole, so folders gone from the server drop out
        // while surviving folders keep their value. For example, an old map of {INBOX: 40, Old: 7}
        // and a tree holding INBOX and Sent gives {INBOX: 40, Sent: null}.
        Map<String, Long> tmpMinUidMap = new HashMap<String, Long>();
        refreshMinUidMap(tmpMinUidMap, this.rootFolder);
        minUidMap = tmpMinUidMap;
    }

    private void refreshMinUidMap(Map<String, Long> tmpMinUidMap, LocalFolder localFolder) {
        if (localFolder == null) {
            return;
        }
        // Folders without a full name, such as a nameless root, get no entry, but their children
        // are still walked.
        if (localFolder.getFullName() != null) {
            if (minUidMap.get(localFolder.getFullName()) != null) {
                tmpMinUidMap.put(localFolder.getFullName(), minUidMap.get(localFolder.getFullName()));
            } else {
                // New folders get null, for which syncFolderMessage fetches the folder's 20 newest
                // messages.
                tmpMinUidMap.put(localFolder.getFullName(), null);
            }
        }
        List<LocalFolder> childFolders = localFolder.getChilds();
        if (childFolders == null) {
            return;
        }
        for (LocalFolder childFolder : childFolders) {
            refreshMinUidMap(tmpMinUidMap, childFolder);
        }
    }

    private boolean syncFolder() {
        try {
            refreshMinUidMap(folderFacade.buildLocalFolderFromServer());
            return true;
        } catch (MessagingException e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean syncMessage() {
        Set<String> folders = minUidMap.keySet();
        Map<String, List<LocalMessage>> tmpMessageMap = new HashMap<String, List<LocalMessage>>();
        // One MessagingException aborts the whole sync: tmpMessageMap is discarded and messageMap
        // keeps the previous pass's lists.
        for (String folderName : folders) {
            try {
                syncFolderMessage(tmpMessageMap, folderName, minUidMap.get(folderName));
            } catch (MessagingException e) {
                e.printStackTrace();
                return false;
            }
        }
        // The old map is emptied before the field points at the new one, so any code still holding
        // the old reference sees it empty.
        synchronized (messageMap) {
            messageMap.clear();
            messageMap = tmpMessageMap;
        }
        return true;
    }

    private void syncFolderMessage(Map<String, List<LocalMessage>> tmpMessageMap, String folderName, Long minUid) throws MessagingException {
        // A negative minUid records an empty list. Otherwise messages are fetched starting from
        // that UID, or the 20 newest when it is null.
        if (minUid != null && minUid < 0) {
            tmpMessageMap.put(folderName, new ArrayList<LocalMessage>());
        } else {
            Folder folder = folderFacade.getFolderByFullName(folderName);
            tmpMessageMap.put(folderName,
                    messageFacade.convertServerMessagesToLocalMessages(messageFacade.getMessages(folder, minUid), false));
        }
    }

    @Override
    protected void onCancelled() {
        hideProgressDialog();
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(String result) {
        hideProgressDialog();
        super.onPostExecute(result);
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
