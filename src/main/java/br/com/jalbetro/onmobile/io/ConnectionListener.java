package br.com.jalbetro.onmobile.io;

public interface ConnectionListener {
	void onConnectionStateChanged(ConnectionManager.ConnectionState state);
}
