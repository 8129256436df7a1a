/*
 * Exports one conversation chart as a PNG download, and also renders many charts as files for a
 * consumer supplied by the caller. Both paths go through captureCoaskCharts. It stores the chosen
 * chart payloads under a short-lived random ticket in pendingChartExports, and runs the export
 * script against an internal page URL carrying that ticket. It removes the ticket when the script
 * ends. While the ticket lives, getChartExportPage returns its payloads to the ticket's own user.
 * Written files are accepted only if they are non-empty and within MAX_RENDERED_CHART_BYTES, and
 * the PNG is preferred over the JPEG.
 */
package com.daltetra.dip.server.cobuild.runtime;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.analysis.docgen.helpers.UrlUtil;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.graphicsexport.BaseExportService;
import com.daltetra.dip.graphicsexport.execution.GraphicsExportUtils;
import com.daltetra.dip.graphicsexport.model.EnrichedExport;
import com.daltetra.dip.graphicsexport.model.ExportFormat;
import com.daltetra.dip.graphicsexport.model.ExportResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.CoaskPermissionsService;
import com.daltetra.dip.server.cobuild.CobuildConversationRecord;
import com.daltetra.dip.server.cobuild.CobuildConversationScope;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.CobuildPermissionsService;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.notifications.HrefContext;
import com.daltetra.dip.server.services.InternalAPIKeysService;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CoaskConversationChartExportService
        extends BaseExportService<CoaskConversationChartExport, ExportFormat, CoaskConversationChartEnrichedExport> {

    /**
     * Upper size bound for a rendered file, about 4 MB. A larger PNG falls back to the JPEG, and a
     * larger JPEG drops the chart.
     */
    private static final int MAX_RENDERED_CHART_BYTES = 4_000_000;
    /**
     * 5 * 60 * 1000 = 300000 ms, so a ticket is valid for five minutes after it is created.
     */
    private static final long CHART_EXPORT_TICKET_TTL_MS = 5 * 60 * 1000;
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.runtime.chart-export");

    /**
     * Maps each live ticket to its owner, expiry and chart payloads. An entry leaves on the purge
     * in createChartExportTicket, on a lookup after expiry, or when its export run ends.
     */
    private final Map<String, PendingChartExport> pendingChartExports = new ConcurrentHashMap<>();

    @Autowired
    private InternalAPIKeysService internalAPIKeysService;

    @Autowired
    private CobuildConversationUIStoreService conversationUIStoreService;

    @Autowired
    private CoaskPermissionsService coaskPermissionsService;

    @Autowired
    private CobuildPermissionsService cobuildPermissionsService;

    /**
     * Entry point for a single-chart PNG download; the permission and conversation checks happen
     * later, in newFutureThread, not here.
     */
    public FutureResponse<ExportResult> exportChart(AuthCtx authCtx, String projectKey, String conversationId, String messageId) throws Exception {
        return export(authCtx, new CoaskConversationChartExport(projectKey, conversationId, messageId));
    }

    /**
     * The rendered files sit in a temporary folder held by AutoDelete, which is closed as soon as
     * accept returns, so the consumer should use the files inside accept.
     */
    public void withRenderedCharts(
            InternalAPIKeysService.APIKey apiKey,
            AuthCtx authCtx,
            CoaskConversationEnrichedExport enrichedExport,
            List<CobuildConversationRecord.Message> messages,
            Set<String> messageIds,
            RenderedChartsConsumer consumer
    ) throws Exception {
        List<CoaskChart> charts = extractCoaskCharts(messages, messageIds);
        // When no charts match, the consumer still runs with an empty list, and no script is
        // started.
        if (charts.isEmpty()) {
            consumer.accept(List.of());
            return;
        }

        try (AutoDelete tempDirectory = DSSTempUtils.getTempFolder("coask-chart-render")) {
            List<RenderedChart> rawRenderedCharts;
            try {
                rawRenderedCharts = captureCoaskCharts(apiKey, authCtx, enrichedExport, charts, tempDirectory);
            } catch (Exception e) {
                logger.warn("Unable to render Cobuild Insights charts in Chromium; omitting charts from the PDF", e);
                rawRenderedCharts = List.of();
            }
            consumer.accept(rawRenderedCharts);
        }
    }

    /**
     * Serves the payloads behind a ticket to the export page. Example: a ticket created at time T
     * is accepted until T + 300000 ms; after that, the first lookup removes it and throws.
     */
    public CoaskChartExportPage getChartExportPage(AuthCtx authCtx, String ticket) {
        PendingChartExport pendingChartExport = pendingChartExports.get(ticket);
        if (pendingChartExport == null || pendingChartExport.expiresAt < System.currentTimeMillis()) {
            // An expired entry is also removed here, so a stale ticket cannot be retried; removing
            // an absent key does nothing.
            pendingChartExports.remove(ticket);
            throw new IllegalArgumentException("Cobuild Insights chart export ticket is invalid or expired");
        }

        // The identifier is derived the same way as when the ticket was created, through
        // chartExportUserIdentifier.
        if (!Objects.equals(pendingChartExport.userIdentifier, chartExportUserIdentifier(authCtx))) {
            throw new IllegalArgumentException("Cobuild Insights chart export ticket does not belong to the current user");
        }

        // Builds new Chart holders from the stored ones; the JsonObject contents themselves are
        // shared between the two, not copied.
        CoaskChartExportPage page = new CoaskChartExportPage();
        for (CoaskChartExportPage.Chart pendingChart : pendingChartExport.charts) {
            page.charts.add(new CoaskChartExportPage.Chart(pendingChart.messageId, pendingChart.content));
        }
        return page;
    }

    @Override
    protected ExportFutureThread newFutureThread(AuthCtx authCtx, CoaskConversationChartExport export)
            throws IOException, DKUSecurityException {
        // The permission, settings and conversation-access checks run before the export thread is
        // created, so a refused request never starts a render.
        return new CoaskConversationChartExportFutureThread(authCtx, checkAndEnrichChartExport(authCtx, export));
    }

    private CoaskConversationChartEnrichedExport checkAndEnrichChartExport(AuthCtx authCtx, CoaskConversationChartExport export)
            throws DKUSecurityException {
        GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        // Project keys recognized as Coask use the Coask permission check; all others use the
        // Cobuild one.
        if (CobuildConversationScope.isCoaskProjectKey(export.projectKey)) {
            coaskPermissionsService.checkCanUseCoask(authCtx, generalSettings);
        } else {
            cobuildPermissionsService.checkCanUseCobuild(authCtx, generalSettings);
        }

        if (!generalSettings.graphicsExportsEnabled) {
            throw new IllegalStateException("Graphics export feature is not enabled");
        }

        // A trailing slash is dropped, so HrefContext receives a root URL without one.
        String roodUrlTemp = UrlUtil.getDSSInternalRootUrl(generalSettings);
        if (roodUrlTemp.endsWith("/")) {
            roodUrlTemp = roodUrlTemp.substring(0, roodUrlTemp.length() - 1);
        }
        String rootUrl = roodUrlTemp;

        CobuildConversationRecord conversation;
        try {
            conversation = conversationUIStoreService.getConversationUnsafe(export.projectKey, export.conversationId);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to retrieve Coask conversation", e);
        }
        // A conversation that is not shared can be read only by the login stored as its owner.
        if (!conversation.shared && !Objects.equals(authCtx.getIdentifier(), conversation.ownerLogin)) {
            throw new DKUSecurityException("You may not access another user's conversation");
        }

        // Delegates to checkAndEnrichExport, which loads the conversation again to locate the
        // chart.
        return checkAndEnrichExport(export, new HrefContext(rootUrl), isChromeSandboxingEnabled());
    }

    @Override
    protected CoaskConversationChartEnrichedExport checkAndEnrichExport(
            CoaskConversationChartExport export,
            HrefContext hrefContext,
            boolean browserSandBoxing
    ) {
        CobuildConversationRecord conversation;
        try {
            conversation = conversationUIStoreService.getConversationUnsafe(export.projectKey, export.conversationId);
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to retrieve Coask conversation", e);
        }

        List<CoaskChart> charts = extractCoaskCharts(conversation.messages, Set.of(export.messageId));
        // Exactly one chart must match. Zero means the message carries no chart content, and more
        // than one can happen only when several messages share the same id.
        if (charts.size() != 1) {
            throw new IllegalArgumentException("Cobuild Insights chart not found in conversation");
        }

        return new CoaskConversationChartEnrichedExport(export, charts.get(0), browserSandBoxing);
    }

    @Override
    protected ExportFormat newExportFormat() {
        return new ExportFormat();
    }

    /**
     * Keeps the order of the messages. Skips null messages, messages outside targetMessageIds and
     * messages without renderable content, and ignores content types other than insight and chart.
     * A null message list gives an empty result.
     */
    static List<CoaskChart> extractCoaskCharts(List<CobuildConversationRecord.Message> messages, Set<String> targetMessageIds) {
        if (messages == null) {
            return List.of();
        }

        List<CoaskChart> charts = new ArrayList<>();
        for (CobuildConversationRecord.Message message : messages) {
            if (message == null || !targetMessageIds.contains(message.id) || message.renderableContent == null
                    || message.renderableContent.content == null) {
                continue;
            }

            String contentType = message.renderableContent.contentType;
            // An insight message needs both its parsed content and a snapshot object. The snapshot
            // becomes the render payload, and the trimmed source name becomes the title, which is
            // empty when there is no source or name.
            if ("insight".equals(contentType)) {
                CobuildBackendToFrontendPayload.InsightPayload.Content content =
                        new CobuildBackendToFrontendPayload.InsightPayload(message.renderableContent.content).content;
                JsonObject snapshot = message.renderableContent.content.getAsJsonObject("snapshot");
                if (content != null && snapshot != null) {
                    charts.add(new CoaskChart(
                            message.id,
                            StringUtils.trimToEmpty(content.source == null ? null : content.source.name),
                            snapshot
                    ));
                }
            } else if ("chart".equals(contentType)) {
                // A chart message renders its whole content, and its title comes from
                // chartDef.name.
                JsonObject content = message.renderableContent.content;
                charts.add(new CoaskChart(message.id, chartTitle(content), content));
            }
        }
        return charts;
    }

    @FunctionalInterface
    interface RenderedChartsConsumer {
        void accept(List<RenderedChart> renderedCharts) throws Exception;
    }

    record CoaskChart(String messageId, String title, JsonObject payload) {
    }

    record RenderedChart(String messageId, String title, File file) {
    }

    /**
     * Purges every expired ticket first, so entries older than five minutes do not pile up. The
     * new ticket is a random UUID string bound to the caller's identifier, with an expiry five
     * minutes ahead.
     */
    private String createChartExportTicket(AuthCtx authCtx, List<CoaskChart> charts) {
        pendingChartExports.entrySet().removeIf(e -> e.getValue().expiresAt < System.currentTimeMillis());
        List<CoaskChartExportPage.Chart> pageCharts = new ArrayList<>();
        for (CoaskChart chart : charts) {
            pageCharts.add(new CoaskChartExportPage.Chart(chart.messageId(), chart.payload()));
        }
        String ticket = UUID.randomUUID().toString();
        pendingChartExports.put(ticket, new PendingChartExport(
                chartExportUserIdentifier(authCtx),
                System.currentTimeMillis() + CHART_EXPORT_TICKET_TTL_MS,
                pageCharts
        ));
        return ticket;
    }

    private List<RenderedChart> captureCoaskCharts(
            InternalAPIKeysService.APIKey apiKey,
            AuthCtx authCtx,
            EnrichedExport generatedExport,
            List<CoaskChart> charts,
            File outputDirectory
    ) throws Exception {
        GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        // The trailing slash is removed, so appending the ticket query yields a single slash
        // between the root and the query.
        String pageUrl = UrlUtil.getDSSInternalRootUrl(generalSettings);
        pageUrl = pageUrl.endsWith("/") ? pageUrl.substring(0, pageUrl.length() - 1) : pageUrl;
        String ticket = createChartExportTicket(authCtx, charts);
        CoaskConversationChartExportScriptRunner scriptRunner = new CoaskConversationChartExportScriptRunner(
                generatedExport,
                outputDirectory,
                apiKey,
                pageUrl + "/?coaskChartExportTicket=" + ticket,
                charts,
                MAX_RENDERED_CHART_BYTES
        );
        // The ticket is removed whether the script succeeds or throws, so it lives only as long as
        // this run.
        try {
            scriptRunner.execute();
        } finally {
            pendingChartExports.remove(ticket);
        }

        List<RenderedChart> renderedCharts = new ArrayList<>();
        // For each target the PNG is tried first and the JPEG second. A target with neither usable
        // file is skipped, so the result can hold fewer charts than were requested.
        for (CoaskConversationChartExportScriptRunner.ChartTarget target : scriptRunner.getTargets()) {
            File file = renderedChartFile(outputDirectory, target.filename);
            if (file == null) {
                file = renderedChartFile(outputDirectory, target.compressedFilename);
            }
            if (file == null) {
                continue;
            }
            // Charts are matched by message id and the first match wins, so charts sharing an id
            // all take the first chart's title.
            CoaskChart originalChart = charts.stream()
                    .filter(chart -> chart.messageId().equals(target.messageId))
                    .findFirst()
                    .orElse(null);
            if (originalChart != null) {
                renderedCharts.add(new RenderedChart(target.messageId, originalChart.title(), file));
            }
        }
        return renderedCharts;
    }

    private final class CoaskConversationChartExportFutureThread extends ExportFutureThread {

        private final CoaskConversationChartEnrichedExport generatedExport;

        private CoaskConversationChartExportFutureThread(AuthCtx authCtx, CoaskConversationChartEnrichedExport generatedExport) {
            super(authCtx, generatedExport);
            this.generatedExport = generatedExport;
        }

        @Override
        protected String getTitle() {
            return "Exporting Coask conversation chart";
        }

        @Override
        protected int getExportTargetCount() {
            // One target: the single chart of this export.
            return 1;
        }

        @Override
        protected void executeScript(InternalAPIKeysService.APIKey apiKey, File rawExportDirectory, FutureProgressState progressState)
                throws IOException, InterruptedException {
            // IOException and InterruptedException pass through unchanged; any other failure is
            // wrapped in an IOException to fit the method's signature.
            try {
                List<RenderedChart> renderedCharts = captureCoaskCharts(
                        apiKey,
                        owner,
                        generatedExport,
                        List.of(generatedExport.chart),
                        rawExportDirectory
                );
                RenderedChart renderedChart = renderedCharts.stream()
                        .findFirst()
                        .orElseThrow(() -> new IOException("Unable to render Cobuild Insights chart as PNG"));
                // A result other than the PNG means the PNG was missing or larger than
                // MAX_RENDERED_CHART_BYTES, and only the JPEG fallback qualified. The download
                // needs the PNG, so this case fails.
                if (!renderedChart.file().getName().endsWith(".png")) {
                    throw new IOException("Cobuild Insights chart PNG exceeds the maximum download size");
                }
            } catch (IOException | InterruptedException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("Unable to render Cobuild Insights chart as PNG", e);
            }
        }

        @Override
        protected File postProcessGeneratedFiles(File rawExportDirectory, File postProcessDirectory, File finalExportDirectory)
                throws IOException {
            // The single target has index 0, so its PNG is chart-0.png; the size check is applied
            // again here.
            File rawPng = renderedChartFile(rawExportDirectory, "chart-0.png");
            if (rawPng == null) {
                throw new IOException("Cobuild Insights chart PNG was not generated");
            }

            // The file name is the chart title passed through sanitizeFilename, plus .png.
            File targetPng = new File(finalExportDirectory, GraphicsExportUtils.sanitizeFilename(generatedExport.chart.title()) + ".png");
            Files.move(rawPng.toPath(), targetPng.toPath(), StandardCopyOption.ATOMIC_MOVE);
            return targetPng;
        }

        @Override
        protected FuturePayload buildExportFuturePayload() {
            return buildExportFuturePayload("coask_conversation_chart", "PNG");
        }
    }

    /**
     * Returns the file only if it is a regular file of 1 to MAX_RENDERED_CHART_BYTES bytes. For
     * example, an empty file or a 4000001-byte file yields null.
     */
    private static File renderedChartFile(File outputDirectory, String filename) throws IOException {
        File file = new File(outputDirectory, filename);
        if (!file.isFile()) {
            return null;
        }

        long fileSize = Files.size(file.toPath());
        if (fileSize <= 0 || fileSize > MAX_RENDERED_CHART_BYTES) {
            return null;
        }
        return file;
    }

    /**
     * Returns chartDef.name trimmed, or an empty string when chartDef is not an object or name is
     * missing or not a string.
     */
    private static String chartTitle(JsonObject payload) {
        JsonElement chartDef = payload.get("chartDef");
        if (chartDef == null || !chartDef.isJsonObject()) {
            return "";
        }
        JsonElement name = chartDef.getAsJsonObject().get("name");
        return name != null && name.isJsonPrimitive() && name.getAsJsonPrimitive().isString() ? name.getAsString().trim() : "";
    }

    /**
     * Picks the first non-blank value among the associated user, the impersonation user and the
     * identifier. For example, a blank associated user with an impersonation user set yields the
     * impersonation user.
     */
    private static String chartExportUserIdentifier(AuthCtx authCtx) {
        String associatedUser = authCtx.getAssociatedDSSUser();
        return StringUtils.defaultIfBlank(associatedUser, StringUtils.defaultIfBlank(authCtx.getDSSUserForImpersonation(), authCtx.getIdentifier()));
    }

    private record PendingChartExport(String userIdentifier, long expiresAt, List<CoaskChartExportPage.Chart> charts) {
    }

    /**
     * Body returned for a ticket: one entry per chart, holding its message id and the JSON to
     * render.
     */
    public static class CoaskChartExportPage {
        public List<Chart> charts = new ArrayList<>();

        public static class Chart {
            public String messageId;
            public JsonObject content;

            public Chart(String messageId, JsonObject content) {
                this.messageId = messageId;
                this.content = content;
            }
        }
    }
}
