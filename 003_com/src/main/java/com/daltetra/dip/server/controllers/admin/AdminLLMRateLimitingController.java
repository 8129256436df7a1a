/*
 * Returns, to admins only, the baseline LLM rate-limiting provider settings together with the
 * models that can be rate-limited, grouped by provider id. The endpoint authenticates inside a
 * short read transaction. It then lists the caller's available connection LLMs once per usage
 * purpose and tags each model with a rate-limiting purpose. The class does not extend
 * DIPInternalControllerBase, so it calls that class's callFailed and DatasetWritingService's
 * writeJSON statically.
 */
package com.daltetra.dip.server.controllers.admin;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.streaming.DatasetWritingService;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.online.LLMRateLimitingRunnerService;
import com.daltetra.dip.llm.online.LLMRateLimitingSettingsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * LLM rate-limiting controller (authenticated)
 */
@Controller
public class AdminLLMRateLimitingController {

    @Autowired
    private UIAuthService authService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private ConnectionsService connectionsService;
    @Autowired
    private LLMRateLimitingSettingsService settingsService;

    /**
     * One entry per model name within a provider. The id holds the model's audit name.
     */
    public static class ModelRateLimitInfo {
        public String id;
        public LLMRateLimitingRunnerService.RateLimitingPurpose purpose;

        public ModelRateLimitInfo(String id, LLMRateLimitingRunnerService.RateLimitingPurpose purpose) {
            this.id = id;
            this.purpose = purpose;
        }
    }

    /**
     * baselineSettings is keyed as getBaselineSettings returns it. models is keyed by supported
     * provider id, and each list is sorted by model id.
     */
    public static class RateLimitDefaultResponse {
        public Map<String, GeneralSettingsDAO.RateLimitingProviderSettings> baselineSettings;
        public Map<String, List<ModelRateLimitInfo>> models;
    }

    @AuditNotNeeded
    @RequestMapping("/api/admin/llm-rate-limit-defaults")
    public void getRateLimitingDefaults(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            // The admin check runs first. getMandatoryUser then supplies the AuthCtx used to list
            // connection LLMs. Any failure goes to callFailed and nothing is written.
            authService.failIfNotAdmin(req);
            authCtx = authService.getMandatoryUser(req);
        } catch (Exception e) {
            DIPInternalControllerBase.callFailed(e, req, resp);
            return;
        }
        RateLimitDefaultResponse response = new RateLimitDefaultResponse();
        response.baselineSettings = settingsService.getBaselineSettings();
        response.models = listModelsByProvider(authCtx);
        DatasetWritingService.writeJSON(resp, response);
    }

    private Map<String, List<ModelRateLimitInfo>> listModelsByProvider(AuthCtx authCtx) throws IOException {
        Map<String, Map<String, ModelRateLimitInfo>> modelsByProviderIds = new HashMap<>();
        // Generic completion models are listed with a null usage purpose, and text and image
        // embeddings both map to EMBEDDING_EXTRACTION. Order matters because a model name seen
        // again under the same provider replaces its earlier entry, so the later purpose wins. For
        // example, a model listed for both completion and text embedding ends up as
        // EMBEDDING_EXTRACTION.
        addModelsByProvider(authCtx, modelsByProviderIds, null, LLMRateLimitingRunnerService.RateLimitingPurpose.GENERIC_COMPLETION);
        addModelsByProvider(authCtx, modelsByProviderIds, AbstractLLMConnection.LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION, LLMRateLimitingRunnerService.RateLimitingPurpose.EMBEDDING_EXTRACTION);
        addModelsByProvider(authCtx, modelsByProviderIds, AbstractLLMConnection.LLMUsagePurpose.IMAGE_EMBEDDING_EXTRACTION, LLMRateLimitingRunnerService.RateLimitingPurpose.EMBEDDING_EXTRACTION);
        addModelsByProvider(authCtx, modelsByProviderIds, AbstractLLMConnection.LLMUsagePurpose.RERANKING, LLMRateLimitingRunnerService.RateLimitingPurpose.RERANKING);
        addModelsByProvider(authCtx, modelsByProviderIds, AbstractLLMConnection.LLMUsagePurpose.IMAGE_GENERATION, LLMRateLimitingRunnerService.RateLimitingPurpose.IMAGE_GENERATION);

        Map<String, List<ModelRateLimitInfo>> response = new HashMap<>();
        for (var entry : modelsByProviderIds.entrySet()) {
            List<ModelRateLimitInfo> providerModels = new ArrayList<>(entry.getValue().values());
            // The sort uses String.compareTo, which is case-sensitive. Ids B and a sort as B then
            // a, because uppercase letters come before lowercase ones.
            providerModels.sort((a, b) -> (a.id).compareTo(b.id));
            response.put(entry.getKey(), providerModels);
        }
        return response;
    }

    /**
     * Adds each listed LLM under its supported provider id and creates the provider's inner map
     * the first time that id appears. LLMs for which getSupportedProviderId returns null are left
     * out.
     */
    private void addModelsByProvider(AuthCtx authCtx, Map<String, Map<String, ModelRateLimitInfo>> modelsByProviderIds, AbstractLLMConnection.LLMUsagePurpose usagePurpose,
                                     LLMRateLimitingRunnerService.RateLimitingPurpose rateLimitingPurpose) throws IOException {
        for (EnrichedLLMStructuredRef llmRef : connectionsService.listAvailableConnectionLLMs(authCtx, usagePurpose)) {
            String providerId = settingsService.getSupportedProviderId(llmRef);
            if (providerId != null) {
                modelsByProviderIds.putIfAbsent(providerId, new HashMap<>());
                // The inner map key is the model name, so duplicates collapse to one entry holding
                // the purpose of the latest call.
                modelsByProviderIds.get(providerId).put(llmRef.getModelNameForAudit(), new ModelRateLimitInfo(llmRef.getModelNameForAudit(), rateLimitingPurpose));
            }
        }
    }
}
