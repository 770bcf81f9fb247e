/*
 * Keeps the TextViews of one Android list row together with the LeaveRecodDetail it shows.
 */
package my.RalsaLia.com.leave.model;

import android.widget.TextView;

public class LeavePermitDetailH{

	public TextView dateTvw;
	public TextView paibanTvw;
	public TextView dayTvw;
	public TextView typeTvw;
	public LeaveRecodDetail model; 
}
