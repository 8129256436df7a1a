/*
 * Runs PDF exports of Coask conversation summaries as background futures on top of the shared
 * graphics export pipeline. export records which summary id is active for a project and
 * conversation, then hands off to the base class, which calls newFutureThread to check the project
 * key, permissions and feature flag and build the enriched export. The future thread builds the
 * PDF into the raw directory and moves it to the final directory. It then reports success or
 * failure to the summary completion service, and in every case cleans temporary files and clears
 * the active summary entry. The activeSummaries map is the state shared between callers of export
 * and running export threads.
 */
package com.daltetra.dip.server.cobuild.runtime;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.docgen.helpers.UrlUtil;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.graphicsexport.BaseExportService;
import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.daltetra.dip.graphicsexport.model.ExportResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.CoaskConversationSummaryKey;
import com.daltetra.dip.server.cobuild.CoaskPermissionsService;
import com.daltetra.dip.server.cobuild.CobuildConversationScope;
import com.daltetra.dip.server.notifications.HrefContext;
import com.daltetra.dip.server.services.InternalAPIKeysService;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CoaskConversationExportService extends BaseExportService<CoaskConversationExport, ExportFormat, CoaskConversationEnrichedExport> {
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.runtime.pdf-export");

    @Autowired
    private CoaskConversationPdfDocumentBuilder documentBuilder;

    @Autowired
    private CoaskConversationSummaryCompletionService summaryCompletionService;

    @Autowired
    private CoaskPermissionsService coaskPermissionsService;

    /**
     * One summary id per project and conversation pair; registering again for the same pair
     * overwrites the earlier id. A concurrent map is used because entries are added by callers of
     * export and removed from export threads.
     */
    private final Map<CoaskConversationSummaryKey, String> activeSummaries = new ConcurrentHashMap<>();

    @Override
    public FutureResponse<ExportResult> export(AuthCtx authCtx, CoaskConversationExport export) throws Exception {
        try {
            // Registered before super.export so the id is already visible while checks run and the
            // future starts; if anything throws, the catch removes it again so no stale entry is
            // left.
            registerActiveSummary(export.projectKey, export.conversationId, export.summaryId);
            return super.export(authCtx, export);
        } catch (Exception e) {
            clearActiveSummary(export.projectKey, export.conversationId, export.summaryId);
            throw e;
        }
    }

    /**
     * Returns null when no export is registered for the pair.
     */
    String getActiveSummaryId(String projectKey, String conversationId) {
        return activeSummaries.get(new CoaskConversationSummaryKey(projectKey, conversationId));
    }

    void registerActiveSummary(String projectKey, String conversationId, String summaryId) {
        activeSummaries.put(new CoaskConversationSummaryKey(projectKey, conversationId), summaryId);
    }

    /**
     * The two-argument remove deletes only if the stored id still equals summaryId. Example:
     * register A, then B for the same conversation (B overwrites A); when A finishes, remove(key,
     * A) leaves B in place.
     */
    void clearActiveSummary(String projectKey, String conversationId, String summaryId) {
        activeSummaries.remove(new CoaskConversationSummaryKey(projectKey, conversationId), summaryId);
    }

    @Override
    protected ExportFutureThread newFutureThread(AuthCtx user, CoaskConversationExport export) throws IOException, DKUSecurityException {
        CoaskConversationEnrichedExport enrichedExport = checkAndEnrichCoaskExport(user, export);
        return new CoaskConversationExportFutureThread(user, enrichedExport);
    }

    private CoaskConversationEnrichedExport checkAndEnrichCoaskExport(AuthCtx user, CoaskConversationExport export)
            throws IOException, DKUSecurityException {
        if (!CobuildConversationScope.isCoaskProjectKey(export.projectKey)) {
            throw new IllegalArgumentException("Cobuild Insights export requires the Cobuild Insights project key");
        }
        GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        // Permission is checked before the feature flag, so a user without Coask access gets the
        // security exception even when exports are disabled.
        coaskPermissionsService.checkCanUseCoask(user, generalSettings);
        if (!generalSettings.graphicsExportsEnabled) {
            throw new IllegalStateException("Graphics export feature is not enabled");
        }
        String rootUrl = UrlUtil.getDSSInternalRootUrl(generalSettings);
        // Only a single trailing slash is removed before the root is wrapped in the HrefContext.
        if (rootUrl.endsWith("/")) {
            rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
        }
        // Calls the override below, passing the base class's browser sandboxing setting.
        return checkAndEnrichExport(export, new HrefContext(rootUrl), isChromeSandboxingEnabled());
    }

    @Override
    protected CoaskConversationEnrichedExport checkAndEnrichExport(
            CoaskConversationExport export,
            HrefContext hrefContext,
            boolean browserSandBoxing) {
        // isBlank also rejects null and whitespace-only ids; any file type other than PDF is
        // refused.
        if (StringUtils.isBlank(export.conversationId) || StringUtils.isBlank(export.summaryId) || export.format.fileType != ExportFormat.FileType.PDF) {
            throw new IllegalArgumentException("A Coask PDF export requires a conversation, a summary and PDF format");
        }
        return new CoaskConversationEnrichedExport(export, browserSandBoxing);
    }

    @Override
    protected ExportFormat newExportFormat() {
        return new ExportFormat();
    }

    private final class CoaskConversationExportFutureThread extends ExportFutureThread {
        private final CoaskConversationEnrichedExport export;

        private CoaskConversationExportFutureThread(AuthCtx user, CoaskConversationEnrichedExport export) {
            super(user, export);
            this.export = export;
        }

        @Override
        public ExportResult compute() throws Exception {
            try {
                ExportResult result = super.compute();
                // Completion is reported only after super.compute returned a file; if complete
                // itself throws, the catch below also calls fail for the same summary.
                summaryCompletionService.complete(owner, export, result.exportFile);
                return result;
            } catch (Exception e) {
                logger.warn("Unable to generate Coask conversation summary conversationId=" + export.conversationId, e);
                summaryCompletionService.fail(owner, export.projectKey, export.conversationId, export.summaryId, e);
                throw e;
            } finally {
                // A cleaning failure is only logged, so it cannot replace the result or the
                // original exception, and clearActiveSummary still runs afterwards.
                try {
                    clean(export.projectKey, export.exportId);
                } catch (IOException e) {
                    logger.warn("Unable to clean temporary Coask PDF export exportId=" + export.exportId, e);
                }
                clearActiveSummary(export.projectKey, export.conversationId, export.summaryId);
            }
        }

        @Override
        protected String getTitle() {
            return "Generate Coask conversation summary";
        }

        @Override
        protected int getExportTargetCount() {
            return -1;
        }

        @Override
        protected void executeScript(InternalAPIKeysService.APIKey key, File rawExportDirectory, FutureProgressState progressState) throws IOException, InterruptedException {
            // The builder may throw any checked exception; IOException, InterruptedException and
            // runtime exceptions pass through unchanged, and any other exception is wrapped in an
            // IOException to fit this signature.
            try {
                documentBuilder.buildPdf(key, owner, export, rawExportDirectory);
            } catch (IOException | InterruptedException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        }

        @Override
        protected File postProcessGeneratedFiles(
                File rawExportDirectory,
                File postProcessDirectory,
                File finalExportDirectory) throws IOException {
            // Relies on the builder having written conversation.pdf into the raw directory; if it
            // is absent, Files.move throws an IOException, which compute reports as a failure.
            File source = new File(rawExportDirectory, "conversation.pdf");
            File target = new File(finalExportDirectory, "coask-conversation-summary.pdf");
            // REPLACE_EXISTING lets the move overwrite a file already in the final directory
            // instead of failing.
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return target;
        }

        @Override
        protected FuturePayload buildExportFuturePayload() {
            FuturePayload payload = new FuturePayload();
            payload.action = "export_coask_summary";
            // super.export is the base thread's export field; the payload has a single target, the
            // project key with type PDF.
            payload.targets.add(new FuturePayload.FuturePayloadTarget(super.export.projectKey, "PDF"));
            payload.displayName = "Generate Cobuild Insights summary";
            return payload;
        }
    }
}
