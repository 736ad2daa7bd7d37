/*
 * Base for new-mail screen components, with type codes 0 to 6 naming the field; subclasses set
 * mailAddActivity and type in their constructors.
 */
package com.tortalia.hibox.newmail;

import com.tortalia.hibox.activity.MailAddActivity;

public abstract class NewMailComponent {

	public final static int MAIL_TO = 0;
	public final static int MAIL_CC = 1;
	public final static int MAIL_BCC = 2;
	public final static int MAIL_SUBJECT = 3;
	public final static int MAIL_CONTENT = 4;
	public final static int MAIL_ATTACHMENT = 5;
	public final static int MAIL_SOURCE = 6;
	
	protected MailAddActivity mailAddActivity;
	protected int type;	

	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
}
