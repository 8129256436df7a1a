/*
 * Starts and tracks a kernel process tied to a cluster. Subclasses supply the process builder, the
 * run directory, the resources to close and a more specific startup error. start() launches the
 * process, watches its output for the port it announces, and then builds an intercom API client on
 * that port. Reference counts, a last-touched time and the idle time let callers track how the
 * kernel is used. getPort() and getAPIClient() only hold useful values once start() has returned.
 */
package com.daltetra.dip.cluster;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.kernels.DSSKernelBase;
import com.daltetra.dip.rpc.LocalPrivilegedIntercomAPIClient;
import com.daltetra.dip.security.INonImpersonatedKernel;
import com.daltetra.dip.security.process.RegularProcess;
import com.daltetra.dip.server.SharedSecretUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.List;

public abstract class ClusterDependentKernelHandle extends DSSKernelBase implements INonImpersonatedKernel {

    /**
     * The base id joins the upper-cased prefix and the kernel id with a dash, so prefix "spark"
     * and id "k1" give "SPARK-k1". The two port lines go to the sniffer that start() attaches to
     * the process output.
     */
    public ClusterDependentKernelHandle(String prefix, String kernelId, String key, String linePrecedingPort, String lineFollowingPort) {
        super(prefix.toUpperCase() + "-" + kernelId);
        this.prefix = prefix;
        this.kernelId = kernelId;
        this.key = key;
        this.portSniffer = new DKUtils.PortSniffingLineSubscription(linePrecedingPort, lineFollowingPort);
    }


    public String getPrefix() {
        return prefix;
    }

    public String getKey() {
        return key;
    }

    public String getKernelId() {
        return kernelId;
    }

    public int getRefCount() {
        return refCount;
    }

    /**
     * Returns the count after the change, so a first call returns 1 and the matching decRefCount()
     * then returns 0.
     */
    public int incRefCount() {
        return ++refCount;
    }

    public int decRefCount() {
        return --refCount;
    }

    public synchronized LocalPrivilegedIntercomAPIClient getAPIClient() {
        return apiClient;
    }

    public synchronized void setAPIClient(LocalPrivilegedIntercomAPIClient c) {
        this.apiClient = c;
    }

    public int getPort() {
        return port;
    }

    public long getLastTouched() {
        return lastTouched;
    }

    public synchronized void touch() {
        this.lastTouched = System.currentTimeMillis();
    }

    /**
     * Measured from the last touch(). Before any touch, lastTouched is 0, so the result is the
     * whole current epoch time in milliseconds.
     */
    public synchronized long getIdle() {
        return System.currentTimeMillis() - this.lastTouched;
    }

    /**
     * Empty hooks for subclasses. Like touch() and the API client accessors, they are synchronized
     * on the handle.
     */
    public synchronized void acquireNow() {
        // to be overridden if needed
    }

    public synchronized void releaseNow() {
        // to be overridden if needed
    }

    /**
     * Get the process builder for this type of kernel
     *
     * @param clusterSettings settings for the cluster
     */
    protected abstract ProcessBuilder getProcessBuilder(ClusterSettings clusterSettings) throws Exception;

    /**
     * Get the process resources that need to be closed (for example secret files) to be closed
     */
    protected abstract List<AutoCloseable> getProcessResourcesToClose();

    /**
     * Get processbuilder RUN directory
     */
    protected abstract File getRunDir();

    protected abstract void ping() throws Exception;

    public void start(ClusterSettings clusterSettings) throws Exception {
        ProcessBuilder pb = getProcessBuilder(clusterSettings);

        logger.info("Starting " + prefix + " kernel " + kernelId);
        // The ticket cache variable must be added before the process starts, because a
        // ProcessBuilder's environment only takes effect at start.
        if (HadoopLoader.isKerberosLoginEnabled()) {
            HadoopLoader.addTicketCacheEnvVar(pb.environment());
        }
        SharedSecretUtils.getSharedSecret(true);

        File runDir = getRunDir();
        // A subclass may return null to run the process in the application's base folder.
        if (runDir == null) {
            runDir = ApplicationConfigurator.getBaseFolderF();
        }
        this.process = new RegularProcess(pb, runDir);
        this.process.start();

        startStandardTailers();

        // Attaching the sniffer to the output consumer is what lets waitForPort() later read the
        // announced port.
        this.outputConsumer.withOutputConsumer(portSniffer);

        monitorThread = new KernelMonitorThread();
        // If the monitor thread sees the process fail, each resource from
        // getProcessResourcesToClose() is closed. A failure to close one is logged and does not
        // stop the rest.
        monitorThread.setCloseOnFailure(new Closeable() {
            @Override
            public void close() throws IOException {
                for (AutoCloseable toClose : getProcessResourcesToClose()) {
                    try {
                        toClose.close();
                    } catch (Exception e) {
                        logger.error("Failed to cleanup " + toClose, e);
                    }
                }
            }
        });
        monitorThread.start();


        // Blocks until a port is found. The client and touch() come after it, so the kernel is
        // usable and its idle time counts from this point.
        waitForPort();
        setAPIClient(new LocalPrivilegedIntercomAPIClient(port));
        touch();
    }

    /**
     * Gives the kernel a chance to throw a more specific error when its process died before start
     */
    protected abstract void tryThrowingError() throws Exception;

    /**
     * Polls every 300 ms with no upper bound and returns only once the sniffer yields a port. If
     * process is null, tryThrowingError() may throw a specific error first, and otherwise a
     * generic exception chained to processExitException is thrown.
     */
    protected void waitForPort() throws Exception {
        int loops = 0;
        while (true) {
            loops++;
            Thread.sleep(300);
            if (process == null) {
                logger.error(prefix + " kernel process died before start");
                tryThrowingError();

                throw new Exception(prefix + " kernel process died before start", processExitException);
            }
            try {
                Integer port = portSniffer.getPort();
                // A null port means the announcing line has not appeared yet, so the loop retries
                // without logging.
                if (port == null) {
                    continue;
                }
                this.port = port;
                logger.info(prefix + " kernel registered on port : " + this.port);
                break;
            } catch (Exception e) {
                // Sniffer errors are logged only on loops 5, 15, 25 and so on. That is about 1.5 s
                // after the start and then every 3 s.
                if (loops % 10 == 5) {
                    logger.info(prefix + " kernel is not yet ready: ", e);
                }
            }
        }
    }

    private final String prefix;
    private final String kernelId;
    private final String key;

    private int refCount = 0;
    private long lastTouched = 0;

    private final DKUtils.PortSniffingLineSubscription portSniffer;
    protected LocalPrivilegedIntercomAPIClient apiClient;

    protected static DKULogger logger = DKULogger.getLogger("dku.kernels.cluster_dependent");
}
