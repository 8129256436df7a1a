/*
 * Base for data quality rules that keeps the shared identity and run settings (id, type, display
 * name, compute mode, autoRun, enabled) and leaves running and validation to subclasses. Ids come
 * either from a random 8-character key or, through ensureIdUsingCheckLegacyId, from an existing id
 * made unique against a set of ids already taken. The JSON adapter routes each rule by its "type"
 * string to either the AbstractNewDataQualityRule polymorphic mapping or the Check adapter.
 * registerJsonAdapters installs that adapter for DataQualityRule in JSON.
 */
package com.daltetra.dip.dataquality;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataquality.rules.AbstractNewDataQualityRule;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.metrics.checks.Check;
import com.daltetra.dip.metrics.probes.Probe;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.PolyClassMetadata;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

@UIModel
public abstract class DataQualityRule {
    /**
     * Private and set only through ensureId, ensureIdUsingCheckLegacyId, initializeId or withId;
     * it may be blank until one of them runs.
     */
    private String id;
    public String type;
    public String displayName = "";
    /**
     * Returned by getComputeMode.
     */
    public Probe.ComputeMode computeOnBuildMode = Probe.ComputeMode.PARTITION;
    public boolean autoRun = true;
    public boolean enabled = true;

    public void ensureId() {
        // Blank covers null, empty and whitespace-only ids, all of which are replaced with a fresh
        // random key; a non-blank id is kept.
        if (StringUtils.isBlank(id)) {
            initializeId();
        }
    }

    /**
     * Returns the resulting id but does not add it to alreadyUsedIds; DataQualityRuleSet records
     * it itself.
     */
    public String ensureIdUsingCheckLegacyId(Set<String> alreadyUsedIds) {
        String computedId = getId();
        if (StringUtils.isBlank(computedId)) {
            initializeId();
        } else if (alreadyUsedIds.contains(computedId)) {
            // The numeric suffix starts at the number of used ids and grows until the hash is
            // unused. Example: with used ids {"a1b2", "c3d4"} and id "a1b2", the first candidate
            // is the first 8 hex characters of the MD5 of "a1b22", then of "a1b23", and so on.
            int i = alreadyUsedIds.size();
            do {
                this.id = DigestUtils.md5Hex(computedId + i++).substring(0, 8);
            } while (alreadyUsedIds.contains(this.id));
        } else {
            this.id = computedId;
        }
        return this.id;
    }

    public Probe.ComputeMode getComputeMode() {
        return computeOnBuildMode;
    }

    public abstract void updateDisplayName();

    /**
     * Overwrites any existing id unconditionally.
     */
    public void initializeId() {
        id = SecretKeyGenerator.generate(8);
    }

    /**
     * Returns this so the call can be chained, as DataQualityTemplate does after copying a rule.
     */
    public DataQualityRule withId(String id) {
        this.id = id;
        return this;
    }


    @VisibleForTesting
    public DataQualityRule withDisplayName(String displayName) {
        this.displayName = displayName;
        return this;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getDisplayName() {
        return displayName;
    }

    public static void registerJsonAdapters() {
        JSON.registerAdapter(DataQualityRule.class, getRuleAdapter());
    }

    public static JSON.Adapter<DataQualityRule> getRuleAdapter() {
        JSON.Adapter<Check> checkAdapter = Check.getAdapter();
        final PolyClassMetadata newRulesPolyMeta = JSON.getPolyJsonMeta(AbstractNewDataQualityRule.class);
        return new JSON.Adapter<DataQualityRule>() {
            @Override
            public DataQualityRule deserialize(JsonElement json, Type type,
                                   JsonDeserializationContext ctx) throws JsonParseException {
                JsonObject jsonObj = json.getAsJsonObject();
                // The "type" member is required, and its value decides which route the rule takes.
                String ruleType = jsonObj.get("type").getAsString();
                Class<?> clazz = newRulesPolyMeta.getClassFromType(ruleType);
                // Types unknown to the AbstractNewDataQualityRule metadata are treated as checks
                // and parsed by the Check adapter.
                if (clazz == null) {
                    return (DataQualityRule) checkAdapter.deserialize(json, type, ctx);
                } else {
                    // Known types are deserialized through the Gson context as
                    // AbstractNewDataQualityRule.
                    return (DataQualityRule) ctx.deserialize(json, AbstractNewDataQualityRule.class);
                }
            }

            @Override
            public JsonElement serialize(DataQualityRule rule, Type type,
                                         JsonSerializationContext ctx) {
                if (rule instanceof Check) {
                    return checkAdapter.serialize((Check)rule, type, ctx);
                } else if (rule instanceof AbstractNewDataQualityRule) {
                    return ctx.serialize(rule, AbstractNewDataQualityRule.class);
                } else {
                    // Any DataQualityRule that is neither a Check nor an
                    // AbstractNewDataQualityRule makes serialization fail here.
                    throw new IllegalStateException("Unknown rule type: " + rule.getClass().getCanonicalName());
                }
            }
        };
    }

    /**
     * Compute the rule
     * @param authCtx the auth ctx to run the rule under
     * @param ctx the metrics run ctx
     * @return a CheckResult corresponding to the rule
     */
    public abstract AbstractCheckContext.CheckResult run(AuthCtx authCtx,
                                                         AbstractCheckContext ctx,
                                                         MetricsComputationService.MetricsCheckRunReport report) throws Exception;

    /**
     * Check the validity of configuration of this rule (does not access the dataset, do not communicate with backend, etc.)
     * This method is called with a "merged" dataset: we assume that the ModelMerger has already performed the merge, so use dataset directly.
     */
    public abstract @Nullable RuleValidationError verifyConfig(Dataset dataset);

    /**
     * Perform some early checks to fail fast in the UI
     * This method is called with a "merged" dataset: we assume that the ModelMerger has already performed the merge, so use dataset directly.
     */

    public abstract @Nullable RuleValidationError verifyPreConditions(Dataset dataset, List<MetricsComputationService.ValuedMetric> metrics);

    /**
     * By default this throws UnsupportedOperationException, so each rule that takes part in
     * failed-row extraction has to override it.
     */
    public void accept(FailedRowsExtractRuleVisitor visitor) {
        throw new UnsupportedOperationException("Not implemented yet for rule " + getClass());
    }

}
