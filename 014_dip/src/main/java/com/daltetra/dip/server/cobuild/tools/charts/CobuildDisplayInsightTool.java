/*
 * Captures an existing dashboard chart insight as a stored snapshot and hands the model a marker
 * to place in its reply. execute trims the insight id and gets the chart data through
 * CobuildReadChartDataTool, passing the dashboard id. It then forces chat legend placement and
 * fills an insight payload with source identifiers, the capture time and the rendered data. The
 * payload is stored in the conversation UI store under a random 8-character snapshot id. The
 * result carries only the marker built from that id plus any sampling warning. META declares the
 * tool's name, description, request type and access requirements, and creates handlers.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildConversationUIStoreService;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildChatChartDefaults;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.JSON;

import jakarta.validation.constraints.NotBlank;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang.RandomStringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class CobuildDisplayInsightTool extends CobuildTool<CobuildDisplayInsightTool.Request, CobuildDisplayInsightTool.Result> {

    public static final String TOOL_NAME = "display_insight_in_chat";

    /**
     * @param insightId ID of the chart insight to display in the conversation.
     * @param dashboardId Dashboard containing the insight. Its page filters are applied to the captured snapshot.
     */
    public record Request(
        @JsonSchemaDoc("ID of the chart insight to display in the conversation.")
        @NotBlank String insightId,
        @JsonSchemaDoc("Dashboard containing the insight. Its page filters are applied to the captured snapshot.")
        @NotBlank String dashboardId) {
        @NotBlank public String insightId() { return insightId; }
        @NotBlank public String dashboardId() { return dashboardId; }
    }

    /**
     * @param samplingWarning Warning that must be communicated to the user when the displayed insight is based on sampled data.
     */
    public record Result(
        String insightId,
        String insightMarkdown,
        @JsonSchemaDoc("Warning that must be communicated to the user when the displayed insight is based on sampled data.")
        @Nullable String samplingWarning
    ) {}

    /**
     * Access needs READ_CONF on the project and a licensed profile with mayReadProjectContent.
     * Each buildHandler call returns a new instance.
     */
    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override public String toolName() { return TOOL_NAME; }
        @Override public String description() {
            return "Capture an existing dashboard chart insight as an immutable snapshot for display in chat. Use the returned insightMarkdown verbatim in the final response. Provide dashboardId when the insight is displayed in a dashboard so its page filters are captured.";
        }
        @Override public Class<Request> requestClass() { return Request.class; }
        @Override public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
            return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        @Override public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
            // The cast fixes the lambda's type, so List.of infers a list of Predicate of
            // LicensedProfile.
            return List.of((Predicate<LimitsStatusComputer.LicensedProfile>) p -> p.mayReadProjectContent);
        }
        @Override public CobuildTool<Request, Result> buildHandler() { return new CobuildDisplayInsightTool(); }
    };

    /**
     * The first service computes the snapshot data and the second persists it for the
     * conversation.
     */
    @Autowired private CobuildReadChartDataTool readChartDataTool;
    @Autowired private CobuildConversationUIStoreService conversationUIStoreService;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        // Shows a transient activity from the translation key, with fallback text, naming the
        // insight id as received, before trimming.
        return createTransientLifecycle(translate(
            context,
            "COBUILD.ACTIVITY.DISPLAY_INSIGHT.STARTED",
            "**Capturing** chart insight",
            "insight", request.insightId()));
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // Trims so the stored source id and the returned id share the same form. dashboardId is
        // passed on untrimmed.
        String insightId = request.insightId().trim();
        CobuildReadChartDataTool.InsightSnapshot data = readChartDataTool.computeInsightSnapshot(
            context,
            insightId,
            request.dashboardId());
        // Mutates the chart definition before it is stored, so the snapshot carries the chat
        // legend placement.
        CobuildChatChartDefaults.enforceChatLegendPlacement(data.chartDef());

        CobuildBackendToFrontendPayload.InsightPayload.Content content = new CobuildBackendToFrontendPayload.InsightPayload.Content();
        content.source.projectKey = context.projectKey();
        content.source.insightId = insightId;
        content.source.name = data.insightName();
        content.source.dashboardId = data.dashboardId();
        content.source.dashboardName = data.dashboardName();
        content.source.pageId = data.pageId();
        content.source.tileId = data.tileId();
        // Capture time is an ISO UTC string, which fixes when the immutable snapshot was taken.
        content.capturedAt = DKUDateUtils.isoFormatUTCNow();
        content.snapshot.chartDef = data.chartDef();
        content.snapshot.pivotResponse = data.pivotResponse();
        content.snapshot.insightTheme = data.insightTheme();
        content.snapshot.dashboardTheme = data.dashboardTheme();

        // The random alphanumeric id keys the artifact within this conversation's scope and
        // becomes the only link between the marker and the stored content.
        String snapshotId = RandomStringUtils.randomAlphanumeric(8);
        conversationUIStoreService.storeInsightArtifact(
            context.authCtx(),
            context.conversationScopeKey(),
            context.conversationId(),
            snapshotId,
            JSON.toJsonObject(content));

        // Returns the marker instead of the content. samplingWarning may be null when no warning
        // applies.
        return new Result(
            insightId,
            insightMarkdown(snapshotId),
            data.samplingWarning());
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        // This tool emits no telemetry event.
        return CobuildWt1Event.NO_EVENT;
    }

    /**
     * Wraps the id in an HTML comment, so it does not show when the markdown is rendered. For
     * example, "aB3xY9z1" becomes "<!-- dss-insight:aB3xY9z1 -->".
     */
    public static String insightMarkdown(String snapshotId) {
        return "<!-- dss-insight:" + snapshotId + " -->";
    }
}
