package com.cylanix.agibrowserdroid.Adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.cylanix.agibrowserdroid.Helpers.AsyncCallback;
import com.cylanix.agibrowserdroid.R;
import com.cylanix.agibrowserdroid.news.Agency;
import com.cylanix.agibrowserdroid.news.Category;
import com.cylanix.agibrowserdroid.news.News;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Backs a list of News rows. A row whose news has id 0 is a placeholder (loading, waiting for
 * connection, no results) and shows only its title, without checkbox and without click.
 */
public class NewsArrayAdapter extends BaseAdapter{
	
	private Context context;
	private LayoutInflater inflater;
	private List<News> elements;
	private int resource;
	/**
	 * Called with the tapped News.
	 */
	private AsyncCallback onClick;
	/**
	 * Called with the News whose checkbox changed.
	 */
	private AsyncCallback onCheck;
	/**
	 * Called with the position when the last row is shown, to load the next page.
	 */
	private AsyncCallback onScroll;
	/**
	 * The row last bound to each position, for getLayoutAtPosition.
	 */
	private SparseArray<View> rowLayouts = new SparseArray<View>();
	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm");
	
	@Override
	public int getCount() {
		return elements.size();
	}

	/**
	 * The position, as ArrayAdapter gives it: the pages clear their lists before leaving, and the
	 * list asks the id of its first row when the page's state is saved.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public News getItem(int position) {
		return elements.get(position);
	}
	
	public NewsArrayAdapter(Context context, int resource, List<News> elements){
		this.context=context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	this.resource=resource;
		this.elements=elements;
	}
	
	public void subscribeClick(AsyncCallback callback)
	{
		onClick=callback;
	}
	
	public void subscribeCheck(AsyncCallback callback)
	{
		onCheck=callback;
	}
	
	public void subscribeScroll(AsyncCallback callback)
	{
		onScroll=callback;
	}
	
	/**
	 * The news whose checkbox is checked, in list order.
	 */
	public List<News> getCheckedNews()
	{
		List<News> checkedNews=new ArrayList<News>();
		for(News news:elements)
			if(news.checked)
				checkedNews.add(news);
		return checkedNews;
	}
	
	/**
	 * The row layout of a position; performClick on it opens that news. A position with no row
	 * on screen gets a new row bound to it.
	 */
	public View getLayoutAtPosition(int position)
	{
		View rowView=rowLayouts.get(position);
		if(rowView==null)
			rowView=getView(position, null, null);
		return rowView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView=null;
		if(convertView == null)
            rowView = inflater.inflate(resource, parent, false);
		else
			rowView=convertView;

		// A recycled row no longer stands for the position it showed before
		int oldIndex=rowLayouts.indexOfValue(rowView);
		if(oldIndex>=0)
			rowLayouts.removeAt(oldIndex);
		rowLayouts.put(position, rowView);

		final News news = elements.get(position);
		TextView txtNewsTitle=(TextView)rowView.findViewById(R.id.txt_news_title);
		TextView txtNewsInfo=(TextView)rowView.findViewById(R.id.txt_news_info);
		CheckBox chkNews=(CheckBox)rowView.findViewById(R.id.chk_news);
		
		txtNewsTitle.setText(news.title);
		chkNews.setOnCheckedChangeListener(null);
		
		if(news.id==0)
		{
			txtNewsInfo.setVisibility(View.GONE);
			chkNews.setChecked(false);
			chkNews.setVisibility(View.INVISIBLE);
			rowView.setOnClickListener(null);
		}
		else
		{
			String info="";
			if(news.date!=null)
				info+=dateFormat.format(news.date);
			Agency agency=Agency.agencies.get(news.agency);
			if(agency!=null)
				info+=" | "+agency.name+(news.channel!=null ? " ("+news.channel+")" : "");
			if(Category.categories!=null && news.category>0 && news.category<Category.categories.length)
				info+=" | "+Category.categories[news.category];
			txtNewsInfo.setText(info);
			txtNewsInfo.setVisibility(View.VISIBLE);
			
			chkNews.setVisibility(View.VISIBLE);
			chkNews.setChecked(news.checked);
			chkNews.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					news.checked=isChecked;
					if(onCheck!=null)
						onCheck.OnAsyncCallback(NewsArrayAdapter.this, news);
				}
			});
			
			rowView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(onClick!=null)
						onClick.OnAsyncCallback(NewsArrayAdapter.this, news);
				}
			});
		}
		
		// Showing the last row asks for the next page
		if(position==elements.size()-1 && onScroll!=null)
			onScroll.OnAsyncCallback(this, position);
		
		return rowView;
	}

}
