/*
 * Bundles, as one immutable record, the caller's auth context, project, conversation and run ids,
 * mode and the optional settings a single run is started with.
 */
package com.daltetra.dip.server.cobuild.runtime;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.CobuildConsumerEnvironmentSelection;
import com.daltetra.dip.server.cobuild.CobuildConversationMode;
import com.daltetra.dip.server.notifications.frontend.cobuild.UiContext;

import javax.annotation.Nullable;

/**
 * Components marked nullable may be absent, while the auth context, ids and mode are expected to
 * be present. isPublicApi is a plain flag that is always set.
 */
public record CobuildRunExecutionContext(AuthCtx authCtx, String projectKey, String conversationId, String runId,
                                         CobuildConversationMode mode,
                                         @Nullable GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.IntelligenceLevel intelligenceLevel,
                                         @Nullable UiContext uiContext,
                                         @Nullable String frontendId, boolean isPublicApi,
                                         @Nullable String transferredConversationContext,
                                         @Nullable CobuildConsumerEnvironmentSelection consumerEnvironmentSelection) {
}
