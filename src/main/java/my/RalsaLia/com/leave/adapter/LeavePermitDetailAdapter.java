/*
 * Shows one row per leave detail entry, giving its date, paiban, day and type. It reuses the
 * LeavePermitDetailH holder that LeaveHistoryAdapter uses for its child rows, here bound to a
 * different layout. Each date is rewritten through a yyyy-MM-dd parse and format before display.
 * resetData replaces the whole list and redraws at once.
 */
package my.RalsaLia.com.leave.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import my.RalsaLia.com.R;
import my.RalsaLia.com.leave.model.LeavePermitDetailH;
import my.RalsaLia.com.leave.model.LeaveRecodDetail;

public class LeavePermitDetailAdapter extends BaseAdapter{
	/**
	 * The empty list is replaced by the constructor argument, which may be null; getCount and
	 * getItem handle a null list.
	 */
	private ArrayList<LeaveRecodDetail> mdata = new ArrayList<LeaveRecodDetail>();
	private LayoutInflater inflater = null;
	public LeavePermitDetailAdapter(ArrayList<LeaveRecodDetail> mdata,Context mContext ) {
		this.mdata = mdata;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public int getCount() {
		return mdata!=null?mdata.size():0;
	}

	@Override
	public Object getItem(int position) {
		return (mdata!=null&&mdata.size()>0)?mdata.get(position):null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		LeavePermitDetailH h = null;
		if(view==null){
			view  = inflater.inflate(R.layout.leave_detail_item_layout, parent, false);
			h = new LeavePermitDetailH();
			h.dateTvw = (TextView) view.findViewById(R.id.leave_detail_item_date_id);
			h.paibanTvw  = (TextView) view.findViewById(R.id.leave_detail_item_paiban_id);
			h.dayTvw = (TextView) view.findViewById(R.id.leave_detail_item_day_id);
			h.typeTvw = (TextView) view.findViewById(R.id.leave_detail_item_type_id);
			view.setTag(h);
		}else{
			h = (LeavePermitDetailH) view.getTag();
		}
		// Reads mdata directly instead of through getItem, so a position past the end throws here.
		LeaveRecodDetail m= mdata.get(position);
		if(m!=null){
			h.model = m;
			try {
			    // Parsing then formatting rewrites the date as zero-padded yyyy-MM-dd, and
			    // DateFormat.parse ignores text after the date, so a trailing time is dropped; a
			    // string that does not start with a date is shown unchanged.
			    SimpleDateFormat format =  new SimpleDateFormat("yyyy-MM-dd");
			    Date date = format.parse(m.date);
			    h.dateTvw.setText(format.format(date));
				
			} catch (ParseException e) {
				e.printStackTrace();
				h.dateTvw.setText(m.date);
			}
			
			
			h.paibanTvw.setText(m.paiban);
			h.dayTvw.setText(m.day);
			h.typeTvw.setText(m.type);
		}
		return view;
	}
	
	public void resetData(ArrayList<LeaveRecodDetail> re){
		// A null list is accepted and shows zero rows.
		this.mdata = re;
		notifyDataSetChanged();
	}
}
