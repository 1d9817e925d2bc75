package br.com.jalbetro.onmobile.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import br.com.jalbetro.onmobile.R;
import br.com.jalbetro.onmobile.prefs.AppPreferences;
import br.com.jalbetro.onmobile.prefs.Empresa;
import br.com.jalbetro.onmobile.prefs.Empresas;
import br.com.jalbetro.onmobile.provider.AppDatabase;
import br.com.jalbetro.onmobile.ui.SincronizarActivity;
import br.com.jalbetro.onmobile.util.onLibrary;

import java.io.File;
import java.util.Locale;

/**
 * Runs the remote commands that arrive by SMS. A message that is no command, or whose fingerprint
 * matches no registered company, is ignored. Block and sync act on the current company.
 */
public class CommandReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The parts of one message, in order
		SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		StringBuilder body = new StringBuilder();
		for (SmsMessage part : parts) {
			body.append(part.getMessageBody());
		}

		CommandAction action = new CommandAction();
		if (!action.parse(body.toString()))
			return;

		switch (action.command) {
			case GPS:
				sendLocation(context, action, parts[0].getOriginatingAddress());
				break;
			case Sync:
				Intent syncIntent = new Intent(context, SincronizarActivity.class);
				syncIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				syncIntent.putExtra("go_home", false);
				syncIntent.putExtra(Intent.EXTRA_TITLE, context.getString(R.string.sincronizar));
				context.startActivity(syncIntent);
				break;
			case Wipe:
				AppDatabase.closeDatabase();
				for (Empresa e : Empresas.getAll()) {
					context.deleteDatabase(e.getId());
					delete(new File(onLibrary.getFilesDirPath(), e.getCnpj()));
					delete(new File(onLibrary.getStoragePath(), e.getCnpj()));
				}
				break;
			case Enable:
			case Disable:
				AppPreferences prefs = AppPreferences.getInstance();
				prefs.sincBloqRemoto = action.command == CommandAction.Command.Disable;
				prefs.save();
				break;
			default:
				break;
		}
	}

	/**
	 * Answers "GPS:OK:latitude,longitude", or "GPS:ERROR:" when no location is known.
	 */
	private void sendLocation(Context context, CommandAction action, String sender) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null)
			location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

		if (location != null) {
			action.result = CommandAction.Result.OK;
			action.payload = String.format(Locale.US, "%.6f,%.6f", location.getLatitude(), location.getLongitude());
		}
		SmsManager.getDefault().sendTextMessage(sender, null,
				action.command + ":" + action.result + ":" + action.payload, null, null);
	}

	private static void delete(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				delete(f);
			}
		}
		file.delete();
	}
}
