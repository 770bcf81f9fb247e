/*
 * Backs a list with a list of Audit records, one row per record showing its date, day count, type
 * and deduction. getView inflates a row only once and keeps its four TextViews in an AuditH holder
 * stored as the view tag, so recycled rows skip the lookups. resetData swaps in a new backing list
 * and asks the list to redraw.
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
import my.RalsaLia.com.leave.model.Audit;

public class AuditDetailTabAdapter extends BaseAdapter {
	private ArrayList<Audit> mDataList = null;
	private LayoutInflater inflater = null;
	public AuditDetailTabAdapter(ArrayList<Audit> list,Context context) {
		mDataList = list;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows rather than failing.
		return (mDataList!=null)?mDataList.size():0;
	}

	@Override
	public Object getItem(int index) {
		return (mDataList!=null)?mDataList.get(index):null;
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(int index, View view, ViewGroup viewGroup) {
		AuditH auditHolder = null;
		// A recycled view already carries an AuditH tag from its first inflate, so only a new view
		// needs the findViewById lookups.
		if(view==null){
			view = inflater.inflate(R.layout.audit_detail_tabl1_item, viewGroup, false);
			auditHolder = new AuditH();
			auditHolder.dateTvw = (TextView)view.findViewById(R.id.audit_tab1_date);
			auditHolder.dayTvw = (TextView)view.findViewById(R.id.audit_tab1_day);
			auditHolder.typeTvw =(TextView)view.findViewById(R.id.audit_tab1_type);
			auditHolder.deductTvw = (TextView)view.findViewById(R.id.audit_tab1_deduct);
			view.setTag(auditHolder);
		}else{
			auditHolder = (AuditH)view.getTag();
		}
		Audit audit = mDataList.get(index);
		if(audit!=null){
			try{
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
				// The date is parsed and formatted back with the same pattern, so lenient input
				// such as a one-digit month comes out zero-padded. If parsing fails, the exception
				// is printed and the date view keeps whatever text a recycled row held.
				Date date = format.parse(audit.date);
				auditHolder.dateTvw.setText(format.format(date));
			}catch(ParseException e){
				e.printStackTrace();
			}
			auditHolder.dayTvw.setText(audit.day);
			auditHolder.typeTvw.setText(audit.typeStr);
			auditHolder.deductTvw.setText(audit.deduct);
			auditHolder.audit=audit;
		}
		return view;
	}
	
	public void resetData(ArrayList<Audit> dataList){
		// A null list is ignored, leaving the current rows in place.
		if(dataList!=null){
			mDataList=dataList;
			notifyDataSetChanged();
		}
	}
	
	public class AuditH{
		public Audit audit;
		public TextView dateTvw;
		public TextView dayTvw;
		public TextView typeTvw;
		public TextView deductTvw;
	}

}
