/*
 * Builds the rows of a new-mail screen by turning each NewMailComponent in listItems into a
 * freshly inflated view chosen by its type: an address row (to, cc or bcc), a subject or body edit
 * field, the list of attached files, or the parts of a quoted source mail. The view argument is
 * never reused, so every getView call inflates anew and hands the new widgets back to the
 * component, which then reads its value from the latest view. Delete and edit buttons change the
 * shared model (the attachment list, and the delete flags and text of LocalParts) and then call
 * notifyDataSetChanged so the whole list is drawn again. The parts list is reassigned from the
 * source mail each time the source row is drawn, and getPart looks ids up in it. destory clears
 * and nulls both lists, so it has to come after the last use of the adapter.
 */
package com.tortalia.hibox.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortalia.hibox.R;
import com.tortalia.hibox.newmail.MailAddressComponent;
import com.tortalia.hibox.newmail.MailAttachmentComponent;
import com.tortalia.hibox.newmail.MailSourceComponent;
import com.tortalia.hibox.newmail.MailTextComponent;
import com.tortalia.hibox.newmail.NewMailComponent;
import com.tortalia.model.Attachment;
import com.tortalia.model.LocalPart;
import com.tortalia.util.StreamUtility;

import java.util.List;

/**
 * Adapter for the new mail screen.
 * 
 */
public class NewMailAdapter extends BaseAdapter {

	private static final String TAG = "NewMailAdapter";
	/**
	 * Activity used for inflating layouts, reading strings and owning the edit dialogs.
	 */
	private Activity context;
	/**
	 * The rows in display order, kept by reference: getListObjects hands the same list back to the
	 * caller.
	 */
	private List<NewMailComponent> listItems;
	/**
	 * Flattened parts of the source mail, reassigned each time the source row is drawn and null
	 * before that.
	 */
	private List<LocalPart> parts;
	private int mode;
	/**
	 * EditText of the most recently opened edit dialog; the confirm handler reads the text from
	 * this field.
	 */
	private EditText input;

	/**
	 * Returns the parts from the last draw, including those whose delete flag is set, since
	 * deletion only flags parts and never removes them.
	 */
	public List<LocalPart> getParts() {
		return parts;
	}

	public NewMailAdapter(Activity context, List<NewMailComponent> listItems,
			int mode) {
		this.context = context;
		this.listItems = listItems;
		this.mode = mode;
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		NewMailComponent itemValue = listItems.get(position);
		int type = itemValue.getType();
		// 0: to, 1: cc, 2: bcc
		if (type == NewMailComponent.MAIL_TO
				|| type == NewMailComponent.MAIL_CC
				|| type == NewMailComponent.MAIL_BCC) {
			MailAddressComponent mailComponent = (MailAddressComponent) itemValue;
			RelativeLayout layout = (RelativeLayout) inflater.inflate(
					R.layout.add_mail_address_item, null);
			TextView title = (TextView) layout.findViewById(R.id.address_title);
			int titleRes;
			if (type == NewMailComponent.MAIL_TO) {
				titleRes = R.string.message_to;
			} else if (type == NewMailComponent.MAIL_CC) {
				titleRes = R.string.message_cc;
			} else {
				titleRes = R.string.message_bcc;
			}

			title.setText(titleRes);

			TextView valueView = (TextView) layout
					.findViewById(R.id.address_value);
			ImageButton addButton = (ImageButton) layout
					.findViewById(R.id.address_add);

			mailComponent.setText(valueView);
			mailComponent.setButton(addButton);
			if (listItems.size() <= position) {
				listItems.add(itemValue);
			}
			return layout;
		} else if (type == NewMailComponent.MAIL_SUBJECT) {
			// subject
			MailTextComponent mailComponent = (MailTextComponent) itemValue;
			RelativeLayout layout = (RelativeLayout) inflater.inflate(
					R.layout.add_mail_subject_item, null);
			EditText valueView = (EditText) layout
					.findViewById(R.id.subject_value);
			// If an earlier draw already gave the component a view, its current text is copied
			// over so that typed text survives a redraw; otherwise the stored value is shown.
			if (mailComponent.getText() != null)
				valueView.setText(mailComponent.getText().getText());
			else
				valueView.setText(mailComponent.getValue());
			// From now on the component reads from this new view and not from the old one.
			mailComponent.setText(valueView);
			return layout;
		} else if (type == NewMailComponent.MAIL_CONTENT) {
			// content
			MailTextComponent mailComponent = (MailTextComponent) itemValue;
			LinearLayout layout = (LinearLayout) inflater.inflate(
					R.layout.add_mail_content_item, null);
			EditText valueView = (EditText) layout
					.findViewById(R.id.content_value);
			// Same carry-over of typed text as for the subject row.
			if (mailComponent.getText() != null)
				valueView.setText(mailComponent.getText().getText());
			else
				valueView.setText(mailComponent.getValue());
			mailComponent.setText(valueView);
			return layout;
		} else if (type == NewMailComponent.MAIL_ATTACHMENT) {
			// attachments
			MailAttachmentComponent mailComponent = (MailAttachmentComponent) itemValue;
			LinearLayout layout = (LinearLayout) inflater.inflate(
					R.layout.add_mail_attachment_list, null);
			List<Attachment> attachments = mailComponent.getAttachments();
			for (int i = 0; i <attachments.size(); i++) {
				Attachment attach=attachments.get(i);
				RelativeLayout attItem = (RelativeLayout) inflater.inflate(
						R.layout.add_mail_attachment_item, null);
				ImageButton delBtn = (ImageButton) attItem
						.findViewById(R.id.attachment_delete);
				// The tag holds the attachment's index at draw time, which is only valid until the
				// list changes; that is why each removal triggers a full redraw, which renumbers
				// the tags.
				delBtn.setTag(new Integer(i));
				delBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int index = (Integer) ((ImageButton) v).getTag();
						if (index < 0)
							return;
						// The component is fetched again by type and the index is bounds-checked,
						// because the list may have changed since this row was drawn.
						NewMailComponent itemValue = getItemByType(NewMailComponent.MAIL_ATTACHMENT);
						if (itemValue == null)
							return;
						MailAttachmentComponent mailComp = (MailAttachmentComponent) itemValue;
						List<Attachment> atts = mailComp.getAttachments();
						if (atts == null || index >= atts.size())
							return;
						// Removing by index shifts the later attachments down, for example
						// removing 1 of [a, b, c] leaves b's old slot to c.
						atts.remove(index);
						paintMail();
					}
				});

				TextView attachmentName = (TextView) attItem
						.findViewById(R.id.attachment_name);
				attachmentName.setText(attach.getName());
				layout.addView(attItem);
			}
			return layout;
		} else if (type == NewMailComponent.MAIL_SOURCE) {
			// source of the original mail
			LinearLayout layout = (LinearLayout) inflater.inflate(
					R.layout.message_content_item, null);
			MailSourceComponent mailComponent = (MailSourceComponent) itemValue;
			if (mailComponent == null || mailComponent.getSource() == null
					|| mailComponent.getSource().getRootPart() == null)
				return layout;
			// Each draw reassigns parts, so getPart, and therefore every button below, looks in
			// the list from the most recent draw.
			parts = mailComponent.getSource().getRootPart().toList();
			if (parts == null)
				return layout;
			for (int i = 0; i < parts.size(); i++) {
				LocalPart part = parts.get(i);
				// Parts with text content are shown in a WebView; all other parts fall through to
				// the attachment branch.
				if (part.getTextContent() != null && !part.isDelete()) {
					// An empty text part is flagged deleted and skipped, and the isDelete check
					// above keeps it hidden on later draws.
					if (part.getTextContent().length() <= 0) {
						part.setDelete(true);
						continue;
					}
					LinearLayout contectItem = (LinearLayout) inflater.inflate(
							R.layout.message_contect_detail_item, null);
					Log.d(TAG,
							StreamUtility.getMimeType(part.getType())
									+ "==="
									+ StreamUtility.getCharset(part.getType()));
					Button delete_btn = (Button) contectItem
							.findViewById(R.id.contect_delete_btn);
					// The hint carries the part id as text, which the click handler parses back:
					// id 7 becomes hint "7", then getPart(7).
					delete_btn.setHint("" + part.getId());
					delete_btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							LocalPart lp = getPart(Integer.parseInt(((Button) v)
									.getHint().toString()));
							if (lp != null) {
								lp.setDelete(true);
								// The redraw drops the flagged part, because flagged parts are
								// skipped.
								notifyDataSetChanged();
							}
						}
					});
					Button edit_btn = (Button) contectItem
							.findViewById(R.id.contect_edit_btn);
					edit_btn.setHint("" + part.getId());
					edit_btn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							LocalPart lp = getPart(Integer.parseInt(((Button) v)
									.getHint().toString()));
							if (lp != null) {
								AlertDialog.Builder builder = new AlertDialog.Builder(context);
						        builder.setTitle(context.getString(R.string.edit));
						        // The field is overwritten each time a dialog opens.
						        input = new EditText(context);
						        input.setText(lp.getTextContent().toString());
						        builder
								.setView(input)
								.setPositiveButton(
										context.getString(R.string.confirm),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												// Replaces the part's text with a new StringBuilder
												// copy of the dialog text and redraws.
												lp.setTextContent(new StringBuilder(input.getText()));
												notifyDataSetChanged();
											}
										})
								.setNegativeButton(
										context.getString(R.string.cancel),
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
											}
										});
						        
						        builder.show();
							}
						}
					});
					// HTML parts can be deleted but not edited; INVISIBLE hides the edit button
					// but keeps its space in the layout.
					if("text/html".equalsIgnoreCase(StreamUtility
							.getMimeType(part.getType()))) {
						edit_btn.setVisibility(Button.INVISIBLE);
					}
					WebView v = (WebView) contectItem
							.findViewById(R.id.contect_webview);
					// JavaScript is turned off and zoom is turned on for the rendered part.
					v.getSettings().setJavaScriptEnabled(false);
					v.getSettings().setSupportZoom(true);
					v.getSettings().setBuiltInZoomControls(true);
					v.forceLayout();
					// The content is loaded with the MIME type taken from the part's type, utf-8
					// encoding, and no base URL.
					v.loadDataWithBaseURL(
							null,
							part.getTextContent().toString(),
							StreamUtility
									.getMimeType(part.getType()),
							"utf-8", null);
					layout.addView(contectItem);
				} // end display text
				else {
					// Only parts whose disposition is inline or attachment, and which are not
					// flagged deleted, get a row; all other parts are not shown.
					if (part.getDisposition() != null && (part.getDisposition().equalsIgnoreCase("inline") ||
				 			part.getDisposition().equalsIgnoreCase("attachment"))
					&& !part.isDelete()) {
						RelativeLayout attItem = (RelativeLayout) inflater.inflate(
								R.layout.message_attachment_item, null);
						TextView filename_tv = (TextView) attItem
								.findViewById(R.id.attachment_name);
						filename_tv.setText(part.getFileName());
						Button previewBtn = (Button) attItem
								.findViewById(R.id.attachment_preview_btn);
						// The preview button is hidden and the save button is relabelled to act as
						// a delete button for this part.
						previewBtn.setVisibility(Button.INVISIBLE);
						Button saveBtn = (Button) attItem
								.findViewById(R.id.attachment_save_btn);
						saveBtn.setText(context.getString(R.string.delete));
						saveBtn.setHint("" + part.getId());
						saveBtn.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								LocalPart lp = getPart(Integer.parseInt(((Button) v)
										.getHint().toString()));
								if (lp != null) {
									lp.setDelete(true);
									notifyDataSetChanged();
								}
							}
						});
						
						layout.addView(attItem);
					}
				}// end display attachment
			}
			return layout;
		}
		// A component type that matches none of the cases gives a null view.
		return null;
	}

	public void paintMail() {
		notifyDataSetChanged();
	}

	public void destory() {
		if (listItems != null) {
			listItems.clear();
			listItems = null;
		}
		if(parts!=null) {
			parts.clear();
			parts = null;
		}
	}

	@Override
	public NewMailComponent getItem(int position) {
		return listItems.get(position);
	}

	public List<NewMailComponent> getListObjects() {
		return listItems;
	}

	/**
	 * Returns the first component of that type in list order, or null if there is none.
	 */
	public NewMailComponent getItemByType(int type) {
		for (NewMailComponent temp : listItems) {
			if (temp.getType() == type)
				return temp;
		}
		return null;
	}
	
	/**
	 * Linear search by part id, returning null when no part matches.
	 */
	public LocalPart getPart(int id) {
		for (LocalPart temp : parts) {
			if (temp.getId() == id)
				return temp;
		}
		return null;
	}
}
