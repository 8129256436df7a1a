/*
 * Base for deployment infrastructure settings, deserialized by type tag into API or
 * automation-node subclasses. It holds the infrastructure's id, stage, group permissions, version
 * tags, governance check policy and hook settings. Subclasses supply the key and the InfraType and
 * may override field verification and encryption. Hook queries read the pre- and post-deployment
 * lists inside deploymentHookSettings. verifyHookChangePermission keeps non-admins from changing
 * the user that hooks run as.
 */
package com.daltetra.dip.deployer.common.datamodel.config;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AzureMLAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.DatabricksAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.K8SAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SageMakerAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SnowparkAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.StaticAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.VertexAIAPIDeploymentInfra;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.MultiAutomationNodeInfra;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.SingleAutomationNodeInfra;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

@PolyJSON({
        @Mapping(type = "STATIC", value = StaticAPIDeploymentInfra.class),
        @Mapping(type = "K8S", value = K8SAPIDeploymentInfra.class),
        @Mapping(type = "AZURE_ML", value = AzureMLAPIDeploymentInfra.class),
        @Mapping(type = "DATABRICKS", value = DatabricksAPIDeploymentInfra.class),
        @Mapping(type = "SAGEMAKER", value = SageMakerAPIDeploymentInfra.class),
        @Mapping(type = "SNOWPARK", value = SnowparkAPIDeploymentInfra.class),
        @Mapping(type = "VERTEX_AI", value = VertexAIAPIDeploymentInfra.class),
        @Mapping(type = "AUTOMATION_NODE", value = SingleAutomationNodeInfra.class),
        @Mapping(type = "MULTI_AUTOMATION_NODE", value = MultiAutomationNodeInfra.class)
})
public abstract class AbstractDeploymentInfra {
    protected static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.datamodel.config");

    @JSON.FileTransient
    public String id;
    // Each entry grants one group a combination of read, deploy and admin rights.
    public List<PermissionItem> permissions = new ArrayList<>();
    public String stage;

    public VersionTag creationTag;
    public VersionTag versionTag;
    // Defaults to NO_CHECK both here and when the constructor receives a null policy.
    public GovernCheckPolicy governCheckPolicy = GovernCheckPolicy.NO_CHECK;

    public DeploymentHookSettings deploymentHookSettings = new DeploymentHookSettings();

    public static class PermissionItem {
        public String group;
        public boolean read;
        public boolean deploy;
        public boolean admin;
    }

    public enum GovernCheckPolicy {
        PREVENT, WARN, NO_CHECK
    }

    // Throws on any change by Objects.equals, including from null to a value. The message says the
    // change is blocked by existing deployments.
    protected void verifyFieldExistingDeployments(Object oldField, Object newField, String fieldName) {
        if (!Objects.equals(oldField, newField)) {
            throw ErrorContext.iaef("The %s of the infrastructure cannot be modified (old value: %s, new value: %s) since there are existing deployments.",
                    fieldName, oldField, newField);
        }
    }

    protected AbstractDeploymentInfra() {
    }

    // versionTag is the same object as the new creationTag, which is built from the user
    // identifier.
    protected AbstractDeploymentInfra(String id, String stage, String userIdentifier, @Nullable GovernCheckPolicy governCheckPolicy) {
        this.id = id;
        this.stage = stage;
        this.creationTag = new VersionTag(userIdentifier);
        this.versionTag = creationTag;

        if (governCheckPolicy == null) {
            this.governCheckPolicy = GovernCheckPolicy.NO_CHECK;
        } else {
            this.governCheckPolicy = governCheckPolicy;
        }
    }

    /**
     * Verify the fields of Infrastructure.
     * Some verifications might require access to other components (e.g., Connector) which is the responsibility of subclasses.
     */
    public void verifyFields(AuthCtx authCtx, AbstractDeploymentInfra oldInfra) throws IOException {
    }

    // A non-admin may edit the hooks but not runHooksAsUser. Any difference, including null
    // against a value, throws. Both this infra and oldInfra must carry non-null hook settings.
    public void verifyHookChangePermission(AuthCtx authCtx, AbstractDeploymentInfra oldInfra) throws DKUSecurityException {
        if (!authCtx.isAdmin() && !Objects.equals(this.deploymentHookSettings.runHooksAsUser, oldInfra.deploymentHookSettings.runHooksAsUser)) {
            throw new DKUSecurityException("You do not have permission to change the hooks");
        }
    }

    public void encryptFields(PasswordEncryptionService passwordEncryptionService) {
        // by default nothing is done; subclasses may override this to encrypt their fields
    }

    abstract public String getKey();

    public static class DeploymentHookSettings {
        /**
         * Read once when the class is initialized, from the named application parameter, with 3 as
         * the fallback.
         */
        public static final int DEFAULT_MAX_HOOKS_KERNELS = DKUApp.getParams().getIntParam("dku.deployer.hooks.kernels.defaultMaxPerInfra", 3);
        public String hookCodeEnvName;
        public String runHooksAsUser;
        public int maxHooksKernels = DEFAULT_MAX_HOOKS_KERNELS;
        public List<AbstractDeploymentHook> preDeploymentHooks = new ArrayList<>();
        public List<AbstractDeploymentHook> postDeploymentHooks = new ArrayList<>();
    }

    public boolean hasDeploymentHooksEnabled() {
        // True when at least one hook in either list is enabled. Disabled hooks do not count.
        return numberOfPreDeploymentHooksEnabled() + numberOfPostDeploymentHooksEnabled() > 0;
    }

    public long numberOfPreDeploymentHooksEnabled() {
        return deploymentHookSettings.preDeploymentHooks.stream().filter(h -> h.enabled).count();
    }

    public long numberOfPostDeploymentHooksEnabled() {
        return deploymentHookSettings.postDeploymentHooks.stream().filter(h -> h.enabled).count();
    }

    // Returns the live list, so changes to it alter this infra's settings.
    public List<AbstractDeploymentHook> getDeploymentHooks(boolean preHooks) {
        return preHooks
                ? deploymentHookSettings.preDeploymentHooks
                : deploymentHookSettings.postDeploymentHooks;
    }

    abstract public InfraType getInfraType();

    // Each infrastructure type maps to a base type: the seven API kinds map to API and the two
    // automation-node kinds to PROJECT.
    @UIModel
    public enum InfraType {
        STATIC(BaseType.API),
        K8S(BaseType.API),
        SAGEMAKER(BaseType.API),
        VERTEX_AI(BaseType.API),
        AZURE_ML(BaseType.API),
        DATABRICKS(BaseType.API),
        SNOWPARK(BaseType.API),
        AUTOMATION_NODE(BaseType.PROJECT),
        MULTI_AUTOMATION_NODE(BaseType.PROJECT);

        public enum BaseType {
            API,
            PROJECT
        }

        public final BaseType baseType;

        InfraType(BaseType baseType) {
            this.baseType = baseType;
        }
    }
}
