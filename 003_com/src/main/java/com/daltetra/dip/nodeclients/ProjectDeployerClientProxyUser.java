/*
 * Calls a project deployer's public HTTP API on behalf of a user, building every request path from
 * one relative base. It reads light statuses of published projects and deployments, uploads
 * project bundles as multipart posts, and starts deployment updates. The HTTP helpers getForm,
 * postAnyToJSON and updateDeployment come from the superclass, and this class supplies the paths,
 * the response types and the package id parameter name. Updating a deployment takes two requests
 * in order: a status read that reveals the deployment's infra, then the update itself, whose
 * report type depends on that infra.
 */
package com.daltetra.dip.nodeclients;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemLightStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.projectdeployer.deployments.MultiNodeProjectDeploymentManager;
import com.daltetra.dip.deployer.projectdeployer.deployments.SingleNodeProjectDeploymentManager;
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

public class ProjectDeployerClientProxyUser extends AbstractDeployerClientProxyUser {

    public ProjectDeployerClientProxyUser(GeneralSettingsDAO.DeployerRef ref, AuthCtx authCtx) {
        super(ref, authCtx);
    }

    @Override
    protected String getPublicBaseUrl() {
        return PUBLIC_BASE_URL;
    }

    @Override
    protected String getPublicPublishedItemUrl(String publishedProjectKey) {
        // For example, the key "P1" gives "public/api/project-deployer/projects/P1".
        return getPublicBaseUrl() + "projects/" + publishedProjectKey;
    }

    @Override
    AbstractPublishedItemLightStatus.PublishedProjectLightStatus getPublishedItemLightStatus(AbstractDeployment deployment) throws IOException {
        // The deployment points at its published project through its published item id, so the
        // status comes from that project's path and not the deployment's.
        String getLightStatusPath = getPublicPublishedItemUrl(deployment.getPublishedItemId());
        return getForm(getLightStatusPath, AbstractPublishedItemLightStatus.PublishedProjectLightStatus.class);
    }

    public List<AbstractPublishedItemLightStatus.PublishedProjectLightStatus> listPublishedProjectLightStatus() throws IOException {
        // The list arrives as a raw JsonArray and is converted with a TypeToken, so the element
        // type of the list is kept despite generic type erasure.
        JsonArray unparsedLightStatusList = getForm(getPublicBaseUrl() + "projects", JsonArray.class);
        return JSON.parse(unparsedLightStatusList, new TypeToken<List<AbstractPublishedItemLightStatus.PublishedProjectLightStatus>>(){});
    }

    public List<AbstractDeploymentLightStatus.ProjectDeploymentLightStatus> listDeploymentLightStatus() throws IOException {
        JsonArray unparsedLightStatusList = getForm(getPublicBaseUrl() + "deployments", JsonArray.class);
        return JSON.parse(unparsedLightStatusList, new TypeToken<List<AbstractDeploymentLightStatus.ProjectDeploymentLightStatus>>(){});
    }

    public PublishedPackageInfo publishBundle(String projectKey, File bundleFile) throws IOException {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        // Browser-compatible mode writes only the part headers a browser form upload would send.
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        // The bundle is sent as generic binary data under the form field "file".
        FileBody fileBody = new FileBody(bundleFile, ContentType.DEFAULT_BINARY);
        builder.addPart("file", fileBody);
        // The "projectKey" field tells the deployer which published project the bundle belongs to.
        builder.addPart("projectKey", new StringBody(projectKey, ContentType.MULTIPART_FORM_DATA));
        HttpEntity entity = builder.build();

        // The deployer's answer describes the newly published package and is parsed into
        // PublishedPackageInfo.
        return postAnyToJSON(getPublicBaseUrl() + "projects/bundles", PublishedPackageInfo.class, entity);
    }

    public FutureResponse<?> updateDeployment(String deploymentId) throws IOException {
        DeploymentUpdateRequest dur = new DeploymentUpdateRequest();
        // The report type of the answer depends on the infra of the deployment.
        AbstractInfraBasicInfo infraBasicInfo = getForm(getPublicBaseUrl() + "deployments/" + deploymentId,
                AbstractDeploymentLightStatus.ProjectDeploymentLightStatus.class).infraBasicInfo;
        // Only a multi automation node infra selects the multi-node report type; any other infra,
        // and also a null infraBasicInfo since instanceof is false on null, falls through to the
        // single-node report.
        if (infraBasicInfo instanceof AbstractInfraBasicInfo.MultiAutomationNodeInfraBasicInfo) {
            return super.updateDeployment(deploymentId, dur,
                    new TypeToken<FutureResponse<MultiNodeProjectDeploymentManager.MultiNodePreparePreloadAndActivateReport>>() {});
        }
        return super.updateDeployment(deploymentId, dur,
                new TypeToken<FutureResponse<SingleNodeProjectDeploymentManager.PreparePreloadAndActivateReport>>() {});
    }

    @Override
    public String packageIdParameterName() {
        // Project packages are bundles, so this deployer names the package id parameter
        // "bundleId".
        return "bundleId";
    }

    /**
     * A relative path that every URL built in this class starts with.
     */
    private static final String PUBLIC_BASE_URL = "public/api/" + "project-deployer/";

    private static DKULogger logger = DKULogger.getLogger("dku.nodeclients.projectdeployer.proxyuser");
}
