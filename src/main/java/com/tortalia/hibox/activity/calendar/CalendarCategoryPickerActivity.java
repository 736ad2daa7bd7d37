package com.tortalia.hibox.activity.calendar;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tortalia.constant.CalendarConstant;
import com.tortalia.hibox.R;
import com.tortalia.hibox.adapter.CalendarCategoryListAdapter;
import com.tortalia.hibox.util.CalendarUtility;

/**
 * Picks a category from the list of categories (All only when "isShowAll" is true), starting on
 * the "category" extra. The choice is returned as a string under "category" on the launching
 * intent.
 */
public class CalendarCategoryPickerActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener {

    private CalendarConstant.Category category;
    private CalendarCategoryListAdapter categoryListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_category_picker);
        initView();
    }

    private void initView() {
        category = CalendarUtility.valueOfCategory(getIntent().getStringExtra("category"));
        categoryListAdapter = new CalendarCategoryListAdapter(this, category, getIntent().getBooleanExtra("isShowAll", false));
        ListView categoryList = (ListView) findViewById(R.id.category_list);
        categoryList.setAdapter(categoryListAdapter);
        categoryList.setOnItemClickListener(this);
    }

    public void goBack(View view){
        // A cancelled result leaves the caller's values unchanged.
        setResult(RESULT_CANCELED);
        finish();
    }

    public void doComplete(View view){
        // The result is written into the launching intent, so its other extras go back unchanged.
        getIntent().putExtra("category", category ==null?null: category.toString());
        setResult(RESULT_OK,getIntent());
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The check mark moves to the tapped category.
        category = categoryListAdapter.getItem(position);
        categoryListAdapter.setDefaultCategory(category);
    }
}
