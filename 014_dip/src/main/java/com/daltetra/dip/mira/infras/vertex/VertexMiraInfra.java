/*
 * Describes a Vertex-backed agent infrastructure that sits on a named connection and hands work to
 * Vertex-specific helpers: a scanner to discover agents, an interaction log fetcher, an
 * operational metrics fetcher and an activation manager. Every agent-specific entry point accepts
 * only VertexKnownAgent and either rejects or reports no support for other agents. Platform
 * activation means only deletion, carried out by VertexPlatformActivationManager, which reads the
 * region and connection from this object. Model pricing is resolved per price in this order: the
 * explicit field on this object, then an application parameter, then the shipped default constant.
 */
package com.daltetra.dip.mira.infras.vertex;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraModelPricingConfig;
import com.daltetra.dip.mira.datamodel.PlatformActivationState;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.MiraInfraWithConnection;
import com.daltetra.dip.mira.infras.PlatformActivationSupport;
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
     * Shipped per-million-token defaults, used by resolvePrice only when both the matching field
     * is null and the application parameter is absent.
     */
    @UIData
    public static final double DEFAULT_GEMINI_25_PRO_INPUT_COST_PER_MILLION_TOKENS = 1.25;
    @UIData
    public static final double DEFAULT_GEMINI_25_PRO_CACHE_READ_INPUT_COST_PER_MILLION_TOKENS = 0.125;
    @UIData
    public static final double DEFAULT_GEMINI_25_PRO_OUTPUT_COST_PER_MILLION_TOKENS = 10.0;

    @UIData
    public static final double DEFAULT_GEMINI_25_FLASH_INPUT_COST_PER_MILLION_TOKENS = 0.3;
    @UIData
    public static final double DEFAULT_GEMINI_25_FLASH_CACHE_READ_INPUT_COST_PER_MILLION_TOKENS = 0.03;
    @UIData
    public static final double DEFAULT_GEMINI_25_FLASH_OUTPUT_COST_PER_MILLION_TOKENS = 2.5;

    @UIData
    public static final double DEFAULT_GEMINI_25_FLASH_LITE_INPUT_COST_PER_MILLION_TOKENS = 0.1;
    @UIData
    public static final double DEFAULT_GEMINI_25_FLASH_LITE_CACHE_READ_INPUT_COST_PER_MILLION_TOKENS = 0.01;
    @UIData
    public static final double DEFAULT_GEMINI_25_FLASH_LITE_OUTPUT_COST_PER_MILLION_TOKENS = 0.4;

    /**
     * Application parameter keys consulted when the matching price field is null; each key pairs
     * with one field and one default constant below.
     */
    private static final String GEMINI_25_PRO_INPUT_COST_PROPERTY = "dku.mira.vertex.pricing.gemini25Pro.inputCostPerMillionTokens";
    private static final String GEMINI_25_PRO_CACHE_READ_INPUT_COST_PROPERTY = "dku.mira.vertex.pricing.gemini25Pro.cacheReadInputCostPerMillionTokens";
    private static final String GEMINI_25_PRO_OUTPUT_COST_PROPERTY = "dku.mira.vertex.pricing.gemini25Pro.outputCostPerMillionTokens";
    private static final String GEMINI_25_FLASH_INPUT_COST_PROPERTY = "dku.mira.vertex.pricing.gemini25Flash.inputCostPerMillionTokens";
    private static final String GEMINI_25_FLASH_CACHE_READ_INPUT_COST_PROPERTY = "dku.mira.vertex.pricing.gemini25Flash.cacheReadInputCostPerMillionTokens";
    private static final String GEMINI_25_FLASH_OUTPUT_COST_PROPERTY = "dku.mira.vertex.pricing.gemini25Flash.outputCostPerMillionTokens";
    private static final String GEMINI_25_FLASH_LITE_INPUT_COST_PROPERTY = "dku.mira.vertex.pricing.gemini25FlashLite.inputCostPerMillionTokens";
    private static final String GEMINI_25_FLASH_LITE_CACHE_READ_INPUT_COST_PROPERTY = "dku.mira.vertex.pricing.gemini25FlashLite.cacheReadInputCostPerMillionTokens";
    private static final String GEMINI_25_FLASH_LITE_OUTPUT_COST_PROPERTY = "dku.mira.vertex.pricing.gemini25FlashLite.outputCostPerMillionTokens";

    /**
     * Trimmed and required by the activation manager; a blank region makes deletion fail before
     * any request is sent.
     */
    public String region;

    public List<String> projectIds = new ArrayList<>();
    public List<String> organizationIds = new ArrayList<>();
    /**
     * Read through getQueryStabilizationGracePeriodMinutes, which replaces null or non-positive
     * values with 5.
     */
    public Integer queryStabilizationGracePeriodMinutes = 5;

    /**
     * Null means fall back to the application parameter, then to the shipped default; the same
     * rule applies to every nullable price field below.
     */
    @UINullable
    public @Nullable Double gemini25ProInputCostPerMillionTokens;

    @UINullable
    public @Nullable Double gemini25ProCacheReadInputCostPerMillionTokens;

    @UINullable
    public @Nullable Double gemini25ProOutputCostPerMillionTokens;

    @UINullable
    public @Nullable Double gemini25FlashInputCostPerMillionTokens;

    @UINullable
    public @Nullable Double gemini25FlashCacheReadInputCostPerMillionTokens;

    @UINullable
    public @Nullable Double gemini25FlashOutputCostPerMillionTokens;

    @UINullable
    public @Nullable Double gemini25FlashLiteInputCostPerMillionTokens;

    @UINullable
    public @Nullable Double gemini25FlashLiteCacheReadInputCostPerMillionTokens;

    @UINullable
    public @Nullable Double gemini25FlashLiteOutputCostPerMillionTokens;

    @Override
    public PlatformActivationSupport getPlatformActivationSupport(KnownAgent agent) {
        // Only Vertex agents can be changed on the platform, and the only supported change is
        // deletion.
        return agent instanceof VertexKnownAgent ? PlatformActivationSupport.DELETE : PlatformActivationSupport.NONE;
    }

    @Override
    public void setPlatformActivationState(
        AuthCtx user,
        List<KnownAgent> agents,
        PlatformActivationState platformActivationState,
        AbstractMiraInfra.PlatformActivationCallback callback
    ) throws Exception {
        // A new manager is built on each call, so it picks up the current region and connection
        // name of this infrastructure.
        new VertexPlatformActivationManager(user, this).setActivation(agents, platformActivationState, callback);
    }

    @Override
    public @Nullable String getPlatformActivationConfirmationMessage(List<KnownAgent> agents, PlatformActivationState target) {
        // Only disabling needs a warning, because here disabling means permanently deleting the
        // reasoning engine; any other target gets no message.
        if (target != PlatformActivationState.DISABLED) {
            return null;
        }
        return "The Vertex reasoning engine and all its child resources, including sessions, will be permanently deleted and cannot be restored by DSS.";
    }

    @Override
    public List<MiraModelPricingConfig> getModelPricingModels() {
        // Order matters: three prices per model (input, cache-read, output) for pro, flash and
        // flash-lite, which the loop below reads by index.
        double[] prices = new double[] {
            resolvePrice(gemini25ProInputCostPerMillionTokens, GEMINI_25_PRO_INPUT_COST_PROPERTY, DEFAULT_GEMINI_25_PRO_INPUT_COST_PER_MILLION_TOKENS),
            resolvePrice(gemini25ProCacheReadInputCostPerMillionTokens, GEMINI_25_PRO_CACHE_READ_INPUT_COST_PROPERTY, DEFAULT_GEMINI_25_PRO_CACHE_READ_INPUT_COST_PER_MILLION_TOKENS),
            resolvePrice(gemini25ProOutputCostPerMillionTokens, GEMINI_25_PRO_OUTPUT_COST_PROPERTY, DEFAULT_GEMINI_25_PRO_OUTPUT_COST_PER_MILLION_TOKENS),
            resolvePrice(gemini25FlashInputCostPerMillionTokens, GEMINI_25_FLASH_INPUT_COST_PROPERTY, DEFAULT_GEMINI_25_FLASH_INPUT_COST_PER_MILLION_TOKENS),
            resolvePrice(gemini25FlashCacheReadInputCostPerMillionTokens, GEMINI_25_FLASH_CACHE_READ_INPUT_COST_PROPERTY, DEFAULT_GEMINI_25_FLASH_CACHE_READ_INPUT_COST_PER_MILLION_TOKENS),
            resolvePrice(gemini25FlashOutputCostPerMillionTokens, GEMINI_25_FLASH_OUTPUT_COST_PROPERTY, DEFAULT_GEMINI_25_FLASH_OUTPUT_COST_PER_MILLION_TOKENS),
            resolvePrice(gemini25FlashLiteInputCostPerMillionTokens, GEMINI_25_FLASH_LITE_INPUT_COST_PROPERTY, DEFAULT_GEMINI_25_FLASH_LITE_INPUT_COST_PER_MILLION_TOKENS),
            resolvePrice(gemini25FlashLiteCacheReadInputCostPerMillionTokens, GEMINI_25_FLASH_LITE_CACHE_READ_INPUT_COST_PROPERTY, DEFAULT_GEMINI_25_FLASH_LITE_CACHE_READ_INPUT_COST_PER_MILLION_TOKENS),
            resolvePrice(gemini25FlashLiteOutputCostPerMillionTokens, GEMINI_25_FLASH_LITE_OUTPUT_COST_PROPERTY, DEFAULT_GEMINI_25_FLASH_LITE_OUTPUT_COST_PER_MILLION_TOKENS)
        };

        // prices holds input, cache-read and output cost for each model, in model order
        List<MiraModelPricingConfig> models = new ArrayList<>();
        // The bound 3 must match the number of models in the switch and one third of the array
        // length. For example, i = 1 gives flash with input prices[3], cache-read prices[4] and
        // output prices[5].
        for (int i = 0; i < 3; i++) {
            String modelId = switch (i) {
                case 0 -> "gemini-2.5-pro";
                case 1 -> "gemini-2.5-flash";
                default -> "gemini-2.5-flash-lite";
            };
            MiraModelPricingConfig model = new MiraModelPricingConfig();
            model.providerId = "VERTEX";
            model.presetModelId = modelId;
            model.modelId = modelId;
            // Costs are filled in explicitly from the resolved prices, and the preset and model
            // ids are set to the same identifier.
            model.usePreset = false;
            model.inputCost = prices[i * 3];
            model.cacheReadInputCost = prices[i * 3 + 1];
            model.outputCost = prices[i * 3 + 2];
            models.add(model);
        }
        return models;
    }

    /**
     * Returns the explicit price if set, else the application parameter, passing the shipped
     * default as the fallback. An invalid value at either level yields 0 with a warning, not the
     * default. For example, a field of -1.0 gives 0; a null field with no parameter gives 1.25 for
     * pro input.
     */
    private static double resolvePrice(@Nullable Double explicitPrice, String propertyName, double shippedDefault) {
        if (explicitPrice != null) {
            // Double.isFinite rejects NaN and both infinities, and the second test rejects
            // negative prices.
            if (!Double.isFinite(explicitPrice) || explicitPrice < 0) {
                logger.warnV("Invalid Gemini price %s=%s; using 0", propertyName, explicitPrice);
                return 0;
            }
            return explicitPrice;
        }

        try {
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
     * Static, so it is initialized when the class loads, before any instance can call resolvePrice
     * even though it is declared after that method.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.vertex");

    @Override
    public boolean canScan() {
        return true;
    }

    /**
     * Agents for this infrastructure are discovered through startScan, not added by hand.
     */
    @Override
    public boolean canManualAdd() {
        return false;
    }

    @Override
    public InfraScanner startScan(AuthCtx user) throws Exception {
        return new VertexInfraScanner(user, this);
    }

    @Override
    public BaseInteractionLogHandler createInteractionLogHandler(AuthCtx user, KnownAgent agent) throws Exception {
        // Checking the type first gives a clear IllegalArgumentException instead of a
        // ClassCastException on the cast below.
        if (!(agent instanceof VertexKnownAgent)) {
            throw new IllegalArgumentException("Expected VertexKnownAgent for Gemini Agent Platform infrastructure");
        }
        return new VertexExecutionsLogFetcher(user, this, (VertexKnownAgent) agent);
    }

    @Override
    public AbstractMiraInfra.UsageMetricCapabilities getUsageMetricCapabilitiesForAgent(KnownAgent agent) {
        // Vertex agents get capabilities built with the flags false and true; any other agent gets
        // the no-argument default.
        return agent instanceof VertexKnownAgent ? new AbstractMiraInfra.UsageMetricCapabilities(false, true) : new AbstractMiraInfra.UsageMetricCapabilities();
    }

    @Override
    public boolean supportsTokenMetricsForAgent(KnownAgent agent) {
        return agent instanceof VertexKnownAgent;
    }

    @Override
    public boolean supportsOperationalMetricsFetchForAgent(KnownAgent agent) {
        // Matches the type guard in startOperationalMetricsFetch, so callers that check this first
        // never hit that exception.
        return agent instanceof VertexKnownAgent;
    }

    @Override
    public ScheduleBaseOperationalMetricsFetcher startOperationalMetricsFetch(AuthCtx user, KnownAgent agent) throws Exception {
        if (!(agent instanceof VertexKnownAgent)) {
            throw new IllegalArgumentException("Expected VertexKnownAgent for Gemini Agent Platform infrastructure");
        }
        return new VertexOperationalMetricsFetcher(user, this, (VertexKnownAgent) agent);
    }

    /**
     * Example: null, 0 or -3 give 5, while 10 gives 10.
     */
    public int getQueryStabilizationGracePeriodMinutes() {
        if (queryStabilizationGracePeriodMinutes == null || queryStabilizationGracePeriodMinutes <= 0) {
            return 5;
        }
        return queryStabilizationGracePeriodMinutes;
    }
}
