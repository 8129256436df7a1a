package com.daltetra.dip.nodeclients;

import com.daltetra.common.rpc.ProxyUserAPIClient;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemLightStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.engine.DeploymentReport;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;

/**
 * A client of a remote deployer which provides access to its public API and uses proxy user auth mode.
 */
public abstract class AbstractDeployerClientProxyUser extends ProxyUserAPIClient {
    /**
     * Base body posted to "/actions/update"; subclasses add fields.
     */
    public static class DeploymentUpdateRequest {
        /**
         * Whether the update is requested synchronously
         */
        public boolean synchronous;
    }

    /**
     * @param authCtx the Auth Context allowed to perform operations on the specified API deployer
     * @param ref includes the URL and API key of a remote API deployer
     */
    AbstractDeployerClientProxyUser(GeneralSettingsDAO.DeployerRef ref, AuthCtx authCtx) {
        // Proxy user mode: the auth context is passed along with ref's node URL, API key and SSL
        // setting.
        super(authCtx, ref.nodeUrl, ref.apiKey, ref.trustAllSSLCertificates);
    }

    protected String getPossibleBadInfraHint() {
        return ", please check URL of remote deployer (" + baseURI + ") or server version";
    }

    protected abstract String getPublicBaseUrl();

    protected abstract String getPublicPublishedItemUrl(String publishedServiceId);

    private String getPublicDeploymentUrl(String deploymentId) {
        return getPublicBaseUrl() + "deployments/" + deploymentId;
    }

    abstract AbstractPublishedItemLightStatus getPublishedItemLightStatus(AbstractDeployment deployment) throws IOException;

    /**
     * Linear scan of the published item's packages. It throws NotFoundException when no package
     * has the id packageId, so an empty list always throws. packageId must not be null.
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
     * Safely change version of an existing deployment
     *
     * @param deploymentId
     * @param packageId
     * @throws IOException
     */
    public void switchVersion(String deploymentId, String packageId) throws IOException {
        // Gets deployment settings to check that the package exists
        String getPath = getPublicDeploymentUrl(deploymentId) + "/settings";
        // The full settings are fetched so the same object, changed only by switchVersion, is
        // written back. All other settings are kept as read.
        AbstractDeployment deployment = getForm(getPath, AbstractDeployment.class);
        checkPublishedPackageExists(deployment, packageId);

        // Switch version and save settings
        deployment.switchVersion(packageId);
        // Saves under deployment.id from the fetched settings rather than the deploymentId
        // argument. ignoreWarnings=true is sent with the save.
        String savePath = getPublicDeploymentUrl(deployment.id) + "/settings?ignoreWarnings=true";

        putObject(savePath, Void.class, deployment);
    }

    /**
     * Requests a synchronous update of the deployment.
     * @param deploymentId
     * @param dur
     * @param answerTypeToken the type of the expected response of the deployment update
     * @return the deployment update report
     * @throws IOException
     */
    <T extends DeploymentReport> FutureResponse<T> updateDeployment(String deploymentId, DeploymentUpdateRequest dur, TypeToken<FutureResponse<T>> answerTypeToken) throws IOException {
        // This mutates the caller's request: this path always asks for a synchronous update.
        dur.synchronous = true;
        String path = getPublicDeploymentUrl(deploymentId) + "/actions/update";
        return postObject(path, answerTypeToken, dur);
    }

    /**
     * @param deploymentId
     * @param packageId the id of a package (published item version)
     * @return the general information messages about governance status
     * @throws IOException
     */
    public InfoMessage.InfoMessages getGovernanceStatus(String deploymentId, String packageId) throws IOException {
        String path = getPublicDeploymentUrl(deploymentId) + "/governance-status";
        // The query parameter name comes from the subclass, e.g. "version" for the API deployer.
        return getForm(path, InfoMessage.InfoMessages.class, packageIdParameterName(), packageId);
    }

    protected abstract String packageIdParameterName();

}
