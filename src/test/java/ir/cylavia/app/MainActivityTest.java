package ir.cylavia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();
    private final WebView web = (WebView) shadowOf(activity).getContentView();

    @Test
    public void launchShowsPortalAndSchedulesSync() {
        assertNotNull(activity.getSystemService(NotificationManager.class).getNotificationChannel("cylavia_events"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals("https://portal.example/app.php", shadowOf(web).getLastLoadedUrl());
        assertNotNull(activity.getSystemService(JobScheduler.class).getPendingJob(180));
    }

    @Test
    public void tappedNotificationOpensNotificationsPage() {
        controller.newIntent(new Intent(activity, MainActivity.class).setData(Uri.parse("https://portal.example/app.php#notifications")));
        assertEquals("https://portal.example/app.php#notifications", shadowOf(web).getLastLoadedUrl());
    }
}
