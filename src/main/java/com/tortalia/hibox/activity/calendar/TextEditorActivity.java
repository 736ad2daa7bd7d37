/*
 * Edits one text value in a single-line field and returns it. The int extra "field" selects,
 * through CalendarUtility.getFieldName, the name shown in the header and as the hint, and a
 * non-empty "data" extra fills the field first. Confirming refuses empty input with a message
 * naming the field; otherwise it puts "field" and the text as "result" into the launching intent
 * and returns it with RESULT_OK, while going back returns RESULT_CANCELED.
 */
package com.tortalia.hibox.activity.calendar;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.tortalia.hibox.R;
import com.tortalia.hibox.util.CalendarUtility;
import com.tortalia.hibox.util.Utility;
import com.tortalia.util.ValidationUtility;

public class TextEditorActivity extends AppCompatActivity {
    
    private TextView headerTv;
    private EditText textField;
    private int field;
    private String target;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_editor);
        
        initView();
    }
    
    private void initView() {
        headerTv = (TextView)findViewById(R.id.editor_header);
        textField = (EditText)findViewById(R.id.text_field);
        field = getIntent().getIntExtra("field", -1);
        target = CalendarUtility.getFieldName(getApplicationContext(), field);
        headerTv.setText(getString(R.string.edit_what, target));
        textField.setHint(target);
        if(!ValidationUtility.isEmpty(getIntent().getStringExtra("data"))) textField.setText(getIntent().getStringExtra("data"));
    }
    
    public void goBack(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }
    
    public void doComplete(View view) {
        if(ValidationUtility.isEmpty(textField.getText().toString())) {
            Utility.showMessage(getApplicationContext(), R.string.no_input_what, target);
            return;
        }
        // The launching intent is reused, so its "data" extra goes back too, beside "field" and
        // the new "result".
        getIntent().putExtra("field", field);
        getIntent().putExtra("result", textField.getText().toString());
        setResult(RESULT_OK, getIntent());
        finish();
    }
}
