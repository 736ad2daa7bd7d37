package com.tortalia.hibox.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.tortalia.hibox.R;
import com.tortalia.hibox.adapter.ContactListEditAdapter;
import com.tortalia.hibox.parcelable.MailDisplay;
import com.tortalia.hibox.util.Utility;
import com.tortalia.util.ValidationUtility;

import java.util.ArrayList;

/**
 * Edits a recipient list: "addresses" (ArrayList<MailDisplay>) in, the edited list back under
 * "addresses" with RESULT_OK. A typed address ("name<address>" or a bare address) is added to the
 * list; tapping an entry lets it be changed or removed. Back returns RESULT_CANCELED.
 */
public class ContactListEditActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	private static final String TAG = "ContactListEditActivity";

	private ListView addressListView;
	private EditText newAddressEt;
	private ContactListEditAdapter contactListEditAdapter;
	private ArrayList<MailDisplay> addresses;
	/**
	 * Editor of the open edit dialog, read by its confirm handler.
	 */
	private EditText input;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_list_edit_view);

		addresses = getIntent().getParcelableArrayListExtra("addresses");
		if (addresses == null) {
			addresses = new ArrayList<MailDisplay>();
		}

		newAddressEt = (EditText) findViewById(R.id.new_address);
		addressListView = (ListView) findViewById(R.id.address_list);
		addressListView.setEmptyView(findViewById(R.id.list_state));
		contactListEditAdapter = new ContactListEditAdapter(getApplicationContext(), addresses);
		addressListView.setAdapter(contactListEditAdapter);
		addressListView.setOnItemClickListener(this);
	}

	public void goBack(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	public void addAddress(View view) {
		MailDisplay mailDisplay = parseAddress(newAddressEt.getText().toString());
		if (mailDisplay == null) {
			return;
		}
		if (!addresses.contains(mailDisplay)) {
			addresses.add(mailDisplay);
		}
		newAddressEt.setText("");
		contactListEditAdapter.setAddresses(addresses);
	}

	/**
	 * An address still in the input box is added first; if it is not valid the screen stays.
	 */
	public void doComplete(View view) {
		if (!ValidationUtility.isEmpty(newAddressEt.getText().toString())) {
			MailDisplay mailDisplay = parseAddress(newAddressEt.getText().toString());
			if (mailDisplay == null) {
				return;
			}
			if (!addresses.contains(mailDisplay)) {
				addresses.add(mailDisplay);
			}
		}
		Intent data = new Intent();
		data.putParcelableArrayListExtra("addresses", addresses);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
		MailDisplay mailDisplay = contactListEditAdapter.getItem(position);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.edit));
		input = new EditText(this);
		input.setText(mailDisplay.getDisplayAllData());
		builder.setView(input)
				.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						MailDisplay edited = parseAddress(input.getText().toString());
						if (edited != null && position < addresses.size()) {
							addresses.set(position, edited);
							contactListEditAdapter.setAddresses(addresses);
						}
					}
				})
				.setNeutralButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						if (position < addresses.size()) {
							addresses.remove(position);
							contactListEditAdapter.setAddresses(addresses);
						}
					}
				})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
		builder.show();
	}

	/**
	 * Reads "name<address>" or a bare address. Returns null, after telling the user, when the text
	 * is empty or the address is not an email address.
	 */
	private MailDisplay parseAddress(String text) {
		if (ValidationUtility.isEmpty(text)) {
			Utility.showMessage(getApplicationContext(), R.string.no_input_what, getString(R.string.email));
			return null;
		}
		MailDisplay mailDisplay = new MailDisplay(text.trim());
		if (mailDisplay.getName() != null) {
			mailDisplay.setName(mailDisplay.getName().trim());
			if (mailDisplay.getName().length() <= 0) {
				mailDisplay.setName(null);
			}
		}
		if (mailDisplay.getAddress() != null) {
			mailDisplay.setAddress(mailDisplay.getAddress().trim());
		}
		if (!ValidationUtility.isEmail(mailDisplay.getAddress())) {
			Utility.showMessage(getApplicationContext(), R.string.mail_address_invalid, text.trim());
			return null;
		}
		return mailDisplay;
	}
}
