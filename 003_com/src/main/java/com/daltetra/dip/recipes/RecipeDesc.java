/*
 * Describes a recipe type's input and output slots so they can be checked against what is wired
 * in. Each slot is an IORoleDef, with the number of items it takes, whether it is required, which
 * object kinds and dataset types it accepts, and whether it can be edited. The static IORoleDef
 * helpers and the RecipeDesc factories start from the field defaults and flip flags. The builder
 * methods return the same object, so calls can be chained after construction. getInputRolesMap and
 * getOutputRolesMap index the role lists by role name for lookup.
 */
package com.daltetra.dip.recipes;

import com.daltetra.dip.coremodel.DkuComponentMetadata;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class RecipeDesc {
    public enum IOArity {
        UNARY,
        NARY
    }
    
    /**
     * Starts as a multi-item, optional slot that accepts datasets only, and every factory below
     * starts from these defaults. The no-argument constructor skips the name check, so a role
     * built that way can have a null name.
     */
    public static class IORoleDef {
        public String name;
        public String label;
        public String description;
        public IOArity arity = IOArity.NARY;
        public boolean required;

        /**
         * Plain data flags with no logic here; their effect depends on the code that reads them.
         */
        public boolean availabilityDependsOnPayload = false;

        public boolean editableInModal = true; 
        public boolean editableInEditor = true; 
        public boolean saveAndReloadAfterEditInEditor = false;
        
        public boolean acceptsDataset = true;
        public boolean acceptsSavedModel = false;
        public boolean acceptsMLModel = false;
        public boolean acceptsPromptableModel = false;
        public boolean acceptsManagedFolder = false;
        public boolean acceptsStreamingEndpoint = false;
        public boolean acceptsRetrievableKnowledge = false;

        public boolean acceptsModelEvaluationStore = false;
        public boolean acceptsAgentEvaluationStore = false;
        public boolean acceptsLLMEvaluationStore = false;

        /**
         * The SQL flags, mustBeStrictlyType and acceptedTypes are constraints on the dataset.
         * mustBeStrictlyType holds one type string and acceptedTypes holds a list of them.
         */
        public boolean mustBeSQL;
        public boolean mustBeSQLAble;
        public String mustBeStrictlyType;
        public List<String> acceptedTypes;
        
        public boolean mustHaveSchema = false;

        public boolean mustNotBePartitioned = false;

        public boolean mustBeSharepointFolder = false;

        public IORoleDef() {}

        public IORoleDef(String name, String label) {
            // A null, empty or whitespace-only name throws IllegalArgumentException, so every
            // factory below rejects a blank name before setting any flags.
            Preconditions.checkArgument(StringUtils.isNotBlank(name), "A name is required for recipe input and output roles");
            this.name = name;
            this.label = label;
        }

        /**
         * True if any one of the three evaluation-store kinds is accepted. For example, a role
         * from newUnaryLLMEvaluationStore returns true here.
         */
        public boolean acceptsEvaluationStore() {
            return acceptsModelEvaluationStore || acceptsAgentEvaluationStore || acceptsLLMEvaluationStore;
        }

        /** Disable/enable selection of role in main recipe configuration modal and main editor */
        public IORoleDef withEditable(boolean editableInModal, boolean editableInEditor) {
            this.editableInModal = editableInModal;
            this.editableInEditor = editableInEditor;
            return this;
        }

        /**
         * Sets the single-type restriction, which is separate from the acceptedTypes list set by
         * the next method; neither method clears the other.
         */
        public IORoleDef withHdsfOnly() {
            this.mustBeStrictlyType = BuiltinFSDatasets.HDFS_META.getType();
            return this;
        }

        public IORoleDef withHdsOrHivefOnly() {
            // Restricts the role to HDFS or Hive datasets
            this.acceptedTypes = Lists.newArrayList(BuiltinFSDatasets.HDFS_META.getType(), BuiltinSQLDatasets.HIVE_META.getType());
            return this;
        }

        /**
         * Based only on accepted kinds, not on the actual input. A role from newUnaryFolder has
         * acceptsDataset false and no streaming endpoint, so this returns false, while a role from
         * newNaryAny returns true because acceptsDataset keeps its default.
         */
        public boolean hasSchema() {
            return acceptsDataset || acceptsStreamingEndpoint;
        }

        /* Static build helpers */


        public static IORoleDef newUnaryDataset(String name, String label) {
            // Only the arity changes, so the role is optional and accepts datasets only.
            IORoleDef desc = new IORoleDef(name, label);
            desc.arity = IOArity.UNARY;
            return desc;
        }
        
        public static IORoleDef newUnaryRequiredDataset(String name, String label) {
            IORoleDef desc = newUnaryDataset(name, label);
            desc.required = true;
            return desc;
        }
        
        public static IORoleDef newUnaryRequiredMLModel(String name, String label) {
            IORoleDef desc = new IORoleDef(name, label);
            desc.arity = IOArity.UNARY;
            desc.required = true;
            // The acceptsDataset default has to be cleared here, or the role would take both
            // datasets and ML models.
            desc.acceptsDataset = false;
            desc.acceptsMLModel = true;
            return desc;
        }

        public static IORoleDef newUnaryPromptableModel(String name, String label) {
            IORoleDef desc = new IORoleDef(name, label);
            desc.arity = IOArity.UNARY;
            desc.acceptsDataset = false;
            desc.acceptsPromptableModel = true;
            return desc;
        }
        
        public static IORoleDef newUnaryRequiredPromptableModel(String name, String label) {
            IORoleDef desc = newUnaryPromptableModel(name,label);
            desc.required = true;
            return desc;
        }

        public static IORoleDef newUnaryRetrievableKnowledge(String name, String label) {
            IORoleDef desc = new IORoleDef(name, label);
            desc.arity = IOArity.UNARY;
            desc.acceptsDataset = false;
            desc.acceptsRetrievableKnowledge = true;
            return desc;
        }

        public static IORoleDef newUnaryRequiredRetrievableKnowledge(String name, String label) {
            IORoleDef desc = newUnaryRetrievableKnowledge(name, label);
            desc.required = true;
            return desc;
        }

        /**
         * Built from the required dataset helper, so it is UNARY and required. Dataset acceptance
         * is then switched off and replaced by managed folders.
         */
        public static IORoleDef newUnaryRequiredFolder(String name, String label) {
            IORoleDef desc = newUnaryRequiredDataset(name, label);
            desc.acceptsDataset = false;
            desc.acceptsManagedFolder = true;
            return desc;
        }

        public static IORoleDef newUnaryFolder(String name, String label) {
            IORoleDef desc = newUnaryDataset(name, label);
            desc.acceptsDataset = false;
            desc.acceptsManagedFolder = true;
            return desc;
        }
        
        /**
         * Setting NARY repeats the field default; the result is an optional role that accepts
         * datasets.
         */
        public static IORoleDef newNary(String name, String label) {
            IORoleDef desc = new IORoleDef(name, label);
            desc.arity = IOArity.NARY;
            return desc;
        }

        public static IORoleDef newNaryFolder(String name, String label) {
            IORoleDef desc = newNary(name, label);
            desc.acceptsDataset = false;
            desc.acceptsManagedFolder = true;
            return desc;
        }

        public static IORoleDef newNaryRequiredFolder(String name, String label) {
            IORoleDef desc = newNaryFolder(name, label);
            desc.required = true;
            return desc;
        }

        /**
         * Datasets stay accepted by default, plus ML models, promptable models and managed
         * folders. Saved models, streaming endpoints, retrievable knowledge and evaluation stores
         * stay off, and the role is optional.
         */
        public static IORoleDef newNaryAny(String name, String label) {
            IORoleDef desc = new IORoleDef(name, label);
            desc.acceptsMLModel = true;
            desc.acceptsPromptableModel = true;
            desc.acceptsManagedFolder = true;
            desc.arity = IOArity.NARY;
            return desc;
        }

        /**
         * Unlike the ML model helper, the three evaluation-store helpers leave required false.
         */
        public static IORoleDef newUnaryAgentEvaluationStore(String name, String label) {
            IORoleDef desc = new IORoleDef(name, label);
            desc.arity = IOArity.UNARY;
            desc.acceptsDataset = false;
            desc.acceptsAgentEvaluationStore = true;
            return desc;
        }

        public static IORoleDef newUnaryLLMEvaluationStore(String name, String label) {
            IORoleDef desc = new IORoleDef(name, label);
            desc.arity = IOArity.UNARY;
            desc.acceptsDataset = false;
            desc.acceptsLLMEvaluationStore = true;
            return desc;
        }

        public static IORoleDef newUnaryModelEvaluationStore(String name, String label) {
            IORoleDef desc = new IORoleDef(name, label);
            desc.arity = IOArity.UNARY;
            desc.acceptsDataset = false;
            desc.acceptsModelEvaluationStore = true;
            return desc;
        }
    }

    public boolean copiable = true;
    public boolean isMultiEngine = false;

    /**
     * Order is preserved here. The maps built from these lists lose that order, and roles with the
     * same name collapse into one entry.
     */
    public List<IORoleDef> inputRoles = new ArrayList<>();
    public List<IORoleDef> outputRoles = new ArrayList<>();

    public DkuComponentMetadata meta = new DkuComponentMetadata();

    public RecipeDesc() {
    }
    
    /**
     * The first argument becomes meta.label and the second becomes meta.description. The factories
     * pass their type and display-name arguments in that order.
     */
    public RecipeDesc(String typeLabel, String description) {
        meta.label = typeLabel;
        meta.description = description;
    }

    /** Single-in, single-out recipe creation factory  */
    public static RecipeDesc newSisoDesc(String type, String typeDisplayName) {
        // Input and output roles are both named "main". They live in separate lists and maps, so
        // the shared name does not collide.
        RecipeDesc desc = new RecipeDesc(type, typeDisplayName);
        desc.inputRoles.add(IORoleDef.newUnaryRequiredDataset("main", ""));
        desc.outputRoles.add(IORoleDef.newUnaryRequiredDataset("main", ""));
        return desc;
    }

    /** Create a recipe with nary inputs / outputs accepting datasets, ML models, promptable models and folders */
    public static RecipeDesc newDescWithNaryAny(String type, String typeDisplayName) {
        IORoleDef mainIn = IORoleDef.newNaryAny("main", "");
        IORoleDef mainOut = IORoleDef.newNaryAny("main", "");
        // Only the output side is marked required; the input keeps the optional default.
        mainOut.required = true;
        RecipeDesc desc = new RecipeDesc(type, typeDisplayName);
        desc.inputRoles.add(mainIn);
        desc.outputRoles.add(mainOut);
        return desc;
    }

    /** Create a recipe with nary dataset inputs / outputs */
    public static RecipeDesc newDescWithNaryDatasets(String type, String typeDisplayName) {
        IORoleDef mainIn = IORoleDef.newNary("main", "");
        IORoleDef mainOut = IORoleDef.newNary("main", "");
        mainOut.required = true;
        RecipeDesc desc = new RecipeDesc(type, typeDisplayName);
        desc.inputRoles.add(mainIn);
        desc.outputRoles.add(mainOut);
        return desc;
    }

    /**
     * Builds a new HashMap on each call. A null list gives an empty map, and if two roles share a
     * name the later one in the list wins. The map holds the same IORoleDef objects as the list,
     * so changing a value changes the role.
     */
    public Map<String, IORoleDef> getInputRolesMap() {
        Map<String, IORoleDef> ret = new HashMap<>();
        if (inputRoles != null) {
            for (IORoleDef r : inputRoles) {
                ret.put(r.name, r);
            }
        }
        return ret;
    }

    public Map<String, IORoleDef> getOutputRolesMap() {
        Map<String, IORoleDef> ret = new HashMap<>();
        if (outputRoles != null) {
            for (IORoleDef r : outputRoles) {
                ret.put(r.name, r);
            }
        }
        return ret;
    }

    /** Declares this recipe as "multi-engine" */
    public RecipeDesc multiEngine(boolean isMultiEngine) {
        this.isMultiEngine = isMultiEngine;
        return this;
    }
    
}
