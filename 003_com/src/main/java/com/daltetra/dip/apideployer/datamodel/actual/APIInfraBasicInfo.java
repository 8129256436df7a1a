/*
 * Abstract summary of one deployment infrastructure: its id, type, stage, carbon API flag, and
 * creation and last-modification stamps. Concrete subclasses separate Kubernetes infrastructures
 * from static ones, and a nested wrapper carries a list of summaries.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import com.daltetra.dip.apideployer.datamodel.config.DeploymentInfra;
import com.daltetra.dip.coremodel.VersionTag;

import java.util.List;

public abstract class APIInfraBasicInfo {
    public String id;
    public DeploymentInfra.DeploymentInfraType type;
    public String stage;
    public boolean carbonAPIEnabled;

    // Creation tags
    public VersionTag creationTag;
    public String createdByDisplayName;

    // Last-modify tags
    public VersionTag versionTag;
    public String lastModifiedByDisplayName;

    public static class DeploymentInfraBasicInfoList {
        public List<APIInfraBasicInfo> infras;
    }

    public static class K8SDeploymentInfraBasicInfo extends APIInfraBasicInfo {
    }

    @SuppressWarnings("unused")
    public static class StaticDeploymentInfraBasicInfo extends APIInfraBasicInfo {
        /**
         * Only the static subclass carries API node URLs; the Kubernetes subclass adds no fields.
         */
        public List<String> apiNodeUrls;
    }

}
