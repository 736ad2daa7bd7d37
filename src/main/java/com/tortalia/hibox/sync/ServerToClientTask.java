/*
 * Runs a background loop that copies the IMAP folder tree and recent message envelopes into the
 * local database. Each pass of SyncThread.run checks connectivity, then syncFolder builds the tree
 * through folderFacade and refreshMinUidMap saves it and rebuilds minUidMap. syncEnvelope then
 * calls syncFolderEnvelope for every mapped folder in MODE_ALL, or only for folderName in
 * MODE_CUSTOM_FOLDER. Observers get true or false, and the thread sleeps for the interval. Callers
 * and the thread share mode, folderName, folderEnvelopes, minUidMap and the static rootFolder, and
 * only folders given a non-negative minUid through setMinUid are synced.
 */
package com.tortalia.hibox.sync;

import android.content.Context;
import android.util.Log;

import com.tortalia.hibox.dao.AccountDao;
import com.tortalia.hibox.dao.LocalEnvelopeDao;
import com.tortalia.hibox.dao.LocalFolderDao;
import com.tortalia.hibox.util.Utility;
import com.tortalia.mail.facade.FolderFacade;
import com.tortalia.mail.facade.MessageFacade;
import com.tortalia.mail.facade.impl.FolderFacadeImpl;
import com.tortalia.mail.facade.impl.MessageFacadeImpl;
import com.tortalia.model.LocalEnvelope;
import com.tortalia.model.LocalFolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;

/**
 * task for Synchronize the data from server to client
 * you can run the task in two modes one for get all the message in each folder
 * the other for get only one folder's message
 * the LocalEnvelope will be fill in all folder/specified folder
 * the LocalFolder will be build from IMAP server
 */
public class ServerToClientTask extends ServerTask {
    public static final String TAG = "ServerToClientTask";
    public static final int MODE_ALL = 1;
    public static final int MODE_CUSTOM_FOLDER = 2;
    /**
     * Read by the sync thread in syncEnvelope and syncFolderEnvelope, so a new mode passed to
     * start() takes effect on the next pass.
     */
    private int mode = MODE_ALL;
    private Context context;
    private FolderFacade folderFacade;
    private MessageFacade messageFacade;
    private LocalEnvelopeDao localEnvelopeDao;
    private LocalFolderDao localFolderDao;
    /**
     * Folder full name to the lowest uid worth keeping; a folder whose value is null or negative
     * gets no envelope sync. Callers and the sync thread share it, so it is synchronized.
     */
    private Map<String, Long> minUidMap;
    private SyncThread syncThread;
    /**
     * Messages fetched per getMessages call; the paging position in syncFolderEnvelope advances by
     * this amount.
     */
    private int pageSize = 50;

    // the rootFolder save for get files
    private static LocalFolder rootFolder;

    // mode == MODE_CUSTOM_FOLDER save folder's envelopes
    private List<LocalEnvelope> folderEnvelopes;
    private String folderName;
    /**
     * Replaced at the start of each loop pass, filled by the sync steps, and written to a file at
     * the end of the pass.
     */
    private StringBuilder sbDebug;

    public void setFolderName(String folderName) {
        this.folderName = folderName;
        Log.d(TAG, "setFolderName==" + this.folderName);
        // getFolderEnvelopes returns null until a later pass has synced the newly named folder.
        folderEnvelopes = null;
    }

    /**
     * The facade is rebuilt here because stop() sets it to null. A terminated thread cannot be
     * started again, so a new SyncThread replaces it. Otherwise the existing thread is started
     * only if it is not yet running, as on the first call after the constructor. If it is already
     * alive, only the mode changes.
     */
    public void start(int mode) {
        Log.d(TAG, "start.mode=" + mode);
        if (folderFacade == null) {
            folderFacade = new FolderFacadeImpl((new AccountDao(context))
                    .getMailAccount());
        }
        this.mode = mode;
        if (syncThread.isTerminated()) {
            syncThread = new SyncThread();
            syncThread.start();
        } else {
            if (!syncThread.isAlive())
                syncThread.start();
        }
    }

    /**
     * Sets the thread's termination flag and interrupts its sleep. It also discards every minUid,
     * so after a restart no folder gets envelopes until setMinUid is called again.
     */
    public void stop() {
        syncThread.interrupt();
        minUidMap.clear();
        folderFacade = null;
    }

    public void restart(int mode) {
        stop();
        start(mode);
    }

    /**
     * A null or negative value makes syncFolderEnvelope skip the folder. Otherwise the first
     * envelope with a uid below the value ends paging.
     */
    public void setMinUid(String folderName, Long minUid) {
        minUidMap.put(folderName, minUid);
    }

    public void clearMinUidMap() {
        minUidMap.clear();
    }

    public static LocalFolder getRootFolder() {
        return rootFolder;
    }

    public List<LocalEnvelope> getFolderEnvelopes(String folderName) {
        Log.d(TAG, "getFolderEnvelopes--" + folderName + "==" + this.folderName);
        // The list is returned only in custom-folder mode and only for the name given to
        // setFolderName. It may still be growing, because the sync thread adds to it page by page.
        if (mode == MODE_CUSTOM_FOLDER) {
            if (folderName != null && this.folderName != null) {
                if (folderName.equals(this.folderName)) {
                    return folderEnvelopes;
                } else {
                    Log.w(TAG, "mode==MODE_CUSTOM_FOLDER but folderName not the same");
                }
            } else {
                Log.w(TAG, "mode==MODE_CUSTOM_FOLDER but folderName==null");
            }
        } else {
            Log.w(TAG, "mode!=MODE_CUSTOM_FOLDER can't get folderEnvelopes!");
        }

        return null;
    }

    /**
     * Keeps its own termination flag because run() calls Thread.interrupted(), which clears the
     * interrupt status. The outer start() and the database-write guards check this flag instead.
     */
    class SyncThread extends Thread {
        private boolean isTerminated;

        public SyncThread() {
            isTerminated = false;
        }

        public synchronized void start() {
            super.start();
            isTerminated = false;
            notifyStartObservers();
        }

        public void interrupt() {
            // The flag is set before the interrupt, so a pass that is mid-sync sees it at its next
            // isTerminated check even if the interrupt status was already consumed.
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
         * build the folder tree from server, then save it to database and
         * refresh the minUid map from it
         */
        private boolean syncFolder() {
            try {
                if (isTerminated())
                    return false;
                LocalFolder rf = folderFacade.buildLocalFolderFromServer();
                refreshMinUidMap(rf);
                Utility.appendDebugLog(sbDebug,"syncFolder ok");
                return true;
            } catch (Exception ex) {
                // Also a stop() that clears the facade after the check above ends the pass here.
                Utility.appendDebugLog(sbDebug,"syncFolder got Exception:" + ex.getMessage());
                ex.printStackTrace();
                return false;
            }
        }

        /**
         * prerequisite: syncFolder() must be invoked first
         */
        private boolean syncEnvelope() {
            try {
                if (mode == MODE_CUSTOM_FOLDER) {
                    Log.d(TAG, "MODE_CUSTOM_FOLDER yes=" + folderName);
                    Utility.appendDebugLog(sbDebug,"MODE_CUSTOM_FOLDER yes=" + folderName);
                    if (isTerminated())
                        return false;
                    syncFolderEnvelope(folderName);
                } else {
                    Log.d(TAG, "MODE_CUSTOM_FOLDER no");
                    Utility.appendDebugLog(sbDebug,"MODE_CUSTOM_FOLDER no");
                    // The key set comes from the last folder tree built by syncFolder(); it is
                    // copied, as callers may change the map meanwhile.
                    Set<String> fns;
                    synchronized (minUidMap) {
                        fns = new HashSet<String>(minUidMap.keySet());
                    }
                    // syncFolderEnvelope for each folder
                    for (String fn : fns) {
                        if (isTerminated())
                            return false;
                        syncFolderEnvelope(fn);
                    }
                }
                Utility.appendDebugLog(sbDebug,"syncEnvelope ok");
                return true;
            } catch (Exception ex) {
                Utility.appendDebugLog(sbDebug,"syncEnvelope got Exception:" + ex.getMessage());
                return false;
            }
        }

        /**
         * The loop ends on a set interrupt status, on the termination flag, or when sleep throws
         * InterruptedException. In every case the finally block notifies the stop observers.
         */
        public void run() {
            try {
                while (!Thread.interrupted()) {
                    if (isTerminated())
                        break;
                    System.out.println("ggggyyyy...............................");
                    sbDebug = new StringBuilder();

                    if(Utility.haveInternet(context))
                    {
                        Utility.appendDebugLog(sbDebug,"haveInternet");
                        // Short-circuit evaluation means syncEnvelope runs only after syncFolder
                        // succeeds, because it iterates the folder names that syncFolder just
                        // rebuilt.
                        if(syncFolder() && syncEnvelope())
                            ServerToClientTask.this.notifyObservers(true);
                        else
                            ServerToClientTask.this.notifyObservers(false);
                        System.out.println("before writeDebugMessageToFile...................");
                        Utility.writeDebugMessageToFile(sbDebug.toString(),
                                "ServerToClientTask");
                        System.out
                                .println("after writeDebugMessageToFile...................");
                        // Connected passes wait for the interval, which the constructor sets to 30
                        // minutes; offline passes retry after one minute.
                        Thread.sleep(ServerToClientTask.this.getInterval());
                    }else{
                        Utility.appendDebugLog(sbDebug,"noInternet");
                        System.out.println("before writeDebugMessageToFile...................");
                        Utility.writeDebugMessageToFile(sbDebug.toString(),
                                "ServerToClientTask");
                        System.out
                                .println("after writeDebugMessageToFile...................");
                        Thread.sleep(1 * 60 * 1000); //a minute
                    }
                }
            } catch (InterruptedException ex) {

            } finally {
                stopedThread();
            }
        }
    }

    /**
     * The thread is created here but not started; nothing syncs until start() is called.
     */
    public ServerToClientTask(Context context) {
        setInterval(30 * 60 * 1000); // 30 minutes
        setTaskId(1);
        this.context = context;
        folderFacade = new FolderFacadeImpl((new AccountDao(this.context))
                .getMailAccount());
        messageFacade = new MessageFacadeImpl();
        localFolderDao = new LocalFolderDao(this.context);
        localEnvelopeDao = new LocalEnvelopeDao(this.context);
        minUidMap = Collections.synchronizedMap(new HashMap<String, Long>());
        syncThread = new ServerToClientTask.SyncThread();
    }

    /**
     * when set LocalFolder, not only save the local folder tree in database,
     * but also rebuild minUidMap from the folder tree, keeping the known
     * minUid of each folder
     */
    private void refreshMinUidMap(LocalFolder folder) {
        if (folder == null) {
            return;
        }

        // The root is published even when the thread has stopped, but the database save and the
        // map rebuild below are skipped in that case.
        this.rootFolder = folder;

        if (syncThread == null || syncThread.isTerminated())
            return;
        localFolderDao.saveRootLocalFolder(rootFolder);

        // The new contents come from the current tree while keeping the old values. For example,
        // an old map {INBOX:120, Old:5} and a tree with INBOX and Sent give {INBOX:120,
        // Sent:null}, so a new folder stays unsynced and a folder removed on the server drops out.
        HashMap<String, Long> tmpMinUidMap = new HashMap();
        refreshMinUidMap(tmpMinUidMap, rootFolder);

        if (this.minUidMap != null)
            this.minUidMap.clear();
        else
            this.minUidMap = new HashMap();

        this.minUidMap.putAll(tmpMinUidMap);
        Log.d(TAG, "minUidMap=" + minUidMap);
    }

    private void refreshMinUidMap(Map<String, Long> minUidMap, LocalFolder folder) {

        if (folder == null) {
            return;
        }

        // Pre-order walk in which the parameter shadows the field: this.minUidMap is read and the
        // argument map is written. A folder with a null full name is not added, but its children
        // still are.
        if (folder.getFullName() != null)
            if (this.minUidMap.get(folder.getFullName()) != null)
                minUidMap.put(folder.getFullName(), this.minUidMap.get(folder.getFullName()));
            else
                minUidMap.put(folder.getFullName(), null);

        List<LocalFolder> childs = folder.getChilds();
        if (childs == null) {
            return;
        }

        for (LocalFolder child : childs) {
            refreshMinUidMap(minUidMap, child);
        }
    }


    /**
     * download the folder's envelopes page by page down to its minUid and
     * replace the records in database; syncFolder() should be performed first
     */
    private void syncFolderEnvelope(String fullName) throws MessagingException {

        Long minUid = minUidMap.get(fullName);
        if (minUid == null || minUid < 0)
            return;
        List<LocalEnvelope> localEnvelopes = new ArrayList<LocalEnvelope>();
        // Each folder starts at message position 1 with an empty envelope batch.
        Folder folder = folderFacade.getFolderByFullName(fullName);

        int gettedSize = 0;

        // In custom mode a fresh list is created for each folder sync, so callers see it fill as
        // pages arrive.
        if (mode == MODE_CUSTOM_FOLDER)
            folderEnvelopes = new ArrayList<LocalEnvelope>();

        long endUid = -1;

        // pos is the 1-based message position passed to getMessages, taking the values 1, 51, 101
        // and so on with pageSize 50. Setting pos to -1 ends the loop.
        int pos = 1;


        while (pos > 0) {

            List<Message> msgs = messageFacade.getMessages(folder, pos, pageSize, false);
            if (msgs == null || msgs.size() <= 0) {
                int foundSize = folderEnvelopes != null ? folderEnvelopes.size() : 0;
                Log.w(TAG, "break with no message" + foundSize);
                Utility.appendDebugLog(sbDebug, "break with no message" + foundSize);
                break;
            }
            pos += pageSize;

            Utility.appendDebugLog(sbDebug, "message.size-=" + msgs.size());

            for (Message m : msgs) {
                // Messages with no subject or with the DELETED flag are skipped without ending the
                // paging.
                if (m.getSubject() != null && !m.getFlags().contains(Flags.Flag.DELETED)) {
                    LocalEnvelope e = new LocalEnvelope(m, messageFacade);
                    // The first envelope with a uid below minUid stops both this page and the
                    // loop. Envelopes already collected from this page are still stored below.
                    if (e.getUid() < minUid) {
                        pos = -1;
                        break;
                    } else {
                        Utility.appendDebugLog(sbDebug, "add envelope");
                        localEnvelopes.add(e);
                    }
                } else {
                    continue;
                }

            }

            if (localEnvelopes.size() > 0) {
                // gettedSize counts envelopes written so far. With pageSize 50, page one stores 50
                // envelopes (gettedSize 50) and page two brings it to 100. On page three,
                // removeRemainLocalEnvelopes is called with the last stored uid and gettedSize
                // becomes -1, so page three is not written to the database.
                if (gettedSize >= 100) { //it doesn't need to store more than 100
                    // A stop() during paging returns here before any further database write.
                    if (syncThread == null || syncThread.isTerminated())
                        return;
                    localEnvelopeDao.removeRemainLocalEnvelopes(fullName, endUid);
                    gettedSize = -1;
                } else if (gettedSize != -1) {
                    // Page one's range starts at its first envelope's uid. Later pages start at
                    // the previous page's endUid minus 1, so consecutive ranges do not overlap.
                    long from = (endUid != -1 ? endUid - 1 : localEnvelopes
                            .get(0).getUid());
                    endUid = localEnvelopes.get(localEnvelopes.size() - 1).getUid();
                    gettedSize += localEnvelopes.size();
                    // replace local envelopes saved in db
                    if (syncThread == null || syncThread.isTerminated())
                        return;
                    localEnvelopeDao.replaceLocalEnvelopes(fullName, localEnvelopes, from, endUid);
                }

                // MODE_ALL stops once the cap is reached. Custom mode keeps paging to fill
                // folderEnvelopes down to minUid without writing more to the database.
                if (gettedSize == -1 && mode == MODE_ALL)
                    pos = -1;

                if (mode == MODE_CUSTOM_FOLDER) {
                    folderEnvelopes.addAll(localEnvelopes);
                }
            }
            if (msgs != null)
                msgs.clear();
            // The batch list is reused for each page, so it is emptied before the next fetch.
            localEnvelopes.clear();
        }

        if (mode == MODE_CUSTOM_FOLDER) {
            Log.d(TAG, "after syncFolderEnvelope " + fullName
                    + " folderEnvelopes.size="
                    + folderEnvelopes.size());
            Utility.appendDebugLog(sbDebug,
                    "after syncFolderEnvelope " + fullName
                            + " folderEnvelopes.size="
                            + folderEnvelopes.size());
        }
    }
}
