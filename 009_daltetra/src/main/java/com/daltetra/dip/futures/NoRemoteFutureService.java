/*
 * Runs futures inside this process only: runFuture is safeRunFuture, and both wait methods poll
 * with a growing sleep.
 */
package com.daltetra.dip.futures;

import com.google.gson.reflect.TypeToken;

import org.apache.log4j.Logger;

public class NoRemoteFutureService extends FutureServiceBase {
    public <T> FutureResponse<T> runFuture(FutureThreadBase<T> ft, long maxSyncTimeMS,
            TypeToken<? extends FutureResponse<T>> resultClass) throws Exception {
        return safeRunFuture(ft, maxSyncTimeMS);
    }

    @Override
    public <T> FutureResponse<T> waitForFinalResponse(String jobId) throws Exception {
        // The sleep starts at 25 ms and grows by 25 each round up to 500, so from the twentieth
        // round on each poll waits half a second.
        int delay = 25;
        FutureResponse<T> reponse;
        do {
            Thread.sleep(delay);
            delay = Math.min(delay + 25, 500);
            // A job's failure propagates from getUpdate, and the entry is removed once the result
            // is returned.
            reponse = getUpdate(jobId);
        } while (!reponse.hasResult);
        return reponse;
    }

    public <T> FutureResponse<T> waitForCompletion(String jobId) throws Exception {
        int delay = 25;
        FutureResponse<T> reponse;
        do {
            Thread.sleep(delay);
            delay = Math.min(delay + 25, 500);
            // Uses getProgress, which leaves the job registered and neither reads nor rethrows its
            // result.
            reponse = getProgress(jobId);
        } while (!reponse.hasResult);
        return reponse;
    }

    private static Logger logger = Logger.getLogger("dku.future");

}
