/*
 * Carries the message a new mail is based on, with type MAIL_SOURCE. The constructor prefers the
 * stored copy found by folder full name and uid, falls back to the given message, and leaves the
 * field null for a null source.
 */
package com.tortalia.hibox.newmail;

import com.tortalia.hibox.activity.MailAddActivity;
import com.tortalia.hibox.dao.LocalMessageDao;
import com.tortalia.model.LocalMessage;

public class MailSourceComponent extends NewMailComponent {

	private LocalMessage source;
	

	public MailSourceComponent(MailAddActivity mailAddActivity, LocalMessage source) {
		this.mailAddActivity = mailAddActivity;
		type = NewMailComponent.MAIL_SOURCE;
		if(source != null){
			LocalMessage lm = (new LocalMessageDao(mailAddActivity.getApplicationContext())).getLocalMessage(source.getFolderFullName(), source.getUid());
			if(lm != null){
				this.source = lm;
			}else{
				this.source = source;
			}
		}
	}

	public LocalMessage getSource() {
		return source;
	}


	public void setSource(LocalMessage source) {
		this.source = source;
	}

}
