/*
 * Holds the stored definition of a recipe: its type, parameters, partition dependencies and named
 * input and output roles, and exposes it to tagging through the taggable-object contract, where
 * the name serves as both id and display name. Inputs and outputs live in two private maps from
 * role name to a role object holding an ordered item list. The add methods create a role on first
 * use, lookups return an empty list or null for absent roles, and the single-item accessors fail
 * unless exactly one item is present. Each input carries SDep entries whose func string is
 * resolved to DimensionDependencyType only when queried.
 */
package com.daltetra.dip.coremodel;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.datalineage.RecipeManualLineageConfig;
import com.daltetra.dip.metrics.RecipeMetricsSettings;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.recipes.RecipeParams;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.OverrideTable;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

@UIModel
public class SerializedRecipe extends TaggableObjectsService.TaggableObject {

	/**
	 * Pairs a recipe with a separate payload string; the no-arg constructor leaves both null.
	 */
	public static class SerializedRecipeAndPayload {
		public SerializedRecipe recipe;
		public String payload;
		public SerializedRecipeAndPayload() {}
		public SerializedRecipeAndPayload(SerializedRecipe recipe, String payload) {
			this.recipe =recipe;
			this.payload = payload;
		}
	}

    /**
     * Role key usable with the role-based input and output accessors below.
     */
    public static final String ROLE_MAIN = "main";

    /**
     * Also the recipe's id: getId and getDisplayName return it and setId overwrites it, so
     * renaming through setId changes all three.
     */
    @JSON.FileTransient
    public String name;

    @JSON.FileTransient
    public String projectKey;

    public String type;

    public boolean neverRecomputeExistingPartitions;

    public RecipeParams params;

    public String doc;

    @JSON.IgnoreForHash
    public RecipeMetricsSettings metricsSettings;
    public OverrideTable overrideTable;

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.RECIPE;
    }

    @Override
    public String getSubtype() {
        return type;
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

    public String getType() {
        return type;
    }

    /**
     * Each constant carries its serialized string (type), a UI label and whether the dependency
     * resolves to exactly one input partition.
     */
    public static enum DimensionDependencyType {
        // Particular to date columns
        SLIDING_DAYS("sliding_days", "Sliding days", false), 
        TIME_RANGE("time_range", "Time range", false), 
        CURRENT_MONTH("current_month", "Since beginning of month", false), 
        CURRENT_WEEK("current_week", "Since beginning of week", false),

        EQUALS("equals", "Equals", true), 
        WHOLE_MONTH("whole_month", "Whole month", false), 
        VALUES("values", "Explicit values", false), 
        LATEST_AVAILABLE("latest_available", "Latest available", true),
        ALL_AVAILABLE("all_available", "All available", false),
        CUSTOM_PYTHON("custom_python", "Custom Python code", false);

        private DimensionDependencyType(String type, String description, boolean expectsSinglePartition) {
            this.type = type;
            this.description = description;
            this.expectsSinglePartition = expectsSinglePartition;
        }
        public String getType() {
            return type;
        }
        public String getDescription() {
            return description;
        }
        /**
         * Linear scan on the serialized string, e.g. "equals" gives EQUALS; any unknown string,
         * including null, ends in a CodedRuntimeException rather than a null return.
         */
        public static DimensionDependencyType forType(String type) {
            for (DimensionDependencyType t : DimensionDependencyType.values()) {
                if (t.type.equals(type))
                    return t;
            }
            throw new CodedRuntimeException(RecipeCodes.ERR_RECIPE_PDEP_UPDATE_REQUIRED, "Unknown dependency type " + type);
        }
        final String type;
        final String description;
        final boolean expectsSinglePartition;
    }

    /**
     * One partition dependency, linking out, idim and odim through the dependency kind named by
     * the serialized string in func.
     */
    public static class SDep {
        public String out;
        public String idim;
        public String odim;
        public String func;

        public SDep() {}

        /**
         * Leaves odim null and values unset, with func set to "all_available".
         */
        public static SDep allAvailable(String out, String idim) {
            SDep dep = new SDep();
            dep.out = out;
            dep.idim = idim;
            dep.func = DimensionDependencyType.ALL_AVAILABLE.getType();
            return dep;
        }

        public SDep(String out, String idim, String odim, String func) {
            this.out = out;
            this.idim = idim;
            this.odim = odim;
            this.func = func;
        }
        /**
         * Starts as an empty map on construction.
         */
        public Map<String, String> params = new HashMap<>();
        public List<String> values;
        public boolean expandVariables;

        /**
         * Resolves func on every call, so an unknown or null func throws here; e.g.
         * "latest_available" gives true and "sliding_days" gives false.
         */
        public boolean expectsSinglePartition() {
            DimensionDependencyType ddt = DimensionDependencyType.forType(func);
            return ddt.expectsSinglePartition;
        }
    }

    public static class RecipeInput {
        public String ref;
        public RecipeInput() {}
        public RecipeInput(String ref) {
            this.ref = ref;
        }

        /**
         * The stored ref is left as written; only the returned location is resolved against
         * contextProjectKey.
         */
        public AnyLoc getLoc(String contextProjectKey) {
            return AnyLoc.resolveSmart(contextProjectKey, this.ref);
        }

        public List<SDep> deps = new ArrayList<>();
    }

    public static class InputRole {
        public List<RecipeInput> items = new ArrayList<>();
    }

    public static class OutputRole {
        public List<RecipeOutput> items = new ArrayList<>();
    }

    public static class RecipeOutput {
        public String ref;
        public boolean appendMode;

        public RecipeOutput() {}
        public RecipeOutput(String ref) {
            this.ref = ref;
        }

        public AnyLoc getLoc(String contextProjectKey) {
            return AnyLoc.resolveSmart(contextProjectKey, this.ref);
        }

        /**
         * appendMode true maps to APPEND, false to OVERWRITE.
         */
        public Output.WriteMode getWriteMode() {
            return appendMode ? Output.WriteMode.APPEND : Output.WriteMode.OVERWRITE;
        }
    }

    /**
     * Copies the recipe type once at construction; later changes to the recipe's type are not
     * reflected.
     */
    public static class RecipeListItem extends TaggableObjectsService.TaggableListItem {
        public final String type;

        public RecipeListItem(SerializedRecipe sr) {
            super(sr);
            this.type = sr.type;
        }

        @Override
        public ITaggingService.TaggableType getTaggableType() {
            return ITaggingService.TaggableType.RECIPE;
        }
    }

    public ObjectCustomMetadata customMeta = new ObjectCustomMetadata();

    public boolean redispatchPartitioning;

    public int maxRunningActivities;

    public RecipeManualLineageConfig manualLineageConfig;

    /**
     * INHERIT is not an effective behavior itself; it defers to the project-level default.
     */
    public static enum RecipeHashPropagationBehavior {
        /**
         * Get the behavior from the project level default setting
         */
        INHERIT,
        DISABLED,
        ENABLED_BUT_IGNORE_NON_READY_SOURCES,
        ENABLED
        ;
        
        /**
         * Only a RecipeRunnableSubgraph contributes the recipe's own setting; any other subgraph
         * is treated as INHERIT. INHERIT is then replaced by the project's
         * defaultRecipeHashPropagationBehavior, e.g. recipe INHERIT with project DISABLED yields
         * DISABLED. A project default of INHERIT throws, so INHERIT is never returned.
         */
        public static RecipeHashPropagationBehavior getEffectivePropagationBehavior(SerializedProject project, JobActivity activity) {
        	RecipeHashPropagationBehavior hashPropagationBehavior;
			if (activity.getSubgraph() instanceof RecipeRunnableSubgraph) {
				hashPropagationBehavior = ((RecipeRunnableSubgraph) activity
						.getSubgraph()).getRecipe().getModel().hashPropagationBehavior;
			} else {
				hashPropagationBehavior = INHERIT;
			}
			
			if (hashPropagationBehavior == INHERIT) {
				hashPropagationBehavior = project.settings.flowBuildSettings.defaultRecipeHashPropagationBehavior;
				if (hashPropagationBehavior == INHERIT) {
					throw new IllegalArgumentException("Project-level default for hash propagation mode cannot be INHERIT");
				}
			}
			
			return hashPropagationBehavior;
        }
    }
    
    /**
     * New recipes follow the project default until set otherwise.
     */
    public RecipeHashPropagationBehavior hashPropagationBehavior = RecipeHashPropagationBehavior.INHERIT;

    public JsonObject variables = new JsonObject();

    public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<>();

    // Inputs and outputs
    private Map<String, InputRole> inputs = new HashMap<>();
    private Map<String, OutputRole> outputs = new HashMap<>();

    /**
     * Stores the given map by reference, so later add and clear calls mutate the caller's map.
     */
    public void setInputs_INT(Map<String, InputRole> inputs) {
        this.inputs = inputs;
    }
    public void setOutputs_INT(Map<String, OutputRole> outputs) {
        this.outputs = outputs;
    }
    /**
     * An absent role yields a fresh empty list that is not registered, so adding to it has no
     * effect on the recipe; a present role yields its live list.
     */
    public List<RecipeInput> getInputsForRole(String role) {
        if (inputs.get(role) == null) {
            return new ArrayList<>();
        }
        return inputs.get(role).items;
    }

    /**
     * Returns the first item in the role whose ref matches; null when the role is absent or
     * nothing matches.
     */
    public RecipeInput getInput(String role, String ref) {
        if (inputs.get(role) == null) {
            return null;
        }
        for (RecipeInput ri : inputs.get(role).items) {
            if (ri.ref.equals(ref)) {
                return ri;
            }
        }
        return null;
    }
    /**
     * Both return the live maps, so edits through them change this recipe directly.
     */
    public Map<String, InputRole> getInputsUnsafe() {
        return inputs;
    }
    public Map<String, OutputRole> getOutputsUnsafe() {
        return outputs;
    }

    /**
     * Builds a new list but holds the same item objects; role order follows HashMap iteration and
     * is unspecified, while item order within a role is kept.
     */
    public List<RecipeInput> getFlatInputs() {
        List<RecipeInput> ret = new ArrayList<>();
        for (InputRole role : inputs.values()) {
            ret.addAll(role.items);   
        }
        return ret;
    }
    public List<RecipeOutput> getFlatOutputs() {
        List<RecipeOutput> ret = new ArrayList<>();
        for (OutputRole role : outputs.values()) {
            ret.addAll(role.items);   
        }
        return ret;
    }
    /**
     * No duplicate check: adding the same ref twice in one role leaves two items, which makes
     * getSingleInput throw for that role.
     */
    public RecipeInput addInput(String role, String name) {
        if (!inputs.containsKey(role)) {
            inputs.put(role, new InputRole());
        }
        RecipeInput ri = new RecipeInput(name);
        inputs.get(role).items.add(ri);
        return ri;
    }

    /**
     * An absent role and an empty role give the same error; more than one item gives a distinct
     * error.
     */
    public RecipeInput getSingleInput(String role) {
        if (!inputs.containsKey(role)) {
            throw ErrorContext.iaef("Recipe has no input for role '%s'", role);
        }
        if (inputs.get(role).items.size() == 0) {
            throw ErrorContext.iaef("Recipe has no input for role '%s'", role);
        }
        if (inputs.get(role).items.size() > 1) {
            throw ErrorContext.iaef("Recipe has multiple inputs for role '%s', expected just 1", role);
        }
        return inputs.get(role).items.get(0);
    }

    /**
     * Creates the role on first use; appendMode is set on the same object already in the list, so
     * the returned output and the stored one agree.
     */
    public RecipeOutput addOutput(String role, String name, boolean appendMode) {
        if (!outputs.containsKey(role)) {
            outputs.put(role, new OutputRole());
        }
        RecipeOutput output = new RecipeOutput(name);
        outputs.get(role).items.add(output);
        output.appendMode = appendMode;
        return output;
    }

    public List<RecipeOutput> getOutputsForRole(String role) {
        if (outputs.get(role) == null) {
            return new ArrayList<>();
        }
        return outputs.get(role).items;
    }
    public RecipeOutput getOutput(String role, String ref) {
        if (outputs.get(role) == null) {
            return null;
        }
        for (RecipeOutput ro : outputs.get(role).items) {
            if (ro.ref.equals(ref)) {
                return ro;
            }
        }
        return null;
    }

    /**
     * Searches every role in HashMap iteration order; if a ref appears in several roles, which
     * match is returned is unspecified.
     */
    public RecipeOutput getOutputAnyRole(String ref) {
        for (OutputRole orole : outputs.values()) {
            for (RecipeOutput ro : orole.items) {
                if (ro.ref.equals(ref)) {
                    return ro;
                }
            }
        }
        return null;
    }

    public RecipeOutput getSingleOutput(String role) {
        if (!outputs.containsKey(role)) {
            throw ErrorContext.iaef("Recipe has no output for role '%s'", role);
        }
        if (outputs.get(role).items.size() == 0) {
            throw ErrorContext.iaef("Recipe has no output for role '%s'", role);
        }
        if (outputs.get(role).items.size() > 1) {
            throw ErrorContext.iaef("Recipe has multiple outputs for role '%s', expected just 1", role);
        }
        return outputs.get(role).items.get(0);
    }

    /**
     * Same rules as getSingleOutput except that an absent or empty role returns null; multiple
     * items still throw.
     */
    public @Nullable RecipeOutput getSingleOutputOrNull(String role) {
        if (!outputs.containsKey(role)) {
            return null;
        }
        if (outputs.get(role).items.isEmpty()) {
            return null;
        }
        if (outputs.get(role).items.size() > 1) {
            throw ErrorContext.iaef("Recipe has multiple outputs for role '%s', expected just 1", role);
        }
        return outputs.get(role).items.get(0);
    }

    /**
     * Removes the roles themselves, whereas the per-role variant keeps the role key with an empty
     * list; either way getSingleInput then reports no input.
     */
    public void clearInputs() {
        inputs.clear();
    }

    public void clearInputsForRole(String role) {
        if (inputs.containsKey(role)) {
            inputs.get(role).items.clear();
        }
    }

    public void clearOutputs() {
        outputs.clear();
    }

    public void clearOutputsForRole(String role) {
        if (outputs.containsKey(role)) {
            outputs.get(role).items.clear();
        }
    }

    /**
     * Class.cast throws ClassCastException when params is of another type and returns null when
     * params is null.
     */
    public <T extends RecipeParams> T getParamsAs(Class<T> clazz) {
        return clazz.cast(this.params);
    }

    public List<SimpleKeyValue> labels = new ArrayList<>();

}
