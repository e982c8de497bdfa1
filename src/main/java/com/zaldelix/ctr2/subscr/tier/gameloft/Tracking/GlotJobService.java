/*
 * Runs the session reports that CheckTimeReceiver schedules through JobScheduler on API 26 and
 * above. onStartJob initializes config and copies the job's extras into fields, choosing the alpha
 * or plain key names by FeatureFlags. It then starts a GlotJobWorker thread with this service and
 * the job parameters.
 */
package com.zaldelix.ctr2.subscr.tier.gameloft.Tracking;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.PersistableBundle;

import com.zaldelix.ctr2.subscr.tier.gameloft.Logger;
import com.zaldelix.ctr2.subscr.tier.gameloft.app.AppState;
import com.zaldelix.ctr2.subscr.tier.gameloft.config.FeatureFlags;
import com.zaldelix.ctr2.subscr.tier.gameloft.util.WrapperConfig;

public class GlotJobService extends JobService {
    private static final String TAG = "AYCE_GlotJobService";
    private static final long TIMEOUT = 60000;

    /**
     * Filled from the job extras in onStartJob before the worker starts; each new job overwrites
     * them.
     */
    long purchaseId = 0;
    int iType = 0;
    int playTime = 0;
    String wrapperVersion = "";
    String clientId = null;
    String igpCode = null;
    String service = null;
    String partnerId = null;
    private String operationId = null;
    String wrapperConfigVersion = null;
    private String userId = null;

    private Thread worker = null;
    String subClientId = "";

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug(TAG, "GlotJobService created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(TAG, "GlotJobService destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only jobs are expected; a plain startService call does nothing and asks not to be
        // restarted.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        if (!WrapperConfig.getInstance().isInitialized()) {
            WrapperConfig.getInstance().init(getApplicationContext());
        }
        if (FeatureFlags.isTrackingEnabled()) {
            PersistableBundle bundle = jobParameters.getExtras();
            // Missing int and long extras default to 0, and missing strings to null.
            playTime = bundle.getInt("playTime", 0);
            purchaseId = bundle.getLong("purchaseId", 0);
            iType = bundle.getInt("iType", 0);
            clientId = bundle.getString("clientId");
            igpCode = bundle.getString("igpCode");
            wrapperConfigVersion = bundle.getString("wrapperConfigVersion");
            // This flag must match the one seen at scheduling time, since alpha jobs store the
            // version under ayceVersion and plain jobs under wrapperVersion.
            if (FeatureFlags.isAlphaTracking()) {
                wrapperVersion = bundle.getString("ayceVersion");
                service = bundle.getString("service");
                partnerId = bundle.getString("partnerID");
                operationId = bundle.getString("operationID");
                userId = bundle.getString("userID");
                // The sub client ID comes from config here, not from the extras.
                subClientId = WrapperConfig.getInstance().getString("SUB-CLIENT-ID");
            } else {
                wrapperVersion = bundle.getString("wrapperVersion");
            }
            if (AppState.getContext() == null) {
                AppState.setContext(this);
            }
            Logger.debug(TAG, "onStartJob: total playTime received: " + playTime + "s - iType: " + iType + " - wrapperVersion: " + wrapperVersion);
            worker = new Thread(new GlotJobWorker(this, jobParameters));
            worker.start();
            Logger.debug(TAG, "on start job: " + jobParameters.getJobId());
            // Returning true keeps the job active until the worker calls jobFinished for these
            // parameters or the system stops it.
            return true;
        }
        // With tracking off no worker runs, so the job is already done.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // Returning false means a stopped job is not rescheduled, so its report can be dropped.
        Logger.debug(TAG, "on stop job: " + jobParameters.getJobId());
        return false;
    }
}
