/*
 * Spring service that schedules cleanup for a finished webapp run. onEndOfRun enqueues a
 * WebAppRunCleanuper on the async task service under the post-webapprun-actions key and returns
 * without waiting. The cleanuper reduces the run logs first and then compresses the library
 * folders.
 */
package com.daltetra.dip.dataflow.kernel.master.postactions;

import com.daltetra.dip.server.services.AsyncTasksService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Driver for post-webapprun actions.
 */
@Service
public class PostWebAppRunActionsHandler {

    @Autowired
    private AsyncTasksService asyncTasksService;

    public void onEndOfRun(String projectKey, String webAppId, String runId) {
        // Do not wait for the actual completion
        asyncTasksService.enqueue("post-webapprun-actions", "Post webapp run actions projectKey=" + projectKey + " webAppId= " + webAppId + " runId=" + runId, new WebAppRunCleanuper(projectKey, webAppId, runId));
    }


    public static class WebAppRunCleanuper implements Runnable {
        private final String projectKey;
        private final String webAppId;
        private final String runId;


        WebAppRunCleanuper(String projectKey, String webAppId, String runId) {
            this.projectKey = projectKey;
            this.webAppId = webAppId;
            this.runId = runId;
        }


        @Override
        public void run() {
            // If log reduction throws, library compression never runs. The checked exception is
            // rethrown wrapped because Runnable.run cannot declare it.
            try {
                new ReduceWebAppRunLogs(projectKey, webAppId, runId).run();
                new CompressWebAppLibraries(projectKey, webAppId, runId).run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

}
