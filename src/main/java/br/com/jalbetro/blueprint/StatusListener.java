/*
 * Callback that receives each Status reported by the Bluetooth file sender.
 */
package br.com.jalbetro.blueprint;

public interface StatusListener {
	void onStatus(Status status);
}
