/*
 * Lists every year from 2012 up to the current year, or only 2012 when the clock reads no later
 * than that. Tapping a year opens the report activity with that year passed as the "selYear"
 * string extra.
 */
package my.RalsaLia.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Calendar;
import java.util.Vector;

public class reportByYear extends Activity{
	private ListView listview = null;
	/**
	 * The first year listed; the list always includes it.
	 */
	int beginYear = 2012;
	int nowYear = 0;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mlistview4);
		Calendar now = Calendar.getInstance();   	
		nowYear = now.get(Calendar.YEAR);
		// 建立一個Vector
		Vector<String> v = new Vector<String>(); 
		// 取得今年
		if (nowYear>beginYear) {
			int i = beginYear;
			do {
				//透過方法，新增元素
				v.add(new String(String.valueOf(i)));
			i++;
			}
			while (i<=nowYear);
		} else {
			v.add(new String(String.valueOf(beginYear)));
		}
		int count = v.size();
		final String[] listYear = new String[count];			
		//透過方法，將Vecotr內容copy至陣列listYear[]
		v.toArray(listYear);
		listview = (ListView) findViewById(R.id.list);
		// 物件配置器   	
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listYear);
		listview.setAdapter(adapter);
		// 判別點哪個項目
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				Intent intent = new Intent();
				// The position indexes listYear directly, because the adapter shows that same
				// array.
				intent.setClass(reportByYear.this, report.class);
				Bundle bundle = new Bundle();
				bundle.putString("selYear", listYear[position].toString());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		};
		listview.setOnItemClickListener(listener);
	}
}
