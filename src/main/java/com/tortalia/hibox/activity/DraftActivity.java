/*
 * Shows the saved drafts in a list, with a normal mode and an edit mode switched by
 * changeActivityMode. In normal mode a tap opens the draft in MailAddActivity by its id. In edit
 * mode taps mark drafts for deletion, and doDeleteMessage removes the marked ones through
 * DraftDao. The adapter is repainted on each resume and by the refresh button, and destroyed in
 * onDestroy.
 */
package com.tortalia.hibox.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.tortalia.hibox.R;
import com.tortalia.hibox.adapter.DraftListAdapter;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.dao.DraftDao;
import com.tortalia.hibox.util.Utility;
import com.tortalia.model.DraftHeader;

import java.util.Date;

public class DraftActivity extends AppCompatActivity implements AdapterView.OnItemClickListener{

    private static final String TAG = "DraftActivity";
    private ListView draftListView;
    private TextView folderNameTv;
    private Button backBtn;
    private Button activityModeBtn;
    private Button refreshBtn;
    private Button newMailBtn;
    private Button deleteMailBtn;
    private TextView refreshTimeTv;

    private DraftDao draftDao;
    private DraftListAdapter draftListAdapter;

    /**
     * Mirrors the adapter's edit flag; changeActivityMode flips both together.
     */
    private boolean isInEdit ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_draft);
        initView();
        initData();
    }

    @Override
    protected void onResume() {
        draftListAdapter.repaint();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        draftListAdapter.destory();
        super.onDestroy();
    }

    private void initView() {
        // Set before the adapter is built, because the adapter takes this value in its
        // constructor.
        isInEdit = false;
        draftListView = (ListView) findViewById(R.id.draft_list);
        draftListAdapter = new DraftListAdapter(getApplication(),isInEdit);
        draftListView.setAdapter(draftListAdapter);
        draftListView.setOnItemClickListener(this);
        folderNameTv = (TextView) findViewById(R.id.folder_name);
        folderNameTv.setText(R.string.draft);
        refreshTimeTv = (TextView) findViewById(R.id.main_refresh_time);
        refreshTimeTv.setText(getString(R.string.main_refresh_time, getString(R.string.main_not_yet_refresh)));
        activityModeBtn = (Button) findViewById(R.id.activity_mode_btn);
        backBtn = (Button) findViewById(R.id.back_btn);
        refreshBtn = (Button) findViewById(R.id.sync_refresh);
        newMailBtn = (Button) findViewById(R.id.new_mail);
        deleteMailBtn = (Button) findViewById(R.id.delete_mail_btn);

    }

    private void initData() {
        // draftDao exists only after initView returns; nothing in initView uses it.
        draftDao = new DraftDao(getApplication());
    }

    public void goBack(View v) {
        finish();
    }

    /**
     * Refresh only repaints the adapter, so the refresh time label keeps its initial
     * not-yet-refreshed text.
     */
    public synchronized void doSync(View v) {
        draftListAdapter.repaint();
    }

    public void changeActivityMode(View v) {
        // Edit mode hides the back, refresh, refresh time and new mail controls and shows the
        // delete button; leaving edit mode restores them.
        isInEdit = !isInEdit;
        backBtn.setVisibility(isInEdit ? View.GONE : View.VISIBLE);
        activityModeBtn.setText(isInEdit ? R.string.complete : R.string.edit);
        refreshBtn.setVisibility(isInEdit ? View.GONE : View.VISIBLE);
        refreshTimeTv.setVisibility(isInEdit ? View.GONE : View.VISIBLE);
        newMailBtn.setVisibility(isInEdit ? View.GONE : View.VISIBLE);
        deleteMailBtn.setVisibility(isInEdit ? View.VISIBLE : View.GONE);
        draftListAdapter.setInEdit(isInEdit);
    }


    public void callNewMail(View v) {
        Intent intent = new Intent(this, MailAddActivity.class);
        startActivity(intent);
    }

    public void doDeleteMessage(View v) {
        // With no draft marked, only a message is shown.
        if (draftListAdapter.getDeleteCount() <= 0) {
            Utility.showMessage(getApplication(), R.string.delete_message_not_select);
            return;
        }
        DraftHeader header;
        // Marked drafts are deleted one by one through the dao before the adapter repaints, and
        // the label then shows the count the repainted adapter reports.
        for (int index = 0; index < draftListAdapter.getCount(); index++) {
            header = draftListAdapter.getItem(index);
            if (header.isDelete()) {
                draftDao.deleteDraft(header.getId());
            }
        }
        draftListAdapter.repaint();
        deleteMailBtn.setText(getString(R.string.delete_message_count, draftListAdapter.getDeleteCount()));
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        DraftHeader header = draftListAdapter.getItem(position);
        if(header == null){
            return;
        }
        if (isInEdit) {
            // Each tap toggles the mark, so a second tap unmarks the draft; the delete label shows
            // the new count.
            header.setDelete(!header.isDelete());
            draftListAdapter.notifyDataSetChanged();
            deleteMailBtn.setText(getString(R.string.delete_message_count, draftListAdapter.getDeleteCount()));
        } else {
            Intent intent = new Intent(this, MailAddActivity.class);
            // The draftId extra tells MailAddActivity which draft to open, while callNewMail
            // starts it without one.
            intent.putExtra("draftId",header.getId());
            startActivity(intent);
        }
    }

    private void refreshTime() {
       // Formats the current time with Constant.REFRESH_DATE_FORMAT into the refresh label.
       refreshTimeTv.setText(getString(R.string.main_refresh_time, Constant.REFRESH_DATE_FORMAT.format(new Date())));
   }
}
