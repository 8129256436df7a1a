/*
 * Holds the node-logging settings of an API service deployment that runs as a Docker image, and
 * writes the files that such a deployment adds to an image build context directory.
 * getNodeLogging(infra) resolves the logging settings in effect. When the subclass's override mask
 * has its apiNodeLogging flag set, the deployment's own settings are used with the storage
 * location taken from the infra; otherwise the infra's settings are returned. prepareInstallIni,
 * prepareServerResources and the two additional*ForDeploymentType methods all write under the same
 * contextDir, and subclasses replace them to add content. getSimpleKeyValues merges deployment and
 * infra key/value lists by key.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.config;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.deployer.apideployer.deployments.AbstractAPIServiceDeploymentManager;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.ServiceState;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;

/**
 * class relative to an infrastructure deploying bundles to APInodes
 */
public abstract class AbstractAPIServiceDockerDeployment extends AbstractAPIServiceDeployment {


    /**
     * File and directory names used inside the contextDir passed to the prepare and additional*
     * methods; the two Docker.* names are files created directly in contextDir.
     */
    public static final String ADDITIONAL_FINALIZE_FOR_DEPLOYMENT_TYPE = "Docker.additional_finalize_deployment_type";
    public static final String LOGGING_DIR = "logging";
    public static final String SERVER_RESOURCES_DIR = "server-resources";
    public static final String INSTALL_INI_ADD = "install.ini.add";
    public static final String INSTALL_DETAILS_DIR = "install-details";
    public static final String ADDITIONAL_INIT_FOR_DEPLOYMENT_TYPE = "Docker.additional_init_deployment_type";
    public static final String DKU_LOG4J_FILENAME = "dku-log4j.properties";

    /**
     * Deployment-level logging settings; getNodeLogging(infra) reads them only when the override
     * flag is set, and applyToDeployment may replace this object entirely.
     */
    protected AbstractAPIDockerDeploymentInfra.DockerAPINodeLogging apiNodeLogging = new AbstractAPIDockerDeploymentInfra.DockerAPINodeLogging();


    protected AbstractAPIServiceDockerDeployment() {

    }

    protected AbstractAPIServiceDockerDeployment(String id, String infraId,
                                                 String publishedServiceId,
                                                 String version,
                                                 boolean enabled,
                                                 VersionTag creationTag) {
        super(id, infraId, publishedServiceId, version, enabled, creationTag);
    }

    protected AbstractAPIServiceDockerDeployment(String id, String infraId, String publishedServiceId,
                                                 String version, boolean enabled, VersionTag creationTag, List<AuthorizationItem> authorizationsToQueryThroughDeployer) {
        super(id, infraId, publishedServiceId, version, enabled, creationTag, authorizationsToQueryThroughDeployer);
    }

    protected AbstractAPIServiceDockerDeployment(AbstractAPIServiceDeployment existingDeployment, String deploymentId, String infraId, boolean enabled, VersionTag creationTag) {
        super(existingDeployment, deploymentId, infraId, enabled, creationTag);
    }

    @Override
    public AbstractAPIDockerDeploymentInfra.@NonNull DockerAPINodeLogging getNodeLogging() {
        return apiNodeLogging;
    }

    @Override
    public AbstractAPIDockerDeploymentInfra.@NonNull DockerAPINodeLogging getNodeLogging(AbstractAPIDeploymentInfra infra) {
        // With the flag set, the result is a deep copy of this deployment's settings, so callers
        // may modify it without touching apiNodeLogging; only connectionName, pathWithinConnection
        // and bucket come from the infra.
        if (getOverrideSettings().apiNodeLogging) {
            AbstractAPIDeploymentInfra.APINodeLogging infraNodeLogging = infra.getNodeLogging();
            AbstractAPIDockerDeploymentInfra.DockerAPINodeLogging result = (AbstractAPIDockerDeploymentInfra.DockerAPINodeLogging) JSON.deepCopy(apiNodeLogging);
            result.fsLikeSettings.connectionName = infraNodeLogging.fsLikeSettings.connectionName;
            result.fsLikeSettings.pathWithinConnection = infraNodeLogging.fsLikeSettings.pathWithinConnection;
            result.fsLikeSettings.bucket = infraNodeLogging.fsLikeSettings.bucket;
            return result;
        } else {
            // Without the flag, the infra must be a Docker infra or the cast throws
            // ClassCastException; the infra's own logging object is returned, not a copy.
            AbstractAPIDockerDeploymentInfra<?> dockerInfra = (AbstractAPIDockerDeploymentInfra<?>) infra;
            return dockerInfra.getNodeLogging();
        }
    }

    /**
     * Per-deployment flags that say which settings the deployment keeps instead of taking them
     * wholly from the infra; subclasses supply their instance through getOverrideSettings.
     */
    public static class APIServiceDockerDeploymentOverrideMask {
        boolean apiNodeLogging;


        public void applyToDeployment(AbstractAPIServiceDockerDeployment target, AbstractAPIDockerDeploymentInfra<?> source) {
            // With the flag set, the deployment keeps its settings and only the three storage
            // fields are overwritten in place from the infra's defaultApiNodeLogging. With the
            // flag clear, the object is replaced by a deep copy of that default, so later edits to
            // the deployment leave the infra unchanged.
            if (this.apiNodeLogging) {
                AbstractAPIDeploymentInfra.APINodeLogging infraNodeLogging = source.defaultApiNodeLogging;
                target.apiNodeLogging.fsLikeSettings.connectionName = infraNodeLogging.fsLikeSettings.connectionName;
                target.apiNodeLogging.fsLikeSettings.pathWithinConnection = infraNodeLogging.fsLikeSettings.pathWithinConnection;
                target.apiNodeLogging.fsLikeSettings.bucket = infraNodeLogging.fsLikeSettings.bucket;
            } else {
                target.apiNodeLogging = (AbstractAPIDockerDeploymentInfra.DockerAPINodeLogging) JSON.deepCopy(source.defaultApiNodeLogging);
            }
        }
    }

    protected abstract APIServiceDockerDeploymentOverrideMask getOverrideSettings();


    public void prepareInstallIni(AbstractAPIDockerDeploymentInfra<?> infra, File contextDir) throws IOException {
        File installFolder = new File(contextDir, INSTALL_DETAILS_DIR);
        DKUFileUtils.mkdirs(installFolder);
        // Writes an empty install.ini.add, overwriting any existing one; subclasses override this
        // method to put content in it.
        DKUFileUtils.writeFileUTF8(new File(installFolder, INSTALL_INI_ADD), "");
    }

    public void prepareServerResources(AbstractAPIDockerDeploymentInfra<?> infra, File contextDir) throws IOException {
        File serverConfig = new File(contextDir, SERVER_RESOURCES_DIR);
        File loggingFolder = new File(serverConfig, LOGGING_DIR);
        // The logging directory is created even when no log4j file is written; a null or blank
        // configuration leaves it empty. getLog4jConfiguration is evaluated twice, each time
        // resolving getNodeLogging(infra) again.
        DKUFileUtils.mkdirs(loggingFolder);
        if (StringUtils.isNotBlank(getLog4jConfiguration(infra))) {
            DKUFileUtils.writeFileUTF8(new File(loggingFolder, DKU_LOG4J_FILENAME), getLog4jConfiguration(infra));
        }
    }


    public String getLog4jConfiguration(AbstractAPIDockerDeploymentInfra<?> infra) {
        return getNodeLogging(infra).log4jConfiguration;
    }

    public void additionalInitForDeploymentType(File contextDir) throws IOException {
        File additionalTargetInit = new File(contextDir, ADDITIONAL_INIT_FOR_DEPLOYMENT_TYPE);
        // Only creates an empty file when none exists and keeps any existing content, unlike the
        // fully managed override, which overwrites the file.
        DKUFileUtils.createIfNotExists(additionalTargetInit);
    }

    public void additionalFinalizeForDeploymentType(File contextDir, AbstractAPIDeploymentInfra infra) throws IOException {
        File additionalTargetInit = new File(contextDir, ADDITIONAL_FINALIZE_FOR_DEPLOYMENT_TYPE);
        DKUFileUtils.createIfNotExists(additionalTargetInit);
    }

    /**
     * enabled mirrors this deployment's flag, and activeMapping is computed by the deployment
     * manager's enrichedGenerationsMapping for this deployment.
     */
    public ServiceState getDefaultServiceState() {
        ServiceState state = new ServiceState();
        state.enabled = this.enabled;
        state.activeMapping = AbstractAPIServiceDeploymentManager.enrichedGenerationsMapping(this);
        return state;
    }

    /**
     * This is due to the fact that there can be overlapping keys between deployment and infra-provided tags
     * @param fromDeployment the current deployment's tags
     * @param fromInfra the infra's default tags
     * @param allowOverride whether the deployment's tags may override the infra's tags
     * @return a list of combined Tags (in case of duplicates the deployment's tags prevail only if allowOverride is set)
     */
    protected static Collection<SimpleKeyValue> getSimpleKeyValues(List<SimpleKeyValue> fromDeployment,
                                                             List<SimpleKeyValue> fromInfra, boolean allowOverride) {
        // Infra pairs go in first, keyed by pair.key. With allowOverride, deployment pairs replace
        // them; without it, putIfAbsent keeps the infra's pair. Example: infra [env=prod, team=a]
        // and deployment [env=dev] give env=dev, team=a with override and env=prod, team=a
        // without. Within one list, a repeated key keeps the last pair under put and the first
        // under putIfAbsent.
        Map<String, SimpleKeyValue> map = new HashMap<>();
        fromInfra.forEach(pair -> map.put(pair.key, pair));
        if (allowOverride) {
            fromDeployment.forEach(pair -> map.put(pair.key, pair));
        } else {
            fromDeployment.forEach(pair -> map.putIfAbsent(pair.key, pair));
        }
        // Returns the map's values view, in HashMap order rather than input order.
        return map.values();
    }


    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.datamodel.config");

}
