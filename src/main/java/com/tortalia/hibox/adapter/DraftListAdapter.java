/*
 * Lists locally saved draft headers, loaded through DraftDao, and builds a new draft_item row for
 * each position. Each row shows whether the draft is a forward, a reply or a new mail, when it was
 * created, and its subject. In edit mode a check icon shows each draft's delete mark and the
 * detail arrow is hidden. repaint reloads the headers from the DAO, setInEdit switches mode, and
 * getDeleteCount counts the drafts marked for deletion.
 */
package com.tortalia.hibox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortalia.constant.MailConstant;
import com.tortalia.hibox.R;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.dao.DraftDao;
import com.tortalia.model.DraftHeader;
import com.tortalia.util.ValidationUtility;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DraftListAdapter extends BaseAdapter {
	
	private final static String TAG = "DraftListAdapter";
	
	/**
	 * When true, rows show the delete check box instead of the detail arrow.
	 */
	private boolean isInEdit;
	private Context context;
    private List<DraftHeader> draftHeaders;
    private Calendar calendar;
    private DraftDao draftDao;
    
	public DraftListAdapter(Context context, boolean isInEdit) {
		super();
		this.draftDao = new DraftDao(context);
		this.context = context;
		this.isInEdit = isInEdit;
		// Headers are read once here, so later changes in storage appear only after repaint.
		draftHeaders = this.draftDao.getDraftHeaders();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The calendar is refreshed for each row so that the "today" test below uses the current
		// date.
		calendar = Calendar.getInstance();
		RelativeLayout view = (RelativeLayout)layoutInflater.inflate(R.layout.draft_item, null);
		DraftHeader draftHeader = getItem(position);
		
		ImageView deleteIcon = (ImageView) view.findViewById(R.id.envelope_delete_icon);
		// The checked icon reflects isDelete, but it is only visible in edit mode.
		deleteIcon.setVisibility(isInEdit ? View.VISIBLE : View.GONE);
		if(draftHeader.isDelete()){
			deleteIcon.setImageResource(R.drawable.icon_checked);
		} else {
			deleteIcon.setImageResource(R.drawable.icon_unchecked);
		}
		
		// 2 = forward, 3 = reply
		TextView mode = (TextView)view.findViewById(R.id.draft_mode);
		if(draftHeader.getMode() == MailConstant.FORWARD_MAIL){
			mode.setText(R.string.forward_mail);
		} else if(draftHeader.getMode() == MailConstant.REPLY_MAIL){
			mode.setText(R.string.reply_mail);
		} else {
			mode.setText(R.string.add_mail);
		}
		
		// The header id is read as a creation time in milliseconds since the epoch.
		Date createDate = new Date(draftHeader.getId());
		TextView date = (TextView)view.findViewById(R.id.create_date);
		// Drafts created today show only the time, and older drafts show the date. Date.getYear
		// counts from 1900, hence the +1900 before comparing with Calendar.YEAR, while month
		// (zero-based) and day of month number the same way in both.
		if((createDate.getYear()+1900 == calendar.get(Calendar.YEAR))
				&& (createDate.getMonth() == calendar.get(Calendar.MONTH))
				&& (createDate.getDate() == calendar.get(Calendar.DATE))){
			date.setText(Constant.ENVELOPE_TIME_FORMAT.format(createDate));
		} else {
			date.setText(Constant.ENVELOPE_DATE_FORMAT.format(createDate));
		}
		
		TextView subject = (TextView)view.findViewById(R.id.draft_subject);
		// An empty subject is replaced by the localized no-subject text.
		subject.setText(ValidationUtility.isEmpty(draftHeader.getSubject()) ?
        		context.getString(R.string.no_subject) : draftHeader.getSubject());
		
		ImageView messageDetail = (ImageView)view.findViewById(R.id.message_detail_icon);
		messageDetail.setVisibility(isInEdit ? View.GONE : View.VISIBLE);
		return view;
	}
	
	public int getCount() {
		return draftHeaders.size();
	}

	public DraftHeader getItem(int position) {
		return draftHeaders.get(position);
	}

	public long getItemId(int position) {
		return position;
	}
	
	public void repaint() {
		// The list is reloaded from the DAO rather than edited in place, so rows match storage
		// after any save or delete.
		draftHeaders = this.draftDao.getDraftHeaders();
		this.notifyDataSetChanged();
	}
	
	public void destory(){
		
	}
	
	public int getDeleteCount() {
		// A null or empty list returns 0 without looping.
		if(draftHeaders != null && draftHeaders.size() > 0) {
			int count = 0;
			for(DraftHeader draftHeader : draftHeaders) {
				if(draftHeader.isDelete()) {
					count++;
				}
			}
			return count;
		} else {
			return 0;
		}
	}
	
	public void setInEdit(boolean isInEdit) {
		// The list is redrawn only when the mode actually changes.
		if(this.isInEdit != isInEdit) {
			this.isInEdit = isInEdit;
			this.notifyDataSetChanged();
		}
	}
}
