/*
 * Periodically copies recent server mail into the local store: for every folder in
 * ServerToClientTask's folder tree it fetches a limited set of messages, rewrites the stored
 * envelopes in pages and saves each message body not yet stored. A single CacheThread does the
 * work in a loop. It waits for login and a network connection, runs one pass, tells observers
 * whether the pass succeeded, writes the collected debug text to a file and sleeps for the task
 * interval. stop() interrupts that thread and drops the folder facade; start() rebuilds the facade
 * and starts a new thread when the old one was stopped. The cache settings are read by the thread
 * on each pass, so setters take effect on the next pass.
 */
package com.tortalia.hibox.sync;

import android.content.Context;
import android.util.Log;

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
import com.tortalia.model.LocalFolder;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Folder;
import javax.mail.Message;

public class ServerMessageCacheTask extends ServerTask {

    public static final String TAG = "ServerMessageCacheTask";
    /**
     * Collects debug lines for one pass; run() replaces it at the start of each loop round and
     * writes it to a file afterwards, so it holds only the current round's text.
     */
    private StringBuilder sbDebug;

    private FolderFacade folderFacade;
    private MessageFacade messageFacade;
    private LocalEnvelopeDao localEnvelopeDao;
    private LocalMessageDao localMessageDao;

    // thread
    private CacheThread cacheThread;

    // cache type 		- CACHE_TYPE_BY_DATE for fix days else CACHE_TYPE_BY_AMOUNT for keep amount of messages
    public static final int CACHE_TYPE_BY_DATE = 1;
    public static final int CACHE_TYPE_BY_AMOUNT = 2;

    /**
     * Selects how syncFoderMessageCache picks messages; any value other than the two constants
     * makes syncMessageCache return false without syncing.
     */
    private int cacheType = CACHE_TYPE_BY_DATE;
    /**
     * Passed as the count to getRecentMessages under CACHE_TYPE_BY_DATE, and used for the folder
     * named INBOX under CACHE_TYPE_BY_AMOUNT; syncMessageCache refuses to run when it is zero or
     * less.
     */
    private int cacheAmount = 4;
    /**
     * Message count for every folder except INBOX under CACHE_TYPE_BY_AMOUNT.
     */
    private int cacheAmountOther = 4;
    /**
     * Number of envelopes gathered before each replaceLocalEnvelopes call.
     */
    private int pageSize = 20;

    private Context context;

    // constructor
    public ServerMessageCacheTask(Context context) {
        super();

        // setup
        setInterval(3600000);
        // The interval set just above is 3600000 ms, one hour, which run() sleeps after each pass;
        // task id 2 is sent to observers with every notification.
        setTaskId(2);

        // save reference
        this.context = context;

        // setup
        folderFacade = new FolderFacadeImpl(new AccountDao(this.context).getMailAccount());
        messageFacade = new MessageFacadeImpl();
        localEnvelopeDao = new LocalEnvelopeDao(this.context);
        localMessageDao = new LocalMessageDao(this.context);

        // create thread
        cacheThread = new CacheThread();
    }

    // [---------- control method ----------]
    public void start() {
        // restore folderFacade
        if (folderFacade == null) {
            // stop() sets folderFacade to null, so the facade is rebuilt here from the currently
            // stored mail account before the thread needs it.
            folderFacade = new FolderFacadeImpl(new AccountDao(context).getMailAccount());
        }

        // A Java thread can run only once, so a thread ended by stop() is replaced by a fresh one;
        // a thread never started is simply started, and a live one is left running.
        if (cacheThread.isTerminated()) {
            cacheThread = new CacheThread();
            cacheThread.start();
        } else if (!cacheThread.isAlive()) {
            cacheThread.start();
        }
    }

    public void stop() {
        // interrupt() sets the thread's terminated flag before interrupting, so the sync steps,
        // which check that flag, stop at their next check even if the interrupt itself is
        // swallowed by a catch.
        cacheThread.interrupt();
        folderFacade = null;
    }

    public void restart() {
        // stop() flags the old thread as terminated, so start() always creates and starts a new
        // thread here while the old one finishes its current step.
        stop();
        start();
    }

    public int getCacheType() {
        return cacheType;
    }

    public void setCacheType(int cacheType) {
        this.cacheType = cacheType;
    }

    public int getCacheAmount() {
        return cacheAmount;
    }

    /**
     * Sets both counts at once; only cacheAmount has a getter.
     */
    public void setCacheAmount(int cacheAmount, int cacheAmountOther) {
        this.cacheAmount = cacheAmount;
        this.cacheAmountOther = cacheAmountOther;
    }

    class CacheThread extends Thread {

        /**
         * Set by interrupt() and cleared by start(); checked between sync steps and read by the
         * outer start() to decide whether a new thread is needed.
         */
        private boolean isTerminated = false;

        public CacheThread() {
            super();
        }

        @Override
        public synchronized void start() {
            // Observers are told of the start only after the thread has been started.
            super.start();
            isTerminated = false;

            notifyStartObservers();
        }

        @Override
        public void interrupt() {
            isTerminated = true;
            super.interrupt();
        }

        public boolean isTerminated() {
            return isTerminated;
        }

        private void stopedThread() {
            notifyStopObservers();
        }

        /**
         * Runs one pass over all folders; returns false when the settings are invalid, the task
         * was stopped, or any folder sync throws, in which case later folders are skipped; returns
         * true only if every folder finished.
         */
        private boolean syncMessageCache() {

            // check valid cache type
            if ((cacheType != CACHE_TYPE_BY_DATE) && (cacheType != CACHE_TYPE_BY_AMOUNT)) {
                return false;
            }

            if (cacheAmount <= 0) {
                return false;
            }

            if (isTerminated()) return false;

            // get all folder
            LocalFolder rootLocalFolder = ServerToClientTask.getRootFolder();
            // ServerToClientTask supplies the folder tree; while it has none yet, this pass waits
            // instead of failing.
            while (rootLocalFolder == null) {
                // server not yet list up folder yet
                try {
                    // Waits in one-minute steps until the folder list exists or stop() ends the
                    // wait.
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    // An interrupt during the sleep lands here and clears the thread's interrupt
                    // status, so the isTerminated check below is what notices stop().
                    e.printStackTrace();
                }
                if (isTerminated()) return false;
                rootLocalFolder = ServerToClientTask.getRootFolder();
            }
            // toList flattens the folder tree into the list visited below.
            List<LocalFolder> localFolders = rootLocalFolder.toList();

            if (isTerminated()) return false;

            for (LocalFolder localFolder : localFolders) {
                if (isTerminated()) return false;

                // start
                try {
                    Log.d(TAG, "sync foler " + localFolder.getName() + " cache begin.");
                    Utility.appendDebugLog(sbDebug, "sync foler " + localFolder.getName() + " cache begin.");
                    syncFoderMessageCache(localFolder);
                    Log.d(TAG, "sync foler " + localFolder.getName() + " cache end.");
                    Utility.appendDebugLog(sbDebug, "sync foler " + localFolder.getName() + " cache end.");
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // One failing folder ends the whole pass with false.
                    return false;
                }
            }

            return true;
        }

        /**
         * Caches one folder: fetches its messages, saves missing bodies, replaces stored envelopes
         * page by page, removes envelopes past the last written page, then calls deleteNotExists;
         * exceptions from server calls propagate to syncMessageCache.
         */
        private void syncFoderMessageCache(LocalFolder localFolder) throws Exception {

            // Folders without a full name cannot be looked up on the server and are skipped.
            if ((localFolder == null) || (localFolder.getFullName() == null)) {
                return;
            }

            // get server folder
            Folder folder = folderFacade.getFolderByFullName(localFolder.getFullName());

            if (!folder.isOpen()) {
                folder.open(Folder.READ_ONLY);
            }

            // get recent messages
            ArrayList<Message> messages = null;
            // Under CACHE_TYPE_BY_DATE the count goes to getRecentMessages; under
            // CACHE_TYPE_BY_AMOUNT the folder named exactly INBOX uses cacheAmount and every other
            // folder uses cacheAmountOther.
            if (cacheType == CACHE_TYPE_BY_DATE) {
                messages = messageFacade.getRecentMessages(folder, cacheAmount);
            }
            else if (cacheType == CACHE_TYPE_BY_AMOUNT) {

                if (folder.getName().equals("INBOX")) {
                    messages = messageFacade.getMessages(folder, 1, cacheAmount, false);
                }
                else {
                    messages = messageFacade.getMessages(folder, 1, cacheAmountOther, false);
                }
            }
            else {
                // cacheType undefined
                throw new Exception("cacheType(" + cacheType + ") undefine!");
            }

            // check for data
            if ((messages == null) || (messages.size() <= 0)) {
                // An empty or missing result leaves this folder's stored envelopes and messages
                // untouched, since the removal steps below are skipped as well.
                return;
            }

            List<LocalEnvelope> localEnvelopes = new ArrayList<LocalEnvelope>();

            if (isTerminated()) return;

            // uid range of the current page
            long beginUid = -1;
            // -1 marks that no page has been written yet: the first page is written with beginUid
            // -1, and the removal after the loop runs only once endUid was set.
            long endUid = -1;
            // Messages are taken from the front of the list until it is empty.
            while (messages.size() > 0) {

                // cache envelope every pageSize items
                if (localEnvelopes.size() >= pageSize) {
                    // A full page is flushed before the next envelope is added, so with 45 usable
                    // messages, pages of 20 and 20 are written here and the last 5 after the loop.
                    Log.d(TAG, "sync foler " + folder.getName() + " cache " + localEnvelopes.size() + " envelopes begin.");
                    Utility.appendDebugLog(sbDebug, "sync foler " + folder.getName() + " cache " + localEnvelopes.size() + " envelopes begin.");

                    // next page begins right after the previous page
                    if (endUid != -1) {
                        // If the previous page ended at uid 500, this page is written with
                        // beginUid 499 and endUid set to the uid of its own last envelope.
                        beginUid = endUid - 1;
                    }

                    // The page's range ends at the uid of the last envelope added, which is the
                    // last message taken from the list.
                    endUid = localEnvelopes.get(localEnvelopes.size() - 1).getUid();

                    if (isTerminated()) return;

                    // Hands the page and its uid range to the DAO to replace this folder's stored
                    // envelopes in that range.
                    localEnvelopeDao.replaceLocalEnvelopes(localFolder.getFullName(), localEnvelopes, beginUid, endUid);

                    // clear list
                    localEnvelopes.clear();

                    Log.d(TAG, "sync foler " + folder.getName() + " cache " + localEnvelopes.size() + " envelopes end.");
                    Utility.appendDebugLog(sbDebug, "sync foler " + folder.getName() + " cache " + localEnvelopes.size() + " envelopes end.");
                }

                // pop message out
                Message message = messages.remove(0);
                Log.d(TAG, "got msg :" + message.getSubject() + "!");

                // create a local envelope from message and add to local envelopes list
                if ((message == null) || (message.getSubject() == null)) { continue; }
                // Messages without a subject get neither an envelope nor a cached body.
                LocalEnvelope localEnvelope = new LocalEnvelope(message, messageFacade);
                localEnvelopes.add(localEnvelope);

                // cache body only if not exists
                if (isTerminated()) return;
                // The body is fetched and saved only when no message with this folder name and uid
                // is stored yet, so later passes reuse bodies already cached.
                if (!localMessageDao.checkExist(localEnvelope.getFolderFullName(), localEnvelope.getUid())) {
                    Log.d(TAG, "cache msg :" + message.getSubject() + " begin.");

                    if (isTerminated()) return;

                    localMessageDao.saveLocalMessage(messageFacade.convertServerMessageToLocalMessage(message, false));

                    Log.d(TAG, "cache msg :" + message.getSubject() + " end.");
                }
            }

            // cache all remaining local envelopes
            if (localEnvelopes.size() > 0) {
                // Writes the last, possibly short page with the same range rule as the loop.
                Log.d(TAG, "sync foler " + folder.getName() + " cache " + localEnvelopes.size() + " envelopes begin.");
                Utility.appendDebugLog(sbDebug, "sync foler " + folder.getName() + " cache " + localEnvelopes.size() + " envelopes begin.");

                // next page begins right after the previous page
                if (endUid != -1) {
                    beginUid = endUid - 1;
                }

                endUid = localEnvelopes.get(localEnvelopes.size() - 1).getUid();

                if (isTerminated()) return;

                localEnvelopeDao.replaceLocalEnvelopes(localFolder.getFullName(), localEnvelopes, beginUid, endUid);

                // clear list
                localEnvelopes.clear();

                Log.d(TAG, "sync foler " + folder.getName() + " cache " + localEnvelopes.size() + " envelopes end.");
                Utility.appendDebugLog(sbDebug, "sync foler " + folder.getName() + " cache " + localEnvelopes.size() + " envelopes end.");
            }

            // remove remaining local envelopes past the last cached uid
            if (endUid != -1) {
                if (isTerminated()) return;
                // Passes the end uid of the last page written; reached only after at least one
                // page was written.
                localEnvelopeDao.removeRemainLocalEnvelopes(localFolder.getFullName(), endUid);
            }
            if (isTerminated()) return;
            // Runs once for every folder that returned messages, not once per pass.
            localMessageDao.deleteNotExists();
        }

        @Override
        public void run() {
            try {
                // The loop ends when the interrupt status or the terminated flag is set; an
                // InterruptedException from any sleep leaves it through the catch below.
                while((!Thread.interrupted()) && (!isTerminated())) {
                    sbDebug = new StringBuilder();

                    // check is login or not
                    if(!Constant.isLogin()){
                        // sleep 10 min
                        Thread.sleep(Constant.WAIT_LOGIN_INTERVAL);

                        // While not logged in, the pass is skipped and login is rechecked after
                        // Constant.WAIT_LOGIN_INTERVAL.
                        continue;
                    }

                    // only work when have internet
                    if (Utility.haveInternet(context)) {
                        // Observers get true or false for each pass.
                        if(syncMessageCache()) {
                            notifyObservers(true);
                        }
                        else {
                            notifyObservers(false);
                        }

                        Utility.writeDebugMessageToFile(sbDebug.toString(), TAG);
                        // Waits the task interval, one hour as set in the constructor, before the
                        // next pass.
                        Thread.sleep(getInterval());
                    }
                    else {
                        // Without a connection the debug text is still written, and the connection
                        // is retried after one minute.
                        Utility.writeDebugMessageToFile(sbDebug.toString(), TAG);

                        // sleep 1 min
                        Thread.sleep(60000);
                    }
                }
            } catch (InterruptedException e) {
            } finally {
                // Observers hear of the stop however run() ends, including by an uncaught
                // exception.
                stopedThread();
            }
        }
    }
}
