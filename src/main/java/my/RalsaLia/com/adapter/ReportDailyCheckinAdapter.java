/*
 * Binds a list of string maps, one per check-in record, to list rows that show the punch time, the
 * location and a picture marker. Each row view is inflated once and then reused. A DailyHolder
 * kept in the view's tag lets a reused row skip the findViewById lookups. getView also records in
 * that holder whether the row's record has a picture and, if so, its path.
 */
package my.RalsaLia.com.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import my.RalsaLia.com.R;

public class ReportDailyCheckinAdapter extends BaseAdapter {

	private ArrayList<HashMap<String, String>> mData = null;
	private Context context = null;

	public ReportDailyCheckinAdapter(Context context, ArrayList<HashMap<String, String>> mData) {
		this.mData = mData;
		this.context = context;
	}
	
	@Override
	public int getCount() {
		return mData != null ? mData.size() : 0;
	}

	@Override
	public Object getItem(int arg0) {
		// Returns null for a null or empty list; for a non-empty list the index goes straight to
		// get.
		return mData != null && mData.size() > 0 ? mData.get(arg0) : null;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		DailyHolder holer ;
		// A view is inflated only when the list gives no recycled one, and its holder is stored as
		// the tag for later reuse.
		if(view == null){
			view = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mlistview3, parent, false);
			holer = new DailyHolder();
			holer.checkDate = (TextView) view.findViewById(R.id.textView1);
			holer.checkLocation = (TextView) view.findViewById(R.id.textView2);
			holer.checkPic = (TextView)view.findViewById(R.id.textView3);
			view.setTag(holer);
		}else{
			holer = (DailyHolder)view.getTag();
		}
		
		HashMap<String, String> content = mData.get(position);
		if(content != null)
		{
			holer.checkDate.setText(content.get("punchTime"));
			holer.checkLocation.setText(content.get("location"));
			
			String picPath =  content.get("picLocation");
			// Counts as a picture only if the path is non-empty and contains ".jpg" anywhere, in
			// any case; for example "photos/A.JPG" shows the marker and "a.png" hides it.
			if(picPath != null && !"".equals(picPath) && picPath.toLowerCase().indexOf(".jpg") != -1){//有圖片
				holer.checkPic.setVisibility(View.VISIBLE);
				holer.isHavePic = true;
				holer.picPath = picPath;
			}else{
				holer.checkPic.setVisibility(View.GONE);
				holer.isHavePic = false;
			}
		}
		
		return view;
	}
	
	
	/**
	 * Per-row cache carried in the view tag, so code that reads a row's tag gets its text views,
	 * picture flag and picture path.
	 */
	public class DailyHolder{
		public TextView checkDate;
		public TextView checkLocation;
		public TextView checkPic;
		public String picPath;
		public boolean isHavePic = false; 
	}
}
