/*
 * Describes one configurable parameter as a serializable bean: a name, a kind from the Type enum,
 * display text, a default value and optional settings that the field comments group by the kinds
 * they serve. A ParamDesc can hold child ParamDesc objects through subParams, so a parameter can
 * be a tree. Two nested value classes carry the choices of a select and the settings of a
 * credential request. The with-methods change the instance and return it, so one expression can
 * build a description.
 */
package com.daltetra.dip.autoconfig;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.security.Privileges;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Lists;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

@UIModel
public class ParamDesc implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Each constant names a kind of parameter value; the grouped fields below (numeric bounds,
     * column, select, credential settings) are labelled by the kinds they use.
     */
    public enum Type {
        STRING, STRINGS, INT, DOUBLE, DOUBLES, BOOLEAN,
        SELECT, MULTISELECT, MAP, KEY_VALUE_LIST, TEXTAREA, EMAIL_TEMPLATE_TEXTAREA, PASSWORD,
        ARRAY, OBJECT_LIST,
        COLUMN, COLUMNS, COLUMN_VALUE, COLUMN_VALUES,
        PROJECT, DATASET, DATASETS,
        DATASET_COLUMN, DATASET_COLUMNS,
        CONNECTION, CONNECTIONS,
        LLM,
        KNOWLEDGE_BANK,
        MANAGED_FOLDER, FOLDER, SAVED_MODEL, ML_SAVED_MODEL, MODEL,
        SCENARIO,
        API_SERVICE, API_SERVICE_VERSION, BUNDLE, VISUAL_ANALYSIS, ML_TASK,
        CODE_ENV, CLUSTER, PLUGIN, PRESET, PRESETS,
        SEPARATOR,
        DATE, DATE_ONLY, DATETIME_WITH_TZ, DATETIME_WITHOUT_TZ,
        CREDENTIAL_REQUEST,
        USER_OR_GROUP,
        MODEL_EVALUATION_STORE,
    }

    /** Kind of credential requested by a CREDENTIAL_REQUEST parameter */
    public enum CredentialRequestType {
        SINGLE_FIELD ,
        BASIC,
        OAUTH2
    }

    public String name;
    public Type type;
    public String label;
    public String description;
    public Object defaultValue;
    /**
     * These Boolean flags are boxed and nullable, so each has three states: true, false, or unset
     * (null).
     */
    public @Nullable Boolean mandatory;
    public @Nullable Boolean canSelectForeign;
    public @Nullable Boolean markCreatedAsBuilt;

    /** Default : true. */
    public @Nullable Boolean allowDuplicates = true;

    //numeric
    public Double minD;
    public Double maxD;
    public Integer minI;
    public Integer maxI;

    //column
    public String columnRole;
    public List<String> allowedColumnTypes;
    public List<String> allowedConnectionTypes;

    //dataset
    public String visibilityCondition;
    public String datasetParamName;

    //api service / visual analysis
    public String apiServiceParamName;
    public String visualAnalysisParamName;

    //preset
    public String parameterSetId;

    //textarea
    public String codeMirrorDialect;
    public @Nullable String templatePreviewCallback;

    //select
    public String iconInDatasetPreview;
    public String regexpFilter;
    /**
     * Null means no choices were set; the list order is the order in which the choices are stored.
     */
    public @Nullable List<SelectChoice> selectChoices;
    public @Nullable Boolean searchable;

    // key-value list
    public @Nullable String valueColumnParamName;
    public @Nullable String labelColumnParamName;
    public @Nullable String filteredByColumnValueParamName;

    public @Nullable Boolean getChoicesFromPython;
    
    // existing parameters that trigger a refresh of a new value of this parameter
    public @Nullable Set<String> triggerParameters;
    public @Nullable Boolean disableAutoReload;

    // cluster-level privileges
    public @Nullable List<Privileges.ClusterLevelPrivilegeType> clusterPermissions;

    // for CREDENTIAL_REQUEST
    public @Nullable CredentialRequestSettings credentialRequestSettings;
    public @Nullable Boolean canCreateDataset;

    // nested parameters
    public @Nullable List<ParamDesc> subParams;

    // for programming languages
    public String languages;

    public @Nullable Boolean wt1Loggable;

    /** Marks the param as depending on a selected agent. */
    public @Nullable Boolean agentDependency;

    /**
     * The annotation sits before the nested type name because Java places a type-use annotation on
     * a qualified type there.
     */
    public AbstractLLMConnection.@Nullable LLMUsagePurpose llmUsagePurpose;

    /**
     * Leaves every field null except allowDuplicates, which its initializer sets to true.
     */
    public ParamDesc() {}
    
    /**
     * Sets only name and type; all other settings stay at their defaults until assigned.
     */
    public ParamDesc(String name, Type type) {
        this.name = name;
        this.type = type;
    }
    
    /**
     * Replaces any earlier list with a new ArrayList of the arguments; a call with no arguments
     * gives an empty list, not null.
     */
    public ParamDesc withSubParams(ParamDesc... subParams) {
        this.subParams = Lists.newArrayList(subParams);
        return this;
    }

    /**
     * Stores the given object without copying it, so later changes to that object show through
     * this field.
     */
    public ParamDesc withDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    /**
     * One option of a select parameter; withValue and withLabel set the stored value and the shown
     * text and return the same choice for chaining.
     */
    public static class SelectChoice implements Serializable {
        private static final long serialVersionUID = 1L;
        public String value;
        public String label;
        public String icon;
        public String color;
        public @Nullable Boolean showInColumnPreview;
        public @Nullable Boolean selected;
        
        public SelectChoice withLabel(String label) {
        	this.label = label;	
        	return this;
        }
        
        public SelectChoice withValue(String value) {
        	this.value = value;	
        	return this;
        }
    }

    public static class CredentialRequestSettings implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Chooses the credential shape; the endpoint and scope fields below are marked for OAuth2.
         */
        public @Nullable CredentialRequestType type;

        public String authorizationEndpoint; //OAuth2
        public String tokenEndpoint; //OAuth2
        public String scope; //OAuth2
        public @Nullable Boolean refreshTokenRotation;
        public List<String> resources;
    }


}
