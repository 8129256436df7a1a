/*
 * Describes a deployment's cheap identity data: its id, infrastructure id, tags, creation and
 * modification tags and badges. The PolyJSON mappings bind the type values API_SERVICE and PROJECT
 * to the two nested subclasses, and each subclass decides which item id the deployment stands for.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import com.daltetra.dip.badges.TypeBadge;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

@PolyJSON({
    @Mapping(type = "API_SERVICE", value = AbstractDeploymentBasicInfo.APIServiceDeploymentBasicInfo.class),
    @Mapping(type = "PROJECT", value = AbstractDeploymentBasicInfo.ProjectDeploymentBasicInfo.class)
})
public abstract class AbstractDeploymentBasicInfo {

    public String id;
    public String infraId;
    public Set<String> tags;


    public VersionTag creationTag;
    public String createdByDisplayName;
    public VersionTag versionTag;
    public String lastModifiedByDisplayName;
    public List<TypeBadge> typeBadges = new ArrayList<>();

    // Each subclass prefers its deployed id and falls back to the published one.
    public abstract String getDeployedItemId();

    // Wrapper holding a list of deployments of either subclass.
    public static class DeploymentBasicInfoList {

        public List<AbstractDeploymentBasicInfo> deployments;

    }

    public static class ProjectDeploymentBasicInfo extends AbstractDeploymentBasicInfo {

        public String bundleId;
        public String publishedProjectKey;
        public String deployedProjectKey;

        public VersionTag deploymentTag;
        public String deployedByDisplayName;
        public String deployedAsDisplayName;

        @Override
        public String getDeployedItemId() {
            // A blank deployed key (null, empty or whitespace only) means the published key is
            // used: deployedProjectKey "  " with publishedProjectKey "SALES" returns "SALES".
            return StringUtils.isBlank(deployedProjectKey) ? publishedProjectKey : deployedProjectKey;
        }

    }

    public static class APIServiceDeploymentBasicInfo extends AbstractDeploymentBasicInfo {

        public boolean enabled;
        public GenerationsMapping generationsMapping;
        public String publishedServiceId;
        public String deployedServiceId;

        @Override
        public String getDeployedItemId() {
            // Same rule as for projects: a blank deployedServiceId yields publishedServiceId.
            return StringUtils.isBlank(deployedServiceId) ? publishedServiceId : deployedServiceId;
        }
    }

}
