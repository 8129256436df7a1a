package com.daltetra.gh.core.services.validation.validators;

import static com.daltetra.gh.core.utils.ValidatorUtils.validateThat;

import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSAugmentedModelVersionIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSBundleIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSDatasetIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSRetrievableKnowledgeIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;
import com.daltetra.dss_gh.api.visitors.IDSSItemIdentifierVisitor;

import org.apache.commons.lang3.StringUtils;

/**
 * Accepts the identifiers of a project and of the items inside it, each with its required ids;
 * rejects the identifiers of deployer items.
 */
public class DSSProjectItemIdentifierValidator implements IDSSItemIdentifierVisitor {

    @Override
    public void visit(DSSProjectIdentifier projectIdentifier) {
        validateThat(StringUtils.isNotBlank(projectIdentifier.nodeId), "Field required: 'nodeId'");
        validateThat(StringUtils.isNotBlank(projectIdentifier.projectKey), "Field required: 'projectKey'");
    }

    @Override
    public void visit(DSSDatasetIdentifier datasetIdentifier) {
        visit((DSSProjectIdentifier) datasetIdentifier);
        validateThat(StringUtils.isNotBlank(datasetIdentifier.datasetName), "Field required: 'datasetName'");
    }

    @Override
    public void visit(DSSBundleIdentifier bundleIdentifier) {
        visit((DSSProjectIdentifier) bundleIdentifier);
        validateThat(StringUtils.isNotBlank(bundleIdentifier.bundleId), "Field required: 'bundleId'");
    }

    @Override
    public void visit(DSSSavedModelIdentifier savedModelIdentifier) {
        visit((DSSProjectIdentifier) savedModelIdentifier);
        validateThat(StringUtils.isNotBlank(savedModelIdentifier.savedModelId), "Field required: 'savedModelId'");
    }

    @Override
    public void visit(DSSRetrievableKnowledgeIdentifier dssRetrievableKnowledgeIdentifier) {
        visit((DSSProjectIdentifier) dssRetrievableKnowledgeIdentifier);
        validateThat(StringUtils.isNotBlank(dssRetrievableKnowledgeIdentifier.retrievableKnowledgeId), "Field required: 'retrievableKnowledgeId'");
    }

    @Override
    public void visit(DSSSavedModelVersionIdentifier savedModelVersionIdentifier) {
        visit((DSSSavedModelIdentifier) savedModelVersionIdentifier);
        validateThat(StringUtils.isNotBlank(savedModelVersionIdentifier.fullModelVersionId), "Field required: 'fullModelVersionId'");
    }

    @Override
    public void visit(DSSAugmentedModelVersionIdentifier augmentedModelVersionIdentifier) {
        visit((DSSProjectIdentifier) augmentedModelVersionIdentifier);
        validateThat(StringUtils.isNotBlank(augmentedModelVersionIdentifier.llmId), "Field required: 'llmId'");
    }

    @Override
    public void visit(DSSAPIDeployerInfraIdentifier dssAPIDeployerInfraIdentifier) {
        validateThat(false, "Not a project item identifier: %s", dssAPIDeployerInfraIdentifier);
    }

    @Override
    public void visit(DSSAPIDeployerDeploymentIdentifier dssAPIDeployerDeploymentIdentifier) {
        validateThat(false, "Not a project item identifier: %s", dssAPIDeployerDeploymentIdentifier);
    }

    @Override
    public void visit(DSSProjectDeployerInfraIdentifier dssProjectDeployerInfraIdentifier) {
        validateThat(false, "Not a project item identifier: %s", dssProjectDeployerInfraIdentifier);
    }

    @Override
    public void visit(DSSProjectDeployerDeploymentIdentifier dssProjectDeployerDeploymentIdentifier) {
        validateThat(false, "Not a project item identifier: %s", dssProjectDeployerDeploymentIdentifier);
    }
}
