/*
 * Turns an array of category names into checkbox rows and keeps the set of checked category ids
 * that getSelectedCategories reports. The constructor builds elements from the array indexes and
 * checks them all. Each row's listener and the setters then edit checkedCategories, and getView
 * reads it when a row is bound.
 */
package com.cylanix.agibrowserdroid.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.cylanix.agibrowserdroid.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Backs a list of category checkboxes. A category's id is its index in the names array; empty
 * names (slot 0 of Category.categories) get no row. Every category starts checked.
 */
public class CategoryCheckboxArrayAdapter extends BaseAdapter{
	
	private Context context;
	private LayoutInflater inflater;
	private String[] categories;
	/**
	 * Ids of the categories shown, in array order.
	 */
	private List<Integer> elements=new ArrayList<Integer>();
	private int resource;
	private Set<Integer> checkedCategories=new HashSet<Integer>();
	
	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public long getItemId(int position) {
		// The id is the name's index in the array: with elements [1, 3], position 1 has id 3.
		return elements.get(position);
	}

	@Override
	public String getItem(int position) {
		return categories[elements.get(position)];
	}
	
	public CategoryCheckboxArrayAdapter(Context context, int resource, String[] categories){
		this.context=context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	this.resource=resource;
		this.categories=categories;
		// Keeps only indexes whose name is neither null nor empty, so {"", "Sport", null,
		// "Economy"} gives elements [1, 3]. A null array gives no rows.
		if(categories!=null)
			for(int i=0;i<categories.length;i++)
				if(categories[i]!=null && !categories[i].equals(""))
					elements.add(i);
		checkedCategories.addAll(elements);
	}
	
	public void setAllSelected(boolean selected)
	{
		checkedCategories.clear();
		// Only the set changes here. Rows already on screen keep their checkboxes until they are
		// bound again.
		if(selected)
			checkedCategories.addAll(elements);
	}
	
	/**
	 * Checks the category with this id.
	 */
	public void setChecked(int categoryId)
	{
		// Any id is accepted, but getSelectedCategories reports only ids in elements, so an id
		// with an empty name or outside the array is never returned.
		checkedCategories.add(categoryId);
	}
	
	/**
	 * The ids of the checked categories, in array order.
	 */
	public Integer[] getSelectedCategories()
	{
		List<Integer> selected=new ArrayList<Integer>();
		for(Integer categoryId:elements)
			if(checkedCategories.contains(categoryId))
				selected.add(categoryId);
		return selected.toArray(new Integer[selected.size()]);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView=null;
		if(convertView == null)
            rowView = inflater.inflate(resource, parent, false);
		else
			rowView=convertView;

		final Integer categoryId = elements.get(position);
		CheckBox chkCategory=(CheckBox)rowView.findViewById(R.id.chk_category);
		
		// Clearing the old listener first keeps setChecked from firing a recycled row's listener,
		// which would change the set for the category that row showed before.
		chkCategory.setOnCheckedChangeListener(null);
		chkCategory.setText(categories[categoryId]);
		chkCategory.setChecked(checkedCategories.contains(categoryId));
		chkCategory.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked)
					checkedCategories.add(categoryId);
				else
					checkedCategories.remove(categoryId);
			}
		});
		
		return rowView;
	}

}
