/*
 * Talks to the project deployer's public REST API. Paths are rooted at
 * "public/api/project-deployer/" and published items are addressed by project key. It lists
 * published projects and project deployments, uploads project bundles as multipart form data, and
 * triggers deployment updates. The superclass uses getPublishedItemLightStatus to confirm a bundle
 * exists before switchVersion saves new settings. It also uses packageIdParameterName to name the
 * bundle parameter in governance-status requests.
 */
package com.daltetra.dip.apideployer.client;

import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentLightStatus.ProjectDeploymentLightStatus;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractPublishedItemLightStatus.PublishedProjectLightStatus;
import com.daltetra.dip.apideployer.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.apideployer.datamodel.config.AbstractDeployment;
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
import com.daltetra.dss.shadelib.org.apache.http.entity.mime.content.StringBody;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ProjectDeployerClient extends AbstractDeployerClient {

    public ProjectDeployerClient(DeployerRef ref, AuthCtx authCtx) {
        super(ref, authCtx);
    }

    @Override
    protected String getPublicBaseUrl() {
        // Ends with a slash because every path builder below appends segments directly.
        return "public/api/project-deployer/";
    }

    @Override
    protected String getPublicPublishedItemUrl(String publishedProjectKey) {
        // For project key "P" this gives "public/api/project-deployer/projects/P".
        return getPublicBaseUrl() + "projects/" +  publishedProjectKey;
    }

    /**
     * Returns the published project with its bundle list, which checkPublishedPackageExists scans.
     */
    @Override
    PublishedProjectLightStatus getPublishedItemLightStatus(AbstractDeployment deployment) throws IOException {
        String getLightStatusPath = getPublicPublishedItemUrl(deployment.getPublishedItemId());
        return getForm(getLightStatusPath, PublishedProjectLightStatus.class);
    }

    /**
     * Read as a raw JsonArray, then parsed with a TypeToken so the list's element type survives.
     */
    public List<PublishedProjectLightStatus> listPublishedProjectLightStatus() throws IOException {
        JsonArray unparsedLightStatusList = getForm(getPublicBaseUrl() + "projects", JsonArray.class);
        return JSON.parse(unparsedLightStatusList, new TypeToken<List<PublishedProjectLightStatus>>() {});
    }

    public List<ProjectDeploymentLightStatus> listDeploymentLightStatus() throws IOException {
        JsonArray unparsedLightStatusList = getForm(getPublicBaseUrl() + "deployments", JsonArray.class);
        return JSON.parse(unparsedLightStatusList, new TypeToken<List<ProjectDeploymentLightStatus>>() {});
    }

    /**
     * Unlike the API client's publishVersion, the parsed PublishedPackageInfo reply is returned,
     * and the project key travels as a form part instead of in the URL.
     */
    public PublishedPackageInfo publishBundle(String projectKey, File bundleFile) throws IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        FileBody fileBody = new FileBody(bundleFile, ContentType.DEFAULT_BINARY);
        builder.addPart("file", fileBody);
        // The project key is sent as a text part next to the file part, because the upload path
        // "projects/bundles" carries no key.
        builder.addPart("projectKey", new StringBody(projectKey, ContentType.MULTIPART_FORM_DATA));
        HttpEntity entity = builder.build();
        return postAnyToJSON(getPublicBaseUrl() + "projects/bundles", PublishedPackageInfo.class, entity);
    }

    @Override
    public FutureResponse<?> updateDeployment(String deploymentId) throws IOException {
        // Here the name resolves to the superclass's nested request, which has only the
        // synchronous flag. The superclass sets that flag to true.
        DeploymentUpdateRequest deploymentUpdateRequest = new DeploymentUpdateRequest();
        return super.updateDeployment(deploymentId, deploymentUpdateRequest);
    }

    @Override
    public String packageIdParameterName() {
        // Governance-status requests send the package id as a "bundleId" query parameter.
        return "bundleId";
    }

    /**
     * Logger category for this client, separate from the API client's.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.projectdeployer.client");
}
