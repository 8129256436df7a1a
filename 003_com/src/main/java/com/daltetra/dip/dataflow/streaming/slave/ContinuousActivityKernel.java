/*
 * Launches and tracks the separate continuous-activity kernel process. start runs the executable
 * named by DKUCAKBIN with the activity id and routes its output both to the log tail and to
 * rotating log files. It then starts a monitor thread and polls until onRegister has stored the
 * kernel's port. Once the port is known, it creates a privileged intercom client for that port.
 * getPid reports the process's working pid, or null before a process exists.
 */
package com.daltetra.dip.dataflow.streaming.slave;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.kernels.DSSKernelBase;
import com.daltetra.dip.rpc.LocalPrivilegedIntercomAPIClient;
import com.daltetra.dip.security.INonImpersonatedKernel;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.process.RegularProcess;
import com.daltetra.dip.security.rpc.EncryptedRPC;
import com.daltetra.dip.server.SharedSecretUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.List;

public class  ContinuousActivityKernel extends DSSKernelBase implements INonImpersonatedKernel {
    private final String activityUniqueId;
    private final File runDir;

    protected LocalPrivilegedIntercomAPIClient apiClient;

    public ContinuousActivityKernel(String activityUniqueId, File runDir) {
        super("CAK-" + activityUniqueId);
        this.activityUniqueId = activityUniqueId;
        this.runDir = runDir;
    }

    public Integer getPid() {
        // Reads process once into a local so a concurrent change cannot make it null between the
        // check and the call.
        IsolableProcess p = process;
        if (p == null) {
            return null;
        } else {
            return p.getWorkingPid();
        }
    }

    public void start() throws Exception {
        String cakBin = System.getenv("DKUCAKBIN");
        if (cakBin == null) {
            throw new Error("environment variable DKUCAKBIN not defined");
        }
        // The command line is just the binary followed by the activity id.
        List<String> args = Lists.newArrayList(cakBin, activityUniqueId);
        ProcessBuilder pb = new ProcessBuilder(args);

        logger.infoV("Starting CA kernel activityUniqueId=%s runDir=%s", activityUniqueId, runDir);

        // With Kerberos login enabled, the ticket cache variable is added to the child's
        // environment before the process starts.
        if (HadoopLoader.isKerberosLoginEnabled()) {
            HadoopLoader.addTicketCacheEnvVar(pb.environment());
        }
        SharedSecretUtils.getSharedSecret(true);

        process = new RegularProcess(pb, ApplicationConfigurator.getBaseFolderF());

        process.start();

        // The defaults are 3 log files of 5 * 1024 * 1024 = 5,242,880 bytes each. Both can be
        // overridden by the dku.cak.max.log.* parameters.
        int maxLogFiles = ApplicationConfigurator.getParams().getIntParam("dku.cak.max.log.files", 3);
        int maxLogFileSize = ApplicationConfigurator.getParams().getIntParam("dku.cak.max.log.file.size", 5 * 1024 * 1024);

        DKUtils.RotatingAttachableLoggingSubscription logSubscription = new DKUtils.RotatingAttachableLoggingSubscription(runDir, "output.log", maxLogFiles, maxLogFileSize);
        // Both stdout and stderr feed the log-tail builder as well as the same rotating output.log
        // subscription.
        outputConsumer.withOutputConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder));
        outputConsumer.withErrorConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder));
        outputConsumer.withOutputConsumer(logSubscription);
        outputConsumer.withErrorConsumer(logSubscription);

        monitorThread = new KernelMonitorThread();
        monitorThread.start();

        // Blocks until registration, so apiClient is only built once a port is known.
        waitForPort();

        this.apiClient = new LocalPrivilegedIntercomAPIClient(port, EncryptedRPC.enabled());
    }

    /**
     * Polls every 300 ms with no upper bound and fails only when process becomes null, chaining
     * processExitException. Errors from getPort are logged only when loops % 10 == 5, that is on
     * loops 5, 15, 25 and so on: one message every 10 × 300 ms = 3 s. A port of zero or below
     * counts as not yet registered.
     */
    protected void waitForPort() throws Exception {
        int loops = 0;
        while (true) {
            loops++;
            Thread.sleep(300);
            if (process == null) {
                logger.error("CA kernel process died before start");
                throw new Exception("CA kernel process died before start", processExitException);
            }
            int foundPort;
            try {
                foundPort = getPort();
            } catch (Exception e) {
                // logs every 3s
                if (loops % 10 == 5) {
                    logger.info("CA kernel is not yet ready: ", e);
                }
                continue;
            }
            if (foundPort <= 0)
                continue;

            break;
        }
        logger.info("CA kernel registered on port : " + port);
    }

    /**
     * Synchronized together with onRegister so the polling thread sees the port written by the
     * registering thread.
     */
    private synchronized int getPort() {
        return port;
    }

    public synchronized void onRegister(int port) {
        this.port = port;
    }

    private DKULogger logger = DKULogger.getLogger("dku.streaming.cak");
}
