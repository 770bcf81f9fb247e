package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Stand-in for the Google Maps v1 add-on's Overlay (com.google.android.maps): something drawn
 * over a MapView that may take a tap.
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
