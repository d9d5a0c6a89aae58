package com.to.auralismdm.profile.install;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.NotificationHelper;
import com.to.auralismdm.profile.exception.PayloadInstallationFailedException;
import com.to.auralismdm.profile.payload.WebClipPayload;
import com.to.auralismdm.shortcut.InstallShortcutActivity;

import java.util.Collections;

/**
 * Offers the web clip as a shortcut through a notification; tapping it opens
 * InstallShortcutActivity, which asks the launcher to pin the shortcut. The shortcut id is the
 * payload identifier, which is also the notification's tag.
 */
public class WebClipPayloadInstaller extends AbstractPayloadInstaller<WebClipPayload> {
	private Context context;

	public WebClipPayloadInstaller(Context context) {
		this.context = context;
	}

	@Override
	public void install(WebClipPayload payload) throws PayloadInstallationFailedException {
		Log.i(AuralisAgent.TAG, "installing web clip " + payload.getLabel());
		byte[] iconData = payload.getIcon();
		Icon icon = iconData != null && iconData.length > 0
				? Icon.createWithBitmap(BitmapFactory.decodeByteArray(iconData, 0, iconData.length))
				: Icon.createWithResource(context, context.getApplicationInfo().icon);

		ShortcutInfo shortcut;
		try {
			shortcut = new ShortcutInfo.Builder(context, payload.getIdentifier())
					.setShortLabel(payload.getLabel())
					.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(payload.getUrl())))
					.setIcon(icon)
					.build();
		} catch (RuntimeException e) {
			// a missing identifier, label or URL makes the builder throw
			throw new PayloadInstallationFailedException(payload, e);
		}

		Intent intent = new Intent(context, InstallShortcutActivity.class);
		intent.putExtra(InstallShortcutActivity.EXTRA_SHORTCUT, shortcut);

		NotificationHelper notificationHelper = NotificationHelper.getInstance(context);
		// The request code keeps the pending intents of different web clips apart.
		NotificationCompat.Builder builder = notificationHelper
				.createHighNotification(payload.getLabel(), payload.getUrl())
				.setContentIntent(PendingIntent.getActivity(context, shortcut.getId().hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT));
		notificationHelper.notify(shortcut.getId(), 0, builder);
	}

	@Override
	public void remove(WebClipPayload payload) {
		Log.i(AuralisAgent.TAG, "removing web clip " + payload.getLabel());
		context.getSystemService(ShortcutManager.class).disableShortcuts(Collections.singletonList(payload.getIdentifier()));
		NotificationHelper.getInstance(context).cancel(payload.getIdentifier(), 0);
	}
}
