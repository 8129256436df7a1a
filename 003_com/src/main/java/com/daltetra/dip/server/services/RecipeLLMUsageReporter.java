/*
 * Sums LLM usage for one recipe activity and reports the total once, when closed. It fits
 * try-with-resources: add usage records while the activity runs, and close then sends the job id,
 * activity id and total to the usage service.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.llm.online.LLMClient;

import javax.annotation.Nullable;

public final class RecipeLLMUsageReporter implements AutoCloseable {

    private final String jobId;
    private final String activityId;
    private final IRecipeLLMUsageService usageService;
    private final LLMClient.TotalUsage totalUsage = new LLMClient.TotalUsage();
    private boolean reported;

    RecipeLLMUsageReporter(String jobId, String activityId, IRecipeLLMUsageService usageService) {
        this.jobId = jobId;
        this.activityId = activityId;
        this.usageService = usageService;
    }

    /**
     * Reads the ids from JobContext.getCurrentJobContext(), so it must be called while a job
     * context is current.
     */
    public static RecipeLLMUsageReporter forCurrentActivity(IRecipeLLMUsageService usageService) {
        JobContext jobContext = JobContext.getCurrentJobContext();
        return new RecipeLLMUsageReporter(jobContext.jobId, jobContext.activity, usageService);
    }

    public void add(@Nullable LLMClient.TotalUsage usage) {
        totalUsage.aggregate(usage);
    }

    @Override
    public void close() {
        // The reported flag makes close idempotent: a second close sends nothing, and a total is
        // reported even if nothing was added.
        if (reported) return;
        reported = true;
        usageService.report(jobId, activityId, totalUsage);
    }
}
