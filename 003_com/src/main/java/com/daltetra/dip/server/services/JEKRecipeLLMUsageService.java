/*
 * Sends a job activity's total LLM usage to the local backend as a form post, with the usage
 * serialized as JSON.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.rpc.LocalBackendPrivilegedIntercomAPIClient;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

/**
 * Forwards recipe LLM usage to the backend; failures are only logged.
 */
public class JEKRecipeLLMUsageService implements IRecipeLLMUsageService {
    @Override
    public void report(String jobId, String activityId, LLMClient.TotalUsage usage) {
        // A new client is opened for each report and closed by try-with-resources, even when the
        // post fails.
        try (var apiClient = new LocalBackendPrivilegedIntercomAPIClient()) {
            apiClient.postFormToStringV("/dip/api/pintercom/recipe-llm-usage/report", "jobId", jobId,
                "activityId", activityId, "usage", JSON.json(usage));
        } catch (Exception e) {
            logger.error("Failed to report recipe LLM usage", e);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.recipeUsage.jek");
}
