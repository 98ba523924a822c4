package ir.cylavia.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class PushMessagingServiceTest {
    private final JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);

    private PushMessagingService push() {
        return Robolectric.buildService(PushMessagingService.class, new Intent("com.google.firebase.MESSAGING_EVENT")).create().startCommand(0, 1).get();
    }

    @Test
    public void messageSchedulesExpeditedSyncAndNewTokenReplacesIt() {
        PushMessagingService service = push();
        assertTrue(scheduler.getPendingJob(180).isExpedited());
        service.onNewToken("new");
        assertEquals(1, scheduler.getAllPendingJobs().size());
        assertFalse(scheduler.getPendingJob(180).isExpedited());
    }

    @Test
    public void refusedExpeditedJobFallsBackToOrdinary() {
        shadowOf(scheduler).failExpeditedJob(true);
        push();
        assertFalse(scheduler.getPendingJob(180).isExpedited());
    }
}
