/*
 * Subclasses pick the layout, the map view id and the marker by setting the three protected fields
 * in their constructor, before onCreate reads them. onCreate turns the degrees into one point,
 * zooms to 17, centres on it and adds one overlay item whose snippet is the coordinates.
 */
package my.RalsaLia.com;

import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * The map of one position, given as the double extras "lat" and "lon" in degrees, centred and
 * marked.
 */
public class MapViewActivity extends MapActivity {

	protected int layoutId = R.layout.showcmap;

	protected int mapViewId = R.id.mapview;

	protected int markerId = R.drawable.point;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(layoutId);
		double lat = getIntent().getDoubleExtra("lat", 0);
		double lon = getIntent().getDoubleExtra("lon", 0);
		// GeoPoint takes whole microdegrees, so lat 25.033964 becomes 25033964; missing extras
		// give 0,0.
		GeoPoint point = new GeoPoint((int) (lat * 1E6), (int) (lon * 1E6));
		MapView mapView = (MapView) findViewById(mapViewId);
		mapView.setBuiltInZoomControls(true);
		MapController mc = mapView.getController();
		mc.setZoom(17);
		mc.setCenter(point);
		showItemizedOverlay overlay = new showItemizedOverlay(getResources().getDrawable(markerId), this, 24);
		overlay.addOverlay(new OverlayItem(point, getString(R.string.map_view_title),
				String.format("%9.6f,%9.6f", lat, lon).replace(" ", "")));
		mapView.getOverlays().add(overlay);
		mapView.invalidate();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
}
