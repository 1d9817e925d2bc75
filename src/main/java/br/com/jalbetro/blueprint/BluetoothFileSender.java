package br.com.jalbetro.blueprint;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothFileSender {
	private static final UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothAdapter adapter;
	private List<BluetoothDevice> pairedDevices;
	private boolean available = false;
	private boolean enabled = false;
	private StatusListener listener;

	/**
	 * Creates an instance of the sender class. Use methods of this class to
	 * get a list of paired devices etc.
	 */
	public BluetoothFileSender() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		available = adapter != null;
		pairedDevices = new ArrayList<BluetoothDevice>();
	}

	/**
	 * Sets a status callback listener for this class.
	 * 
	 * @param listener
	 *            The callback listener implementing StatusListener.
	 */
	public void setListener(StatusListener listener) {
		this.listener = listener;
	}

	/**
	 * Checks if a Bluetooth adapter is available, i.e. the device has Bluetooth
	 * hardware.
	 * 
	 * @return True if Bluetooth is available (doesn't mean it is enabled).
	 */
	public boolean isAvailable() {
		return available;
	}

	/**
	 * Gets a list of all paired devices.
	 * 
	 * @return The list of paired devices retrieved from the OS interface.
	 */
	public List<BluetoothDevice> getPairedDevices() {
		if (!available) {
			return pairedDevices;
		}

		Set<BluetoothDevice> pairs = adapter.getBondedDevices();
		pairedDevices.clear();

		if (pairs.size() > 0) {
			for (BluetoothDevice device : pairs) {
				pairedDevices.add(device);
			}
		}
		return pairedDevices;
	}

	/**
	 * Invoke the received execution callback.
	 * 
	 * @param status
	 *            The status of the execution process.
	 */
	private void onStatus(Status status) {
		if (listener != null) {
			listener.onStatus(status);
		}
	}

	/**
	 * Check if Bluetooth is available and enabled.
	 * 
	 * @return True if bluetooth is enabled.
	 */
	public boolean isEnabled() {
		enabled = available ? adapter.isEnabled() : false;
		return enabled;
	}

	/**
	 * Sends a text file to a device over a Bluetooth serial port connection.
	 * The first line of the file is skipped.
	 * 
	 * @param device
	 *            The bluetooth device to send the data to.
	 * @param file
	 *            The text file containing the data to send.
	 */
	public void sendFile(BluetoothDevice device, File file) {
		if (!available || !enabled) {
			onStatus(Status.NoBluetooth);
			return;
		}
		if (!file.exists()) {
			onStatus(Status.FileNotFound);
			return;
		}

		onStatus(Status.Connecting);

		BluetoothSocket socket = null;
		FileInputStream iStream = null;
		InputStreamReader iReader = null;
		BufferedReader bReader = null;
		OutputStream oStream = null;

		try {
			adapter.cancelDiscovery();
			socket = device.createRfcommSocketToServiceRecord(sppUuid);
			socket.connect();
			onStatus(Status.Connected);
		} catch (IOException e1) {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException e) {
			}
			onStatus(Status.Error);
			e1.printStackTrace();
			return;
		}

		try {
			onStatus(Status.Sending);
			iStream = new FileInputStream(file);
			iReader = new InputStreamReader(iStream, "WINDOWS-1252");
			bReader = new BufferedReader(iReader);
			oStream = socket.getOutputStream();

			String line = bReader.readLine();
			line = bReader.readLine();
			while (line != null) {
				line += "\r\n";
				oStream.write(line.getBytes("WINDOWS-1252"));
				// pause in proportion to the line length so the receiver's buffer is not overloaded
				Thread.sleep(line.length() / 2);
				oStream.flush();
				line = bReader.readLine();
			}
		} catch (Exception e) {
			onStatus(Status.Error);
			e.printStackTrace();
			return;
		} finally {
			try {
				if (bReader != null) {
					bReader.close();
				}
				if (iReader != null) {
					iReader.close();
				}
				if (iStream != null) {
					iStream.close();
				}
				if (oStream != null) {
					oStream.close();
				}
				if (socket != null) {
					socket.close();
				}
			} catch (Exception e) {
			}
		}
		onStatus(Status.Ready);
	}
}
