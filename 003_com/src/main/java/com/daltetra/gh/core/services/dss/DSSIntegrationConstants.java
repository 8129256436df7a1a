/*
 * Defines the attribute keys used to read and write fields on Daltetra-side items, Govern-side
 * items, deployable items, deployments and deployer infrastructures, plus a fixed map from
 * Daltetra system blueprints to their Govern counterparts. Everything is a static final value and
 * there are no methods, so there is no call order to follow. Code elsewhere uses these constants
 * instead of string literals, so a key's string can only be changed here.
 */
package com.daltetra.gh.core.services.dss;

import com.daltetra.gh.core.models.system.SystemProvidedEnrichedBlueprint;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Attribute keys for Daltetra-side and Govern-side items, plus the mapping from Daltetra blueprints
 * to Govern blueprints. Several constants hold the same string, so editing one value changes the
 * attribute used under every constant sharing it. The mapping is built when the class loads; a
 * duplicate key or a null entry makes ImmutableMap throw there, and the class then fails to
 * initialize.
 */
public class DSSIntegrationConstants {
    // =========================================================================
    //AUTOMATION NODE ATTRIBUTES
    // =========================================================================

    public static final String KEY_NODE_ID = "node_id";
    /**
     * The string is plain "project_key" with no "daltetra_" prefix, even though the constant name
     * carries one; the same holds for the other keys in this first group.
     */
    public static final String KEY_DALTETRA_PROJECT_KEY = "project_key";
    public static final String KEY_DALTETRA_AUTOMATION_NODE = "automation_node";
    public static final String KEY_DALTETRA_CREATION_DATE = "creation_date";
    public static final String KEY_DALTETRA_GOVERNED_BY = "governed_by";
    /**
     * "original_node_id" and "original_project_key" differ from "node_id" and "project_key", so
     * one item can hold both its current and its original identifiers without one overwriting the
     * other.
     */
    public static final String KEY_DALTETRA_ORIGINAL_NODE_ID = "original_node_id";
    public static final String KEY_DALTETRA_ORIGINAL_PROJECT_KEY = "original_project_key";

    /**
     * Each of these multi-item keys uses a "daltetra_" prefix in its string, which keeps it apart
     * from the Govern-side "govern_bundles" and "govern_models" keys.
     */
    public static final String KEY_DALTETRA_BUNDLES = "daltetra_bundles";
    public static final String KEY_DALTETRA_SAVED_MODELS = "daltetra_saved_models";
    public static final String KEY_DALTETRA_RETRIEVABLE_KNOWLEDGES = "daltetra_retrievable_knowledges";
    public static final String KEY_DALTETRA_DATASETS = "daltetra_datasets";
    public static final String KEY_PROJECT_APPLICATION_TEMPLATE = "project_application_template";
    public static final String KEY_PROJECT_APPLICATION_INSTANCES = "project_application_instances";
    /**
     * Location folder names and folder ids are separate attributes, so an item can carry both
     * under different keys.
     */
    public static final String KEY_PROJECT_LOCATION_NAMES = "project_location_folder_names";
    public static final String KEY_PROJECT_LOCATION_IDS = "project_location_folder_ids";
    public static final String KEY_DALTETRA_BUNDLE_ID = "bundle_id";
    /**
     * Bundles, datasets, saved models and retrievable knowledges all point to their project
     * through the same "daltetra_project" attribute.
     */
    public static final String KEY_DALTETRA_BUNDLE_PARENT = "daltetra_project";
    /**
     * Datasets are keyed by "dataset_name", while bundles, saved models and retrievable knowledges
     * are keyed by an "_id" attribute.
     */
    public static final String KEY_DALTETRA_DATASET_NAME = "dataset_name";
    public static final String KEY_DALTETRA_DATASET_PARENT = "daltetra_project";
    public static final String KEY_DALTETRA_SAVED_MODEL_ID = "saved_model_id";
    public static final String KEY_DALTETRA_SAVED_MODEL_PARENT = "daltetra_project";
    public static final String KEY_DALTETRA_SAVED_MODEL_VERSIONS = "daltetra_saved_model_versions";
    public static final String KEY_DALTETRA_RETRIEVABLE_KNOWLEDGE_ID = "retrievable_knowledge_id";
    public static final String KEY_DALTETRA_RETRIEVABLE_KNOWLEDGE_PARENT = "daltetra_project";
    /**
     * The string is "full_model_version_id", so it does not follow the "saved_model_..." pattern
     * of the constant name.
     */
    public static final String KEY_DALTETRA_SAVED_MODEL_VERSION_ID = "full_model_version_id";
    /**
     * A saved model version's parent is its saved model, not the project, unlike the other Daltetra
     * parent keys.
     */
    public static final String KEY_DALTETRA_SAVED_MODEL_VERSION_PARENT = "daltetra_saved_model";
    /**
     * The four custom metric keys are separate attributes: names, initial values, initial standard
     * deviation values and evaluation values.
     */
    public static final String KEY_CUSTOM_METRIC_NAMES = "custom_metric_names";
    public static final String KEY_CUSTOM_METRIC_INITIAL_VALUES = "custom_metric_initial_values";
    public static final String KEY_CUSTOM_METRIC_INITIAL_STD_VALUES = "custom_metric_initial_std_values";
    public static final String KEY_CUSTOM_METRIC_EVALUATION_VALUES = "custom_metric_evaluation_values";

    // =========================================================================
    // GOVERN NODE ATTRIBUTES
    // =========================================================================

    public static final String KEY_GOVERN_HIDDEN_IN_GOVERNABLE_TABLE_ITEMS = "hidden_in_governable_items_table";
    /**
     * Unlike the Daltetra-side parent keys, this attribute links a Govern item to its Daltetra
     * item.
     */
    public static final String KEY_GOVERN_DALTETRA_ITEM = "daltetra_item";
    public static final String KEY_GOVERN_PROJECT_BUNDLES = "govern_bundles";
    public static final String KEY_GOVERN_PROJECT_MODELS = "govern_models";
    /**
     * A Govern project's parent is stored under "business_initiative", not under a project key.
     */
    public static final String KEY_GOVERN_PROJECT_PARENT = "business_initiative";
    /**
     * Bundles, datasets and models on the Govern side all share "govern_project" as their parent
     * key, so editing it changes all three.
     */
    public static final String KEY_GOVERN_BUNDLE_PARENT = "govern_project";
    public static final String KEY_GOVERN_DATASET_PARENT = "govern_project";
    public static final String KEY_GOVERN_MODEL_PARENT = "govern_project";
    public static final String KEY_GOVERN_MODEL_VERSIONS = "govern_model_versions";
    /**
     * A Govern model version points to its model, like the Daltetra saved model version points to
     * its saved model.
     */
    public static final String KEY_GOVERN_MODEL_VERSION_PARENT = "govern_model";
    /**
     * These two are workflow step identifiers ("review" and "production"), not attribute keys.
     */
    public static final String GOVERN_ITEM_WORKFLOW_VALIDATION_STEP_ID = "review";
    public static final String GOVERN_ITEM_WORKFLOW_PRODUCTION_STEP_ID = "production";

    // =========================================================================
    // DEPLOYABLE ITEM ATTRIBUTES
    // =========================================================================

    public static final String KEY_PROJECT_DEPLOYER_INFRA_ID = "infrastructure_id";
    /**
     * Project deployer, API deployer and KEY_DEPLOYER_INFRASTRUCTURE_ID all use
     * "infrastructure_id".
     */
    public static final String KEY_API_DEPLOYER_INFRA_ID = "infrastructure_id";
    /**
     * "deployment_id" is shared by the project and API deployer keys.
     */
    public static final String KEY_PROJECT_DEPLOYER_DEPLOYMENT_ID = "deployment_id";
    /**
     * The published identifiers differ: a project deployment stores "published_project_key", an
     * API deployment stores "published_service_id".
     */
    public static final String KEY_PROJECT_DEPLOYER_PUBLISHED_PROJECT_KEY = "published_project_key";
    public static final String KEY_API_DEPLOYER_DEPLOYMENT_ID = "deployment_id";
    public static final String KEY_API_DEPLOYER_DEPLOYMENT_SERVICE_ID = "published_service_id";

    // =========================================================================
    // DEPLOYMENT ATTRIBUTES
    // =========================================================================

    public static final String KEY_DEPLOYMENT_DALTETRA_BUNDLE = "daltetra_bundle";
    /**
     * This is the same string as KEY_DALTETRA_SAVED_MODEL_VERSIONS; only the item type carrying it
     * differs.
     */
    public static final String KEY_DEPLOYMENT_DALTETRA_SAVED_MODEL_VERSIONS  = "daltetra_saved_model_versions";

    // =========================================================================
    // DEPLOYER ATTRIBUTES
    // =========================================================================

    public static final String KEY_DEPLOYER_INFRASTRUCTURE = "infrastructure";
    /**
     * "infrastructure" and "infrastructure_id" are separate attributes.
     */
    public static final String KEY_DEPLOYER_INFRASTRUCTURE_ID = "infrastructure_id";
    /**
     * "deployments" is the attribute on a deployable item that lists its deployments.
     */
    public static final String KEY_DEPLOYABLE_ITEM_DEPLOYMENTS = "deployments";
    /**
     * "stage" and "type" are short generic strings, so they could collide with same-named
     * attributes on other item types.
     */
    public static final String KEY_DEPLOYER_INFRASTRUCTURE_STAGE ="stage";
    public static final String KEY_DEPLOYER_INFRASTRUCTURE_TYPE = "type";
    /**
     * The string is "govern_check_policy", which is longer than the constant name.
     */
    public static final String KEY_DEPLOYER_GOVERN_CHECK = "govern_check_policy";

    // =========================================================================
    // NODE BLUEPRINT MAPPINGS
    // =========================================================================

    public static final Map<SystemProvidedEnrichedBlueprint,SystemProvidedEnrichedBlueprint> DALTETRA_TO_GOVERN_SYSTEM_BP_MAP = ImmutableMap.<SystemProvidedEnrichedBlueprint,SystemProvidedEnrichedBlueprint>builder()
        .put(SystemProvidedConstants.DALTETRA_PROJECT, SystemProvidedConstants.GOVERN_PROJECT)
        .put(SystemProvidedConstants.DALTETRA_BUNDLE, SystemProvidedConstants.GOVERN_BUNDLE)
        .put(SystemProvidedConstants.DALTETRA_DATASET, SystemProvidedConstants.GOVERN_DATASET)
        .put(SystemProvidedConstants.DALTETRA_SAVED_MODEL, SystemProvidedConstants.GOVERN_MODEL)
        .put(SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION, SystemProvidedConstants.GOVERN_MODEL_VERSION)
        .build();
}
