/*
 * Runs image build tasks on a JobTaskQueue whose thread limit follows the
 * maximum-concurrent-builds setting. The limit is read once when the service is built and then
 * kept in step by a subscription to general settings changes. Submissions are logged with the
 * queue counts and passed straight through, and the queue is shut down when the bean is destroyed.
 */
package com.daltetra.dip.imagerebuild;

import com.daltetra.dip.dataflow.kernel.master.JobTaskQueue;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.dip.server.services.IPubSubService;
import com.daltetra.dip.utils.DKULogger;

import jakarta.annotation.PreDestroy;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImageBuildTaskQueueService {
    private final JobTaskQueue<FutureResponse<?>> imageBuilderTaskQueue;
    private static final DKULogger logger = DKULogger.getLogger("dku.imagebuild.orchestration.service");

    @Autowired
    public ImageBuildTaskQueueService(IPubSubService pubSubService) {
        // Delegates to the package-private constructor; only this path subscribes to settings
        // changes, so a queue passed in directly keeps its own limit.
        this(new JobTaskQueue<>(
            "imageBuildStarter-",
            ImageBuildSettings.getMaxConcurrentImageBuilds(),
            Integer.MAX_VALUE,
            false
        ));

        // The cast assumes every event on this topic is a GeneralSettingsChangedEvent. The thread
        // limit is reset only when this setting itself changed, so edits to other settings leave
        // the queue alone.
        pubSubService.subscribe("general-settings-changed", (DSSEvent evt) -> {
            GeneralSettingsChangedEvent generalSettingsChangedEvent = (GeneralSettingsChangedEvent) evt;
            int previousMaxParallelBuilds = generalSettingsChangedEvent.previousSettings.containerSettings.maximumConcurrentImageBuilds;
            int newMaxParallelBuilds = generalSettingsChangedEvent.newSettings.containerSettings.maximumConcurrentImageBuilds;

            if (previousMaxParallelBuilds != newMaxParallelBuilds) {
                imageBuilderTaskQueue.setMaxThreads(newMaxParallelBuilds);
            }
        });
    }

    /**
     * Uses the given task queue to run image build tasks.
     */
    ImageBuildTaskQueueService(JobTaskQueue<FutureResponse<?>> imageBuilderTaskQueue) {
        this.imageBuilderTaskQueue = imageBuilderTaskQueue;
    }

    public FutureTask<FutureResponse<?>> submit(Callable<FutureResponse<?>> task) {
        // The counts are a snapshot taken before the submit and may change as other threads run.
        logger.debugV(
            "Submitting image build task. Queue status before: running:%s queued:%s",
            imageBuilderTaskQueue.getRunningTasksCount(),
            imageBuilderTaskQueue.getQueuedTasksCount()
        );

        return imageBuilderTaskQueue.submit(task);
    }

    @PreDestroy
    public void shutdown() {
        imageBuilderTaskQueue.shutdown();
    }
}
