/*
 * Shows each array item through toString and returns null for an index out of range. The array is
 * held as passed and is not copied.
 */
package com.pet.client.widget;

/**
 * A wheel over an array of items.
 */
public class ArrayWheelAdapter<T> implements WheelAdapter {

	private final T[] items;

	public ArrayWheelAdapter(T[] items) {
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	public String getItem(int index) {
		return index >= 0 && index < items.length ? items[index].toString() : null;
	}

	@Override
	public int getMaximumLength() {
		return -1;
	}
}
