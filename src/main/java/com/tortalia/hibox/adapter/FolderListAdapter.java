/*
 * Lists mail folders followed by one extra last row for local drafts, whose count comes from
 * DraftDao. Folder rows use first, mid or last layouts by position and are indented by folder
 * level. Top-level INBOX, Drafts, Sent and Trash get their own icons and localized names. Each
 * folder name is followed by its message count in parentheses, with an unread badge when the
 * folder has unread mail. setFolderList swaps in a new list only when it is non-empty.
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

import com.tortalia.hibox.R;
import com.tortalia.hibox.dao.DraftDao;
import com.tortalia.model.LocalFolder;

import java.util.ArrayList;
import java.util.List;

public class FolderListAdapter extends BaseAdapter {
	
	private Context context;
	private List<LocalFolder> folderList;
	
	/**
	 * Created on first use by getDraftCountStr and then kept.
	 */
	private DraftDao draftDao;
	
	public FolderListAdapter(Context context) {
		super();
		// Starting empty makes getCount 1, so only the drafts row shows until folders arrive.
		folderList = new ArrayList<LocalFolder>();
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		int layoutId;
		// With 3 folders the count is 4: position 0 gets the first layout, positions 1 and 2 get
		// the mid layout, and position 3 gets the last layout. With no folders, position 0 is also
		// the last row and gets the drafts layout.
		if(position == 0 && getCount() > 1){
			layoutId = R.layout.folder_item_first;
		} else if(position == getCount() - 1){
			layoutId = R.layout.folder_item_last;
		} else {
			layoutId = R.layout.folder_item_mid;
		}

		RelativeLayout view = (RelativeLayout)mInflater.inflate(layoutId, null);
		ImageView icon = (ImageView)view.findViewById(R.id.folder_list_icon);
		TextView folderName = (TextView)view.findViewById(R.id.folder_list_name);
		
		// the last row is the local drafts entry
		if(layoutId == R.layout.folder_item_last){
			icon.setImageResource(R.drawable.icon_draft);
			folderName.setText(context.getString(R.string.draft) + getDraftCountStr());
			return view;
		}
		
		LocalFolder folder = getItem(position);
		System.out.println(folder);
		if(folder == null){
			return view;
		}
		// Padding is in pixels and the indent grows by 10 per level, so level 1 gets 10 and level
		// 3 gets 30.
		icon.setPadding(10*(folder.getLevel()), 5, 5, 5);
				
		// Only top-level folders get special icons and names, matched by exact, case-sensitive
		// folder name.
		if(folder.getLevel()==1){
			if(folder.getName().equals("INBOX")) {
				icon.setImageResource(R.drawable.icon_inbox);
				folderName.setText(context.getString(R.string.folder_name_inbox) + getMessageCountStr(folder));
			} else if(folder.getName().equals("Drafts")) {
				icon.setImageResource(R.drawable.icon_draft);
				folderName.setText(context.getString(R.string.folder_name_drafts) + getMessageCountStr(folder));
			} else if(folder.getName().equals("Sent")) {
				icon.setImageResource(R.drawable.icon_sent);
				folderName.setText(context.getString(R.string.folder_name_sent) + getMessageCountStr(folder));
			} else if(folder.getName().equals("Trash")) {
				icon.setImageResource(R.drawable.icon_trash);
				folderName.setText(R.string.folder_name_trash);
				folderName.setText(context.getString(R.string.folder_name_trash) + getMessageCountStr(folder));
			} else {
				icon.setImageResource(R.drawable.icon_mail_folder);
				folderName.setText(folder.getName() + getMessageCountStr(folder));
			}
		} else {
			icon.setImageResource(R.drawable.icon_mail_folder);
			folderName.setText(folder.getName() + getMessageCountStr(folder));
		}
		
		// The badge is only filled when the unread count is above 0. Because every row is freshly
		// inflated, other rows keep the layout's default.
		if(folder.getUnreadMessageCount() > 0) {
			TextView count = (TextView)view.findViewById(R.id.folder_list_count);
			count.setText(String.valueOf(folder.getUnreadMessageCount()));
			count.setBackgroundResource(R.drawable.textview_count);
		}
		
		return view;
	}

	public int getCount() {
		// The extra one is the drafts row.
		return folderList.size()+1;
	}

	public LocalFolder getItem(int position) {
		// The drafts position, which equals the folder count, returns null.
		if(position < folderList.size()) {
			return folderList.get(position);	
		} else {
			return null;
		}
	}

	public long getItemId(int position) {
		return position;
	}
	
	public List<LocalFolder> getFolderList() {
		return folderList;
	}

	public void setFolderList(List<LocalFolder> folderList) {
		// Null or empty input is ignored, which keeps the current list and skips the redraw.
		if(folderList != null && folderList.size() > 0) {
			this.folderList = folderList;
			this.notifyDataSetChanged();
		}
	}
	
	private String getMessageCountStr(LocalFolder folder){
		// For example, a folder with 12 messages gives "(12)".
		return "(" + folder.getMessageCount() + ")";
	}
	
	private String getDraftCountStr(){
		if(draftDao == null) {
			draftDao = new DraftDao(context);
		}
		// The DAO is queried every time the drafts row is drawn, so the count follows storage.
		return "(" + draftDao.getCount() + ")";
	}
}
