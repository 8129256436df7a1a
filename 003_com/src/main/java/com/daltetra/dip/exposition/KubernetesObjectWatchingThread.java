/*
 * Background thread that repeatedly runs a kubectl listing command, parses its JSON output into
 * polled objects and reconciles them against a map of watchers: keys that vanished are stopped and
 * killed, and new keys get a watcher that is started and recorded. Subclasses supply the command,
 * the parsing, the logging and the start and stop of each watcher, plus isStillLatest, which lets
 * this thread notice it has been superseded and exit. Between passes the thread waits on a monitor
 * for a back-off delay that notifyChange can cut short. A kill, a superseded thread or an
 * exhausted back-off ends the loop, and every watcher still in the map is then killed.
 */
package com.daltetra.dip.exposition;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.AbstractIsolableProcess;
import com.daltetra.dip.security.process.RegularProcess;
import com.daltetra.dip.utils.BackOffStrategy;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class KubernetesObjectWatchingThread<T extends KubernetesObjectWatchingThread.KubernetesObjectWatched, U extends KubernetesObjectWatchingThread.KubernetesObjectPolled> extends Thread {

    public interface KubernetesObjectWatched {
        String key();
        void start();
        void kill();
    }

    public interface KubernetesObjectPolled {
        String key();
    }

    private final AuthCtx authCtx;
    private final String projectKey;
    private final String executionId;
    private final ContainerExecRuntimeConfig containerConfig;
    private final File tmpDir;
    /**
     * A concurrent map, as objectIsKnown may be called from other threads while run() adds and
     * removes entries.
     */
    private final Map<String, T> watched = Maps.newConcurrentMap();
    /**
     * Monitor the loop sleeps on between passes; notifyChange wakes it early.
     */
    private final Object watchedChange = new Object();
    private final BackOffStrategy.BackOffNoException backOff;

    /**
     * Volatile because kill() sets it from another thread while run() reads it on each pass.
     */
    private volatile boolean keepLooping = true;

    public KubernetesObjectWatchingThread(AuthCtx authCtx, String projectKey, String executionId, ContainerExecRuntimeConfig containerConfig, File tmpDir) {
        super();
        this.authCtx = authCtx;
        this.projectKey = projectKey;
        this.executionId = executionId;
        this.containerConfig = containerConfig;
        this.tmpDir = tmpDir;
        // Settings default to an initial delay of 8000 ms, a maximum of 30000 ms and a multiplier
        // of 1.04; a negative delay from the built back-off stops the thread (see getWait).
        BackOffStrategy backOffStrategy = BackOffStrategy.unlimitedExpBackOff(
                DKUApp.getParams().getIntParam("dku.k8s.pf.monitor.initialPollDelayMS", 8000),
                DKUApp.getParams().getIntParam("dku.k8s.pf.monitor.maxPollDelayMS", 30000),
                DKUApp.getParams().getDoubleParam("dku.k8s.pf.monitor.pollDelayMultiplier", 1.04D)
        );
        backOff = backOffStrategy.buildNoException();
    }

    /**
     * The flag is cleared before interrupting, so a thread woken from its wait finds the loop
     * condition false; the finally block in run() then kills the watchers.
     */
    public void kill() {
        keepLooping = false;
        this.interrupt();
    }

    /**
     * Ends the current wait early so the next listing runs at once; the back-off delay keeps
     * advancing and is not reset.
     */
    public void notifyChange() {
        synchronized (watchedChange) {
            watchedChange.notifyAll();
        }
    }

    public boolean objectIsKnown(String objectId) {
        return watched.containsKey(objectId);
    }

    public boolean objectIsKnown(KubernetesObjectWatched object) {
        return watched.containsKey(object.key());
    }

    protected abstract String[] getKubectlCommand();
    protected abstract void logLine(String msg);
    protected abstract DKULogger getLogger();
    protected abstract void logProcessErrors(DKUtils.ExecOutputConsumer eoc);
    protected abstract String describe();
    protected abstract String describe(T object);
    protected abstract void onStart(long threadStart);
    protected abstract boolean isStillLatest(long threadStart);
    protected abstract List<U> parsePolled(JsonObject listingJson);
    protected abstract T startWatching(U object) throws Exception;
    protected abstract void stopWatching(T object) throws Exception;

    public static void invalidateStartFileIfExists(File tmpDir, String statusFileIdentifier) {
        // The file must hold a number; when it is positive it is rewritten as that number plus
        // one, e.g. 1700 becomes 1701, so it no longer equals the value stored before. A missing
        // or unreadable file is skipped, and a parse or write failure is only logged.
        final File startFile = new File(tmpDir, "port-forward-" + statusFileIdentifier + "-start.json");
        if (startFile.exists() && startFile.canRead()) {
            try {
                final long currentStart = Long.parseLong(FileUtils.readFileToString(startFile, StandardCharsets.UTF_8).trim());
                if (currentStart > 0) {
                    FileUtils.write(startFile, Long.toString(currentStart + 1), StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                DKULogger.getLogger("dip.k8s.watch").warn("Unable to invalidate port forward thread by altering start file", e);
            }
        }
    }
    @Override
    public void run() {
        logLine("Start watching " + describe());
        // This start time identifies the run; it is passed to onStart and checked by isStillLatest
        // on every pass.
        long threadStart = System.currentTimeMillis();
        onStart(threadStart);
        boolean hasSeenObject = false;
        long startObjectWait = System.currentTimeMillis();
        // Before the first successful listing, failures within this window (default 10000 ms from
        // the start) are retried at once without waiting; after that, a failed listing throws and
        // is logged like any other failure.
        long maxObjectWait = DKUApp.getParams().getLongParam("dku.k8s.pf.object.startupWaitMS", 10000L);
        try {
            // A kill ends the loop at the end of the current pass, even before any listing has
            // succeeded.
            while (keepLooping) {
                // Checked before each listing; returning here still runs the finally block, which
                // kills all current watchers.
                if (!isStillLatest(threadStart)) {
                    logLine("Watcher thread was replaced by another version, stopping current");
                    keepLooping = false;
                    return;
                }

                try {
                    // kubectl runs with the runtime's environment and tmpDir as working directory;
                    // its stdout is collected in memory, and stderr handling is set up by
                    // logProcessErrors.
                    String[] kubectlCommand = KubernetesExecUtils.getKubeCtlCommand(authCtx, projectKey, containerConfig, false, getKubectlCommand());
                    ProcessBuilder listingProcessBuilder = new ProcessBuilder(kubectlCommand);
                    listingProcessBuilder.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
                    listingProcessBuilder.directory(tmpDir);

                    logLine("Listing objects: " + Joiner.on(" ").join(listingProcessBuilder.command()));
                    RegularProcess listingProcess = new RegularProcess(listingProcessBuilder, tmpDir);
                    listingProcess.setChattiness(AbstractIsolableProcess.Chattiness.SILENT);
                    listingProcess.start();
                    DKUtils.ByteCollectingSubscription outputCollector = new DKUtils.ByteCollectingSubscription();
                    DKUtils.ExecOutputConsumer listingEoc = new DKUtils.ExecOutputConsumer().withOutputConsumer(outputCollector);
                    logProcessErrors(listingEoc);
                    listingEoc.start(listingProcess.getInputStream(), listingProcess.getErrorStream(), null);
                    int rv = listingProcess.waitFor();
                    if (rv != 0) {
                        // before any object was seen, failed listings are retried until the startup wait expires
                        if (!hasSeenObject && System.currentTimeMillis() - startObjectWait <= maxObjectWait) {
                            continue;
                        } else {
                            throw new Exception("Unable to get status of " + describe());
                        }
                    }
                    // Any successful listing, even an empty one, ends the startup grace period.
                    hasSeenObject = true;
                    listingEoc.finish();

                    final JsonObject obj = JSON.parse(new ByteArrayInputStream(outputCollector.getCollected()), JsonObject.class);
                    getLogger().trace(() -> "Listing JSON: " + JSON.prettyLog(obj));

                    final List<U> listing = parsePolled(obj);
                    // Two objects with the same key make toMap throw IllegalStateException, which
                    // the catch below logs, so that pass changes no watchers.
                    final Map<String, U> listingByKey = listing.stream().collect(Collectors.toMap(KubernetesObjectPolled::key, x -> x));

                    final Set<String> listed = Sets.newHashSet(listingByKey.keySet());
                    logLine("Listing is " + JSON.log(listed));

                    final Set<String> existing = Sets.newHashSet(watched.keySet());

                    // The differences are computed on copies, so removing or adding map entries
                    // below does not change the sets being iterated. For example, existing {a,b}
                    // and listed {b,c} give dead {a} and new {c}, and b is left untouched.
                    final Sets.SetView<String> deadObjects = Sets.difference(existing, listed);
                    final Sets.SetView<String> newObjects = Sets.difference(listed, existing);

                    for (final String objectKey : deadObjects) {
                        logLine("Object " + objectKey + " died");
                        // Removed from the map before stopping, and killed in finally even if
                        // stopWatching throws; such an exception ends the rest of this pass, and
                        // the remaining differences are recomputed on the next pass.
                        final T object = watched.remove(objectKey);
                        try {
                            stopWatching(object);
                        } finally {
                            object.kill();
                        }
                    }

                    for (String objectKey : newObjects) {
                        logLine("Object " + objectKey + " arrived");
                        // The watcher is recorded only after start() returns, so if startWatching
                        // or start throws, the key stays unknown and counts as new again on the
                        // next pass.
                        final T object = startWatching(listingByKey.get(objectKey));
                        object.start();
                        watched.put(objectKey, object);
                    }
                } catch (Exception e) {
                    //try again next loop
                    getLogger().warn("Listing " + describe() + " failed", e);
                }

                try {
                    synchronized (watchedChange) {
                        long waitMillis = getWait();
                        // A negative delay means the back-off is exhausted; getWait has already
                        // cleared keepLooping, and returning goes through the finally block.
                        if (waitMillis < 0L) {
                            //break out of the while loop
                            return;
                        }
                        getLogger().info("Will wait " + waitMillis + " ms");
                        watchedChange.wait(waitMillis);
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; after kill() keepLooping is false, so the while
                    // condition ends the loop.
                    Thread.currentThread().interrupt();
                }

            }
        } finally {
            // Each watcher is killed on its own, and a failure is logged so the rest are still
            // killed; the map entries are not removed.
            for (T object : watched.values()) {
                try {
                    object.kill();
                } catch (Throwable t) {
                    getLogger().error("Failed to kill " + describe(object), t);
                }
            }

        }
    }

    /**
     * Each call advances the back-off; a negative value clears keepLooping and is reported as -1.
     */
    protected long getWait() {
        final long waitMillis = backOff.nextBackOffMillis();
        if (waitMillis < 0) {
            //break out of the while loop
            keepLooping = false;
            return -1L;
        }
        return waitMillis;
    }
}
