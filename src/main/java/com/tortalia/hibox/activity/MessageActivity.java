/*
 * Shows one mail message as a scrolling list: a row for each address kind, a subject and date row,
 * and a content row with text bodies and attachment entries. The focused envelope and message live
 * in the MailManager singleton; handleFocusChanged renders the locally stored copy and, when
 * online and the copy is missing or has attachments, starts a thread that fetches the message from
 * the server. That thread updates MailManager and posts THREAD_PROCESS_LOAD to messageHandler,
 * which re-renders through loadDataCallBack, resetting the adapter and marking the message seen.
 * The previous and next buttons move MailManager's focus and repeat this flow, and delete runs
 * MailDeleteAsyncTask, whose success result is handled on the same handler. Attachments are first
 * written into Constant.CACHE_DIR, then opened through a chooser or copied to a folder picked in
 * DirectorySelectorActivity.
 */
package com.tortalia.hibox.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortalia.constant.MailConstant;
import com.tortalia.hibox.R;
import com.tortalia.hibox.async.MailDeleteAsyncTask;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.dao.AccountDao;
import com.tortalia.hibox.dao.LocalEnvelopeDao;
import com.tortalia.hibox.dao.LocalMessageDao;
import com.tortalia.hibox.util.FileUtility;
import com.tortalia.hibox.util.Utility;
import com.tortalia.hibox.util.mimetype.MimeTypeManager;
import com.tortalia.mail.facade.FolderFacade;
import com.tortalia.mail.facade.MessageFacade;
import com.tortalia.mail.facade.impl.FolderFacadeImpl;
import com.tortalia.mail.facade.impl.MessageFacadeImpl;
import com.tortalia.manager.MailManager;
import com.tortalia.model.LocalEnvelope;
import com.tortalia.model.LocalFolder;
import com.tortalia.model.LocalMessage;
import com.tortalia.model.LocalPart;
import com.tortalia.model.MessageEvent;
import com.tortalia.util.StreamUtility;
import com.tortalia.util.ValidationUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeUtility;

/**
 * The public methods taking a View (goBack, goPreMail, goNextMail, deleteMail, callNewMail) have
 * the signature Android uses for click handlers declared in layout XML; the interface's own
 * onClick does nothing.
 */
public class MessageActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "MessageActivity";

    private ListView messageView;

    private TextView messageCountInfoTv;

    private MessageAdapter messageAdapter;

    private Button goBackBtn, preMailBtn, nextMailBtn;

    /**
     * The focused envelope and its locally parsed body, shared with MessageAdapter;
     * handleFocusChanged, the load thread and MessageAdapter.reset each overwrite them, the last
     * two from MailManager's focus.
     */
    private LocalEnvelope localEnvelope;
    private LocalMessage localMessage;

    private String folderName;
    private FolderFacade folderFacade;
    private MessageFacade messageFacade;
    private LocalEnvelopeDao localEnvelopeDao;
    private LocalMessageDao localMessageDao;

    private MailManager mailManager;

    /**
     * Server folder, opened by the load thread only when none is held or its full name differs
     * from the envelope's; once set, loadDataCallBack takes the total message count from it
     * instead of localFolder.
     */
    private Folder folder;
    private LocalFolder localFolder;

    private ProgressDialog progressDialog;

    /**
     * Envelopes handed to the current delete task; messageHandler reads this list back on success
     * to remove them from MailManager, so it is replaced only when a new delete starts.
     */
    private List<LocalEnvelope> deleteTargets;

    /**
     * Server fetch thread; the progress dialog's back key interrupts it, and onDestroy interrupts
     * and nulls it, which also stops its catch blocks from posting a failure.
     */
    private Thread loadThread;

    private MailDeleteAsyncTask mailDeleteAsyncTask;

    /**
     * Built with the no-argument Handler constructor on the main thread, so results posted from
     * background threads and the delete task run on the UI thread; msg.what selects the job and
     * msg.arg1 carries the result code.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constant.TASK_DELETE_MAIL: // delete message job
                    switch (msg.arg1) {
                        case Constant.THREAD_RESULT_SUCCESS:

                            // Each deleted envelope is removed from MailManager's list, then
                            // RESULT_OK with the original intent tells the caller to refresh
                            // before this screen closes.
                            for (LocalEnvelope envelope : deleteTargets) {
                                mailManager.removeLocalEnvelope(envelope);
                            }

                            setResult(RESULT_OK, getIntent());
                            finish();
                            break;
                        default:
                            break;
                    }
                    break;
                case Constant.THREAD_PROCESS_LOAD: // load message job
                    switch (msg.arg1) {
                        // By now the load thread has stored the fetched envelope and message in
                        // both the fields and MailManager, so rendering picks up the server copy.
                        case Constant.THREAD_RESULT_SUCCESS:
                            loadDataCallBack();
                            break;
                        case Constant.THREAD_RESULT_FAIL:
                            // A failed fetch keeps whatever was rendered from the local copy and
                            // only shows a message.
                            Utility.showMessage(getApplication(),
                                    R.string.load_fail);
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }

            super.handleMessage(msg);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);

        initView();
        initData();
    }

    /**
     * showProgress does nothing while progressDialog is null, so initView creates the dialog
     * first. On the back key's release the load thread is interrupted and the dialog closed;
     * returning false still lets the dialog run its default back handling.
     */
    private void initProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            stopThread();
                            hideProgress();
                        }
                        break;
                    default:
                        break;
                }
                return false;
            }

        });
    }

    /**
     * Any dialog already showing is dismissed before the new message is set and shown again.
     */
    private void showProgress(String message) {
        if (progressDialog == null) {
            return;
        }
        hideProgress();

        progressDialog.setMessage(message);
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Interrupting only sets the thread's interrupt status; the run body has no check of its own,
     * so whether the fetch stops depends on the calls it is blocked in.
     */
    private void stopThread() {
        if (loadThread != null && loadThread.isAlive()) {
            try {
                loadThread.interrupt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Tears down in order: cache directory, load thread, adapter maps, dialog, then all held
     * references, before the framework's own cleanup.
     */
    @Override
    protected void onDestroy() {
        // File.delete removes a directory only when it is empty; clearCache's recursive delete is
        // what empties it.
        new File(Constant.CACHE_DIR).delete();

        if (loadThread != null) {
            loadThread.interrupt();
            loadThread = null;
        }

        messageAdapter.destory();
        messageAdapter = null;

        hideProgress();
        progressDialog = null;

        localEnvelopeDao = null;
        localMessageDao = null;
        folderFacade = null;
        messageFacade = null;
        mailManager = null;
        mailDeleteAsyncTask = null;

        localFolder = null;
        this.localEnvelope = null;
        this.localMessage = null;

        super.onDestroy();
    }

    /**
     * mailManager must be set before MessageAdapter is built, because the adapter's constructor
     * calls reset, which reads the focused envelope and message from it.
     */
    private void initView() {
        initProgress();

        mailManager = MailManager.getInstance();

        messageView = findViewById(R.id.message_list);

        messageAdapter = new MessageAdapter();
        messageView.setAdapter(messageAdapter);

        goBackBtn = findViewById(R.id.go_back_btn);
        preMailBtn = findViewById(R.id.go_pre_mail_btn);
        nextMailBtn = findViewById(R.id.go_next_mail_btn);

        messageCountInfoTv = findViewById(R.id.message_count_info);
    }

    /**
     * Creates the DAOs and facades only when they are null; the folder facade is built from the
     * account AccountDao returns. It runs after initView because it labels goBackBtn and
     * handleFocusChanged uses the navigation buttons.
     */
    private void initData() {
        if (localEnvelopeDao == null) {
            localEnvelopeDao = new LocalEnvelopeDao(getApplication());
        }

        if (localMessageDao == null) {
            localMessageDao = new LocalMessageDao(getApplication());
        }

        if (this.folderFacade == null) {
            AccountDao accountDao = new AccountDao(getApplication());

            this.folderFacade = new FolderFacadeImpl(accountDao.getMailAccount());
        }
        if (this.messageFacade == null) {
            this.messageFacade = new MessageFacadeImpl();
        }

        Intent intent = getIntent();

        this.folderName = intent.getStringExtra("folderName");

        // The folder name passed in by the caller becomes the back button's label.
        goBackBtn.setText(folderName);

        localFolder = mailManager.getLocalFolder();

        handleFocusChanged();
    }

    /**
     * Clearing localMessage first makes a missing local copy read as null rather than the previous
     * message's body. The previous and next buttons follow MailManager's neighbour checks, and a
     * found envelope is looked up in the local store by folder full name and uid and rendered at
     * once.
     */
    private void handleFocusChanged() {
        this.localMessage = null;
        this.preMailBtn.setEnabled(mailManager.hasPreEnvelope());
        this.nextMailBtn.setEnabled(mailManager.hasNextEnvelope());

        this.localEnvelope = mailManager.getFocusLocalEnvelope();

        if (localEnvelope != null) {
            this.localMessage = localMessageDao.getLocalMessage(
                    localEnvelope.getFolderFullName(), localEnvelope.getUid());

            // Publishing the local copy as MailManager's focus matters because
            // MessageAdapter.reset reads the message from MailManager, not from this field.
            mailManager.setFocusLocalMessage(localMessage);

            loadDataCallBack();
        } else {
            Log.d(TAG, "Default localMessage=" + localMessage + "...");
        }

        // A server fetch follows when online and either no local copy exists or the envelope has
        // attachments; a cached message with an attachment is therefore shown from the store first
        // and then refreshed.
        if (Utility.haveInternet(getApplication())
                && (localMessage == null || localEnvelope.hasAttachment())) {
            loadMessageFromServer();
        }
    }

    /**
     * The thread fetches the message, converts it to a LocalEnvelope and a LocalMessage, publishes
     * them to MailManager, opens the folder if needed and posts a result to messageHandler. Each
     * stage's duration is appended to debugMsg, which is written to a log file whatever the
     * outcome.
     */
    private void loadMessageFromServer() {
        Log.d(TAG, "loadMessageFromServer...");

        showProgress(getString(R.string.process_wait_load));

        loadThread = new Thread() {
            @Override
            public void run() {
                StringBuilder debugMsg = new StringBuilder();
                Date start = new Date();
                try {
                    // 获取邮件
                    javax.mail.Message message = messageFacade.getMessage(
                            localEnvelope.getFolderFullName(),
                            localEnvelope.getUid());
                    // Each stage's duration is end minus start, and start is moved to end
                    // afterwards, so the three timings don't overlap.
                    Date end = new Date();
                    debugMsg.append("\r\n getMessage cost:"
                            + (end.getTime() - start.getTime()));

                    start = end;
                    // JavaMail Message to LocalEnvelope
                    localEnvelope = new LocalEnvelope(message, messageFacade);

                    end = new Date();
                    debugMsg.append("\r\n to LocalEnvelope cost:"
                            + (end.getTime() - start.getTime()));

                    start = end;
                    // JavaMail Message to LocalMessage
                    localMessage = messageFacade.convertServerMessageToLocalMessage(
                            message, true);

                    end = new Date();
                    debugMsg.append("\r\n to LocalMessage (" + message.getSize()
                            + ") cost:" + (end.getTime() - start.getTime()));

                    // The new envelope, raw message and local message go to MailManager before the
                    // success post, since the handler's loadDataCallBack resets the adapter from
                    // MailManager.
                    mailManager.setFocusLocalEnvelope(localEnvelope);
                    mailManager.setFocusMessage(message);
                    mailManager.setFocusLocalMessage(localMessage);

                    // The folder is reopened only when none is held or its full name differs from
                    // the envelope's; moving between messages of one folder reuses it.
                    if (folder == null
                            || !folder.getFullName().equals(
                            localEnvelope.getFolderFullName())) {
                        folder = folderFacade.getFolderByFullName(localEnvelope
                                .getFolderFullName());

                        mailManager.setFolder(folder);
                    }
                    // Call the callback method.
                    messageHandler.sendMessage(Utility.buildMessage(
                            messageHandler, null, Constant.THREAD_PROCESS_LOAD, new int[]{Constant.THREAD_RESULT_SUCCESS}));

                } catch (MessagingException e) {
                    e.printStackTrace();
                    // A failure is posted only while loadThread is still set; once onDestroy has
                    // nulled it, nothing reaches the handler.
                    if (loadThread != null) {
                        messageHandler.sendMessage(Utility.buildMessage(
                                Constant.THREAD_PROCESS_LOAD, new int[]{Constant.THREAD_RESULT_FAIL, 0}));
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    if (loadThread != null) {
                        messageHandler.sendMessage(Utility.buildMessage(
                                Constant.THREAD_PROCESS_LOAD, new int[]{Constant.THREAD_RESULT_FAIL, 0}));
                    }
                } finally {
                    // The log file name uses a timestamp to the second (pattern
                    // yyyy-MM-dd-HH-mm-ss), so two loads finishing in the same second write to the
                    // same name.
                    String dateString = new SimpleDateFormat(
                            "yyyy-MM-dd-HH-mm-ss").format(new Date());
                    Utility.writeLogToFile(debugMsg, "MsgLog-" + dateString
                            + ".txt");
                    // The dialog is dismissed after success and after either kind of failure.
                    hideProgress();
                }
            }

        };

        loadThread.start();
    }

    /**
     * Renders the focused message: clears the attachment cache, sets the counter text from the
     * message number and the folder total, resets the adapter and marks the message seen.
     */
    private void loadDataCallBack() {
        Log.d(TAG, "loadDataCallBack");

        try {
            clearCache();

            // The server folder's count is used when one is open, otherwise the local folder's.
            // getMessageCount can throw MessagingException, which is caught, leaving the counter
            // unchanged while resetList and initSeen still run.
            messageCountInfoTv.setText(getString(
                    R.string.message_cont_info,
                    localEnvelope.getMessageNumber(),
                    (this.folder != null) ? this.folder.getMessageCount()
                            : localFolder.getMessageCount()));
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        } catch (MessagingException e) {
            e.printStackTrace();
        }

        resetList();

        initSeen();
    }

    /**
     * Deletion runs on its own thread and loadDataCallBack does not wait for it to finish.
     */
    private void clearCache() {
        new Thread() {
            @Override
            public void run() {
                deleteDir(new File(Constant.CACHE_DIR));
                super.run();
            }

        }.start();
    }

    /**
     * Deletion is depth first: files and subdirectories go before the directory itself, since
     * File.delete fails on a non-empty directory. A null or missing directory is left alone.
     */
    private void deleteDir(File dir) {
        if (dir != null && dir.exists()) {
            for (File f : dir.listFiles()) {
                if (f.isDirectory()) {
                    deleteDir(f);
                } else {
                    f.delete();
                }
            }
            dir.delete();
        }
    }

    /**
     * Marks the message seen only when it lacks the SEEN flag and the device is online. Steps run
     * in order: server sync, local flag, unread count, stored flag. An exception at any step skips
     * the rest, so a failed server sync leaves the message unread locally and a later display
     * tries again.
     */
    private void initSeen() {
        if (!localEnvelope.getFlags().contains(Flags.Flag.SEEN)
                && Utility.haveInternet(getApplication())) {
            new Thread() {
                @Override
                public void run() {
                    // The envelope is captured at thread start so that a later focus change does
                    // not redirect the flag updates to another message.
                    LocalEnvelope envelope = localEnvelope;
                    MessageEvent messageEvent = new MessageEvent(envelope,
                            "SEEN", true);

                    Log.d(TAG, "Set MessageEvent SEEN Flag = true");

                    try {
                        messageFacade.syncMessageEventToServer(messageEvent);

                        // 将本地的已读标记修改为true
                        Log.d(TAG, "syncMessageEventToServer called");
                        Flags flags = envelope.getFlags();
                        flags.add(Flags.Flag.SEEN);
                        envelope.setFlags(flags);
                        Log.d(TAG, "Add LocalEnvelope SEEN Flag = true");

                        // 将未读邮件数减1
                        if (mailManager.getLocalFolder().getUnreadMessageCount() > 0) {
                            mailManager.getLocalFolder().setUnreadMessageCount(
                                    mailManager.getLocalFolder().getUnreadMessageCount() - 1);
                            Log.d(TAG, "UnreadMessageCount-=1");
                        }
                        // 修改本地缓存数据的已读标记
                        localEnvelopeDao.setLocalEnvelopeSeenFlag(envelope.getFolderFullName(), envelope.getUid(), true);
                    } catch (Exception e) {
                        // Failures are reported through Utility.sendExceptionMail in addition to
                        // the stack trace.
                        Utility.sendExceptionMail(e, "HiBox.initSeen fail");
                        e.printStackTrace();
                    }
                    super.run();
                }
            }.start();
        } else {
            Log.w(TAG, "The Msg already has SEEN Flag or No Network Service!");
        }
    }

    private void resetList() {
        Log.d(TAG, "resetList");

        this.messageAdapter.reset();
    }

    public void goBack(View view) {
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * The message is re-rendered only when MailManager reports that it actually moved; goNextMail
     * works the same way in the other direction.
     */
    public void goPreMail(View view) {
        if (mailManager.goPreEnvelope()) {
            handleFocusChanged();
        }
    }

    public void goNextMail(View view) {
        if (mailManager.goNextEnvelope()) {
            handleFocusChanged();
        }
    }

    /**
     * Needs network; otherwise it only shows a message. The current envelope becomes a one-item
     * target list, any task not yet cancelled is cancelled, and the new task shares the progress
     * dialog and posts TASK_DELETE_MAIL to messageHandler.
     */
    public void deleteMail(View view) {
        if (!Utility.haveInternet(getApplication())) {
            Utility.showMessage(getApplication(), R.string.no_network_service);
            return;
        }

        this.deleteTargets = new ArrayList<LocalEnvelope>();
        this.deleteTargets.add(this.localEnvelope);
        if (mailDeleteAsyncTask != null && !mailDeleteAsyncTask.isCancelled()) {
            mailDeleteAsyncTask.cancel(true);
        }

        mailDeleteAsyncTask = new MailDeleteAsyncTask(getApplication(),
                progressDialog, messageHandler, deleteTargets);

        mailDeleteAsyncTask.execute();
    }

    /**
     * The new_mail button starts compose with no mode; the reply and forward buttons add the
     * matching "mode" extra; any other id starts it with no mode. No message data goes into the
     * intent.
     */
    public void callNewMail(View view) {
        Intent intent = new Intent(this, MailAddActivity.class);
        if (view.getId() == R.id.new_mail) {
            startActivity(intent);
        } else {
            if (view.getId() == R.id.reply_btn) {
                intent.putExtra("mode", MailConstant.REPLY_MAIL); // reply
            } else if (view.getId() == R.id.forward_btn) {
                intent.putExtra("mode", MailConstant.FORWARD_MAIL); // forward
            }
            startActivity(intent);
        }
    }

    @Override
    protected void onResume() {
        // Logs the intent's "result" extra on every resume.
        Log.d(TAG, "dest==" + getIntent().getStringExtra("result"));
        super.onResume();
    }

    /**
     * Rows are laid out as: one address row each for From, To and Cc when present, then the
     * subject row at getCount()-2 and the content row at getCount()-1. For example, with From and
     * To but no Cc, getCount() is 4: rows 0 and 1 are addresses, 2 is the subject and 3 is the
     * content.
     */
    class MessageAdapter extends BaseAdapter {

        /**
         * Job codes used as msg.what on this adapter's own handler, posted by the attachment
         * threads.
         */
        private static final int VIEW_ATTACHMENT_JOB = 1;
        private static final int SAVE_ATTACHMENT_JOB = 2;
        /**
         * parts is the flattened tree from the root part. The two maps are keyed by part id and
         * hold only parts that have a stream, so attachment buttons for any other part do nothing.
         */
        private List<LocalPart> parts;
        private LocalPart localPart;
        private Map<Integer, InputStream> streamMap;
        private Map<Integer, String> filenameMap;

        public MessageAdapter() {
            super();
            reset();
        }

        /**
         * Walks From, To and Cc in that order, moving past each present kind by lowering position.
         * For example, with no From, position 0 returns the To title; whatever is left after From
         * and To is Cc. Returns -1 when there is no envelope or no kind matches.
         */
        private int getAddressTitle(int position) {
            if (localEnvelope != null) {
                if (localEnvelope.getFrom() != null
                        && localEnvelope.getFrom().length > 0) {
                    if (position == 0) {
                        return R.string.message_from;
                    } else {
                        position = position - 1;
                    }
                }
                if (localEnvelope.getTo() != null
                        && localEnvelope.getTo().length > 0) {
                    if (position == 0) {
                        return R.string.message_to;
                    } else {
                        position = position - 1;
                    }
                }
                if (localEnvelope.getCc() != null
                        && localEnvelope.getCc().length > 0) {
                    return R.string.message_cc;
                }
            }

            return -1;
        }

        private String getAddressString(int position) {
            if (localEnvelope != null) {
                if (localEnvelope.getFrom() != null
                        && localEnvelope.getFrom().length > 0) {
                    if (position == 0) {
                        try {
                            String fromAddress = localEnvelope.getFrom()[0]
                                    .toString();
                            if (fromAddress.indexOf("<") != -1
                                    && fromAddress.indexOf(">") != -1) {
                                return MimeUtility.decodeText(fromAddress
                                        .substring(0,
                                                fromAddress.indexOf("<"))
                                        .replace("\"'", "\"")
                                        .replace("'\"", "\"").trim());
                            } else {
                                return MimeUtility.decodeText(fromAddress
                                        .replace("\"'", "\"").replace("'\"",
                                                "\""));
                            }
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            // An unsupported charset falls back to the raw address string; any
                            // other exception falls through and the method ends with null, leaving
                            // the row's value blank.
                            return localEnvelope.getFrom()[0].toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (localEnvelope.getTo() != null
                        && localEnvelope.getTo().length > 0) {
                    if (position == 1) {
                        try {
                            StringBuilder builder = new StringBuilder();
                            String toAddress;
                            String splitChar = "";
                            for (Address address : localEnvelope.getTo()) {
                                toAddress = address.toString();
                                builder.append(splitChar);

                                if (toAddress.indexOf("<") != -1
                                        && toAddress.indexOf(">") != -1) {
                                    builder.append(MimeUtility.decodeText(toAddress
                                            .substring(0,
                                                    toAddress.indexOf("<"))
                                            .replace("\"'", "\"")
                                            .replace("'\"", "\"").trim()));
                                } else {
                                    builder.append(MimeUtility.decodeText(toAddress
                                            .replace("\"'", "\"").replace("'\"",
                                                    "\"")));
                                }

                                // To names are joined with "," and Cc names with ", ".
                                splitChar = ",";
                            }

                            return builder.toString();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            return localEnvelope.getTo()[0].toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (localEnvelope.getCc() != null
                        && localEnvelope.getCc().length > 0) {
                    // the Cc row is the last address row
                    if (position == getCount() - 3) {
                        try {
                            StringBuilder builder = new StringBuilder();
                            String ccAddress;
                            String splitChar = "";
                            for (Address address : localEnvelope.getCc()) {
                                ccAddress = address.toString();
                                builder.append(splitChar);

                                if (ccAddress.indexOf("<") != -1
                                        && ccAddress.indexOf(">") != -1) {
                                    builder.append(MimeUtility.decodeText(ccAddress
                                            .substring(0,
                                                    ccAddress.indexOf("<"))
                                            .replace("\"'", "\"")
                                            .replace("'\"", "\"").trim()));
                                } else {
                                    builder.append(MimeUtility.decodeText(ccAddress
                                            .replace("\"'", "\"").replace("'\"",
                                                    "\"")));
                                }

                                splitChar = ", ";
                            }

                            return builder.toString();
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                            return localEnvelope.getCc()[0].toString();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Null tells getView to leave the value text unset.
            return null;
        }

        /**
         * Inflates a fresh view on every call and picks the row type by position against
         * getCount(). In the content row, each part with text becomes a WebView; parts without
         * text become attachment rows only when their disposition is attachment or inline, and are
         * skipped otherwise.
         */
        @SuppressLint("StringFormatMatches")
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = null;
            if (position < getCount() - 2) {
                RelativeLayout layout = (RelativeLayout) layoutInflater.inflate(
                        R.layout.message_address_item, null);

                TextView titleView = layout.findViewById(R.id.address_title);
                int titleResId = getAddressTitle(position);

                // A -1 title leaves the title text as inflated.
                if (titleResId != -1) {
                    titleView.setText(titleResId);
                }

                TextView valueView = layout.findViewById(R.id.address_value);

                Log.e("HIBOX", "position=" + position);
                String address = getAddressString(position);

                Log.e("HIBOX", "address=" + address);
                if (address != null) {
                    valueView.setText(address);
                }

                view = layout;
            } else if (position == getCount() - 2) { // subject
                LinearLayout layout = (LinearLayout) layoutInflater.inflate(
                        R.layout.message_subject_item, null);

                TextView subjectView = layout.findViewById(R.id.subject_value);
                subjectView
                        .setText(ValidationUtility.isEmpty(localEnvelope
                                .getSubject()) ? getString(R.string.no_subject)
                                : localEnvelope.getSubject());

                TextView dateView = layout.findViewById(R.id.subject_date);
                dateView.setText(Constant.MESSAGE_DATE_FORMAT
                        .format(localEnvelope.getReceivedDate()));

                view = layout;

            } else if (position == getCount() - 1) { // content
                Log.d(this.toString(), "==begin load contant");

                LinearLayout layout = (LinearLayout) layoutInflater.inflate(
                        R.layout.message_content_item, null);

                // parts is normally filled by resetStreamMap; this covers a content row drawn
                // before that happened.
                if (parts == null) {
                    setParts();
                }

                for (LocalPart part : parts) {
                    if (part.getTextContent() != null) {
                        WebView contentView = new WebView(layout.getContext());
                        // The WebView has JavaScript off and zoom on, and its MIME type comes from
                        // the part's type via StreamUtility, loaded as UTF-8 with no base URL.
                        contentView.getSettings().setJavaScriptEnabled(false);
                        contentView.getSettings().setSupportZoom(true);
                        contentView.getSettings().setBuiltInZoomControls(true);
                        contentView.forceLayout();

                        contentView.loadDataWithBaseURL(null,
                                part.getTextContent().toString(),
                                StreamUtility.getMimeType(part.getType()),
                                "utf-8", null);

                        layout.addView(contentView);
                    } else {

                        if (part.getDisposition() != null
                                && (part.getDisposition().equalsIgnoreCase(
                                Part.ATTACHMENT) || part.getDisposition()
                                .equalsIgnoreCase(Part.INLINE))) {
                            RelativeLayout attachmentView = (RelativeLayout) layoutInflater
                                    .inflate(R.layout.message_attachment_item,
                                            null);

                            TextView nameView = attachmentView
                                    .findViewById(R.id.attachment_name);

                            nameView.setText(part.getFileName());

                            TextView sizeView = attachmentView
                                    .findViewById(R.id.attachment_size);

                            // Thresholds are strictly greater and use integer division: 1536 bytes
                            // shows as 1 KB, exactly 1024 shows as 1024 B, and 1048577 shows as 1
                            // MB.
                            int size = part.getSize();
                            if (size > 1024 * 1024 * 1024) {
                                sizeView.setText(getString(R.string.size_gb,
                                        size / 1024 / 1024 / 1024));
                            } else if (size > 1024 * 1024) {
                                sizeView.setText(getString(R.string.size_mb,
                                        size / 1024 / 1024));
                            } else if (size > 1024) {
                                sizeView.setText(getString(R.string.size_kb,
                                        size / 1024));
                            } else {
                                sizeView.setText(getString(R.string.size_b,
                                        size));
                            }

                            Button viewBtn = attachmentView
                                    .findViewById(R.id.attachment_preview_btn);
                            // The part id is kept in the button's hint and read back in the
                            // listener through getPart, so each button knows its part without a
                            // captured variable.
                            viewBtn.setHint(part.getId() + "");
                            viewBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    LocalPart targetPart = getPart(Integer.parseInt(((Button) view)
                                            .getHint().toString()));

                                    // Nothing happens when the part is gone or has no stream;
                                    // otherwise ViewAttachmentThread writes the cache file and
                                    // reports to the adapter's handler.
                                    if (targetPart == null
                                            || streamMap.get(targetPart.getId()) == null) {
                                        return;
                                    }

                                    showProgress(getString(R.string.process_wait_load));
                                    new ViewAttachmentThread(targetPart.getId(),
                                            filenameMap.get(targetPart.getId()))
                                            .start();
                                }
                            });

                            // Both buttons are enabled only when the message reports its
                            // attachments as cached.
                            viewBtn.setEnabled(localMessage.isCacheAttachment());

                            Button saveBtn = attachmentView
                                    .findViewById(R.id.attachment_save_btn);
                            saveBtn.setHint(part.getId() + "");
                            saveBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    LocalPart targetPart = getPart(Integer.parseInt(((Button) view)
                                            .getHint().toString()));
                                    if (targetPart == null
                                            || streamMap.get(targetPart.getId()) == null) {
                                        return;
                                    }

                                    // The part id and file name travel as extras to
                                    // DirectorySelectorActivity in FOLDER_MODE; saveAttachment
                                    // later reads them back, along with the chosen folder from the
                                    // "result" extra of the returned intent.
                                    Intent intent = new Intent(MessageActivity.this,
                                            DirectorySelectorActivity.class);

                                    intent.putExtra("partId", targetPart.getId());
                                    intent.putExtra("fileName", filenameMap
                                            .get(targetPart.getId()));
                                    intent.putExtra("mode", DirectorySelectorActivity.FOLDER_MODE);

                                    // The request code is the layout id masked to its low 16 bits,
                                    // because an AppCompatActivity rejects request codes that use
                                    // the upper 16 bits; onActivityResult compares against the
                                    // same masked value.
                                    startActivityForResult(intent,
                                            R.layout.directory_view & 0xffff);

                                }
                            });

                            saveBtn.setEnabled(localMessage.isCacheAttachment());

                            layout.addView(attachmentView);
                        }
                    }
                }

                view = layout;
            }

            return view;
        }

        /**
         * A partId of -1 means the extra was missing and only shows the failure message; otherwise
         * the progress dialog is shown and SaveAttachmentThread copies the part into targetDir.
         */
        public void saveAttachment(Intent targetData) {
            int partId = targetData.getIntExtra("partId", -1);
            String fileName = targetData.getStringExtra("fileName");
            String targetDir = targetData.getStringExtra("result");

            if (partId == -1) {
                Utility.showMessage(getApplication(), R.string.load_fail);
                return;
            }

            showProgress(getString(R.string.process_wait_load));
            new SaveAttachmentThread(partId, fileName, targetDir).start();
        }

        /**
         * Nothing is rendered until the envelope, the message and the root part are all present,
         * so a message with no local copy shows an empty list until the server load finishes;
         * otherwise the count is the address rows plus 2.
         */
        @Override
        public int getCount() {
            int count = 0;
            if (localEnvelope != null) {
                if (localEnvelope.getFrom() != null
                        && localEnvelope.getFrom().length > 0) {
                    count++;
                }

                if (localEnvelope.getTo() != null
                        && localEnvelope.getTo().length > 0) {
                    count++;
                }

                if (localEnvelope.getCc() != null
                        && localEnvelope.getCc().length > 0) {
                    count++;
                }
            }

            if (localEnvelope != null && localMessage != null && localPart != null) {
                // subject and content
                return count + 2;
            }

            return 0;
        }

        /**
         * Clears and drops the part list and both maps; the handler's null check on filenameMap
         * keeps a late view result from using them afterwards.
         */
        public void destory() {
            this.localPart = null;
            if (this.parts != null) {
                this.parts.clear();
                this.parts = null;
            }
            if (this.streamMap != null) {
                this.streamMap.clear();
                this.streamMap = null;
            }
            if (this.filenameMap != null) {
                this.filenameMap.clear();
                this.filenameMap = null;
            }
        }

        /**
         * Pulls the focused envelope and message from MailManager into the activity's fields,
         * takes the root part, rebuilds the stream maps and asks the list to redraw.
         */
        public void reset() {

            // These names resolve to the activity's fields, since the adapter declares none of its
            // own.
            localEnvelope = mailManager.getFocusLocalEnvelope();
            localMessage = mailManager.getFocusLocalMessage();

            this.localPart = (localMessage != null) ? localMessage
                    .getRootPart() : null;

            resetStreamMap();
            notifyDataSetChanged();

        }

        /**
         * The maps are created once and cleared on each reset. Parts are rebuilt only when a root
         * part exists, and only parts with a non-null stream are registered, together with their
         * file names.
         */
        private void resetStreamMap() {
            if (this.streamMap == null) {
                this.streamMap = new HashMap<Integer, InputStream>();
            }
            if (this.filenameMap == null) {
                this.filenameMap = new HashMap<Integer, String>();
            }

            this.streamMap.clear();
            this.filenameMap.clear();
            if (this.localPart != null) {
                setParts();

                for (LocalPart part : parts) {
                    if (part.getStream() != null) {
                        this.streamMap.put(part.getId(), part.getStream());
                        this.filenameMap.put(part.getId(), part.getFileName());
                    }
                }
            }
        }

        /**
         * Every row returns the same message.
         */
        @Override
        public LocalMessage getItem(int position) {
            return localMessage;
        }

        public void setParts() {
            this.parts = this.localPart.toList();
        }

        /**
         * Linear search by part id, despite the parameter's name; returns null when no part
         * matches.
         */
        public LocalPart getPart(int position) {
            for (LocalPart part : parts) {
                if (part.getId() == position) {
                    return part;
                }
            }
            return null;
        }

        /**
         * The part id prefix keeps attachments with the same name apart; part 3 becomes "3_"
         * followed by FileUtility.getShortName of the file name.
         */
        private String getCacheFileName(int partId, String fileName) {
            return partId + "_" + FileUtility.getShortName(fileName);
        }

        /**
         * Writes the part's registered stream into the cache directory under its cache name;
         * success is a non-null result from StreamUtility.streamToFile.
         */
        private boolean saveCacheFile(int partId, String fileName) {
            return (StreamUtility.streamToFile(streamMap.get(partId),
                    Constant.CACHE_DIR, getCacheFileName(partId, fileName)) != null);
        }

        /**
         * Copies in 1 KB chunks until read returns zero or less; returns false when either file
         * can't be opened or any read or write fails.
         */
        private boolean copyFile(String src, String target) {
            try {
                File srcFile = new File(src);
                File targetFile = new File(target);
                InputStream in = new FileInputStream(srcFile);
                OutputStream out = new FileOutputStream(targetFile);

                byte[] buffer = new byte[1024];
                int length = -1;
                while ((length = in.read(buffer)) > 0) {
                    out.write(buffer, 0, length);
                }
                in.close();
                out.close();

                return true;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Uses the cached file when it exists; otherwise writes it and checks again that it
         * exists. It then copies it to dest plus the short file name. Every outcome is posted as
         * SAVE_ATTACHMENT_JOB, which the handler reads with arg1 as the part id and arg2 as the
         * result code.
         */
        class SaveAttachmentThread extends Thread {
            private int id;
            private String fileName;
            private String dest;

            public SaveAttachmentThread(int id, String fileName, String dest) {
                this.id = id;
                this.fileName = fileName;
                this.dest = dest;
            }

            @Override
            public void run() {
                File cacheFile = new File(Constant.CACHE_DIR,
                        getCacheFileName(this.id, this.fileName));
                if (!cacheFile.exists()) {
                    if (!saveCacheFile(this.id, this.fileName)) {
                        handler.sendMessage(Utility.buildMessage(
                                SAVE_ATTACHMENT_JOB, new int[]{this.id, Constant.THREAD_RESULT_FAIL}));

                        return;
                    }

                    cacheFile = new File(Constant.CACHE_DIR,
                            getCacheFileName(this.id, this.fileName));
                    if (!cacheFile.exists()) {

                        handler.sendMessage(Utility.buildMessage(
                                SAVE_ATTACHMENT_JOB, new int[]{this.id, Constant.THREAD_RESULT_FAIL}));

                        return;
                    }
                }

                if (!copyFile(cacheFile.getPath(), this.dest
                        + File.separator + FileUtility.getShortName(this.fileName))) {
                    handler.sendMessage(Utility.buildMessage(
                            SAVE_ATTACHMENT_JOB, new int[]{this.id, Constant.THREAD_RESULT_FAIL}));

                    return;
                }

                handler.sendMessage(Utility.buildMessage(SAVE_ATTACHMENT_JOB,
                        new int[]{this.id, Constant.THREAD_RESULT_SUCCESS}));
                super.run();
            }
        }

        /**
         * Makes sure the cache file exists, writing it from the part's stream if needed, then
         * posts VIEW_ATTACHMENT_JOB with the part id and result so the handler can open it.
         */
        class ViewAttachmentThread extends Thread {
            private int id;
            private String fileName;

            public ViewAttachmentThread(int id, String fileName) {
                this.id = id;
                this.fileName = fileName;
            }

            @Override
            public void run() {
                File cacheFile = new File(Constant.CACHE_DIR,
                        getCacheFileName(this.id, this.fileName));
                if (!cacheFile.exists()) {
                    if (!saveCacheFile(this.id, this.fileName)) {
                        handler.sendMessage(Utility.buildMessage(
                                VIEW_ATTACHMENT_JOB, new int[]{this.id, Constant.THREAD_RESULT_FAIL}));

                        return;
                    }
                }

                handler.sendMessage(Utility.buildMessage(VIEW_ATTACHMENT_JOB,
                        new int[]{this.id, Constant.THREAD_RESULT_SUCCESS}));
                super.run();
            }
        }

        /**
         * Created along with the adapter on the main thread, so thread results are handled on the
         * UI thread and the progress dialog is dismissed there. A successful view opens the cached
         * file through a chooser with ACTION_VIEW, using a file Uri and a MIME type looked up from
         * the file name; a save only reports success or failure.
         */
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case VIEW_ATTACHMENT_JOB:
                        hideProgress();
                        if (msg.arg2 == Constant.THREAD_RESULT_FAIL) {
                            Utility.showMessage(getApplication(),
                                    R.string.load_fail);

                            break;
                        } else if (filenameMap == null) {
                            break;
                        }

                        int id = msg.arg1;
                        Intent openIntent = new Intent();
                        openIntent.setAction(Intent.ACTION_VIEW);
                        openIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        openIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        openIntent.setDataAndType(
                                Uri.fromFile(new File(Constant.CACHE_DIR,
                                        getCacheFileName(id,
                                                filenameMap.get(id)))),
                                MimeTypeManager.getInstance(getApplication())
                                        .getMimeType(filenameMap.get(id)));
                        startActivity(Intent.createChooser(openIntent,
                                getString(R.string.open)));
                        break;
                    case SAVE_ATTACHMENT_JOB:
                        hideProgress();
                        if (msg.arg2 == Constant.THREAD_RESULT_SUCCESS) {
                            Utility.showMessage(getApplication(),
                                    R.string.save_file_finish);

                        } else {
                            Utility.showMessage(getApplication(),
                                    R.string.save_file_fail);
                        }
                        break;
                    default:
                        break;

                }

                super.handleMessage(msg);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent targetData) {
        // Only the directory picker's masked request code with RESULT_OK starts a save; anything
        // else goes straight to the default handling.
        if (requestCode == (R.layout.directory_view & 0xffff)
                && resultCode == RESULT_OK) {
            messageAdapter.saveAttachment(targetData);
        }

        super.onActivityResult(requestCode, resultCode, targetData);
    }

    /**
     * Required by View.OnClickListener; this activity's buttons are handled by its View-taking
     * methods and the adapter's listeners.
     */
    @Override
    public void onClick(View v) {
    }
}
