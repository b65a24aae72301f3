/*
 * At process start, initializes NetDetect with the application, then schedules a job with id 11
 * that runs MediaService once any network is available.
 */
package ro.ixsalio.imnuricrestine;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

public class ImnuriApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetDetect.init(this);
        JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName serviceName = new ComponentName(this, MediaService.class);
        // Scheduling again with the same id replaces the pending job, so each launch keeps only
        // one.
        JobInfo jobInfo = new JobInfo.Builder(11, serviceName)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        scheduler.schedule(jobInfo);
    }

}
