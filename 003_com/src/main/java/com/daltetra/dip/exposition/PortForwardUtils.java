/*
 * Runs a kubectl port-forward for one object in a thread that keeps restarting it until stopped.
 * SinglePortForwarderThread gets the target port, local port, description and kubectl
 * ProcessBuilder from subclasses. Each pass checks that the listener still knows the object,
 * registers the forward, starts the process in tmpDir and records its pid. It then streams output
 * to the log sinks and to two sniffers that kill the process on known failure lines, and waits for
 * exit. Every pass ends by unforwarding, killing any leftover process, notifying the listener and
 * sleeping one polling period; kill() stops the loop.
 */
package com.daltetra.dip.exposition;

import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.security.process.RegularProcess;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.base.Joiner;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortForwardUtils {
    private static DKULogger logger = DKULogger.getLogger("dip.expose.portforward");

    /**
     * Where a forwarder sends its messages: logLine for its own status lines, while the tail
     * builder and exposition log receive the kubectl output.
     */
    public interface ExpositionLoggingCallbacks {
        void logLine(String line);
        DKUtils.SmartLogTailBuilder getSmartLogTailBuilder();
        DKUtils.LineSubscriptionAttacher getExpositionLog();
    }

    interface PortForwardsOverseer {
        void kill();
    }

    /**
     * Parent-side hooks: forward and unforward bracket each kubectl run, and objectIsKnown lets
     * the parent retire the thread.
     */
    public interface SinglePortForwardListener {
        // Setup port forwarder in parent
        void forward(String objectId, int port) throws Exception;
        // Detach port forwarder in parent
        void unforward(String objectId, Integer port) throws Exception;
        void notifyChange();
        boolean objectIsKnown(String objectId);  // is parent still relevant?
        void setForwardPid(String objectId, int workingPid) throws IOException;
    }
    public static abstract class SinglePortForwarderThread extends Thread {
        protected final String objectId;
        private final File tmpDir;
        private final SinglePortForwardListener listener;
        private final ExpositionLoggingCallbacks loggingCallbacks;
        /**
         * Volatile because kill() writes it from another thread while run() reads it on every loop
         * test.
         */
        private volatile boolean keepLooping = true;

        public SinglePortForwarderThread(String executionId, String objectId, File tmpDir,
                    SinglePortForwardListener listener,
                    ExpositionLoggingCallbacks loggingCallbacks, String parentName) {
            this.objectId = objectId;
            this.tmpDir = tmpDir;
            this.listener = listener;
            this.loggingCallbacks = loggingCallbacks;
            // replace removes every occurrence of parentName; for example parentName "web" and
            // objectId "web-abc-" give "-abc-", trimmed to "abc".
            String objectShortId = objectId.replace(parentName, "");
            if (objectShortId.startsWith("-")) {
                objectShortId = objectShortId.substring(1);
            }
            if (objectShortId.endsWith("-")) {
                objectShortId = objectShortId.substring(0, objectShortId.length() - 1);
            }
            this.setName("K8SPFForwarder-" + executionId + "-Pod-" + objectShortId + "-" + this.getId());
        }
        public String getObjectId() {
            return objectId;
        }
        public void kill() {
            // The flag is cleared before interrupting, so the InterruptedException handler sees a
            // deliberate stop and logs it at info level.
            keepLooping = false;
            this.interrupt();
        }
        protected abstract int getTargetPort();
        protected abstract int getForwardPort() throws IOException;
        protected abstract String getObjectDesc();
        protected abstract ProcessBuilder getKubectlProcessBuilder(final int forwardPort) throws IOException, InterruptedException;

        @Override
        public void run() {
            // Read once per thread run; the same delay separates every restart.
            long pollInterval = KubernetesExecUtils.getWebappsPollingPeriodInMillis();
            loggingCallbacks.logLine("Start forwarding port " + getTargetPort() + " for " + getObjectDesc());
            while (keepLooping) {
                // Checked before each attempt, so a forwarder whose object the parent dropped
                // exits at the next pass.
                if (!listener.objectIsKnown(objectId)) {
                    keepLooping = false;
                    logger.warn("Parent doesn't know this port forwarder thread anymore, stopping");
                    break;
                }
                RegularProcess portForwardProcess = null;
                DKUtils.ExecOutputConsumer portForwardEoc = null;
                // Stays null if getForwardPort throws, and that null is what unforward then
                // receives in the finally block.
                Integer forwardPort = null;
                try {
                    forwardPort = getForwardPort();

                    // Parent is told about the port before kubectl starts, and unforward always
                    // follows in the finally block.
                    listener.forward(objectId, forwardPort);

                    ProcessBuilder portForwardProcessBuilder = getKubectlProcessBuilder(forwardPort);
                    portForwardProcessBuilder.directory(tmpDir);
                    loggingCallbacks.logLine("Start forwarding to port with " + Joiner.on(" ").join(portForwardProcessBuilder.command()));
                    portForwardProcess = new RegularProcess(portForwardProcessBuilder, tmpDir);
                    portForwardProcess.start();
                    // Pid is recorded only after start, so the parent can later kill this exact
                    // kubectl process.
                    listener.setForwardPid(objectId, portForwardProcess.getWorkingPid());
                    // Sometimes "kubectl port-forward" outputs:
                    // +  E0228 19:58:07.353697   18721 portforward.go:329] error copying from remote stream to local connection: readfrom tcp 127.0.0.1:43797->127.0.0.1:53764: write tcp 127.0.0.1:43797->[...]:58600: write: broken pipe
                    // Log this otherwise silently broken state and recreate the kubetl port-forward
                    // We need a final variable as a reference to the process here for the sniffer callback
                    final RegularProcess currentPortForwardProcess = portForwardProcess;
                    // Matching a broken-pipe copy error kills the process; waitFor then returns
                    // and the loop spawns a new one.
                    final DKUtils.TagSniffingLineSubscription redFlagSniffer =
                        new DKUtils.TagSniffingLineSubscription(Pattern.compile(".*portforward.go.*error copying from remote stream to local connection.*broken pipe.*")) {
                            @Override
                            protected void handleTag(String line, Matcher matcher) {
                                super.handleTag(line, matcher);
                                // super.handleTag runs first so hasFoundTag reflects this line.
                                if (hasFoundTag()) {
                                    try {
                                        loggingCallbacks.logLine("Broken pipe spotted, killing port-forward to spawn a fresh one");
                                        currentPortForwardProcess.evilKill();
                                    } catch (IOException e) {
                                        loggingCallbacks.logLine("Failed to kill port-forward, ignoring: " + e.getMessage());
                                    }
                                }
                            }
                        };
                    // To handle a second broken case: port-forward seems to work at first, but it fails as local
                    // port is closed by kubectl.
                    // Typical error: "Handling connection for 35819"
                    // "an error occurred forwarding 35819 -> 80: failed to connect to <K8S_OBJECT_NAME> inside
                    //  namespace "<namespace>", command "socat - TCP4:localhost:80": listen tcp4 :80: connect: connection refused"
                    final DKUtils.TagSniffingLineSubscription notreadyinsideFlagSniffer =
                            new DKUtils.TagSniffingLineSubscription(Pattern.compile(".*failed to connect to [^ ]* inside namespace.*connect: connection refused.*")) {
                                @Override
                                protected void handleTag(String line, Matcher matcher) {
                                    super.handleTag(line, matcher);
                                    if (hasFoundTag()) {
                                        try {
                                            loggingCallbacks.logLine("Port forward target seems not ready, killing port-forward to spawn a fresh one");
                                            currentPortForwardProcess.evilKill();
                                        } catch (IOException e) {
                                            loggingCallbacks.logLine("Failed to kill port-forward, ignoring: " + e.getMessage());
                                        }
                                    }
                                }
                            };
                    // Each stream feeds four consumers: a tailer, the exposition log and both
                    // sniffers; lines are timestamped and prefixed, e.g. "[pf-80] " for target
                    // port 80.
                    portForwardEoc = new DKUtils.ExecOutputConsumer()
                            .withOutputConsumer(new DKUtils.TailerLineSubscription(loggingCallbacks.getSmartLogTailBuilder()))
                            .withErrorConsumer(new DKUtils.TailerLineSubscription(loggingCallbacks.getSmartLogTailBuilder()))
                            .withOutputConsumer(loggingCallbacks.getExpositionLog())
                            .withErrorConsumer(loggingCallbacks.getExpositionLog())
                            .withOutputConsumer(redFlagSniffer)
                            .withErrorConsumer(redFlagSniffer)
                            .withOutputConsumer(notreadyinsideFlagSniffer)
                            .withErrorConsumer(notreadyinsideFlagSniffer)
                            .withTimestamps(true)
                            .withLineContext("[pf-" + getTargetPort() + "] ");
                    portForwardEoc.start(portForwardProcess.getInputStream(), portForwardProcess.getErrorStream(), null);
                    // Blocks until kubectl exits, whether on its own, by a sniffer kill or through
                    // the interrupt sent by kill().
                    int rv = portForwardProcess.waitFor();
                    loggingCallbacks.logLine("Port forwarding returned " + rv);
                    portForwardEoc.finish();
                    // Cleared after a normal exit so the finally block does not kill or finish
                    // them a second time.
                    portForwardProcess = null;
                    portForwardEoc = null;
                } catch (InterruptedException ie) {
                    // keepLooping false means kill() caused the interrupt, which is expected;
                    // otherwise it is reported as a failure.
                    if (!keepLooping) {
                        logger.info("Interrupted port forwarding, killing kubectl sub-process");
                    } else {
                        logger.warn("Port forwarding failed", ie);
                    }
                } catch (Exception e) {
                    logger.warn("Port forwarding failed", e);
                } finally {
                    try {
                        // Runs on every path, including when forwardPort is still null, so the
                        // parent never keeps a stale forward.
                        listener.unforward(objectId, forwardPort);
                    } catch (Exception e) {
                        logger.warn("Port forwarding cleanup failed", e);
                    }
                    try {
                        // Non-null only if the run ended abnormally, so the process may still be
                        // alive and is killed here.
                        if (portForwardProcess != null) {
                            portForwardProcess.evilKill();
                        }
                        if (portForwardEoc != null) {
                            portForwardEoc.finish();
                        }
                    } catch (Exception e) {
                        logger.warn("Failed to stop kubectl port forwarder", e);
                    }
                }

                // Called after every attempt, successful or not, so the parent can refresh its
                // view.
                listener.notifyChange();

                try {
                    Thread.sleep(pollInterval);
                } catch (InterruptedException e) {
                    // If kill() caused this interrupt, keepLooping is already false and the while
                    // test ends the loop; the interrupt flag is restored either way.
                    Thread.currentThread().interrupt();
                    logger.warn("Interrupted in port forwarder loop", e);
                }
            }
        }
    }
}
