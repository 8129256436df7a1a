/*
 * Builds lightweight snapshots of deployment infrastructures from their full configuration
 * objects. The base class copies id, stage and governance check policy; the API-oriented branch
 * adds whether a carbon API URL is set, and the static, Kubernetes and automation node subclasses
 * copy their own connection details. The PolyJSON mappings bind STATIC, K8S and AUTOMATION_NODE to
 * these subclasses, and each has a no-argument constructor that leaves fields at their declared
 * defaults.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import com.daltetra.dip.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.AutomationNodeInfra;
import com.daltetra.dip.apideployer.datamodel.config.K8SDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.StaticDeploymentInfra;
import com.daltetra.dip.containers.images.ImagePushConfig;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.projects.importexport.model.ProjectRemappingSettings;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Information about infra which is not too expensive to compute and get.
 */
@PolyJSON({
    @Mapping(type = "STATIC", value = AbstractInfraBasicInfo.StaticDeploymentInfraBasicInfo.class),
    @Mapping(type = "K8S", value = AbstractInfraBasicInfo.K8SDeploymentInfraBasicInfo.class),
    @Mapping(type = "AUTOMATION_NODE", value = AbstractInfraBasicInfo.AutomationNodeInfraBasicInfo.class)
})
public abstract class AbstractInfraBasicInfo {
    
    // Leaves id, stage and governCheckPolicy null.
    protected AbstractInfraBasicInfo() {
    }

    // Dereferences infra, so a null infra fails immediately.
    protected AbstractInfraBasicInfo(AbstractDeploymentInfra infra) {
        this.id = infra.id;
        this.stage = infra.stage;
        this.governCheckPolicy = infra.governCheckPolicy;
    }

    public String id;
    public String stage;
    public AbstractDeploymentInfra.GovernCheckPolicy governCheckPolicy;
    

    static abstract class AbstractAPIDeploymentInfraBasicInfo extends AbstractInfraBasicInfo {
        boolean carbonAPIEnabled;

        AbstractAPIDeploymentInfraBasicInfo() {
        }

        AbstractAPIDeploymentInfraBasicInfo(AbstractAPIDeploymentInfra infra) {
            super(infra);
            // True only when carbonAPIURL holds non-whitespace text; a null, empty or
            // whitespace-only URL gives false, and infra.carbonAPISettings must not be null.
            this.carbonAPIEnabled = StringUtils.isNotBlank(infra.carbonAPISettings.carbonAPIURL);
        }
    }

    
    public static class K8SDeploymentInfraBasicInfo extends AbstractAPIDeploymentInfraBasicInfo {
        public String k8sContext;
        /**
         * These defaults survive only through the no-argument constructor; the infra constructor
         * overwrites them, even with null.
         */
        public String k8sNamespace = "default";
        public String k8sConfigPath;
        public List<SimpleKeyValue> k8sProperties = new ArrayList<>();

        public String baseImageTag;
        public ImagePushConfig.ImagePrepushHookMode prePushMode = ImagePushConfig.ImagePrepushHookMode.NONE;
        public String prePushScript;

        private K8SDeploymentInfraBasicInfo() {
            super();
        }

        public K8SDeploymentInfraBasicInfo(K8SDeploymentInfra infra) {
            super(infra);
            this.k8sContext = infra.k8sContext;
            this.k8sNamespace = infra.k8sNamespace;
            this.k8sConfigPath = infra.k8sConfigPath;
            // The infra's property list is shared, not copied, so edits on either side show in
            // both.
            this.k8sProperties = infra.k8sProperties;

            this.baseImageTag = infra.baseImageTag;
            this.prePushMode = infra.prePushMode;
            this.prePushScript = infra.prePushScript;
        }

    }

    public static class StaticDeploymentInfraBasicInfo extends AbstractAPIDeploymentInfraBasicInfo {
        List<String> apiNodeUrls;

        private StaticDeploymentInfraBasicInfo() {
            super();
        }

        public StaticDeploymentInfraBasicInfo(StaticDeploymentInfra infra) {
            super(infra);
            // Collects each API node URL in the order of infra.apiNodes; an empty node list gives
            // an empty URL list.
            this.apiNodeUrls = new ArrayList<>();
            for (StaticDeploymentInfra.APINodeRef node: infra.apiNodes) {
                this.apiNodeUrls.add(node.url);
            }
        }

    }

    public static class AutomationNodeInfraBasicInfo extends AbstractInfraBasicInfo {
        String automationNodeUrl;
        String automationNodeExternalUrl;
        
        List<ProjectRemappingSettings.ConnectionRemapping> defaultConnectionRemapping;
        public boolean setDeployAsUser;
        public boolean mandatoryDeployAsUser;
        public boolean overrideRunAsUser;

        private AutomationNodeInfraBasicInfo() {
            super();
        }
        
        public AutomationNodeInfraBasicInfo(AutomationNodeInfra infra) {
            super(infra);
            
            /* Gracefully handle infras with errors or incomplete infras */
            try {
                // getConnectionInfo is called twice; if either call throws
                // IllegalArgumentException, both URLs end up as empty strings and a warning is
                // logged instead of failing construction.
                this.automationNodeUrl = infra.getConnectionInfo().url;
              
                String externalUrl = infra.getConnectionInfo().externalUrl;
                // A null external URL falls back to the internal one: URL "nodeA" with no external
                // URL gives "nodeA" for both fields.
                this.automationNodeExternalUrl = (externalUrl == null) ? this.automationNodeUrl : externalUrl;
            } catch (IllegalArgumentException e) {
                this.automationNodeUrl = "";
                this.automationNodeExternalUrl = "";
                DKULogger.getLogger("dku.apideployer.infra").warn("Invalid node configuration", e);
            }
            // Always ends with an immutable list: null becomes empty, otherwise a snapshot that
            // later changes to infra.defaultConnectionRemapping do not reach; Guava's copyOf
            // rejects null elements.
            if (infra.defaultConnectionRemapping == null) {
                this.defaultConnectionRemapping = ImmutableList.of();
            } else {
                this.defaultConnectionRemapping = ImmutableList.copyOf(infra.defaultConnectionRemapping);
            }
            
            this.setDeployAsUser = infra.setDeployAsUser;
            this.mandatoryDeployAsUser = infra.mandatoryDeployAsUser;
            this.overrideRunAsUser = infra.overrideRunAsUser;
        }
    }

    // Wrapper holding a list of infrastructures of any subclass.
    public static class DeploymentInfraBasicInfoList {
        public List<AbstractInfraBasicInfo> infras;
    }


    // Plain accessors for base fields that are also public.
    public String getId() {
        return id;
    }

    public String getStage() { return stage; }

}
