package com.google.android.maps;

/**
 * Stand-in for the Google Maps v1 add-on's MapController (com.google.android.maps): moves and
 * zooms its MapView.
 */
public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public int setZoom(int zoomLevel) {
		mapView.zoom = Math.max(1, Math.min(21, zoomLevel));
		mapView.invalidate();
		return mapView.zoom;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
		mapView.invalidate();
	}

	public void animateTo(GeoPoint point) {
		// Jumps without animating, unlike the add-on.
		setCenter(point);
	}
}
