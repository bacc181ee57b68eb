package com.cylanix.agibrowserdroid.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.cylanix.agibrowserdroid.Helpers.AsyncCallback;
import com.cylanix.agibrowserdroid.R;
import com.cylanix.agibrowserdroid.news.Agency;
import com.cylanix.agibrowserdroid.news.Channel;
import com.cylanix.agibrowserdroid.news.Search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Backs a list of agency checkboxes. A checked agency shows the checkboxes of its channels below
 * it; checking or unchecking an agency does the same to all its channels. Every agency and
 * channel starts checked.
 */
public class AgencyCheckboxArrayAdapter extends BaseAdapter{
	
	private Context context;
	private LayoutInflater inflater;
	private List<Agency> elements;
	private int resource;
	/**
	 * Called with the Agency whenever an agency's checked state changes, since the rows'
	 * content (the shown channels) changes with it.
	 */
	private AsyncCallback onItemCheck;
	/**
	 * Ids of the checked agencies.
	 */
	private Set<Integer> checkedAgencies = new HashSet<Integer>();
	/**
	 * Codes of the checked channels, by agency id.
	 */
	private Map<Integer, Set<String>> checkedChannels = new HashMap<Integer, Set<String>>();
	
	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public long getItemId(int position) {
		return elements.get(position).id;
	}

	@Override
	public Agency getItem(int position) {
		return elements.get(position);
	}
	
	public void setOnItemCheck(AsyncCallback callback)
	{
		onItemCheck=callback;
	}
	
	public AgencyCheckboxArrayAdapter(Context context, int resource, Map<Integer, Agency> agencies){
		this.context=context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	this.resource=resource;
		this.elements=new ArrayList<Agency>(agencies.values());
		for(Agency agency:elements)
		{
			checkedChannels.put(agency.id, new HashSet<String>());
			check(agency, true);
		}
	}
	
	private void check(Agency agency, boolean checked)
	{
		Set<String> channels=checkedChannels.get(agency.id);
		channels.clear();
		if(checked)
		{
			checkedAgencies.add(agency.id);
			for(Channel channel:agency.channels)
				channels.add(channel.code);
		}
		else
			checkedAgencies.remove(agency.id);
	}
	
	private void itemChecked(Agency agency)
	{
		if(onItemCheck!=null)
			onItemCheck.OnAsyncCallback(this, agency);
	}
	
	/**
	 * Checks or unchecks every agency with all its channels.
	 */
	public void setAllSelected(boolean selected)
	{
		for(Agency agency:elements)
			check(agency, selected);
		itemChecked(null);
	}
	
	/**
	 * Checks or unchecks one agency with all its channels; an unknown id is ignored.
	 */
	public void setCheckedById(int agencyId, boolean checked)
	{
		for(Agency agency:elements)
			if(agency.id==agencyId)
			{
				check(agency, checked);
				itemChecked(agency);
				break;
			}
	}
	
	/**
	 * The checked agencies, each with the codes of its checked channels.
	 */
	public Search.Agency[] getSelectedAgencies()
	{
		Search search=new Search();
		List<Search.Agency> selected=new ArrayList<Search.Agency>();
		for(Agency agency:elements)
		{
			if(!checkedAgencies.contains(agency.id))
				continue;
			Set<String> channels=checkedChannels.get(agency.id);
			List<String> codes=new ArrayList<String>();
			for(Channel channel:agency.channels)
				if(channels.contains(channel.code))
					codes.add(channel.code);
			Search.Agency searchAgency=search.initAgency(agency.id);
			searchAgency.channel=codes.toArray(new String[codes.size()]);
			selected.add(searchAgency);
		}
		return selected.toArray(new Search.Agency[selected.size()]);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView=null;
		if(convertView == null)
            rowView = inflater.inflate(resource, parent, false);
		else
			rowView=convertView;

		final Agency agency = elements.get(position);
		final Set<String> channels=checkedChannels.get(agency.id);
		boolean agencyChecked=checkedAgencies.contains(agency.id);
		
		CheckBox chkAgency=(CheckBox)rowView.findViewById(R.id.chk_agency);
		LinearLayout llChannels=(LinearLayout)rowView.findViewById(R.id.ll_channels);
		
		// The listener goes after setChecked, so binding a recycled row reports nothing
		chkAgency.setOnCheckedChangeListener(null);
		chkAgency.setText(agency.name);
		chkAgency.setChecked(agencyChecked);
		chkAgency.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				check(agency, isChecked);
				notifyDataSetChanged();
				itemChecked(agency);
			}
		});
		
		llChannels.removeAllViews();
		llChannels.setVisibility(agencyChecked ? View.VISIBLE : View.GONE);
		if(agencyChecked)
		{
			for(final Channel channel:agency.channels)
			{
				CheckBox chkChannel=new CheckBox(context);
				chkChannel.setText(channel.name);
				chkChannel.setChecked(channels.contains(channel.code));
				chkChannel.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(isChecked)
							channels.add(channel.code);
						else
							channels.remove(channel.code);
					}
				});
				llChannels.addView(chkChannel);
			}
		}
		
		return rowView;
	}

}
