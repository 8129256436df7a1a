/*
 * Docker variant of an API service deployment. It resolves which node logging settings apply by
 * combining its own logging object with the infrastructure's, as decided by the override mask that
 * the subclass supplies. It also writes files into a Docker build context directory: an empty
 * install.ini.add, an optional log4j configuration, and files for extra init and finalize steps.
 * getSimpleKeyValues merges infrastructure and deployment key/value lists, with deployment entries
 * either replacing infrastructure ones or only filling gaps.
 */
package com.daltetra.dip.apideployer.datamodel.config;

import com.daltetra.dip.apideployer.deployments.AbstractAPIServiceDeploymentManager;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.ServiceState;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractAPIServiceDockerDeployment extends AbstractAPIServiceDeployment {
    public static final String ADDITIONAL_FINALIZE_FOR_DEPLOYMENT_TYPE = "Docker.additional_finalize_deployment_type";
    public static final String LOGGING_DIR = "logging";
    public static final String SERVER_RESOURCES_DIR = "server-resources";
    public static final String INSTALL_INI_ADD = "install.ini.add";
    public static final String INSTALL_DETAILS_DIR = "install-details";
    public static final String ADDITIONAL_INIT_FOR_DEPLOYMENT_TYPE = "Docker.additional_init_deployment_type";
    public static final String DKU_LOG4J_FILENAME = "dku-log4j.properties";
    /**
     * Used directly only when the override flag is set; otherwise applyToDeployment replaces it
     * with a deep copy of the infrastructure default.
     */
    protected AbstractAPIDockerDeploymentInfra.DockerAPINodeLogging apiNodeLogging = new AbstractAPIDockerDeploymentInfra.DockerAPINodeLogging();


    protected AbstractAPIServiceDockerDeployment() {
        super();
    }

    protected AbstractAPIServiceDockerDeployment(String id, String infraId,
                                           String publishedServiceId, String version, boolean enabled,
                                           VersionTag creationTag
    ) {
        super(id, infraId, publishedServiceId, version, enabled, creationTag);
    }

    protected AbstractAPIServiceDockerDeployment(AbstractAPIServiceDeployment existingDeployment, String deploymentId, String infraId, boolean enabled, VersionTag tag) {
        super(existingDeployment, deploymentId, infraId, enabled, tag);
    }

    @Override
    @Nonnull
    public AbstractAPIDockerDeploymentInfra.DockerAPINodeLogging getNodeLogging() {
        return apiNodeLogging;
    }


    @Override
    @Nonnull
    public AbstractAPIDockerDeploymentInfra.DockerAPINodeLogging getNodeLogging(AbstractAPIDeploymentInfra infra) {
        // With the override flag set, a deep copy is returned so callers cannot alter the stored
        // setting, yet the connection, path and bucket always come from the infrastructure, so an
        // override changes only the remaining logging fields.
        if (getOverrideSettings().apiNodeLogging) {
            AbstractAPIDeploymentInfra.APINodeLogging infraNodeLogging = infra.getNodeLogging();
            AbstractAPIDockerDeploymentInfra.DockerAPINodeLogging result = JSON.deepCopy(apiNodeLogging);
            result.fsLikeSettings.connectionName = infraNodeLogging.fsLikeSettings.connectionName;
            result.fsLikeSettings.pathWithinConnection = infraNodeLogging.fsLikeSettings.pathWithinConnection;
            result.fsLikeSettings.bucket = infraNodeLogging.fsLikeSettings.bucket;
            return result;
        } else {
            // This branch requires a Docker infrastructure; any other subtype fails the cast with
            // a ClassCastException.
            AbstractAPIDockerDeploymentInfra dockerInfra = (AbstractAPIDockerDeploymentInfra) infra;
            return dockerInfra.getNodeLogging();
        }
    }


    /**
     * getNodeLogging reads this mask's flag on every call, so changing the mask changes which
     * logging is resolved.
     */
    protected abstract APIServiceDockerDeploymentOverrideMask getOverrideSettings();


    public void prepareInstallIni(AbstractAPIDockerDeploymentInfra infra, File contextDir) throws IOException {
        File installFolder = new File(contextDir, INSTALL_DETAILS_DIR);
        DKUFileUtils.mkdirs(installFolder);

        File installIni = new File(installFolder, INSTALL_INI_ADD);

        // The file is written with empty content, so the build context always holds it even when
        // there is nothing to add.
        DKUFileUtils.writeFileUTF8(installIni, "");
    }

    public void prepareServerResources(AbstractAPIDockerDeploymentInfra infra, File contextDir) throws IOException {
        File serverConfig = new File(contextDir, SERVER_RESOURCES_DIR);

        File loggingFolder = new File(serverConfig, LOGGING_DIR);
        DKUFileUtils.mkdirs(loggingFolder);

        // The configuration is resolved twice through getNodeLogging, which deep-copies when
        // overriding; a blank value writes no file and leaves the logging directory empty.
        if (StringUtils.isNotBlank(getLog4jConfiguration(infra))) {
            DKUFileUtils.writeFileUTF8(new File(loggingFolder, DKU_LOG4J_FILENAME), getLog4jConfiguration(infra));
        }
    }

    public String getLog4jConfiguration(AbstractAPIDockerDeploymentInfra infra) {
        // Goes through getNodeLogging(infra) so the override rules decide whether the deployment's
        // or the infrastructure's configuration is used.
        return getNodeLogging(infra).log4jConfiguration;
    }

    public void additionalInitForDeploymentType(File contextDir) throws IOException {
        File additionalTargetInit = new File(contextDir, ADDITIONAL_INIT_FOR_DEPLOYMENT_TYPE);
        // Only makes sure a file with this fixed name is present in the context directory; nothing
        // is written into it here.
        DKUFileUtils.createIfNotExists(additionalTargetInit);
    }

    public void additionalFinalizeForDeploymentType(File contextDir, AbstractAPIDeploymentInfra infra) throws IOException {
        File additionalTargetInit = new File(contextDir, ADDITIONAL_FINALIZE_FOR_DEPLOYMENT_TYPE);
        DKUFileUtils.createIfNotExists(additionalTargetInit);
    }

    public ServiceState getDefaultServiceState() {
        ServiceState state = new ServiceState();
        state.enabled = enabled;
        // The active mapping is computed from this deployment by the deployment manager rather
        // than stored on the state.
        state.activeMapping = AbstractAPIServiceDeploymentManager.enrichedGenerationsMapping(this);
        return state;
    }

    public static class APIServiceDockerDeploymentOverrideMask {
        /**
         * Package-private and false by default, which means the infrastructure's logging is taken
         * wholesale.
         */
        boolean apiNodeLogging;

        public void applyToDeployment(AbstractAPIServiceDockerDeployment target, AbstractAPIDockerDeploymentInfra source) {
            // When true, only the storage location is copied into the target's existing logging
            // and its other fields are kept; when false, the whole object is replaced by a deep
            // copy so the deployment never shares the infrastructure's instance.
            if (apiNodeLogging) {
                AbstractAPIDeploymentInfra.APINodeLogging infraNodeLogging = source.defaultApiNodeLogging;
                target.apiNodeLogging.fsLikeSettings.connectionName = infraNodeLogging.fsLikeSettings.connectionName;
                target.apiNodeLogging.fsLikeSettings.pathWithinConnection = infraNodeLogging.fsLikeSettings.pathWithinConnection;
                target.apiNodeLogging.fsLikeSettings.bucket = infraNodeLogging.fsLikeSettings.bucket;
            } else {
                target.apiNodeLogging = JSON.deepCopy(source.defaultApiNodeLogging);
            }
        }
    }

    protected static Collection<SimpleKeyValue> getSimpleKeyValues(List<SimpleKeyValue> fromDeployment, List<SimpleKeyValue> fromInfra, boolean allowOverride) {
        Map<String, SimpleKeyValue> map = new HashMap<>();
        // Infrastructure entries go in first, so with infra [a=1, b=2] and deployment [b=3, c=4],
        // override gives a=1, b=3, c=4 and no override gives a=1, b=2, c=4.
        fromInfra.forEach(pair -> map.put(pair.key, pair));
        if (allowOverride) {
            fromDeployment.forEach(pair -> map.put(pair.key, pair));
        } else {
            // Without override, duplicate keys within the deployment list keep their first entry,
            // whereas duplicates in the infrastructure list keep their last.
            fromDeployment.forEach(pair -> map.putIfAbsent(pair.key, pair));
        }
        // The result is the map's values view, so its order follows HashMap iteration and not
        // either input list.
        return map.values();
    }
}
