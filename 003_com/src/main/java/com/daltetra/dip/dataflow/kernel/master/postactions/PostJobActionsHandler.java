/*
 * Spring service that runs a finished job's cleanup actions off the caller's thread. onEndOfJob
 * enqueues a JobCleanuper on the async task service and returns at once. The cleanuper builds each
 * of six actions fresh from the project key and job id and runs them in a fixed order.
 */
package com.daltetra.dip.dataflow.kernel.master.postactions;

import com.daltetra.dip.server.services.AsyncTasksService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Driver for post-job actions.
 */
@Service
public class PostJobActionsHandler {

    @Autowired
    private AsyncTasksService asyncTasksService;

    public void onEndOfJob(String projectKey, String jobId) {
        // Do not wait for the actual completion
        asyncTasksService.enqueue("post-job-actions", "Post job actions projectKey=" + projectKey + " jobId= " + jobId, new JobCleanuper(projectKey, jobId));
    }


    /**
     * Runnable handed to the async queue. It holds only the two identifiers, so each action
     * reloads any state it needs.
     */
    public static class JobCleanuper implements Runnable {
        private final String projectKey;
        private final String jobId;


        JobCleanuper(String projectKey, String jobId) {
            this.projectKey = projectKey;
            this.jobId = jobId;
        }


        @Override
        public void run() {
            // The actions run strictly in this order, and the first one that throws skips all
            // later ones. The checked exception is wrapped in a RuntimeException because
            // Runnable.run cannot declare it.
            try {
                new CleanupH2Databases(projectKey, jobId).run();
                new ReduceJobLogs(projectKey, jobId).run();
                new ReduceActivityProcessOutputLogs(projectKey, jobId).run();
                new RemoveDanglingPods(projectKey, jobId).run();
                new CompressLocalconfig(projectKey, jobId).run();
                new RemoveIntermediatePartitionedModelVersions(projectKey, jobId).run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

}
