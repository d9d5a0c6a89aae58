/*
 * Checks the device against its policy and pushes the user toward compliance through
 * notifications: a password prompt, an encryption prompt, and one notification per managed app to
 * uninstall or install. run does the checking under a static lock, so a second trigger either
 * skips or waits. schedule arms a single alarm that broadcasts back to onReceive, which calls run
 * again. Each pass first drops any pending alarm, and a pass that leaves something unsatisfied
 * re-arms it for 30 minutes. Two static identifier sets remember which app notifications were
 * posted, so later passes can cancel the ones no longer needed.
 */
package com.to.auralismdm.profile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.to.auralismdm.AuralisAgent;
import com.to.auralismdm.NotificationHelper;
import com.to.auralismdm.R;
import com.to.auralismdm.app.App;
import com.to.auralismdm.app.AppManager;
import com.to.auralismdm.app.AppRejectedReceiver;
import com.to.auralismdm.app.InstallApplicationActivity;
import com.to.auralismdm.app.UninstallApplicationActivity;
import com.to.auralismdm.device.policy.DevicePolicy;
import com.to.auralismdm.util.DownloadUtil;

import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

@SuppressWarnings("deprecation")
public class ProfileEnforcer extends BroadcastReceiver {

	/**
	 * Notification tags. Each app gets its own tag, built from the app prefix plus "." plus its
	 * identifier. Every notification here uses id 0, so the tag alone tells them apart.
	 */
	public static final String NOTIFICATION_ENCRYPTION = "profile_enforcer.encryption";
	public static final String NOTIFICATION_PASSWORD = "profile_enforcer.password";
	public static final String NOTIFICATION_APP_INSTALL = "profile_enforcer.app.install";
	public static final String NOTIFICATION_APP_UNINSTALL = "profile_enforcer.app.uninstall";
	/**
	 * Identifiers whose install or uninstall notification was posted by an earlier pass. These
	 * sets live only in static memory. In this file they are changed only inside run while lock is
	 * held, and the sweep at the end of each app method compares against them.
	 */
	protected static HashSet<String> appInstallNotifications = new HashSet<String>();
	protected static HashSet<String> appUninstallNotifications = new HashSet<String>();

	/**
	 * Serializes enforcement passes, so two passes never post or cancel the same notifications at
	 * once.
	 */
	private static final ReentrantLock lock = new ReentrantLock();
	
	
	/**
	 * The alarm last armed by schedule, or null when none is pending. It is read and written only
	 * under scheduleLock, together with nextScheduleTime.
	 */
	private static PendingIntent scheduledIntent;
	private static final Object scheduleLock = new Object();
	/**
	 * Wall-clock milliseconds at which scheduledIntent fires. It is reset to 0 whenever run clears
	 * the alarm.
	 */
	private static long nextScheduleTime;

	/**
	 * waitForEnforcer true blocks until a pass already in progress finishes and then runs a fresh
	 * pass. false returns at once in that case, which is the alarm path through onReceive.
	 */
	public static void run(Context context, boolean waitForEnforcer) {
		// The pending alarm is dropped before checking, so this pass decides afresh whether a
		// retry is needed and re-arms it through schedule at the end.
		synchronized (scheduleLock) {
			if (null != scheduledIntent) {
				scheduledIntent.cancel();
				scheduledIntent = null;
			}

			nextScheduleTime = 0;
		}
		
		if (!lock.tryLock()) {
			if(!waitForEnforcer)
				return;
			lock.lock();
		}

		try {
			Log.i(AuralisAgent.TAG, "run profile enforcer");
			NotificationHelper notificationHelper = NotificationHelper.getInstance(context);
	
			DevicePolicy policy = AuralisAgent.getInstance(context.getApplicationContext()).getDevice().getDevicePolicy();
	
			// Check if device admin exists
			if (!policy.isAdminActive()) {
				// Admin is not active, ie device hasn't been enrolled. Clear all notifications.
				notificationHelper.cancelAll();
				return;
			}
	
			boolean actionRequired = false;
			boolean isPasswordPolicySatisfied = policy.getPasswordPolicy().isPasswordSufficient();
			if (!isPasswordPolicySatisfied) {
				// password does not satisfy the password policy
				actionRequired = true;
	
				// The system screen for choosing a new password. NEW_TASK is needed because it is
				// launched from a notification, with no activity behind it.
				Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
	
				NotificationCompat.Builder notification = notificationHelper.createHighNotification(
						context.getString(R.string.notification_password_title),
						context.getString(R.string.notification_password_content)).setOngoing(true).setContentIntent(
								PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT));
	
				// Ongoing, so the user cannot swipe the prompt away while the password is still
				// insufficient.
				notificationHelper.notify(NOTIFICATION_PASSWORD, 0, notification);
			} else {
				notificationHelper.cancel(NOTIFICATION_PASSWORD, 0);
			}
	
			boolean isEncryptionLevelSatisfied = true;
			// Encryption is checked only once the password is acceptable. While a password prompt
			// shows, the encryption prompt is cancelled, so at most one of the two is visible. In
			// that case isEncryptionLevelSatisfied stays true and the retry is driven by
			// actionRequired.
			if (!actionRequired && policy.getStorageEncryption() && !policy.isStorageEncrypted()) {
				// device storage is not yet encrypted
				isEncryptionLevelSatisfied = false;
	
				NotificationCompat.Builder notification =
					notificationHelper
						.createHighNotification(
								context.getString(R.string.notification_encrypt_title),
								context.getString(R.string.notification_encrypt_content))
								.setAutoCancel(true).setOngoing(true);
	
				notification.setContentIntent(policy.createEncryptionIntent(context));
				
				notificationHelper.notify(NOTIFICATION_ENCRYPTION, 0, notification);
			} else {
				notificationHelper.cancel(NOTIFICATION_ENCRYPTION, 0);
			}
	
			// Both app passes always run, uninstall first. Each returns true only when it posted
			// no notification this pass.
			final boolean successfullyUninstalled = uninstallApps(context);
			final boolean successfullyInstalled = installApps(context);
	
			// 1000 * 60 * 30 = 1,800,000 ms. schedule keeps any alarm that is already due sooner.
			if (actionRequired || !isEncryptionLevelSatisfied || !successfullyUninstalled || !successfullyInstalled) {
				// policy is not satisfied yet. Check again in 30 mins
				schedule(context, 1000 * 60 * 30);
			}
			
		} finally {
			lock.unlock();
		}
	}

	/**
	 * timeMillis is a delay from now. The alarm only ever moves earlier: with an alarm pending at
	 * now + 300,000, a call with 1,800,000 keeps it, while a call with 60,000 replaces it. RTC
	 * alarms do not wake a sleeping device.
	 */
	public static void schedule(Context context, long timeMillis) {
		synchronized (scheduleLock) {

			final long currentTime = Calendar.getInstance().getTimeInMillis();
			final long timeStamp = currentTime + timeMillis;

			if(null != scheduledIntent && timeStamp >= nextScheduleTime) {
				Log.i(AuralisAgent.TAG, "ProfileEnforcer is already scheduled");
				return;
			}

			Log.i(AuralisAgent.TAG, "Schedule ProfileEnforcer");

			AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// Request code 0 and the same explicit intent match any earlier alarm intent.
			// FLAG_CANCEL_CURRENT therefore invalidates the old one and returns a new one, and the
			// explicit cancel below clears the stored reference too.
			final PendingIntent pi = PendingIntent.getBroadcast(context, 0,
					new Intent(context, ProfileEnforcer.class), PendingIntent.FLAG_CANCEL_CURRENT);
			am.set(AlarmManager.RTC, timeStamp, pi);
			if(null != scheduledIntent)
				scheduledIntent.cancel();

			scheduledIntent = pi;
			nextScheduleTime = timeStamp;
		}
	}

	/**
	 * Returns true when no app from the uninstall list is still installed. Apps found already gone
	 * are dropped from AppManager's list and their notifications cancelled.
	 */
	private static boolean uninstallApps(Context context) {
		boolean actionRequired = false;
		final NotificationHelper notificationHelper = NotificationHelper.getInstance(context);
		final Collection<App> appsToUninstall = AppManager.getInstance(context).getAppsToUninstall();
		final HashSet<String> appsToNotify = new HashSet<String>();
		
		for (App app : appsToUninstall) {
			final String notificationTag = NOTIFICATION_APP_UNINSTALL + "." + app.identifier;
			if (!app.isInstalled(context)) {
				// app already uninstalled. Clean up stuff
				notificationHelper.cancel(notificationTag, 0);
				AppManager.getInstance(context).remove(app);
				appUninstallNotifications.remove(app.identifier);
				continue;
			}

			// The data URI makes each intent distinct, so PendingIntents sharing request code 1
			// are not merged under FLAG_UPDATE_CURRENT, and each keeps its own app extra. The
			// random part also changes it on every pass.
			final Random rand = new Random();
			String query = "?id=" + app.identifier + "&r=" + rand.nextInt();
			Intent uninstallIntent = new Intent(context, UninstallApplicationActivity.class)
				.setData(Uri.parse("auralis://app/uninstall"+query))
				.putExtra(UninstallApplicationActivity.EXTRA_APP, app)
				.putExtra(UninstallApplicationActivity.EXTRA_NOTIFICATION_ID, notificationTag)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
	
			// Ongoing and not auto-cancelled, so the prompt stays until the app is actually
			// removed.
			NotificationCompat.Builder notification =
				notificationHelper.createHighNotification(
						context.getString(R.string.notification_app_uninstall_title),
						context.getString(R.string.notification_app_uninstall_content, app.name))
					.setAutoCancel(false)
					.setOngoing(true)
					.setContentIntent(PendingIntent.getActivity(context, 1, uninstallIntent, PendingIntent.FLAG_UPDATE_CURRENT));
	
			notificationHelper.notify(notificationTag, 0, notification);
			appsToNotify.add(app.identifier);
			appUninstallNotifications.add(app.identifier);
			actionRequired = true;
		}
		
		// Cancels the notifications of identifiers posted earlier but not this pass, for example
		// an app that has left the uninstall list. Apps cleaned up at the top of the loop are
		// already out of the set.
		for(Iterator<String> it = appUninstallNotifications.iterator(); it.hasNext();) {
			String currentAppId = it.next();
			if(!appsToNotify.contains(currentAppId)) {
				notificationHelper.cancel(NOTIFICATION_APP_UNINSTALL + "." + currentAppId, 0);
				it.remove();
			}
		}
		
		return !actionRequired;
	}

	/**
	 * Posts an install prompt for each managed app that is missing. It skips apps the user
	 * rejected unless forced, and apps whose download is still running. Returns true when no
	 * prompt was posted this pass.
	 */
	private static boolean installApps(final Context context) {
		boolean actionRequired = false;

		final NotificationHelper notificationHelper = NotificationHelper.getInstance(context);
		final List<App> appsToInstall = AppManager.getInstance(context).getManagedApps();
		final HashSet<String> appsToNotify = new HashSet<String>();
		
		for (final App app : appsToInstall) {
			final String notificationTag = NOTIFICATION_APP_INSTALL + "." + app.identifier;
			
			if(app.isInstalled(context)) {
				// app already installed. Clean up stuff
				notificationHelper.cancel(notificationTag, 0);
				appInstallNotifications.remove(app.identifier);
				continue;
			}

			// A rejected app is set aside only when not forced. Forced apps are prompted again
			// regardless.
			if (app.rejected && !app.force) {
				notificationHelper.cancel(notificationTag, 0);
				appInstallNotifications.remove(app.identifier);
				continue;
			}

			// downloadId 0 means no download is recorded. While a download runs, the app counts as
			// handled: it does not require action, and its identifier leaves the tracked set
			// without its notification being cancelled.
			if(app.hasManifestURL() && app.downloadId != 0 && DownloadUtil.isDownloading(context, app.downloadId)) {
				appInstallNotifications.remove(app.identifier);
				appsToNotify.add(app.identifier);
				continue;
			}
			
			final Random rand = new Random();
			String query = "?id=" + app.identifier + "&r=" + rand.nextInt();
			Intent installIntent = new Intent(context, InstallApplicationActivity.class)
				.setData(Uri.parse("auralis://app/install"+query))
				.putExtra(InstallApplicationActivity.EXTRA_APP, app)
				.putExtra(InstallApplicationActivity.EXTRA_NOTIFICATION_ID, notificationTag)
				.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

			
			final NotificationCompat.Builder notification =
					notificationHelper
						.createHighNotification(
								context.getString(R.string.notification_app_install_title),
								context.getString(R.string.notification_app_install_content, app.name))
								.setContentIntent(PendingIntent.getActivity(context, 1, installIntent, PendingIntent.FLAG_UPDATE_CURRENT));

			
			// A forced prompt cannot be dismissed. A non-forced one auto-cancels on tap, and
			// dismissing it fires the delete intent to AppRejectedReceiver.
			if(app.force) {
				notification.setAutoCancel(false).setOngoing(true);
			}else {
				Intent rejectIntent = new Intent(context, AppRejectedReceiver.class)
						.setData(Uri.parse("auralis://app/reject?"+query))
						.putExtra(AppRejectedReceiver.EXTRA_APP, app);
				notification.setAutoCancel(true)
					.setDeleteIntent(PendingIntent.getBroadcast(context.getApplicationContext(), 0, rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			}
			notificationHelper.notify(notificationTag, 0, notification);
			appsToNotify.add(app.identifier);
			appInstallNotifications.add(app.identifier);
			actionRequired = true;
		}
		
		// Same sweep as in uninstallApps, for install notifications.
		for(Iterator<String> it = appInstallNotifications.iterator(); it.hasNext();) {
			String currentAppId = it.next();
			if(!appsToNotify.contains(currentAppId)) {
				notificationHelper.cancel(NOTIFICATION_APP_INSTALL + "." + currentAppId, 0);
				it.remove();
			}
		}
		
		return !actionRequired;
	}

	/**
	 * The alarm lands here. Because it does not wait, an alarm that fires during a running pass is
	 * simply dropped.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		run(context, false);
	}
}
