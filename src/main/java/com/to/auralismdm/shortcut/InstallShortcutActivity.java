/*
 * Pins the shortcut passed in the launching intent through the system ShortcutManager, without
 * waiting for a callback. It then runs its own result handling at once, which cancels the
 * notification keyed by the shortcut's id, reports RESULT_OK and closes.
 */
package com.to.auralismdm.shortcut;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Bundle;
import android.util.Log;

import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.NotificationHelper;

public class InstallShortcutActivity extends Activity {
	public static final String EXTRA_SHORTCUT = "shortcut";

	private static final int INSTALL_SHORTCUT_REQUEST = 1;

	private ShortcutInfo shortcut;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The extra must hold a ShortcutInfo, because the later getShortLabel and getId calls
		// dereference it.
		this.shortcut = this.getIntent().getParcelableExtra(InstallShortcutActivity.EXTRA_SHORTCUT);

		Log.i(AuralisAgent.TAG, "request pinning of shortcut " + this.shortcut.getShortLabel());

		this.getApplicationContext().getSystemService(ShortcutManager.class).requestPinShortcut(this.shortcut, null);

		// Called directly so the notification cleanup and finish happen right after the pin
		// request.
		onActivityResult(INSTALL_SHORTCUT_REQUEST, RESULT_OK, null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == INSTALL_SHORTCUT_REQUEST) {
			NotificationHelper.getInstance(this).cancel(this.shortcut.getId(), 0);

			this.setResult(resultCode, data);
			this.finish();
		}
	}
}
