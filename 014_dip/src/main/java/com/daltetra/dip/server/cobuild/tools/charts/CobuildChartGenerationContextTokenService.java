/*
 * Issues short random tokens that each bind one chart generation context: the project,
 * conversation scope, conversation, run and user identifier, plus a dataset, a target action and
 * the allowed chart types. `issue` stores that context in an in-memory map with an expiry ten
 * minutes after the clock's current time. `acquire` looks the token up and requires the caller's
 * context and requested action to match the stored ones. It then returns a `Lease` that checks a
 * dataset name and a chart definition's type against what was bound. Both public methods are
 * synchronized and purge expired entries first, and `acquire` leaves the token in place, so one
 * token can be acquired again until it expires.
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
     * 10 * 60 * 1000 = 600000 ms, added to `clock.millis()` when a token is issued.
     */
    private static final long TOKEN_TTL_MS = 10 * 60 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Clock clock;
    /**
     * Keyed by the token string. A plain `HashMap` is enough only because every method that
     * touches it is synchronized or called from one.
     */
    private final Map<String, TokenState> tokens = new HashMap<>();

    /**
     * Uses the UTC system clock; the package-private constructor lets a fixed clock drive expiry
     * instead.
     */
    public CobuildChartGenerationContextTokenService() {
        this(Clock.systemUTC());
    }

    CobuildChartGenerationContextTokenService(Clock clock) {
        this.clock = clock;
    }

    public synchronized String issue(CobuildTool.ToolExecutionContext context,
                                     String datasetName,
                                     CobuildGetChartGenerationContextTool.TargetAction targetAction,
                                     List<AIChartGenerationModels.SupportedChartType> chartTypes) {
        // Purging before generating frees the strings of stale tokens and keeps the map from
        // growing across calls.
        removeExpiredTokens();
        String token;
        do {
            // 6 random bytes are 48 bits, which URL-safe Base64 without padding encodes as exactly
            // 8 characters. The loop draws again if that string is already held by a live token.
            byte[] tokenBytes = new byte[6];
            RANDOM.nextBytes(tokenBytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(tokenBytes);
        } while (tokens.containsKey(token));
        // `List.copyOf` takes an unmodifiable snapshot, so later changes to the caller's list do
        // not alter what the token allows. It throws `NullPointerException` on a null list or null
        // elements.
        tokens.put(
                token,
                new TokenState(
                        new ChartGenerationContext(
                                context.projectKey(),
                                context.conversationScopeKey(),
                                context.conversationId(),
                                context.runId(),
                                context.authCtx().getIdentifier(),
                                datasetName,
                                targetAction,
                                List.copyOf(chartTypes)),
                        clock.millis() + TOKEN_TTL_MS));
        return token;
    }

    public synchronized Lease acquire(CobuildTool.ToolExecutionContext context,
                                      String token,
                                      CobuildGetChartGenerationContextTool.TargetAction targetAction) {
        // Expired tokens are removed before the lookup, so a token past its expiry behaves exactly
        // like one that was never issued.
        removeExpiredTokens();
        TokenState state = tokens.get(token);
        // Unknown, expired and mismatched tokens all raise the same exception with the same
        // message.
        if (state == null || !state.context.matches(context, targetAction)) {
            throw invalidToken();
        }
        return new Lease(state);
    }

    private void removeExpiredTokens() {
        long now = clock.millis();
        // The comparison is strict, so a token whose `expiresAtMs` equals the current millisecond
        // survives this purge.
        tokens.entrySet().removeIf(entry -> entry.getValue().expiresAtMs < now);
    }

    private static CobuildToolValidationException invalidToken() {
        return new CobuildToolValidationException("Invalid or expired chart generation context token");
    }

    private record ChartGenerationContext(String projectKey,
                                          String conversationScopeKey,
                                          String conversationId,
                                          String runId,
                                          String userIdentifier,
                                          String datasetName,
                                          CobuildGetChartGenerationContextTool.TargetAction targetAction,
                                          List<AIChartGenerationModels.SupportedChartType> chartTypes) {
        /**
         * The action is compared with `==`; every other field uses `Objects.equals`, so a field
         * that was null at issue time matches only a null from the caller.
         */
        private boolean matches(CobuildTool.ToolExecutionContext context,
                                CobuildGetChartGenerationContextTool.TargetAction requestedAction) {
            return targetAction == requestedAction
                    && Objects.equals(projectKey, context.projectKey())
                    && Objects.equals(conversationScopeKey, context.conversationScopeKey())
                    && Objects.equals(conversationId, context.conversationId())
                    && Objects.equals(runId, context.runId())
                    && Objects.equals(userIdentifier, context.authCtx().getIdentifier());
        }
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
     * Non-static inner class holding the matched state. Its checks read the context captured at
     * issue time and keep working on a `Lease` already handed out even after the token expires.
     */
    public class Lease {
        private final TokenState state;

        private Lease(TokenState state) {
            this.state = state;
        }

        /**
         * Exact `Objects.equals` comparison with no trimming or case folding; a null bound dataset
         * matches only a null argument.
         */
        public void validateDataset(String datasetName) {
            if (!Objects.equals(state.context.datasetName, datasetName)) {
                throw new CobuildToolValidationException("Chart generation context token is for a different dataset");
            }
        }

        /**
         * Passes if any allowed type's `toChartType()` is the same reference as `chartDef.type`;
         * an empty allowed list rejects every definition.
         */
        public void validateChartDef(ChartDef chartDef) {
            if (state.context.chartTypes.stream().noneMatch(chartType -> chartType.toChartType() == chartDef.type)) {
                throw new CobuildToolValidationException("Chart definition type is not allowed by the chart generation context token");
            }
        }
    }

}
