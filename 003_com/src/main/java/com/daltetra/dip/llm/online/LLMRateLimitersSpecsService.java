/*
 * Turns the applicable rate-limiting settings into limiter specs and answers which specs apply to
 * a given provider, model and purpose. It builds one kind of spec for each provider and purpose,
 * and another for each provider, purpose and configured model. Settings are read at startup and
 * again on each "rate-limiting-settings-changed" event. Each rebuild compares the new sets with
 * the old ones and publishes an LLMRateLimitersSpecsChanged event listing the specs that no longer
 * hold. When no per-model spec matches a request, specs are derived from the matching per-purpose
 * specs and remembered by their source, so a later rebuild can report them too.
 */
package com.daltetra.dip.llm.online;

import com.daltetra.dip.dao.GeneralSettingsDAO.RateLimitingConfig;
import com.daltetra.dip.dao.GeneralSettingsDAO.RateLimitingProviderSettings;
import com.daltetra.dip.llm.online.LLMRateLimitingRunnerService.LLMRateLimiterContext;
import com.daltetra.dip.llm.online.LLMRateLimitingRunnerService.RateLimitingPurpose;
import com.daltetra.dip.server.notifications.backend.LLMRateLimitersSpecsChanged;
import com.daltetra.dip.server.services.IPubSubService;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LLMRateLimitersSpecsService {

    @Autowired private LLMRateLimitingSettingsService llmRateLimitingSettingsService;
    @Autowired private IPubSubService pubSubService;

    // even though these two objects are mutable, they are only interacted with (add/remove/iterate) under a synchronized block, so they do not need to be thread safe
    private HashSet<LLMRateLimiterSpec> perPurposeSpecs = new HashSet<>();
    private HashSet<LLMRateLimiterSpec> perModelSpecs = new HashSet<>();

    // map for all derived specs
    // as for `perPurposeSpecs` and `perModelSpecs`, the map and the HashSet values do not need to be synchronized at their level
    private final Map<LLMRateLimiterSpec, HashSet<LLMRateLimiterSpec>> derivedSpecsByPerPurposeSpec = new HashMap<>();
    
    @VisibleForTesting
    Map<LLMRateLimiterSpec, HashSet<LLMRateLimiterSpec>> getDerivedRateLimiterSpecsByPerPurposeSpec() {
        return derivedSpecsByPerPurposeSpec;
    }

    @PostConstruct
    public void init() throws IOException {
        // Loads the specs once before subscribing, so queries get answers even if no settings
        // change is ever published.
        updateRateLimiterSpecs();
        pubSubService.subscribe("rate-limiting-settings-changed", evt -> {
            updateRateLimiterSpecs();
        });
    }

    @VisibleForTesting
    void updateRateLimiterSpecs() {
        Map<String, RateLimitingProviderSettings> applicableSettings = llmRateLimitingSettingsService.getApplicableSettings();
        HashSet<LLMRateLimiterSpec> newPerPurposeSpecs = new HashSet<>();
        HashSet<LLMRateLimiterSpec> newPerModelSpecs = new HashSet<>();
        // The new sets are built without holding the lock; only the comparison and swap below need
        // it.
        for (String providerId: applicableSettings.keySet()) {
            RateLimitingProviderSettings applicableProviderSettings = applicableSettings.get(providerId);
            for (RateLimitingPurpose purpose: RateLimitingPurpose.values()) {
                RateLimitingConfig providerConfig = applicableProviderSettings.getConfigForPurpose(purpose);
                if (providerConfig != null) {
                    newPerPurposeSpecs.add(LLMRateLimiterSpec.of(providerId, purpose, providerConfig));
                }
                // A per-model spec is made for every purpose, even when the provider has no config
                // for that purpose; providerConfig may then be null, and the factory takes the
                // limits from the model config alone.
                for (Entry<String, RateLimitingConfig> modelEntry : applicableProviderSettings.perModelConfigs.entrySet()) {
                    newPerModelSpecs.add(LLMRateLimiterSpec.of(providerId, purpose, providerConfig, modelEntry.getKey(), modelEntry.getValue()));
                }
            }
        }
        List<LLMRateLimiterSpec> deprecatedSpecs;
        // Both diff steps compare against the old sets, so they must run before the swap;
        // getDeprecatedSpecs must also run before the cleanup, since it reads the derived specs
        // that the cleanup removes.
        synchronized (this) {
            deprecatedSpecs = getDeprecatedSpecs(newPerPurposeSpecs, newPerModelSpecs);
            cleanDeprecatedDerivedSpecsEntries(newPerPurposeSpecs);
            perPurposeSpecs = newPerPurposeSpecs;
            perModelSpecs = newPerModelSpecs;
        }

        // Publishing happens after the lock is released, and nothing is sent when the settings
        // produce the same specs as before.
        if (!deprecatedSpecs.isEmpty()) {
            pubSubService.publish(new LLMRateLimitersSpecsChanged(deprecatedSpecs));
        }
    }

    private synchronized List<LLMRateLimiterSpec> getDeprecatedSpecs(HashSet<LLMRateLimiterSpec> newPerPurposeSpecs, HashSet<LLMRateLimiterSpec> newPerModelSpecs) {
        // Specs compare by all their fields, limits included, so changing a limit from 100 to 50
        // requests makes the old spec count as removed.
        Set<LLMRateLimiterSpec> deprecatedPerPurpose = new HashSet<>(perPurposeSpecs);
        Set<LLMRateLimiterSpec> deprecatedPerModel = new HashSet<>(perModelSpecs);
        deprecatedPerPurpose.removeAll(newPerPurposeSpecs);
        deprecatedPerModel.removeAll(newPerModelSpecs);
        
        // specs derived from a deprecated per-purpose spec are deprecated as well
        List<LLMRateLimiterSpec> deprecatedSpecs = new ArrayList<>();
        for (LLMRateLimiterSpec perPurposeSpec: deprecatedPerPurpose) {
            // Only the specs derived from a removed per-purpose spec are listed here, not the
            // per-purpose spec itself.
            deprecatedSpecs.addAll(derivedSpecsByPerPurposeSpec.getOrDefault(perPurposeSpec, new HashSet<>()));
        }
        deprecatedSpecs.addAll(deprecatedPerModel);

        // for newly created LLMRateLimiterSpec in `perModelSpecs`, if there are TPM or RPM rules derived from existing or deleted perPurposeSpecs, they are deprecated.
        deprecatedSpecs.addAll(getDeprecatedDerivedSpecs(newPerModelSpecs));
        return deprecatedSpecs;
    }

    private synchronized void cleanDeprecatedDerivedSpecsEntries(HashSet<LLMRateLimiterSpec> newPerPurposeSpecs) {
        // Recomputes the same difference as getDeprecatedSpecs, because that method returns only
        // the combined list.
        HashSet<LLMRateLimiterSpec> deprecatedPerPurpose = new HashSet<>(perPurposeSpecs);
        deprecatedPerPurpose.removeAll(newPerPurposeSpecs);
        for (LLMRateLimiterSpec deprecatedPerPurposeSpec: deprecatedPerPurpose) {
            derivedSpecsByPerPurposeSpec.remove(deprecatedPerPurposeSpec);
        }
    }

    /**
     * Find the matching tpm/rpm configs given the purpose, provider and model.
     */
    public synchronized List<LLMRateLimiterSpec> getApplicableRateLimiterSpecs(LLMRateLimiterContext context) {
        // Per-model specs take precedence: per-purpose specs are consulted only when none of them
        // matches.
        List<LLMRateLimiterSpec> applicableRateLimiterSpecs = getMatchingRateLimiters(context, perModelSpecs);
        if (applicableRateLimiterSpecs.isEmpty()) {
            // in this case, we need to derive a new model-specific spec for the provided model and purpose
            applicableRateLimiterSpecs = new ArrayList<>();
            for (LLMRateLimiterSpec provider: getMatchingRateLimiters(context, perPurposeSpecs)) {
                // Each call builds a fresh derived spec; the stored set keeps one copy, because
                // equal specs collapse in a HashSet.
                applicableRateLimiterSpecs.add(getDerivedSpec(provider, context));
            }
        }
        return applicableRateLimiterSpecs;
    }

    private synchronized LLMRateLimiterSpec getDerivedSpec(LLMRateLimiterSpec perPurposeSpec, LLMRateLimiterContext context) {
        LLMRateLimiterSpec derivedConfig = LLMRateLimiterSpec.getDerivedSpec(perPurposeSpec, context.model);
        // Registers the derived spec under its source, so a later settings change can publish it
        // as deprecated.
        derivedSpecsByPerPurposeSpec.computeIfAbsent(perPurposeSpec,
            config -> new HashSet<LLMRateLimiterSpec>()).add(derivedConfig);
        return derivedConfig;
    }

    /**
     * When new specs for models are created after derived specs are cached; they need to be removed because they override model-specific limits.
     */
    private synchronized List<LLMRateLimiterSpec> getDeprecatedDerivedSpecs(HashSet<LLMRateLimiterSpec> newModelSpecs) {
        HashSet<String> newModelTargets = new HashSet<>();
        for (LLMRateLimiterSpec modelSpec: newModelSpecs) {
            newModelTargets.add(getModelTargetKey(modelSpec));
        }
        List<LLMRateLimiterSpec> deprecatedSpecs = new ArrayList<>();
        for (HashSet<LLMRateLimiterSpec> derivedConfigSet: derivedSpecsByPerPurposeSpec.values()) {
            for (LLMRateLimiterSpec derivedSpec: derivedConfigSet) {
                // Example: a derived spec for provider p, model m and purpose X at 100 requests
                // has the same key as a new per-model spec for p, m and X at 50 requests. The two
                // differ, so the derived spec is reported; it is kept when the limits are equal.
                if (newModelTargets.contains(getModelTargetKey(derivedSpec)) && (!newModelSpecs.contains(derivedSpec))) {
                    deprecatedSpecs.add(derivedSpec);
                }
            }
        }
        return deprecatedSpecs;
    }

    private static String getModelTargetKey(LLMRateLimiterSpec spec) {
        // Groups specs by what they target and ignores their limits; a null model prints as
        // "null".
        return spec.provider + "|" + spec.model + "|" + spec.purpose;
    }

    private static List<LLMRateLimiterSpec> getMatchingRateLimiters(LLMRateLimiterContext context, HashSet<LLMRateLimiterSpec> specs) {
        return specs.stream()
                .filter(config -> matches(context, config))
                .collect(Collectors.toList());
    }

    private static boolean matches(LLMRateLimiterContext context, LLMRateLimiterSpec spec) {
        // a spec without model applies to every model of its provider, for its purpose
        if (spec.provider.equals(context.provider) && spec.model == null) {
            return spec.purpose == context.purpose;
        } else {
            // A per-model spec matches only when its model equals the context model, in addition
            // to provider and purpose.
            return spec.provider.equals(context.provider) && spec.model.equals(context.model) && spec.purpose == context.purpose;
        }
    }

    /**
     * Identifies a limiter by provider, optional model, purpose and limits. equals and hashCode
     * cover all of these, so specs work as HashSet members and map keys and must not be modified
     * once stored.
     */
    public static class LLMRateLimiterSpec {
        public String provider;
        public String model;
        public Long maxRequests;
        public Long maxTokens;
        /**
         * None of the factories change this, so it stays at one minute, matching the per-minute
         * values read from the configs.
         */
        public Duration period = Duration.ofMinutes(1);
        public RateLimitingPurpose purpose;

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            LLMRateLimiterSpec that = (LLMRateLimiterSpec) o;
            return Objects.equals(provider, that.provider) && Objects.equals(model, that.model) && Objects.equals(maxRequests, that.maxRequests) && Objects.equals(maxTokens, that.maxTokens) && Objects.equals(period, that.period) && purpose == that.purpose;
        }

        @Override
        public String toString() {
            // Leaves out model and purpose when they are null.
            return "LLMRateLimiterSpec{" + "provider=" + provider + (model != null ? (", model=" + model) : "") + (purpose != null ? (", purpose=" + purpose) : "") + ", maxRequests=" + maxRequests + ", maxTokens=" + maxTokens + ", duration=" + period + '}';
        }

        @Override
        public int hashCode() {
            return Objects.hash(provider, model, maxRequests, maxTokens, purpose, period);
        }

        public static LLMRateLimiterSpec of(String provider, RateLimitingPurpose purpose, RateLimitingConfig config) {
            return of(provider, null, purpose, config);
        }

        public static LLMRateLimiterSpec of(String provider, String model, RateLimitingConfig config) {
            return of(provider, model, null, config);
        }

        private static LLMRateLimiterSpec of(String provider, String model, RateLimitingPurpose purpose, RateLimitingConfig config) {
            LLMRateLimiterSpec llmSpec = new LLMRateLimiterSpec();
            llmSpec.provider = provider;
            llmSpec.model = model;
            llmSpec.purpose = purpose;
            llmSpec.maxRequests = config.requestsPerMinute;
            // Token limits are dropped for purposes that do not support tokens; a null purpose
            // keeps them.
            llmSpec.maxTokens = (purpose == null || purpose.supportsTokens()) ? config.tokensPerMinute : null;
            return llmSpec;
        }

        public static LLMRateLimiterSpec of(String provider, RateLimitingPurpose purpose, RateLimitingConfig providerConfig, String model, RateLimitingConfig modelConfig) {
            LLMRateLimiterSpec llmSpec = new LLMRateLimiterSpec();
            llmSpec.provider = provider;
            llmSpec.model = model;
            llmSpec.purpose = purpose;
            // Model values override provider values field by field. With provider limits of 100
            // requests and 5000 tokens and a model limit of 20 requests with no token limit, the
            // result is 20 requests and 5000 tokens.
            llmSpec.maxRequests = (Long) ObjectUtils.firstNonNull(modelConfig != null ? modelConfig.requestsPerMinute : null,providerConfig != null ? providerConfig.requestsPerMinute : null);
            // purpose.supportsTokens() is called without a null check, so this factory requires a
            // purpose.
            llmSpec.maxTokens = purpose.supportsTokens() ? (Long) ObjectUtils.firstNonNull(modelConfig != null ? modelConfig.tokensPerMinute : null, providerConfig != null ?  providerConfig.tokensPerMinute : null) : null;
            return llmSpec;
        }

        public static LLMRateLimiterSpec getDerivedSpec(LLMRateLimiterSpec that, String model) {
            LLMRateLimiterSpec spec = new LLMRateLimiterSpec();
            spec.provider = that.provider;
            // keep same limits as the perPurpose limiter
            spec.maxRequests = that.maxRequests;
            spec.maxTokens = that.maxTokens;
            spec.purpose = that.purpose;
            // The model comes from the request context, so each distinct model gets its own
            // derived spec per source spec.
            spec.model = model;
            return spec;
        }

    }
}
