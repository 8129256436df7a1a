/*
 * Keeps the container process alive only while the server answers pings. Every delayMS it calls
 * the ping endpoint and counts consecutive failures, where a failure is a non-ok reply or an
 * IOException. A success resets the count. When the count reaches maxFailures the JVM is halted
 * with status 1. For example, maxFailures 3 and delayMS 10000 give about 30 seconds of failed
 * pings. With maxFailures of zero or less, the halt happens after the first ping even when it
 * succeeds. An interrupt ends the loop, and the client is closed in the finally block.
 */
package com.daltetra.dip.dataflow.cde;

import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.hproxy.model.PingResponse;

import java.io.IOException;

import org.apache.log4j.Logger;

public class CDEHeartbeatThread extends Thread {
    private final int maxFailures;
    private final int delayMS;
    /**
     * Created when the thread object is built, so CDEProcessUtils must already be set up at that
     * point.
     */
    private final TicketBasedIntercomAPIClient apiClient = CDEProcessUtils.newIntercomAPIClient();

    public CDEHeartbeatThread(int maxFailures, int delayMS) {
        this.maxFailures = maxFailures;
        this.delayMS = delayMS;
    }

    @Override
    public void run() {
        try {
            doRun();
        } finally {
            doClean();
        }
    }

    private void doRun() {
        int failures = 0;

        while (true) {
            try {
                Thread.sleep(delayMS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();// Restore thread interrupted state
                logger.warn("CDE HeartBeat thread was interrupted");
                break;
            }
            try {
                PingResponse resp = apiClient.get("/tintercom/ping", PingResponse.class);
                if (resp.ok) {
                    failures = 0;
                } else {
                    logger.warn("Unsuccessfully JEK Ping");
                    failures++;
                }
            } catch (IOException e) {
                logger.warn("Failed to ping JEK", e);
                failures++;
            }

            // Exit once too many consecutive pings have failed
            if (failures >= maxFailures) {
                logger.error("JEK Ping was not received for the last "+maxFailures+" iterations of "+delayMS+"ms, exiting!");
                // halt skips shutdown hooks and finally blocks, so doClean does not run on this
                // path.
                Runtime.getRuntime().halt(1);
            }

        }
    }


    private void doClean() {
        apiClient.close();
    }

    private static final Logger logger = Logger.getLogger("dku.cde.heartbeat");

}
