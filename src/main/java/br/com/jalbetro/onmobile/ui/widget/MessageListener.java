package br.com.jalbetro.onmobile.ui.widget;

/**
 * Receives a message with its title (may be null) from a background task or a model object.
 */
public interface MessageListener {
	void onMessage(String title, String message);
}
