/*
 * Provides admin endpoints that inspect and change the offload state of saved model versions. They
 * report state and cron eligibility, and they offload, restore or revert a single version; one
 * more endpoint reverts every referenced version in a project. The per-version handlers first
 * check the modelOffload feature flag, then open a read transaction, run the admin check, and call
 * OffloadService or OffloadCandidateFinder. They identify the version with a FullModelId built
 * from projectKey, savedModelId and versionId. The project-wide revert walks the references listed
 * by OffloadLocalReferenceAccessor, model by model and then version by version, and gathers one
 * result per version.
 */
package com.daltetra.dip.server.controllers.admin;

import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.offload.OffloadCandidateFinder;
import com.daltetra.dip.offload.OffloadService;
import com.daltetra.dip.offload.OffloadStatuses;
import com.daltetra.dip.offload.storage.OffloadLocalReferenceAccessor;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ModelOffloadController extends DIPInternalControllerBase {
    @Autowired private UIAuthService authService;
    @Autowired private TransactionService transactionService;
    @Autowired private OffloadCandidateFinder offloadCandidateFinder;
    @Autowired private OffloadService offloadService;
    /**
     * Used only by revertSavedModelProject, to enumerate the referenced models and their versions.
     */
    @Autowired private OffloadLocalReferenceAccessor offloadLocalReferenceAccessor;

    /**
     * The mapping sets no HTTP method for this query, whereas the offload, restore and revert
     * endpoints below accept only POST.
     */
    @AuditedCall({"msgType", "admin-get-saved-model-offload-state", "projectKey", "${projectKey}", "savedModelId", "${savedModelId}", "versionId", "${versionId}"})
    @RequestMapping("/api/admin/model-offload/get-saved-model-version-state")
    public @ResponseBody
    OffloadStatuses.OffloadState getSavedModelVersionState(
            HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String savedModelId,
            @RequestParam String versionId) throws Exception {
        // The flag is checked before the transaction and before the admin check. When it is off,
        // every caller gets a NotFoundException whatever their role.
        failIfModelOffloadFeatureFlagDisabled();
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            // The three request parameters together name one version: projectKey "P", savedModelId
            // "m1" and versionId "v3" give the FullModelId for version v3 of model m1 in project
            // P.
            return offloadService.getState(new FullModelId(projectKey, savedModelId, versionId));
        }
    }

    /**
     * Reports whether this version qualifies for offloading by the scheduled job, as computed by
     * OffloadCandidateFinder, without changing anything.
     */
    @AuditedCall({"msgType", "admin-get-saved-model-offload-cron-eligibility", "projectKey", "${projectKey}", "savedModelId", "${savedModelId}", "versionId", "${versionId}"})
    @RequestMapping("/api/admin/model-offload/get-saved-model-version-cron-eligibility")
    public @ResponseBody
    OffloadCandidateFinder.CronEligibility getSavedModelVersionCronEligibility(
            HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String savedModelId,
            @RequestParam String versionId) throws Exception {
        failIfModelOffloadFeatureFlagDisabled();
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            return offloadCandidateFinder.inspectCronEligibility(new FullModelId(projectKey, savedModelId, versionId));
        }
    }

    @AuditedCall({"msgType", "admin-offload-saved-model-version", "projectKey", "${projectKey}", "savedModelId", "${savedModelId}", "versionId", "${versionId}"})
    @RequestMapping(value = "/api/admin/model-offload/offload-saved-model-version", method = RequestMethod.POST)
    public @ResponseBody
    OffloadStatuses.OffloadResult offloadSavedModelVersion(
            HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String savedModelId,
            @RequestParam String versionId) throws Exception {
        failIfModelOffloadFeatureFlagDisabled();
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            // The offload is requested while the read transaction is still open, and its
            // OffloadResult is returned as the response body.
            return offloadService.offload(new FullModelId(projectKey, savedModelId, versionId));
        }
    }

    @AuditedCall({"msgType", "admin-restore-saved-model-version", "projectKey", "${projectKey}", "savedModelId", "${savedModelId}", "versionId", "${versionId}"})
    @RequestMapping(value = "/api/admin/model-offload/restore-saved-model-version", method = RequestMethod.POST)
    public @ResponseBody
    OffloadStatuses.RestorationResult restoreSavedModelVersion(
            HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String savedModelId,
            @RequestParam String versionId) throws Exception {
        failIfModelOffloadFeatureFlagDisabled();
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            // Same flag, transaction and admin-check sequence as offload, but it returns a
            // RestorationResult.
            return offloadService.restore(new FullModelId(projectKey, savedModelId, versionId));
        }
    }

    @AuditedCall({"msgType", "admin-revert-saved-model-version", "projectKey", "${projectKey}", "savedModelId", "${savedModelId}", "versionId", "${versionId}"})
    @RequestMapping(value = "/api/admin/model-offload/revert-saved-model-version", method = RequestMethod.POST)
    public @ResponseBody
    OffloadStatuses.RevertResult revertSavedModelVersion(
            HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String savedModelId,
            @RequestParam String versionId) throws Exception {
        failIfModelOffloadFeatureFlagDisabled();
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            // Single-version revert. The project-wide handler below calls the same
            // OffloadService.revert once for each referenced version.
            return offloadService.revert(new FullModelId(projectKey, savedModelId, versionId));
        }
    }

    /**
     * A disabled feature is reported as NotFoundException, so callers see the endpoints as absent
     * rather than as forbidden.
     */
    private static void failIfModelOffloadFeatureFlagDisabled() throws NotFoundException {
        if (!FeatureFlags.isEnabled("modelOffload")) {
            throw new NotFoundException("Model offload not enabled on this instance.");
        }
    }

    @AuditedCall({"msgType", "admin-revert-saved-model-project", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/admin/model-offload/revert-saved-model-project", method = RequestMethod.POST)
    public @ResponseBody
    List<OffloadStatuses.RevertResult> revertSavedModelProject(
            HttpServletRequest req,
            @RequestParam String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            // Results are kept in traversal order, one per reverted version. The list stays empty
            // when the project has no referenced models.
            List<OffloadStatuses.RevertResult> results = new ArrayList<>();
            // For two referenced models that have three versions and one version, there are four
            // revert calls and four results. If any revert throws, the loop stops and no list is
            // returned.
            for (String modelId : this.offloadLocalReferenceAccessor.listReferencedModelsByProject(projectKey)) {
                for (FullModelId fmi : this.offloadLocalReferenceAccessor.listReferencedFmisByModel(projectKey, modelId)) {
                    results.add(this.offloadService.revert(fmi));
                }
            }
            return results;
        }
    }
}
