/*
 * Holds the request logic shared by the API and project deployer clients. Each subclass supplies
 * its base path, its published-item path, its light-status lookup and the query parameter name for
 * package ids. The remote node URL, API key and SSL trust flag come from a DeployerRef. Deployment
 * settings, update and governance-status calls are built on the deployments path, while
 * switchVersion runs a fixed read, check, change and save sequence.
 */
package com.daltetra.dip.apideployer.client;

import com.daltetra.common.rpc.ProxyUserAPIClient;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractPublishedItemLightStatus;
import com.daltetra.dip.apideployer.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.apideployer.datamodel.config.AbstractDeployment;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.dao.GeneralSettingsDAO.DeployerRef;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;

import java.io.IOException;

abstract public class AbstractDeployerClient extends ProxyUserAPIClient {

    /**
     * The node URL, API key and certificate trust flag are passed through to the proxy client,
     * which sends every later request.
     */
    AbstractDeployerClient(DeployerRef ref, AuthCtx authCtx) {
        super(authCtx, ref.nodeUrl, ref.apiKey, ref.trustAllSSLCertificates);
    }

    /**
     * Builds a suffix naming the configured base URI, for appending to an error message.
     */
    protected String getPossibleBadInfraHint() {
        return ", please check URL of remote deployer (" + baseURI + ") or server version";
    }

    protected abstract String getPublicBaseUrl();
    protected abstract String getPublicPublishedItemUrl(String publishedItemId);
    private String getPublicDeploymentUrl(String deploymentId) { return getPublicBaseUrl() + "deployments/" + deploymentId; }

    abstract AbstractPublishedItemLightStatus getPublishedItemLightStatus(AbstractDeployment deployment) throws IOException;

    /**
     * Scans the package list linearly and stops at the first id that equals packageId. If the list
     * holds no match, or is empty, it throws NotFoundException.
     */
    private void checkPublishedPackageExists(AbstractDeployment deployment, String packageId) throws IOException {
        AbstractPublishedItemLightStatus lightStatus = getPublishedItemLightStatus(deployment);
        boolean packageExists = false;
        for (PublishedPackageInfo ppi : lightStatus.packages) {
            if (packageId.equals(ppi.id)) {
                packageExists = true;
                break;
            }
        }
        if (!packageExists) {
            throw new NotFoundException(String.format("Published package %s does not exist for %s", packageId, deployment.getPublishedItemId()));
        }
    }

    /**
     * The order is fixed: load the current settings, check that the package exists, change the
     * version in memory, then PUT. A missing package therefore aborts the switch before anything
     * is saved.
     */
    public void switchVersion(String deploymentId, String packageId) throws IOException {
        String getPath = getPublicDeploymentUrl(deploymentId) + "/settings";
        AbstractDeployment deployment = getForm(getPath, AbstractDeployment.class);
        checkPublishedPackageExists(deployment, packageId);
        deployment.switchVersion(packageId);
        // The save path uses the id read back from the settings, not the deploymentId argument.
        // ignoreWarnings=true is always sent.
        String savePath = getPublicDeploymentUrl(deployment.id) + "/settings?ignoreWarnings=true";
        putObject(savePath, Void.class, deployment);
    }

    public abstract FutureResponse<?> updateDeployment(String deploymentId) throws IOException;

    static public class DeploymentUpdateRequest {
        public boolean synchronous;
    }

    /**
     * synchronous is overwritten to true whatever the caller set, and the request is posted to
     * "…/deployments/{id}/actions/update".
     */
    FutureResponse<?> updateDeployment(String deploymentId, DeploymentUpdateRequest deploymentUpdateRequest) throws IOException {
        deploymentUpdateRequest.synchronous = true;
        String path = getPublicDeploymentUrl(deploymentId) + "/actions/update";
        return postObject(path, FutureResponse.class, deploymentUpdateRequest);
    }

    public InfoMessages getGovernanceStatus(String deploymentId, String packageId) throws IOException {
        String path = getPublicDeploymentUrl(deploymentId) + "/governance-status";
        // The package id travels as a query parameter whose name comes from the subclass,
        // "version" or "bundleId".
        return getForm(path, InfoMessages.class, packageIdParameterName(), packageId);
    }

    abstract protected String packageIdParameterName();

}
