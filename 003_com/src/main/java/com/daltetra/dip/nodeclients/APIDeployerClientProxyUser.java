/*
 * Calls an API deployer's public API on behalf of the user in an AuthCtx. Every request path
 * starts with the prefix from getPublicBaseUrl, and most methods issue a GET and parse the JSON
 * answer into a status, settings or monitoring type. updateDeployment first reads the deployment's
 * light status to learn its infra kind, then picks the report type the inherited update call
 * should parse. publishVersion uploads a package file as multipart form data, and runQueries posts
 * endpoint queries serialized as a JSON string.
 */
package com.daltetra.dip.nodeclients;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.APIServiceEndpointMonitoring;
import com.daltetra.dip.deployer.apideployer.deployments.AbstractAPIServiceDockerDeploymentManager;
import com.daltetra.dip.deployer.apideployer.deployments.QueryableEndpoint;
import com.daltetra.dip.deployer.apideployer.deployments.SingleStaticDeploymentManager;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemLightStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.common.datamodel.config.CheckInfraReadPermissionResponse;
import com.daltetra.dip.deployer.common.engine.DeploymentReport;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.entity.ContentType;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.HttpMultipartMode;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.MultipartEntityBuilder;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.content.FileBody;
import com.daltetra.lambda.client.BaseLambdaAPIClient;
import com.daltetra.lambda.model.studioconfig.ApiEndpointQuery;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A client of a remote API deployer which provides access to its public API and uses proxy user auth mode.
 */
public class APIDeployerClientProxyUser extends AbstractDeployerClientProxyUser {
    /**
     * Extends the inherited request with an update mode, which stays LIGHT unless updateDeployment
     * is asked for a full update.
     */
    public static class DeploymentUpdateRequest extends AbstractDeployerClientProxyUser.DeploymentUpdateRequest {
        public SingleStaticDeploymentManager.StaticDeploymentUpdateMode updateMode = SingleStaticDeploymentManager.StaticDeploymentUpdateMode.LIGHT;
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.nodeclients.apideployer.proxyuser");

    @Override
    protected String getPublicBaseUrl() {
        return "public/api/api-deployer/";
    }

    @Override
    protected String getPublicPublishedItemUrl(String publishedServiceId) {
        // For ID "svc" this gives "public/api/api-deployer/services/svc"; publishVersion posts to
        // the same path with "/versions/" added.
        return getPublicBaseUrl() + "services/" + publishedServiceId;
    }

    private String getServiceEndpointMonitoringUrl(String apiServiceId, String endpointId) {
        // Uses the segment "api-services", unlike the "services" segment in the published item
        // paths above.
        return getPublicBaseUrl() + "api-services/" + apiServiceId + "/monitoring/" + endpointId;
    }

    @Override
    AbstractPublishedItemLightStatus.PublishedAPIServiceLightStatus getPublishedItemLightStatus(AbstractDeployment deployment) throws IOException {
        // Called by the inherited checkPublishedPackageExists during switchVersion, which scans
        // the returned packages for a matching ID and throws NotFoundException if none matches.
        String getLightStatusPath = getPublicPublishedItemUrl(deployment.getPublishedItemId());
        return (AbstractPublishedItemLightStatus.PublishedAPIServiceLightStatus) getForm(getLightStatusPath, AbstractPublishedItemLightStatus.PublishedAPIServiceLightStatus.class);
    }

    /**
     * @param authCtx the Auth Context allowed to perform operations on the specified API deployer
     * @param ref includes the URL and API key of a remote API deployer
     */
    public APIDeployerClientProxyUser(GeneralSettingsDAO.DeployerRef ref, AuthCtx authCtx) {
        // The base class takes the URL, API key and certificate-trust flag from ref and receives
        // authCtx for proxy-user requests.
        super(ref, authCtx);
    }

    /**
     * @param deploymentId
     * @return the deployment light status
     * @throws IOException
     */
    public AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus getDeploymentLightStatus(String deploymentId) throws IOException {
        String path = getPublicBaseUrl() + "deployments/" + deploymentId;
        // updateDeployment relies on this call to learn the deployment's infra kind through
        // infraBasicInfo.
        return (AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus) getForm(path, AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus.class);
    }

    /**
     * @return the published service list with  light status
     * @throws IOException
     */
    public List<AbstractPublishedItemLightStatus.PublishedAPIServiceLightStatus> listPublishedServiceLightStatus() throws IOException {
        JsonArray unparsedLightStatusList = getForm(getPublicBaseUrl() + "services", JsonArray.class);
        // The anonymous TypeToken keeps the list's element type at run time, so each item is
        // parsed as a light status rather than a generic JSON map.
        return JSON.parse(unparsedLightStatusList, new TypeToken<List<AbstractPublishedItemLightStatus.PublishedAPIServiceLightStatus>>() {});
    }

    /**
     * @return the deployments list with  light status
     * @throws IOException
     */
    public List<AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus> listDeploymentLightStatus() throws IOException {
        JsonArray unparsedLightStatusList = getForm(getPublicBaseUrl() + "deployments", JsonArray.class);
        return JSON.parse(unparsedLightStatusList, new TypeToken<List<AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus>>() {});
    }

    /**
     * @param apiServiceId the id of the published service
     * @param endpointId the id of the service endpoint
     * @return the endpoint monitoring information
     * @throws IOException
     */
    public APIServiceEndpointMonitoring getServiceEndpointMonitoring(String apiServiceId, String endpointId) throws IOException {
        JsonObject unparsedServiceEndpointMonitoring = getForm(getServiceEndpointMonitoringUrl(apiServiceId, endpointId), JsonObject.class);
        return JSON.parse(unparsedServiceEndpointMonitoring, new TypeToken<APIServiceEndpointMonitoring>() {});
    }

    /**
     * @param deploymentId
     * @return the deployment settings
     * @throws IOException
     */
    public AbstractDeployment getDeploymentSettings(String deploymentId) throws IOException {
        JsonObject unparsedDeploymentSettings = getForm(getPublicBaseUrl() + "deployments/" + deploymentId + "/settings", JsonObject.class);
        // Parsed into the abstract AbstractDeployment type; this is the same settings path that
        // the inherited switchVersion reads and then writes back.
        return JSON.parse(unparsedDeploymentSettings, new TypeToken<AbstractDeployment>() {});
    }

    /**
     * @param infraId
     * @return the deployment infra settings
     * @throws IOException
     */
    public AbstractDeploymentInfra getDeploymentInfraSettings(String infraId) throws IOException {
        JsonObject unparsedDeploymentInfraSettings = getForm(getPublicBaseUrl() + "infras/" + infraId + "/settings", JsonObject.class);
        return JSON.parse(unparsedDeploymentInfraSettings, new TypeToken<AbstractDeploymentInfra>() {});
    }

    /**
     * @param infraId
     * @return true if the current user can read the deployment infra
     * @throws IOException
     */
    public boolean checkInfraReadAccessPermission(String infraId) throws IOException {
        CheckInfraReadPermissionResponse readPermissionResponse = getForm(getPublicBaseUrl() + "infras/" + infraId + "/check-read-permission", CheckInfraReadPermissionResponse.class);
        // Only the canRead flag is returned; the rest of the response is dropped.
        return readPermissionResponse.canRead;
    }

    /**
     * @param deploymentId
     * @return the deployment heavy status
     * @throws IOException
     */
    public APIServiceDeploymentHeavyStatus getDeploymentHeavyStatus(String deploymentId) throws IOException {
        // Unlike the other getters, this one lets getForm parse straight into the target class,
        // with no intermediate JsonObject.
        return getForm(getPublicBaseUrl() + "deployments/" + deploymentId + "/status", APIServiceDeploymentHeavyStatus.class);
    }

    public void publishVersion(String serviceId, String versionId, File versionFile) throws IOException {
        logger.infoV("Publish service %s (version: %s) to API deployer", serviceId, versionId);

        // DEFAULT_BINARY labels the file part application/octet-stream, and BROWSER_COMPATIBLE
        // writes only the minimal per-part headers, as a browser form upload does.
        FileBody fileBody = new FileBody(versionFile, ContentType.DEFAULT_BINARY);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("file", fileBody);
        HttpEntity entity = builder.build();
        // For serviceId "svc" the URL is "public/api/api-deployer/services/svc/versions/"; the
        // parsed PublishedPackageInfo answer is not returned to the caller.
        postAnyToJSON(String.format("%sservices/%s/versions/", getPublicBaseUrl(), serviceId), PublishedPackageInfo.class, entity);
    }

    /**
     * Builds the update request, then chooses the report type by infra kind: static infras yield
     * PrepareAndSyncReport and Docker-based ones yield DockerBasedDeploymentReport. The inherited
     * updateDeployment then sets synchronous to true and posts to the deployment's actions/update
     * path.
     */
    public FutureResponse<? extends DeploymentReport> updateDeployment(String deploymentId, boolean isFullUpdate) throws IOException {
        DeploymentUpdateRequest dur = new DeploymentUpdateRequest();
        // False keeps the default LIGHT mode; true switches to FULL.
        if (isFullUpdate) {
            dur.updateMode = SingleStaticDeploymentManager.StaticDeploymentUpdateMode.FULL;
        }

        // This extra GET comes before the update because the response type cannot be chosen
        // without the infra kind.
        AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus deploymentLightStatus = getDeploymentLightStatus(deploymentId);
        AbstractInfraBasicInfo infraBasicInfo = deploymentLightStatus.infraBasicInfo;

        // Each branch passes an anonymous TypeToken subclass, so the generic report type survives
        // erasure and the answer parses into the matching report class.
        if (infraBasicInfo instanceof AbstractInfraBasicInfo.StaticAPIDeploymentInfraBasicInfo) {
            return updateDeployment(deploymentId,
                    dur,
                    new TypeToken<FutureResponse<SingleStaticDeploymentManager.PrepareAndSyncReport>>() {});
        } else if (infraBasicInfo instanceof AbstractInfraBasicInfo.AbstractAPIDockerDeploymentInfraBasicInfo) {
            return updateDeployment(deploymentId,
                    dur,
                    new TypeToken<FutureResponse<AbstractAPIServiceDockerDeploymentManager.DockerBasedDeploymentReport>>() {});
        } else {
            // Any other infra kind ends here, and so does a null infraBasicInfo, because
            // instanceof is false for null.
            throw new IllegalArgumentException("Invalid infra type: " + JSON.getType(infraBasicInfo));
        }
    }

    public BaseLambdaAPIClient.ApiEndpointResponses runQueries(String deploymentId, String endpointId, List<ApiEndpointQuery> queries) throws IOException {
        String url = getPublicBaseUrl() + "deployments/" + deploymentId + "/actions/run-queries";
        // The whole queries list travels as a single form field holding its JSON text, next to the
        // endpointId field.
        return postFormToJSON(url,
                BaseLambdaAPIClient.ApiEndpointResponses.class,
                "endpointId", endpointId,
                "queries", JSON.toJsonElement(queries).toString());
    }

    public List<QueryableEndpoint> listEndpointsQueryableThroughDeployer() throws IOException {
        String url = getPublicBaseUrl() + "endpoints-queryable-through-deployer";
        // Takes no deployment or endpoint filter; the list is whatever the deployer returns for
        // this user.
        return getForm(url, new TypeToken<List<QueryableEndpoint>>() {});
    }

    public QueryableEndpoint getEndpointQueryableThroughDeployer(String deploymentId, String endpointId) throws IOException {
        String url = getPublicBaseUrl() + "endpoint-queryable-through-deployer";
        // Unlike the list call, the path is singular and the deployment and endpoint IDs are sent
        // as name/value request parameters.
        return getForm(url,
                new TypeToken<QueryableEndpoint>() {},
                "deploymentId", deploymentId,
                "endpointId", endpointId);
    }

    @Override
    public String packageIdParameterName() {
        // getGovernanceStatus sends the package ID under this parameter name, so for API
        // deployments it travels as "version".
        return "version";
    }

}
