/*
 * Talks to the API deployer's public REST API on a remote node. Every path is built by appending
 * segments to "public/api/api-deployer/". Requests go through the inherited getForm and
 * postAnyToJSON calls. List and polymorphic responses are first read as raw Gson trees, then
 * parsed with TypeToken into the status and settings types. Heavy status is told apart by which
 * field the JSON carries. Version upload is a multipart POST of the package file. Deployment
 * updates send a request whose static update mode defaults to LIGHT. The superclass forces that
 * request to be synchronous and supplies switchVersion and governance-status calls that depend on
 * the hooks overridden here.
 */
package com.daltetra.dip.apideployer.client;

import com.daltetra.dip.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.actual.APIServiceEndpointMonitoring;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractPublishedItemLightStatus.PublishedAPIServiceLightStatus;
import com.daltetra.dip.apideployer.datamodel.actual.K8SDeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.apideployer.datamodel.actual.StaticDeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.config.AbstractDeployment;
import com.daltetra.dip.apideployer.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.apideployer.deployments.SingleStaticDeploymentManager.StaticDeploymentUpdateMode;
import com.daltetra.dip.dao.GeneralSettingsDAO.DeployerRef;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.http.HttpEntity;
import com.daltetra.dss.shadelib.org.apache.http.entity.ContentType;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.HttpMultipartMode;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.MultipartEntityBuilder;
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.content.FileBody;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class APIDeployerClient extends AbstractDeployerClient {
    @Override
    protected String getPublicBaseUrl() {
        // The trailing slash matters: every caller appends the next segment with no separator, as
        // in "…/api-deployer/" + "deployments".
        return "public/api/api-deployer/";
    }

    @Override
    protected String getPublicPublishedItemUrl(String publishedServiceId) {
        // For service "svc1" this yields "public/api/api-deployer/services/svc1". The superclass
        // uses this to read the published item's package list.
        return getPublicBaseUrl() + "services/" + publishedServiceId;
    }

    /**
     * Uses the "api-services" segment, not "services". For service "s" and endpoint "e" the path
     * is "public/api/api-deployer/api-services/s/monitoring/e".
     */
    private String getServiceEndpointMonitoringUrl(String apiServiceId, String endpointId) {
        return getPublicBaseUrl() + "api-services/" + apiServiceId + "/monitoring/" + endpointId;
    }

    /**
     * This hook lets checkPublishedPackageExists in the superclass read the published service's
     * packages before a version switch.
     */
    @Override
    PublishedAPIServiceLightStatus getPublishedItemLightStatus(AbstractDeployment deployment) throws IOException {
        String getLightStatusPath = getPublicPublishedItemUrl(deployment.getPublishedItemId());
        return getForm(getLightStatusPath, PublishedAPIServiceLightStatus.class);
    }

    public APIDeployerClient(DeployerRef ref, AuthCtx authCtx) {
        super(ref, authCtx);
    }

    public APIServiceDeploymentLightStatus getDeploymentLightStatus(String deploymentId) throws IOException {
        String path = getPublicBaseUrl() + "deployments/" + deploymentId;
        return getForm(path, APIServiceDeploymentLightStatus.class);
    }

    public List<PublishedAPIServiceLightStatus> listPublishedServiceLightStatus() throws IOException {
        // The body is read as a raw JsonArray and converted afterwards. A generic List element
        // type cannot be passed as a plain Class token, so the TypeToken carries it instead.
        JsonArray unparsedLightStatusList = getForm(getPublicBaseUrl() + "services", JsonArray.class);
        return JSON.parse(unparsedLightStatusList, new TypeToken<List<PublishedAPIServiceLightStatus>>() {});
    }

    public List<APIServiceDeploymentLightStatus> listDeploymentLightStatus() throws IOException {
        JsonArray unparsedLightStatusList = getForm(getPublicBaseUrl() + "deployments", JsonArray.class);
        return JSON.parse(unparsedLightStatusList, new TypeToken<List<APIServiceDeploymentLightStatus>>() {});
    }

    public APIServiceEndpointMonitoring getServiceEndpointMonitoring(String apiServiceId, String endpointId) throws IOException {
        JsonObject unparsedServiceEndpointMonitoring = getForm(getServiceEndpointMonitoringUrl(apiServiceId, endpointId), JsonObject.class);
        return JSON.parse(unparsedServiceEndpointMonitoring, new TypeToken<APIServiceEndpointMonitoring>() {});
    }

    public AbstractDeployment getDeploymentSettings(String deploymentId) throws IOException {
        JsonObject unparsedDeploymentSettings = getForm(getPublicBaseUrl() + "deployments/" + deploymentId + "/settings", JsonObject.class);
        // Settings are parsed into the abstract type, so the concrete subclass is left to
        // JSON.parse.
        return JSON.parse(unparsedDeploymentSettings, new TypeToken<AbstractDeployment>() {});
    }

    public AbstractDeploymentInfra getDeploymentInfraSettings(String infraId) throws IOException {
        JsonObject unparsedDeploymentInfraSettings = getForm(getPublicBaseUrl() + "infras/" + infraId + "/settings", JsonObject.class);
        return JSON.parse(unparsedDeploymentInfraSettings, new TypeToken<AbstractDeploymentInfra>() {});
    }

    public APIServiceDeploymentHeavyStatus getDeploymentHeavyStatus(String deploymentId) throws IOException {
        JsonObject unparsedDeploymentStatus = getForm(getPublicBaseUrl() + "deployments/" + deploymentId + "/status", JsonObject.class);
        // The concrete type is chosen by field presence. "k8sDeploymentName" is tested first, so a
        // body carrying both it and "apiNodes" parses as K8S.
        if (unparsedDeploymentStatus.has("k8sDeploymentName")) {
            return JSON.parse(unparsedDeploymentStatus, new TypeToken<K8SDeploymentHeavyStatus>() {});
        } else if (unparsedDeploymentStatus.has("apiNodes")) {
            return JSON.parse(unparsedDeploymentStatus, new TypeToken<StaticDeploymentHeavyStatus>() {});
        } else {
            // A body with neither field raises an unchecked IllegalArgumentException rather than
            // IOException, so callers catching only IOException will not catch it.
            throw new IllegalArgumentException(String.format("The deployment status %s is neither static or K8S", deploymentId));
        }
    }

    public void publishVersion(String serviceId, String versionId, File versionFile) throws IOException {
        logger.infoV("Publish service %s (version: %s) to API deployer", serviceId, versionId);
        // The whole file is sent as one binary part named "file".
        FileBody fileBody = new FileBody(versionFile, ContentType.DEFAULT_BINARY);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addPart("file", fileBody);
        HttpEntity entity = builder.build();
        // The base path is concatenated before String.format runs, so it is also treated as format
        // text. The parsed PublishedPackageInfo reply is not returned to the caller.
        postAnyToJSON(String.format(getPublicBaseUrl() + "services/%s/versions/", serviceId), PublishedPackageInfo.class, entity);
    }

    /**
     * This nested class hides the superclass's class of the same name inside this client. It adds
     * the static update mode and keeps the inherited synchronous flag.
     */
    public static class DeploymentUpdateRequest extends AbstractDeployerClient.DeploymentUpdateRequest {
        public StaticDeploymentUpdateMode updateMode = StaticDeploymentUpdateMode.LIGHT;
    }

    @Override
    public FutureResponse<?> updateDeployment(String deploymentId) throws IOException {
        // The request is built fresh, so updateMode stays LIGHT. The superclass then sets
        // synchronous to true before posting.
        DeploymentUpdateRequest dur = new DeploymentUpdateRequest();
        return super.updateDeployment(deploymentId, dur);
    }

    @Override
    public String packageIdParameterName() {
        // Query parameter name under which getGovernanceStatus sends the package id.
        return "version";
    }

    private static DKULogger logger = DKULogger.getLogger("dku.apideployer.client");
}
