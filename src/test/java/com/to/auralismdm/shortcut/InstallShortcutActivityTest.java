/*
 * Drives a web clip through ProfileService, waits for the notification it posts, fires that
 * notification's content intent and then checks the single pinned shortcut. It also checks that
 * the notification is gone and that host.find reports no InstallShortcutActivity.
 * notification(host) is the one lookup used both for the wait and for the final check.
 */
package com.to.auralismdm.shortcut;

import static com.to.auralismdm.profile.ConfigurationProfileTest.profile;
import static com.to.auralismdm.profile.ConfigurationProfileTest.webClip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;

import com.to.auralismdm.Host;
import com.to.auralismdm.profile.ProfileService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A web clip payload offers its shortcut by notification; tapping it pins the shortcut. */
@RunWith(RobolectricTestRunner.class)
public class InstallShortcutActivityTest {
    @Test
    public void tappedWebClipNotificationPinsTheShortcutAndGoes() throws Exception {
        Host host = new Host();
        host.app.startService(new Intent(host.app, ProfileService.class)
                .putExtra(ProfileService.PROFILE_STRING, profile(webClip("Docs")).toXMLPropertyList()));
        // The notification is not read right after startService. The test polls notification(host)
        // until it returns one, passing 120_000 to runUntil as its bound.
        host.runUntil(() -> notification(host) != null, 120_000);

        notification(host).contentIntent.send();
        host.settle();

        List<ShortcutInfo> pinned = host.app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        // The expected id is the same string that notification(host) uses as the notification tag.
        // It contains the name Docs passed to webClip.
        assertEquals("com.test.clip.Docs", pinned.get(0).getId());
        assertEquals("Docs", pinned.get(0).getShortLabel());
        assertEquals("https://docs.example/", pinned.get(0).getIntent().getDataString());
        assertNull(notification(host));
        assertNull(host.find(InstallShortcutActivity.class));
    }

    /**
     * Looks the notification up by tag com.test.clip.Docs and id 0 through Robolectric's shadow of
     * NotificationManager. It gives null while none is posted, which both the wait and the last
     * assertNull depend on.
     */
    private static Notification notification(Host host) {
        return shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification("com.test.clip.Docs", 0);
    }
}
