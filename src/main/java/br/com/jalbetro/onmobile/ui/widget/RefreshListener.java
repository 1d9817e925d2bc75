package br.com.jalbetro.onmobile.ui.widget;

/**
 * Told when an object's values changed and its views must be refreshed.
 */
public interface RefreshListener {
	void onRefresh();
}
