/*
 * Issues short random tokens that bind a chart generation context (project, conversation, run,
 * user, dataset, target action and allowed chart types) and checks them later. issue stores a new
 * token with a ten-minute expiry, and acquire looks it up and returns a Lease only when the
 * caller's context and action match. The Lease then checks the dataset and chart type actually
 * used. Tokens live in one in-memory map shared by all calls; both public methods are synchronized
 * on the service and purge expired entries first, and acquire leaves the token in place so it can
 * be acquired again until it expires.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.charts.ai.AIChartGenerationModels;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;

import java.security.SecureRandom;
import java.time.Clock;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Service;

@Service
public class CobuildChartGenerationContextTokenService {
    /**
     * 10 * 60 * 1000 ms is 600000 ms, ten minutes from issue.
     */
    private static final long TOKEN_TTL_MS = 10 * 60 * 1000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * All expiry times come from this clock; the public constructor uses the UTC system clock and
     * the package-private one accepts any clock.
     */
    private final Clock clock;
    /**
     * A plain HashMap; it is only touched from the synchronized methods and from
     * removeExpiredTokens, which they call.
     */
    private final Map<String, TokenState> tokens = new HashMap<>();

    public CobuildChartGenerationContextTokenService() {
        this(Clock.systemUTC());
    }

    CobuildChartGenerationContextTokenService(Clock clock) {
        this.clock = clock;
    }

    public synchronized String issue(
            CobuildTool.ToolExecutionContext ctx,
            String datasetName,
            CobuildGetChartGenerationContextTool.TargetAction targetAction,
            List<AIChartGenerationModels.SupportedChartType> chartTypes
    ) {
        removeExpiredTokens();

        String token;
        // Six random bytes encode to eight URL-safe Base64 characters without padding; the loop
        // draws again if the value collides with a live token.
        do {
            byte[] bytes = new byte[6];
            RANDOM.nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        } while (tokens.containsKey(token));

        tokens.put(token, new TokenState(
                new ChartGenerationContext(
                        ctx.projectKey(),
                        ctx.conversationId(),
                        ctx.runId(),
                        ctx.authCtx().getIdentifier(),
                        datasetName,
                        targetAction,
                        List.copyOf(chartTypes)
                ),
                clock.millis() + TOKEN_TTL_MS
        ));

        return token;
    }

    public synchronized Lease acquire(
            CobuildTool.ToolExecutionContext ctx,
            String token,
            CobuildGetChartGenerationContextTool.TargetAction targetAction
    ) {
        removeExpiredTokens();
        TokenState state = tokens.get(token);
        // Unknown, expired and mismatched tokens all raise the same message, so callers cannot
        // tell these cases apart.
        if (state == null) {
            throw invalidToken();
        }
        if (!state.context.matches(ctx, targetAction)) {
            throw invalidToken();
        }

        return new Lease(state);
    }

    private void removeExpiredTokens() {
        long now = clock.millis();
        // Strict comparison: a token whose expiry equals now is kept, e.g. one issued at 1000
        // survives a check at 601000 and is removed at 601001.
        tokens.entrySet().removeIf(entry -> entry.getValue().expiresAtMs < now);
    }

    private static CobuildToolValidationException invalidToken() {
        return new CobuildToolValidationException("Invalid or expired chart generation context token");
    }

    private static class TokenState {
        private final ChartGenerationContext context;
        private final long expiresAtMs;

        private TokenState(ChartGenerationContext context, long expiresAtMs) {
            this.context = context;
            this.expiresAtMs = expiresAtMs;
        }
    }

    /**
     * Inner class holding only one token's stored state, so it keeps working even after that token
     * is purged from the map.
     */
    public class Lease {
        private final TokenState state;

        private Lease(TokenState state) {
            this.state = state;
        }

        public void validateDataset(String datasetName) {
            // Objects.equals also treats two null names as equal.
            if (!Objects.equals(state.context.datasetName, datasetName)) {
                throw new CobuildToolValidationException("Chart generation context token is for a different dataset");
            }
        }

        public void validateChartDef(ChartDef chartDef) {
            // Passes when any allowed supported type converts to the definition's chart type; an
            // empty allowed list rejects every definition.
            if (state.context.chartTypes.stream().noneMatch(type -> type.toChartType() == chartDef.type)) {
                throw new CobuildToolValidationException(
                        "Chart definition type is not allowed by the chart generation context token"
                );
            }
        }
    }

    private record ChartGenerationContext(
            String projectKey,
            String conversationId,
            String runId,
            String userIdentifier,
            String datasetName,
            CobuildGetChartGenerationContextTool.TargetAction targetAction,
            List<AIChartGenerationModels.SupportedChartType> chartTypes
    ) {
        private boolean matches(
                CobuildTool.ToolExecutionContext ctx,
                CobuildGetChartGenerationContextTool.TargetAction targetAction
        ) {
            // Dataset and chart types are not compared here; those checks are left to the Lease.
            return this.targetAction == targetAction
                    && Objects.equals(projectKey, ctx.projectKey())
                    && Objects.equals(conversationId, ctx.conversationId())
                    && Objects.equals(runId, ctx.runId())
                    && Objects.equals(userIdentifier, ctx.authCtx().getIdentifier());
        }
    }
}
