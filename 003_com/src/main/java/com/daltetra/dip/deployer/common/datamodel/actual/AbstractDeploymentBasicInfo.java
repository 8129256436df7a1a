/*
 * Summary data common to every kind of deployment, serialized polymorphically through the PolyJSON
 * type mapping. The common fields cover identity, infrastructure, tags, version tags and display
 * names. Each concrete subclass answers getDeployedItemId, and both implementations return an
 * override id when one is set and fall back to the published one otherwise. API service variants
 * share an enabled flag, a generations mapping and service ids; fully managed variants add a
 * platform-typed deployment info and an optional endpoint id.
 */
package com.daltetra.dip.deployer.common.datamodel.actual;

import com.daltetra.dip.badges.TypeBadge;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.deployer.apideployer.deploymentinfo.AzureMLDeploymentInfo;
import com.daltetra.dip.deployer.apideployer.deploymentinfo.DatabricksDeploymentInfo;
import com.daltetra.dip.deployer.apideployer.deploymentinfo.SageMakerDeploymentInfo;
import com.daltetra.dip.deployer.apideployer.deploymentinfo.SnowparkDeploymentInfo;
import com.daltetra.dip.deployer.apideployer.deploymentinfo.VertexAIDeploymentInfo;
import com.daltetra.dip.deployer.common.deploymentinfo.AbstractDeploymentInfo;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Seven type strings, one per concrete nested subclass; the two abstract intermediate classes have
 * no entry.
 */
@PolyJSON({
    @Mapping(type = "AZURE_ML", value = AbstractDeploymentBasicInfo.AzureMLDeploymentBasicInfo.class),
    @Mapping(type = "DATABRICKS", value = AbstractDeploymentBasicInfo.DatabricksDeploymentBasicInfo.class),
    @Mapping(type = "SAGEMAKER", value = AbstractDeploymentBasicInfo.SageMakerDeploymentBasicInfo.class),
    @Mapping(type = "SNOWPARK", value = AbstractDeploymentBasicInfo.SnowparkDeploymentBasicInfo.class),
    @Mapping(type = "VERTEX_AI", value = AbstractDeploymentBasicInfo.VertexAIDeploymentBasicInfo.class),
    @Mapping(type = "API_SERVICE", value = AbstractDeploymentBasicInfo.APIServiceDeploymentBasicInfo.class),
    @Mapping(type = "PROJECT", value = AbstractDeploymentBasicInfo.ProjectDeploymentBasicInfo.class),
})
public abstract class AbstractDeploymentBasicInfo {
    // Wrapper for a list of any mix of subtypes; the wildcard also lets a list of a single
    // concrete subtype be assigned.
    public static class DeploymentBasicInfoList {
        public List<? extends AbstractDeploymentBasicInfo> deployments;
    }

    public String id;
    public String infraId;
    public Set<String> tags;

    public VersionTag creationTag;
    public String createdByDisplayName;

    public VersionTag versionTag;

    public String lastModifiedByDisplayName;
    public VersionTag deploymentTag;

    public String deployedByDisplayName;

    // Starts as an empty list rather than null; light statuses take this same list reference, so
    // changes through either are seen by both.
    public List<TypeBadge> typeBadges = new ArrayList<>();

    public abstract String getDeployedItemId();

    public static class ProjectDeploymentBasicInfo extends AbstractDeploymentBasicInfo {
        public String bundleId;
        public String publishedProjectKey;
        public @Nullable String deployedProjectKey; // empty means "NO CHANGE"
        public String deployedAsDisplayName;

        @Override
        public String getDeployedItemId() {
            // isBlank treats null, empty and whitespace-only keys alike, e.g. a deployedProjectKey
            // of "  " returns publishedProjectKey.
            return StringUtils.isBlank(deployedProjectKey) ? publishedProjectKey : deployedProjectKey;
        }
    }

    public abstract static class AbstractAPIServiceDeploymentBasicInfo extends AbstractDeploymentBasicInfo {
        public boolean enabled;

        public GenerationsMapping generationsMapping;
        public String publishedServiceId;
        public String deployedServiceId; // empty means "NO CHANGE"

        @Override
        public String getDeployedItemId() {
            // Same fallback as for projects: a null, empty or whitespace-only deployedServiceId
            // returns publishedServiceId.
            return StringUtils.isBlank(deployedServiceId) ? publishedServiceId : deployedServiceId;
        }
    }


    // Adds no members; it is the concrete class the API_SERVICE mapping points to.
    public static class APIServiceDeploymentBasicInfo extends AbstractAPIServiceDeploymentBasicInfo {

    }

    // T fixes the deployment info type for each platform subclass; endpointId may be null.
    public abstract static class FullyManagedDeploymentBasicInfo<T extends AbstractDeploymentInfo> extends AbstractAPIServiceDeploymentBasicInfo {
        public T deploymentInfo;

        public @Nullable String endpointId;
    }

    public static class SnowparkDeploymentBasicInfo extends FullyManagedDeploymentBasicInfo<SnowparkDeploymentInfo> {
    }

    public static class AzureMLDeploymentBasicInfo extends FullyManagedDeploymentBasicInfo<AzureMLDeploymentInfo> {
    }

    public static class DatabricksDeploymentBasicInfo extends FullyManagedDeploymentBasicInfo<DatabricksDeploymentInfo> {
    }

    public static class SageMakerDeploymentBasicInfo extends FullyManagedDeploymentBasicInfo<SageMakerDeploymentInfo> {
    }

    public static class VertexAIDeploymentBasicInfo extends FullyManagedDeploymentBasicInfo<VertexAIDeploymentInfo> {
    }

    public String getId() {
        return id;
    }
}
