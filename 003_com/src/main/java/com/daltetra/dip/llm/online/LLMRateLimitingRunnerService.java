/*
 * Throttles LLM queries by requests and by tokens before they run, sleeping when permits are not
 * yet free and throwing LLMRateLimitingException when the wait would exceed the caller's limit.
 * For each context, the applicable specs are resolved once into failsafe rate limiters; the
 * resulting lists are cached per context, while the limiters themselves are shared per spec. The
 * run method reserves one request permit and a pre-reserved count of tokens, then sleeps for the
 * longer of the two waits. It hands the executor a TokensRateLimiterReporter, which later charges
 * the real token usage. A pub/sub subscription drops limiters for deprecated specs and clears both
 * caches.
 */
package com.daltetra.dip.llm.online;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.connections.AbstractLLMConnection.LLMUsagePurpose;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMModelHandle.Model;
import com.daltetra.dip.llm.online.LLMQueryRunner.LLMQueryExecutor;
import com.daltetra.dip.llm.online.LLMRateLimitersSpecsService.LLMRateLimiterSpec;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.server.notifications.backend.LLMRateLimitersSpecsChanged;
import com.daltetra.dip.server.services.IPubSubService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.daltetra.dss.shadelib.com.google.common.cache.CacheBuilder;
import com.daltetra.dss.shadelib.com.google.common.cache.CacheLoader;
import com.daltetra.dss.shadelib.com.google.common.cache.LoadingCache;
import com.daltetra.dss.shadelibgcp.com.google.api.client.util.Sleeper;

import dev.failsafe.RateLimiter;

import jakarta.annotation.PostConstruct;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.time.Duration.ZERO;

import org.apache.commons.lang.time.DurationFormatUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LLMRateLimitingRunnerService {

    @Autowired
    private LLMRateLimitingSettingsService llmRateLimitingSettingsService;

    @Autowired
    private LLMRateLimitersSpecsService llmRateLimitersSpecsService;

    @Autowired
    private IPubSubService pubSubService;

    /**
     * Protected so tests can substitute a sleeper and avoid real waits in run.
     */
    @VisibleForTesting
    protected Sleeper sleeper = Sleeper.DEFAULT;

    /**
     * Set in init and cleared after the first warning; run reads it without locking, and the
     * synchronized method checks it again.
     */
    private boolean shouldLogBackendCentralisationWarning;

    /**
     * Maps a context to the request limiters resolved for it; entries unused for an hour are
     * evicted and reloaded from the current specs on the next lookup.
     */
    private final LoadingCache<LLMRateLimiterContext, List<RateLimiter<Object>>> applicableRequestRateLimiterCache = CacheBuilder.newBuilder()
            .expireAfterAccess(1, TimeUnit.HOURS)
            .build(new CacheLoader<>() {
                public List<RateLimiter<Object>> load(LLMRateLimiterContext context) {
                    return resolveRequestRateLimiters(context);
                }
            });
    /**
     * One limiter per spec, so every context resolving to an equal spec draws from the same
     * request budget.
     */
    private final ConcurrentHashMap<LLMRateLimiterSpec, RateLimiter<Object>> requestRateLimiters = new ConcurrentHashMap<>();

    private final LoadingCache<LLMRateLimiterContext, List<RateLimiter<Object>>> applicableTokensRateLimiterCache = CacheBuilder.newBuilder()
            .expireAfterAccess(1, TimeUnit.HOURS)
            .build(new CacheLoader<>() {
                public List<RateLimiter<Object>> load(LLMRateLimiterContext context) {
                    return resolveTokensRateLimiters(context);
                }
            });
    /**
     * Token counterpart of requestRateLimiters, keyed the same way but built from maxTokens.
     */
    private final ConcurrentHashMap<LLMRateLimiterSpec, RateLimiter<Object>> tokensRateLimiters = new ConcurrentHashMap<>();

    private final static DKULogger logger = DKULogger.getLogger("dku.llm.ratelimiting");

    @PostConstruct
    public void init() {
        pubSubService.subscribe( "rate-limiters-specs-changed", event -> {
            LLMRateLimitersSpecsChanged evt = (LLMRateLimitersSpecsChanged)event;
            // Limiters are removed first, then both caches are cleared. Without the clear, cached
            // lists would keep using a removed limiter, while a later lookup for the same spec
            // would build a second one.
            if (!evt.deprecatedRateLimiters.isEmpty()) {
                for (LLMRateLimiterSpec rateLimiterSpec : evt.deprecatedRateLimiters) {
                    if (requestRateLimiters.remove(rateLimiterSpec) != null) {
                        logger.info("Removing deprecated request rate limiter: " + rateLimiterSpec);
                    }
                    if (tokensRateLimiters.remove(rateLimiterSpec) != null) {
                        logger.info("Removing deprecated tokens rate limiter: " + rateLimiterSpec);
                    }
                }
                // Reset the resolution caches so that they no longer point to the removed rate limiters.
                applicableRequestRateLimiterCache.invalidateAll();
                applicableTokensRateLimiterCache.invalidateAll();
            }
        });

        // The warning is wanted only outside the backend process, where limits apply just to the
        // queries of the current job.
        shouldLogBackendCentralisationWarning = ClusterSelector.getContext() != MainLoggingConfigurator.ProcessType.BACKEND;
    }

    /**
     * A null maxRequests means the spec sets no request limit, and a negative one is logged and
     * skipped. Either way the stream is empty, so flatMap in resolveRequestRateLimiters leaves the
     * spec out.
     */
    private Stream<RateLimiter<Object>> getRequestRateLimiterFromSpec(LLMRateLimiterSpec spec) {
        if (spec.maxRequests == null) {
            return Stream.empty();
        }
        if (spec.maxRequests < 0) {
            logger.warn("Ignoring negative RPM value " + spec.maxRequests + " for spec " + spec);
            return Stream.empty();
        }
        // computeIfAbsent builds the limiter once per spec. Smooth providers get failsafe's evenly
        // spaced permits; all others get a bursty limiter whose full count becomes free again at
        // each period.
        return Stream.of(requestRateLimiters.computeIfAbsent(spec, (cfg) -> {
            logger.info("Initializing new request rate limiter for spec: " + spec);
            if (llmRateLimitingSettingsService.isSmoothProvider(cfg.provider)) {
                return RateLimiter.smoothBuilder(cfg.maxRequests, cfg.period).build();
            } else {
                return RateLimiter.burstyBuilder(cfg.maxRequests, cfg.period).build();
            }
        }));
    }

    /**
     * Mirrors getRequestRateLimiterFromSpec, using maxTokens so a spec can limit tokens, requests,
     * both or neither.
     */
    private Stream<RateLimiter<Object>> getTokensRateLimiterFromSpec(LLMRateLimiterSpec spec) {
        if (spec.maxTokens == null) {
            return Stream.empty();
        }
        if (spec.maxTokens < 0) {
            logger.warn("Ignoring negative TPM value " + spec.maxTokens + " for spec " + spec);
            return Stream.empty();
        }
        return Stream.of(tokensRateLimiters.computeIfAbsent(spec, (cfg) -> {
            logger.info("Initializing new tokens rate limiter for spec: " + spec);
            if (llmRateLimitingSettingsService.isSmoothProvider(cfg.provider)) {
                return RateLimiter.smoothBuilder(cfg.maxTokens, cfg.period).build();
            } else {
                return RateLimiter.burstyBuilder(cfg.maxTokens, cfg.period).build();
            }
        }));
    }

    /**
     * Read from the application params on each call and true when the param is unset.
     */
    public static boolean isFeatureEnabled() {
        return DKUApp.getParams().getBoolParam("dku.llm.rateLimiting.enabled", true);
    }

    /**
     * Called only by the cache loader, so spec lookup and limiter creation happen once per context
     * until eviction or invalidation.
     */
    private List<RateLimiter<Object>> resolveRequestRateLimiters(LLMRateLimiterContext context) {
        return llmRateLimitersSpecsService.getApplicableRateLimiterSpecs(context)
                .stream().flatMap(this::getRequestRateLimiterFromSpec).collect(Collectors.toList());
    }

    private List<RateLimiter<Object>> resolveTokensRateLimiters(LLMRateLimiterContext context) {
        return llmRateLimitersSpecsService.getApplicableRateLimiterSpecs(context)
                .stream().flatMap(this::getTokensRateLimiterFromSpec).collect(Collectors.toList());
    }

    public <R> R run(LLMRateLimiterContext queryContext, Duration maxDelay, LLMQueryExecutor<R> queryExecutor) throws Exception {

        if (shouldLogBackendCentralisationWarning) {
            logBackendCentralisationWarningIfNeeded();
        }

        // Check request rate limiters & sleep if needed
        Duration delay = ZERO;
        // getUnchecked loads through resolveRequestRateLimiters on a miss and rethrows loader
        // failures unchecked.
        List<RateLimiter<Object>> requestRateLimiters = applicableRequestRateLimiterCache.getUnchecked(queryContext);
        if (!requestRateLimiters.isEmpty()) {
            assert requestRateLimiters.size() == 1;
            // tryReservePermits returns the wait before the permit is available, or a negative
            // duration if that wait would exceed maxDelay; in the negative case nothing is
            // reserved.
            delay = requestRateLimiters.get(0).tryReservePermits(1, maxDelay);
            if (delay.isNegative()) {
                String formattedMaxDelay = formatDelay(maxDelay);
                logger.warn("RPM limit exceeded (max_delay: " + formattedMaxDelay + ")");
                throw new LLMRateLimitingException("RPM", formattedMaxDelay);
            }
        }

        // Check tokens rate limiters & sleep if needed
        List<RateLimiter<Object>> tokensRateLimiters = applicableTokensRateLimiterCache.getUnchecked(queryContext);
        // The token count is unknown before the call, so a fixed amount is reserved up front (1
        // unless configured) and corrected through the reporter afterwards.
        int preReservedTokens = getPreReservedTokens();
        if (!tokensRateLimiters.isEmpty()) {
            assert tokensRateLimiters.size() == 1;
            Duration tokensDelay = tokensRateLimiters.get(0).tryReservePermits(preReservedTokens, maxDelay);
            if (tokensDelay.isNegative()) {
                String formattedMaxDelay = formatDelay(maxDelay);
                logger.warn("TPM limit exceeded (max_delay: " + formattedMaxDelay + ")");
                throw new LLMRateLimitingException("TPM", formattedMaxDelay);
            }
            // Both reservations are already held, so sleeping for the longer wait satisfies both.
            // For example, an RPM wait of 2 s and a TPM wait of 5 s sleep for 5 s.
            delay = tokensDelay.compareTo(delay) > 0 ? tokensDelay : delay;
        }

        // Waits below one millisecond round to 0 and are not slept.
        if (delay.toMillis() > 0) {
            logger.info("waiting for " + formatDelay(delay) + " before running query");
            sleeper.sleep(delay.toMillis());
        }

        // The reporter gets the same list that was reserved against, so later token charges land
        // on those limiters.
        TokensRateLimiterReporter tokensRateLimiterReporter = new TokensRateLimiterReporter(preReservedTokens, tokensRateLimiters);
        return queryExecutor.call(tokensRateLimiterReporter);
    }

    private static int getPreReservedTokens() {
        return DKUApp.getParams().getIntParam("dku.llm.rateLimiting.preReservedTokens", 1);
    }

    @VisibleForTesting
    static String formatDelay(final Duration delay) {
        // With leading and trailing zero units suppressed, any delay under one second reads as "0
        // seconds". In that case it is rewritten with milliseconds, so 250 ms becomes "0.250
        // seconds".
        String readableDelay = DurationFormatUtils.formatDurationWords(delay.toMillis(), true, true);
        if (readableDelay.equals("0 seconds")) {
            // Show millisecond precision for sub-second delays
            readableDelay = "0." + String.format("%03d", delay.toMillis()) + " seconds";
        }
        return readableDelay;
    }

    /**
     * Synchronized, with a second check of the flag, so concurrent first calls to run log the
     * warning only once.
     */
    private synchronized void logBackendCentralisationWarningIfNeeded() {
        if (shouldLogBackendCentralisationWarning) {
            logger.warn("The LLM backend centralisation seems disabled. The rate limiting will do best effort, only taking in account your current job queries.");
            shouldLogBackendCentralisationWarning = false;
        }
    }

    /**
     * Tracks how many pre-reserved tokens are still unused and charges any usage beyond them to
     * the token limiters. The synchronized int overload makes concurrent reports from one query
     * update the balance safely.
     */
    public static class TokensRateLimiterReporter {
        private final List<RateLimiter<Object>> tokensRateLimiters;
        public int provisionedTokens;

        /**
         * With no limiter list, every token update is a no-op.
         */
        public TokensRateLimiterReporter() {
            this(1, null);
        }

        public TokensRateLimiterReporter(int preReservedTokens, List<RateLimiter<Object>> tokensRateLimiters) {
            this.provisionedTokens = preReservedTokens;
            this.tokensRateLimiters = tokensRateLimiters;
        }

        /**
         * A null response is ignored; otherwise its counts go through the three-value overload.
         */
        public void updateActualTokens(LLMClient.SimpleCompletionResponse response) {
            if (response != null) {
                updateActualTokens(response.promptTokens, response.completionTokens, response.totalTokens);
            }
        }

        public void updateActualTokens(LLMClient.SimpleEmbeddingResponse response) {
            if (response != null) {
                // Embedding responses report prompt tokens only, and those count as the whole
                // usage.
                updateActualTokens(response.promptTokens);
            }
        }

        public void updateActualTokens(LLMClient.StreamedCompletionResponseFooter footer) {
            if (footer != null) {
                updateActualTokens(footer.promptTokens, footer.completionTokens, footer.totalTokens);
            }
        }

        /**
         * Failed calls may still have consumed tokens, so counts carried on the exception are
         * charged too.
         */
        public void updateActualTokens(LLMClient.LLMException exception) {
            if (exception != null) {
                updateActualTokens(exception.promptTokens, exception.completionTokens, exception.totalTokens);
            }
        }

        public void updateActualTokens(Integer actualTokens) {
            if (actualTokens != null) {
                updateActualTokens(actualTokens.intValue());
            }
        }

        /**
         * totalTokens wins when present. Otherwise the non-null parts are summed, so prompt 10 and
         * completion null charges 10. If all three are null, nothing is charged.
         */
        public void updateActualTokens(Integer promptTokens, Integer completionTokens, Integer totalTokens) {
            if (totalTokens != null) {
                updateActualTokens(totalTokens);
            } else if (!(promptTokens == null && completionTokens == null)) {
                updateActualTokens((promptTokens != null ? promptTokens : 0) + (completionTokens != null ? completionTokens : 0));
            }
        }

        /**
         * Usage above the remaining balance reserves only the excess and zeroes the balance. With
         * 1 pre-reserved and 120 used, 119 permits are reserved. Smaller usage just lowers the
         * balance, so with 100 pre-reserved and 30 used, 70 remain to absorb the next report.
         * Unused tokens are never given back, and the wait returned by reservePermits is not slept
         * here, so the excess falls on later reservations.
         */
        public synchronized void updateActualTokens(int actualTokens) {
            if (tokensRateLimiters != null) {
                if (actualTokens > provisionedTokens) {
                    tokensRateLimiters.forEach(r -> r.reservePermits(actualTokens - provisionedTokens));
                    provisionedTokens = 0;
                } else {
                    provisionedTokens -= actualTokens;
                }
            }
        }
    }

    public enum RateLimitingPurpose {
        /**
         * The flag records whether a purpose has token counts; it is only stored and exposed here.
         */
        GENERIC_COMPLETION(true), EMBEDDING_EXTRACTION(true), IMAGE_GENERATION(false), RERANKING(false);

        private final boolean supportsTokens;

        RateLimitingPurpose(boolean supportsTokens) {
            this.supportsTokens = supportsTokens;
        }

        public boolean supportsTokens() {
            return supportsTokens;
        }
    }

    /**
     * Cache key for resolved limiters, built from provider, model and purpose; equals and hashCode
     * below cover exactly these three fields.
     */
    public static class LLMRateLimiterContext {

        public final String provider;
        public final String model;
        public final RateLimitingPurpose purpose;

        public LLMRateLimiterContext(String providerId, EnrichedLLMStructuredRef modelRef, Model model) {
            // Audit model name and derived purpose fix the key, so refs yielding the same name and
            // purpose share cache entries.
            this(providerId, modelRef.getModelNameForAudit(), getModelPurpose(model));
        }

        public LLMRateLimiterContext(String providerId, String modelName, RateLimitingPurpose purpose) {
            this.provider = providerId;
            this.model = modelName;
            this.purpose = purpose;
        }

        /**
         * Order decides ties: a model usable for both image generation and embeddings maps to
         * IMAGE_GENERATION. A model matching none of the checked purposes falls back to
         * GENERIC_COMPLETION.
         */
        private static RateLimitingPurpose getModelPurpose(Model model) {
            if (model.canBeUsedForPurpose(LLMUsagePurpose.IMAGE_GENERATION)) {
                return RateLimitingPurpose.IMAGE_GENERATION;
            } else if (model.canBeUsedForPurpose(LLMUsagePurpose.RERANKING)) {
                return RateLimitingPurpose.RERANKING;
            } else if (model.canBeUsedForPurpose(LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION) ||
                    model.canBeUsedForPurpose(LLMUsagePurpose.IMAGE_EMBEDDING_EXTRACTION)) {
                return RateLimitingPurpose.EMBEDDING_EXTRACTION;
            } else {
                return RateLimitingPurpose.GENERIC_COMPLETION;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            LLMRateLimiterContext that = (LLMRateLimiterContext) o;
            return Objects.equals(provider, that.provider) && Objects.equals(model, that.model) && Objects.equals(purpose, that.purpose);
        }

        @Override
        public String toString() {
            return "LLMRateLimiterContext{" +
                    "provider=" + provider +
                    ", model=" + model +
                    ", purpose=" + purpose +
                    '}';
        }

        @Override
        public int hashCode() {
            // Must stay consistent with equals, or cache lookups by context would miss and resolve
            // the same limiters again.
            return Objects.hash(provider, model, purpose);
        }
    }
}
