package my.RalsaLia.com.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import my.RalsaLia.com.R;

/**
 * The list of the report screens: one header row (pull_to_refresh_header) at position 0, so the
 * rows of the adapter start at position 1. Pulling the list down past the header, or tapping the
 * header, calls the OnRefreshListener; onRefreshComplete() puts the header back to rest.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	/**
	 * State of the header: it decides the padding, arrow, progress and label that setState shows.
	 */
	private static final int TAP_TO_REFRESH = 1;
	private static final int PULL_TO_REFRESH = 2;
	private static final int RELEASE_TO_REFRESH = 3;
	private static final int REFRESHING = 4;

	private OnRefreshListener onRefreshListener;
	private View header;
	private TextView headerText;
	private ImageView headerImage;
	private ProgressBar headerProgress;
	private int state = TAP_TO_REFRESH;
	private int headerPaddingTop;
	/**
	 * -1 means no pull is being counted; any other value is the finger's y where the pull began.
	 */
	private float pullStartY = -1;
	private int restHeight;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		headerText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		headerImage = (ImageView) header.findViewById(R.id.pull_to_refresh_image);
		headerProgress = (ProgressBar) header.findViewById(R.id.pull_to_refresh_progress);
		headerPaddingTop = header.getPaddingTop();
		header.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A tap while refreshing is ignored, so the listener is not called twice for one
				// refresh.
				if (state != REFRESHING)
					refresh();
			}
		});
		// not selectable: a tap on the header never reaches the list's OnItemClickListener
		addHeaderView(header, null, false);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
		// Row 1 is the first adapter row, so the list opens with the header scrolled out of sight.
		setSelection(1);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	/** Puts the header back to rest and scrolls it out of sight when the rows fill the list. */
	public void onRefreshComplete() {
		setState(TAP_TO_REFRESH);
		if (getFirstVisiblePosition() == 0)
			setSelection(1);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Every new touch forgets the last pull and starts one only if the header is fully
			// shown now.
			pullStartY = -1;
			startPull(event);
			break;
		case MotionEvent.ACTION_MOVE:
			if (state == REFRESHING)
				break;
			// A touch that began lower in the list starts its pull on the first move that finds
			// the header in sight.
			if (pullStartY < 0) {
				startPull(event);
				break;
			}
			// The header grows at half the finger's speed: a finger 120 px below the start adds 60
			// px of top padding.
			int pull = (int) (event.getY() - pullStartY) / 2;
			if (pull > 0) {
				header.setPadding(header.getPaddingLeft(), headerPaddingTop + pull,
						header.getPaddingRight(), header.getPaddingBottom());
				// Past the header's own height the label asks to release; below it, to keep
				// pulling.
				setState(pull > restHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pullStartY = -1;
			// Only a lifted finger refreshes; a cancelled gesture does not call the listener.
			if (state == RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
				refresh();
			} else if (state == PULL_TO_REFRESH) {
				// A pull too short to release collapses the header back to rest.
				onRefreshComplete();
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	/** The pull counts from where the finger is once the whole header is in sight. */
	private void startPull(MotionEvent event) {
		// The header's top at or below the list's top means all of it is shown.
		if (state != REFRESHING && getFirstVisiblePosition() == 0 && header.getTop() >= 0) {
			pullStartY = event.getY();
			// Measured when the pull starts, before the padding has grown it.
			restHeight = header.getHeight();
		}
	}

	private void refresh() {
		setState(REFRESHING);
		if (onRefreshListener != null)
			onRefreshListener.onRefresh();
	}

	private void setState(int newState) {
		state = newState;
		// Only rest and refreshing reset the padding; the pull states keep what onTouchEvent set.
		if (newState == REFRESHING || newState == TAP_TO_REFRESH)
			header.setPadding(header.getPaddingLeft(), headerPaddingTop, header.getPaddingRight(),
					header.getPaddingBottom());
		headerProgress.setVisibility(newState == REFRESHING ? View.VISIBLE : View.GONE);
		headerImage.setVisibility(newState == PULL_TO_REFRESH || newState == RELEASE_TO_REFRESH ? View.VISIBLE : View.GONE);
		// The arrow turns over once a release would refresh.
		headerImage.setRotation(newState == RELEASE_TO_REFRESH ? 180 : 0);
		headerText.setText(newState == PULL_TO_REFRESH ? R.string.pull_to_refresh_pull_label
				: newState == RELEASE_TO_REFRESH ? R.string.pull_to_refresh_release_label
				: newState == REFRESHING ? R.string.pull_to_refresh_refreshing_label
				: R.string.pull_to_refresh_tap_label);
	}
}
