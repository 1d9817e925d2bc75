/*
 * Brings up a network connection on request and reports the resulting state to a
 * ConnectionListener. When no network is active, setConnectionEnabled(true) turns Wi-Fi and mobile
 * data off, then turns on mobile data if a SIM is ready and Wi-Fi otherwise. It then registers a
 * connectivity receiver and starts a one-minute timeout, and the receiver and the timeout share
 * the state field. release turns the radios off again if enabling was requested and unregisters
 * the receiver.
 */
package br.com.jalbetro.onmobile.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.telephony.TelephonyManager;

import br.com.jalbetro.onmobile.util.onLibrary;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ConnectionManager {
	private Context context;

	public enum ConnectionState {
		WaitingConnection, Connected, Disconnected
	}

	private ConnectivityManager connMgr;
	private TelephonyManager telMgr;
	private boolean enabled;
	private ConnectionState state;
	private ConnectionListener listener;

	/**
	 * Any connected network sets Connected. A broadcast without a connection changes the state
	 * only when it was Connected, so while waiting it stays WaitingConnection. Listeners are
	 * notified on every broadcast, even when the state did not change.
	 */
	private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				NetworkInfo netInfo = connMgr.getActiveNetworkInfo();
				if (netInfo != null && netInfo.isConnected()) {
					state = ConnectionState.Connected;
				} else if (state == ConnectionState.Connected) {
					state = ConnectionState.Disconnected;
				}
				notifyState(state);
			}
		}
	};

	public ConnectionManager() {
		enabled = false;
		state = ConnectionState.WaitingConnection;
		context = onLibrary.getContext();
		connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	private boolean isNetworkConnected() {
		try {
			NetworkInfo ni = connMgr.getActiveNetworkInfo();
			// A null active network counts as not connected.
			return ni != null ? ni.isConnected() : false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private void setWifi(boolean enable) {
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			wifiManager.setWifiEnabled(enable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void registerConnectivityReceiver() {
		IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(connectivityReceiver, intentFilter);
	}

	private void disableConnections() {
		setWifi(false);
		trySetMobileData(false);
	}

	public void setListener(ConnectionListener listener) {
		this.listener = listener;
	}

	private void notifyState(ConnectionState state) {
		if (listener != null) {
			listener.onConnectionStateChanged(state);
		}
	}

	// Toggles mobile data through the hidden setMobileDataEnabled of the connectivity service
	@SuppressWarnings("rawtypes")
	private void setMobileData(boolean enable) throws ClassNotFoundException, IllegalAccessException,
			NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
		final ConnectivityManager conman = connMgr;
		final Class conmanClass = Class.forName(conman.getClass().getName());
		// getDeclaredField sees only fields declared on this exact runtime class, so a field held
		// by a superclass raises NoSuchFieldException.
		final Field connectivityManagerField = conmanClass.getDeclaredField("mService");
		connectivityManagerField.setAccessible(true);
		final Object connectivityManager = connectivityManagerField.get(conman);
		final Class connectivityManagerClass = Class.forName(connectivityManager.getClass().getName());
		final Method setMobileDataEnabledMethod = connectivityManagerClass.getDeclaredMethod(
				"setMobileDataEnabled", Boolean.TYPE);
		setMobileDataEnabledMethod.setAccessible(true);
		setMobileDataEnabledMethod.invoke(connectivityManager, enable);
	}

	/**
	 * Every reflective failure is logged and swallowed, so the caller cannot tell whether mobile
	 * data actually changed.
	 */
	private void trySetMobileData(boolean enable) {
		try {
			setMobileData(enable);
		} catch (java.lang.IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}
	}

	private boolean isSimReady() {
		try {
			boolean readyState = false;
			// Only devices with a phone type other than none or SIP, and a SIM in the ready state,
			// count as ready. Any exception yields false, which means Wi-Fi is chosen.
			if ((telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
					&& (telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_SIP)) {
				// Has cellular capabilities
				if (telMgr.getSimState() == TelephonyManager.SIM_STATE_READY) {
					readyState = true;
				}
			}
			return readyState;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public void setConnectionEnabled(boolean enable) {
		this.enabled = enable;
		if (!isNetworkConnected()) {
			if (enabled) {
				// Both radios are switched off first, so only the one chosen below ends up
				// enabled.
				disableConnections();
				if (isSimReady()) {
					trySetMobileData(true);
				} else {
					setWifi(true);
				}
				// Reset before the receiver is registered, so broadcasts without a connection keep
				// it at WaitingConnection rather than marking it Disconnected.
				state = ConnectionState.WaitingConnection;
				registerConnectivityReceiver();
				// Gives up waiting for a connection after one minute
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// If a broadcast has already set Connected, the timeout does nothing. A
						// Handler built with no arguments binds to the calling thread's Looper, so
						// this method must run on a thread that has one.
						if (state == ConnectionState.WaitingConnection) {
							state = ConnectionState.Disconnected;
							notifyState(state);
							release();
						}
					}
				}, 60000L);
			} else {
				// With no network and enabling turned off, Disconnected is reported at once and no
				// receiver is registered.
				state = ConnectionState.Disconnected;
				notifyState(state);
			}
		} else {
			// When a network is already connected, this only listens for later changes; the state
			// is not set to Connected here.
			registerConnectivityReceiver();
		}
	}

	public void release() {
		// The radios are switched off only when the last setConnectionEnabled call asked to enable
		// them.
		if (enabled) {
			disableConnections();
		}
		try {
			// unregisterReceiver throws IllegalArgumentException when the receiver is not
			// registered, for example on a second release after the timeout has already called it,
			// and that exception is logged here.
			context.unregisterReceiver(connectivityReceiver);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}
}
