/*
 * Base configuration for a deployment, read and written polymorphically: the PolyJSON mapping
 * picks K8SDeployment, StaticDeployment or ProjectDeployment from the type name. Subclasses supply
 * the published item lookup, version switching and basic info.
 */
package com.daltetra.dip.apideployer.datamodel.config;

import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import java.util.HashSet;
import java.util.Set;

@PolyJSON({
    @Mapping(type="K8S", value = K8SDeployment.class),
    @Mapping(type="STATIC", value = StaticDeployment.class),
    @Mapping(type="PROJECT", value = ProjectDeployment.class)
})
public abstract class AbstractDeployment {
    
    // Leaves id, infraId and both version tags null; tags still starts as an empty set.
    protected AbstractDeployment() {
    }

    protected AbstractDeployment(String id, String infraId, VersionTag creationTag) {
        this.id = id;
        this.infraId = infraId;
        this.creationTag = creationTag;
        // Both tags start as the same object; versionTag can later be reassigned on its own.
        this.versionTag = creationTag;
    }
    
    abstract public String getPublishedItemId();
    abstract public boolean hasPublishedItemAndPackageVersion(String publishedItemId, String generationId);
    abstract public void switchVersion(String bundleId);
    
    abstract public AbstractDeploymentBasicInfo basicInfoUnsafe();
    
    @JSON.FileTransient
    public String id;
    
    public String infraId;
    
    public Set<String> tags = new HashSet<String>();

    public VersionTag creationTag;
    public VersionTag versionTag;
}
