/*
 * Lists calendar categories as grouped rows, each showing its colour, its name and, on the
 * selected one, a check mark. The constructor takes every Category value and drops All unless
 * defaultCategoryOptional is true. setDefaultCategory moves the check mark by triggering a redraw.
 */
package com.tortalia.hibox.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortalia.constant.CalendarConstant;
import com.tortalia.hibox.R;
import com.tortalia.hibox.util.CalendarUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CalendarCategoryListAdapter extends BaseAdapter {

	private Context context;
	private CalendarConstant.Category defaultCategory;
	private List<CalendarConstant.Category> categories;
	
	public CalendarCategoryListAdapter(Context context, CalendarConstant.Category defaultCategory,
			boolean defaultCategoryOptional) {
		
		this.context = context;
		this.defaultCategory = defaultCategory;
		
		// Copied into an ArrayList because the list returned by Arrays.asList does not allow
		// elements to be removed.
		categories = new ArrayList<CalendarConstant.Category>(Arrays.asList(CalendarConstant.Category.values()));
		
		if(!defaultCategoryOptional)	{
			categories.remove(CalendarConstant.Category.All);
		}
	}

	@Override
	public int getCount() {
		return categories == null ? 0 : categories.size();
	}
	
	@Override
	public CalendarConstant.Category getItem(int position) {
		return categories.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View viewContainer = LayoutInflater.from(context).inflate(R.layout.calendar_category_list_item, null);

		// The background follows the row's place in the group. A single row uses the all-round
		// shape; otherwise the first row is top, the last is bottom and the rest are middle, so
		// four rows give top, middle, middle, bottom.
		if (getCount() == 1) {
			viewContainer.setBackgroundResource(R.drawable.list_all);
		} else if (position == 0) {
			viewContainer.setBackgroundResource(R.drawable.list_top);
		} else if (position == getCount() - 1) {
			viewContainer.setBackgroundResource(R.drawable.list_bottom);
		} else {
			viewContainer.setBackgroundResource(R.drawable.list_middle);
		}
		
		CalendarConstant.Category category = categories.get(position);

		// Rows are inflated anew on each call, so a row never carries a check mark left over from
		// another category.
		if (category.equals(defaultCategory))
		{
			ImageView checkIcon = (ImageView) viewContainer.findViewById(R.id.check_icon);
			checkIcon.setVisibility(View.VISIBLE);
		}

		TextView categoryV = (TextView)viewContainer.findViewById(R.id.category_rectangle);
		
		categoryV.setBackgroundColor(CalendarUtility.getCategoryColor(category));

		TextView categoryNameV = (TextView)viewContainer.findViewById(R.id.category_name);
		
		categoryNameV.setText(CalendarUtility.getCategoryString(context, category));
		
		return viewContainer;
	}

	public void setDefaultCategory(CalendarConstant.Category newCategory)	{
		// Only the marker moves; the category list itself stays the same.
		this.defaultCategory = newCategory;
		notifyDataSetChanged();
	}
}
