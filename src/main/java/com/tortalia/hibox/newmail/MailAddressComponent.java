/*
 * Holds the recipient addresses for one address field of the new-mail screen and keeps up to two
 * views showing them. Tapping the text view or the button records this field's type on the
 * activity and then opens the contact list editor or the group picker for a result. Every change
 * to the views or the list goes through displayMails, so both views always show the current list.
 * getMailString gives the full comma-joined form of the list.
 */
package com.tortalia.hibox.newmail;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tortalia.hibox.activity.ContactListEditActivity;
import com.tortalia.hibox.activity.GroupContactPickerActivity;
import com.tortalia.hibox.activity.MailAddActivity;
import com.tortalia.hibox.parcelable.MailDisplay;

import java.util.ArrayList;
import java.util.Iterator;

public class MailAddressComponent extends NewMailComponent {

	private TextView text;
	private EditText etext;
	private ImageButton button;
	private ArrayList<MailDisplay> mails;

	/**
	 * A null list becomes an empty one, so addMails and displayMails can iterate right after
	 * construction.
	 */
	public MailAddressComponent(MailAddActivity mailAddActivity, int type, ArrayList<MailDisplay> mails) {
		this.mailAddActivity = mailAddActivity;
		this.type = type;
		this.mails = mails;
		if(this.mails == null) {
			this.mails = new ArrayList<MailDisplay>();
		}
	}

	public TextView getText() {
		return text;
	}
	
	public EditText getEditText(){
		return etext;
	}

	/**
	 * Binding the view also wires its click and shows the current list at once.
	 */
	public void setText(TextView text) {
		this.text = text;
		this.text.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					mailAddActivity.setWorkingType(type);

					Intent contactIntent = new Intent(mailAddActivity, ContactListEditActivity.class);
					// The inner class reads the mails field at click time, so the editor gets
					// whatever list setMails last stored.
					contactIntent.putParcelableArrayListExtra("addresses", mails);
					mailAddActivity.startActivityForResult(contactIntent, MailAddActivity.REQUEST_CONTACT_LIST_EDIT);
				}
			});

		displayMails();
	}
	
	public void setEditText(EditText etext) {
		this.etext = etext;
		displayMails();
	}
	
	public ImageButton getButton() {
		return button;
	}

	public void setButton(ImageButton button) {
		this.button = button;
		this.button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mailAddActivity.setWorkingType(type);
				Intent groupIntent = new Intent(mailAddActivity, GroupContactPickerActivity.class);
				mailAddActivity.startActivityForResult(groupIntent, MailAddActivity.REQUEST_GROUP_CONTACT_PICKER);
			}
		});
	}

	public ArrayList<MailDisplay> getMails() {
		return mails;
	}

	/**
	 * Each entry is followed by a comma, the last included: "Ann"/"a@x" and address "b@y" give
	 * "Ann<a@x>,b@y,". A null or empty list gives "".
	 */
	public String getMailString() {
		if(mails == null || mails.size() <= 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		
		for (Iterator iterator = mails.iterator(); iterator.hasNext();) {
			MailDisplay mailDisplay = (MailDisplay) iterator.next();
			sb.append(mailDisplay.getDisplayAllData()+",");
		}
		
		return sb.toString();
	}
	public void setMails(ArrayList<MailDisplay> mails) {
		this.mails = mails;
		displayMails();
	}

	/**
	 * Duplicates are found with MailDisplay.equals, which compares name and address, so one
	 * address under two names is kept twice. The passed list itself is not changed.
	 */
	public void addMails(ArrayList<MailDisplay> mails) {
		if(mails == null || mails.size() <= 0) {
			return;
		}
		for (Iterator iterator = mails.iterator(); iterator.hasNext();) {
			MailDisplay mailDisplay = (MailDisplay) iterator.next();
			if(!this.mails.contains(mailDisplay)) {
				this.mails.add(mailDisplay);
			}
		}
		displayMails();
	}

	/**
	 * Both views get the short form, names where present: "Ann" and "b@y" build ",Ann,b@y", and
	 * the leading comma is then cut.
	 */
	private void displayMails() {		
		if (text != null) {
			String s = "";
			
				for (Iterator iterator = mails.iterator(); iterator.hasNext();) {
					MailDisplay mailDisplay = (MailDisplay) iterator.next();
					s += "," + mailDisplay.getDisplayData();
				}
			
			if (s.length() > 0) {
				// 은에 적어도 하나의 콤마가 있음.
				s = s.substring(1);
			}

			text.setText(s);
		}
		
		if(etext != null){
			String s = "";
			
			for (Iterator iterator = mails.iterator(); iterator.hasNext();) {
				MailDisplay mailDisplay = (MailDisplay) iterator.next();
				s += "," + mailDisplay.getDisplayData();
			}
		
		if (s.length() > 0) {
			// 은에 적어도 하나의 콤마가 있음.
			s = s.substring(1);
		}

		etext.setText(s);
		}
	}
}
