/*
 * Turns a DSS item identifier into the list of search filters that finds the matching Govern
 * artifacts. The static helpers build each filter: one naming the allowed blueprints, then
 * equality filters on the node id, on the project key for project-scoped items, and on the item's
 * own id fields. Two visitors choose the blueprints and id fields per identifier type and store
 * the result in their public artifactFilters field. One handles project items and rejects deployer
 * identifiers, the other does the reverse. A caller visits an identifier with one of them, then
 * reads that field.
 */
package com.daltetra.gh.core.services.dss.search_artifacts;

import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSAugmentedModelVersionIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSBundleIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSRetrievableKnowledgeIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSDatasetIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;
import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactFilterFieldConditionType;
import com.daltetra.gh.core.models.system.SystemProvidedEnrichedBlueprint;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.validation.utils.ValidationUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import static com.daltetra.gh.core.services.dss.DSSIntegrationConstants.KEY_API_DEPLOYER_DEPLOYMENT_ID;
import static com.daltetra.gh.core.services.dss.DSSIntegrationConstants.KEY_API_DEPLOYER_INFRA_ID;
import static com.daltetra.gh.core.services.dss.DSSIntegrationConstants.KEY_DALTETRA_BUNDLE_ID;
import static com.daltetra.gh.core.services.dss.DSSIntegrationConstants.KEY_DALTETRA_DATASET_NAME;
import static com.daltetra.gh.core.services.dss.DSSIntegrationConstants.KEY_DALTETRA_PROJECT_KEY;
import static com.daltetra.gh.core.services.dss.DSSIntegrationConstants.KEY_DALTETRA_RETRIEVABLE_KNOWLEDGE_ID;
import static com.daltetra.gh.core.services.dss.DSSIntegrationConstants.KEY_DALTETRA_SAVED_MODEL_ID;
import static com.daltetra.gh.core.services.dss.DSSIntegrationConstants.KEY_DALTETRA_SAVED_MODEL_VERSION_ID;
import static com.daltetra.gh.core.services.dss.DSSIntegrationConstants.KEY_NODE_ID;
import static com.daltetra.gh.core.services.dss.DSSIntegrationConstants.KEY_PROJECT_DEPLOYER_DEPLOYMENT_ID;
import static com.daltetra.gh.core.services.dss.DSSIntegrationConstants.KEY_PROJECT_DEPLOYER_INFRA_ID;

/**
 * All helpers are static and keep no state; each buildFilters call returns a fresh mutable list
 * the caller may change without affecting later calls.
 */
public class DSSIntegrationArtifactsSearchQueryBuilder {

  //region Public Methods
  public static List<ArtifactFilter> buildFilters(String nodeID, List<SystemProvidedEnrichedBlueprint> systemBlueprintList) {
    // Passes a fresh empty list as the sub-filters, so the result holds exactly two filters:
    // blueprints, then node id.
    return buildFilters(nodeID, systemBlueprintList, Lists.newArrayList());
  }

  /**
   * Filter order is fixed: blueprint filter, node id equality, then the caller's sub-filters in
   * their own order. A null sub-filter list throws NullPointerException at addAll, an empty one
   * adds nothing, and the caller's list itself is not changed.
   */
  public static List<ArtifactFilter> buildFilters(String nodeID, List<SystemProvidedEnrichedBlueprint> systemBlueprintList, List<ArtifactFilter> subFilters) {
    List<ArtifactFilter> result = Lists.newArrayList();

    result.add(buildBlueprintFilter(systemBlueprintList));
    // negateCondition is false, so the node id must equal nodeID and artifacts from other nodes
    // are excluded.
    result.add(buildFieldValueArtifactFilter(KEY_NODE_ID, nodeID, false));
    result.addAll(subFilters);

    return result;
  }

  /**
   * Project-scoped variant that adds a project key equality after the node id. Example for node
   * N1, project P1 and one sub-filter F: [blueprints, nodeId = N1, projectKey = P1, F]. Any
   * DSSProjectIdentifier subtype resolves to this overload, which is how the dataset, bundle,
   * model and knowledge visits reuse it.
   */
  public static List<ArtifactFilter> buildFilters(DSSProjectIdentifier dssProjectIdentifier, List<SystemProvidedEnrichedBlueprint> systemBlueprintList, List<ArtifactFilter> subFilters) {
    List<ArtifactFilter> result = Lists.newArrayList();

    result.add(buildBlueprintFilter(systemBlueprintList));
    result.add(buildFieldValueArtifactFilter(KEY_NODE_ID, dssProjectIdentifier.nodeId, false));
    result.add(buildFieldValueArtifactFilter(KEY_DALTETRA_PROJECT_KEY, dssProjectIdentifier.projectKey, false));
    result.addAll(subFilters);

    return result;
  }

  /**
   * The varargs array is wrapped by Arrays.asList and passed to the list version.
   */
  public static ArtifactFilter buildBlueprintFilter(SystemProvidedEnrichedBlueprint... systemBlueprints) {
    return buildBlueprintFilter(Arrays.asList(systemBlueprints));
  }

  public static ArtifactFilter buildBlueprintFilter(List<SystemProvidedEnrichedBlueprint> systemBlueprintList) {
    // Only blueprintId is kept, in list order; a null list or null element throws
    // NullPointerException here, and an empty list yields a blueprint filter with no ids.
    List<String> blueprints = systemBlueprintList.stream().map(systemBlueprint -> systemBlueprint.blueprintId).collect(Collectors.toList());
    return ArtifactFilter.BlueprintsArtifactFilter.build(blueprints);
  }

  /**
   * Always builds an EQUALS condition. In the build call the value comes before the name, and both
   * are strings, so swapping them would still compile; the two trailing booleans are the same for
   * every filter built here.
   */
  public static ArtifactFilter buildFieldValueArtifactFilter(String fieldName, String fieldValue, boolean negateCondition) {
    return ArtifactFilter.FieldValueArtifactFilter.build(ArtifactFilterFieldConditionType.EQUALS, fieldValue, fieldName, negateCondition, true, false);
  }
  //endregion

  //region Public Classes
  public static class ProjectItemAndSubItemsQueryBuilder implements IDSSItemIdentifierVisitor {

    //region Attributes
    public List<ArtifactFilter> artifactFilters = new ArrayList<>();
    //endregion

    //region IDSSItemIdentifierVisitor implementation
    @Override
    public void visit(DSSProjectIdentifier dssProjectIdentifier) {
      // Each visit replaces artifactFilters rather than appending, so an instance reflects only
      // the last identifier visited. For a project every blueprint in the project-items map is
      // allowed and no id sub-filter is added, so the query matches on node and project key alone.
      artifactFilters =
        DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(dssProjectIdentifier,
          Lists.newArrayList(SystemProvidedConstants.DALTETRA_PROJECT_ITEMS_SYSTEM_BLUEPRINT_BY_ID.values()),
          Collections.emptyList());
    }

    @Override
    public void visit(DSSDatasetIdentifier dssDatasetIdentifier) {
      // A dataset is matched by blueprint, node, project key and dataset name, giving four
      // filters.
      artifactFilters =
        DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(dssDatasetIdentifier,
          Collections.singletonList(SystemProvidedConstants.DALTETRA_DATASET),
          Collections.singletonList(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(KEY_DALTETRA_DATASET_NAME, dssDatasetIdentifier.datasetName, false)));
    }

    @Override
    public void visit(DSSBundleIdentifier dssBundleIdentifier) {
      // Same four-filter shape as datasets, with the bundle id as the distinguishing field.
      artifactFilters =
        DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(dssBundleIdentifier,
          Collections.singletonList(SystemProvidedConstants.DALTETRA_BUNDLE),
          Collections.singletonList(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(KEY_DALTETRA_BUNDLE_ID, dssBundleIdentifier.bundleId, false)));
    }

    @Override
    public void visit(DSSSavedModelIdentifier dssSavedModelIdentifier) {
      // Allows both the saved model and saved model version blueprints while filtering only on
      // savedModelId, so one query returns the model together with versions carrying the same id.
      // Example: node N1, project P1, model M1 gives [blueprints {model, version}, nodeId = N1,
      // projectKey = P1, savedModelId = M1].
      artifactFilters =
        DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(dssSavedModelIdentifier,
          Lists.newArrayList(SystemProvidedConstants.DALTETRA_SAVED_MODEL, SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION),
          Collections.singletonList(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(KEY_DALTETRA_SAVED_MODEL_ID, dssSavedModelIdentifier.savedModelId, false)));
    }

    @Override
    public void visit(DSSRetrievableKnowledgeIdentifier dssRetrievableKnowledgeIdentifier) {
      // Retrievable knowledge is matched like a dataset, by its own id within the project.
      artifactFilters =
        DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(dssRetrievableKnowledgeIdentifier,
          Collections.singletonList(SystemProvidedConstants.DALTETRA_RETRIEVABLE_KNOWLEDGE),
          Collections.singletonList(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(KEY_DALTETRA_RETRIEVABLE_KNOWLEDGE_ID, dssRetrievableKnowledgeIdentifier.retrievableKnowledgeId, false)));
    }

    /**
     * The cast makes overload resolution pick visit(DSSProjectIdentifier) at compile time; without
     * it the call would resolve to this same method and recurse until StackOverflowError.
     */
    @Override
    public void visit(DSSAugmentedModelVersionIdentifier dssAugmentedModelVersionIdentifier) {
      // No Govern field holds the LLM id: the items of its project are searched.
      visit((DSSProjectIdentifier) dssAugmentedModelVersionIdentifier);
    }

    @Override
    public void visit(DSSSavedModelVersionIdentifier dssSavedModelVersionIdentifier) {
      // Narrower than the saved model case: only the version blueprint, and both savedModelId and
      // fullModelVersionId must match, giving five filters.
      artifactFilters =
        DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(dssSavedModelVersionIdentifier,
          Collections.singletonList(SystemProvidedConstants.DALTETRA_SAVED_MODEL_VERSION),
          Lists.newArrayList(
            DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(KEY_DALTETRA_SAVED_MODEL_ID, dssSavedModelVersionIdentifier.savedModelId, false),
            DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(KEY_DALTETRA_SAVED_MODEL_VERSION_ID, dssSavedModelVersionIdentifier.fullModelVersionId, false)));
    }

    @Override
    public void visit(DSSAPIDeployerInfraIdentifier dssapiDeployerInfraIdentifier) {
      // Deployer identifiers are outside this visitor's scope and go to ValidationUtils;
      // artifactFilters is not assigned, so if that call returns the field keeps its previous
      // value. The other three deployer visits below behave the same way.
      ValidationUtils.throwIllegalArgumentExceptionForDeployerIdentifier(dssapiDeployerInfraIdentifier);
    }

    @Override
    public void visit(DSSAPIDeployerDeploymentIdentifier dssapiDeployerDeploymentIdentifier) {
      ValidationUtils.throwIllegalArgumentExceptionForDeployerIdentifier(dssapiDeployerDeploymentIdentifier);
    }

    @Override
    public void visit(DSSProjectDeployerInfraIdentifier dssProjectDeployerInfraIdentifier) {
      ValidationUtils.throwIllegalArgumentExceptionForDeployerIdentifier(dssProjectDeployerInfraIdentifier);
    }

    @Override
    public void visit(DSSProjectDeployerDeploymentIdentifier dssProjectDeployerDeploymentIdentifier) {
      ValidationUtils.throwIllegalArgumentExceptionForDeployerIdentifier(dssProjectDeployerDeploymentIdentifier);
    }
    //endregion
  }

  /**
   * Mirror of the project visitor: deployer identifiers get filters, while project-scoped ones go
   * to ValidationUtils and leave artifactFilters unassigned.
   */
  public static class DeployerItemQueryBuilder implements IDSSItemIdentifierVisitor {

    //region Attributes
    public List<ArtifactFilter> artifactFilters = new ArrayList<>();
    //endregion

    //region IDSSItemIdentifierVisitor implementation
    @Override
    public void visit(DSSProjectIdentifier DSSProjectIdentifier) {
      ValidationUtils.throwIllegalArgumentExceptionForProjectIdentifier(DSSProjectIdentifier);
    }

    @Override
    public void visit(DSSDatasetIdentifier DSSDatasetIdentifier) {
      ValidationUtils.throwIllegalArgumentExceptionForProjectIdentifier(DSSDatasetIdentifier);
    }

    @Override
    public void visit(DSSBundleIdentifier dssBundleIdentifier) {
      ValidationUtils.throwIllegalArgumentExceptionForProjectIdentifier(dssBundleIdentifier);
    }

    @Override
    public void visit(DSSSavedModelIdentifier dssSavedModelIdentifier) {
      ValidationUtils.throwIllegalArgumentExceptionForProjectIdentifier(dssSavedModelIdentifier);
    }

    @Override
    public void visit(DSSSavedModelVersionIdentifier dssSavedModelVersionIdentifier) {
      ValidationUtils.throwIllegalArgumentExceptionForProjectIdentifier(dssSavedModelVersionIdentifier);
    }

    @Override
    public void visit(DSSRetrievableKnowledgeIdentifier dssRetrievableKnowledgeIdentifier) {
      ValidationUtils.throwIllegalArgumentExceptionForProjectIdentifier(dssRetrievableKnowledgeIdentifier);
    }

    @Override
    public void visit(DSSAugmentedModelVersionIdentifier dssAugmentedModelVersionIdentifier) {
      // Augmented model versions count as project-scoped here, whereas the project visitor maps
      // them to their project's query.
      ValidationUtils.throwIllegalArgumentExceptionForProjectIdentifier(dssAugmentedModelVersionIdentifier);
    }

    @Override
    public void visit(DSSAPIDeployerInfraIdentifier dssapiDeployerInfraIdentifier) {
      // Deployer items use the String overload with the node id only, so no project key filter is
      // added. Example: node N1, infra I1 gives [blueprints {API deployer infra}, nodeId = N1,
      // KEY_API_DEPLOYER_INFRA_ID = I1].
      artifactFilters =
        DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(dssapiDeployerInfraIdentifier.nodeId,
          Collections.singletonList(SystemProvidedConstants.API_DEPLOYER_INFRA),
          Collections.singletonList(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(KEY_API_DEPLOYER_INFRA_ID, dssapiDeployerInfraIdentifier.infraId, false)));
    }

    @Override
    public void visit(DSSAPIDeployerDeploymentIdentifier dssapiDeployerDeploymentIdentifier) {
      // Deployments use their deploymentId under the same three-filter shape.
      artifactFilters =
        DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(dssapiDeployerDeploymentIdentifier.nodeId,
          Collections.singletonList(SystemProvidedConstants.API_DEPLOYER_DEPLOYMENT),
          Collections.singletonList(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(KEY_API_DEPLOYER_DEPLOYMENT_ID, dssapiDeployerDeploymentIdentifier.deploymentId, false)));
    }

    @Override
    public void visit(DSSProjectDeployerInfraIdentifier dssProjectDeployerInfraIdentifier) {
      // Same shape with the project deployer infra blueprint and infraId key.
      artifactFilters =
        DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(dssProjectDeployerInfraIdentifier.nodeId,
          Collections.singletonList(SystemProvidedConstants.PROJECT_DEPLOYER_INFRA),
          Collections.singletonList(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(KEY_PROJECT_DEPLOYER_INFRA_ID, dssProjectDeployerInfraIdentifier.infraId, false)));
    }

    @Override
    public void visit(DSSProjectDeployerDeploymentIdentifier dssProjectDeployerDeploymentIdentifier) {
      // Same shape with the project deployer deployment blueprint and deploymentId key.
      artifactFilters =
        DSSIntegrationArtifactsSearchQueryBuilder.buildFilters(dssProjectDeployerDeploymentIdentifier.nodeId,
          Collections.singletonList(SystemProvidedConstants.PROJECT_DEPLOYER_DEPLOYMENT),
          Collections.singletonList(DSSIntegrationArtifactsSearchQueryBuilder.buildFieldValueArtifactFilter(KEY_PROJECT_DEPLOYER_DEPLOYMENT_ID, dssProjectDeployerDeploymentIdentifier.deploymentId, false)));
    }
    //endregion
  }
  //endregion

}
