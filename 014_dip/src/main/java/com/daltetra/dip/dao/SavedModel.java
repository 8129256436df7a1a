/*
 * Holds the stored settings of one saved model in a project. The model can be a classic ML model,
 * an MLflow or proxy model, a fine-tuned LLM, a retrieval-augmented LLM or one of five agent
 * kinds, and the nested types carry the settings each kind keeps on every inline version.
 * SavedModelType chooses the kind, and getType, getMLCategory, getObjectIconPath, getIndexableType
 * and the LLM helpers all branch on it, so adding a kind means checking each of those switches.
 * Structured agents store a graph of polymorphic blocks whose JSON type strings must agree with
 * the PolyJSON mappings and each block's TYPE constant. The LLM collection and remapping methods
 * walk every inline version, guardrails settings first and then the settings of the model's own
 * kind; the remapping method changes those settings in place.
 */
package com.daltetra.dip.dao;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.agents.external.ExternalAgentSettings;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.ConditionalOutput;
import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.datasets.PartitionableHandler;
import com.daltetra.dip.documenttemplating.DocumentTemplatingInput;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.governance.GuardrailsConnectionRemapper;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.retrieval.RAGLLMSettings;
import com.daltetra.dip.metrics.ChecksSet;
import com.daltetra.dip.metrics.ProbesSet;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.projects.importexport.LLMRemappingUtils;
import com.daltetra.dip.projects.importexport.RetrievalAugmentedLLMConnectionsUtils;
import com.daltetra.dip.savedmodels.agents.AgentTypesRegistry;
import com.daltetra.dip.savedmodels.agents.CustomAgentDependenciesCollector;
import com.daltetra.dip.savedmodels.agents.CustomAgentMeta;
import com.daltetra.dip.savedmodels.proxymodels.ProxyModelConfiguration;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2py.annotations.PyModel;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Saved model definition kept per project. It inherits tagging from TaggableObject and
 * partitioning hooks from Partitionable, and getPartitioningSchema and getFlowOptions return this
 * object's own partitioning and flowOptions fields.
 */
@UIModel
public class SavedModel extends TaggableObjectsService.TaggableObject implements Partitionable {

    /**
     * Values of publishPolicy, which starts as UNCONDITIONAL on every new instance.
     */
    public enum ModelPublishPolicy {
        MANUAL,
        UNCONDITIONAL
    }


    /** Cheap but sufficient subset of SM properties for listing */
    @PartOfPublicAPI
    public static class SavedModelListItem extends TaggableObjectsService.TaggableListItem {
        /**
         * Taken from src.getType(), which throws when the source has no savedModelType, so a list
         * item cannot be built for such a model.
         */
        public final MLTask.MLTaskType type;
        /**
         * Left null when the source has no miniTask; otherwise copied from the miniTask whatever
         * the model kind.
         */
        public final MLTask.BackendType backendType;
        /**
         * Filled only when the task type is PREDICTION, by casting the source's miniTask to
         * PredictionMLTask; it stays null for every other task type.
         */
        public PredictionMLTask.@Nullable PredictionType predictionType;
        public SavedModelType savedModelType;
        public boolean disabled;
        /**
         * Read from the first inline version, and only for PLUGIN_AGENT models that have at least
         * one version; otherwise it stays null.
         */
        public String pluginAgentType;

        /**
         * Set for EXTERNAL_AGENT models from the active inline version, falling back to the first
         * version when none matches activeVersion. It stays null when neither exists or the chosen
         * version has no externalAgentSettings.
         */
        public String externalAgentType;

        /**
         * The constructor never sets it, so it stays 0 unless a caller assigns the count after
         * building the item.
         */
        public long versionsCount = 0;
        @Nullable
        public ProxyModelConfiguration proxyModelConfiguration;

        public SavedModelListItem(SavedModel src) {
            super(src);
            this.type = src.getType();
            if (src.miniTask != null) {
                this.backendType = src.miniTask.backendType;
            } else {
                this.backendType = null;
            }
            this.savedModelType = src.savedModelType;
            this.disabled = src.disabled;
            // The emptiness check keeps get(0) from throwing on a plugin agent that has no inline
            // version yet.
            if (this.savedModelType == SavedModelType.PLUGIN_AGENT && !src.inlineVersions.isEmpty()) {
            	this.pluginAgentType = src.inlineVersions.get(0).pluginAgentType;
            }
            if (this.savedModelType == SavedModelType.EXTERNAL_AGENT) {
                // The lookup compares versionId and activeVersion with Objects.equals, so a null
                // activeVersion can still select a version whose versionId is also null.
                SavedModelInlineVersion inlineVersion = src.getActiveSaveModelInlineVersion();
                if (inlineVersion == null && !src.inlineVersions.isEmpty()) {
                    inlineVersion = src.inlineVersions.get(0);
                }
                if (inlineVersion != null && inlineVersion.externalAgentSettings != null) {
                    this.externalAgentType = inlineVersion.externalAgentSettings.externalAgentType;
                }
            }
            this.proxyModelConfiguration = src.proxyModelConfiguration;

            // getType returns PREDICTION for the INTERNAL handling type only when miniTask says
            // so, and always for EXTERNAL_MLFLOW, so in both cases miniTask must be a
            // PredictionMLTask for this cast to succeed.
            if (this.type == MLTask.MLTaskType.PREDICTION) {
                this.predictionType = ((PredictionMLTask) src.miniTask).predictionType;
            }
        }

        /**
         * Returns the same taggable type as SavedModel.getTaggableType on the full object.
         */
        @Override
        public ITaggingService.TaggableType getTaggableType() {
            return ITaggingService.TaggableType.SAVED_MODEL;
        }
    }

    /**
     * Kind of saved model. Each constant carries the handling type that getType switches on.
     * MLFLOW_PYFUNC and PROXY_MODEL share EXTERNAL_MLFLOW, so both report PREDICTION, while every
     * agent and LLM constant has a handling type of its own.
     */
    @UIModel
    public static enum SavedModelType {
		DSS_MANAGED (SavedModelHandlingType.INTERNAL),
		MLFLOW_PYFUNC(SavedModelHandlingType.EXTERNAL_MLFLOW),
		PROXY_MODEL(SavedModelHandlingType.EXTERNAL_MLFLOW),

        PYTHON_AGENT (SavedModelHandlingType.PYTHON_AGENT),
        PLUGIN_AGENT (SavedModelHandlingType.PLUGIN_AGENT),
        TOOLS_USING_AGENT (SavedModelHandlingType.TOOLS_USING_AGENT),
        STRUCTURED_AGENT (SavedModelHandlingType.STRUCTURED_AGENT),
        EXTERNAL_AGENT (SavedModelHandlingType.EXTERNAL_AGENT),

        LLM_GENERIC (SavedModelHandlingType.LLM_GENERIC),
        RETRIEVAL_AUGMENTED_LLM (SavedModelHandlingType.RETRIEVAL_AUGMENTED_LLM)
        ;

		/**
		 * Read by getType; each constant maps to exactly one handling type, fixed by its
		 * constructor argument.
		 */
		public final SavedModelHandlingType savedModelHandlingType;
        SavedModelType(SavedModelHandlingType savedModelHandlingType){
            this.savedModelHandlingType = savedModelHandlingType;
        }

        /**
         * The five agent kinds. RETRIEVAL_AUGMENTED_LLM is not among them;
         * isAgentOrRetrievalAugmentedLlm adds it.
         */
        public boolean isAgent() {
            return this==PYTHON_AGENT || this==PLUGIN_AGENT || this==TOOLS_USING_AGENT || this==STRUCTURED_AGENT || this==EXTERNAL_AGENT;
        }

        public boolean isPluginAgent() {
            return this==PLUGIN_AGENT;
        }

        /**
         * PLUGIN_AGENT and EXTERNAL_AGENT only; the other three agent kinds return false.
         */
        public boolean isSingleVersionAgent() {
            return this==PLUGIN_AGENT || this==EXTERNAL_AGENT;
        }

        /**
         * Tools-using and structured agents, the two kinds whose settings classes extend
         * VisualAgentSettings.
         */
        public boolean isVisualAgent() {
            return this==TOOLS_USING_AGENT || this==STRUCTURED_AGENT;
        }

        public boolean isRetrievalAugmentedLlm() {
            return this==RETRIEVAL_AUGMENTED_LLM;
        }
        public boolean isAgentOrRetrievalAugmentedLlm() {
            return isAgent() || isRetrievalAugmentedLlm();
        }

        /**
         * Defined as the complement of isML, so LLM_GENERIC, RETRIEVAL_AUGMENTED_LLM and every
         * agent kind count as LLM, and a constant added later counts as LLM unless isML lists it.
         */
        public boolean isLLM() {
            return !isML();
        }

        /**
         * Only LLM_GENERIC counts; getIndexableType checks this before its agent test.
         */
        public boolean isFineTunedModel() { return this==LLM_GENERIC; }

        /** Models based on the classic ML paradigm; every other type counts as LLM-based */
        public boolean isML() {
            return this==DSS_MANAGED || this==MLFLOW_PYFUNC || this==PROXY_MODEL;
        }

        /**
         * Same set as isAgentOrRetrievalAugmentedLlm: the five agents plus
         * RETRIEVAL_AUGMENTED_LLM, and no ML or fine-tuned kind. It matches the types for which
         * getInteractionLoggingSelection returns a selection.
         */
        public boolean isCompatibleWithInteractionLoggingAndMetrics() {
            return this.isAgentOrRetrievalAugmentedLlm();
        }
    }

    /**
     * Handling types that getType switches on. Each constant has a case there, so its default
     * branch, which throws Error, is reached only if a constant is added here without a matching
     * case.
     */
    public static enum SavedModelHandlingType {
        INTERNAL,
        EXTERNAL_MLFLOW,

        PYTHON_AGENT,
        PLUGIN_AGENT,
        TOOLS_USING_AGENT,
        STRUCTURED_AGENT,
        EXTERNAL_AGENT,

        LLM_GENERIC,

        RETRIEVAL_AUGMENTED_LLM,
    }

    /**
     * Marked FileTransient like id below. Both are set through the two-argument constructor or the
     * setters, and getProjectKey and getId return them.
     */
    @JSON.FileTransient
    public String  projectKey;
    /**
     * Starts as the constant with INTERNAL handling, which makes getType read miniTask. A model
     * left on this default therefore needs a miniTask before getType, getSubtype or a list item is
     * used.
     */
    public SavedModelType savedModelType = SavedModelType.DSS_MANAGED;

    @JSON.IgnoreDefaultValueForHash("false")
    public boolean disabled = false;

    public ModelPublishPolicy publishPolicy = ModelPublishPolicy.UNCONDITIONAL;
    public SerializedDataset.RebuildBehavior rebuildBehavior = SerializedDataset.RebuildBehavior.EXPLICIT;
    public boolean cleanTemporaryVersionsPostJob;
    @JSON.FileTransient
    public String id;
    public String name;
    public String contentType;
	/**
	 * Static and not final, so it is one value shared by every instance; contentType is the
	 * per-model field.
	 */
	public static String llmFinetuningContentType = "llm/fine-tuning";

    /**
     * Matched against SavedModelInlineVersion.versionId by getActiveSaveModelInlineVersion;
     * nothing here checks that a version with this id exists.
     */
    public String activeVersion;
    public boolean needsInputDataFolder = false;

    /**
     * Read by getMLCategory and getObjectIconPath for PROXY_MODEL, where its protocol string picks
     * the category and the icon. A null value sends both methods to their task-type fallback.
     */
    public @Nullable ProxyModelConfiguration proxyModelConfiguration;

    /**
     * Settings common to every agent kind. SavedModelInlineVersion.getAgentSettings returns one of
     * five settings objects of this type, chosen by the model type.
     */
    public static class AgentSettings {
        public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<>();
        public ContainerExecSelection containerExecSelection = new ContainerExecSelection(ContainerExecSelection.ContainerExecMode.NONE);
        public boolean singleInstance = false;
        /**
         * Each instance starts with its own fresh INHERIT selection, so two settings objects never
         * share one selection object.
         */
        public @NonNull LLMInteractionLoggingSelection interactionLoggingSelection = LLMInteractionLoggingSelection.inherited();

        public AgentSettings() {}
        /**
         * Copy constructor. The property list goes through a JSON deep copy, and the two nested
         * objects go through their own copy constructors instead of sharing the source's
         * references.
         */
        public AgentSettings(AgentSettings other) {
            this.dkuProperties = (List<AbstractSQLConnection.CustomDatabaseProperty>) JSON.deepCopy(other.dkuProperties);
            this.containerExecSelection = new ContainerExecSelection(other.containerExecSelection);
            this.singleInstance = other.singleInstance;
            this.interactionLoggingSelection = new LLMInteractionLoggingSelection(other.interactionLoggingSelection);
        }
    }

    /**
     * Logging choice for an agent or a retrieval-augmented LLM. Explicit settings are kept even
     * while mode is INHERIT or NONE, so setting mode back to EXPLICIT makes the earlier settings
     * visible again.
     */
    public static class LLMInteractionLoggingSelection {
        public enum LoggingMode {
            NONE,    // No logging
            INHERIT, // Use inherited logging settings
            EXPLICIT // Use logging settings attached to the specific usage
        }

        public @NonNull LoggingMode mode;
        /**
         * Private and set by every constructor, which creates or copies it. Only
         * getExplicitSettings exposes it, and it hides the value unless mode is EXPLICIT.
         */
        private @NonNull LLMInteractionLoggingSettings explicitSettings;

        /**
         * Creates default logging settings whatever the mode, so a selection made as INHERIT can
         * later be switched to EXPLICIT without a null check.
         */
        public LLMInteractionLoggingSelection(LoggingMode mode) {
            this.explicitSettings = new LLMInteractionLoggingSettings();
            this.mode = mode;
        }
        /**
         * Copies mode and deep-copies the stored settings through the settings copy constructor,
         * even when mode is not EXPLICIT.
         */
        public LLMInteractionLoggingSelection(LLMInteractionLoggingSelection other) {
            this.mode = other.mode;
            this.explicitSettings = new LLMInteractionLoggingSettings(other.explicitSettings);
        }
        public static LLMInteractionLoggingSelection inherited() { return new LLMInteractionLoggingSelection(LoggingMode.INHERIT); }
        public static LLMInteractionLoggingSelection explicit() { return new LLMInteractionLoggingSelection(LoggingMode.EXPLICIT); }
        public static LLMInteractionLoggingSelection disabled() { return new LLMInteractionLoggingSelection(LoggingMode.NONE); }

        /**
         * Returns null for INHERIT and NONE even though settings are stored, so callers must read
         * null as "not explicit", not as "never configured".
         */
        public @Nullable LLMInteractionLoggingSettings getExplicitSettings() {
            return switch (mode) {
                case EXPLICIT -> explicitSettings; // no defensive copy
                case INHERIT, NONE -> null;
            };
        }

        /**
         * Replaces the stored settings without touching mode; the new value shows through the
         * getter only once mode is EXPLICIT.
         */
        public void setExplicitSettings(@NonNull LLMInteractionLoggingSettings explicitSettings) {
            this.explicitSettings = explicitSettings;
        }

        /**
         * Two INHERIT selections, or two NONE ones, are equal even when their stored settings
         * differ, because the getter hides those settings. EXPLICIT selections also compare the
         * settings.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof LLMInteractionLoggingSelection that)) return false;
            if (mode != that.mode) return false;
            return switch (mode) {
                case EXPLICIT -> Objects.equals(explicitSettings, that.explicitSettings);
                case INHERIT, NONE -> true;
            };
        }

        /**
         * Mirrors equals: hidden settings are left out of the hash for INHERIT and NONE, so equal
         * selections always produce the same hash.
         */
        @Override
        public int hashCode() {
            return switch (mode) {
                case EXPLICIT -> Objects.hash(mode, explicitSettings);
                case INHERIT, NONE -> Objects.hash(mode);
            };
        }
    }

    /**
     * Logging settings for one usage. equals and hashCode cover all five fields, so two settings
     * are equal only when the flush limits, dataset, user and content mode all match.
     */
    public static class LLMInteractionLoggingSettings {
        public enum ContentMode {
            FULL,             // the full content
            NO_LOGS,          // the content without internal logs refs
            NO_LOGS_NO_TRACE, // the content without internal logs refs and trace refs
        }

        /**
         * Default size threshold of 10,000,000 bytes.
         */
        public long flushEveryBytes = 10_000_000L;
        /**
         * Default time threshold of 900 seconds, written as 15 times 60.
         */
        public long flushEveryS = 15*60;
        public @Nullable String datasetName;
        public @Nullable String writeAsUser;
        public ContentMode contentMode;

        /**
         * Both non-copy constructors set contentMode to NO_LOGS_NO_TRACE, the mode that drops both
         * kinds of refs. writeAsUser stays null, and datasetName stays null unless it is passed
         * in.
         */
        public LLMInteractionLoggingSettings() {
            this.contentMode = ContentMode.NO_LOGS_NO_TRACE;
        }
        public LLMInteractionLoggingSettings(@Nullable String datasetName) {
            this.contentMode = ContentMode.NO_LOGS_NO_TRACE;
            this.datasetName = datasetName;
        }
        /**
         * Copies field by field; the strings and the enum are immutable, so the copy shares
         * nothing that can change.
         */
        public LLMInteractionLoggingSettings(LLMInteractionLoggingSettings other) {
            this.flushEveryBytes = other.flushEveryBytes;
            this.flushEveryS = other.flushEveryS;
            this.contentMode = other.contentMode;
            this.datasetName = other.datasetName;
            this.writeAsUser = other.writeAsUser;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof LLMInteractionLoggingSettings that)) return false;
            return flushEveryBytes == that.flushEveryBytes && flushEveryS == that.flushEveryS && Objects.equals(datasetName, that.datasetName) && Objects.equals(writeAsUser, that.writeAsUser) && contentMode == that.contentMode;
        }

        @Override
        public int hashCode() {
            return Objects.hash(flushEveryBytes, flushEveryS, datasetName, writeAsUser, contentMode);
        }
    }

    /**
     * Link from an agent to another taggable object, stored as a taggable type plus a ref string.
     * Python and structured agent settings each hold a list of these.
     */
    public static class AgentDependency {
        public ITaggingService.TaggableType type;
        public String ref;

        public AgentDependency() {}
        public AgentDependency(ITaggingService.TaggableType type, String ref) {
            this.type = type;
            this.ref = ref;
        }
        public AgentDependency(AgentDependency other) {
            this.type = other.type;
            this.ref = other.ref;
        }
    }

    /**
     * Settings for Python agents: a code env, a dependency list and two boxed flags, which start
     * as false for image inputs and true for cost limiting.
     */
    public static class PythonAgentSettings extends AgentSettings {
        public CodeEnvSelection codeEnvSelection = new CodeEnvSelection();

        public List<AgentDependency> dependencies = new ArrayList<>();
        public Boolean supportsImageInputs = false;
        public Boolean canBeBlockedByCostLimiting = true;

        public PythonAgentSettings() {}

        /**
         * Fills the list this instance has already created, so the copy gets a new ArrayList of
         * new AgentDependency objects in the same order as the source.
         */
        public PythonAgentSettings(PythonAgentSettings other) {
            super(other);

            this.codeEnvSelection = new CodeEnvSelection(other.codeEnvSelection);
            for (AgentDependency otherDependency: other.dependencies) {
                dependencies.add(new AgentDependency(otherDependency));
            }
            this.supportsImageInputs = other.supportsImageInputs;
            this.canBeBlockedByCostLimiting = other.canBeBlockedByCostLimiting;
        }
    }

    /**
     * One tool entry of a tools-using agent; the copy constructor copies its three fields
     * directly.
     */
    public static class UsedTool {
        public UsedTool() {}
        public UsedTool(UsedTool other) {
            this.toolRef = other.toolRef;
            this.additionalDescription = other.additionalDescription;
            this.disabled = other.disabled;
        }

        public String toolRef;
        public String additionalDescription;

        public boolean disabled = false;
    }

    /**
     * Settings shared by the two visual agent kinds. The short-term memory horizon and the loop
     * iteration limit are nullable Integers, so null is kept distinct from 0.
     */
    @PyModel
    public static class VisualAgentSettings extends AgentSettings {
        public static enum ImageSupportMode {
            AUTOMATIC, ENABLED, DISABLED
        }

        public boolean shortTermMemoryEnabled = false;
        public @Nullable Integer shortTermMemoryHorizon;
        public @Nullable Integer maxLoopIterations;
        public boolean allowAgentsAsLLM = false;
        public ImageSupportMode imageSupportMode = ImageSupportMode.AUTOMATIC;
        public List<String> skillRefs = new ArrayList<>();

        public VisualAgentSettings() {}

        /**
         * skillRefs is copied into a new list, so adding or removing entries on one side leaves
         * the other unchanged; the String entries themselves are immutable.
         */
        public VisualAgentSettings(VisualAgentSettings other) {
            super(other);
            this.shortTermMemoryEnabled = other.shortTermMemoryEnabled;
            this.shortTermMemoryHorizon = other.shortTermMemoryHorizon;
            this.maxLoopIterations = other.maxLoopIterations;
            this.allowAgentsAsLLM = other.allowAgentsAsLLM;
            this.imageSupportMode = other.imageSupportMode;
            this.skillRefs = new ArrayList<>(other.skillRefs);
        }
    }

    /**
     * Settings for tools-using agents: one LLM, a tool list and completion settings. Its llmId is
     * what getLlmConnections, getLlmIds and remapLLmConnections read or rewrite for this kind.
     */
    @PyModel
    public static class ToolsUsingAgentSettings extends VisualAgentSettings {
        public List<UsedTool> tools = new ArrayList<>();
        public String llmId;
        public String systemPromptAppend;
        /** settings for main LLM calls */
        public LLMClient.CompletionSettings completionSettings = new LLMClient.CompletionSettings();

        public ToolsUsingAgentSettings() {}

        /**
         * A null source list leaves this copy's empty list in place. Otherwise null entries stay
         * null in the same positions, so indexes match the source.
         */
        public ToolsUsingAgentSettings(ToolsUsingAgentSettings other) {
            super(other);

            if (other.tools != null) for (UsedTool otherTool: other.tools) tools.add(otherTool == null ? null : new UsedTool(otherTool));
            this.llmId = other.llmId;
            this.systemPromptAppend = other.systemPromptAppend;
            // The completion settings are copied with a JSON deep copy instead of being shared.
            this.completionSettings = (LLMClient.CompletionSettings) JSON.deepCopy(other.completionSettings);
        }
    }

    /**
     * Deprecated values; nothing in this class reads them.
     */
    @Deprecated
    public enum ToolsUsingAgentMode { SIMPLE, BLOCKS_GRAPH }

    /**
     * Block that names one LLM. getLlmConnections and getLlmIds collect the id only when
     * isLlmInUse is true, while remapLLmConnections rewrites the id on every LLMBlock.
     */
    public interface LLMBlock {
        public String getLlmId();
        public void setLlmId(String llmId);

        /**
         * True unless overridden; RoutingBlock is the only block here that overrides it.
         */
        public default boolean isLlmInUse() {
            return true;
        }
    }

    /**
     * Block with one successor; each implementation returns its own nextBlock field.
     */
    public interface BasicLinearBlock {
        public String getSingleNextBlock();
    }

    /**
     * Block whose tool references can be listed. The single-tool blocks return an empty list when
     * their tool field is null.
     */
    public interface ToolUsingBlock {
        public List<? extends BlockGraphTool> getToolRefs();
    }

    /**
     * Polymorphic JSON mapping from stored type strings to block classes. Each subclass's TYPE
     * constant equals its string here, so the two must change together. Two mappings also list an
     * alias name next to the main type.
     */
    @PolyJSON({
            @Mapping(value=CoreLoopBlock.class,                 type="CORE_LOOP", typeAliases="STANDARD_REACT"),
            @Mapping(value=LLMRequestBlock.class,               type="LLM_REQUEST"),
            @Mapping(value=DelegateToOtherAgentBlock.class,     type="DELEGATE_TO_OTHER_AGENT"),
            @Mapping(value=MandatoryToolCallBlock.class,        type="MANDATORY_TOOL_CALL"),
            @Mapping(value=ManualToolCallBlock.class,           type="MANUAL_TOOL_CALL"),
            @Mapping(value=RoutingBlock.class,                  type="ROUTING"),
            @Mapping(value=ForEachBlock.class,                  type="FOR_EACH"),
            @Mapping(value=ParallelBlock.class,                 type="PARALLEL"),
            @Mapping(value=SetStateEntriesBlock.class,          type="SET_STATE_ENTRIES"),
            @Mapping(value=SetScratchpadEntriesBlock.class,     type="SET_SCRATCHPAD_ENTRIES"),
            @Mapping(value=GenerateOutputBlock.class,           type="GENERATE_OUTPUT", typeAliases="EMIT_OUTPUT"),
            @Mapping(value=GenerateArtifactBlock.class,         type="GENERATE_ARTIFACT"),
            @Mapping(value=EditLastUserMessageBlock.class,      type="EDIT_LAST_USER_MESSAGE"),
            @Mapping(value=ContextCompressionBlock.class,       type="CONTEXT_COMPRESSION"),
            @Mapping(value=PythonCodeBlock.class,               type="PYTHON_CODE"),
            @Mapping(value=ReflectionBlock.class,               type="REFLECTION"),
            @Mapping(value=CustomBlock.class,                   type="CUSTOM"),
    })
    public static abstract class BlocksGraphBlock {
        // Each concrete block returns its own TYPE constant.
        public abstract String getType();

        public String id;
        String description;

        // Where a block's output goes. Most blocks start with ADD_TO_MESSAGES, but ParallelBlock
        // and ForEachBlock leave their outputMode null.
        public enum OutputMode { NONE, ADD_TO_MESSAGES, SAVE_TO_STATE, SAVE_TO_SCRATCHPAD }
    }

    /**
     * Expression text plus its language, which starts as CEL. Expression exit conditions,
     * expression routing clauses and generated keys all use it.
     */
    public static class BlocksGraphExpression {
        public ExpressionLanguage language = ExpressionLanguage.CEL;
        public String expression;

        public enum ExpressionLanguage { CEL, DSS_FORMULA, JQ }
    }

    /**
     * Tool reference inside a block graph. Its type starts as EXPLICIT_TOOL; SUB_AGENT is the only
     * other value.
     */
    public static class BlockGraphTool {
        public BlockGraphTool.Type type = Type.EXPLICIT_TOOL;
        public String toolRef;

        public String subtoolName;

        public enum Type { EXPLICIT_TOOL, SUB_AGENT }
    }

    /**
     * Tool entry used by core-loop and mandatory-tool-call blocks. forwardContext, returnArtifacts
     * and returnSources start as true; enableSetArgs and treatAsJSON start as false.
     */
    public static class BlockGraphReactTool extends BlockGraphTool {
        public BlockGraphReactTool() {}

        public String agentId;

        public String systemPromptPrepend;
        public Boolean forwardContext = true;
        public Boolean returnArtifacts = true;
        public Boolean returnSources = true;

        public String additionalDescription;

        public Boolean enableSetArgs = false;
        public List<SimpleKeyValue> setArgs = new ArrayList<>();

        public OutputHandling outputHandling = OutputHandling.ADD_TO_MESSAGES;
        public boolean treatAsJSON = false;

        /**
         * These three lists have no initializer, so they are null unless set, unlike setArgs
         * above.
         */
        public List<SimpleKeyValue> outputToStoreInMessages;
        public List<SimpleKeyValue> outputToStoreInState;
        public List<SimpleKeyValue> outputToStoreInScratchpad;

        public enum OutputHandling { ADD_TO_MESSAGES, POSTPROCESS_OUTPUT }
    }

    /**
     * Polymorphic mapping for core-loop exit conditions, where each subclass's TYPE must equal its
     * string. Some strings also appear in the routing clause mapping, a separate hierarchy where
     * they name different classes.
     */
    @PolyJSON({
        @Mapping(value=StateHasKeysExitCondition.class,      type="STATE_HAS_KEYS"),
        @Mapping(value=ScratchpadHasKeysExitCondition.class, type="SCRATCHPAD_HAS_KEYS"),
        @Mapping(value=ToolsCalledExitCondition.class,       type="TOOLS_CALLED"),
        @Mapping(value=ExpressionExitCondition.class,        type="EXPRESSION"),
    })
    public static abstract class CoreLoopBlockExitCondition {
        public abstract String getType();

        // Successor block id carried by every exit condition.
        public String nextBlock;
    }

    public static class StateHasKeysExitCondition extends CoreLoopBlockExitCondition {
        public static final String TYPE = "STATE_HAS_KEYS";
        public String getType() { return TYPE; }

        public List<String> stateKeys = new ArrayList<>();
    }

    public static class ScratchpadHasKeysExitCondition extends CoreLoopBlockExitCondition {
        public static final String TYPE = "SCRATCHPAD_HAS_KEYS";
        public String getType() { return TYPE; }

        public List<String> scratchpadKeys = new ArrayList<>();
    }

    public static class ExpressionExitCondition extends CoreLoopBlockExitCondition {
        public static final String TYPE = "EXPRESSION";
        public String getType() { return TYPE; }

        public BlocksGraphExpression expression = new BlocksGraphExpression();
    }

    public static class ToolsCalledExitCondition extends CoreLoopBlockExitCondition {
        public static final String TYPE = "TOOLS_CALLED";
        public String getType() { return TYPE; }

        /**
         * Unlike the key lists of the sibling conditions, this list has no initializer and stays
         * null unless set.
         */
        public List<BlockGraphTool> toolRefs;
    }

    /**
     * Main loop block. getToolRefs returns the same tools list object, typed with a wildcard so
     * callers cannot add to it through that method. The defaults allow 25 loop iterations and 2
     * tool executions at a time.
     */
    public static class CoreLoopBlock extends LLMBaseBlock implements ToolUsingBlock {
        public static final String TYPE = "CORE_LOOP";
        public String getType() { return TYPE; }

        @Override
        public List<? extends BlockGraphTool> getToolRefs() {
            return tools;
        }

        public List<BlockGraphReactTool> tools = new ArrayList<>();
        public List<String> skillRefs = new ArrayList<>();
        public int maxLoopIterations = 25;
        public int maxParallelToolExecutions = 2;
        public boolean stateAware;
        public boolean scratchpadAware;
        /**
         * Each exit condition carries its own nextBlock, alongside the defaultNextBlock field
         * below.
         */
        public List<CoreLoopBlockExitCondition> exitConditions = new ArrayList<>();
        public String defaultNextBlock;
    }

    /**
     * Single LLM request with one successor. All of its LLM fields come from LLMBaseBlock, so it
     * is an LLMBlock that always reports its LLM as in use.
     */
    public static class LLMRequestBlock extends LLMBaseBlock implements BasicLinearBlock {
        public static final String TYPE = "LLM_REQUEST";
        public String getType() { return TYPE; }

        public String nextBlock;

        @Override
        public String getSingleNextBlock() {
            return nextBlock;
        }
    }

    /**
     * Names another agent in agentRef and has prompt fields like LLMBaseBlock, but it is not an
     * LLMBlock, so the LLM collection and remapping methods skip it.
     */
    public static class DelegateToOtherAgentBlock extends BlocksGraphBlock implements BasicLinearBlock {
        public static final String TYPE = "DELEGATE_TO_OTHER_AGENT";
        public String getType() { return TYPE; }

        @Override
        public String getSingleNextBlock() {
            return this.nextBlock;
        }

        public String agentRef;
        @JSON.IgnoreDefaultValueForHash("false")
        public boolean passConversationHistory;
        public String systemPromptBeforeHistory;
        public String systemPromptAfterHistory;
        public String additionalUserMessage;
        public boolean streamOutput;

        public BlocksGraphBlock.OutputMode outputMode = BlocksGraphBlock.OutputMode.ADD_TO_MESSAGES;
        public String outputKey;
        public String nextBlock;
    }

    /**
     * Private abstract base holding the LLM fields of CoreLoopBlock and LLMRequestBlock. It is not
     * mapped itself; its public fields reach JSON through those two subclasses.
     */
    private static abstract class LLMBaseBlock extends BlocksGraphBlock implements LLMBlock {
        @Override
        public String getLlmId() {
            return llmId;
        }

        @Override
        public void setLlmId(String llmId) {
            this.llmId = llmId;
        }

        public String llmId;
        public boolean passConversationHistory;
        public String systemPromptBeforeHistory;
        public String systemPromptAfterHistory;
        public String additionalUserMessage;
        public LLMClient.CompletionSettings completionSettings = new LLMClient.CompletionSettings();
        public boolean streamOutput;

        public BlocksGraphBlock.OutputMode outputMode = BlocksGraphBlock.OutputMode.ADD_TO_MESSAGES;
        public String outputKey;
    }

    /**
     * Single-tool block with its own LLM id, system prompt and completion settings. As an LLMBlock
     * that does not override isLlmInUse, it always counts as using its LLM.
     */
    public static class MandatoryToolCallBlock extends BlocksGraphBlock implements BasicLinearBlock, LLMBlock, ToolUsingBlock {
        public static final String TYPE = "MANDATORY_TOOL_CALL";
        public String getType() { return TYPE; }

        public BlockGraphReactTool tool;

        @Override
        public String getLlmId() {
            return llmId;
        }

        @Override
        public void setLlmId(String llmId) {
            this.llmId = llmId;
        }

        public String llmId;
        public String systemPrompt;
        public LLMClient.CompletionSettings completionSettings = new LLMClient.CompletionSettings();
        public boolean stateAware;

        public String nextBlock;
        public BlocksGraphBlock.OutputMode outputMode = BlocksGraphBlock.OutputMode.ADD_TO_MESSAGES;
        public String outputKey;

        @Override
        public String getSingleNextBlock() {
            return nextBlock;
        }

        @Override
        public List<? extends BlockGraphTool> getToolRefs() {
            // A null tool gives an empty list; otherwise List.of gives an immutable one-element
            // list, so callers cannot add tools through the result.
            if (tool == null) {
                return Collections.emptyList();
            }
            return List.of(tool);
        }
    }

    /**
     * Tool reference with fixed arguments, used only by ManualToolCallBlock.
     */
    public static class ManualToolCall extends BlockGraphTool {
        public List<SimpleKeyValue> setArgs = new ArrayList<>();
    }
    /**
     * Tool call block with no LLM field. Its tool starts non-null, but getToolRefs still returns
     * an empty list if the field is null.
     */
    public static class ManualToolCallBlock extends BlocksGraphBlock implements BasicLinearBlock, ToolUsingBlock {
        public static final String TYPE = "MANUAL_TOOL_CALL";
        public String getType() { return TYPE; }

        @Override
        public List<? extends BlockGraphTool> getToolRefs() {
            if (tool == null) {
                return Collections.emptyList();
            }
            return List.of(tool);
        }

        public ManualToolCall tool = new ManualToolCall();
        public BlocksGraphBlock.OutputMode outputMode = BlocksGraphBlock.OutputMode.ADD_TO_MESSAGES;
        public String outputKey;
        public String nextBlock;

        @Override
        public String getSingleNextBlock() {
            return this.nextBlock;
        }
    }

    /**
     * Polymorphic mapping for routing clauses. AND and OR hold nested clauses, which
     * containsLlmBasedClause walks recursively.
     */
    @PolyJSON({
        @Mapping(value=StateHasKeysRoutingConditionClause.class, type="STATE_HAS_KEYS"),
        @Mapping(value=ScratchpadHasKeysRoutingConditionClause.class, type="SCRATCHPAD_HAS_KEYS"),
        @Mapping(value=ToolsCalledInHistoryRoutingConditionClause.class, type="TOOLS_CALLED"),
        @Mapping(value=ExpressionRoutingConditionClause.class, type="EXPRESSION"),
        @Mapping(value=AndRoutingConditionClause.class,        type="AND"),
        @Mapping(value=OrRoutingConditionClause.class,         type="OR"),
        @Mapping(value=LLMBasedDecisionRoutingConditionClause.class, type="LLM_BASED"),
    })
    @PyModel
    public static abstract class RoutingConditionClause {
        public abstract String getType();
    }
    public static class StateHasKeysRoutingConditionClause extends RoutingConditionClause {
        public static final String TYPE = "STATE_HAS_KEYS";
        public String getType() { return TYPE; }

        public List<String> stateKeys = new ArrayList<>();
    }
    public static class ScratchpadHasKeysRoutingConditionClause extends RoutingConditionClause {
        public static final String TYPE = "SCRATCHPAD_HAS_KEYS";
        public String getType() { return TYPE; }

        public List<String> scratchpadKeys = new ArrayList<>();
    }
    public static class ToolsCalledInHistoryRoutingConditionClause extends RoutingConditionClause {
        public static final String TYPE = "TOOLS_CALLED";
        public String getType() { return TYPE; }

        /**
         * Null unless set, like the list of the matching exit condition.
         */
        public List<BlockGraphTool> toolRefs;
    }
    public static class ExpressionRoutingConditionClause extends RoutingConditionClause {
        public static final String TYPE = "EXPRESSION";
        public String getType() { return TYPE; }

        public BlocksGraphExpression expression = new BlocksGraphExpression();
    }
    public static class AndRoutingConditionClause extends RoutingConditionClause {
        public static final String TYPE = "AND";
        public String getType() { return TYPE; }

        public List<RoutingConditionClause> clauses = new ArrayList<>();
    }
    public static class OrRoutingConditionClause extends RoutingConditionClause {
        public static final String TYPE = "OR";
        public String getType() { return TYPE; }

        public List<RoutingConditionClause> clauses = new ArrayList<>();
    }
    /**
     * Holds prompts but no LLM id of its own. A routing block in clause mode that contains one of
     * these anywhere in its clause tree reports its llmId as in use.
     */
    public static class LLMBasedDecisionRoutingConditionClause extends RoutingConditionClause {
        public static final String TYPE = "LLM_BASED";
        public String getType() { return TYPE; }

        public boolean passConversationHistory;
        public String systemPromptBeforeHistory;
        public String systemPromptAfterHistory;
        public String additionalUserMessage;
    }

    /**
     * One clause paired with a successor block id.
     */
    public static class RoutingClauseBasedDecision {
        public RoutingConditionClause clause;
        public String nextBlock;
    }

    /**
     * Its fields are grouped by routingMode: clausesBasedDecisions for CLAUSES; llmId, prompt and
     * the resultDispatch settings for LLM_DISPATCH; expression and validNextBlocksFromExpression
     * for EXPRESSION_DISPATCH.
     */
    public static class RoutingBlock extends BlocksGraphBlock implements LLMBlock {
        public static final String TYPE = "ROUTING";
        public String getType() { return TYPE; }

        public enum RoutingMode { CLAUSES, LLM_DISPATCH, EXPRESSION_DISPATCH }
        public enum ResultDispatchMatchOperator { EXACT, CONTAINS }
        public enum EmptyDefaultNextBlockBehavior { FAIL, DO_NOTHING }

        public RoutingMode routingMode = RoutingMode.CLAUSES;
        public String defaultNextBlock;
        public EmptyDefaultNextBlockBehavior emptyDefaultNextBlockBehavior = EmptyDefaultNextBlockBehavior.FAIL;

        public List<RoutingClauseBasedDecision> clausesBasedDecisions = new ArrayList<>();

        public String llmId;
        public String prompt;

        public ResultDispatchMatchOperator resultDispatchMatchOperator = ResultDispatchMatchOperator.EXACT;
        public boolean resultDispatchCaseSensitive = true;
        public List<SimpleKeyValue> resultDispatch = new ArrayList<>();

        public String expression;
        public List<String> validNextBlocksFromExpression = new ArrayList<>();

        @Override
        public String getLlmId() {
            return llmId;
        }

        @Override
        public void setLlmId(String llmId) {
            this.llmId = llmId;
        }

        /**
         * Example: LLM_DISPATCH gives true. CLAUSES with a single decision whose clause is
         * OR(STATE_HAS_KEYS, AND(EXPRESSION, LLM_BASED)) gives true through the recursion.
         * EXPRESSION_DISPATCH always gives false, so its llmId is not collected, though
         * remapLLmConnections still rewrites it.
         */
        @Override
        public boolean isLlmInUse() {
            if (routingMode == RoutingMode.LLM_DISPATCH) {
                return true;
            } else if (routingMode == RoutingMode.CLAUSES) {
                return clausesBasedDecisions.stream().anyMatch(decision -> containsLlmBasedClause(decision.clause));
            }
            return false;
        }

        /**
         * Depth-first search through AND and OR clauses. Any other clause type gives false, and so
         * does a null clause, because instanceof is false for null.
         */
        private static boolean containsLlmBasedClause(RoutingConditionClause clause) {
            if (clause instanceof LLMBasedDecisionRoutingConditionClause) {
                return true;
            } else if (clause instanceof AndRoutingConditionClause andClause) {
                return andClause.clauses.stream().anyMatch(RoutingBlock::containsLlmBasedClause);
            } else if (clause instanceof OrRoutingConditionClause orClause) {
                return orClause.clauses.stream().anyMatch(RoutingBlock::containsLlmBasedClause);
            }
            return false;
        }
    }

    /**
     * Key name plus the expression that produces its value; ParallelBlock and ForEachBlock keep
     * lists of these for state and scratchpad keys.
     */
    public static class GeneratedKey {
        public String key;
        public BlocksGraphExpression expression;
    }

    /**
     * Lists block ids to run, with a maxThreads default of 32. outputMode has no default here, so
     * it stays null unless set.
     */
    public static class ParallelBlock extends BlocksGraphBlock {
        public static final String TYPE = "PARALLEL";
        public String getType() { return TYPE; }

        public List<String> blockIds = new ArrayList<>();
        public int maxThreads = 32;
        public boolean streamOutput = false;

        public BlocksGraphBlock.OutputMode outputMode;
        public String outputKey;
        public List<GeneratedKey> generatedStateKeys = new ArrayList<>();
        public List<GeneratedKey> generatedScratchpadKeys = new ArrayList<>();

        public String nextBlock;
    }

    /**
     * Names one block in blockIdToRepeat and a source expression. It has the same thread default
     * and the same null outputMode as ParallelBlock.
     */
    public static class ForEachBlock extends BlocksGraphBlock {
        public static final String TYPE = "FOR_EACH";
        public String getType() { return TYPE; }

        public String sourceExpression;

        public String blockIdToRepeat;
        public String forEachInputKey;
        public int maxThreads = 32;
        public boolean streamOutput = false;

        public BlocksGraphBlock.OutputMode outputMode;
        public String outputKey;
        public List<GeneratedKey> generatedStateKeys = new ArrayList<>();
        public List<GeneratedKey> generatedScratchpadKeys = new ArrayList<>();

        public String nextBlock;
    }

    /**
     * Entries are key-value pairs, and the successor is exposed through BasicLinearBlock.
     */
    public static class SetStateEntriesBlock extends BlocksGraphBlock implements BasicLinearBlock {
        public static final String TYPE = "SET_STATE_ENTRIES";
        public String getType() { return TYPE; }

        public List<SimpleKeyValue> entriesToSet = new ArrayList<>();
        public String nextBlock;
        @Override
        public String getSingleNextBlock() {
            return nextBlock;
        }
    }

    public static class SetScratchpadEntriesBlock extends BlocksGraphBlock implements BasicLinearBlock {
        public static final String TYPE = "SET_SCRATCHPAD_ENTRIES";
        public String getType() { return TYPE; }

        public List<SimpleKeyValue> entriesToSet = new ArrayList<>();
        public String nextBlock;

        @Override
        public String getSingleNextBlock() {
            return nextBlock;
        }
    }

    /**
     * Output built from a template, expanded with CEL by default or with Jinja. streamOutput
     * starts as true here, while LLMBaseBlock's starts as false.
     */
    public static class GenerateOutputBlock extends BlocksGraphBlock implements BasicLinearBlock {
        public static final String TYPE = "GENERATE_OUTPUT";
        public String getType() { return TYPE; }

        public enum TemplateType {
            CEL_EXPANSION,
            JINJA,
        }
        public TemplateType templateType = TemplateType.CEL_EXPANSION;
        public String template;
        public String nextBlock;
        public boolean streamOutput = true;

        public BlocksGraphBlock.OutputMode outputMode = BlocksGraphBlock.OutputMode.ADD_TO_MESSAGES;
        public String outputKey;

        @Override
        public String getSingleNextBlock() {
            return nextBlock;
        }
    }

    /**
     * Context compression with its own LLM. The defaults are activeBufferSize 5 and
     * compressionTriggerChars 1000, with appliesToInitial true and appliesToGenerated false. It
     * always counts as using its llmId.
     */
    public static class ContextCompressionBlock extends BlocksGraphBlock implements BasicLinearBlock, LLMBlock {
        public static final String TYPE = "CONTEXT_COMPRESSION";
        public String getType() { return TYPE; }

        public int activeBufferSize = 5;
        public int compressionTriggerChars = 1000;
        public boolean appliesToInitial = true;
        public boolean appliesToGenerated = false;

        public String llmId;
        public LLMClient.CompletionSettings completionSettings = new LLMClient.CompletionSettings();
        public String nextBlock;

        @Override
        public String getLlmId() {
            return llmId;
        }

        @Override
        public void setLlmId(String llmId) {
            this.llmId = llmId;
        }

        @Override
        public String getSingleNextBlock() {
            return nextBlock;
        }
    }

    /**
     * Output formats for GenerateArtifactBlock, where the field starts as TEXT.
     */
    public static enum ArtifactOutputFormat {
        TEXT,
        MARKDOWN,
        DOCX,
        PDF,
    }

    /**
     * Uses DocumentTemplatingInput's TemplateType rather than GenerateOutputBlock's own enum,
     * though both start as CEL_EXPANSION.
     */
    public static class GenerateArtifactBlock extends BlocksGraphBlock implements BasicLinearBlock {
        public static final String TYPE = "GENERATE_ARTIFACT";
        public String getType() { return TYPE; }

        public DocumentTemplatingInput.TemplateType templateType = DocumentTemplatingInput.TemplateType.CEL_EXPANSION;
        public String template;

        // alternative to template : use MF template file
        public String managedFolderRef;
        public String templateFilename;

        public ArtifactOutputFormat outputFormat = ArtifactOutputFormat.TEXT;
        public String outputFilename;
        public String nextBlock;

        @Override
        public String getSingleNextBlock() {
            return nextBlock;
        }
    }

    /**
     * One expression string and a single successor.
     */
    public static class EditLastUserMessageBlock extends BlocksGraphBlock implements BasicLinearBlock {
        public static final String TYPE = "EDIT_LAST_USER_MESSAGE";
        public String getType() { return TYPE; }

        public String expression;
        public String nextBlock;

        @Override
        public String getSingleNextBlock() {
            return nextBlock;
        }
    }


    public static enum CodeMode {
        PROCESS_STREAM,
        SIMPLE_FUNCTION
    }

    /**
     * Python code block with no single nextBlock field: validNextBlocksFromCode lists possible
     * successors and defaultNextBlock holds one more id. It does not implement BasicLinearBlock.
     */
    public static class PythonCodeBlock extends BlocksGraphBlock {
        public static final String TYPE = "PYTHON_CODE";
        public String getType() { return TYPE; }

        public String code;

        public String functionName;

        public List<String> validNextBlocksFromCode = new ArrayList<>();
        public String defaultNextBlock;
    }

    /**
     * Custom component named by componentId, with a raw JSON config and the same successor fields
     * as PythonCodeBlock.
     */
    public static class CustomBlock extends BlocksGraphBlock {
        public static final String TYPE = "CUSTOM";
        public String getType() { return TYPE; }

        public String componentId;
        public JsonObject config;

        public List<String> validNextBlocks = new ArrayList<>();
        public String defaultNextBlock;
    }

    public static enum ReflectionMode {
        CRITIQUE_AND_REFINE,
        SYNTHESIZE
    }

    /**
     * Two modes share one llmId. The critique fields default to 3 max iterations with failure at
     * the limit; the synthesize fields default to 3 iterations on 32 threads. nextBlockIfPass and
     * nextBlockIfFail give two successors, and it is not a BasicLinearBlock.
     */
    public static class ReflectionBlock extends BlocksGraphBlock implements LLMBlock {
        public static final String TYPE = "REFLECTION";
        public String getType() { return TYPE; }

        public ReflectionMode mode = ReflectionMode.CRITIQUE_AND_REFINE;
        public String generatorBlockId;

        public String llmId;
        public boolean passConversationHistory;
        public String nextBlockIfPass;
        public String nextBlockIfFail;

        public boolean streamOutput = true;

        public BlocksGraphBlock.OutputMode outputMode = BlocksGraphBlock.OutputMode.ADD_TO_MESSAGES;
        public String outputKey;

        public boolean retryWithFeedback = true;
        public String expectationsPrompt;
        public LLMClient.CompletionSettings critiqueCompletionSettings = new LLMClient.CompletionSettings();
        public int critiqueMaxIterations = 3;
        public boolean failOnMaxIterations = true;

        public String synthesizePrompt;
        public LLMClient.CompletionSettings synthesizeCompletionSettings = new LLMClient.CompletionSettings();

        public int synthesizeIterations = 3;
        public int maxThreads = 32;

        @Override
        public String getLlmId() {
            return llmId;
        }

        @Override
        public void setLlmId(String llmId) {
            this.llmId = llmId;
        }
    }

    /**
     * Settings for structured agents: a list of blocks, the entry block ids and the next-turn
     * behaviour. The block list is what the LLM collection and remapping methods scan. Its
     * dependencies list is separate from the one in PythonAgentSettings.
     */
    @PyModel
    public static class StructuredAgentSettings extends VisualAgentSettings {
        public StructuredAgentSettings() {}

        /**
         * Rebuilds the dependencies one by one and deep-copies each block through JSON, casting
         * each copy back to BlocksGraphBlock, so the copy's block list holds new objects.
         */
        public StructuredAgentSettings(StructuredAgentSettings other) {
            super(other);

            for (AgentDependency otherDependency: other.dependencies) {
                this.dependencies.add(new AgentDependency(otherDependency));
            }
            for (BlocksGraphBlock otherBlock: other.blocks) {
                this.blocks.add((BlocksGraphBlock) JSON.deepCopy(otherBlock));
            }
            this.startingBlockId = other.startingBlockId;
            this.nextTurnBehaviour = other.nextTurnBehaviour;
            this.preChainHeadBlockId = other.preChainHeadBlockId;
            this.postChainHeadBlockId = other.postChainHeadBlockId;

            // A null source code env falls back to the built-in selection instead of copying null.
            this.codeEnvSelection = other.codeEnvSelection != null ? new CodeEnvSelection(other.codeEnvSelection) : CodeEnvSelection.builtInEnvSelection();
            this.newLineAfterBlockOutput = other.newLineAfterBlockOutput;

            this.includeScratchpadInSubBlocks = other.includeScratchpadInSubBlocks;

            this.nextTurnSmartModeLLMId = other.nextTurnSmartModeLLMId;
            this.nextTurnSmartModeInstructionsAppend = other.nextTurnSmartModeInstructionsAppend;
            this.nextTurnSmartModeCompletionSettings = (LLMClient.CompletionSettings) JSON.deepCopy(other.nextTurnSmartModeCompletionSettings);
        }

        public List<AgentDependency> dependencies = new ArrayList<>();

        public List<BlocksGraphBlock> blocks = new ArrayList<>();
        public String startingBlockId;
        /**
         * Starts as STARTING_BLOCK. Only SMART makes getLlmConnections and getLlmIds collect
         * nextTurnSmartModeLLMId.
         */
        public NextTurnBehaviour nextTurnBehaviour = NextTurnBehaviour.STARTING_BLOCK;
        public CodeEnvSelection codeEnvSelection = CodeEnvSelection.builtInEnvSelection();

        public boolean newLineAfterBlockOutput = true;

        public boolean includeScratchpadInSubBlocks = true;

        public String preChainHeadBlockId;
        public String postChainHeadBlockId;

        public String nextTurnSmartModeLLMId;
        public String nextTurnSmartModeInstructionsAppend;
        public LLMClient.CompletionSettings nextTurnSmartModeCompletionSettings = new LLMClient.CompletionSettings();

        public enum NextTurnBehaviour { LAST_BLOCK, STARTING_BLOCK, SMART }
    }

    /**
     * Plugin agent settings. The plugin type and config sit on the inline version; this class adds
     * only the cost-limiting flag.
     */
    public static class PluginAgentSettings extends AgentSettings {
        public PluginAgentSettings() {}

        public PluginAgentSettings(PluginAgentSettings other) {
            super(other);

            this.canBeBlockedByCostLimiting = other.canBeBlockedByCostLimiting;
        }

        public Boolean canBeBlockedByCostLimiting = true;
    }


    /**
     * One version of a saved model. It holds settings for every agent kind and for
     * retrieval-augmented LLMs at once, and the model's savedModelType decides which of them
     * getAgentSettings and getInteractionLoggingSelection return.
     */
    @UIModel
    public static class SavedModelInlineVersion {
        public String versionId;
        @JSON.IgnoreForHash(appliesTo = "SAFE")
        public String description;
        @JSON.IgnoreForHash(appliesTo = "SAFE")
        public @Nullable VersionTag versionTag;
        @JSON.IgnoreForHash(appliesTo = "SAFE")
        public @Nullable VersionTag creationTag;

        @JSON.FileTransient
        public @Nullable String code;

        /**
         * Each settings object is created eagerly, so for a version built by the no-argument
         * constructor getAgentSettings has a non-null object to return for every agent kind.
         */
        public PythonAgentSettings pythonAgentSettings = new PythonAgentSettings();
        public @Nullable String pluginAgentType;
        public @Nullable JsonObject pluginAgentConfig;
        public PluginAgentSettings pluginAgentSettings = new PluginAgentSettings();
        public ToolsUsingAgentSettings toolsUsingAgentSettings = new ToolsUsingAgentSettings();
        public StructuredAgentSettings structuredAgentSettings = new StructuredAgentSettings();
        public ExternalAgentSettings externalAgentSettings = new ExternalAgentSettings();
        public RAGLLMSettings ragllmSettings = new RAGLLMSettings();

        @JSON.IgnoreForHash(appliesTo = "SAFE")
        public String quickTestQueryStr;

        public GuardrailsPipelineSettings guardrailsPipelineSettings = new GuardrailsPipelineSettings();

        public SavedModelInlineVersion() {}
        /**
         * Copy constructor. The version and creation tags are round-tripped through JSON text, the
         * plugin config uses Gson's deepCopy, and each settings object goes through its own copy
         * constructor.
         */
        public SavedModelInlineVersion(SavedModelInlineVersion other) {
            this.versionId = other.versionId;
            this.description = other.description;
            this.code = other.code;
            this.versionTag = (VersionTag) JSON.parse(JSON.json(other.versionTag), VersionTag.class);
            this.creationTag = (VersionTag) JSON.parse(JSON.json(other.creationTag), VersionTag.class);
            this.pythonAgentSettings = new PythonAgentSettings(other.pythonAgentSettings);
            this.pluginAgentType = other.pluginAgentType;
            // A null config stays null in the copy instead of being deep-copied.
            if (other.pluginAgentConfig != null) {
                this.pluginAgentConfig = other.pluginAgentConfig.deepCopy();
            }
            this.pluginAgentSettings = new PluginAgentSettings(other.pluginAgentSettings);
            this.toolsUsingAgentSettings = new ToolsUsingAgentSettings(other.toolsUsingAgentSettings);
            this.structuredAgentSettings = new StructuredAgentSettings(other.structuredAgentSettings);
            this.externalAgentSettings = new ExternalAgentSettings(other.externalAgentSettings);
            this.quickTestQueryStr = other.quickTestQueryStr;
            this.guardrailsPipelineSettings = new GuardrailsPipelineSettings(other.guardrailsPipelineSettings);
            this.ragllmSettings = new RAGLLMSettings(other.ragllmSettings);
        }

        /**
         * Picks the settings object for an agent kind. Any non-agent type, including
         * RETRIEVAL_AUGMENTED_LLM, throws IllegalStateException, and a null type makes the enum
         * switch throw NullPointerException, so callers check isAgent first.
         */
        public @NonNull AgentSettings getAgentSettings(SavedModelType savedModelType) throws IllegalStateException {
            return switch (savedModelType) {
                case TOOLS_USING_AGENT -> toolsUsingAgentSettings;
                case STRUCTURED_AGENT -> structuredAgentSettings;
                case PYTHON_AGENT -> pythonAgentSettings;
                case PLUGIN_AGENT -> pluginAgentSettings;
                case EXTERNAL_AGENT -> externalAgentSettings;
                default -> throw new IllegalStateException("getAgentSettings should only be used with agent, used with " + savedModelType + " instead.");
            };
        }

        /**
         * Agents read the selection from their agent settings, retrieval-augmented LLMs from
         * ragllmSettings, and every other type gets null. This is the same split as
         * isCompatibleWithInteractionLoggingAndMetrics.
         */
        public @Nullable LLMInteractionLoggingSelection getInteractionLoggingSelection(SavedModelType savedModelType) {
            return switch (savedModelType) {
                case TOOLS_USING_AGENT, STRUCTURED_AGENT, PYTHON_AGENT, PLUGIN_AGENT, EXTERNAL_AGENT -> this.getAgentSettings(savedModelType).interactionLoggingSelection;
                case RETRIEVAL_AUGMENTED_LLM -> this.ragllmSettings.interactionLoggingSelection;
                default -> null;
            };
        }
    }

    /**
     * Every version of the model. The LLM collection and remapping methods walk all of them, not
     * just the active one.
     */
    public List<SavedModelInlineVersion> inlineVersions   = new ArrayList<>();

    public List<ConditionalOutput> conditionalOutputs = new ArrayList<>();
    /**
     * The model counts as partitioned only when this scheme has at least one dimension name, as
     * isPartitioned checks.
     */
    public PartitioningScheme partitioning = new PartitioningScheme();
    public SerializedDataset.FlowOptions flowOptions = new SerializedDataset.FlowOptions();
    @JSON.IgnoreForHash(appliesTo = "SAFE")
    public String lastExportedFrom;

    public ProbesSet metrics = new ProbesSet();
    public ChecksSet metricsChecks = new ChecksSet();

    /**
     * getType reads its task type for INTERNAL handling. getMLCategory, getObjectIconPath and list
     * items cast it to PredictionMLTask whenever the type is PREDICTION.
     */
    @JSON.IgnoreForHash(appliesTo = "SAFE")
    public MLTask miniTask; // INTERNAL and EXTERNAL_MLFLOW

  	/**
  	 * Starts at 1. incrementLastTrainIndex raises it at most once per job id, and
  	 * getNextVersionSuffix reports one more than it.
  	 */
  	@JSON.IgnoreForHash(appliesTo = "SAFE")
  	public long lastTrainIndex = 1;
  	@JSON.IgnoreForHash(appliesTo = "SAFE")
    public String lastTrainJobId = "";

    public SavedModel() {
    }
    /**
     * Sets only the key and id; every other field keeps its initializer, including the default
     * model type.
     */
    public SavedModel(String projectKey, String id) {
        this.projectKey = projectKey;
        this.id         = id;
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.SAVED_MODEL;
    }

    /**
     * Uses the task type name, so it throws just as getType does when savedModelType is null.
     */
    @Override
    public String getSubtype() {
        return getType().toString();
    }

    /**
     * Order matters: LLM_GENERIC is checked first and gives FINE_TUNED_MODEL, agents and
     * retrieval-augmented LLMs give AGENT, and ML types and a null type fall back to SAVED_MODEL.
     */
    public IndexableType getIndexableType() {
        if(savedModelType != null && savedModelType.isFineTunedModel()) {
            return IndexableType.FINE_TUNED_MODEL;
        } else if(savedModelType != null && ((savedModelType.isAgent() || savedModelType.isRetrievalAugmentedLlm()))) {
            return IndexableType.AGENT;
        } else {
            return IndexableType.SAVED_MODEL;
        }
    }

    @Override
    public PartitioningScheme getPartitioningSchema() {
		return partitioning;
	}

	@Override
	public SerializedDataset.FlowOptions getFlowOptions() {
		return flowOptions;
	}

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    /**
     * Returns id, not the display name; getDisplayName returns name.
     */
    @Override
    public String getName() {
        return id;
    }

    /**
     * Wraps this object in a new SavedModelHandler on each call.
     */
    @Override
    public PartitionableHandler buildHandler(AuthCtx authCtx) {
        return new SavedModelHandler(this);
    }

    @Override
    public String getId() {
        return id;
    }

    public String getActiveVersion() {
        return activeVersion;
    }

    /**
     * Returns a version whose versionId equals activeVersion, or null if none does. findAny means
     * that with duplicate ids the pick is not fixed, and a null activeVersion matches a version
     * with a null id.
     */
    public SavedModelInlineVersion getActiveSaveModelInlineVersion(){
        return inlineVersions.stream().filter(inlineVersion -> Objects.equals(activeVersion,inlineVersion.versionId)).findAny().orElse(null);
    }

    /**
     * Pairs each version with this model, in list order, and returns the result as the
     * unmodifiable list that Stream.toList builds.
     */
    public List<SavedModelAndInlineVersion> getInlineVersionsWithModel() {
        return inlineVersions.stream().map(v -> new SavedModelAndInlineVersion(this, v)).toList();
    }

    @Override
    public String getDisplayName() { return name; }

    @Override
    public void setProjectKey(String projectKey) { this.projectKey = projectKey; }

    @Override
    public void setId       (String id)         { this.id   = id;            }

    /**
     * Maps the handling type to a task type. INTERNAL reads miniTask, which must be set; every
     * agent and LLM kind maps to LLM_GENERIC_RAW; EXTERNAL_MLFLOW, which covers MLflow and proxy
     * models, maps to PREDICTION. A null type is logged and then thrown as NullPointerException.
     */
    public MLTask.MLTaskType getType() {
        if (savedModelType == null) {
            Logger.getLogger("dku").warn("Bad SM type in SM " + id);
            throw new NullPointerException("Bad SM type in SM " + id);
        }
        switch (savedModelType.savedModelHandlingType) {
            case INTERNAL:
                return miniTask.taskType;
            case PYTHON_AGENT:
            case PLUGIN_AGENT:
            case TOOLS_USING_AGENT:
            case STRUCTURED_AGENT:
            case EXTERNAL_AGENT:
            case LLM_GENERIC:
            case RETRIEVAL_AUGMENTED_LLM:
                return MLTask.MLTaskType.LLM_GENERIC_RAW;
            case EXTERNAL_MLFLOW:
                return MLTask.MLTaskType.PREDICTION;
            default: throw new Error("unreachable");
        }
    }

    /**
     * A null scheme, or a scheme with zero dimension names, counts as not partitioned.
     */
    public boolean isPartitioned(){
        return partitioning!=null && partitioning.getDimensionNames().size()>0;
    }

    /**
     * Counts each job once. Starting from lastTrainIndex 1 and lastTrainJobId "", a call with job
     * "a" makes it 2, a second "a" leaves it at 2, and "b" makes it 3. StringUtils.equals treats
     * two nulls as equal, so repeated null job ids increment only once.
     */
    public void incrementLastTrainIndex(String jobId){
  	  if (!StringUtils.equals(lastTrainJobId, jobId)){
  		  lastTrainIndex++;
  		  lastTrainJobId=jobId;
  	  }
    }

    /**
     * One past lastTrainIndex: the initial 1 gives " - v2", and after one counted job the result
     * is " - v3".
     */
    public String getNextVersionSuffix(){
  	  return " - v"+(lastTrainIndex+1);
    }

    /**
     * Fixed suffix for the first version, independent of lastTrainIndex.
     */
    public String getInitialVersionSuffix(){ return " - v1";}

    /**
     * Picks the category in two passes. The first switch returns for agent, retrieval-augmented,
     * MLflow and fine-tuned types and for proxy models with a listed protocol. Only the
     * INTERNAL-handled type and proxy models without a match reach the task-type switch, and a
     * null savedModelType makes the first switch throw.
     */
    public String getMLCategory() {
        switch (savedModelType){
            case TOOLS_USING_AGENT:
                return "tools_using_agent";
            case STRUCTURED_AGENT:
                return "structured_agent";
            case PYTHON_AGENT:
                return "python_agent";
            case PLUGIN_AGENT:
                return "plugin_agent";
            case EXTERNAL_AGENT:
                return "external_agent";
            case RETRIEVAL_AUGMENTED_LLM:
                return "retrieval_augmented_llm";
            case MLFLOW_PYFUNC:
                return "mlflow";
            case LLM_GENERIC:
                return "fine_tuning";
            case PROXY_MODEL:
                if (proxyModelConfiguration != null) {
                    switch (proxyModelConfiguration.protocol) {
                        case "sagemaker": return "sagemaker";
                        case "vertex-ai": return "vertex";
                        case "azure-ml": return "azure-ml";
                        case "databricks": return "databricks";
                        // Here the "daltetra" protocol is categorised as a tools-using agent.
                        // getObjectIconPath has no case for it and picks the icon from the task
                        // type instead.
                        case "daltetra": return "tools_using_agent";
                    }
                }
        }
        // Example: a prediction model with a KERAS backend gives "keras" before its prediction
        // type is read. Otherwise TIMESERIES_FORECAST gives "timeseries", either causal type gives
        // "causal", and other prediction types give "prediction". Proxy models that reach this
        // switch count as PREDICTION, so their miniTask must be a PredictionMLTask.
        switch(getType()) {
		case CLUSTERING:
			return "clustering";
		case PREDICTION:
			if (miniTask.backendType == MLTask.BackendType.KERAS) {
				return "keras";
			} else {
				switch (((PredictionMLTask) miniTask).predictionType) {
				case TIMESERIES_FORECAST:
					return "timeseries";
				case CAUSAL_REGRESSION:
				case CAUSAL_BINARY_CLASSIFICATION:
					return "causal";
				case DEEP_HUB_IMAGE_CLASSIFICATION:
					return "deephub_image_classification";
				case DEEP_HUB_IMAGE_OBJECT_DETECTION:
					return "deephub_object_detection";
				default:
					return "prediction";
				}
			}
		default:
			return "prediction";
		}
    }

    /**
     * Same two-pass structure as getMLCategory. DSS_MANAGED falls through to the task-type switch,
     * and so does PROXY_MODEL when it has no configuration or an unlisted protocol, including
     * "daltetra".
     */
    public String getObjectIconPath() {
        // The first pass returns an icon for every agent, retrieval-augmented, MLflow and
        // fine-tuned type, and for proxy models with one of the four listed protocols. Plugin and
        // external agents share one icon.
        switch (savedModelType){
            case TOOLS_USING_AGENT:
            case STRUCTURED_AGENT:
                return "llm/dku-icon-flow-colored-agent-visual.png";
            case PYTHON_AGENT:
                return "llm/dku-icon-flow-colored-agent-code.png";
            case PLUGIN_AGENT:
                return "llm/dku-icon-flow-colored-agent-plugin.png";
            case EXTERNAL_AGENT:
                return "llm/dku-icon-flow-colored-agent-plugin.png";
            case RETRIEVAL_AUGMENTED_LLM:
                return "llm/dku-icon-flow-colored-retrieval-augmented.png";
            case MLFLOW_PYFUNC:
                return "ml/dku-icon-flow-colored-model-mlflow.png";
            case LLM_GENERIC:
                return "llm/dku-icon-flow-colored-finetuned-savedmodel.png";
            case PROXY_MODEL:
                if (proxyModelConfiguration != null) {
                    switch (proxyModelConfiguration.protocol) {
                        case "sagemaker": return "ml/dku-icon-flow-colored-model-external-sagemaker.png";
                        case "vertex-ai": return "ml/dku-icon-flow-colored-model-external-vertex.png";
                        case "azure-ml": return "ml/dku-icon-flow-colored-model-external-azure-ml.png";
                        case "databricks": return "ml/dku-icon-flow-colored-model-external-databricks.png";
                    }
                }
        }
        // For prediction, a KERAS backend wins over the prediction type. Both image task types
        // share the computer-vision icon here, while getMLCategory gives them separate categories.
        switch (getType()) {
            case CLUSTERING:
                return "ml/dku-icon-flow-colored-machine-learning-clustering.png";
            case PREDICTION:
                if (miniTask.backendType == MLTask.BackendType.KERAS) {
                    return "ml/dku-icon-flow-colored-machine-learning-deep-learning.png";
                }
                switch (((PredictionMLTask) miniTask).predictionType) {
                    case TIMESERIES_FORECAST:
                        return "ml/dku-icon-flow-colored-machine-learning-timeseries.png";
                    case CAUSAL_REGRESSION:
                    case CAUSAL_BINARY_CLASSIFICATION:
                        return "ml/dku-icon-flow-colored-machine-learning-causal.png";
                    case DEEP_HUB_IMAGE_CLASSIFICATION:
                    case DEEP_HUB_IMAGE_OBJECT_DETECTION:
                        return "ml/dku-icon-flow-colored-machine-computer-vision.png";
                    default:
                        return "ml/dku-icon-flow-colored-machine-learning-regression.png";
                }
        }
        // Reached when the task type read from miniTask is neither clustering nor prediction.
        return "ml/dku-icon-flow-colored-machine-learning-regression.png";
    }

    /**
     * Delegates with this model's type, so it throws for non-agent models exactly as the
     * version-level method does.
     */
    public @NonNull AgentSettings getAgentSettings(@NonNull SavedModelInlineVersion smiv) throws IllegalStateException {
        return smiv.getAgentSettings(savedModelType);
    }

    /**
     * Collects connection names across all versions: guardrails connections first for every model
     * type, then those of the model's kind. The HashSet drops duplicates, and ML, MLflow, proxy
     * and fine-tuned types add nothing beyond guardrails.
     */
    public Set<String> getLlmConnections() {
        Set<String> llmConnections = new HashSet<>();
        for (SavedModelInlineVersion smiv: inlineVersions) {
            llmConnections.addAll(GuardrailsConnectionRemapper.collectConnections(smiv.guardrailsPipelineSettings));
        }

        switch (savedModelType) {
            case TOOLS_USING_AGENT:
                for (SavedModelInlineVersion smiv: inlineVersions) {
                    // The cast holds because getAgentSettings returns toolsUsingAgentSettings for
                    // this type.
                    ToolsUsingAgentSettings agentSettings = (ToolsUsingAgentSettings) getAgentSettings(smiv);
                    LLMRemappingUtils.registerConnection(agentSettings.llmId, llmConnections);
                }
                break;
            case STRUCTURED_AGENT:
                for (SavedModelInlineVersion smiv: inlineVersions) {
                    StructuredAgentSettings agentSettings = (StructuredAgentSettings) getAgentSettings(smiv);
                    if(agentSettings.nextTurnBehaviour == StructuredAgentSettings.NextTurnBehaviour.SMART) {
                        LLMRemappingUtils.registerConnection(agentSettings.nextTurnSmartModeLLMId, llmConnections);
                    }
                    // Only LLM blocks whose isLlmInUse is true contribute, and an id without a
                    // connection name adds nothing, so a routing block in expression mode is
                    // skipped.
                    Set<String> blocksConnections = agentSettings.blocks.stream()
                        .<String>flatMap(block -> {
                            if (block instanceof LLMBlock llmBlock && llmBlock.isLlmInUse()) {
                                return LLMRemappingUtils.getConnectionName(llmBlock.getLlmId())
                                    .map(Stream::of)
                                    .orElseGet(Stream::empty);
                            }
                            return Stream.empty();
                        })
                        .collect(Collectors.toSet());
                    llmConnections.addAll(blocksConnections);
                }
                break;
            case PLUGIN_AGENT:
                for (SavedModelInlineVersion smiv: inlineVersions) {
                    // The plugin's registered metadata supplies the parameter descriptions used to
                    // find LLM references in the version's config. Null refs and refs without a
                    // connection are skipped.
                    CustomAgentMeta meta = AgentTypesRegistry.getMeta(smiv.pluginAgentType);
                    for (LLMStructuredRef llmRef: CustomAgentDependenciesCollector.collectLlmDependencies(meta.getAgentDesc().params, smiv.pluginAgentConfig).values()) {
                        if (llmRef != null && llmRef.connection != null) {
                            llmConnections.add(llmRef.connection);
                        }
                    }
                }
                break;
            case EXTERNAL_AGENT:
                for (SavedModelInlineVersion smiv: inlineVersions) {
                    ExternalAgentSettings settings = smiv.externalAgentSettings;
                    // Only configs that report connection support and have a non-blank connection
                    // name contribute.
                    if (settings != null && settings.config != null && settings.config.supportsConnection()) {
                        String connectionName = settings.config.getConnectionName();
                        if (StringUtils.isNotBlank(connectionName)) {
                            llmConnections.add(connectionName);
                        }
                    }
                }
                break;
            case RETRIEVAL_AUGMENTED_LLM:
                for (SavedModelInlineVersion smiv: inlineVersions) {
                    llmConnections.addAll(RetrievalAugmentedLLMConnectionsUtils.listConnections(smiv.ragllmSettings));
                }
                break;
        }

        return llmConnections;
    }

    /**
     * Walks the versions like getLlmConnections but gathers full LLM ids. The switch has no
     * EXTERNAL_AGENT case, so external agents add only guardrails ids, and plugin refs are kept
     * whenever they are non-null, whether or not they carry a connection.
     */
    public Set<String> getLlmIds() {
        Set<String> llmIds = new HashSet<>();
        for (SavedModelInlineVersion smiv: inlineVersions) {
            llmIds.addAll(GuardrailsConnectionRemapper.collectLLMIds(smiv.guardrailsPipelineSettings));
        }

        switch (savedModelType) {
            case TOOLS_USING_AGENT:
                for (SavedModelInlineVersion smiv: inlineVersions) {
                    LLMRemappingUtils.registerLLMId(((ToolsUsingAgentSettings) getAgentSettings(smiv)).llmId, llmIds);
                }
                break;
            case STRUCTURED_AGENT:
                for (SavedModelInlineVersion smiv: inlineVersions) {
                    StructuredAgentSettings settings = (StructuredAgentSettings) getAgentSettings(smiv);
                    if(settings.nextTurnBehaviour == StructuredAgentSettings.NextTurnBehaviour.SMART) {
                        LLMRemappingUtils.registerLLMId(settings.nextTurnSmartModeLLMId, llmIds);
                    }
                    // Uses the same isLlmInUse filter as getLlmConnections, so routing blocks in
                    // expression mode are left out.
                    settings.blocks.stream().filter(LLMBlock.class::isInstance).map(LLMBlock.class::cast)
                        .filter(LLMBlock::isLlmInUse).map(LLMBlock::getLlmId)
                        .forEach(llmId -> LLMRemappingUtils.registerLLMId(llmId, llmIds));
                }
                break;
            case PLUGIN_AGENT:
                for (SavedModelInlineVersion smiv: inlineVersions) {
                    CustomAgentMeta meta = AgentTypesRegistry.getMeta(smiv.pluginAgentType);
                    CustomAgentDependenciesCollector.collectLlmDependencies(meta.getAgentDesc().params, smiv.pluginAgentConfig).values().stream()
                        .filter(Objects::nonNull)
                        .map(LLMStructuredRef::encodeToId)
                        .forEach(llmId -> LLMRemappingUtils.registerLLMId(llmId, llmIds));
                }
                break;
            case RETRIEVAL_AUGMENTED_LLM:
                for (SavedModelInlineVersion smiv: inlineVersions) {
                    llmIds.addAll(RetrievalAugmentedLLMConnectionsUtils.listLLMIds(smiv.ragllmSettings));
                }
                break;
        }

        return llmIds;
    }

    /**
     * Rewrites LLM references in place across all versions, remapping guardrails settings first
     * for every type. The branches that look up replacements directly use connection names as
     * keys. For structured agents it remaps the smart-mode id and every LLMBlock whatever their
     * mode, which the collection methods do not do.
     */
    public void remapLLmConnections(Map<String, String> replacements) {
        for (SavedModelInlineVersion smiv: inlineVersions) {
            GuardrailsConnectionRemapper.remapConnections(smiv.guardrailsPipelineSettings, replacements);
        }

        switch (savedModelType) {
            case TOOLS_USING_AGENT:
                for (SavedModelInlineVersion smiv : inlineVersions) {
                    ToolsUsingAgentSettings agentSettings = (ToolsUsingAgentSettings) getAgentSettings(smiv);
                    // The id is overwritten only when getNewLLMId returns a value.
                    LLMRemappingUtils.getNewLLMId(agentSettings.llmId, replacements)
                        .ifPresent(llmId -> agentSettings.llmId = llmId);
                }
                break;
            case STRUCTURED_AGENT:
                for (SavedModelInlineVersion smiv: inlineVersions) {
                    StructuredAgentSettings agentSettings = (StructuredAgentSettings) getAgentSettings(smiv);
                    LLMRemappingUtils.getNewLLMId(agentSettings.nextTurnSmartModeLLMId, replacements)
                        .ifPresent(llmId -> agentSettings.nextTurnSmartModeLLMId = llmId);
                    // Every LLMBlock is remapped, including a routing block whose isLlmInUse is
                    // false.
                    agentSettings.blocks.forEach(block -> {
                        if (block instanceof LLMBlock llmBlock) {
                            LLMRemappingUtils.getNewLLMId(llmBlock.getLlmId(), replacements)
                                .ifPresent(llmBlock::setLlmId);
                        }
                    });
                }
                break;
            case PLUGIN_AGENT:
                for (SavedModelInlineVersion smiv: inlineVersions) {
                    CustomAgentMeta meta = AgentTypesRegistry.getMeta(smiv.pluginAgentType);
                    // For each LLM parameter found in the config, the whole encoded id is tried
                    // first. Failing that, the connection alone is looked up and a ref with the
                    // new connection is encoded. Either result is written back under the same
                    // config key.
                    for (Map.Entry<String, LLMStructuredRef> entry: CustomAgentDependenciesCollector.collectLlmDependencies(meta.getAgentDesc().params, smiv.pluginAgentConfig).entrySet()) {
                        LLMStructuredRef llmRef = entry.getValue();
                        if (llmRef != null && llmRef.connection != null) {
                            Optional<String> newLlmId = LLMRemappingUtils.getNewLLMId(llmRef.encodeToId(), replacements);
                            if (newLlmId.isPresent()) {
                                JsonUtils.addFieldIfNotNull(smiv.pluginAgentConfig, entry.getKey(), newLlmId.get());
                            } else {
                                // Example: if the ref's connection is "a" and replacements maps
                                // "a" to "b" but has no entry for the full id, the ref is rebuilt
                                // on "b" and its encoded id replaces the old config value.
                                String newConnection = replacements.get(llmRef.connection);
                                if (newConnection != null) {
                                    LLMStructuredRef newLlmRef = llmRef.withOtherConnection(newConnection);
                                    JsonUtils.addFieldIfNotNull(smiv.pluginAgentConfig, entry.getKey(), newLlmRef.encodeToId());
                                }
                            }
                        }
                    }
                }
                break;
            case EXTERNAL_AGENT:
                for (SavedModelInlineVersion smiv: inlineVersions) {
                    ExternalAgentSettings settings = smiv.externalAgentSettings;
                    // Same conditions as in getLlmConnections. A blank name is skipped, and a name
                    // missing from replacements stays as it is.
                    if (settings != null && settings.config != null && settings.config.supportsConnection()) {
                        String connectionName = settings.config.getConnectionName();
                        if (StringUtils.isBlank(connectionName)) {
                            continue;
                        }
                        String newConnection = replacements.get(connectionName);
                        if (newConnection != null) {
                            settings.config.setConnectionName(newConnection);
                        }
                    }
                }
                break;
            case RETRIEVAL_AUGMENTED_LLM:
                for (SavedModelInlineVersion smiv: inlineVersions) {
                    RetrievalAugmentedLLMConnectionsUtils.remapConnections(smiv.ragllmSettings, replacements);
                }
                break;
        }
    }

    /**
     * Returns the first version with that id. The argument must not be null, because equals is
     * called on it; a version with a null id simply does not match.
     */
    public Optional<SavedModelInlineVersion> getVersion(String versionId) {
        return inlineVersions.stream()
                .filter(version -> versionId.equals(version.versionId))
                .findFirst();
    }

    /**
     * Protocol and connection stored directly on the model, apart from proxyModelConfiguration,
     * which getMLCategory and getObjectIconPath read.
     */
    public String proxyModelProtocol;
    public String proxyModelConnection;

    /**
     * Delegates to getFullId from the base class.
     */
    @Override
    public String getFullName() {
        return getFullId();
    }
}
