/*
 * A callback that reports that a list changed and what kind of change it was.
 */
package br.com.jalbetro.onmobile.ui.widget;

public interface OnListChangedListener {

	public enum ListChangedEventArgs {

		ItemAdded, ItemChanged, ItemDeleted, ItemMoved, Reset

	}

	void onListChanged(ListChangedEventArgs e);

}
