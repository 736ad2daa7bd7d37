/*
 * Creates, edits or deletes one address-book contact through a form with a name, four phones,
 * three emails, one address, a photo and a list of groups. initData reads the mode and, when
 * editing, loads the contact from PabContactDao and fills the form; the photo and group pickers
 * return through onActivityResult. doComplete checks the network and the form, merges the fields
 * into the stored phone, email and address lists, and starts EditContactAsyncTask with the
 * contact, mode and group ids; doDeleteContact starts the same task in delete mode. Both share
 * messageHandler, which closes the screen on a message of 1.
 */
package com.tortalia.hibox.activity.pab;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.tortalia.hibox.R;
import com.tortalia.hibox.async.EditContactAsyncTask;
import com.tortalia.hibox.constant.Constant;
import com.tortalia.hibox.dao.PabContactDao;
import com.tortalia.hibox.util.Utility;
import com.tortalia.manager.PabManager;
import com.tortalia.model.pab.Address;
import com.tortalia.model.pab.Contact;
import com.tortalia.model.pab.Email;
import com.tortalia.model.pab.Group;
import com.tortalia.model.pab.Phone;
import com.tortalia.util.StreamUtility;
import com.tortalia.util.ValidationUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PabContactEditActivity extends AppCompatActivity {
    
    private int mode;
    private PabContactDao pabContactDao;
    private List<Group> groups;
    private Contact contact;
    private EditText displayNameEt, workPhoneEt, homePhoneEt, mobilePhoneEt, workFaxPhoneEt, masterEmailEt, workEmailEt, homeEmailEt, nationalityEt, addressEt;
    private ImageView photoImage;
    private TableLayout groupTable;
    /**
     * Ids of the contact's groups; kept as a mutable list because the delete buttons remove from
     * it by index.
     */
    private List<String> selectedGroupIds;
    /**
     * Photo bytes sent with the contact on save: the picked file's bytes, else the stored photo,
     * and null when there is none or it could not be decoded.
     */
    private byte[] data;
    private Bitmap bitmap;
    private ProgressDialog progressDialog;
    private EditContactAsyncTask editContactAsyncTask;
    private ScrollView scrollView;
    /**
     * Type of the first stored address, reused on save so editing the address does not change its
     * type.
     */
    private String defaultAddressType;
    
    /**
     * Built on the main thread with the activity, so handleMessage runs there and may touch the
     * views.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only a message of 1 closes the screen with RESULT_OK and the contact's id in the
            // launching intent; any other value leaves the form open.
            if(msg.what == 1) {
                getIntent().putExtra("contactId", contact.getId());
                setResult(RESULT_OK, getIntent());
                finish();
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pab_contact_edit);
        
        initView();
        initData();
    }
    
    @Override
    protected void onDestroy() {
        // progressDialog is made in initView, so it exists here; it is dismissed so its window
        // does not outlive the activity while the task runs.
        if(progressDialog.isShowing()) progressDialog.dismiss();
        if(bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        data = null;
        
        super.onDestroy();
    }

    private void initView() {
        scrollView = (ScrollView)findViewById(R.id.scroll_view);
        // Posted so the scroll happens after layout, starting the form at the top.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_UP);
            }
        });
        photoImage = (ImageView)findViewById(R.id.contact_photo);
        displayNameEt = (EditText)findViewById(R.id.display_name);
        workPhoneEt = (EditText)findViewById(R.id.work_phone);
        homePhoneEt = (EditText)findViewById(R.id.home_phone);
        mobilePhoneEt = (EditText)findViewById(R.id.mobile_phone);
        workFaxPhoneEt = (EditText)findViewById(R.id.work_fax);
        masterEmailEt = (EditText)findViewById(R.id.master_email);
        workEmailEt = (EditText)findViewById(R.id.work_email);
        homeEmailEt = (EditText)findViewById(R.id.home_email);
        nationalityEt = (EditText)findViewById(R.id.nationality);
        addressEt = (EditText)findViewById(R.id.address);
        groupTable = (TableLayout)findViewById(R.id.contact_group_table);
        progressDialog = new ProgressDialog(this);
    }
    
    private void initData() {
        pabContactDao = new PabContactDao(getApplicationContext());
        // mode 1: new contact, mode 2: edit existing contact
        mode = getIntent().getIntExtra("mode", Constant.FUNCTION_ADD);
        if(mode == Constant.FUNCTION_ADD) {
            contact = new Contact();
        }else if(mode == Constant.FUNCTION_MODIFY) {
            ((TextView)findViewById(R.id.edit_contact_header)).setText(R.string.edit_contact);
            contact = pabContactDao.getContact(getIntent().getStringExtra("contactId"));
            // Copied into an ArrayList because the list from Arrays.asList is fixed-size and the
            // delete buttons remove from it.
            selectedGroupIds = new ArrayList<String>(Arrays.asList(getIntent().getStringArrayExtra("selectedGroupIds")));
            ((RelativeLayout)findViewById(R.id.contact_bottom)).setVisibility(View.VISIBLE);
        }
        // In add mode no ids come in, so an empty list keeps paintGroupTable and selectGroups from
        // meeting null.
        if(selectedGroupIds == null)selectedGroupIds = new ArrayList<String>();
        groups = PabManager.getInstance().getGroups();
        if(mode == Constant.FUNCTION_MODIFY) {
            // Loads the stored photo into data, so a save without a new pick sends the stored
            // photo again.
            showPhoto();
            displayNameEt.setText(contact.getDisplayName());
            List<Phone> phones = contact.getPhones();
            if(phones != null) {
                // A later phone of the same type overwrites the field, so each field shows the
                // last phone of its type, the one addPhone replaces; work A then work C shows C.
                for(Phone phone : phones) {
                    if(phone == null)continue;
                    if("work".equalsIgnoreCase(phone.getType()))workPhoneEt.setText(phone.getPhoneNumber());
                    else if("home".equalsIgnoreCase(phone.getType()))homePhoneEt.setText(phone.getPhoneNumber());
                    else if("mobile".equalsIgnoreCase(phone.getType()))mobilePhoneEt.setText(phone.getPhoneNumber());
                    else if("workfax".equalsIgnoreCase(phone.getType()))workFaxPhoneEt.setText(phone.getPhoneNumber());
                }
            }
            List<Email> emails = contact.getEmails();
            if(emails != null) {
                for(Email email : emails) {
                    if(email == null)continue;
                    if("master".equalsIgnoreCase(email.getType()))masterEmailEt.setText(email.getAddress());
                    else if("work".equalsIgnoreCase(email.getType()))workEmailEt.setText(email.getAddress());
                    else if("home".equalsIgnoreCase(email.getType()))homeEmailEt.setText(email.getAddress());
                }
            }
            List<Address> addresses = contact.getAddresses();
            // Only the first address is shown; its type is kept in defaultAddressType for the
            // save.
            if(addresses != null && addresses.size() > 0 && addresses.get(0) != null) {
                defaultAddressType = addresses.get(0).getType();
                nationalityEt.setText(addresses.get(0).getCountry());
                addressEt.setText(addresses.get(0).getAddress());
            }else {
                defaultAddressType = null;
            }
            paintGroupTable();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Finishing without setResult leaves the default RESULT_CANCELED for the caller.
     */
    public void goBack(View view) {
        finish();
    }
    
    public void getPhoto(View view) {
        Intent intent = new Intent(this, PhotoPickerActivity.class);
        // The support activity only accepts request codes in the low 16 bits, so the layout id is
        // masked; onActivityResult matches on the same masked value.
        startActivityForResult(intent, R.layout.single_picker_view & 0xffff);
    }
    
    private void onPhotoPicked(String path) {
        // An empty path leaves the current photo as it was.
        if(ValidationUtility.isEmpty(path))return;
        data = StreamUtility.getBytesFromFile(new File(path));
        showPhoto();
    }
    
    private void showPhoto() {
        // With no picked bytes and no saved contact there is nothing to load, so the view is left
        // alone.
        if(data == null && (contact == null || contact.getId() == null))return;
        // Picked bytes win; the stored photo is read only when none were picked.
        if(data == null)data = pabContactDao.getContactPhoto(contact.getId());
        if(data == null)return;
        // The old bitmap is recycled before a new one replaces it, so repeated picks do not pile
        // up pixel memory.
        if(bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, Constant.bitmapFactoryOptions);
        // Bytes that are no picture show the no-photo image and are not sent as the photo.
        if(bitmap == null) {
            data = null;
            photoImage.setImageResource(R.drawable.icon_no_photo);
            return;
        }
        // Shown at 60 by 60 pixels, while data keeps the full bytes for the save.
        bitmap = Bitmap.createScaledBitmap(bitmap, 60, 60, true);
        photoImage.setImageBitmap(bitmap);
    }
    
    public void selectGroups(View view) {
        Intent intent = new Intent(this, PabGroupPickerActivity.class);
        // The current ids go to the picker as an array, empty rather than null.
        intent.putExtra("selectedGroupIds", selectedGroupIds == null ? new String[0] : selectedGroupIds.toArray(new String[0]));
        startActivityForResult(intent, R.layout.activity_pab_group_picker & 0xffff);
    }
    
    private void onGroupsPicked(List<String> selectedGroupIds) {
        // Posted so the scroll runs after the new rows are laid out, leaving the bottom of the
        // form in view.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
        // The picker's list replaces the current one whole; it is a fresh ArrayList from
        // onActivityResult, so removing by index works.
        this.selectedGroupIds = selectedGroupIds;
        paintGroupTable();
    }
    
    private void paintGroupTable() {
        // The table is rebuilt from scratch each time, so every button's tag equals its row's
        // current index.
        groupTable.removeAllViews();
        for(int i = 0 ; i < selectedGroupIds.size() ; i++) {
            // A separator goes before every row but the first: three ids give row, line, row,
            // line, row.
            if(i != 0)addGroupTableLine();
            TableRow tableRow = new TableRow(getApplicationContext());
            ImageButton deleteButton = new ImageButton(getApplicationContext());
            deleteButton.setBackgroundResource(R.drawable.delete_button);
            deleteButton.setTag(new Integer(i));
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int index = ((Integer)v.getTag()).intValue();
                    // Guards against a stale index; each removal repaints the table, so the
                    // remaining buttons get fresh indexes.
                    if(index < 0 || index >= selectedGroupIds.size())return;
                    selectedGroupIds.remove(index);
                    paintGroupTable();
                }
            });
            tableRow.addView(deleteButton);
            String groupText = selectedGroupIds.get(i);
            // The id is shown as it is when no known group has it: ids a and b, with only group a
            // named Friends, show Friends and b.
            for(Group group : groups) {
                if(group.getId().equals(groupText)) {
                    groupText = group.getName();
                    break;
                }
            }
            TextView nameLabel = (TextView)getLayoutInflater().inflate(R.layout.contact_content_item_text, null);
            nameLabel.setText(groupText);
            TableRow.LayoutParams params = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            nameLabel.setLayoutParams(params);
            tableRow.addView(nameLabel);
            groupTable.addView(tableRow);
        }
    }
    
    private void addGroupTableLine() {
        TableRow tableRow = new TableRow(getApplicationContext());
        TableRow.LayoutParams rowParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        tableRow.setLayoutParams(rowParams);
        ImageView lineImg = new ImageView(getApplicationContext());
        lineImg.setImageResource(R.drawable.line_shape);
        TableRow.LayoutParams bodyParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Spans both columns of a group row, the delete button and the name, so the line runs the
        // full width.
        bodyParams.span = 2;
        lineImg.setLayoutParams(bodyParams);
        tableRow.addView(lineImg);
        groupTable.addView(tableRow);
    }
    
    public void doComplete(View view) {
        if(!Utility.haveInternet(getApplicationContext())) {
            Utility.showMessage(getApplicationContext(), R.string.no_network_service);
            return;
        }
        if(ValidationUtility.isEmpty(displayNameEt.getText().toString())) {
            Utility.showMessage(getApplicationContext(), R.string.contact_name_empty);
            return;
        }
        contact.setDisplayName(displayNameEt.getText().toString());
        // The fields stand for some of the stored phones, emails and addresses; the lists start
        // from the stored ones, so those the form does not show are kept.
        Contact stored = mode == Constant.FUNCTION_MODIFY ? pabContactDao.getContact(contact.getId()) : null;
        // In add mode, or when the stored contact cannot be read, the phone and email lists start
        // empty.
        if(stored == null)stored = new Contact();
        List<Phone> phoneList = stored.getPhones() == null ? new ArrayList<Phone>() : stored.getPhones();
        // A negative result means the field was invalid and a message is already shown; the save
        // stops there and nothing is sent.
        if(addPhone(phoneList, workPhoneEt, "work") < 0)return;
        if(addPhone(phoneList, homePhoneEt, "home") < 0)return;
        if(addPhone(phoneList, mobilePhoneEt, "mobile") < 0)return;
        if(addPhone(phoneList, workFaxPhoneEt, "workfax") < 0)return;
        contact.setPhones(phoneList);
        List<Email> emailList = stored.getEmails() == null ? new ArrayList<Email>() : stored.getEmails();
        if(addEmail(emailList, masterEmailEt, "master") < 0)return;
        if(addEmail(emailList, workEmailEt, "work") < 0)return;
        if(addEmail(emailList, homeEmailEt, "home") < 0)return;
        contact.setEmails(emailList);
        // Unlike phones and emails, the address list is built anew, with the form's address first
        // if either of its fields is filled.
        List<Address> addressList = new ArrayList<Address>();
        if(!ValidationUtility.isEmpty(nationalityEt.getText().toString()) || !ValidationUtility.isEmpty(addressEt.getText().toString())) {
            Address address = new Address();
            // A new address gets the type home; a field left empty while the other is filled is
            // sent as the text "null".
            address.setType(ValidationUtility.isEmpty(defaultAddressType) ? "home" : defaultAddressType);
            address.setCountry(ValidationUtility.isEmpty(nationalityEt.getText().toString()) ? "null" : nationalityEt.getText().toString());
            address.setAddress(ValidationUtility.isEmpty(addressEt.getText().toString()) ? "null" : addressEt.getText().toString());
            addressList.add(address);
        }
        // Only the first stored address is shown; the others follow it unchanged.
        if(stored.getAddresses() != null && stored.getAddresses().size() > 1)addressList.addAll(stored.getAddresses().subList(1, stored.getAddresses().size()));
        contact.setAddresses(addressList);
        // Null when there is no photo or it could not be decoded.
        contact.setImage(data);
        // The task gets the progress dialog and messageHandler; the screen closes only when the
        // handler receives 1.
        editContactAsyncTask = new EditContactAsyncTask(getApplicationContext(), progressDialog, messageHandler, mode, contact, selectedGroupIds);
        editContactAsyncTask.execute();
    }
    
    /**
     * The field shows the last phone of its type in the list, which is taken out; the field's
     * phone goes in its place, or at the end when the list had none of that type. Returns 0 when
     * the field is empty and skipped, -1 after showing an error for invalid input, and 1 when the
     * phone is added.
     */
    private int addPhone(List<Phone> phoneList, EditText phoneEt, String type) {
        // at starts as the list's size, so a type missing from the list puts the new phone at the
        // end; a null list gives 0 and is skipped below.
        int at = phoneList == null ? 0 : phoneList.size();
        // Searching from the end finds the last phone of the type: work A, home B, work C with
        // field work X removes C at index 2 and inserts X there, giving work A, home B, work X.
        for(int i = at - 1; i >= 0; i--) {
            if(phoneList.get(i) != null && type.equalsIgnoreCase(phoneList.get(i).getType())) {
                phoneList.remove(at = i);
                break;
            }
        }
        // The stored phone is removed even when the field is empty, so clearing a field deletes
        // that phone from the contact.
        if(phoneList == null || ValidationUtility.isEmpty(phoneEt.getText().toString()))return 0;
        if(!ValidationUtility.isPhone(phoneEt.getText().toString())) {
            Utility.showMessage(getApplicationContext(), R.string.error_input_what2, Utility.getPabTypeDisplayString(getApplicationContext(), type), getString(R.string.telephone));
            return -1;
        }
        Phone phone = new Phone();
        phone.setType(type);
        phone.setPhoneNumber(phoneEt.getText().toString());
        phoneList.add(at, phone);
        return 1;
    }
    
    /**
     * Same as addPhone: the field's email replaces the last of its type. Same return codes: 0 when
     * skipped, -1 when invalid, 1 when added.
     */
    private int addEmail(List<Email> emailList, EditText emailEt, String type) {
        // As in addPhone, an empty field deletes the last email of its type and a filled one takes
        // its place.
        int at = emailList == null ? 0 : emailList.size();
        for(int i = at - 1; i >= 0; i--) {
            if(emailList.get(i) != null && type.equalsIgnoreCase(emailList.get(i).getType())) {
                emailList.remove(at = i);
                break;
            }
        }
        if(emailList == null || ValidationUtility.isEmpty(emailEt.getText().toString()))return 0;
        if(!ValidationUtility.isEmail(emailEt.getText().toString())) {
            Utility.showMessage(getApplicationContext(), R.string.error_input_what2, Utility.getPabTypeDisplayString(getApplicationContext(), type), getString(R.string.email));
            return -1;
        }
        Email email = new Email();
        email.setType(type);
        email.setAddress(emailEt.getText().toString());
        emailList.add(at, email);
        return 1;
    }
    
    public void doDeleteContact(View view) {
        if(!Utility.haveInternet(getApplicationContext())) {
            Utility.showMessage(getApplicationContext(), R.string.no_network_service);
            return;
        }
        // mode 3: delete contact
        editContactAsyncTask = new EditContactAsyncTask(getApplicationContext(), progressDialog, messageHandler, Constant.FUNCTION_DELETE, contact, selectedGroupIds);
        editContactAsyncTask.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // Each case is the masked request code its start call used; results other than
            // RESULT_OK are ignored.
            case R.layout.activity_pab_group_picker & 0xffff:
                if(resultCode != RESULT_OK)break;
                // Copied into an ArrayList so the delete buttons can remove from it.
                onGroupsPicked(new ArrayList<String>(Arrays.asList(data.getStringArrayExtra("selectedGroupIds"))));
                break;
            case R.layout.single_picker_view & 0xffff:
                if(resultCode != RESULT_OK)break;
                // The picker returns a file path in the "result" extra.
                onPhotoPicked(data.getStringExtra("result"));
                break;
            default:
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
