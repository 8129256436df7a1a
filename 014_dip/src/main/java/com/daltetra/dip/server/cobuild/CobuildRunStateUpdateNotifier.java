/*
 * Turns Cobuild tool outcomes into frontend stream events for the user tied to a tool execution
 * context. Web app diff changes are first recorded through the run state manager. Only when a
 * known run comes back with a diff state is a web app update payload built and sent directly
 * through the WebSocket controller, keyed by project. Chart mutations skip run state and go
 * through the pub/sub service as an ended-activity payload whose state map carries the dataset and
 * any chart or insight ids, keyed by conversation scope. Both paths drop the event with a warning
 * when the context has no associated user.
 */
package com.daltetra.dip.server.cobuild;

import com.daltetra.dip.server.cobuild.models.activity.ActivityEnded;
import com.daltetra.dip.server.cobuild.models.activity.DescriptionPayload;
import com.daltetra.dip.server.cobuild.protocol.CobuildBackendToFrontendPayload;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.controllers.WebSocketController;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.backend.CobuildStreamUpdateEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildRunStateUpdateNotifier {
    @Autowired
    private CobuildRunStateManager runStateManager;
    @Autowired
    private PubSubService pubSubService;

    public void notifyWebAppDiffUpdate(CobuildTool.ToolExecutionContext context, String webAppId, @Nullable String fromCommit, @Nullable String toCommit, @Nullable String restartBackendJobId) {
        // The emitted commits are read back from the stored run state rather than taken from the
        // arguments, so the frontend receives the commits as recorded for the run.
        runStateManager.updateRunWebAppDiffState(context.conversationId(), context.runId(), fromCommit, toCommit).ifPresentOrElse(runState -> {
            CobuildRunState.WebAppDiffState webAppDiffState = runState.webAppDiffState();
            // A run that is found but has no diff state produces no event and no warning.
            if (webAppDiffState != null) {
                emitDiffUpdates(context,
                        webAppId,
                        webAppDiffState.fromCommit(),
                        webAppDiffState.toCommit(),
                        restartBackendJobId);
            }
        }, () -> {
            // Reached when the manager returns an empty Optional; nothing is emitted in that case.
            logger.warn("Cannot update web app diff state for unknown run (conversationId=%s, runId=%s)".formatted(
                    context.conversationId(),
                    context.runId()));
        });
    }

    /**
     * Passes null insight ids, so only chart ids can end up in the payload state.
     */
    public void notifyChartMutation(CobuildTool.ToolExecutionContext context, String toolName, String datasetName, List<String> chartIds) {
        notifyChartMutation(context, toolName, datasetName, chartIds, null);
    }

    public void notifyChartMutation(CobuildTool.ToolExecutionContext context, String toolName, String datasetName, @Nullable List<String> chartIds, @Nullable List<String> insightIds) {
        String user = context.authCtx().getAssociatedDSSUser();
        // Without a user there is no recipient for the event, so the mutation is logged and
        // nothing is published.
        if (user == null) {
            logger.warn("Cannot emit chart mutation update without associated DSS user, conversationId=" + context.conversationId());
            return;
        }
        // The mutation is reported as an ended activity of the named tool with an empty
        // description, reusing the assistant activity payload shape.
        CobuildBackendToFrontendPayload.AssistantActivityPayload payload = new CobuildBackendToFrontendPayload.AssistantActivityPayload(
                context.runId(),
                new ActivityEnded(toolName, new DescriptionPayload("")));
        // chartMutationDone and datasetName are always set; the id lists are added only when
        // present.
        payload.state = new CobuildState();
        payload.state.put("chartMutationDone", JSON.toJsonElement(true));
        payload.state.put("datasetName", JSON.toJsonElement(datasetName));
        // A null or empty list leaves the key out entirely rather than sending an empty array.
        if (chartIds != null && !chartIds.isEmpty()) {
            payload.state.put("chartIds", JSON.toJsonElement(chartIds));
        }
        if (insightIds != null && !insightIds.isEmpty()) {
            payload.state.put("insightIds", JSON.toJsonElement(insightIds));
        }
        payload.frontendId = context.frontendId();
        // Published through pub/sub under the conversation scope key, unlike the web app diff
        // update, which goes straight to the WebSocket controller under the project key.
        pubSubService.publish(new CobuildStreamUpdateEvent(
                context.conversationScopeKey(),
                user,
                context.conversationId(),
                payload));
    }

    private void emitDiffUpdates(CobuildTool.ToolExecutionContext context, String webAppId, @Nullable String fromCommit, @Nullable String toCommit, @Nullable String restartBackendJobId) {
        String user = context.authCtx().getAssociatedDSSUser();
        String frontendId = context.frontendId();
        // A missing user drops the diff update after the run state has already been changed by the
        // caller.
        if (user == null) {
            logger.warn("Cannot emit web app diff update without associated DSS user, conversationId=" + context.conversationId());
            return;
        }
        CobuildBackendToFrontendPayload.WebAppUpdatePayload updatePayload = new CobuildBackendToFrontendPayload.WebAppUpdatePayload(
                webAppId,
                fromCommit,
                toCommit,
                restartBackendJobId);
        updatePayload.frontendId = frontendId;
        // Keyed by projectKey, not by the conversationScopeKey used for chart mutations.
        CobuildStreamUpdateEvent webAppUpdateEvent = new CobuildStreamUpdateEvent(
                context.projectKey(),
                user,
                context.conversationId(),
                updatePayload);
        notifyFrontend(webAppUpdateEvent, user);
    }

    /**
     * Static, so any code can push a DSSEvent to one user through the controller singleton without
     * holding this service.
     */
    public static void notifyFrontend(DSSEvent event, String user) {
        WebSocketController.getInstance().broadcastToUserSequential(event, user);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.run-state.notifier");
}
