/*
 * Tracks job execution kernels in three lists guarded by the manager's monitor: allKernels holds
 * every kernel created and not yet destroyed, freeKernels the idle ones, and sentencedKernels the
 * in-use ones marked by invalidateKernels. acquireKernel takes a free kernel that answers a ping
 * or starts a new one, then assigns the job. releaseKernel destroys the kernel in every case.
 * Unless LEAN_BOOT is enabled, a background thread pre-starts one free kernel whenever none exist
 * at all.
 */
package com.daltetra.dip.dataflow.kernel.master;

import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class KernelsManager {
    List<JobExecutionKernelHandle> allKernels = new ArrayList<JobExecutionKernelHandle>();
    List<JobExecutionKernelHandle> freeKernels = new ArrayList<JobExecutionKernelHandle>();
    List<JobExecutionKernelHandle> sentencedKernels = new ArrayList<JobExecutionKernelHandle>();

    public KernelsManager() {
        if (!FeatureFlags.isEnabled("LEAN_BOOT")) {
            new PoolMaintainerThread().start();
        }
    }

    /**
     * The asserts state the precondition: the kernel is tracked and not idle. Kill failures are
     * swallowed so the handle is still dropped from allKernels.
     */
    synchronized void releaseAndDestroyKernel(JobExecutionKernelHandle kernel) {
        assert this.allKernels.contains(kernel);
        assert !this.freeKernels.contains(kernel);

        try {
            kernel.killWithoutMercy();
        } catch (Exception e) {
        }
        allKernels.remove(kernel);
    }


    /**
     * The handle is listed before start runs, so a registration arriving during start can be
     * matched by id in onRegister. Start runs outside the lock, and a failed start unlists the
     * handle before rethrowing.
     */
    private JobExecutionKernelHandle newKernel() throws Exception {
        String newKernelId = SecretKeyGenerator.generate(8);
        JobExecutionKernelHandle kernel = new JobExecutionKernelHandle(newKernelId);
        synchronized (this) {
            allKernels.add(kernel);
        }
        try {
            kernel.start();
        } catch (Exception e) {
            logger.warn("JEK failed to start, remove from list");
            synchronized (this) {
                allKernels.remove(kernel);
            }
            throw e;
        }
        return kernel;
    }

    /**
     * Busy kernels are only recorded, while idle ones are killed and dropped at once. A kernel
     * that stays busy across two calls is recorded twice.
     */
    public void invalidateKernels() {
        synchronized (this) {
            for (JobExecutionKernelHandle kernel : allKernels) {
                if (freeKernels.indexOf(kernel) < 0) {
                    sentencedKernels.add(kernel);
                }
            }
            while (freeKernels.size() > 0) {
                JobExecutionKernelHandle kernel = freeKernels.remove(freeKernels.size() - 1);
                try {
                    kernel.killWithoutMercy();
                } catch (Exception e) {
                }
                allKernels.remove(kernel);
            }
        }
    }


    class PoolMaintainerThread extends Thread {
        public void run() {
            // The pool waits 30 seconds once, then checks every second.
            DKUtils.unsafeSleep(30000);
            logger.info("Starting job kernels pool thread");
            while (true) {
                DKUtils.unsafeSleep(1000);
                // Kernel creation happens outside of the lock

                boolean create = false;
                synchronized (KernelsManager.this) {
                    // Busy kernels count here too. For example, with one kernel running a job the
                    // size is 1, so nothing is pre-started.
                    if (allKernels.size() == 0) {
                        logger.info("Background thread creating new kernel");
                        create = true;
                    }
                }
                if (create) {

                    try {
                        JobExecutionKernelHandle createdKernel = newKernel();

                        // Between start and this add, the kernel is in allKernels but not free.
                        // This keeps the next check from starting a second one.
                        synchronized (KernelsManager.this) {

                            freeKernels.add(createdKernel);
                        }
                    } catch (Throwable t) {
                        logger.error("Failed to create new kernel", t);
                    }
                }
            }
        }
    }

    public static final boolean DO_REUSE_KERNELS = false;

    void releaseKernel(JobExecutionKernelHandle kernel) {

        synchronized (this) {
            assert allKernels.contains(kernel);
            assert !freeKernels.contains(kernel);

            logger.info("Not reusing kernels");
            releaseAndDestroyKernel(kernel);
            assert !allKernels.contains(kernel);
        }
    }

    JobExecutionKernelHandle acquireKernel(String projectKey, String jobId) throws Exception {
        logger.info("Acquiring a kernel");

        JobExecutionKernelHandle kernel = null;
        synchronized (this) {
            // Kernels are taken from the end of the list. One that fails the ping is destroyed and
            // the next is tried until the list is empty.
            while (freeKernels.size() > 0) {
                kernel = freeKernels.remove(freeKernels.size() - 1);
                try {
                    kernel.ping();
                    break;
                } catch (Exception e) {
                    logger.warn("Kernel " + kernel.getId() + " not usable anymore");
                    releaseAndDestroyKernel(kernel);
                    kernel = null;
                }
            }
        }

        // A kernel started here goes straight to the caller and never enters freeKernels.
        if (kernel == null) {
            logger.info("Synchronous failure to get existing kernel, starting a new one");
            kernel = newKernel();
        }
        logger.info("Acquired kernel " + kernel.getId() + ", setting job");
        kernel.setJob(projectKey, jobId);

        return kernel;
    }

    public void onRegister(String kernelId, int port, int jvmPID) {
        synchronized (this) {
            for (JobExecutionKernelHandle jekh : allKernels) {
                if (jekh.getId().equals(kernelId)) {
                    jekh.onRegister(port, jvmPID);
                    return;
                }
            }
        }

        // This is reached only when no tracked id matched, and it is logged after leaving the
        // lock.
        logger.error("Registration from unknown kernel: " + kernelId);
    }

    private static Logger logger = Logger.getLogger("dku.job.manager");
}
