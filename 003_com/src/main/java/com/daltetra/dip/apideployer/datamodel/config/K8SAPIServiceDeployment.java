/*
 * Holds the Kubernetes-specific settings of one API service deployment and writes two generated
 * build files for it. The env var, label and annotation getters return the infra's lists unless
 * the infra allows per-deployment additions, in which case they combine the deployment's private
 * list with the infra's list through getSimpleKeyValues. K8SDeploymentOverrideMask resets every
 * section whose flag is off to a copy of the infra default. prepareInstallIni writes JVM,
 * supervisord and logging settings to install-details/install.ini.add, and
 * additionalFinalizeForDeploymentType writes a Dockerfile fragment that sets users, entrypoint and
 * port.
 */
package com.daltetra.dip.apideployer.datamodel.config;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.coremodel.VersionTag;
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

public class K8SAPIServiceDeployment extends AbstractAPIServiceDockerDeployment {
    public String annotations;

    /**
     * Leaves every field at its initializer value.
     */
    private K8SAPIServiceDeployment() {
    }

    public K8SAPIServiceDeployment(String id, String infraId, String publishedServiceId, String version, boolean enabled, VersionTag creationTag) {
        super(id, infraId, publishedServiceId, version, enabled, creationTag);
    }

    /**
     * Field initializers in this class run after super returns, so the fields declared here start
     * at their defaults rather than at values from existingDeployment.
     */
    public K8SAPIServiceDeployment(AbstractAPIServiceDeployment existingDeployment, String deploymentId, String infraId, boolean enabled, VersionTag creationTag) {
        super(existingDeployment, deploymentId, infraId, enabled, creationTag);
    }

    public List<SimpleKeyValue> properties = new ArrayList<>();

    /**
     * The default exposition comes from the infra class's own factory, so a new deployment matches
     * an infra with no custom default.
     */
    public Exposition serviceExposition = K8SAPIDeploymentInfra.makeDefaultExposition();
    public K8SAPIDeploymentInfra.K8SDeploymentScaling deploymentScaling = new K8SAPIDeploymentInfra.K8SDeploymentScaling();
    public K8SAPIDeploymentInfra.K8SYamlModifier deploymentModifier = new K8SAPIDeploymentInfra.K8SYamlModifier();
    public K8SAPIDeploymentInfra.K8SContainerLimits containerLimits = new K8SAPIDeploymentInfra.K8SContainerLimits();
    public K8SAPIDeploymentInfra.K8SAPINodeServerSizing apiNodeServerSizing = new K8SAPIDeploymentInfra.K8SAPINodeServerSizing();
    public JsonObject variables = new JsonObject();

    /**
     * Read only through the getters below, which ignore these lists unless the infra's matching
     * allow flag is set.
     */
    private List<SimpleKeyValue> additionalEnvVars = new ArrayList<>();
    private List<SimpleKeyValue> additionalLabels = new ArrayList<>();
    private List<SimpleKeyValue> additionalAnnotations = new ArrayList<>();


    /**
     * When the flag is off, the infra's own list object is returned rather than a combined
     * collection, so the deployment's entries are dropped.
     */
    public Collection<SimpleKeyValue> getAdditionalEnvVars(K8SAPIDeploymentInfra infra) {
        if (infra.allowAdditionalEnvVarsInDeployments) {
            //Merge infra and deployment additionalEnvVars vars
            return getSimpleKeyValues(additionalEnvVars, infra.additionalEnvVars, true);
        }

        return infra.additionalEnvVars;
    }

    public Collection<SimpleKeyValue> getAdditionalLabels(K8SAPIDeploymentInfra infra) {
        if (infra.allowAdditionalLabelsInDeployments) {
            //Merge infra and deployment additionalLabels vars
            return getSimpleKeyValues(additionalLabels, infra.additionalLabels, true);
        }

        return infra.additionalLabels;
    }

    public Collection<SimpleKeyValue> getAdditionalAnnotations(K8SAPIDeploymentInfra infra) {
        if (infra.allowAdditionalAnnotationsInDeployments) {
            //Merge infra and deployment additionalAnnotations settings
            return getSimpleKeyValues(additionalAnnotations, infra.additionalAnnotations, true);
        }

        return infra.additionalAnnotations;
    }

    /**
     * A true flag means the deployment keeps its own value for that section; a false flag means
     * applyToDeployment replaces it.
     */
    public static class K8SDeploymentOverrideMask extends APIServiceDockerDeploymentOverrideMask {
        public boolean deploymentScaling;
        public boolean podSetup;
        public boolean containerLimits;
        public boolean apiNodeServerSizing;
        public boolean serviceExposition;

        public void applyToDeployment(K8SAPIServiceDeployment target, K8SAPIDeploymentInfra source) {
            super.applyToDeployment(target, source);

            // Each unflagged section gets a JSON.deepCopy of the infra default rather than the
            // infra's own object.
            if (!serviceExposition) target.serviceExposition = JSON.deepCopy(source.defaultServiceExposition);
            if (!deploymentScaling) target.deploymentScaling = JSON.deepCopy(source.defaultDeploymentScaling);
            if (!podSetup) target.deploymentModifier = JSON.deepCopy(source.defaultDeploymentModifier);
            if (!containerLimits) target.containerLimits = JSON.deepCopy(source.defaultContainerLimits);
            if (!apiNodeServerSizing) target.apiNodeServerSizing = JSON.deepCopy(source.defaultApiNodeServerSizing);
        }
    }

    public K8SDeploymentOverrideMask overrideSettings = new K8SDeploymentOverrideMask();

    @Override
    public K8SDeploymentOverrideMask getOverrideSettings() {
        return overrideSettings;
    }

    //************************
    // Generation
    //************************

    @Override
    public void prepareInstallIni(AbstractAPIDockerDeploymentInfra infra, File contextDir) throws IOException {
        File installFolder = new File(contextDir, "install-details");
        DKUFileUtils.mkdirs(installFolder);

        // For example, apimainXmx "2g" and apimainGC "g1" give
        // "[javaopts]\napimain.xmx=2g\napimain.gc=g1\n".
        String installIni = String.format("[javaopts]\napimain.xmx=%s\napimain.gc=%s\n", apiNodeServerSizing.apimainXmx, apiNodeServerSizing.apimainGC);

        // Null, empty or whitespace-only options add no line.
        if (StringUtils.isNotBlank(apiNodeServerSizing.apimainAdditionalOpts)) {
            installIni += "apimain.additional.opts=" + apiNodeServerSizing.apimainAdditionalOpts + "\n";
        }

        installIni += "\n\n";
        installIni += "[supervisord]\n";
        installIni += "kill_supervisord_if_child_dies_agressive = true\n";

        AbstractAPIDockerDeploymentInfra.DockerAPINodeLogging nodeLogging = getNodeLogging(infra);

        // The [logs] section is written only when the node logging settings returned for this
        // infra ask for redirection to the pod.
        if (nodeLogging.redirectToPod) {
            installIni += "\n\n";
            installIni += "[logs]\n";
            installIni += "redirect_to_supervisor_stdout = true\n";
        }

        DKUFileUtils.writeFileUTF8(new File(installFolder, "install.ini.add"), installIni);
    }

    @Override
    public void additionalFinalizeForDeploymentType(File contextDir, AbstractAPIDeploymentInfra infra) throws IOException {
        // Dockerfile fragment that later build steps pick up by this file name.
        File additionalTargetInit = new File(contextDir, "Docker.additional_finalize_deployment_type");
        StringBuilder builder = new StringBuilder();

        // Root is needed to chmod the entrypoint, and the image then switches to uid 500.
        builder.append("USER root\n");
        builder.append("RUN chmod 755 /usr/local/bin/docker-entrypoint.sh\n");
        // The cast fails with ClassCastException unless infra is a K8SAPIDeploymentInfra.
        if (((K8SAPIDeploymentInfra) infra).enableOpenshiftCompatibility) {
            // Gives group 0 ownership and group write access on the home tree, so a user in group
            // 0 can write to it whatever its uid.
            builder.append("RUN chown -Rh daltetra:0 /home/daltetra && chmod -R 775 /home/daltetra\n");
        }
        builder.append("USER 500\n");
        builder.append("ENTRYPOINT [\"/usr/local/bin/docker-entrypoint.sh\"]\n");
        // The API node listens on port 12000 in this image.
        builder.append("EXPOSE 12000\n");

        DKUFileUtils.writeFileUTF8(additionalTargetInit, builder.toString());
    }
}
