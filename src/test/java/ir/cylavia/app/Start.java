package ir.cylavia.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.os.Looper;
import android.webkit.CookieManager;

import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;

import portal.Portal;

/** The start, outside the suite: mvn -q test -Dtest=Start [-Dstate=FILE] */
@RunWith(RobolectricTestRunner.class)
public final class Start {
    @Test
    public void start() throws Exception {
        try (Portal portal = new Portal(Path.of(System.getProperty("state", "stubs/portal/state.json")))) {
            Robolectric.buildActivity(MainActivity.class).setup();
            CookieManager.getInstance().setCookie("https://portal.example/app.php", "cylavia_session=" + portal.state.getJSONObject("sessions").names().getString(0));
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            boolean retry = runJob();
            for (Notification posted : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications()) {
                System.out.println("notification: " + posted.extras.getCharSequence(Notification.EXTRA_TEXT));
            }
            System.out.println("device: " + portal.devices + "\nretry: " + retry);
        }
    }

    /** Runs job 180 as JobScheduler would; answers whether it asked for a retry. */
    static boolean runJob() throws InterruptedException {
        PushJobService service = Robolectric.setupService(PushJobService.class);
        service.onStartJob(new JobParameters(null, null, 180, null, null, null, 0, false, false, false, null, null, null));
        ShadowJobService job = shadowOf(service);
        for (int wait = 0; !job.getIsJobFinished(); wait++, Thread.sleep(5)) {
            if (wait > 4000) throw new AssertionError("job did not finish");
            shadowOf(Looper.getMainLooper()).idle();
        }
        return job.getIsRescheduleNeeded();
    }
}
