/*
 * Job body: run sends the session event from the values the job service holds, through
 * GlotServiceWorker.send, then tells the system the job is done.
 */
package com.zaldelix.ctr2.subscr.tier.gameloft.Tracking;

import android.app.job.JobParameters;

/**
 * Sends the session event that GlotJobService read from the job extras, then finishes the job.
 */
public class GlotJobWorker implements Runnable {
    private final GlotJobService service;
    private final JobParameters parameters;

    public GlotJobWorker(GlotJobService service, JobParameters parameters) {
        this.service = service;
        this.parameters = parameters;
    }

    @Override
    public void run() {
        GlotServiceWorker.send(service.clientId, service.igpCode, service.iType, service.purchaseId, service.playTime,
                service.wrapperVersion, service.wrapperConfigVersion, service.service, service.partnerId,
                service.subClientId);
        // needsReschedule is false, so the job is not retried even when the upload failed, because
        // the tracker only logs send failures.
        service.jobFinished(parameters, false);
    }
}
