/*
 * Bundles everything one run needs: the caller's auth, the project, conversation and run ids, the
 * mode, and the optional intelligence level, UI context and frontend id, plus a flag for runs
 * started through the public API.
 */
package com.daltetra.dip.server.cobuild.runtime;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.cobuild.CobuildConversationMode;
import com.daltetra.dip.server.notifications.frontend.cobuild.UiContext;

import javax.annotation.Nullable;

public record CobuildRunExecutionContext(
        AuthCtx authCtx,
        String projectKey,
        String conversationId,
        String runId,
        CobuildConversationMode mode,
        @Nullable GeneralSettingsDAO.AIDrivenAnalyticsSettings.CobuildSettings.IntelligenceLevel intelligenceLevel,
        @Nullable UiContext uiContext,
        @Nullable String frontendId,
        boolean isPublicApi
) {
}
