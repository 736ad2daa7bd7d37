/*
 * Shows the envelopes of the current mail folder or of a search result, both held by the shared
 * MailManager instance rather than by this adapter. isInDataNormalMode chooses which of the two
 * lists getCount, getItem and getDeleteCount read, so rows follow whatever MailManager holds at
 * each call. The count always includes one extra last row, a loading-more footer whose visibility
 * setShowLoadingMore controls. Envelope rows show the delete mark in edit mode, a read or replied
 * status icon, an attachment icon, the sender (or a recipient for Sent), the received date and the
 * subject.
 */
package com.tortalia.hibox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tortalia.hibox.R;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.parcelable.MailDisplay;
import com.tortalia.manager.MailManager;
import com.tortalia.model.LocalEnvelope;
import com.tortalia.util.ValidationUtility;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.mail.Flags;
import javax.mail.internet.MimeUtility;

public class EnvelopeListAdapter extends BaseAdapter {
	
	private final static String TAG = "EnvelopeListAdapter";
	
	private Context context;
    private boolean isInEdit;
    /**
     * Hides or shows the footer row, but the footer stays in the count either way.
     */
    private boolean isShowLoadingMore = false;
    private MailManager mailManager;
    
    private Calendar calendar;
    
	public EnvelopeListAdapter(Context context, boolean isInEdit) {
		super();
		// No list is kept here, so after MailManager's data changes the caller must call repaint
		// for the rows to update.
		mailManager = MailManager.getInstance();
		this.context = context;
		this.isInEdit = isInEdit;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// The footer is always the last position. For example, with 20 envelopes getCount is 21
		// and position 20 gets the loading layout.
		if (position == (getCount() - 1)) {
			LinearLayout loadingLayout = (LinearLayout) mInflater.inflate(R.layout.loading_more_item, null);
			loadingLayout.setVisibility(isShowLoadingMore ? View.VISIBLE : View.GONE);
			return loadingLayout;
		}
		
		RelativeLayout view = (RelativeLayout)mInflater.inflate(R.layout.envelope_item, null);
		
		LocalEnvelope envelope = getItem(position);
		
		ImageView deleteIcon = (ImageView) view.findViewById(R.id.envelope_delete_icon);
		deleteIcon.setVisibility(isInEdit ? View.VISIBLE : View.GONE);
		// The DELETED flag marks an envelope picked for deletion in edit mode.
		if(envelope.getFlags().contains(Flags.Flag.DELETED)){
			deleteIcon.setImageResource(R.drawable.icon_checked);
		} else {
			deleteIcon.setImageResource(R.drawable.icon_unchecked);
		}
		
		ImageView statusIcon = (ImageView)view.findViewById(R.id.envelope_status_icon);
		// Unread mail gets the blue dot and read, answered mail gets the reply icon. Read mail
		// that was not answered keeps the layout's default icon.
		if(!envelope.getFlags().contains(Flags.Flag.SEEN)) {
			statusIcon.setImageResource(R.drawable.icon_blue_circle);
		} else {
			if(envelope.getFlags().contains(Flags.Flag.ANSWERED)) {
				statusIcon.setImageResource(R.drawable.icon_reply);
			}
		}
		
		ImageView attachment = (ImageView)view.findViewById(R.id.envelope_attachment_icon);
        if(envelope.hasAttachment()) {
        	attachment.setVisibility(View.VISIBLE);
        } else {
        	// INVISIBLE rather than GONE keeps the icon's space in the row layout.
        	attachment.setVisibility(View.INVISIBLE);
        }
		
		TextView from = (TextView)view.findViewById(R.id.envelope_from);
		// For the Sent folder the row shows a recipient instead of the sender: the first non-null
		// address from To, otherwise Cc, otherwise Bcc.
		if(envelope.getFolderFullName().equals("Sent")) {
			String from_str = null;
			if(envelope.getTo() != null && envelope.getTo().length > 0 && envelope.getTo()[0] != null) {
				from_str = envelope.getTo()[0].toString();
			}
			else if(envelope.getCc() != null && envelope.getCc().length > 0 && envelope.getCc()[0] != null) {
				from_str = envelope.getCc()[0].toString();
			}
			else if(envelope.getBcc() != null && envelope.getBcc().length > 0 && envelope.getBcc()[0] != null) {
				from_str = envelope.getBcc()[0].toString();
			}
			try {
				// MimeUtility.decodeText turns RFC 2047 encoded words into readable text. If it
				// throws, the error is printed and the undecoded string is kept.
				from_str = MimeUtility.decodeText(from_str);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (from_str != null) {
				// MailDisplay builds the shown text from the address string.
				MailDisplay mailDisplay = new MailDisplay(from_str);
				from.setText(mailDisplay.getDisplayData());
			}
		}
		else {
			String from_str = null;
			try {
				// If this decode fails, from_str stays null and the undecoded first From address
				// is shown below, when one exists.
				from_str = MimeUtility.decodeText(envelope.getFrom()[0].toString());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if(from_str == null){
				if(envelope.getFrom() != null && envelope.getFrom().length > 0 && envelope.getFrom()[0] != null) {
					from.setText(envelope.getFrom()[0].toString());
				}
			} else {
				MailDisplay mailDisplay = new MailDisplay(from_str);
				from.setText(mailDisplay.getDisplayData());
			}
		}
		
		Date receiveDate = envelope.getReceivedDate();
		TextView date = (TextView)view.findViewById(R.id.receive_date);
		// Envelopes always show the date format, with no time-only case for today.
		date.setText(Constant.ENVELOPE_DATE_FORMAT.format(receiveDate));
		
		TextView subject = (TextView)view.findViewById(R.id.envelope_subject);
        subject.setText(ValidationUtility.isEmpty(envelope.getSubject()) ?
        		context.getString(R.string.no_subject) : envelope.getSubject());
        
        ImageView messageDetail = (ImageView)view.findViewById(R.id.message_detail_icon);
		messageDetail.setVisibility(isInEdit ? View.GONE : View.VISIBLE);
		return view;
	}

	public int getCount() {
		int count;
		// Both branches add one for the footer row.
		if (mailManager.isInDataNormalMode()) {
			count = mailManager.getSizeOfLocalEnvelopes() + 1;
		} else {
			count = mailManager.getSizeOfSearchLocalEnvelopes() + 1;
		}
		
		return count;
	}
	
	/**
	 * The number of real envelopes, without the footer.
	 */
	public int getDataCount(){
		return getCount() - 1;
	}

	public LocalEnvelope getItem(int position) {
		if (mailManager.isInDataNormalMode()) {
			// Positions at or beyond the active list's size, such as the footer, fall through and
			// return null.
			if( position < mailManager.getSizeOfLocalEnvelopes()) {
				return mailManager.getLocalEnvelopes().get(position);
			}
		} else {
			if( position < mailManager.getSizeOfSearchLocalEnvelopes()) {
				return mailManager.getSearchLocalEnvelopes().get(position);
			}
		}
		return null;
	}

	public long getItemId(int position) {
		return position;
	}
	
	public void repaint() {
		// Only notifies the view, since the data already lives in MailManager.
		this.notifyDataSetChanged();
	}
	
	public void destory(){

	}
	
	public boolean isShowLoadingMore() {
		return isShowLoadingMore;
	}

	public void setShowLoadingMore(boolean isShowLoadingMore) {
		this.isShowLoadingMore = isShowLoadingMore;
		// The redraw applies the footer's new visibility.
		this.notifyDataSetChanged();
	}
	
	public int getDeleteCount() {
		    // Counts DELETED-flagged envelopes in whichever list is active. A null list gives 0.
		    List<LocalEnvelope> localEnvelopes;
		    if(mailManager.isInDataNormalMode()){
		    	localEnvelopes = mailManager.getLocalEnvelopes();
		    } else {
		    	localEnvelopes = mailManager.getSearchLocalEnvelopes();
		    }
			if(localEnvelopes == null){
				return 0;
			}
			int count = 0;
			for(LocalEnvelope localEnvelope : localEnvelopes) {
				if(localEnvelope.getFlags().contains(Flags.Flag.DELETED)) {
					count++;
				}
			}
			return count;
	}
	
	public void setInEdit(boolean isInEdit) {
		// The list is redrawn only when the mode actually changes.
		if(this.isInEdit != isInEdit) {
			this.isInEdit = isInEdit;
			this.notifyDataSetChanged();
		}
	}
	
}
