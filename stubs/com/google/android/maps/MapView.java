package com.google.android.maps;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the Google Maps v1 add-on's MapView (com.google.android.maps), a map renderer:
 * a plain view that keeps its centre, zoom and overlays, draws the overlays on a plain
 * background (256 pixels for the whole world at zoom 0, the same scale on both axes) and hands
 * a tap to them.
 */
public class MapView extends View {

	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);

	public MapView(Context context) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Shows no zoom controls, unlike the add-on.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	private double pixelsPerMicrodegree() {
		return 256.0 * (1 << zoom) / 360E6;
	}

	/** The pixel of this view where the point is drawn. */
	public Point toPixels(GeoPoint point) {
		double scale = pixelsPerMicrodegree();
		// Latitude scales linearly here, unlike the add-on's Mercator projection.
		return new Point(getWidth() / 2 + (int) Math.round((point.getLongitudeE6() - center.getLongitudeE6()) * scale),
				getHeight() / 2 - (int) Math.round((point.getLatitudeE6() - center.getLatitudeE6()) * scale));
	}

	/** The point drawn at this pixel of the view. */
	public GeoPoint fromPixels(int x, int y) {
		double scale = pixelsPerMicrodegree();
		return new GeoPoint(center.getLatitudeE6() - (int) Math.round((y - getHeight() / 2) / scale),
				center.getLongitudeE6() + (int) Math.round((x - getWidth() / 2) / scale));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.rgb(0xE8, 0xEE, 0xE0));
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a finger lift counts as a tap; a drag does not pan the map, unlike the add-on.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint point = fromPixels((int) event.getX(), (int) event.getY());
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(point, this)) {
					return true;
				}
			}
		}
		return true;
	}
}
