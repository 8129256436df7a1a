/*
 * Holds the stored configuration of one dataset: its type, format, schema, partitioning, flow and
 * read/write options, metrics, data-quality rules, lineage and steward. Metrics and data-quality
 * rules can arrive as raw JSON plus a deserialization context through the raw setters, and they
 * are only turned into objects on first access through their getters. The plain setters drop any
 * pending raw JSON. For tagging, the dataset reports the DATASET taggable type, its name as id and
 * display name, and its type as subtype.
 */
package com.daltetra.dip.coremodel;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.datalineage.ManualDataLineage;
import com.daltetra.dip.dataquality.DataQualityRule;
import com.daltetra.dip.dataquality.DataQualityRuleSet;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.SerializedDatasetAdapter;
import com.daltetra.dip.input.DatasetOrdering;
import com.daltetra.dip.labeling.ImageViewSettings;
import com.daltetra.dip.metrics.ProbesSet;
import com.daltetra.dip.metrics.probes.Probe;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.recipes.SelectableCodeEnvContainer;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.OverrideTable;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class SerializedDataset extends TaggableObjectsService.TaggableObject implements Serializable, SelectableCodeEnvContainer {
    private static final long serialVersionUID = -1L;

    @JSON.FileTransient
    public String projectKey;
    @JSON.FileTransient
    public String name;
    @JSON.FileTransient
    public String smartName;
    public String type;
    public boolean managed;

    public String formatType;
    private FormatParams formatParams;
    public String autodetectedFormatId;

    private Schema schema;
    
    public enum RebuildBehavior {
        NORMAL, EXPLICIT, WRITE_PROTECT
    }

    public enum CrossProjectBuildBehaviour {
        DEFAULT,
        STOP,
        TRAVERSE
    }

    public static class FlowOptions implements Serializable {
        private static final long serialVersionUID = -1L;

        public String flowEpoch;
        public String dateBlacklist;
        public boolean virtualizable;
        /**
         * New datasets default to normal rebuild, default cross-project traversal, and no ignoring
         * of an error status on build.
         */
        public RebuildBehavior rebuildBehavior = RebuildBehavior.NORMAL;
        public CrossProjectBuildBehaviour crossProjectBuildBehavior = CrossProjectBuildBehaviour.DEFAULT;
        public boolean ignoreErrorStatusOnBuild = false;
    }

    public static class SerializedCheck {
        public String type;
        public Map<String, String> params = new HashMap<String, String>();
    }

    public static class ReadWriteOptions implements Serializable {
        private static final long serialVersionUID = 1L;

        public boolean preserveOrder;
        /**
         * A fresh options object writes to a single bucket.
         */
        public int writeBuckets = 1;
        public boolean forceSingleOutputFile;
        public String singleOutputFileBaseName;
        public DatasetOrdering defaultReadOrdering = new DatasetOrdering();
    }

    public enum TypeSystemVersion {
        V1, V2
    }

    public static class RemoteFilesSource {
        public boolean useConnection;
        public boolean useGlobalProxy;
        public String url, connection, protocol;
        public String path;

        /**
         * Only url and path go through variable expansion; connection, protocol and both flags
         * stay as given.
         */
        public void expandVariables(VariablesContext vc) {
            this.url = vc.expand(this.url);
            this.path = vc.expand(this.path);
        }
    }

    public static class RemoteFiles {
        public List<RemoteFilesSource> sources = new ArrayList<>();
        public boolean alwaysCheckSync;
    }

    
    /**
     * New instances start on the V2 type system; a value read from JSON replaces this default.
     */
    public TypeSystemVersion typeSystemVersion = TypeSystemVersion.V2;

    // Actual config

    public PartitioningScheme partitioning;

    public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<>();

    public ImageViewSettings imageViewSettings;

    public RemoteFiles remoteFiles;

    public FlowOptions flowOptions = new FlowOptions();

    public OverrideTable overrideTable;

    public ObjectCustomMetadata customMeta = new ObjectCustomMetadata();

    // Metrics

    private JsonElement metricsRaw = null;
    /**
     * Either metricsRaw or metrics is used: the raw element waits here until ensureMetrics builds
     * the object, and then it is cleared.
     */
    private ProbesSet metrics = null;

    private JsonElement metricsChecksRaw = null;
    private DataQualityRuleSet metricsChecks = null;
    
    /**
     * Shared by both raw setters, so the context passed by the latest raw setter call is the one
     * used for both lazy deserializations; transient keeps it out of Java serialization.
     */
    private transient JsonDeserializationContext deserializationContext;

    // Mega internal
    private DatasetHandler.DatasetParams params;

    // ... and checks
    public List<SerializedCheck> checks = new ArrayList<>();

    static {
        // Runs once when the class is initialized, so the adapter factory is registered before the
        // first instance is created.
        JSON.registerFactory(SerializedDatasetAdapter.INSTANCE);
    }
    
    public ReadWriteOptions readWriteOptions = new ReadWriteOptions();
    public boolean featureGroup;

    public String dataSteward;

    public ManualDataLineage manualDataLineage;

    public SerializedDataset() {
        super();
    }

    public SerializedDataset(String type) {
        super();
        this.type = type;
    }

    @Override
    public ITaggingService.TaggableType getTaggableType(){
        return ITaggingService.TaggableType.DATASET;
    }

    @Override
    public String getSubtype() {
        return this.type;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getId() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    @Override
    public void setId(String id) {
        this.name = id;
    }

    public String getFullName() {
        // A null project key or name throws NullPointerException with the given message; with
        // project key "P" and name "d" the result is "P.d".
        Preconditions.checkNotNull(projectKey, "Empty project key");
        Preconditions.checkNotNull(name, "Empty name");
        return projectKey + "." + name;
    }


    public <T extends DatasetHandler.DatasetParams> T getParamsAs(Class<T> clazz) {
        // Throws ClassCastException when the params are of another class, and returns null when no
        // params are set.
        return clazz.cast(getParams());
    }

    private void ensureMetrics() {
        if(metrics == null) {
            // Deserialization needs both the raw element and a context; if either is missing an
            // empty ProbesSet is created instead.
            if(metricsRaw != null && deserializationContext != null) {
                metrics = deserializationContext.deserialize(metricsRaw, ProbesSet.class);
                metricsRaw = null;
            } else {
                metrics = new ProbesSet();
            }
        }
    }
    public ProbesSet getMetrics() {
        ensureMetrics();
        return metrics;
    }
    public void setMetrics(ProbesSet ps) {
        // Clearing the raw element keeps a later lazy load from replacing the set given here.
        metricsRaw = null;
        metrics = ps;
    }
    public void setMetricsRaw(JsonElement elm, JsonDeserializationContext ctx) {
        this.metricsRaw = elm;
        this.deserializationContext = ctx;
    }

    private void ensureDataQualityRuleSet() {
        if(metricsChecks == null) {
            if(metricsChecksRaw != null && deserializationContext != null) {
                metricsChecks = deserializationContext.deserialize(metricsChecksRaw, DataQualityRuleSet.class);
                // After deserializing, rule ids are filled in from legacy check ids and every
                // display name is recomputed, before the raw element is released.
                metricsChecks.ensureRulesIdsUsingCheckLegacyIds(false);
                metricsChecks.getRules().forEach(DataQualityRule::updateDisplayName);
                metricsChecksRaw = null;
            } else {
                metricsChecks = new DataQualityRuleSet();
            }
        }
    }
    /**
     * Never null, because ensureDataQualityRuleSet creates an empty rule set when nothing can be
     * deserialized.
     */
    public @NonNull DataQualityRuleSet getDataQualityRuleSet() {
        ensureDataQualityRuleSet();
        return metricsChecks;
    }
    public void setDataQualityRuleSet(DataQualityRuleSet cs) {
        // As with metrics, dropping the raw element keeps this rule set from being overwritten by
        // a pending lazy load.
        metricsChecksRaw = null;
        metricsChecks = cs;
    }
    public void setDataQualityRuleSetRaw(JsonElement elm, JsonDeserializationContext ctx) {
        this.metricsChecksRaw = elm;
        this.deserializationContext = ctx;
    }

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    public DatasetHandler.DatasetParams getParams() {
        return params;
    }

    public void setParams(DatasetHandler.DatasetParams params) {
        this.params = params;
    }

    public FormatParams getFormatParams() {
        return formatParams;
    }
    public void setFormatParams(FormatParams formatParams) {
        this.formatParams = formatParams;
    }

    public boolean isPartitioned() {
        // A dataset with no scheme, or with a scheme that has no dimension names, counts as not
        // partitioned.
        return partitioning != null && !partitioning.getDimensionNames().isEmpty();
    }

    public void setAllFieldsToNonRawMode() {
        // The getters are called only for their side effect of forcing the lazy deserialization of
        // both raw fields.
        getMetrics();
        getDataQualityRuleSet();
        // Add calls to other fields we might want to set as deserialized, but for now this call is OK
    }

    @Override
    public List<ParamsWithSelectableCodeEnv> collectCodeEnvUsers() {
        List<ParamsWithSelectableCodeEnv> codeEnvUsers = Lists.newArrayList();
        // Using the getters forces both lazy loads first, so raw JSON is deserialized before it is
        // searched; probe configurations are added before rules.
        for (Probe probe : getMetrics().probes) {
            if (probe.getConfiguration() instanceof ParamsWithSelectableCodeEnv) {
                codeEnvUsers.add((ParamsWithSelectableCodeEnv) probe.getConfiguration());
            }
        }
        for (DataQualityRule rule : getDataQualityRuleSet().getRules()) {
            if (rule instanceof ParamsWithSelectableCodeEnv) {
                codeEnvUsers.add((ParamsWithSelectableCodeEnv) rule);
            }
        }
        return codeEnvUsers;
    }

    public String getDataSteward() {
        return dataSteward;
    }

    public void setDataSteward(String dataSteward) {
        this.dataSteward = dataSteward;
    }

    public @Nullable ManualDataLineage getManualDataLineage() {
        // Each read returns the stored lineage passed through withSmartNames for this dataset's
        // project key, and null stays null.
        return manualDataLineage == null ? null : manualDataLineage.withSmartNames(getProjectKey());
    }

    public void setManualDataLineage(@Nullable ManualDataLineage dataLineage) {
        // The lineage is also converted on write, so it depends on projectKey already being set
        // when this is called.
        this.manualDataLineage = dataLineage == null ? null : dataLineage.withSmartNames(getProjectKey());
    }



    /**
     * Replaces the empty "metricsChecks" block written with the "monitor" flag by its legacy
     * form using "runOnBuild", both in the pretty printed and in the compact JSON layouts.
     */
    public static String toJSONAndFixupForDataQuality(String str) {
        // Each pair must match exactly, indentation and line breaks included; a block that has
        // checks, a monitor value of true or other spacing is returned unchanged.
        String newMetricChecksPretty =
                "  \"metricsChecks\": {\n" +
                        "    \"monitor\": false,\n" +
                        "    \"checks\": [],\n" +
                        "    \"displayedState\": {\n" +
                        "      \"checks\": []\n" +
                        "    }\n" +
                        "  }";
        String oldMetricChecksPretty =
                "  \"metricsChecks\": {\n" +
                        "    \"runOnBuild\": false,\n" +
                        "    \"checks\": [],\n" +
                        "    \"displayedState\": {\n" +
                        "      \"checks\": []\n" +
                        "    }\n" +
                        "  }";

        String newMetricChecks = "\"metricsChecks\":{\"monitor\":false,\"checks\":[],\"displayedState\":{\"checks\":[]}}";
        String oldMetricChecks = "\"metricsChecks\":{\"runOnBuild\":false,\"checks\":[],\"displayedState\":{\"checks\":[]}}";
        // The pretty form is replaced first, then the compact form, so a string holding both
        // layouts gets both rewritten.
        return str.replace(newMetricChecksPretty, oldMetricChecksPretty)
                .replace(newMetricChecks, oldMetricChecks);
    }
}
