/*
 * Summary of one deployment: its enabled flag, type, target infrastructure id, published and
 * deployed service ids, generations mapping, tags, and creation and last-modification stamps. A
 * nested wrapper holds a list of these summaries.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import com.daltetra.dip.apideployer.datamodel.config.Deployment;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;

import java.util.List;
import java.util.Set;

public class DeploymentBasicInfo {
    public static class DeploymentBasicInfoList {
        public List<DeploymentBasicInfo> deployments;
    }

    public String id;
    public boolean enabled;
    public Deployment.DeploymentType type;
    /**
     * Published and deployed service ids are kept as separate fields, so they can differ.
     */
    public String publishedServiceId;
    public String deployedServiceId;
    public String infraId;
    public GenerationsMapping generationsMapping;
    public Set<String> tags;

    // Creation tags
    public VersionTag creationTag;
    public String createdByDisplayName;

    // Last-modify tags
    public VersionTag versionTag;
    public String lastModifiedByDisplayName;

}
