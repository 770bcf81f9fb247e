package com.google.android.maps;

import java.util.ArrayList;
import java.util.List;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the Google Maps v1 add-on's ItemizedOverlay (com.google.android.maps): draws one
 * marker per item, its bottom centre on the item's point, and hands a tap on an item to
 * onTap(index).
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
		// Bounds the marker here, unlike the Maps add-on, where subclasses call boundCenterBottom
		// themselves.
		defaultMarker.setBounds(-defaultMarker.getIntrinsicWidth() / 2, -defaultMarker.getIntrinsicHeight(),
				defaultMarker.getIntrinsicWidth() / 2, 0);
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Takes the items from createItem; called after the items change. */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	/** Whether a tap at hitX, hitY pixels from the item's point hits it. */
	protected boolean hitTest(Item item, Drawable marker, int hitX, int hitY) {
		return marker.getBounds().contains(hitX, hitY);
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// The shadow pass draws nothing here, unlike the Maps add-on, which draws each marker's
		// shadow.
		if (shadow) {
			return;
		}
		for (Item item : items) {
			Point p = mapView.toPixels(item.getPoint());
			canvas.save();
			canvas.translate(p.x, p.y);
			defaultMarker.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		Point tap = mapView.toPixels(point);
		for (int i = 0; i < items.size(); i++) {
			Point p = mapView.toPixels(items.get(i).getPoint());
			if (hitTest(items.get(i), defaultMarker, tap.x - p.x, tap.y - p.y)) {
				return onTap(i);
			}
		}
		return false;
	}
}
