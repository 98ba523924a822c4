package ir.cylavia.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

/** Runs PushSync as job 180, which PushSync.schedule asks for. */
public final class PushJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        PushSync.run(this, retry -> jobFinished(params, retry));
        // The sync goes on after this returns and reports through jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
