package com.daltetra.dip.resourceusage;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Polls /proc for one process whose pid may not be known yet, every MEASUREMENT_INTERVAL ms, and
 * fills usage.localProcess. Stop it with finish(), not interrupt(), so a final sample can still be
 * taken.
 */
public class ProcessResourceUsageMonitor extends Thread {
    private final ComputeResourceUsage usage;
    private final WithMaybePid wmp;

    private final long MEASUREMENT_INTERVAL = DKUApp.getParams()
            .getLongParam("dku.cru.localProcess.measurementIntervalMS", 5000);
    private final long UPDATE_EVERY = DKUApp.getParams().getLongParam("dku.cru.localProcess.updateEveryMeasures", 12);
    private final long LOG_EVERY = DKUApp.getParams().getLongParam("dku.cru.localProcess.logEveryMeasures", 12);

    private boolean aborted;
    /**
     * Clock ticks per second, used to turn /proc jiffies into milliseconds. Defaults to 100 and is
     * overridden by DKU_HZ; a non-numeric DKU_HZ makes the constructor throw
     * NumberFormatException.
     */
    private int HZ = 100;
    private long vmRSSPeakMB = 0;
    private long previousTotalCPU;
    private long previousTotalCPUMeasurementTimestamp;
    private long previousMemorySumMeasurementTimestamp;

    private final Object lock = new Object();

    /**
     * Replaces any existing usage.localProcess. vmRSSTotalMBS starts at 0 because update() only
     * ever adds to it.
     */
    public ProcessResourceUsageMonitor(ComputeResourceUsage usage, String commandName, WithMaybePid wmp) {
        this.usage = usage;
        this.usage.localProcess = new ComputeResourceUsage.LocalProcessResourceUsageData();
        this.usage.localProcess.commandName = commandName;
        this.usage.localProcess.vmRSSTotalMBS = 0L;
        this.wmp = wmp;
        if (System.getenv("DKU_HZ") != null) {
            HZ = Integer.parseInt(System.getenv("DKU_HZ"));
        }
    }

    /**
     * notifyAll wakes run() out of lock.wait, so the loop exits at once instead of after the rest
     * of the interval. Taking the lock means this waits while an update is running.
     */
    private void abort() {
        synchronized (lock) {
            aborted = true;
            lock.notifyAll();
        }
    }

    /**
     * abort() and join() come first, so the monitor thread has stopped before the last update runs
     * here. That keeps two threads off the same counters. The final sample is taken only once a
     * real pid was recorded.
     */
    public void finish(boolean grabFinalValues) throws InterruptedException {
        abort();
        join();

        /* One more update */
        if (grabFinalValues && usage.localProcess.pid != null && usage.localProcess.pid > 0) {
            update(usage.localProcess.pid);
        }
    }

    @Override
    public void run() {
        setName("process-resource-monitor-unkpid-" + this.getId());

        try {
            // The lock is held for the whole loop; lock.wait releases it, so abort() can only get
            // in between measurements.
            synchronized (lock) {
                int updates = 0;
                while (!aborted) {
                    int pid = wmp.getPidIfAvailable();
                    if (pid > 0) {
                        setName("process-resource-monitor-" + pid + "-" + this.getId());

                        usage.localProcess.pid = pid;
                        update(pid);
                        // updates starts at 0, so the first sample with a pid is reported and
                        // logged at once, then every 12th by default. The counter only advances
                        // while a pid is known.
                        if (updates % UPDATE_EVERY == 0) {
                            usage.reportUpdateNoFail();
                        }
                        if (updates % LOG_EVERY == 0) {
                            logger.debug("Process stats for pid " + pid + ": " + JSON.json(usage.localProcess));
                        }
                        updates++;
                    } else {
                        logger.debug("pid not available yet");
                        setName("process-resource-monitor-unkpid-" + this.getId());
                    }

                    // Returns early when abort() notifies. A spurious wakeup just brings the next
                    // sample forward.
                    lock.wait(MEASUREMENT_INTERVAL);
                }
            }
        } catch (InterruptedException e) {
            logger.info("Monitor thread was interrupted");
        }
    }

    private void update(int pid) {
        long now = System.currentTimeMillis();

        try {
            /*
             * pid (1) comm (2) state (3) ppid (4) pgrp (5) session (6) tty_nr (7) tpgid (8) flags (9) minflt (10) cminflt (11) majflt (12) cmajflt (13)
             * utime (14) in clock ticks stime (15) in clock ticks cutime (16) cstime (17) priority (18) nice (19) num_threads (20) itrealvalue (21) starttime
             * (22) vsize (23) rss (24) rsslim (25) startcode (26) endcode (27) startstack (28) kstkesp (29) kstkeip kstkeip (30) signal (31) blocked (32)
             * sigignore (33) sigcatch (34) wchan (35) nswap (36) cnswap (37) exit_signal (38) processor (39) rt_priority (40) policy (41) delayacct_blkio_ticks
             * (42) guest_time (43) in clock ticks cguest_time (44)
             */
            logger.trace("Updating process stats from process " + pid);

            // Mac OS has no /proc, so every field keeps its initial value there.
            if (System.getProperty("os.name").contains("Mac OS")) {
                return;
            }
            File statFile = new File(String.format("/proc/%d/stat", pid));
            // The process can still exit between this check and the reads; a failed read lands in
            // the catch below.
            if (!statFile.exists()) {
                logger.warn("stat file for pid " + pid + " does not exist. Process died?");
                return;
            }
            String stat = DKUFileUtils.readFileToStringUTF8(statFile);
            // Array indexes are the field number above minus one, e.g. majflt (12) is
            // statChunks[11].
            String[] statChunks = StringUtils.split(stat, ' ');
            long majflt = Long.parseLong(statChunks[11]);
            long cmajflt = Long.parseLong(statChunks[12]);
            long utime = Long.parseLong(statChunks[13]); // In jiffies
            long stime = Long.parseLong(statChunks[14]); // In jiffies
            long cutime = Long.parseLong(statChunks[15]); // In jiffies
            long cstime = Long.parseLong(statChunks[16]); // In jiffies

            usage.localProcess.majorFaults = majflt;
            usage.localProcess.childrenMajorFaults = cmajflt;
            // Ticks to ms, truncating: 257 ticks at HZ 100 gives 2570 ms.
            usage.localProcess.cpuUserTimeMS = utime * 1000 / HZ;
            usage.localProcess.cpuSystemTimeMS = stime * 1000 / HZ;
            usage.localProcess.cpuChildrenUserTimeMS = cutime * 1000 / HZ;
            usage.localProcess.cpuChildrenSystemTimeMS = cstime * 1000 / HZ;
            usage.localProcess.cpuTotalMS = (utime + stime + cutime + cstime) * 1000 / HZ;

            /*
             * VmPeak: Peak virtual memory size. VmSize: Virtual memory size. VmLck: Locked memory size (see mlock(3)). VmHWM: Peak resident set size ("high
             * water mark"). VmRSS: Resident set size. VmData, VmStk, VmExe: Size of data, stack, and text segments. VmLib: Shared library code size. VmPTE:
             * Page table entries size (since Linux 2.6.10). Threads: Number of threads in process containing this thread. SigQ: This field contains two
             * slash-separated numbers that relate to queued signals for the real user ID of this process. The first of these is the number of currently queued
             * signals for this real user ID, and the second is the resource limit on the number of queued signals for this process (see the description of
             * RLIMIT_SIGPENDING in getrlimit(2)). SigPnd: Mask of pending signals for the thread (see pthreads(7)). (i.e., signals delivered to the thread).
             * ShdPnd: Mask of pending signals for the process (see signal(7)). (i.e., signals pending for any thread, delivered to the process as a whole). SigBlk:
             * Mask of blocked signals (see sigprocmask(2))(may be changed by the seccomp(2); also excluded from SigPnd and ShdPnd). SigIgn: Mask of ignored
             * signals (see signal(7)). SigCgt: Mask of caught signals (see signal(7)). CapInh: Capability Inheritable bit set (see capabilities(7)). CapPrm:
             * Capability Permitted bit set (see capabilities(7)). CapEff: Capability Effective bit set (see capabilities(7)). Cpus_allowed: Hexadecimal mask
             * containing one bit per processor on which this process may run (see sched_setaffinity(2)). Cpus_allowed_list: Same as previous, but in "list
             * format" (see description above). Mems_allowed: Memory nodes allowed to this process (see set_mempolicy(2)). Mems_allowed_list: Same as previous,
             * but in "list format" (see description above). Speculation_Store_Bypass: information about Speculative Store Bypass mitigation.
             */

            /* PEAK AND SNAPSHOT OF VMRSS, no information about total memory usage */
            File statusFile = new File(String.format("/proc/%d/status", pid));
            String status = DKUFileUtils.readFileToStringUTF8(statusFile);
            String[] statusLines = StringUtils.split(status, "\n");
            // Fields missing from the status file stay 0. /proc status values are in kB.
            long vmPeak = 0, vmSize = 0, vmRss = 0, vmHwm = 0, rssAnon = 0, vmData = 0;
            Pattern VmPeakP = Pattern.compile("VmPeak:[^0-9]*([0-9]*)");
            Pattern VmSizeP = Pattern.compile("VmSize:\\s+([0-9]*)");
            Pattern VmRssP = Pattern.compile("VmRSS:\\s+([0-9]*)");
            Pattern VmHwmkP = Pattern.compile("VmHWM:\\s+([0-9]*)");
            Pattern RssAnonP = Pattern.compile("RssAnon:\\s+([0-9]*)");
            Pattern VmDataP = Pattern.compile("VmData:\\s+([0-9]*)");
            for (String statusLine : statusLines) {
                Matcher m = VmPeakP.matcher(statusLine);
                if (m.find()) {
                    vmPeak = Long.parseLong(m.group(1));
                }
                m = VmSizeP.matcher(statusLine);
                if (m.find()) {
                    vmSize = Long.parseLong(m.group(1));
                }
                m = VmRssP.matcher(statusLine);
                if (m.find()) {
                    vmRss = Long.parseLong(m.group(1));
                }
                m = VmHwmkP.matcher(statusLine);
                if (m.find()) {
                    vmHwm = Long.parseLong(m.group(1));
                }
                m = RssAnonP.matcher(statusLine);
                if (m.find()) {
                    rssAnon = Long.parseLong(m.group(1));
                }
                m = VmDataP.matcher(statusLine);
                if (m.find()) {
                    vmData = Long.parseLong(m.group(1));
                }
            }

            // kB to MB, truncating: 523264 kB gives 511 MB.
            usage.localProcess.vmSizePeakMB = vmPeak / 1024L;
            usage.localProcess.vmSizeMB = vmSize / 1024L;
            usage.localProcess.vmRSSMB = vmRss / 1024L;
            usage.localProcess.vmHWMMB = vmHwm / 1024L;
            usage.localProcess.vmRSSAnonMB = rssAnon / 1024L;
            usage.localProcess.vmDataMB = vmData / 1024L;
            // This peak covers only the RSS values sampled by this monitor, unlike VmHWM, which
            // comes from the kernel.
            if (usage.localProcess.vmRSSMB > vmRSSPeakMB) {
                vmRSSPeakMB = usage.localProcess.vmRSSMB;
            }
            usage.localProcess.vmRSSPeakMB = vmRSSPeakMB;

            /* CPU USAGE (CORES) */
            long currentTotalCPU = usage.localProcess.cpuUserTimeMS + usage.localProcess.cpuSystemTimeMS;
            // The first sample only sets the baseline, so cpuCurrent stays unset until the second.
            // cpuCurrent is CPU ms per wall ms, i.e. cores, and excludes children. For example,
            // 10000 ms of CPU over 5000 ms gives 2.0.
            if (previousTotalCPUMeasurementTimestamp > 0) {
                usage.localProcess.cpuCurrent = (double) (currentTotalCPU - previousTotalCPU)
                        / (now - previousTotalCPUMeasurementTimestamp);
            }
            previousTotalCPU = currentTotalCPU;
            previousTotalCPUMeasurementTimestamp = now;

            /* TIME TOTAL AND LATEST RSS */
            if (previousMemorySumMeasurementTimestamp == 0) {
                previousMemorySumMeasurementTimestamp = now;
            }
            // The product is cut to whole MB·s after multiplying. 600 MB over 5000 ms
            // adds 3000 MB·s, and over 4999 ms it adds 2999.
            usage.localProcess.vmRSSTotalMBS = usage.localProcess.vmRSSTotalMBS
                    + (long) ((double) (vmRss / 1024L) * ((now - previousMemorySumMeasurementTimestamp) / 1000.0));
            previousMemorySumMeasurementTimestamp = now;

            if (logger.isTraceEnabled()) {
                logger.trace("Update complete for pid " + pid + ": " + JSON.json(usage.localProcess));
            }
        } catch (Exception e) {
            logger.warn("Parsing failed", e);
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.resource");
}
