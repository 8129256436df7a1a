/*
 * Holds the settings for a Vertex infrastructure connection, turns nine optional per-million-token
 * prices into pricing entries for three model ids, and creates the scanner and fetchers that work
 * against this infra. Each price is resolved on its own by resolvePrice: an explicit field value
 * wins, then an application parameter, then a shipped default, and any invalid value becomes zero
 * with a warning. getModelPricingModels packs the nine results into a flat array and slices it
 * into one MiraModelPricingConfig per model. The agent-specific methods accept only
 * VertexKnownAgent instances and reject or decline any other agent type.
 */
package com.daltetra.dip.mira.infras.vertex;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraModelPricingConfig;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.MiraInfraWithConnection;
import com.daltetra.dip.mira.infras.ScheduleBaseOperationalMetricsFetcher;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.j2ts.annotations.UIData;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class VertexMiraInfra extends MiraInfraWithConnection {
    public static final String TYPE = "Vertex";

    /**
     * Shipped per-million-token prices, used only when the matching field is null and the matching
     * property below is not set.
     */
    @UIData public static final double DEFAULT_GEMINI_25_PRO_INPUT_COST_PER_MILLION_TOKENS = 1.25;
    @UIData public static final double DEFAULT_GEMINI_25_PRO_CACHE_READ_INPUT_COST_PER_MILLION_TOKENS = 0.125;
    @UIData public static final double DEFAULT_GEMINI_25_PRO_OUTPUT_COST_PER_MILLION_TOKENS = 10.0;
    @UIData public static final double DEFAULT_GEMINI_25_FLASH_INPUT_COST_PER_MILLION_TOKENS = 0.30;
    @UIData public static final double DEFAULT_GEMINI_25_FLASH_CACHE_READ_INPUT_COST_PER_MILLION_TOKENS = 0.03;
    @UIData public static final double DEFAULT_GEMINI_25_FLASH_OUTPUT_COST_PER_MILLION_TOKENS = 2.50;
    @UIData public static final double DEFAULT_GEMINI_25_FLASH_LITE_INPUT_COST_PER_MILLION_TOKENS = 0.10;
    @UIData public static final double DEFAULT_GEMINI_25_FLASH_LITE_CACHE_READ_INPUT_COST_PER_MILLION_TOKENS = 0.01;
    @UIData public static final double DEFAULT_GEMINI_25_FLASH_LITE_OUTPUT_COST_PER_MILLION_TOKENS = 0.40;

    /**
     * Application parameter names read by resolvePrice when the matching explicit field is null;
     * each name lines up with one DEFAULT_ constant above.
     */
    private static final String GEMINI_25_PRO_INPUT_COST_PROPERTY =
            "dku.mira.vertex.pricing.gemini25Pro.inputCostPerMillionTokens";
    private static final String GEMINI_25_PRO_CACHE_READ_INPUT_COST_PROPERTY =
            "dku.mira.vertex.pricing.gemini25Pro.cacheReadInputCostPerMillionTokens";
    private static final String GEMINI_25_PRO_OUTPUT_COST_PROPERTY =
            "dku.mira.vertex.pricing.gemini25Pro.outputCostPerMillionTokens";
    private static final String GEMINI_25_FLASH_INPUT_COST_PROPERTY =
            "dku.mira.vertex.pricing.gemini25Flash.inputCostPerMillionTokens";
    private static final String GEMINI_25_FLASH_CACHE_READ_INPUT_COST_PROPERTY =
            "dku.mira.vertex.pricing.gemini25Flash.cacheReadInputCostPerMillionTokens";
    private static final String GEMINI_25_FLASH_OUTPUT_COST_PROPERTY =
            "dku.mira.vertex.pricing.gemini25Flash.outputCostPerMillionTokens";
    private static final String GEMINI_25_FLASH_LITE_INPUT_COST_PROPERTY =
            "dku.mira.vertex.pricing.gemini25FlashLite.inputCostPerMillionTokens";
    private static final String GEMINI_25_FLASH_LITE_CACHE_READ_INPUT_COST_PROPERTY =
            "dku.mira.vertex.pricing.gemini25FlashLite.cacheReadInputCostPerMillionTokens";
    private static final String GEMINI_25_FLASH_LITE_OUTPUT_COST_PROPERTY =
            "dku.mira.vertex.pricing.gemini25FlashLite.outputCostPerMillionTokens";

    public String region;
    public List<String> projectIds = new ArrayList<>();
    public List<String> organizationIds = new ArrayList<>();
    /**
     * May be set to null or a non-positive value; getQueryStabilizationGracePeriodMinutes
     * substitutes 5 in those cases.
     */
    public Integer queryStabilizationGracePeriodMinutes = 5;

    /**
     * Null means "not overridden" and lets resolvePrice fall back to the property and then the
     * default; a negative, NaN or infinite value is not replaced by the default but turns into a
     * price of 0.
     */
    @UINullable public @Nullable Double gemini25ProInputCostPerMillionTokens;
    @UINullable public @Nullable Double gemini25ProCacheReadInputCostPerMillionTokens;
    @UINullable public @Nullable Double gemini25ProOutputCostPerMillionTokens;
    @UINullable public @Nullable Double gemini25FlashInputCostPerMillionTokens;
    @UINullable public @Nullable Double gemini25FlashCacheReadInputCostPerMillionTokens;
    @UINullable public @Nullable Double gemini25FlashOutputCostPerMillionTokens;
    @UINullable public @Nullable Double gemini25FlashLiteInputCostPerMillionTokens;
    @UINullable public @Nullable Double gemini25FlashLiteCacheReadInputCostPerMillionTokens;
    @UINullable public @Nullable Double gemini25FlashLiteOutputCostPerMillionTokens;

    public List<MiraModelPricingConfig> getModelPricingModels() {
        // The nine prices are resolved independently, so an invalid value for one price zeroes
        // only that price and logs its own warning.
        double gemini25ProInputCost = resolvePrice(gemini25ProInputCostPerMillionTokens,
                GEMINI_25_PRO_INPUT_COST_PROPERTY, DEFAULT_GEMINI_25_PRO_INPUT_COST_PER_MILLION_TOKENS);
        double gemini25ProCacheReadInputCost = resolvePrice(gemini25ProCacheReadInputCostPerMillionTokens,
                GEMINI_25_PRO_CACHE_READ_INPUT_COST_PROPERTY,
                DEFAULT_GEMINI_25_PRO_CACHE_READ_INPUT_COST_PER_MILLION_TOKENS);
        double gemini25ProOutputCost = resolvePrice(gemini25ProOutputCostPerMillionTokens,
                GEMINI_25_PRO_OUTPUT_COST_PROPERTY, DEFAULT_GEMINI_25_PRO_OUTPUT_COST_PER_MILLION_TOKENS);
        double gemini25FlashInputCost = resolvePrice(gemini25FlashInputCostPerMillionTokens,
                GEMINI_25_FLASH_INPUT_COST_PROPERTY, DEFAULT_GEMINI_25_FLASH_INPUT_COST_PER_MILLION_TOKENS);
        double gemini25FlashCacheReadInputCost = resolvePrice(gemini25FlashCacheReadInputCostPerMillionTokens,
                GEMINI_25_FLASH_CACHE_READ_INPUT_COST_PROPERTY,
                DEFAULT_GEMINI_25_FLASH_CACHE_READ_INPUT_COST_PER_MILLION_TOKENS);
        double gemini25FlashOutputCost = resolvePrice(gemini25FlashOutputCostPerMillionTokens,
                GEMINI_25_FLASH_OUTPUT_COST_PROPERTY, DEFAULT_GEMINI_25_FLASH_OUTPUT_COST_PER_MILLION_TOKENS);
        double gemini25FlashLiteInputCost = resolvePrice(gemini25FlashLiteInputCostPerMillionTokens,
                GEMINI_25_FLASH_LITE_INPUT_COST_PROPERTY,
                DEFAULT_GEMINI_25_FLASH_LITE_INPUT_COST_PER_MILLION_TOKENS);
        double gemini25FlashLiteCacheReadInputCost = resolvePrice(gemini25FlashLiteCacheReadInputCostPerMillionTokens,
                GEMINI_25_FLASH_LITE_CACHE_READ_INPUT_COST_PROPERTY,
                DEFAULT_GEMINI_25_FLASH_LITE_CACHE_READ_INPUT_COST_PER_MILLION_TOKENS);
        double gemini25FlashLiteOutputCost = resolvePrice(gemini25FlashLiteOutputCostPerMillionTokens,
                GEMINI_25_FLASH_LITE_OUTPUT_COST_PROPERTY,
                DEFAULT_GEMINI_25_FLASH_LITE_OUTPUT_COST_PER_MILLION_TOKENS);

        // The order is significant: three entries per model, in the order input, cache-read input,
        // output. Model i reads indices i*3, i*3+1 and i*3+2, so i=1 takes indices 3, 4 and 5, the
        // three flash prices.
        double[] prices = new double[] {
                gemini25ProInputCost, gemini25ProCacheReadInputCost, gemini25ProOutputCost,
                gemini25FlashInputCost, gemini25FlashCacheReadInputCost, gemini25FlashOutputCost,
                gemini25FlashLiteInputCost, gemini25FlashLiteCacheReadInputCost, gemini25FlashLiteOutputCost
        };

        List<MiraModelPricingConfig> models = new ArrayList<>();
        // The bound of 3 must match both the number of price triples in the array and the branches
        // of the model id ternary; adding a model means extending all three together.
        for (int i = 0; i < 3; i++) {
            String modelId = i == 0
                    ? "gemini-2.5-pro"
                    : i == 1
                    ? "gemini-2.5-flash"
                    : "gemini-2.5-flash-lite";
            // A new config object is built on each call, so the returned list and its entries do
            // not share state between calls.
            MiraModelPricingConfig model = new MiraModelPricingConfig();
            model.providerId = "VERTEX";
            model.presetModelId = modelId;
            model.modelId = modelId;
            model.usePreset = false;
            model.inputCost = prices[i * 3];
            model.cacheReadInputCost = prices[i * 3 + 1];
            model.outputCost = prices[i * 3 + 2];
            models.add(model);
        }
        return models;
    }

    /**
     * Precedence is explicit value, then the application parameter, then shippedDefault. Invalid
     * values return 0 instead of falling through, so an explicit -1.0 logs a warning and yields 0
     * even when a valid property is set.
     */
    private static double resolvePrice(@Nullable Double explicitPrice, String propertyName, double shippedDefault) {
        if (explicitPrice != null) {
            if (!Double.isFinite(explicitPrice) || explicitPrice < 0) {
                logger.warnV("Invalid Vertex price %s=%s; using 0", propertyName, explicitPrice);
                return 0;
            }
            return explicitPrice;
        }

        try {
            // shippedDefault is passed as the fallback for a missing property, so an unset
            // property yields the shipped price; the catch below turns a NumberFormatException
            // from this lookup into a price of 0.
            double configuredDefault = DKUApp.getParams().getDoubleParam(propertyName, shippedDefault);
            if (!Double.isFinite(configuredDefault) || configuredDefault < 0) {
                logger.warnV("Invalid dip.properties value %s=%s; using 0", propertyName, configuredDefault);
                return 0;
            }
            return configuredDefault;
        } catch (NumberFormatException e) {
            logger.warnV(e, "Invalid dip.properties value for %s; using 0", propertyName);
            return 0;
        }
    }

    /**
     * Declared below its first use in resolvePrice; static initialization finishes before any
     * instance can call that method, so the logger is already set by then.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.vertex");

    /**
     * Scanning is supported, while manual adding is refused below.
     */
    @Override
    public boolean canScan() {
        return true;
    }

    @Override
    public boolean canManualAdd() {
        return false;
    }

    /**
     * Each call returns a new scanner tied to the given user and to this infra instance.
     */
    @Override
    public InfraScanner startScan(AuthCtx user) throws Exception {
        return new VertexInfraScanner(user, this);
    }

    @Override
    public BaseLogFetcher startLogFetch(AuthCtx user, KnownAgent agent) throws Exception {
        // The explicit check raises an IllegalArgumentException with a clear message before the
        // cast, instead of a ClassCastException.
        if (!(agent instanceof VertexKnownAgent)) {
            throw new IllegalArgumentException("Expected VertexKnownAgent for Vertex infra");
        }

        return new VertexExecutionsLogFetcher(user, this, (VertexKnownAgent) agent);
    }

    @Override
    public UsageMetricCapabilities getUsageMetricCapabilitiesForAgent(KnownAgent agent) {
        // Vertex agents get the two-flag capabilities (false, true); any other agent gets whatever
        // the no-argument constructor sets.
        return agent instanceof VertexKnownAgent ? new UsageMetricCapabilities(false, true) : new UsageMetricCapabilities();
    }

    @Override
    public boolean supportsOperationalMetricsFetchForAgent(KnownAgent agent) {
        // Returns true for the same agents that startOperationalMetricsFetch accepts, so checking
        // this first avoids the exception there.
        return agent instanceof VertexKnownAgent;
    }

    @Override
    public ScheduleBaseOperationalMetricsFetcher startOperationalMetricsFetch(AuthCtx user, KnownAgent agent) throws Exception {
        if (!(agent instanceof VertexKnownAgent)) {
            throw new IllegalArgumentException("Expected VertexKnownAgent for Vertex infra");
        }

        // Like the log fetcher, a new fetcher is created on each call, bound to the user, this
        // infra and the cast agent.
        return new VertexOperationalMetricsFetcher(user, this, (VertexKnownAgent) agent);
    }

    public int getQueryStabilizationGracePeriodMinutes() {
        // Any value that is null or not positive falls back to 5: null gives 5, 0 gives 5, -3
        // gives 5, and 10 stays 10.
        return queryStabilizationGracePeriodMinutes != null && queryStabilizationGracePeriodMinutes > 0 ? queryStabilizationGracePeriodMinutes : 5;
    }
}
