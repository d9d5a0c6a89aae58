/*
 * Wraps the system NotificationManager as one process-wide instance built on the application
 * context. On Android O and later it also creates a low-importance and a high-importance channel.
 * Callers get a builder from createHighNotification or createLowNotification, adjust it, and pass
 * it to notify with a tag and id; cancel uses the same tag and id to remove it.
 */
package com.to.auralismdm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import java.util.Random;

public final class NotificationHelper extends ContextWrapper {

    private static final String HIGH_CHANNEL = "high";
    private static final String LOW_CHANNEL = "low";

    /**
     * volatile, together with the double-checked lock in getInstance, means one instance is built
     * and every thread sees it fully constructed.
     */
    private static volatile NotificationHelper instance = null;
    private NotificationManager manager;
    private Random random;

    private NotificationHelper(Context base) {
        super(base);
        random = new Random();
        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            createChannels();
    }

    /**
     * Keeps the application context rather than the caller's, so the instance does not hold on to
     * an activity.
     */
    public static NotificationHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (NotificationHelper.class) {
                if (instance == null)
                    instance = new NotificationHelper(context.getApplicationContext());
            }
        }

        return instance;
    }

    public NotificationCompat.Builder createHighNotification(String title, String text) {
        return createNotification(HIGH_CHANNEL, title, text);
    }

    public NotificationCompat.Builder createLowNotification(String title, String text) {
        return createNotification(LOW_CHANNEL, title, text);
    }

    public void cancelAll() {
        manager.cancelAll();
    }

    public void cancel(String tag, int id) {
        manager.cancel(tag, id);
    }

    public void notify(String tag, int id, NotificationCompat.Builder builder) {
        manager.notify(tag, id, builder.build());
    }

    private NotificationCompat.Builder createBuilder(String channelId) {
        return new NotificationCompat.Builder(getApplicationContext(), channelId);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannels() {
        NotificationChannel lowChannel = new NotificationChannel(LOW_CHANNEL, getString(R.string.noti_channel_low), NotificationManager.IMPORTANCE_LOW);

        manager.createNotificationChannel(lowChannel);

        // The high channel also turns on a red notification light; the low channel sets nothing
        // beyond its importance.
        NotificationChannel highChannel = new NotificationChannel(HIGH_CHANNEL, getString(R.string.noti_channel_high), NotificationManager.IMPORTANCE_HIGH);

        highChannel.enableLights(true);
        highChannel.setLightColor(Color.RED);

        manager.createNotificationChannel(highChannel);
    }

    /**
     * Each notification's group key is its title plus a random int, so two notifications with the
     * same title almost never share a group.
     */
    private NotificationCompat.Builder createNotification(String channelId, String title, String text) {
        return createBuilder(channelId)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(getSmallIcon())
                .setGroup(title + random.nextInt());
    }

    private int getSmallIcon() {
        return R.drawable.notification;
    }
}
