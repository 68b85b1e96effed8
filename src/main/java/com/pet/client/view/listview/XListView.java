/*
 * Extends ListView with a pull-down header whose height follows the finger and a footer that asks
 * for more rows when clicked. onTouchEvent grows the header while the list is at its top. On
 * release, it either starts a refresh, calling onRefresh and holding the header at readyHeight, or
 * collapses the header. The refreshing and loading flags block repeat requests until the caller
 * calls stopRefresh or stopLoadMore. The header is added in init, and the footer on the first
 * setAdapter.
 */
package com.pet.client.view.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.x.clinet.R;

/**
 * A list that refreshes when pulled down past its header and loads more from its footer. It
 * always has exactly one header, so its callers read their rows at position - 1.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener listener;
	private View headerContent;
	private TextView headerHint;
	private TextView headerTime;
	private View footer;
	private View footerContent;
	private TextView footerHint;
	/**
	 * A 60 dp threshold: a release above it starts a refresh, and the header keeps this height
	 * while refreshing.
	 */
	private int readyHeight;
	private int headerHeight;
	/**
	 * -1 means there is no reference point, so the next move counts as zero distance.
	 */
	private float lastY = -1;
	private boolean refreshEnable = true;
	private boolean refreshing;
	private boolean loading;
	private boolean footerAdded;

	public XListView(Context context) {
		super(context);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		readyHeight = (int) (60 * context.getResources().getDisplayMetrics().density);
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.xlistview_header, this, false);
		headerContent = header.findViewById(R.id.xlistview_header_content);
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		headerTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		// Only the header content's height changes; the header view itself always stays in the
		// list, starting collapsed.
		setHeaderHeight(0);
		addHeaderView(header);
		footer = inflater.inflate(R.layout.xlistview_footer, this, false);
		footerContent = footer.findViewById(R.id.xlistview_footer_content);
		footerHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint_textview);
		// The footer stays hidden until setPullLoadEnable(true).
		footerContent.setVisibility(View.GONE);
		footerContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click while loading is ignored until stopLoadMore clears the flag.
				if (!loading && listener != null) {
					loading = true;
					footerHint.setText(R.string.xlistview_header_hint_loading);
					listener.onLoadMore();
				}
			}
		});
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The flag keeps a second setAdapter call from adding the footer twice.
		if (!footerAdded) {
			footerAdded = true;
			addFooterView(footer);
		}
		super.setAdapter(adapter);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setPullRefreshEnable(boolean enable) {
		refreshEnable = enable;
		if (!enable) {
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		// Turning loading on or off also resets any load still marked as running.
		stopLoadMore();
		footerContent.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void stopRefresh() {
		refreshing = false;
		headerHint.setText(R.string.xlistview_header_hint_normal);
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		loading = false;
		footerHint.setText(R.string.xlistview_footer_hint_normal);
	}

	public void setRefreshTime(String time) {
		headerTime.setText(time);
	}

	private void setHeaderHeight(int height) {
		headerHeight = Math.max(0, height);
		headerContent.getLayoutParams().height = headerHeight;
		headerContent.requestLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// The first move after a reset counts as zero, so the header does not jump.
			float dy = lastY == -1 ? 0 : ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// The header grows only when the first row is visible. Upward moves shrink it only
			// while it is open. Returning true keeps the list from scrolling while the header
			// moves.
			if (refreshEnable && !refreshing && getFirstVisiblePosition() == 0
					&& (headerHeight > 0 || dy > 0)) {
				// Dividing by 1.8 adds resistance: a 90 px drag opens 50 px. With readyHeight at
				// 120 px (density 2), about 218 px of drag reaches the ready state.
				setHeaderHeight(headerHeight + (int) (dy / 1.8f));
				headerHint.setText(headerHeight > readyHeight ? R.string.xlistview_header_hint_ready
						: R.string.xlistview_header_hint_normal);
				return true;
			}
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			// A finger going down or up resets the reference point, so changing fingers does not
			// move the header.
			lastY = -1;
			break;
		// Up, cancel and any other action end the pull.
		default:
			lastY = -1;
			if (refreshEnable && !refreshing && headerHeight > readyHeight) {
				refreshing = true;
				headerHint.setText(R.string.xlistview_header_hint_loading);
				setHeaderHeight(readyHeight);
				if (listener != null) {
					listener.onRefresh();
				}
			} else if (!refreshing) {
				// While refreshing, the header stays at readyHeight; otherwise it closes.
				setHeaderHeight(0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}
}
