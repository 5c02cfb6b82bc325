/*
 * Starts MainActivity in a new task whenever this receiver fires. Only on devices whose reported
 * name contains "Nexus", it also runs the root shell command for NFC off, then the one for NFC on
 * five seconds later.
 */
package com.lorrerio.attivitapp_tablet.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.lorrerio.attivitapp_tablet.ui.MainActivity;
import com.lorrerio.restlibrary.model.CurrentDevice;
import com.lorrerio.restlibrary.utils.Logger;
import com.lorrerio.restlibrary.utils.RootShell;

public class BootReceiver extends BroadcastReceiver {

	private Handler handler;

	@Override public void onReceive(Context context, Intent intent) {
		Intent myIntent = null;
		myIntent = new Intent(context, MainActivity.class);
		// A receiver's Context is not an Activity, so Android requires NEW_TASK here or
		// startActivity throws.
		myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(myIntent);

		// on Nexus devices, toggle NFC off and back on after 5 seconds
		if (CurrentDevice.getDeviceName().contains("Nexus")) {
			handler = new Handler();
			handler.post(() -> {
				changeNfcEnabled(false);
				handler.postDelayed(() -> changeNfcEnabled(true), 5000);
			});
		}
	}

	public void changeNfcEnabled(boolean set) {
		Logger.info("nfc enable=" + set);
		if (set) RootShell.output("service call nfc 6");
		else RootShell.output("service call nfc 5");
	}
}
