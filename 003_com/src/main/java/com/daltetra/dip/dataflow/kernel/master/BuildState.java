/*
 * Tracks which dataset partitions registered jobs are set to build, so that a job touching a
 * partition another registration already holds can be detected, and dataset build status can be
 * reported. testAndSetIncompatibilities adds one entry per activity target when none of the job's
 * targets is already held. onActivityStarted marks entries running, onActivityDone removes them,
 * and removeJob drops all of a job's entries. The entry list is shared state, guarded by the
 * instance monitor that the synchronized methods, both gauges and the locked part of dump take.
 * The gauges, registered at construction, report how many entries are running and how many are
 * not.
 */
package com.daltetra.dip.dataflow.kernel.master;

import com.codahale.metrics.Gauge;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.dataflow.JobState;
import com.daltetra.dip.dataflow.jobrunner.SerializedJob;
import com.daltetra.dip.dataflow.jobrunner.SerializedJobActivity;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Service;

@Service
public class BuildState {
    /**
     * One registered target of one job: the dataset partition, the job that holds it, and whether
     * an activity writing it has started.
     */
    public static class BeingBuilt {
        public String datasetProjectKey;
        public String datasetName;
        public String partition;

        public String jobProjectKey;
        public String jobId;

        /**
         * Set only by onActivityStarted; false means the target is still queued.
         */
        boolean running;
    }

    /**
     * Entries are found by linear scan and the first match wins; every access takes the instance
     * lock.
     */
    List<BeingBuilt> beingBuilt = new ArrayList<BuildState.BeingBuilt>();

    public BuildState() {
        // Gauge reads lock the same monitor as the mutating methods, so a metric read waits for
        // any update in progress.
        DSSMetrics.registry().register("dku.jobs.activities.possiblyRunning", new Gauge<Long>() {
            @Override
            public Long getValue() {
                synchronized(BuildState.this) {
                    long ret = 0;
                    for(BeingBuilt bb : beingBuilt) {
                        if(bb.running) {
                            ret++;
                        }
                    }
                    return ret;
                }
            }
        });
        DSSMetrics.registry().register("dku.jobs.activities.queued", new Gauge<Long>() {
            @Override
            public Long getValue() {
                synchronized(BuildState.this) {
                    long ret = 0;
                    for(BeingBuilt bb : beingBuilt) {
                        if(!bb.running) {
                            ret++;
                        }
                    }
                    return ret;
                }
            }
        });
    }

    /**
     * Collects registered entries from any job, the caller's own included, that match any target
     * of any activity. Callers must already hold the lock.
     */
    private Set<BeingBuilt> getIncompatible(SerializedJob sj) {
        Set<BeingBuilt> ret = new HashSet<BeingBuilt>();
        for(SerializedJobActivity sja : sj.allActivities.values()) {
            for(SerializedJobActivity.Target tgt : sja.targets) {
                BeingBuilt bb = find(tgt.projectKey, tgt.datasetName, tgt.partitionId);
                if(bb != null) {
                    ret.add(bb);
                }
            }
        }
        return ret;
    }

    /**
     * Registers nothing; returns null rather than an empty set when there is no conflict.
     */
    public synchronized Set<BeingBuilt> testIncompatibilities(SerializedJob sj) {
        Set<BeingBuilt> ret = getIncompatible(sj);
        if(ret.size() > 0) {
            return ret;
        } else {
            return null;
        }
    }

    /** Returns null if the datasets were registered as being built, or the list of incompatible datasets */
    public synchronized Set<BeingBuilt> testAndSetIncompatibilities(String jobProjectKey, String jobId, SerializedJob sj) {
        // The check and the registration run under one lock, so two jobs can never both pass the
        // check for the same partition.
        Set<BeingBuilt> ret = getIncompatible(sj);
        if(ret.size() > 0) {
            return ret;
        }

        /* Register that the target of the job are now being built */
        for(SerializedJobActivity sja : sj.allActivities.values()) {
            for(SerializedJobActivity.Target tgt : sja.targets) {
                // Each target gets its own entry, which starts out not running.
                BeingBuilt bb = new BeingBuilt();
                bb.jobProjectKey = jobProjectKey;
                bb.jobId = jobId;
                bb.datasetProjectKey = tgt.projectKey;
                bb.datasetName = tgt.datasetName;
                bb.partition = tgt.partitionId;
                beingBuilt.add(bb);
            }
        }
        return null;
    }

    /**
     * Returns the first entry for the partition, whichever job registered it.
     */
    private BeingBuilt find(String datasetProjectKey, String datasetName, String partitionId) {
        for(BeingBuilt bb : beingBuilt) {
            if(bb.datasetProjectKey.equals(datasetProjectKey) && bb.datasetName.equals(datasetName) && bb.partition.equals(partitionId)) {
                return bb;
            }
        }
        return null;
    }

    /**
     * Like the partition lookup, but the entry must also belong to the given job, so one job's
     * events never touch another job's entries.
     */
    private BeingBuilt find(String jobProjectKey, String jobId, String datasetProjectKey, String datasetName, String partitionId) {
        for(BeingBuilt bb : beingBuilt) {
            if(bb.jobProjectKey.equals(jobProjectKey) &&
                    bb.jobId.equals(jobId) &&
                    bb.datasetProjectKey.equals(datasetProjectKey)
                    && bb.datasetName.equals(datasetName) && bb.partition.equals(partitionId)) {
                return bb;
            }
        }
        return null;
    }

    /**
     * Equality and hash use both fields and accept nulls, so entries of the same job fold into one
     * element of a set.
     */
    static class JobRef {
        String projectKey;
        String jobId;

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((jobId == null) ? 0 : jobId.hashCode());
            result = prime * result + ((projectKey == null) ? 0 : projectKey.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            JobRef other = (JobRef) obj;
            if (jobId == null) {
                if (other.jobId != null)
                    return false;
            } else if (!jobId.equals(other.jobId))
                return false;
            if (projectKey == null) {
                if (other.projectKey != null)
                    return false;
            } else if (!projectKey.equals(other.projectKey))
                return false;
            return true;
        }

        JobRef(String projectKey, String jobId) {
            this.projectKey = projectKey;
            this.jobId = jobId;
        }
    }

    public static class DatasetBuildState {
        /* Jobs currently building the dataset */
        public Set<JobRef> beingBuilt = new HashSet<>();

        /* Jobs that will build the dataset later on, but did not (yet) start */
        public Set<JobRef> aboutToBeBuilt = new HashSet<>();
    }


    /**
     * Sorts the jobs that hold any partition of the dataset into running and queued, and returns
     * null when no job holds one.
     */
    public synchronized DatasetBuildState getDatasetBuildState(String datasetProjectKey, String datasetName) {
        DatasetBuildState ret = new DatasetBuildState();
        for(BeingBuilt bb : beingBuilt) {
            if(bb.datasetProjectKey.equals(datasetProjectKey) && bb.datasetName.equals(datasetName)) {
                JobRef jr = new JobRef(bb.jobProjectKey, bb.jobId);
                if(bb.running) {
                    ret.beingBuilt.add(jr);
                } else {
                    ret.aboutToBeBuilt.add(jr);
                }
            }
        }

        // A job with partition p1 running and p2 queued lands in both sets; this step leaves it
        // only in beingBuilt.
        for(JobRef jr : ret.beingBuilt) {
            ret.aboutToBeBuilt.remove(jr);
        }
        if (ret.beingBuilt.size() == 0 && ret.aboutToBeBuilt.size() == 0)
            return null;
        else
            return ret;
    }

    /**
     * Marks every target of the activity running, but stops at the first target with no entry and
     * logs an error, so later targets stay unmarked.
     */
    public synchronized void onActivityStarted(String jobProjectKey, String jobId, SerializedJobActivity activity) {
        for(SerializedJobActivity.Target tgt : activity.targets) {
            BeingBuilt bb = find(jobProjectKey, jobId, tgt.projectKey, tgt.datasetName, tgt.partitionId);
            if(bb == null) {
                logger.errorV("Could not find dataset being built: %s.%s (%s)", tgt.projectKey, tgt.datasetName, tgt.partitionId);
                return;
            }
            bb.running = true;
        }
    }

    /**
     * Removes each target's entry, even if it never started, after a warning. A target with no
     * entry ends the loop, so the entries of later targets remain.
     */
    public synchronized void onActivityDone(String jobProjectKey, String jobId, SerializedJobActivity activity) {
        for(SerializedJobActivity.Target tgt : activity.targets) {
            BeingBuilt bb = find(jobProjectKey, jobId, tgt.projectKey, tgt.datasetName, tgt.partitionId);
            if(bb == null) {
                logger.errorV("Could not find dataset being built: %s.%s (%s)", tgt.projectKey, tgt.datasetName, tgt.partitionId);
                return;
            }
            if(!bb.running) {
                logger.warnV("Activity done before start ?: %s.%s (%s)", tgt.projectKey, tgt.datasetName, tgt.partitionId);
            }
            beingBuilt.remove(bb);
        }
    }

    /**
     * Drops every entry of the job, whether running or queued.
     */
    public synchronized void removeJob(String jobProjectKey, String jobId) {
        beingBuilt.removeIf(bb -> {
            return bb.jobProjectKey.equals(jobProjectKey) && bb.jobId.equals(jobId);
        });
    }

    /**
     * The pending-job count and free kernel count are fetched before the lock is taken. Projects
     * are counted by the job's project key, and datasets by project and name, so partitions of one
     * dataset count once.
     */
    public void dump() {
        BuildService buildService = SpringUtils.getBean(BuildService.class);
        final long pendingJobs = buildService.getJobWithStateCount(JobState.PENDING);
        JobKernelsManager jekManager = SpringUtils.getBean(JobKernelsManager.class);
        int freeJeks = jekManager.getFreeKernelCount();

        int totalActivities = 0;
        int runningActivities = 0;
        int queuedActivities = 0;
        Set<String> projects = new HashSet<String>();
        Set<String> jobs = new HashSet<String>();
        Set<String> datasets = new HashSet<String>();
        synchronized(this) {
            for(BeingBuilt bb : beingBuilt) {
                projects.add(bb.jobProjectKey);
                jobs.add(bb.jobProjectKey + "_" + bb.jobId);
                datasets.add(bb.datasetProjectKey + "_" + bb.datasetName);
                totalActivities++;
                if(bb.running) {
                    runningActivities++;
                } else {
                    queuedActivities++;
                }
            }
            dumpLogger.infoV("Build state: runningJobs=%d pendingJobs=%d totalActivities=%d runningActivities=%d queuedActivities=%d forTotalProjects=%d forTotalComputables=%d freeJeks=%d",
                    jobs.size(), pendingJobs, totalActivities, runningActivities, queuedActivities,
                    projects.size(), datasets.size(), freeJeks);
            // The trace listing runs inside the same lock, so it shows the same entries that were
            // just counted.
            if(dumpLogger.isTraceEnabled()) {
                dumpLogger.trace("Being built");
                for(BeingBuilt bb : beingBuilt) {
                    dumpLogger.trace(() -> "  " + JSON.log(bb));
                }
                dumpLogger.trace("---------");
            }
        }
    }

    /**
     * Logger used by the activity callbacks for entries that cannot be found, and for activities
     * done before they started.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.jobs.state");
    private static final DKULogger dumpLogger = DKULogger.getLogger("dku.jobs.state.dump");
}
