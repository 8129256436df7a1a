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
	/**
	 * Kept fixed so streams written before a field change still load. Fields missing from such a
	 * stream stay at Java defaults, which is null for the boxed and reference fields.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Java serialization writes enum constants by name. Renaming or removing a constant breaks
	 * reading older streams; reordering does not.
	 */
	public static enum Type {
		STRING,
		STRINGS,
		INT,
		DOUBLE,
		DOUBLES,
		BOOLEAN,
		SELECT,
		MULTISELECT, /* same as STRINGS, but a subset of the possible string is selected from the select choices, and subparams are possible*/
		MAP, /* Map<String, String> */
		KEY_VALUE_LIST, // same as MAP
		TEXTAREA, EMAIL_TEMPLATE_TEXTAREA, /* Special renderer of String */
		PASSWORD,
		ARRAY, /* Array of objects where each object fits a list a sub parameters */
		OBJECT_LIST, /* Array of subparamdescs, the type of subdesc.type determines the type of the entry (OBJECT_LIST also for scalar) */
		COLUMN, COLUMNS,
		COLUMN_VALUE, COLUMN_VALUES,
		PROJECT, DATASET, DATASETS,
		DATASET_COLUMN, DATASET_COLUMNS,
		CONNECTION, CONNECTIONS,
		LLM,
		KNOWLEDGE_BANK,
		MANAGED_FOLDER, FOLDER,
		SAVED_MODEL, ML_SAVED_MODEL, MODEL, SCENARIO, API_SERVICE, API_SERVICE_VERSION, BUNDLE,
		VISUAL_ANALYSIS, ML_TASK, CODE_ENV, CLUSTER, PLUGIN,
		PRESET, PRESETS,
		SEPARATOR,
		DATE, DATE_ONLY, DATETIME_WITH_TZ, DATETIME_WITHOUT_TZ, CREDENTIAL_REQUEST, MODEL_EVALUATION_STORE, }

	public enum CredentialRequestType {
		SINGLE_FIELD,
		BASIC,
		OAUTH2
	}


	public String name;
	public Type type;
	public String label;
	public String description;
	/**
	 * Java serialization of this object needs the assigned value to be Serializable too. Otherwise
	 * writing fails with NotSerializableException.
	 */
	public Object defaultValue;
	public @Nullable Boolean mandatory;
	public @Nullable Boolean canSelectForeign;
	public @Nullable Boolean markCreatedAsBuilt;

	public Double minD;
	public Double maxD;
	public Integer minI;
	public Integer maxI;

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

		public @Nullable CredentialRequestType type;
		public String authorizationEndpoint;
		public String tokenEndpoint;
		public String scope;
		public @Nullable Boolean refreshTokenRotation;
		public List<String> resources;
	}


	/**
	 * The initializer runs only through a constructor. Deserializing a stream that lacks this
	 * field leaves it null, not true.
	 */
	public @Nullable Boolean allowDuplicates = true;

	public List<String> allowedColumnTypes;
	public List<String> allowedConnectionTypes;

	public String columnRole, /* for COLUMN and COLUMNS */
	  visibilityCondition, datasetParamName /* for DATASET_COLUMN     (name of the param that contains the desired dataset name)*/,
	  apiServiceParamName /* for API_SERVICE_VERSION (name of the param that contains the desired service name) */,
	  visualAnalysisParamName /* for ML_SAVED_MODEL (name of the param that contains the desired visual analysis name) */,
	  parameterSetId,
	  codeMirrorDialect; // for STRING/TEXTAREA content highlighting and auto-completion (dku.template[.script|.html] , sql, python, r, html, javascript, yaml, json ...), default is a simple text field

	public @Nullable String templatePreviewCallback;
	public String iconInDatasetPreview;

	public String regexpFilter; // for DATASET and COLUMN, don't propose datasets/columns that don't match that regexp

	public @Nullable List<SelectChoice> selectChoices; // for SELECT

	public @Nullable Boolean searchable; // for select
	public @Nullable String valueColumnParamName; // corresponding pre-computed valuablecolumn param name
	public @Nullable String labelColumnParamName; // corresponding pre-computed labelcolumn param name
	public @Nullable String filteredByColumnValueParamName; // filter using value of this parameter

	public @Nullable Boolean getChoicesFromPython;
	public @Nullable Set<String> triggerParameters;
	public @Nullable Boolean disableAutoReload;
	public @Nullable List<Privileges.ClusterLevelPrivilegeType> clusterPermissions; // for CLUSTER

	public @Nullable CredentialRequestSettings credentialRequestSettings; // for CREDENTIAL_REQUEST
	public @Nullable Boolean canCreateDataset; // for DATASET
	public @Nullable List<ParamDesc> subParams;  // for arrays and maps
	public String languages; // for LLM
	public @Nullable Boolean wt1Loggable; // whether the parameter can be logged to WT1
	public @Nullable Boolean agentDependency;
	public AbstractLLMConnection.@Nullable LLMUsagePurpose llmUsagePurpose; // for LLMs

	public ParamDesc() {}

	public ParamDesc(String name, Type type) {
		this.name = name;
		this.type = type;
	}

	/**
	 * The varargs array is copied into a new mutable list, and any previous subParams are
	 * replaced, not appended to. A call with no arguments gives an empty list, not null. A null
	 * array argument makes Guava throw NullPointerException.
	 */
	public ParamDesc withSubParams(ParamDesc ... subParams) {
		this.subParams = Lists.newArrayList(subParams);
		return this;
	}

	public ParamDesc withDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
		return this;
	}
}
