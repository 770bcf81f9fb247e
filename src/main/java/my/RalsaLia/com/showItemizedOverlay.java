package my.RalsaLia.com;

import java.util.ArrayList;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

/**
 * The marker layer of the check-in maps: a tap within the range around a point shows its title
 * and address.
 */
public class showItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private final ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

	private final Context context;

	/** Pixels around a point within which a tap picks it. */
	private final int range;

	public showItemizedOverlay(Drawable defaultMarker, Context context, int range) {
		super(defaultMarker);
		this.context = context;
		this.range = range;
	}

	public void addOverlay(OverlayItem item) {
		items.add(item);
		// populate() must follow every addition so the overlay reads size() and createItem()
		// again.
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	protected boolean hitTest(OverlayItem item, Drawable marker, int hitX, int hitY) {
		// hitX and hitY are relative to the marker, so this accepts a square reaching range pixels
		// each way. Range 20 takes taps up to 20 px off in x and y.
		return Math.abs(hitX) <= range && Math.abs(hitY) <= range;
	}

	@Override
	protected boolean onTap(int index) {
		OverlayItem item = items.get(index);
		new AlertDialog.Builder(context).setTitle(item.getTitle()).setMessage(item.getSnippet())
				.setPositiveButton(R.string.btn_ok, null).show();
		return true;
	}
}
