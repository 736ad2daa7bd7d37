/*
 * Shows the focused mail message as a list of four rows: the sender, the recipient, the subject
 * with its received date, and a body row that draws text parts in WebViews and lists attachments
 * with preview and save buttons. reset loads the focused envelope and message from MailManager and
 * turns the root part into the parts list. It also indexes each part's stream and file name by
 * part id in streamMap and filenameMap. A preview click starts ViewAttachmentThread, and a save
 * click opens DirectorySelectorActivity, whose result the host must pass to saveAttachment to
 * start SaveAttachmentThread. Both threads write the attachment to a cache file when none exists,
 * then report through handler, which closes the progress dialog and shows a message or an app
 * chooser.
 */
package com.tortalia.hibox.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortalia.hibox.R;
import com.tortalia.hibox.activity.DirectorySelectorActivity;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.parcelable.MailDisplay;
import com.tortalia.hibox.util.Utility;
import com.tortalia.hibox.util.mimetype.MimeTypeManager;
import com.tortalia.manager.MailManager;
import com.tortalia.model.LocalEnvelope;
import com.tortalia.model.LocalMessage;
import com.tortalia.model.LocalPart;
import com.tortalia.util.StreamUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeUtility;

@Deprecated
public class MessageAdapter extends BaseAdapter {
    /**
     * Job codes carried in msg.what, so that handler can tell which kind of worker thread
     * finished.
     */
    private static final int VIEW_ATTACHMENT_JOB = 1;
    private static final int SAVE_ATTACHMENT_JOB = 2;

    private Activity activity;
    private ProgressDialog progressDialog;
    private LocalEnvelope localEnvelope;
    private LocalMessage localMessage;
    private LocalPart localPart;
    private List<LocalPart> parts;

    /**
     * Keyed by LocalPart id, and filled only for parts whose stream is non-null. The buttons act
     * only on ids that have an entry here.
     */
    private Map<Integer, InputStream> streamMap;
    /**
     * Uses the same keys as streamMap and holds each part's file name as given, which may include
     * directories. getBaseName strips those for the cache and save names.
     */
    private Map<Integer, String> filenameMap;

    /**
     * Takes the worker results on the thread that created the adapter. arg1 is the part id and
     * arg2 is a THREAD_RESULT_* code, both passed to Utility.buildMessage by the threads.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SAVE_ATTACHMENT_JOB:
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();

                    // Any arg2 other than the success code is reported as a failed save.
                    if (msg.arg2 == Constant.THREAD_RESULT_SUCCESS)
                        Utility.showMessage(activity.getApplication(), R.string.save_file_finish);
                    else
                        Utility.showMessage(activity.getApplication(), R.string.save_file_fail);
                    break;
                case VIEW_ATTACHMENT_JOB:
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();

                    // Here only the explicit fail code counts as failure, and any other value goes
                    // on to open the file.
                    if (msg.arg2 == Constant.THREAD_RESULT_FAIL) {
                        Utility.showMessage(activity.getApplication(), R.string.load_fail);
                    } else {
                        // Rebuilds the cache path the thread wrote (part id, underscore, base
                        // name) and takes the MIME type from the file name, so the chooser can
                        // offer matching viewers.
                        final int id = msg.arg1;
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setDataAndType(Uri.fromFile(new File(Constant.CACHE_DIR, getCacheFileName(id, filenameMap.get(id)))), MimeTypeManager.getInstance(activity.getBaseContext()).getMimeType(filenameMap.get(id)));
                        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.open)));
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * progressDialog may be null, and each use checks for that. reset runs at once so the rows
     * reflect the message in focus now.
     */
    public MessageAdapter(Activity activity, ProgressDialog progressDialog) {
        this.activity = activity;
        this.progressDialog = progressDialog;

        reset();
    }

    /**
     * Position 0 is From, 1 is To, 2 is subject and date, and 3 is the body, while any other
     * position returns null. A new view is inflated on every call and convertView is not reused.
     */
    @SuppressLint("StringFormatMatches")
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        String address = null;

        if (position <= 1) {
            RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.message_address_item, null);
            ((TextView) view.findViewById(R.id.address_title)).setText(position == 0 ? R.string.message_from : R.string.message_to);
            TextView value = (TextView) view.findViewById(R.id.address_value);

            // Only the first From or To address is shown, with MIME encoded words decoded. An
            // unsupported charset falls back to the raw address, and any other exception leaves
            // address null, so the value stays blank.
            try {
                address = position == 0 ? MimeUtility.decodeText(localEnvelope.getFrom()[0].toString()) : MimeUtility.decodeText(localEnvelope.getTo()[0].toString());
            } catch (UnsupportedEncodingException e) {
                address = position == 0 ? localEnvelope.getFrom()[0].toString() : localEnvelope.getTo()[0].toString();
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (address != null)
                value.setText(new MailDisplay(address).getDisplayData());
            return view;
        } else if (position == 2) {
            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.message_subject_item, null);
            ((TextView) view.findViewById(R.id.subject_value)).setText(localEnvelope.getSubject());
            ((TextView) view.findViewById(R.id.subject_date)).setText(Constant.MESSAGE_DATE_FORMAT.format(localEnvelope.getReceivedDate()));
            return view;
        } else if (position == 3) {
            Log.d(this.toString(), "==begin load contant");
            LinearLayout view = (LinearLayout) inflater.inflate(R.layout.message_content_item, null);

            // parts is normally filled by resetStreamMap. This covers the case where it has not
            // been built yet.
            if (parts == null)
                setParts();

            // A part with text content becomes a WebView. A part without text becomes an
            // attachment row only when its disposition is "attachment" or "inline", ignoring case,
            // and any other part is skipped.
            for (LocalPart localPart : parts) {
                if (localPart.getTextContent() != null) {
                    WebView webView = new WebView(view.getContext());

                    // Scripts in message HTML stay disabled, and zoom with built-in controls is
                    // turned on for reading.
                    webView.getSettings().setJavaScriptEnabled(false);
                    webView.getSettings().setSupportZoom(true);
                    webView.getSettings().setBuiltInZoomControls(true);
                    webView.forceLayout();

                    // Loads with no base URL, using the MIME type that StreamUtility derives from
                    // the part type, and declares the text as UTF-8.
                    webView.loadDataWithBaseURL(null, localPart.getTextContent().toString(), StreamUtility.getMimeType(localPart.getType()), "utf-8", null);
                    view.addView(webView);
                } else if (localPart.getDisposition() != null && (localPart.getDisposition().equalsIgnoreCase("attachment") || localPart.getDisposition().equalsIgnoreCase("inline"))) {
                    RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.message_attachment_item, null);

                    ((TextView) layout.findViewById(R.id.attachment_name)).setText(localPart.getFileName());
                    TextView attachmentSize = ((TextView) layout.findViewById(R.id.attachment_size));
                    int size = localPart.getSize();

                    // Size is shown in the largest unit it strictly exceeds, with integer division
                    // cutting off the fraction. For example, 1,572,864 bytes is more than
                    // 1,048,576 and shows as 1 MB, while exactly 1024 bytes shows in bytes.
                    if (size > 1024 * 1024 * 1024)
                        attachmentSize.setText(activity.getString(R.string.size_gb, size / 1024 / 1024 / 1024));
                    else if (size > 1024 * 1024)
                        attachmentSize.setText(activity.getString(R.string.size_mb, size / 1024 / 1024));
                    else if (size > 1024)
                        attachmentSize.setText(activity.getString(R.string.size_kb, size / 1024));
                    else
                        attachmentSize.setText(activity.getString(R.string.size_b, size));

                    Button preview = (Button) layout.findViewById(R.id.attachment_preview_btn);
                    // The part id travels in the button hint, and the click handler parses it back
                    // to find its part.
                    preview.setHint(localPart.getId() + "");
                    preview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LocalPart localPart = getPart(Integer.parseInt(((Button) v).getHint().toString()));

                            // A click does nothing when the part is not found or has no stream in
                            // streamMap.
                            if (localPart != null && streamMap.get(localPart.getId()) != null) {
                                if (progressDialog != null) {
                                    progressDialog.setMessage(activity.getString(R.string.process_wait_load));
                                    progressDialog.show();
                                }
                                new ViewAttachmentThread(localPart.getId(), filenameMap.get(localPart.getId())).start();
                            }
                        }
                    });
                    // Preview and save are enabled only when the message's isCacheAttachment flag
                    // is set.
                    preview.setEnabled(localMessage.isCacheAttachment());

                    Button save = (Button) layout.findViewById(R.id.attachment_save_btn);
                    save.setHint(localPart.getId() + "");
                    save.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LocalPart localPart = getPart(Integer.parseInt(((Button) v).getHint().toString()));

                            if (localPart != null && streamMap.get(localPart.getId()) != null) {
                                Intent i = new Intent(activity, DirectorySelectorActivity.class);
                                // These extras go to DirectorySelectorActivity and are expected
                                // back in the result Intent that saveAttachment reads.
                                i.putExtra("partId", localPart.getId());
                                i.putExtra("fileName", filenameMap.get(localPart.getId()));
                                i.putExtra("mode", DirectorySelectorActivity.FOLDER_MODE);
                                // R.layout.directory_view serves as the request code. The host
                                // activity must match it in its result handling and pass the
                                // returned Intent to saveAttachment.
                                activity.startActivityForResult(i, R.layout.directory_view);
                            }
                        }
                    });
                    save.setEnabled(localMessage.isCacheAttachment());

                    view.addView(layout);
                }
            }
            return view;
        }
        return null;
    }

    /**
     * Reads the part id and file name sent with the selector request, plus the chosen directory
     * under "result". A missing part id (the -1 default) shows a load failure and starts no
     * thread.
     */
    public void saveAttachment(Intent i) {
        int partId = i.getIntExtra("partId", -1);
        String fileName = i.getStringExtra("fileName");
        String dest = i.getStringExtra("result");

        if (partId == -1) {
            Utility.showMessage(activity.getApplication(), R.string.load_fail);
        } else {
            if (progressDialog != null) {
                progressDialog.setMessage(activity.getString(R.string.process_wait_load));
                progressDialog.show();
            }
            new SaveAttachmentThread(partId, fileName, dest).start();
        }
    }

    /**
     * Returns four rows only when the envelope, the message and the root part are all present, and
     * otherwise the list is empty.
     */
    public int getCount() {
        return (localEnvelope != null && localMessage != null && localPart != null) ? 4 : 0;
    }

    /**
     * Clears the maps and the parts list and drops every reference, including the activity. The
     * adapter is not usable after this call.
     */
    public void destory() {
        activity = null;
        progressDialog = null;
        localEnvelope = null;
        localMessage = null;
        localPart = null;

        if (parts != null) {
            parts.clear();
            parts = null;
        }

        if (streamMap != null) {
            streamMap.clear();
            streamMap = null;
        }

        if (filenameMap != null) {
            filenameMap.clear();
            filenameMap = null;
        }
    }

    /**
     * Reloads whatever message MailManager has in focus. With no message the root part is null, so
     * getCount returns 0 after the refresh.
     */
    public void reset() {
        localEnvelope = MailManager.getInstance().getFocusLocalEnvelope();
        localMessage = MailManager.getInstance().getFocusLocalMessage();
        localPart = localMessage != null ? localMessage.getRootPart() : null;

        resetStreamMap();
        this.notifyDataSetChanged();
    }

    /**
     * Creates the maps on first use and clears them each time, so entries from an earlier message
     * never remain.
     */
    private void resetStreamMap() {
        if (streamMap == null)
            streamMap = new HashMap<Integer, InputStream>();
        if (filenameMap == null)
            filenameMap = new HashMap<Integer, String>();

        streamMap.clear();
        filenameMap.clear();

        // Only parts that have a stream get entries, and a part without one is left out of both
        // maps.
        if (localPart != null) {
            setParts();
            for (LocalPart localPart : parts) {
                if (localPart.getStream() != null) {
                    streamMap.put(localPart.getId(), localPart.getStream());
                    filenameMap.put(localPart.getId(), localPart.getFileName());
                }
            }
        }
    }

    /**
     * Row ids are simply the positions 0 to 3.
     */
    public long getItemId(int position) {
        return position;
    }

    /**
     * Every position returns the same focused message.
     */
    public LocalMessage getItem(int position) {
        return localMessage;
    }

    /**
     * Needs a non-null root part, and replaces parts with the list built from it.
     */
    public void setParts() {
        parts = localPart.toList();
    }

    /**
     * Searches parts in order and returns the first part with a matching id, or null when none
     * matches. parts must already be set.
     */
    public LocalPart getPart(int partId) {
        for (LocalPart localPart : parts) {
            if (localPart.getId() == partId)
                return localPart;
        }
        return null;
    }

    /**
     * The id prefix keeps same-named attachments apart in the cache. For example, part 3 named
     * "docs/a.pdf" becomes "3_a.pdf".
     */
    private String getCacheFileName(int partId, String fileName) {
        return partId + "_" + getBaseName(fileName);
    }

    private static String getBaseName(String fileName) {
        return fileName == null ? null : new File(fileName).getName();
    }

    /**
     * Succeeds when StreamUtility returns a non-null result for the part's stream written into the
     * cache directory.
     */
    private boolean saveCacheFile(int partId, String fileName) {
        return StreamUtility.streamToFile(streamMap.get(partId), Constant.CACHE_DIR, getCacheFileName(partId, fileName)) != null;
    }

    /**
     * Copies 1 KB at a time until read returns no more bytes. A failure to open or copy is logged
     * and returns false.
     */
    private boolean copyFile(String source, String dest) {
        try {
            File sourceFile = new File(source);
            File destinyFile = new File(dest);

            InputStream in = new FileInputStream(sourceFile);
            OutputStream out = new FileOutputStream(destinyFile);

            byte[] buffer = new byte[1024];
            int length;

            while ((length = in.read(buffer)) > 0)
                out.write(buffer, 0, length);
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

    /**
     * Runs off the UI thread and always ends by sending exactly one VIEW_ATTACHMENT_JOB result to
     * handler.
     */
    class ViewAttachmentThread extends Thread {
        private int id;
        private String fileName;

        public ViewAttachmentThread(int id, String fileName) {
            this.id = id;
            this.fileName = fileName;
        }

        public void run() {
            // An existing cache file is reused, and the stream is written only when the file is
            // absent.
            if (!new File(Constant.CACHE_DIR, getCacheFileName(id, fileName)).exists()) {
                if (!saveCacheFile(id, fileName)) {
                    handler.sendMessage(Utility.buildMessage(VIEW_ATTACHMENT_JOB, id, Constant.THREAD_RESULT_FAIL));
                    return;
                }
            }
            handler.sendMessage(Utility.buildMessage(VIEW_ATTACHMENT_JOB, id, Constant.THREAD_RESULT_SUCCESS));
            super.run();
        }
    }

    class SaveAttachmentThread extends Thread {
        private int id;
        private String fileName;
        private String dest;

        public SaveAttachmentThread(int id, String fileName, String dest) {
            this.id = id;
            this.fileName = fileName;
            this.dest = dest;
        }

        /**
         * Ensures the cache file exists, then copies it into the chosen directory. Each failure
         * sends a fail result and stops.
         */
        public void run() {
            File file = new File(Constant.CACHE_DIR, getCacheFileName(id, fileName));
            if (!file.exists()) {
                if (!saveCacheFile(id, fileName)) {
                    handler.sendMessage(Utility.buildMessage(SAVE_ATTACHMENT_JOB, id, Constant.THREAD_RESULT_FAIL));
                    return;
                }
                // Checks the file again after writing, so an unconfirmed cache file is reported as
                // a failure before any copy starts.
                file = new File(Constant.CACHE_DIR, getCacheFileName(id, fileName));
                if (!file.exists()) {
                    handler.sendMessage(Utility.buildMessage(SAVE_ATTACHMENT_JOB, id, Constant.THREAD_RESULT_FAIL));
                    return;
                }
            }

            // The target is dest plus the base name. For example, dest "/sdcard/Download" and the
            // name "docs/a.pdf" give "/sdcard/Download/a.pdf".
            if (!copyFile(file.getPath(), dest + File.separator + getBaseName(fileName))) {
                handler.sendMessage(Utility.buildMessage(SAVE_ATTACHMENT_JOB, id, Constant.THREAD_RESULT_FAIL));
                return;
            }
            handler.sendMessage(Utility.buildMessage(SAVE_ATTACHMENT_JOB, id, Constant.THREAD_RESULT_SUCCESS));
            super.run();
        }
    }
}
