/*
 * Shows one marker on a Google Maps MapView at the coordinates passed in the "LAT" and "LON"
 * intent extras, as GeoPoint microdegrees. The map centres on that point, zooms to level 17 and
 * animates to it. The marker's title comes from a string resource and its snippet from the
 * "ADDRESS" extra. On back, the activity finishes and, unless "FromDays" was true, reopens Main2
 * with the point converted to other units.
 */
package my.RalsaLia.com;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

public class showCheckinMap extends MapActivity{

	MapView mapview;
	List<Overlay> mapOverlays; 
	Drawable drawable;
	showItemizedOverlay itemizedOverlay;
	int INITIAL_ZOOM_LEVEL = 17;
	/**
	 * With no extras, latitude and longitude stay 0, so the map centres on 0,0.
	 */
	int INITIAL_LATITUDE = 0;
	int INITIAL_LONGITUDE = 0; 
	String  LOC_ADDRESS = "";
	boolean fromDays;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.showcmap);
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			INITIAL_LATITUDE = bundle.getInt("LAT");
			INITIAL_LONGITUDE = bundle.getInt("LON");
			// getString returns null if "ADDRESS" is absent, so the snippet can be null.
			LOC_ADDRESS = bundle.getString("ADDRESS");
			fromDays = bundle.getBoolean("FromDays");
		}
		mapview = (MapView) findViewById(R.id.mapview);
		mapview.setBuiltInZoomControls(true);
		//設置地圖控制物件
		MapController mc = mapview.getController();
		//設置地圖縮放比例。
		mc.setZoom(INITIAL_ZOOM_LEVEL); 
		//設置地圖的中心點
		mc.setCenter(new GeoPoint(
				INITIAL_LATITUDE,
				INITIAL_LONGITUDE)); 
		//取得圖層控制項
		mapOverlays = mapview.getOverlays();
		//指定圖層使用的drawable
		drawable = this.getResources().getDrawable(R.drawable.point); 
		//設置圖層處理物件，並設置圖示及範圍
		//此處的範圍用以判斷點了哪一個Item
		itemizedOverlay = new showItemizedOverlay(drawable, this,5*5-1); 
		//設置點位置
		GeoPoint point = new GeoPoint(
						INITIAL_LATITUDE,
						INITIAL_LONGITUDE);
		//把地圖點Item物件
		OverlayItem overlayitem = new OverlayItem(
				point,getResources().getString(R.string.map_view_title), LOC_ADDRESS);
		//新增Item
		itemizedOverlay.addOverlay(overlayitem); 
		//將Item物件包裝後交給地圖控制項
		mapOverlays.add(itemizedOverlay);
		//重繪地圖
		mapview.invalidate();
		//設置地圖移到指定點 
		mc.animateTo(point);
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
public void onBackPressed() {
		// fromDays is false when there were no extras, so the Main2 path is taken.
		if(!fromDays){
			Intent intent = new Intent();
			intent.setClass(showCheckinMap.this, Main2.class);
			Bundle bundle = new Bundle();
			// Microdegrees divided by 1E6 give degrees, and times 360000 give hundredths of an
			// arcsecond, cut down to an int; for example 25033000 becomes 25.033 and then 9011880.
			bundle.putInt("LON", (int)(INITIAL_LONGITUDE / 1E6 *360000));
			bundle.putInt("LAT", (int)(INITIAL_LATITUDE / 1E6 *360000));
			bundle.putString("ADDRESS", LOC_ADDRESS);
			bundle.putBoolean("BACK_FROM_MAP", true);
			intent.putExtras(bundle);
			// Finishing before startActivity still launches Main2, since the intent is sent from
			// this context anyway.
			showCheckinMap.this.finish();
			startActivity(intent);
		}else{
			showCheckinMap.this.finish();
		}
		return;
	}
}
