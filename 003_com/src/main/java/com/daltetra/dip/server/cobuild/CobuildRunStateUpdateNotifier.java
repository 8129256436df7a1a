/*
 * Turns tool results into frontend updates for a cobuild run. Web app diff changes are first
 * merged into the run's shared state by the run-state manager, and the merged range, not the
 * caller's raw commits, is sent over the user's WebSocket. Chart and insight mutations skip that
 * state and go out as an activity-ended payload through the pub/sub service. Both paths need the
 * auth context to name an associated user; without one they log a warning and send nothing.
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

    public void notifyWebAppDiffUpdate(CobuildTool.ToolExecutionContext context,
                                       String webAppId,
                                       @Nullable String fromCommit,
                                       @Nullable String toCommit,
                                       @Nullable String restartBackendJobId) {
        // Only a registered run yields a state; for an unknown run nothing is sent and a warning
        // is logged. The emitted starting commit can differ from fromCommit: a call with from=B
        // after an earlier from=A still sends A.
        runStateManager.updateRunWebAppDiffState(context.conversationId(), context.runId(), fromCommit, toCommit).ifPresentOrElse(
                runState -> {
                    CobuildRunState.WebAppDiffState webAppDiffState = runState.webAppDiffState();
                    if (webAppDiffState != null) {
                        emitDiffUpdates(
                                context,
                                webAppId,
                                webAppDiffState.fromCommit(),
                                webAppDiffState.toCommit(),
                                restartBackendJobId
                        );
                    }
                },
                () -> logger.warn(
                        "Cannot update web app diff state for unknown run (conversationId=%s, runId=%s)"
                                .formatted(context.conversationId(), context.runId())
                )
        );
    }

    public void notifyChartMutation(CobuildTool.ToolExecutionContext context,
                                    String toolName,
                                    String datasetName,
                                    List<String> chartIds) {
        // Convenience overload that sends no insight ids.
        notifyChartMutation(context, toolName, datasetName, chartIds, null);
    }

    public void notifyChartMutation(CobuildTool.ToolExecutionContext context,
                                    String toolName,
                                    String datasetName,
                                    @Nullable List<String> chartIds,
                                    @Nullable List<String> insightIds) {
        String user = context.authCtx().getAssociatedDSSUser();
        if (user == null) {
            logger.warn("Cannot emit chart mutation update without associated DSS user, conversationId=" + context.conversationId());
            return;
        }

        CobuildBackendToFrontendPayload.AssistantActivityPayload payload =
            new CobuildBackendToFrontendPayload.AssistantActivityPayload(
                context.runId(),
                new ActivityEnded(toolName, new DescriptionPayload(""))
            );
        // chartMutationDone and datasetName are always set, while id lists are added only when
        // non-empty, so the frontend sees an absent key rather than an empty list.
        payload.state = new CobuildState();
        payload.state.put("chartMutationDone", JSON.toJsonElement(true));
        payload.state.put("datasetName", JSON.toJsonElement(datasetName));
        if (chartIds != null && !chartIds.isEmpty()) {
            payload.state.put("chartIds", JSON.toJsonElement(chartIds));
        }
        if (insightIds != null && !insightIds.isEmpty()) {
            payload.state.put("insightIds", JSON.toJsonElement(insightIds));
        }
        payload.frontendId = context.frontendId();
        // Unlike diff updates, chart mutations are published through the pub/sub service instead
        // of going straight to the WebSocket.
        pubSubService.publish(new CobuildStreamUpdateEvent(
            context.projectKey(),
            user,
            context.conversationId(),
            payload
        ));
    }

    private void emitDiffUpdates(CobuildTool.ToolExecutionContext context,
                                 String webAppId,
                                 @Nullable String fromCommit,
                                 @Nullable String toCommit,
                                 @Nullable String restartBackendJobId) {
        String user = context.authCtx().getAssociatedDSSUser();
        String frontendId = context.frontendId();
        if (user == null) {
            logger.warn("Cannot emit web app diff update without associated DSS user, conversationId=" + context.conversationId());
            return;
        }

        // Carries the merged commit range handed over by notifyWebAppDiffUpdate, plus the restart
        // job id, which may be null.
        CobuildBackendToFrontendPayload.WebAppUpdatePayload updatePayload =
                new CobuildBackendToFrontendPayload.WebAppUpdatePayload(
                        webAppId,
                        fromCommit,
                        toCommit,
                        restartBackendJobId
                );
        updatePayload.frontendId = frontendId;
        CobuildStreamUpdateEvent webAppUpdateEvent = new CobuildStreamUpdateEvent(
                context.projectKey(),
                user,
                context.conversationId(),
                updatePayload
        );
        // Delivered directly to the user's WebSocket sessions rather than via pub/sub.
        notifyFrontend(webAppUpdateEvent, user);
    }


    /**
     * Being static, it is callable without a bean instance; it sends through the WebSocket
     * controller singleton's sequential per-user broadcast.
     */
    public static void notifyFrontend(DSSEvent event, String user) {
        WebSocketController.getInstance().broadcastToUserSequential(event, user);
    }

    /**
     * Shared by the unknown-run and missing-user warnings.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.run-state.notifier");
}
