/*
 * Holds the fixed ids of the system-provided blueprints and their versions. It groups the
 * blueprint entries into static maps keyed by blueprint id and answers membership and lock
 * questions about an id through static predicates. Every map is built during class initialization
 * from constants declared above it, so declaration order matters. A repeated id within one map
 * aborts initialization. The predicates only perform lookups, and SystemArtifactService relies on
 * the lock predicate to decide whether an artifact may change blueprint.
 */
package com.daltetra.gh.core.services.system;

import com.daltetra.gh.core.models.system.SystemProvidedEnrichedBlueprint;
import com.daltetra.gh.core.models.system.SystemProvidedEnrichedBlueprint.SingleSystemProvidedEnrichedBlueprint;
import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SystemProvidedConstants {

	/* ****************************** Blueprint versions ****************************** */
	
	public static final String BLUEPRINT_VERSION_SYSTEM_DEFAULT = "bv.system.default";
	public static final String BLUEPRINT_VERSION_SYSTEM_DEFAULT_NAME = "Daltetra Standard";
	
	// SMV specific versions
	public static final String BLUEPRINT_VERSION_SYSTEM_SMV_PREDICTION = "bv.system.prediction";
	public static final String BLUEPRINT_VERSION_SYSTEM_SMV_CLUSTERING = "bv.system.clustering";
	public static final String BLUEPRINT_VERSION_SYSTEM_SMV_FINE_TUNING = "bv.system.fine_tuning";
	public static final String BLUEPRINT_VERSION_SYSTEM_SMV_AGENT = "bv.system.agent";
	public static final String BLUEPRINT_VERSION_SYSTEM_SMV_AUGMENTED = "bv.system.augmented";
	
	/* ****************************** System Blueprints ****************************** */
	
	public static final SingleSystemProvidedEnrichedBlueprint USER = SingleSystemProvidedEnrichedBlueprint.build(
			"bp.system.user", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
	/**
	 * Every single-version entry in this class, including the one above, is pinned to
	 * BLUEPRINT_VERSION_SYSTEM_DEFAULT. Only DALTETRA_SAVED_MODEL_VERSION offers several versions.
	 */
	public static final SingleSystemProvidedEnrichedBlueprint GROUP = SingleSystemProvidedEnrichedBlueprint.build(
			"bp.system.group", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
	public static final SingleSystemProvidedEnrichedBlueprint GLOBAL_API_KEY = SingleSystemProvidedEnrichedBlueprint.build(
			"bp.system.global_api_key", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
	
	public static final SingleSystemProvidedEnrichedBlueprint DALTETRA_PROJECT = SingleSystemProvidedEnrichedBlueprint.build(
			"bp.system.daltetra_project", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
	public static final SingleSystemProvidedEnrichedBlueprint DALTETRA_BUNDLE = SingleSystemProvidedEnrichedBlueprint.build(
			"bp.system.daltetra_bundle", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
	public static final SingleSystemProvidedEnrichedBlueprint DALTETRA_DATASET = SingleSystemProvidedEnrichedBlueprint.build(
			"bp.system.daltetra_dataset", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
	public static final SingleSystemProvidedEnrichedBlueprint DALTETRA_SAVED_MODEL = SingleSystemProvidedEnrichedBlueprint.build(
			"bp.system.daltetra_saved_model", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
	public static final SingleSystemProvidedEnrichedBlueprint DALTETRA_RETRIEVABLE_KNOWLEDGE = SingleSystemProvidedEnrichedBlueprint.build(
			"bp.system.daltetra_retrievable_knowledge", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
	/**
	 * Unlike the single-version entries, this one is built with a set of five version ids, one for
	 * each SMV constant declared above.
	 */
	public static final SystemProvidedEnrichedBlueprint DALTETRA_SAVED_MODEL_VERSION = SystemProvidedEnrichedBlueprint.build(
			"bp.system.daltetra_saved_model_version", 
			true,
			Sets.newHashSet(
					BLUEPRINT_VERSION_SYSTEM_SMV_PREDICTION,
					BLUEPRINT_VERSION_SYSTEM_SMV_CLUSTERING,
					BLUEPRINT_VERSION_SYSTEM_SMV_FINE_TUNING,
					BLUEPRINT_VERSION_SYSTEM_SMV_AGENT,
					BLUEPRINT_VERSION_SYSTEM_SMV_AUGMENTED));
	/**
	 * Every entry is also one of the DALTETRA_SAVED_MODEL_VERSION versions. Set.of throws at class
	 * load on a duplicate, and the resulting set cannot be modified.
	 */
	public static final Set<String> RESTRICTED_TO_ADVANCED_LICENSE_SAVED_MODEL_VERSIONS = Set.of(
					BLUEPRINT_VERSION_SYSTEM_SMV_FINE_TUNING,
					BLUEPRINT_VERSION_SYSTEM_SMV_AGENT,
					BLUEPRINT_VERSION_SYSTEM_SMV_AUGMENTED
	);
	
	/**
	 * Belongs to no grouped map, so like USER, GROUP and GLOBAL_API_KEY it enters
	 * SYSTEM_BLUEPRINT_BY_ID only through the explicit list there.
	 */
	public static final SingleSystemProvidedEnrichedBlueprint BUSINESS_INITIATIVE = SingleSystemProvidedEnrichedBlueprint.build(
			"bp.system.business_initiative", false, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
	
	public static final SingleSystemProvidedEnrichedBlueprint GOVERN_PROJECT = SingleSystemProvidedEnrichedBlueprint.build(
			"bp.system.govern_project", false, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
	public static final SingleSystemProvidedEnrichedBlueprint GOVERN_BUNDLE = SingleSystemProvidedEnrichedBlueprint.build(
			"bp.system.govern_bundle", false, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
	public static final SingleSystemProvidedEnrichedBlueprint GOVERN_DATASET = SingleSystemProvidedEnrichedBlueprint.build(
			"bp.system.govern_dataset", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
	public static final SingleSystemProvidedEnrichedBlueprint GOVERN_MODEL = SingleSystemProvidedEnrichedBlueprint.build(
			"bp.system.govern_model", false, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
	public static final SingleSystemProvidedEnrichedBlueprint GOVERN_MODEL_VERSION = SingleSystemProvidedEnrichedBlueprint.build(
			"bp.system.govern_model_version", false, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
	
	public static final SingleSystemProvidedEnrichedBlueprint API_DEPLOYER_INFRA = SingleSystemProvidedEnrichedBlueprint.build(
			"bp.system.api_deployer_infrastructure", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
	public static final SingleSystemProvidedEnrichedBlueprint PROJECT_DEPLOYER_INFRA = SingleSystemProvidedEnrichedBlueprint.build(
			"bp.system.project_deployer_infrastructure", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
	public static final SingleSystemProvidedEnrichedBlueprint API_DEPLOYER_DEPLOYMENT = SingleSystemProvidedEnrichedBlueprint.build(
			"bp.system.api_deployer_deployment", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);
	public static final SingleSystemProvidedEnrichedBlueprint PROJECT_DEPLOYER_DEPLOYMENT = SingleSystemProvidedEnrichedBlueprint.build(
			"bp.system.project_deployer_deployment", true, BLUEPRINT_VERSION_SYSTEM_DEFAULT);

	/**
	 * Each grouped map is keyed by blueprintId. Collectors.toMap throws IllegalStateException on a
	 * repeated key, which during static initialization surfaces as ExceptionInInitializerError and
	 * leaves the class unusable.
	 */
	public static final Map<String, SystemProvidedEnrichedBlueprint> DALTETRA_PROJECT_ITEMS_SYSTEM_BLUEPRINT_BY_ID = Stream.of(
			DALTETRA_PROJECT,
			DALTETRA_BUNDLE,
			DALTETRA_DATASET,
			DALTETRA_SAVED_MODEL,
			DALTETRA_RETRIEVABLE_KNOWLEDGE,
			DALTETRA_SAVED_MODEL_VERSION)
			.collect(Collectors.toMap(obj -> obj.blueprintId, obj -> obj));

	/**
	 * GOVERN_DATASET is listed here but in neither deployable map, so it counts as a govern
	 * blueprint but not a deployable one.
	 */
	public static final Map<String, SystemProvidedEnrichedBlueprint> GOVERN_SYSTEM_BLUEPRINT_BY_ID = Stream.of(
			GOVERN_PROJECT,
			GOVERN_BUNDLE,
			GOVERN_DATASET,
			GOVERN_MODEL,
			GOVERN_MODEL_VERSION)
			.collect(Collectors.toMap(obj -> obj.blueprintId, obj -> obj));

	/**
	 * These four entries reach SYSTEM_BLUEPRINT_BY_ID only through this map, so dropping one here
	 * also removes it from the lock lookup.
	 */
	public static final Map<String, SystemProvidedEnrichedBlueprint> DEPLOYER_ITEMS_SYSTEM_BLUEPRINT_BY_ID = Stream.of(
			API_DEPLOYER_INFRA,
			PROJECT_DEPLOYER_INFRA,
			API_DEPLOYER_DEPLOYMENT,
			PROJECT_DEPLOYER_DEPLOYMENT)
			.collect(Collectors.toMap(obj -> obj.blueprintId, obj -> obj));

	/**
	 * This map is currently the union of GOVERN_DEPLOYABLE_ITEMS_SYSTEM_BLUEPRINT_BY_ID and
	 * DALTETRA_DEPLOYABLE_ITEMS_SYSTEM_BLUEPRINT_BY_ID. isDeployableBlueprint reads only this map,
	 * so a new deployable entry must be added here as well as to its govern or Daltetra map.
	 */
	public static final Map<String, SystemProvidedEnrichedBlueprint> DEPLOYABLE_ITEMS_SYSTEM_BLUEPRINT_BY_ID = Stream.of(
			DALTETRA_BUNDLE,
			GOVERN_BUNDLE,
			DALTETRA_SAVED_MODEL_VERSION,
	        GOVERN_MODEL_VERSION)
			.collect(Collectors.toMap(obj -> obj.blueprintId, obj -> obj));

	/**
	 * Subset of the govern map, so a true result from isGovernDeployableBlueprint implies
	 * isGovernBlueprint is true.
	 */
	public static final Map<String, SystemProvidedEnrichedBlueprint> GOVERN_DEPLOYABLE_ITEMS_SYSTEM_BLUEPRINT_BY_ID = Stream.of(
			GOVERN_BUNDLE,
			GOVERN_MODEL_VERSION)
			.collect(Collectors.toMap(obj -> obj.blueprintId, obj -> obj));
	
	public static final Map<String, SystemProvidedEnrichedBlueprint> DALTETRA_DEPLOYABLE_ITEMS_SYSTEM_BLUEPRINT_BY_ID = Stream.of(
			DALTETRA_BUNDLE,
			DALTETRA_SAVED_MODEL_VERSION)
			.collect(Collectors.toMap(obj -> obj.blueprintId, obj -> obj));
	
	/**
	 * Static fields initialize in textual order, so the three grouped maps must stay declared
	 * above this one, or their values() calls would hit null. flatMap(Function.identity()) merges
	 * the four streams, giving 4 + 6 + 5 + 4 = 19 entries. The deployable maps are not merged in,
	 * but each of their entries already comes from the project or govern map.
	 */
	public static final Map<String, SystemProvidedEnrichedBlueprint> SYSTEM_BLUEPRINT_BY_ID = Stream.of(
			Stream.of(
					USER,
					GROUP,
					GLOBAL_API_KEY,
					BUSINESS_INITIATIVE),
			DALTETRA_PROJECT_ITEMS_SYSTEM_BLUEPRINT_BY_ID.values().stream(),
			GOVERN_SYSTEM_BLUEPRINT_BY_ID.values().stream(),
			DEPLOYER_ITEMS_SYSTEM_BLUEPRINT_BY_ID.values().stream())
			.<SystemProvidedEnrichedBlueprint>flatMap(Function.identity())
			.collect(Collectors.toMap(obj -> obj.blueprintId, obj -> obj));
	
	/* ****************************** Artifact Definitions and other constants ****************************** */
	
	public static final String SUB_JSON_VALUE_KEY = "value";
	
	public static final String USER_GROUPS_FIELD_ID = "groups";
	
	public static final String DALTETRA_SAVED_MODEL_TYPE_FIELD_ID = "model_type";
	public static final String LLM_MODEL_TYPE_FIELD_VALUE = "LLM_GENERIC_RAW";

	public static final String SEPARATOR_TAB_ID = "=";

	/* ****************************** Utils ****************************** */
	
	public static boolean isArtifactsSystemLockEnabledForBlueprint(String blueprintId) {
		// Any id absent from SYSTEM_BLUEPRINT_BY_ID yields false; for a listed id the answer is
		// that entry's systemLocked flag. SystemArtifactService needs true for both the old and
		// the new blueprint before it lets an update change an artifact's blueprint version.
		SystemProvidedEnrichedBlueprint systemProvidedEnrichedBlueprint = SYSTEM_BLUEPRINT_BY_ID.get(blueprintId);
		return systemProvidedEnrichedBlueprint != null && systemProvidedEnrichedBlueprint.systemLocked;
	}
	
	public static boolean isGovernBlueprint(String blueprintId) {
		// True for the five govern entries only; BUSINESS_INITIATIVE, although it is also outside
		// the Daltetra groups, answers false.
		return GOVERN_SYSTEM_BLUEPRINT_BY_ID.containsKey(blueprintId);
	}

	public static boolean isGovernDeployableBlueprint(String blueprintId) {
		return GOVERN_DEPLOYABLE_ITEMS_SYSTEM_BLUEPRINT_BY_ID.containsKey(blueprintId);
	}

	/**
	 * Both Daltetra deployable entries are also Daltetra project items, so a true result here
	 * implies isDaltetraProjectItemBlueprint is true.
	 */
	public static boolean isDaltetraDeployableBlueprint(String blueprintId) {
		return DALTETRA_DEPLOYABLE_ITEMS_SYSTEM_BLUEPRINT_BY_ID.containsKey(blueprintId);
	}
	
	public static boolean isDaltetraProjectItemBlueprint(String blueprintId) {
		// Covers six entries, including the saved model version blueprint with its five versions.
		return DALTETRA_PROJECT_ITEMS_SYSTEM_BLUEPRINT_BY_ID.containsKey(blueprintId);
	}
	
	public static boolean isDeployableBlueprint(String blueprintID) {
		// Reads only the combined deployable map, so for its four current entries it agrees with
		// isGovernDeployableBlueprint or isDaltetraDeployableBlueprint being true.
		return DEPLOYABLE_ITEMS_SYSTEM_BLUEPRINT_BY_ID.containsKey(blueprintID);
	}
	
}
