package com.tortalia.hibox.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tortalia.constant.MailConstant;
import com.tortalia.hibox.R;
import com.tortalia.hibox.adapter.NewMailAdapter;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.dao.AccountDao;
import com.tortalia.hibox.dao.DraftDao;
import com.tortalia.hibox.newmail.MailAddressComponent;
import com.tortalia.hibox.newmail.MailAttachmentComponent;
import com.tortalia.hibox.newmail.MailSourceComponent;
import com.tortalia.hibox.newmail.MailTextComponent;
import com.tortalia.hibox.newmail.NewMailComponent;
import com.tortalia.hibox.parcelable.MailDisplay;
import com.tortalia.hibox.util.Utility;
import com.tortalia.mail.facade.MessageFacade;
import com.tortalia.mail.facade.impl.MessageFacadeImpl;
import com.tortalia.manager.MailAccountManager;
import com.tortalia.manager.MailManager;
import com.tortalia.model.Attachment;
import com.tortalia.model.Draft;
import com.tortalia.model.LocalEnvelope;
import com.tortalia.model.LocalMessage;
import com.tortalia.model.LocalPart;
import com.tortalia.util.ValidationUtility;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.mail.Address;
import javax.mail.Message.RecipientType;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Compose screen for a new mail (mode 1), a forward (mode 2) or a reply (mode 3). Extras: "mode",
 * "to" (ArrayList<MailDisplay> from the address book screens) and "draftId" (reopens a saved
 * Draft). The original of a reply or forward is the message focused in MailManager. Sending runs on
 * a worker thread; the result is shown as a toast and the screen closes once the mail is sent.
 */
public class MailAddActivity extends AppCompatActivity {

	private static final String TAG = "MailAddActivity";

	/**
	 * ContactListEditActivity, started by MailAddressComponent with request code 10.
	 */
	public static final int REQUEST_CONTACT_LIST_EDIT = 10;
	public static final int REQUEST_GROUP_CONTACT_PICKER = R.layout.activity_group_contact_picker & 0xffff;
	public static final int REQUEST_ATTACHMENT = R.layout.activity_attachment & 0xffff;

	private MailManager mailManager;
	private MessageFacade messageFacade;
	private DraftDao draftDao;

	private ListView newMailListView;
	private NewMailAdapter newMailAdapter;
	private ProgressDialog progressDialog;

	private MailAddressComponent toComponent;
	private MailAddressComponent ccComponent;
	private MailAddressComponent bccComponent;
	private MailTextComponent subjectComponent;
	private MailTextComponent contentComponent;
	private MailAttachmentComponent attachmentComponent;
	private MailSourceComponent sourceComponent;

	/**
	 * 1 new, 2 forward, 3 reply (MailConstant.NEW_MAIL, FORWARD_MAIL, REPLY_MAIL).
	 */
	private int mode;
	/**
	 * The address field (NewMailComponent.MAIL_TO, MAIL_CC or MAIL_BCC) whose editor or picker was
	 * opened last; its result goes there.
	 */
	private int workingType = NewMailComponent.MAIL_TO;
	/**
	 * Id of the draft this mail is stored as, or -1 while it has never been saved.
	 */
	private long draftId = -1L;
	/**
	 * Folder and uid of the original of a reply or forward; null and -1 for a new mail.
	 */
	private String sourceFolderFullName;
	private long sourceUid = -1L;

	private Thread sendThread;
	private boolean destroyed = false;

	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (destroyed) {
				return;
			}
			switch (msg.what) {
				// send mail
				case Constant.THREAD_PROCESS_SEND_MAIL:
					hideProgress();
					switch (msg.arg1) {
						case Constant.THREAD_RESULT_SUCCESS:
							Utility.showMessage(getApplicationContext(), R.string.mail_send_success);
							finish();
							break;
						case Constant.THREAD_RESULT_NO_SOURCE_MESSAGE:
							Utility.showMessage(getApplicationContext(), R.string.mail_no_source_message);
							break;
						default:
							Utility.showMessage(getApplicationContext(), R.string.mail_send_fail);
							break;
					}
					break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_add);

		mailManager = MailManager.getInstance();
		messageFacade = new MessageFacadeImpl();
		draftDao = new DraftDao(getApplication());

		progressDialog = new ProgressDialog(this);

		initComponents();
		initView();
	}

	@Override
	protected void onDestroy() {
		destroyed = true;
		hideProgress();
		if (newMailAdapter != null) {
			newMailAdapter.destory();
			newMailAdapter = null;
		}
		super.onDestroy();
	}

	private void initView() {
		TextView titleTv = (TextView) findViewById(R.id.mail_add_title);
		if (mode == MailConstant.REPLY_MAIL) {
			titleTv.setText(R.string.reply_mail);
		} else if (mode == MailConstant.FORWARD_MAIL) {
			titleTv.setText(R.string.forward_mail);
		} else {
			titleTv.setText(R.string.add_mail);
		}

		newMailListView = (ListView) findViewById(R.id.new_mail_list);
		// The rows hold editors, so they must be able to take focus.
		newMailListView.setItemsCanFocus(true);
		newMailListView.setAdapter(newMailAdapter);
	}

	/**
	 * Fills the fields from a saved draft when "draftId" names one, otherwise from the extras and,
	 * for a reply or forward, from the focused message.
	 */
	private void initComponents() {
		Intent intent = getIntent();
		ArrayList<MailDisplay> to = null;
		ArrayList<MailDisplay> cc = null;
		ArrayList<MailDisplay> bcc = null;
		String subject = null;
		String content = null;
		List<Attachment> attachments = null;
		LocalMessage source = null;

		Draft draft = null;
		long id = intent.getLongExtra("draftId", -1L);
		if (id > 0) {
			draft = draftDao.getDraft(id);
		}

		if (draft != null) {
			draftId = draft.getId();
			mode = draft.getMode();
			to = toMailDisplays(draft.getTo());
			cc = toMailDisplays(draft.getCc());
			bcc = toMailDisplays(draft.getBcc());
			subject = draft.getSubject();
			content = draft.getContent();
			attachments = new ArrayList<Attachment>(draft.getAttachments());
			sourceFolderFullName = draft.getSourceFolderFullName();
			sourceUid = draft.getSourceUid();
			source = draft.getSource();
		} else {
			mode = intent.getIntExtra("mode", MailConstant.NEW_MAIL);
			to = intent.getParcelableArrayListExtra("to");
			if (mode == MailConstant.REPLY_MAIL || mode == MailConstant.FORWARD_MAIL) {
				source = mailManager.getFocusLocalMessage();
				LocalEnvelope envelope = mailManager.getFocusLocalEnvelope();
				if (source != null) {
					sourceFolderFullName = source.getFolderFullName();
					sourceUid = source.getUid();
				} else if (envelope != null) {
					// The message screen could not load the original (e.g. offline); it is
					// fetched by folder and uid when the mail is sent.
					sourceFolderFullName = envelope.getFolderFullName();
					sourceUid = envelope.getUid();
				}
				if (envelope != null && envelope.getFolderFullName() != null
						&& envelope.getFolderFullName().equals(sourceFolderFullName) && envelope.getUid() == sourceUid) {
					String originalSubject = envelope.getSubject() == null ? "" : envelope.getSubject();
					if (mode == MailConstant.REPLY_MAIL) {
						// The facade itself sends "Re: " + the original subject.
						subject = "Re: " + originalSubject;
						to = fromAddresses(envelope.getFrom());
					} else {
						subject = "Fwd: " + originalSubject;
					}
				}
			}
		}

		List<NewMailComponent> components = new ArrayList<NewMailComponent>();
		toComponent = new MailAddressComponent(this, NewMailComponent.MAIL_TO, to);
		ccComponent = new MailAddressComponent(this, NewMailComponent.MAIL_CC, cc);
		bccComponent = new MailAddressComponent(this, NewMailComponent.MAIL_BCC, bcc);
		subjectComponent = new MailTextComponent(this, NewMailComponent.MAIL_SUBJECT, subject);
		contentComponent = new MailTextComponent(this, NewMailComponent.MAIL_CONTENT, content);
		attachmentComponent = new MailAttachmentComponent(this, attachments);
		components.add(toComponent);
		components.add(ccComponent);
		components.add(bccComponent);
		components.add(subjectComponent);
		components.add(contentComponent);
		components.add(attachmentComponent);
		if (mode == MailConstant.REPLY_MAIL || mode == MailConstant.FORWARD_MAIL) {
			sourceComponent = new MailSourceComponent(this, source);
			components.add(sourceComponent);
		}

		newMailAdapter = new NewMailAdapter(this, components, mode);
	}

	public void setWorkingType(int type) {
		this.workingType = type;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null && newMailAdapter != null) {
			if (requestCode == REQUEST_CONTACT_LIST_EDIT) {
				// The editor returns the whole edited list, which replaces the field's list.
				ArrayList<MailDisplay> addresses = data.getParcelableArrayListExtra("addresses");
				MailAddressComponent component = getWorkingComponent();
				if (component != null) {
					component.setMails(addresses == null ? new ArrayList<MailDisplay>() : addresses);
				}
			} else if (requestCode == REQUEST_GROUP_CONTACT_PICKER) {
				// A pick (one contact or a whole group) is added to what the field holds.
				ArrayList<MailDisplay> result = data.getParcelableArrayListExtra("result");
				MailAddressComponent component = getWorkingComponent();
				if (component != null) {
					component.addMails(result);
				}
			} else if (requestCode == REQUEST_ATTACHMENT) {
				String path = data.getStringExtra("result");
				if (!ValidationUtility.isEmpty(path)) {
					attachmentComponent.addAttachment(new Attachment(path));
				}
			}
			newMailAdapter.paintMail();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private MailAddressComponent getWorkingComponent() {
		switch (workingType) {
			case NewMailComponent.MAIL_TO:
				return toComponent;
			case NewMailComponent.MAIL_CC:
				return ccComponent;
			case NewMailComponent.MAIL_BCC:
				return bccComponent;
		}
		return null;
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// button method
	// ////////////////////////////////////////////////////////////////////////////////////
	public void goBack(View view) {
		finish();
	}

	public void addAttachment(View view) {
		startActivityForResult(new Intent(this, AttachmentActivity.class), REQUEST_ATTACHMENT);
	}

	/**
	 * Stores the mail as a draft; saving again replaces the same draft.
	 */
	public void saveDraft(View view) {
		if (draftId <= 0) {
			draftId = System.currentTimeMillis();
		}
		Draft draft = new Draft(draftId, mode);
		draft.setSubject(getText(subjectComponent));
		draft.setContent(getText(contentComponent));
		draft.setTo(toStrings(toComponent.getMails()));
		draft.setCc(toStrings(ccComponent.getMails()));
		draft.setBcc(toStrings(bccComponent.getMails()));
		draft.setAttachments(new ArrayList<Attachment>(attachmentComponent.getAttachments()));
		draft.setSourceFolderFullName(sourceFolderFullName);
		draft.setSourceUid(sourceUid);
		draft.setSource(sourceComponent == null ? null : sourceComponent.getSource());
		draftDao.saveDraft(draft);
		Utility.showMessage(getApplicationContext(), R.string.mail_draft_saved);
	}

	public void sendMail(View view) {
		if (sendThread != null && sendThread.isAlive()) {
			return;
		}

		final Map<RecipientType, Address[]> recipients = new HashMap<RecipientType, Address[]>();
		try {
			putRecipients(recipients, RecipientType.TO, toComponent.getMails());
			putRecipients(recipients, RecipientType.CC, ccComponent.getMails());
			putRecipients(recipients, RecipientType.BCC, bccComponent.getMails());
		} catch (AddressException e) {
			Utility.showMessage(getApplicationContext(), R.string.mail_address_invalid, e.getRef());
			return;
		}
		if (recipients.isEmpty()) {
			Utility.showMessage(getApplicationContext(), R.string.mail_no_recipient);
			return;
		}
		if (!Utility.haveInternet(getApplication())) {
			Utility.showMessage(getApplicationContext(), R.string.no_network_service);
			return;
		}

		final String subject = getText(subjectComponent);
		final String content = getText(contentComponent);
		final List<Attachment> attachments = new ArrayList<Attachment>(attachmentComponent.getAttachments());
		final List<LocalPart> parts = getSourceParts();
		final int sendMode = mode;
		final long sentDraftId = draftId;

		showProgress(getString(R.string.mail_process_wait_send));

		sendThread = new Thread() {
			@Override
			public void run() {
				int result = Constant.THREAD_RESULT_FAIL;
				try {
					// if login account info loss
					if (MailAccountManager.getAccount() == null) {
						MailAccountManager.getInstance((new AccountDao(getApplication())).getMailAccount());
					}
					if (sendMode == MailConstant.REPLY_MAIL || sendMode == MailConstant.FORWARD_MAIL) {
						javax.mail.Message sourceMessage = getSourceMessage();
						if (sourceMessage == null) {
							result = Constant.THREAD_RESULT_NO_SOURCE_MESSAGE;
						} else {
							if (sendMode == MailConstant.REPLY_MAIL) {
								messageFacade.replyEditedMessage(sourceMessage, content, recipients, parts, attachments);
							} else {
								messageFacade.forwardEditedMessage(sourceMessage, content, recipients, parts, attachments);
							}
							result = Constant.THREAD_RESULT_SUCCESS;
						}
					} else {
						messageFacade.sendMessage(subject, content, recipients, attachments);
						result = Constant.THREAD_RESULT_SUCCESS;
					}
					// A sent mail is no longer a draft.
					if (result == Constant.THREAD_RESULT_SUCCESS && sentDraftId > 0) {
						draftDao.deleteDraft(sentDraftId);
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = Constant.THREAD_RESULT_FAIL;
				} finally {
					messageHandler.sendMessage(Utility.buildMessage(messageHandler, null,
							Constant.THREAD_PROCESS_SEND_MAIL, new int[]{result}));
				}
			}
		};
		sendThread.start();
	}

	// ////////////////////////////////////////////////////////////////////////////////////
	// util method
	// ////////////////////////////////////////////////////////////////////////////////////

	/**
	 * The original of a reply or forward, read on the worker thread. The focused message is used
	 * when it is that original and its folder is still open; otherwise it is fetched again by
	 * folder and uid. Null when there is no original.
	 */
	private javax.mail.Message getSourceMessage() throws MessagingException {
		javax.mail.Message focusMessage = mailManager.getFocusMessage();
		if (sourceFolderFullName == null) {
			return focusMessage;
		}
		if (focusMessage != null && focusMessage.getFolder() != null && focusMessage.getFolder().isOpen()
				&& sourceFolderFullName.equals(focusMessage.getFolder().getFullName())) {
			try {
				if (messageFacade.getMessageUID(focusMessage) == sourceUid) {
					return focusMessage;
				}
			} catch (MessagingException e) {
				e.printStackTrace();
			}
		}
		return messageFacade.getMessage(sourceFolderFullName, sourceUid);
	}

	/**
	 * The parts of the original as shown (with the user's deletions and edits). When the source
	 * row has not been drawn yet the adapter holds none, so they are taken from the source itself.
	 */
	private List<LocalPart> getSourceParts() {
		List<LocalPart> parts = newMailAdapter.getParts();
		if (parts == null) {
			if (sourceComponent != null && sourceComponent.getSource() != null
					&& sourceComponent.getSource().getRootPart() != null) {
				parts = sourceComponent.getSource().getRootPart().toList();
			} else {
				parts = new ArrayList<LocalPart>();
			}
		}
		return parts;
	}

	/**
	 * The text being edited, or the initial value while the row has not been drawn.
	 */
	private String getText(MailTextComponent component) {
		if (component.getText() != null) {
			return component.getText().getText().toString();
		}
		return component.getValue() == null ? "" : component.getValue();
	}

	/**
	 * Names are encoded as UTF-8 words; each address must be a valid one. An empty list adds
	 * nothing.
	 */
	private void putRecipients(Map<RecipientType, Address[]> recipients, RecipientType type,
			List<MailDisplay> mails) throws AddressException {
		if (mails == null || mails.size() <= 0) {
			return;
		}
		Address[] addresses = new Address[mails.size()];
		for (int i = 0; i < mails.size(); i++) {
			MailDisplay mailDisplay = mails.get(i);
			InternetAddress address;
			if (mailDisplay.getName() == null) {
				address = new InternetAddress(mailDisplay.getAddress());
			} else {
				try {
					address = new InternetAddress(mailDisplay.getAddress(), mailDisplay.getName(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					address = new InternetAddress(mailDisplay.getEncodeRFC822DisplayAllData());
				}
			}
			address.validate();
			addresses[i] = address;
		}
		recipients.put(type, addresses);
	}

	private ArrayList<String> toStrings(List<MailDisplay> mails) {
		ArrayList<String> strings = new ArrayList<String>();
		if (mails != null) {
			for (MailDisplay mailDisplay : mails) {
				strings.add(mailDisplay.getDisplayAllData());
			}
		}
		return strings;
	}

	private ArrayList<MailDisplay> toMailDisplays(List<String> strings) {
		ArrayList<MailDisplay> mails = new ArrayList<MailDisplay>();
		if (strings != null) {
			for (String s : strings) {
				mails.add(new MailDisplay(s));
			}
		}
		return mails;
	}

	private ArrayList<MailDisplay> fromAddresses(Address[] addresses) {
		ArrayList<MailDisplay> mails = new ArrayList<MailDisplay>();
		if (addresses != null) {
			for (Address address : addresses) {
				if (address instanceof InternetAddress) {
					InternetAddress internetAddress = (InternetAddress) address;
					mails.add(new MailDisplay(internetAddress.getPersonal(), internetAddress.getAddress()));
				} else {
					mails.add(new MailDisplay(address.toString()));
				}
			}
		}
		return mails;
	}

	private void showProgress(String msg) {
		if (progressDialog == null) {
			return;
		}
		progressDialog.setMessage(msg);
		progressDialog.show();
	}

	private void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
