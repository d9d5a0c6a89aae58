/*
 * Sends download queries and cancellations for an app id to the download manager held by the
 * context's AuralisAgent instance.
 */
package com.to.auralismdm.util;

import android.content.Context;

import com.to.auralismdm.AuralisAgent;

public final class DownloadUtil {
	public static boolean isDownloading(Context context, int appId) {
		return AuralisAgent.getInstance(context).getDownloadManager().isDownloading(appId);
	}

	public static void cancel(Context context, int appId) {
		AuralisAgent.getInstance(context).getDownloadManager().cancel(appId);
	}
}
