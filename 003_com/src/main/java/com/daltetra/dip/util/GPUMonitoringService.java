/*
 * Collects per-GPU statistics by running nvidia-smi and pushes them over websockets to users who
 * recently asked for them. A start event from the frontend records the user and starts a polling
 * thread, or refreshes the task if one is already running under the "gpu-monitoring" id in
 * StoppableWithTimeoutService. The thread polls every 800 ms, drops users who have been silent for
 * more than a minute, and sends each result to the rest. When the task expires or a poll fails,
 * the task's stoppables interrupt the thread and its loop ends. The user map is shared by the
 * event listeners and the thread and is only touched in synchronized methods.
 */
package com.daltetra.dip.util;

import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.scheduler.runnables.StoppableWithTimeoutService;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.frontend.FrontendEvent;
import com.daltetra.dip.server.notifications.frontend.TimeoutableTaskKeepAlive;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GPUMonitoringService {
    /**
     * Pause between two polls of the monitoring thread.
     */
    private static final int GPU_POLL_TIMEOUT_MILLS = 800;
    /**
     * Used both as the user inactivity limit (60,000 ms in unsubscribeNotInterestedUsers) and as
     * the timeout handed to stopWithTimeout for the monitoring task.
     */
    private static final float GPU_MONITORING_TIMEOUT_MINS = 1;
    /**
     * Joined into the --query-gpu list; parseGpuStats matches values by the header names in the
     * output, not by position in this array.
     */
    private static final String[] NVSMI_FIELDS = {"uuid","name","index","utilization.gpu","memory.total","memory.free","memory.used","utilization.memory"};
    /**
     * Task id shared by the timeout registration, the expiry checks and the keepalive filter.
     */
    private static final String GPU_MONITORING = "gpu-monitoring";

    private static final DKULogger logger = DKULogger.getLogger("com.daltetra.dip.util.GPUMonitoringService");

    @Autowired
    private PubSubService pubSub;

    @Autowired
    private StoppableWithTimeoutService stoppableWithTimeoutService;

    @Autowired
    private GpuMonitoringNotificationRouter gpuMonitoringNotificationRouter;

    /**
     * Maps each login to the time in ms of that user's last start or keepalive event; guarded by
     * this service's monitor.
     */
    private final Map<String, Long> lastRefreshDateByUser = new HashMap<>();

    /**
     * Last thread started by registerOrRefresh; the registered stoppable interrupts whatever
     * thread this field holds when stop is called.
     */
    private GPUMonitoringThread runningThread;

    public static class GpuStatsStartEvent extends FrontendEvent {
        public static final String NAME = "gpu-monitoring-start";

        public GpuStatsStartEvent(String userLogin, String webSocketSessionId) {
            super(userLogin, webSocketSessionId);
        }

        @Override
        public String getName() {
            return NAME;
        }
    }

    public static class GpuStatsResponseEvent implements DSSEvent {
        public static final String NAME = "gpu-stats-response";

        public GPUStatsResponse response;

        public GpuStatsResponseEvent(GPUStatsResponse response) {
            this.response = response;
        }

        @Override
        public String getName() {
            return NAME;
        }
    }

    public static class GPUStatsResponse {
        public enum GPUStatsResponseStatus {
            OK, ERROR
        }

        /**
         * Stays OK on a normal poll; the thread sets ERROR and an error message when a poll fails,
         * leaving stats empty.
         */
        public GPUStatsResponseStatus status = GPUStatsResponseStatus.OK;
        public String error;
        public List<GPUStats> stats = new ArrayList<>();
    }

    public static class GPUStats {
        public String uuid;
        public String name;
        /**
         * Boxed, so a value that is absent or reported as "[Not Supported]" stays null instead of
         * 0.
         */
        public Integer index;
        public Integer utilizationGpu;
        public Integer memoryTotal;
        public Integer memoryFree;
        public Integer memoryUsed;
        public Integer utilizationMemory;

        private GPUStats(GPUStatsBuilder builder) {
            this.uuid = builder.uuid;
            this.name = builder.name;
            this.index = builder.index;
            this.utilizationGpu = builder.utilizationGpu;
            this.memoryTotal = builder.memoryTotal;
            this.memoryFree = builder.memoryFree;
            this.memoryUsed = builder.memoryUsed;
            this.utilizationMemory = builder.utilizationMemory;
        }

        public static class GPUStatsBuilder {
            private String uuid;
            private String name;
            private Integer index;
            private Integer utilizationGpu;
            private Integer memoryTotal;
            private Integer memoryFree;
            private Integer memoryUsed;
            private Integer utilizationMemory;

            public GPUStatsBuilder setUuid(String uuid) {
                this.uuid = uuid;
                return this;
            }

            public GPUStatsBuilder setName(String name) {
                this.name = name;
                return this;
            }

            public GPUStatsBuilder setIndex(Integer index) {
                this.index = index;
                return this;
            }

            public GPUStatsBuilder setUtilizationGpu(Integer utilizationGpu) {
                this.utilizationGpu = utilizationGpu;
                return this;
            }

            public GPUStatsBuilder setMemoryTotal(Integer memoryTotal) {
                this.memoryTotal = memoryTotal;
                return this;
            }

            public GPUStatsBuilder setMemoryFree(Integer memoryFree) {
                this.memoryFree = memoryFree;
                return this;
            }

            public GPUStatsBuilder setMemoryUsed(Integer memoryUsed) {
                this.memoryUsed = memoryUsed;
                return this;
            }

            public GPUStatsBuilder setUtilizationMemory(Integer utilizationMemory) {
                this.utilizationMemory = utilizationMemory;
                return this;
            }

            public GPUStats build() {
                return new GPUStats(this);
            }
        }
    }

    /**
     * Runs nvidia-smi synchronously on the calling thread and parses its CSV output.
     */
    public GPUStatsResponse fetchGpuStats() throws IOException, InterruptedException {
        return parseGpuStats(runNvidiaSmi());
    }

    private class GPUMonitoringThread extends Thread {
        @Override
        public void run() {
            Exception fetchException = null;
            // interrupted() clears the flag it reads; the loop also ends after any iteration that
            // sets fetchException.
            while (!interrupted() && fetchException == null) {
                // Poll gpu statistics and stop after the timeout
                List<StoppableWithTimeoutService.Stoppable> stoppables;
                try {
                    // Pruning before sending means a user stops receiving stats about one minute
                    // after their last start or keepalive.
                    unsubscribeNotInterestedUsers();
                    GPUStatsResponse gpuStatsResponse = fetchGpuStats();
                    GpuStatsResponseEvent evt = new GpuStatsResponseEvent(gpuStatsResponse);
                    gpuMonitoringNotificationRouter.sendStats(evt, getInterestedUsers());
                    // Empty unless the gpu-monitoring task has timed out; if it has, the returned
                    // stoppables interrupt this thread.
                    stoppables = stoppableWithTimeoutService.killIfExpired(GPU_MONITORING);
                } catch (Exception e) {
                    final String message = "Failed to fetch GPU stats, maybe nvidia-smi utility is not found";
                    logger.error(message, e);
                    GPUStatsResponse response = new GPUStatsResponse();
                    response.status = GPUStatsResponse.GPUStatsResponseStatus.ERROR;
                    response.error = message;

                    gpuMonitoringNotificationRouter.sendStats(new GpuStatsResponseEvent(response), getInterestedUsers());
                    stoppables = stoppableWithTimeoutService.kill(GPU_MONITORING);
                    fetchException = e;
                }
                try {
                    // Stopping interrupts this monitoring thread itself, so the sleep below throws
                    // at once and the loop condition then sees the interrupt.
                    for (StoppableWithTimeoutService.Stoppable stoppable : stoppables)
                        stoppable.stop();
                } catch (Exception e) {
                    logger.error("Failed to stop GPU monitoring", e);
                    // A stop failure also ends the loop, but an earlier fetch error is kept.
                    if (fetchException == null) fetchException = e;
                }

                try {
                    sleep(GPU_POLL_TIMEOUT_MILLS);
                } catch (InterruptedException e) {
                    // sleep clears the flag when it throws, so the flag is set again for the loop
                    // condition to see.
                    currentThread().interrupt();  // set interrupt flag
                }
            }
        }
    }

    @PostConstruct
    public void postConstruct() {
        // Called to register the monitoring task if not running, or refresh it
        this.pubSub.subscribe(GpuStatsStartEvent.NAME, new DSSEventListener<GpuStatsStartEvent>() {

            @Override
            public void on(GpuStatsStartEvent evt) {
                recordLastRefreshDate(evt.getUserLogin());
                registerOrRefresh();
            }
        });

        // Called to record that the user is still interested in the stats
        this.pubSub.subscribe("timeoutable-task-keepalive", new DSSEventListener<TimeoutableTaskKeepAlive>() {

            @Override
            public void on(TimeoutableTaskKeepAlive evt) {
                // Keepalives for other task ids are ignored; this listener only records the user
                // and does not call registerOrRefresh.
                if (GPU_MONITORING.equals(evt.taskId)) {
                    recordLastRefreshDate(evt.getUserLogin());
                }
            }
        });
    }

    private synchronized void recordLastRefreshDate(String userLogin) {
        // Replaces any earlier time for the same login.
        lastRefreshDateByUser.put(userLogin, System.currentTimeMillis());
    }

    private synchronized Set<String> getInterestedUsers() {
        // Returns a copy, so the router can iterate it without holding this service's lock.
        return new HashSet<>(lastRefreshDateByUser.keySet());
    }

    private synchronized void unsubscribeNotInterestedUsers() {
        Set<String> usersToUnsubscribe = new HashSet<>();
        for (Map.Entry<String, Long> userRefreshDate : lastRefreshDateByUser.entrySet()) {
            // An entry is stale when it is older than now minus 60,000 ms. For example, with now =
            // 100,000, a refresh at 39,999 is dropped and one at 40,000 is kept.
            if (userRefreshDate.getValue() < System.currentTimeMillis() - (long) (GPU_MONITORING_TIMEOUT_MINS * 60_000)) {
                usersToUnsubscribe.add(userRefreshDate.getKey());
            }
        }
        // Removal happens after the scan because removing from the map while iterating its entry
        // set would throw ConcurrentModificationException.
        for (String login : usersToUnsubscribe) {
            lastRefreshDateByUser.remove(login);
        }
    }

    /**
     * Synchronized so that concurrent start events run this check-then-start one at a time.
     */
    private synchronized void registerOrRefresh() {
        if (!stoppableWithTimeoutService.isRunning(GPU_MONITORING)) {
            runningThread = new GPUMonitoringThread();
            runningThread.start();
            // Registers a stoppable that interrupts the thread if the task is not refreshed within
            // the timeout; later start events take the refreshTask branch instead.
            stoppableWithTimeoutService.stopWithTimeout(GPU_MONITORING, new StoppableWithTimeoutService.Stoppable() {
                @Override
                public void stop() {
                    runningThread.interrupt();
                }
            }, GPU_MONITORING_TIMEOUT_MINS);    // The monitoring thread will be killed if not refreshed.
        } else {
            stoppableWithTimeoutService.refreshTask(GPU_MONITORING);
        }
    }

    @VisibleForTesting
    GPUStatsResponse parseGpuStats(String nvidiaSmi) {
        // split drops trailing empty strings, so a final newline adds no row; empty output gives
        // one empty header key and no stats.
        String[] lines = nvidiaSmi.split("\n");
        List<String> header = new ArrayList<>();
        GPUStatsResponse gpuStatsResponse = new GPUStatsResponse();
        for (int i=0; i<lines.length; i++) {
            // The first line is the CSV header naming each column.
            if (i == 0) {
                for (String k : lines[i].split(",")) {
                    k = k.trim();
                    // Keeps only the field name before a space, so a header cell "memory.total
                    // [MiB]" becomes the key "memory.total".
                    if (k.contains(" ")) {
                        k = k.split(" ")[0];
                    }
                    header.add(k);
                }
            } else {
                Map<String, String> gpuStatsMap = new HashMap<>();
                List<String> line = Arrays.asList(lines[i].split(","));
                for (int j = 0; j < header.size(); j++) {
                    String k = header.get(j);
                    // Values are matched to header keys by column index, so each row is expected
                    // to have at least as many columns as the header.
                    String v = line.get(j).trim();
                    // Unsupported values are left out of the map, so the matching GPUStats field
                    // becomes null.
                    if (!"[Not Supported]".equals(v)) {
                        gpuStatsMap.put(k, v);
                    }
                }
                final GPUStats gpuStats = new GPUStats.GPUStatsBuilder()
                        .setUuid(gpuStatsMap.get("uuid"))
                        .setName(gpuStatsMap.get("name"))
                        .setIndex(toInteger(gpuStatsMap.get("index")))
                        .setUtilizationGpu(toInteger(gpuStatsMap.get("utilization.gpu")))
                        .setMemoryTotal(toInteger(gpuStatsMap.get("memory.total")))
                        .setMemoryFree(toInteger(gpuStatsMap.get("memory.free")))
                        .setMemoryUsed(toInteger(gpuStatsMap.get("memory.used")))
                        .setUtilizationMemory(toInteger(gpuStatsMap.get("utilization.memory")))
                        .build();
                gpuStatsResponse.stats.add(gpuStats);
            }
        }

        return gpuStatsResponse;
    }

    private String runNvidiaSmi() throws InterruptedException, CodedIOException, UnsupportedEncodingException {
        ProcessBuilder pb = new ProcessBuilder();
        // Asks for CSV output without units, so numeric cells can be parsed as plain integers.
        pb.command("nvidia-smi", "--format=csv,nounits", "--query-gpu=" + Joiner.on(",").join(NVSMI_FIELDS));
        byte[] bytes;
        try {
            bytes = DKUtils.execAndGetOutput(pb);
        } catch (IOException e) {
            // Only a missing executable becomes a coded error; other IO failures yield empty
            // output, which parses to an OK response with no stats.
            if (ExceptionUtils.hasCauseWithMessage(e, "No such file or directory")) {
                throw new CodedIOException(SystemMonitoringCodes.NVIDIA_SMI_NOT_FOUND, "Failed to collect gpu stats");
            }
            bytes = new byte[0];
        }
        // The command's output bytes are decoded as UTF-8.
        return new String(bytes, "utf-8");
    }

    private static Integer toInteger(String val) {
        // Null passes through for missing or unsupported values; non-integer text throws
        // NumberFormatException.
        return val == null ? null : Integer.parseInt(val);
    }
}
