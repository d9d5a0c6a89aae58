/*
 * On the device-encryption action, turns on the storage-encryption policy and schedules
 * ProfileEnforcer in 300 * 1000 = 300,000 ms, five minutes, to re-check encryption. Other actions
 * are ignored.
 */
package com.to.auralismdm.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.to.auralismdm.AuralisAgent;

public class SamsungEncryptionReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if(!intent.getAction().equals(AuralisAgent.ACTION_ENCRYPT_SAMSUNG_DEVICE))
			return;
		
		AuralisAgent.getInstance(context).getDevice().getDevicePolicy().setStorageEncryption(true);
		ProfileEnforcer.schedule(context, 300*1000);
	}

}
