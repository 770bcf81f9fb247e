package my.RalsaLia.com;

/**
 * The map of one position for the Baidu location source ("lat" and "lon" extras), on
 * bd_map_layout with the Baidu marker.
 */
public class BDMapActivity extends MapViewActivity {

	public BDMapActivity() {
		// Set in the constructor so that the base onCreate reads these ids and not its defaults.
		layoutId = R.layout.bd_map_layout;
		mapViewId = R.id.my_map_view_id;
		markerId = R.drawable.bd_overlay;
	}
}
