package com.tortalia.hibox.newmail;

import com.tortalia.hibox.activity.MailAddActivity;
import com.tortalia.model.Attachment;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the files to be sent with the new mail. The type is always MAIL_ATTACHMENT.
 */
public class MailAttachmentComponent extends NewMailComponent {

	private List<Attachment> attachments;

	public MailAttachmentComponent(MailAddActivity mailAddActivity, List<Attachment> attachments) {
		this.mailAddActivity = mailAddActivity;
		type = NewMailComponent.MAIL_ATTACHMENT;
		// A null list becomes an empty one, so the adapter can iterate and remove without checks.
		this.attachments = attachments;
		if(this.attachments == null) {
			this.attachments = new ArrayList<Attachment>();
		}
	}

	/**
	 * The live list: the adapter removes from it directly.
	 */
	public List<Attachment> getAttachments() {
		return attachments;
	}

	public void addAttachment(Attachment attachment) {
		attachments.add(attachment);
	}
}
