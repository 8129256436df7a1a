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
 * Accepts the identifiers of deployer infrastructures and deployments, each with its required ids;
 * rejects the identifiers of projects and their items.
 */
public class DSSDeployerItemIdentifierValidator implements IDSSItemIdentifierVisitor {

    @Override
    public void visit(DSSAPIDeployerInfraIdentifier dssAPIDeployerInfraIdentifier) {
        validateThat(StringUtils.isNotBlank(dssAPIDeployerInfraIdentifier.nodeId), "Field required: 'nodeId'");
        validateThat(StringUtils.isNotBlank(dssAPIDeployerInfraIdentifier.infraId), "Field required: 'infraId'");
    }

    @Override
    public void visit(DSSAPIDeployerDeploymentIdentifier dssAPIDeployerDeploymentIdentifier) {
        validateThat(StringUtils.isNotBlank(dssAPIDeployerDeploymentIdentifier.nodeId), "Field required: 'nodeId'");
        validateThat(StringUtils.isNotBlank(dssAPIDeployerDeploymentIdentifier.deploymentId), "Field required: 'deploymentId'");
    }

    @Override
    public void visit(DSSProjectDeployerInfraIdentifier dssProjectDeployerInfraIdentifier) {
        validateThat(StringUtils.isNotBlank(dssProjectDeployerInfraIdentifier.nodeId), "Field required: 'nodeId'");
        validateThat(StringUtils.isNotBlank(dssProjectDeployerInfraIdentifier.infraId), "Field required: 'infraId'");
    }

    @Override
    public void visit(DSSProjectDeployerDeploymentIdentifier dssProjectDeployerDeploymentIdentifier) {
        validateThat(StringUtils.isNotBlank(dssProjectDeployerDeploymentIdentifier.nodeId), "Field required: 'nodeId'");
        validateThat(StringUtils.isNotBlank(dssProjectDeployerDeploymentIdentifier.deploymentId), "Field required: 'deploymentId'");
    }

    @Override
    public void visit(DSSProjectIdentifier projectIdentifier) {
        validateThat(false, "Not a deployer item identifier: %s", projectIdentifier);
    }

    @Override
    public void visit(DSSDatasetIdentifier datasetIdentifier) {
        visit((DSSProjectIdentifier) datasetIdentifier);
    }

    @Override
    public void visit(DSSBundleIdentifier bundleIdentifier) {
        visit((DSSProjectIdentifier) bundleIdentifier);
    }

    @Override
    public void visit(DSSSavedModelIdentifier savedModelIdentifier) {
        visit((DSSProjectIdentifier) savedModelIdentifier);
    }

    @Override
    public void visit(DSSRetrievableKnowledgeIdentifier dssRetrievableKnowledgeIdentifier) {
        visit((DSSProjectIdentifier) dssRetrievableKnowledgeIdentifier);
    }

    @Override
    public void visit(DSSSavedModelVersionIdentifier savedModelVersionIdentifier) {
        visit((DSSProjectIdentifier) savedModelVersionIdentifier);
    }

    @Override
    public void visit(DSSAugmentedModelVersionIdentifier augmentedModelVersionIdentifier) {
        visit((DSSProjectIdentifier) augmentedModelVersionIdentifier);
    }
}
