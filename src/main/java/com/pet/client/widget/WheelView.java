/*
 * Draws visibleItems rows of itemHeight with currentItem in the highlighted middle band, reading
 * the rows above and below it by offset. Drags and callers both go through setCurrentItem, which
 * wraps the index when cyclic and clamps it otherwise; with a missing or empty adapter, it leaves
 * currentItem unchanged. setAdapter resets the choice to 0, so setCurrentItem must come after it.
 */
package com.pet.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A picker that shows its adapter's items in a column, the chosen one in the middle band; a
 * vertical drag turns it by one item for each row height moved.
 */
public class WheelView extends View {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int itemHeight;
	private WheelAdapter adapter;
	private int currentItem;
	private int visibleItems = 5;
	private boolean cyclic;
	private String label = "";
	private float lastY;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		itemHeight = (int) (36 * density);
		paint.setTextSize(18 * density);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public void setCyclic(boolean cyclic) {
		this.cyclic = cyclic;
	}

	public void setLabel(String label) {
		this.label = label;
		invalidate();
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		currentItem = 0;
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int index) {
		int count = adapter == null ? 0 : adapter.getItemsCount();
		if (count == 0) {
			return;
		}
		if (cyclic) {
			// The double modulo keeps negative indexes in range: with count 12, index -1 gives -1,
			// then 11, then 11.
			index = (index % count + count) % count;
		} else {
			index = Math.max(0, Math.min(count - 1, index));
		}
		currentItem = index;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height is always visibleItems rows, whatever the height spec allows; the width takes
		// the spec's size.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), itemHeight * visibleItems);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With 5 rows, the middle is row 2. An even count puts the band just below the centre.
		int middle = visibleItems / 2;
		paint.setColor(Color.rgb(0xDD, 0xEE, 0xFF));
		canvas.drawRect(0, middle * itemHeight, getWidth(), (middle + 1) * itemHeight, paint);
		paint.setColor(Color.BLACK);
		for (int row = 0; row < visibleItems && adapter != null; row++) {
			int index = currentItem + row - middle;
			int count = adapter.getItemsCount();
			if (cyclic && count > 0) {
				index = (index % count + count) % count;
			}
			// An adapter that returns null leaves that row blank, as happens at the ends of a
			// non-cyclic wheel using ArrayWheelAdapter.
			String text = adapter.getItem(index);
			if (text != null) {
				// The label is added only to the middle row, and each baseline sits at 0.7 of its
				// row.
				canvas.drawText(row == middle ? text + label : text, getWidth() / 2f,
						row * itemHeight + itemHeight * 0.7f, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			lastY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			// Dragging up raises the index. Truncation carries part rows over: with itemHeight 72,
			// a 150 px drag gives 2 steps, and lastY moves only 144, so the extra 6 px count
			// towards the next move.
			int steps = (int) ((lastY - event.getY()) / itemHeight);
			if (steps != 0) {
				lastY -= steps * itemHeight;
				// lastY moves even when the clamp keeps the index from changing.
				setCurrentItem(currentItem + steps);
			}
		}
		return true;
	}
}
