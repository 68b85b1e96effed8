/*
 * Draws the SECTIONS labels in equal rows. On touch, it turns the finger's height into a section
 * index and asks the list adapter's SectionIndexer for a row to select. It first unwraps a
 * HeaderViewListAdapter, the wrapper a ListView uses once it has header or footer views.
 * setListView must be called before the first touch, since onTouchEvent uses listView directly.
 */
package com.pet.client.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * The index beside a contact list: touching a letter shows that letter's contacts.
 */
public class Sidebar extends View {

	/**
	 * There are 29 entries, and touch positions map to them by index, so the adapter's sections
	 * must come in this order.
	 */
	public static final String[] SECTIONS = { "↑", "☆", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
			"M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ListView listView;

	public Sidebar(Context context) {
		this(context, null);
	}

	public Sidebar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(12 * context.getResources().getDisplayMetrics().density);
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float height = getHeight() / (float) SECTIONS.length;
		for (int i = 0; i < SECTIONS.length; i++) {
			// Each baseline sits at 0.8 of its row, so the text falls inside the row rather than
			// on its top edge.
			canvas.drawText(SECTIONS[i], getWidth() / 2f, height * (i + 0.8f), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Example: a height of 580 gives 20 px per row; y = 65 gives 3.25, which truncates to
		// section 3, "B". The clamp keeps drags above or below the view within 0 to 28.
		int section = (int) (event.getY() / getHeight() * SECTIONS.length);
		section = Math.max(0, Math.min(SECTIONS.length - 1, section));
		ListAdapter adapter = listView.getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		if (adapter instanceof SectionIndexer) {
			int position = ((SectionIndexer) adapter).getPositionForSection(section);
			// A negative position is ignored, so the list does not move.
			if (position >= 0) {
				listView.setSelection(position);
			}
		}
		// The grey background shows while the finger is down and clears on release or cancel.
		setBackgroundColor(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL
				? Color.TRANSPARENT : Color.LTGRAY);
		return true;
	}
}
