/*
 * Base for every deployment infrastructure kind, read and written as polymorphic JSON in which a
 * type string picks one of three subclasses. It holds the infra id, per-group permissions, a
 * stage, creation and version tags, and a governance check policy. The full constructor stamps
 * both tags from one user identifier and turns a null policy into NO_CHECK.
 */
package com.daltetra.dip.apideployer.datamodel.config;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Settings for infras: k8s deployment, automation, static endpoint deployment
 */
@PolyJSON({
  @Mapping(type = "STATIC", value = StaticDeploymentInfra.class),
  @Mapping(type = "K8S", value = K8SDeploymentInfra.class),
  @Mapping(type = "AUTOMATION_NODE", value = AutomationNodeInfra.class)
  })
public abstract class AbstractDeploymentInfra {
    
    // Grants a group separate read, deploy and admin rights on the infra.
    public static class PermissionItem {
        public String group;
        public boolean read;
        public boolean deploy;
        public boolean admin;
    }

    public enum GovernCheckPolicy {
        PREVENT, // Don't allow deployment
        WARN, // Allow deployment, but add warning
        NO_CHECK       // Do not perform any check
    }

    @JSON.FileTransient
    public String id;
    public List<PermissionItem> permissions = new ArrayList<>();
    public String stage;
    public VersionTag creationTag;
    public VersionTag versionTag;
    // NO_CHECK is also what the no-arg constructor leaves.
    public GovernCheckPolicy governCheckPolicy = GovernCheckPolicy.NO_CHECK;


    protected AbstractDeploymentInfra() {
    }

    // versionTag is set to the same VersionTag object as creationTag, not to a second tag.
    protected AbstractDeploymentInfra(String id, String stage, String userIdentifier, @Nullable GovernCheckPolicy governCheckPolicy) {
        this.id = id;
        this.stage = stage;
        this.creationTag = new VersionTag(userIdentifier);
        this.versionTag = creationTag;
        if(governCheckPolicy == null) {
            this.governCheckPolicy = GovernCheckPolicy.NO_CHECK;
        } else {
            this.governCheckPolicy = governCheckPolicy;
        }
    }


}
