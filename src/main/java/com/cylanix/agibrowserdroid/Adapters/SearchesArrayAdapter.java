/*
 * Binds a list of Search objects to rows inflated from a layout resource given by the caller; each
 * row shows the search name and three buttons. A click on edit, delete or apply goes to the single
 * callback set through setOnButtonClick. The callback receives that row's Search and an
 * AsyncResult carrying true and one of the BTN_ codes, so one handler can tell the three actions
 * apart. Recycled rows are rebound on each getView call, listeners included.
 */
package com.cylanix.agibrowserdroid.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.cylanix.agibrowserdroid.Helpers.AsyncCallback;
import com.cylanix.agibrowserdroid.Helpers.AsyncResult;
import com.cylanix.agibrowserdroid.R;
import com.cylanix.agibrowserdroid.news.Search;

import java.util.List;

public class SearchesArrayAdapter extends BaseAdapter{
	
	private Context context;
	private LayoutInflater inflater;
	private List<Search> elements;
	private int resource;
	public static final int BTN_EDIT=0;
	public static final int BTN_DELETE=1;
	public static final int BTN_APPLY=2;
	private AsyncCallback onButtonClick; 
	
	@Override
	public int getCount() {
		return elements.size();
	}

	@Override
	public long getItemId(int position) {
		// The Search id goes through intValue() before being widened to the long that the list
		// view expects.
		return elements.get(position).id.intValue();
	}

	@Override
	public Search getItem(int position) {
		return elements.get(position);
	}
	
	public void setOnButtonClick(AsyncCallback callback)
	{
		onButtonClick=callback;
	}
	
	public SearchesArrayAdapter(Context context, int resource, List<Search> elements){
		this.context=context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	this.resource=resource;
		this.elements=elements;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled convertView is reused as is; a new row is inflated only when none is offered,
		// without attaching it to the parent.
		View rowView=null;
		if(convertView == null)
            rowView = inflater.inflate(resource, parent, false);
		else
			rowView=convertView;

		final Search search = elements.get(position);
		TextView txtSearchName=(TextView)rowView.findViewById(R.id.txt_search_name);
		Button btnSearchEdit=(Button)rowView.findViewById(R.id.btn_search_edit);
		Button btnSearchDelete=(Button)rowView.findViewById(R.id.btn_search_delete);
		Button btnSearchApply=(Button)rowView.findViewById(R.id.btn_search_apply);
		txtSearchName.setText(search.name);
		
		// Listeners are replaced on every bind, so a recycled row reports the Search at its
		// current position, not the one it showed before.
		btnSearchEdit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The callback is read at click time, so one set after the rows exist still
				// applies; with none set, the click does nothing.
				if(onButtonClick!=null)
					onButtonClick.OnAsyncCallback(search, new AsyncResult(true, BTN_EDIT));
			}
		});
		
		btnSearchDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(onButtonClick!=null)
					onButtonClick.OnAsyncCallback(search, new AsyncResult(true, BTN_DELETE));
			}
		});
		
		btnSearchApply.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(onButtonClick!=null)
					onButtonClick.OnAsyncCallback(search, new AsyncResult(true, BTN_APPLY));
			}
		});
		return rowView;
	}

}
