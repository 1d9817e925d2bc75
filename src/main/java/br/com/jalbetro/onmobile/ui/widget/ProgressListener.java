package br.com.jalbetro.onmobile.ui.widget;

/**
 * Receives the progress of a long task, as a percent from 0 to 100.
 */
public interface ProgressListener {
	void onProgress(int percent);
}
