/*
 * Shows one address-book contact read-only and offers to mail it or open its edit screen. onCreate
 * binds the views, loads the contact named by the "contactId" extra through PabContactDao, takes
 * the cached groups from PabManager, and then display fills the photo, the name and four tables.
 * Every path that fills a table clears it first, so display can run again on the same views.
 * onResume reruns display after checking that the contact still exists. When the edit screen
 * returns OK, onActivityResult reloads the contact and groups, and Android calls it before
 * onResume, so the redraw shows the edited data.
 */
package com.tortalia.hibox.activity.pab;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.tortalia.hibox.R;
import com.tortalia.hibox.activity.MailAddActivity;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.dao.PabContactDao;
import com.tortalia.hibox.parcelable.MailDisplay;
import com.tortalia.hibox.util.Utility;
import com.tortalia.manager.PabManager;
import com.tortalia.model.pab.Address;
import com.tortalia.model.pab.Contact;
import com.tortalia.model.pab.Email;
import com.tortalia.model.pab.Group;
import com.tortalia.model.pab.Phone;
import com.tortalia.util.ValidationUtility;

import java.util.ArrayList;
import java.util.List;

public class PabContactGroupActivity extends AppCompatActivity {

	private ScrollView scrollView;
	private ImageView photoImage;
	private TextView nameTv;
	private TableLayout phoneTable;
	private TableLayout emailTable;
	private TableLayout addressTable;
	private TableLayout groupTable;

	private PabContactDao pabContactDao;

	/**
	 * Raw photo bytes last read from the DAO for this contact; dropped in onDestroy together with
	 * the bitmap.
	 */
	private byte[] data;
	/**
	 * Bitmap currently shown in photoImage; recycled before each new decode and in onDestroy.
	 */
	private Bitmap bitmap;

	private Contact contact;
	/**
	 * Groups from PabManager, used only by displayGroups to turn group ids into names; if null,
	 * the ids are shown as they are.
	 */
	private List<Group> groups = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_pab_contact_group);

		// Views must be bound before display writes to them, and the contact must be loaded before
		// display reads it, so these three calls keep this order.
		this.initView();

		this.initData();

		this.display();
	}

	@Override
	protected void onDestroy() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
		data = null;

		super.onDestroy();
	}

	private void initView() {
		scrollView = (ScrollView) this.findViewById(R.id.scroll_view);
		// Posted rather than called at once so the scroll runs after the layout pass, leaving the
		// screen at its top once the tables are filled.
		scrollView.post(new Runnable() {

			@Override
			public void run() {
				scrollView.fullScroll(ScrollView.FOCUS_UP);
			}

		});
		photoImage = (ImageView) this.findViewById(R.id.contact_photo);
		nameTv = (TextView) this.findViewById(R.id.contact_name);
		phoneTable = (TableLayout) this.findViewById(R.id.contact_phone_table);
		emailTable = (TableLayout) this.findViewById(R.id.contact_email_table);
		addressTable = (TableLayout) this.findViewById(R.id.contact_address_table);
		groupTable = (TableLayout) this.findViewById(R.id.contact_group_table);
	}

	private void initData() {
		pabContactDao = new PabContactDao(this.getApplication());
		Intent intent = getIntent();
		String contactId = intent.getStringExtra("contactId");
		// May be null when no contact has this id; display then draws nothing and onResume closes
		// the screen.
		contact = pabContactDao.getContact(contactId);
		groups = PabManager.getInstance().getGroups();
	}

	private void display() {
		// Without a contact every table keeps its layout defaults, and onResume finishes the
		// activity right after.
		if (contact == null) {
			return;
		}

		// The photo is read again on every display, so a photo changed on the edit screen shows up
		// when this screen resumes.
		data = pabContactDao.getContactPhoto(contact.getId());
		if (data == null) {
			photoImage.setImageResource(R.drawable.icon_no_photo);
		} else {
			// A photo from an earlier display is freed before it is replaced.
			if (bitmap != null) {
				bitmap.recycle();
				bitmap = null;
			}
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, Constant.bitmapFactoryOptions);
			// Bytes that are no picture show the no-photo image.
			if (bitmap == null) {
				photoImage.setImageResource(R.drawable.icon_no_photo);
			} else {
				// Scaled to a fixed 60 by 60 pixels with filtering; the scaled copy becomes the
				// bitmap that is kept and later recycled.
				bitmap = Bitmap.createScaledBitmap(bitmap, 60, 60, true);
				photoImage.setImageBitmap(bitmap);
			}
		}

		nameTv.setText(contact.getDisplayName());

		displayPhones();

		displayEmails();

		displayAddress();

		displayGroups();
	}

	/**
	 * Rebuilds phoneTable with one row of type label and number per phone. Phones with an empty
	 * type or number are skipped, and separators go only between rows. Example: entries (mobile,
	 * 123), (no type, 456) and (home, 789) give a mobile row, a separator and a home row, so three
	 * children.
	 */
	private void displayPhones() {
		List<Phone> phones = contact.getPhones();
		if (phones == null || phones.size() <= 0) {
			buildEmptyTable(phoneTable);
			return;
		}

		phoneTable.removeAllViews();

		for (Phone phone : phones) {
			if (!ValidationUtility.isEmpty(phone.getType()) && !ValidationUtility.isEmpty(phone.getPhoneNumber())) {
				// A child already in the table means a row was shown before, so a separator goes
				// in first; the first row gets none.
				if (phoneTable.getChildCount() > 0) {
					addTableLine(phoneTable);
				}
				TableRow tableRow = new TableRow(this.getApplicationContext());
				TextView headerItem = (TextView) this.getLayoutInflater().inflate(R.layout.contact_header_item_text,
						null);
				headerItem.setText(Utility.getPabTypeDisplayString(this.getApplicationContext(), phone.getType()));
				tableRow.addView(headerItem);
				TextView contentItem = (TextView) this.getLayoutInflater()
						.inflate(R.layout.contact_content_item_text, null);
				contentItem.setText(phone.getPhoneNumber());
				tableRow.addView(contentItem);

				phoneTable.addView(tableRow);
			}
		}
		// The list was not empty, but every entry was skipped, so the table still shows the
		// no-data row.
		if (phoneTable.getChildCount() == 0) {
			buildEmptyTable(phoneTable);
			return;
		}
	}

	/**
	 * Same scheme as displayPhones for e-mail entries: one row of type label and address per entry
	 * with both set, separators between rows, and a no-data row if none are left.
	 */
	private void displayEmails() {
		List<Email> emails = contact.getEmails();
		if (emails == null || emails.size() <= 0) {
			buildEmptyTable(emailTable);
			return;
		}

		emailTable.removeAllViews();

		for (Email email : emails) {
			if (!ValidationUtility.isEmpty(email.getType()) && !ValidationUtility.isEmpty(email.getAddress())) {
				if (emailTable.getChildCount() > 0) {
					addTableLine(emailTable);
				}
				TableRow tableRow = new TableRow(this.getApplicationContext());
				TextView headerItem = (TextView) this.getLayoutInflater().inflate(R.layout.contact_header_item_text,
						null);
				headerItem.setText(Utility.getPabTypeDisplayString(this.getApplicationContext(), email.getType()));
				tableRow.addView(headerItem);
				TextView contentItem = (TextView) this.getLayoutInflater()
						.inflate(R.layout.contact_content_item_text, null);
				contentItem.setText(email.getAddress());
				tableRow.addView(contentItem);

				emailTable.addView(tableRow);

			}
		}
		if (emailTable.getChildCount() == 0) {
			buildEmptyTable(emailTable);
			return;
		}
	}

	/**
	 * Only the first address is shown, as a country row, a separator, an "address" header row and
	 * the address text in one more row.
	 */
	private void displayAddress() {
		List<Address> addresses = contact.getAddresses();
		if (addresses == null || addresses.size() <= 0) {
			buildEmptyTable(addressTable);
			return;
		}

		addressTable.removeAllViews();

		Address address = addresses.get(0);

		TableRow tableRow = new TableRow(this.getApplicationContext());
		TextView headerItem = (TextView) this.getLayoutInflater().inflate(R.layout.contact_header_item_text, null);
		headerItem.setText(R.string.nationality);
		tableRow.addView(headerItem);
		TextView contentItem = (TextView) this.getLayoutInflater().inflate(R.layout.contact_content_item_text, null);
		contentItem.setText(address.getCountry());
		tableRow.addView(contentItem);
		addressTable.addView(tableRow);

		addTableLine(addressTable);

		tableRow = new TableRow(this.getApplicationContext());
		headerItem = (TextView) this.getLayoutInflater().inflate(R.layout.contact_header_item_text, null);
		headerItem.setText(R.string.address);
		tableRow.addView(headerItem);
		addressTable.addView(tableRow);

		tableRow = new TableRow(this.getApplicationContext());
		contentItem = (TextView) this.getLayoutInflater().inflate(R.layout.contact_content_item_text, null);
		contentItem.setText(address.getAddress());
		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		// The address text spans both columns because its row has no header cell.
		layoutParams.span = 2;
		contentItem.setLayoutParams(layoutParams);
		tableRow.addView(contentItem);

		addressTable.addView(tableRow);
	}

	/**
	 * One row per group id holding the group's name, with separators between rows. Ids are looked
	 * up by linear search in the cached groups, and an id with no match is shown as the id itself.
	 */
	private void displayGroups() {
		List<String> groupIds = contact.getGroupIds();
		if (groupIds == null || groupIds.size() <= 0) {
			buildEmptyTable(groupTable);
			return;
		}

		groupTable.removeAllViews();

		for (String groupId : groupIds) {
			if (groupTable.getChildCount() > 0) {
				addTableLine(groupTable);
			}
			TableRow tableRow = new TableRow(this.getApplicationContext());
			TextView contentItem = (TextView) this.getLayoutInflater()
					.inflate(R.layout.contact_content_item_text, null);
			String groupName = groupId;
			if (groups != null) {
				for (Group group : groups) {
					if (group.getId().equals(groupId)) {
						groupName = group.getName();
						break;
					}
				}
			}
			contentItem.setText(groupName);
			tableRow.addView(contentItem);

			groupTable.addView(tableRow);
		}

	}

	/**
	 * Clears the table and leaves a single no-data row; the display methods use it both for an
	 * empty list and when every entry was filtered out.
	 */
	private void buildEmptyTable(TableLayout tableLayout) {
		tableLayout.removeAllViews();

		TableRow tableRow = new TableRow(this.getApplicationContext());
		TextView contentItem = (TextView) this.getLayoutInflater().inflate(R.layout.contact_content_item_text, null);
		contentItem.setText(R.string.no_data);
		tableRow.addView(contentItem);

		tableLayout.addView(tableRow);
	}

	/**
	 * Adds a separator row whose line image spans both columns, so it runs under the header and
	 * content cells alike.
	 */
	private void addTableLine(TableLayout tableLayout) {
		TableRow tableRow = new TableRow(this.getApplicationContext());
		tableRow.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT));

		ImageView imageView = new ImageView(this.getApplicationContext());
		imageView.setImageResource(R.drawable.line_shape);
		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
				TableRow.LayoutParams.WRAP_CONTENT);
		layoutParams.span = 2;
		imageView.setLayoutParams(layoutParams);
		tableRow.addView(imageView);

		tableLayout.addView(tableRow);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Closes the screen if the contact was never found or has been removed, for example on the
		// edit screen. Otherwise the tables are redrawn with whatever onActivityResult loaded.
		if (contact == null || !pabContactDao.isExist(contact)) {
			finish();
			return;
		}

		this.display();
	}

	/**
	 * Go back.
	 *
	 * @param view
	 *            the view
	 */
	public void goBack(View view) {
		finish();
	}

	/**
	 * Call new mail.
	 *
	 * @param view
	 *            the view
	 */
	public void callNewMail(View view) {
		if (contact != null) {
			// Only the first e-mail address is used; a contact without one falls through to the
			// no-e-mail message.
			if (contact.getFirstEmailAddress() != null) {
				ArrayList<MailDisplay> to = new ArrayList<MailDisplay>();
				to.add(new MailDisplay(contact.getDisplayName(), contact.getFirstEmailAddress()));
				Intent intent = new Intent(this, MailAddActivity.class);
				intent.putParcelableArrayListExtra("to", to);
				startActivity(intent);
				return;
			}
		}
		Utility.showMessage(this.getApplicationContext(), R.string.no_email_data);
	}

	/**
	 * Edit contact.
	 *
	 * @param view
	 *            the view
	 */
	public void editContact(View view) {
		Intent intent = new Intent(this, PabContactEditActivity.class);
		intent.putExtra("mode", Constant.FUNCTION_MODIFY);
		intent.putExtra("contactId", contact.getId());
		// The contact's group ids go over as an array so the edit screen can preselect them; a
		// null list becomes an empty array.
		String[] selectedGroupIds = contact.getGroupIds() == null ? new String[0]
				: contact.getGroupIds().toArray(new String[0]);
		intent.putExtra("selectedGroupIds", selectedGroupIds);
		// Masked to its low 16 bits because AppCompatActivity rejects request codes with higher
		// bits set; onActivityResult compares against the same masked value.
		startActivityForResult(intent, R.layout.activity_pab_contact_edit & 0xffff);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == (R.layout.activity_pab_contact_edit & 0xffff)) {
			if (resultCode == RESULT_OK) {
				PabContactDao pabContactDao = new PabContactDao(this.getApplicationContext());
				// The edit screen sends back the contact id. Both the contact and the groups are
				// reloaded, because the edit may have changed group membership.
				contact = pabContactDao.getContact(data.getStringExtra("contactId"));
				groups = PabManager.getInstance().getGroups();
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

}
