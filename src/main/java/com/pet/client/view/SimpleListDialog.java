package com.pet.client.view;

/**
 * A list to choose from, in a dialog.
 */
public class SimpleListDialog {

	/**
	 * Told the position of the row chosen.
	 */
	public interface onSimpleListItemClickListener {
		void onItemClick(int position);
	}
}
