/*
 * Holds one text field of the new-mail screen: its type code, its starting value and the EditText
 * bound later; getValue returns only the constructor value, not what the EditText shows.
 */
package com.tortalia.hibox.newmail;

import android.widget.EditText;

import com.tortalia.hibox.activity.MailAddActivity;

public class MailTextComponent extends NewMailComponent {

	private EditText text;
	private String value;
	
	public MailTextComponent(MailAddActivity mailAddActivity, int type, String value) {
		this.mailAddActivity = mailAddActivity;
		this.type = type;
		this.value = value;
	}

	public EditText getText() {
		return text;
	}

	public void setText(EditText text) {
		this.text = text;
	}
	
	public String getValue() {
		return value;
	}
}
