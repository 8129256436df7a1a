/*
 * Models a Kubernetes deployment of an API service and turns it into build inputs. Settings on the
 * deployment are resolved against a K8SAPIDeploymentInfra. The getters return the deployment's own
 * value, or a merge with the infra's list, only when the infra's allow flag is set.
 * K8SDeploymentOverrideMask resets each group of settings whose flag is false to the infra
 * defaults. prepareInstallIni and additionalFinalizeForDeploymentType write an install.ini
 * addition and a Dockerfile fragment into the build context directory given by the caller.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.config;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exposition.Exposition;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;

public class K8SAPIServiceDeployment extends AbstractAPIServiceDockerDeployment {

    /**
     * No-argument constructor that only this class can call; every field keeps its declared
     * initial value.
     */
    private K8SAPIServiceDeployment() {
    }

    public K8SAPIServiceDeployment(String id, String infraId, String publishedServiceId, String version, boolean enabled,
                                   VersionTag creationTag) {
        super(id, infraId, publishedServiceId, version, enabled, creationTag);
    }

    public K8SAPIServiceDeployment(String id, String infraId, String publishedServiceId, String version, boolean enabled,
                                   VersionTag creationTag, List<AuthorizationItem> authorizationsToQueryThroughDeployer) {
        super(id, infraId, publishedServiceId, version, enabled, creationTag, authorizationsToQueryThroughDeployer);
    }

    public K8SAPIServiceDeployment(AbstractAPIServiceDeployment existingDeployment,
                                   String deploymentId,
                                   String infraId,
                                   boolean enabled,
                                   VersionTag creationTag) {
        super(existingDeployment, deploymentId, infraId, enabled, creationTag);
    }

    /**
     * Builds through the seven-argument constructor. Only when cloud behavior is on are sizing,
     * container limits and scaling replaced by the objects held in cloudSettings. These are
     * assigned by reference, so the deployment and cloudSettings then hold the same objects.
     * cloudSettings is read only in that branch, so a null is tolerated when cloud behavior is
     * off.
     */
    public static @NonNull K8SAPIServiceDeployment buildDefault(String deploymentId,
                                                                String infraId,
                                                                String publishedServiceId,
                                                                String version,
                                                                boolean enabled,
                                                                VersionTag creationTag,
                                                                List<AuthorizationItem> authorizationsToQueryThroughDeployer,
                                                                GeneralSettingsDAO.DaltetraCloudK8SApiDeploymentSettings cloudSettings) {
        K8SAPIServiceDeployment deployment = new K8SAPIServiceDeployment(deploymentId,
            infraId,
            publishedServiceId,
            version,
            enabled,
            creationTag,
            authorizationsToQueryThroughDeployer);
        if (DKUApp.isCloudBehaviorEnabled()) {
            deployment.apiNodeServerSizing = cloudSettings.serverSizing;
            deployment.containerLimits = cloudSettings.containerLimits;
            deployment.deploymentScaling = cloudSettings.deploymentScaling;
        }
        return deployment;
    }

    public List<SimpleKeyValue> properties = new ArrayList<>();

    /**
     * Starts from the exposition built by K8SAPIDeploymentInfra.makeDefaultExposition rather than
     * from null.
     */
    public Exposition serviceExposition = K8SAPIDeploymentInfra.makeDefaultExposition();
    public String prefixRewrites;

    public K8SAPIDeploymentInfra.K8SDeploymentScaling deploymentScaling = new K8SAPIDeploymentInfra.K8SDeploymentScaling();
    public K8SAPIDeploymentInfra.K8SDeploymentPodDisruptionBudget deploymentPodDisruptionBudget = new K8SAPIDeploymentInfra.K8SDeploymentPodDisruptionBudget();
    public String deploymentTopologySpreadConstraints;
    public K8SAPIDeploymentInfra.K8SYamlModifier deploymentModifier = new K8SAPIDeploymentInfra.K8SYamlModifier();
    public String serviceAccountName;
    public ContainerExecUtils.K8SContainerLimits containerLimits = new ContainerExecUtils.K8SContainerLimits();
    public K8SAPIDeploymentInfra.K8SAPINodeServerSizing apiNodeServerSizing = new K8SAPIDeploymentInfra.K8SAPINodeServerSizing();
    public String annotations;
    public JsonObject variables = new JsonObject();

    /* variables specific for overriding */
    private List<SimpleKeyValue> additionalEnvVars = new ArrayList<>();
    private List<SimpleKeyValue> additionalLabels = new ArrayList<>();
    private List<SimpleKeyValue> additionalAnnotations = new ArrayList<>();
    
    /**
     * When the infra allows per-deployment env vars, returns this deployment's entries combined
     * with the infra's through getSimpleKeyValues. Otherwise returns the infra's own collection
     * object and ignores this deployment's list entirely.
     */
    public Collection<SimpleKeyValue> getAdditionalEnvVars(K8SAPIDeploymentInfra infra) {
        if (infra.allowAdditionalEnvVarsInDeployments) {
            return getSimpleKeyValues(additionalEnvVars, infra.additionalEnvVars, true);
        }
        else {
            return infra.additionalEnvVars;
        }
    }

    /**
     * Same rule as the env vars getter, driven by allowAdditionalLabelsInDeployments and the label
     * lists.
     */
    public Collection<SimpleKeyValue> getAdditionalLabels(K8SAPIDeploymentInfra infra) {
        if (infra.allowAdditionalLabelsInDeployments) {
            return getSimpleKeyValues(additionalLabels, infra.additionalLabels, true);
        }
        else {
            return infra.additionalLabels;
        }
    }

    /**
     * Same rule again, for annotations, driven by allowAdditionalAnnotationsInDeployments.
     */
    public Collection<SimpleKeyValue> getAdditionalAnnotations(K8SAPIDeploymentInfra infra) {
        if (infra.allowAdditionalAnnotationsInDeployments) {
            return getSimpleKeyValues(additionalAnnotations, infra.additionalAnnotations, true);
        }
        else {
            return infra.additionalAnnotations;
        }
    }

    /**
     * When overriding is allowed, this deployment's name is returned even if it is null or blank.
     * There is no fallback to the infra's name in that case.
     */
    public String getServiceAccountName(K8SAPIDeploymentInfra infra) {
        if (infra.allowOverridingServiceAccountNameInDeployments) {
            return serviceAccountName;
        }
        else {
            return infra.serviceAccountName;
        }
    }

    /**
     * Each flag left false makes applyToDeployment overwrite that group of settings with the infra
     * defaults; true keeps the deployment's values. Java booleans start false, so a fresh mask
     * resets all five groups.
     */
    public static class K8SDeploymentOverrideMask extends AbstractAPIServiceDockerDeployment.APIServiceDockerDeploymentOverrideMask {
        public boolean deploymentScaling;
        public boolean podSetup;
        public boolean containerLimits;
        public boolean apiNodeServerSizing;
        public boolean serviceExposition;

        /**
         * The base mask is applied first, then each group. Object defaults pass through
         * JSON.deepCopy, while string defaults are assigned directly.
         */
        public void applyToDeployment(K8SAPIServiceDeployment deployment, K8SAPIDeploymentInfra infra) {
            super.applyToDeployment(deployment, infra);
            if (!serviceExposition) {
                deployment.serviceExposition = JSON.deepCopy(infra.defaultServiceExposition);
                deployment.prefixRewrites = infra.defaultPrefixRewrites;
            }
            
            // The scaling flag also governs the pod disruption budget and the topology spread
            // constraints, so all three are reset together.
            if (!deploymentScaling) {
                deployment.deploymentScaling = JSON.deepCopy(infra.defaultDeploymentScaling);
                deployment.deploymentPodDisruptionBudget = JSON.deepCopy(infra.defaultDeploymentPodDisruptionBudget);
                deployment.deploymentTopologySpreadConstraints = infra.defaultDeploymentTopologySpreadConstraints;
            }

            // The pod setup flag covers both the service account name and the YAML modifier.
            if (!podSetup) {
                deployment.serviceAccountName = infra.serviceAccountName;
                deployment.deploymentModifier = JSON.deepCopy(infra.defaultDeploymentModifier);
            }

            if (!containerLimits) {
                deployment.containerLimits = JSON.deepCopy(infra.defaultContainerLimits);
            }

            if (!apiNodeServerSizing) {
                deployment.apiNodeServerSizing = JSON.deepCopy(infra.defaultApiNodeServerSizing);
            }
        }
    }

    /**
     * Starts with every flag false, so applying it unchanged replaces all overridable groups with
     * infra defaults.
     */
    public K8SDeploymentOverrideMask overrideSettings = new K8SDeploymentOverrideMask();

    @Override
    public K8SDeploymentOverrideMask getOverrideSettings() {
        return overrideSettings;
    }


    /**
     * Builds the text in section order [javaopts], [supervisord], then optional [logs] and
     * [exposition], and writes it to install-details/install.ini.add. The folder is created first
     * so the write has a parent directory. The infra is used only to resolve node logging.
     */
    @Override
    public void prepareInstallIni(AbstractAPIDockerDeploymentInfra<?> infra, File contextDir) throws IOException {
        File installFolder = new File(contextDir, "install-details");
        DKUFileUtils.mkdirs(installFolder);
        String installIni = "";

        // With apimainXmx "2g", this yields the line "apimain.xmx=2g". String.format prints a null
        // value as the text "null".
        installIni += String.format("""
            [javaopts]
            apimain.xmx=%s
            apimain.gc=%s
            """, apiNodeServerSizing.apimainXmx, apiNodeServerSizing.apimainGC);

        // Appended before the blank-line separator, so the extra options line stays inside
        // [javaopts].
        if (StringUtils.isNotBlank(apiNodeServerSizing.apimainAdditionalOpts)) {
            installIni += "apimain.additional.opts=" + apiNodeServerSizing.apimainAdditionalOpts + "\n";
        }

        installIni += "\n\n";
        installIni += "[supervisord]\n";
        installIni += "kill_supervisord_if_child_dies_agressive = true\n";

        AbstractAPIDockerDeploymentInfra.DockerAPINodeLogging nodeLogging = getNodeLogging(infra);
        if (nodeLogging.redirectToPod) {
            installIni += "\n\n";
            installIni += "[logs]\n";
            installIni += "redirect_to_supervisor_stdout = true\n";
        }

        // A blank or null prefixRewrites leaves out the whole [exposition] section.
        if (StringUtils.isNotBlank(prefixRewrites)) {
            installIni += "\n\n";
            installIni += "[exposition]\n";
            installIni += "rewrite_prefixes = " + prefixRewrites + "\n";
        }
        DKUFileUtils.writeFileUTF8(new File(installFolder, "install.ini.add"), installIni);
    }

    /**
     * Writes the Dockerfile fragment "Docker.additional_finalize_deployment_type". It switches to
     * root for the permission changes, then back to the container UID/GID. The infra is cast to
     * K8SAPIDeploymentInfra, so any other infra type fails with ClassCastException.
     */
    @Override
    public void additionalFinalizeForDeploymentType(File contextDir, AbstractAPIDeploymentInfra infra) throws IOException {
        File additionalTargetInit = new File(contextDir, "Docker.additional_finalize_deployment_type");
        StringBuilder builder = new StringBuilder();

        builder.append("USER root\n");
        builder.append("RUN chmod 755 /usr/local/bin/docker-entrypoint.sh\n");

        if (((K8SAPIDeploymentInfra) infra).enableOpenshiftCompatibility) {
            // give the root group access to the home directory for OpenShift
            builder.append("RUN chown -Rh daltetra:0 /home/daltetra && chmod -R 775 /home/daltetra\n");
        }

        // Placed after all root-only RUN steps, so those steps still run as root while later
        // instructions and the container run as the configured UID/GID.
        builder.append("USER " + DKUApp.getContainerUIDGID() + "\n");
        builder.append("ENTRYPOINT [\"/usr/local/bin/docker-entrypoint.sh\"]\n");
        builder.append("EXPOSE 12000\n");

        DKUFileUtils.writeFileUTF8(additionalTargetInit, builder.toString());
    }
}
