/*
 * Container-level web app backend settings, such as the container selection, Kubernetes scaling,
 * disruption budget, deployment modifier and exposition, with defaults set by the field
 * initializers. getEffectiveExposition picks the exposition to use for a run from these settings
 * or from the project's cluster defaults. getSensitiveSettings extracts the parts that count as
 * sensitive.
 */
package com.daltetra.dip.webapps.backend;

import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ContainerSettings;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.deployer.apideployer.datamodel.config.K8SAPIDeploymentInfra;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exposition.Exposition;
import com.daltetra.dip.exposition.ExpositionParams;
import com.daltetra.dip.exposition.LocalProcessExposition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.io.IOException;

/**
 * DSS-level settings that apply to infrastructure deployments
 * only (Docker / K8S)
 */
public class WebAppBackendInfra {
    public ContainerExecSelection containerSelection = new ContainerExecSelection();

    /**
     * Only read for Kubernetes runs, and there it makes this object's exposition win over the
     * cluster default.
     */
    public boolean overrideGlobalK8sExposition = false;
    public Exposition exposition = makeDefaultExposition();
    public K8SAPIDeploymentInfra.K8SDeploymentScaling scaling = makeDefaultScaling();
    public K8SAPIDeploymentInfra.K8SDeploymentPodDisruptionBudget podDisruptionBudget = makeDefaultPDB();
    public K8SAPIDeploymentInfra.K8SYamlModifier deploymentModifier = new K8SAPIDeploymentInfra.K8SYamlModifier();


    /**
     * The default is a local-process exposition whose params come from calling the no-argument
     * constructor of that type's params class by reflection. If that fails, the exception is
     * swallowed and the exposition is returned without params set by this method.
     */
    public static Exposition makeDefaultExposition()  {
        Exposition ret = new Exposition().withType(LocalProcessExposition.META.getType());
        try {
            // Obtain default instance of the Params classes
            ret.params = (ExpositionParams) LocalProcessExposition.META.getParamsClass().getDeclaredConstructor().newInstance();
        } catch (Exception e) {}
        return ret;
    }

    /**
     * One initial replica and no horizontal pod autoscaler.
     */
    private static K8SAPIDeploymentInfra.K8SDeploymentScaling makeDefaultScaling() {
        K8SAPIDeploymentInfra.K8SDeploymentScaling ret = new K8SAPIDeploymentInfra.K8SDeploymentScaling();
        ret.initialReplicas = 1;
        ret.hpa = false;
        return ret;
    }

    /**
     * Disabled by default. With isMaxUnavailable false, the "50%" value is read as a minimum
     * available share of pods.
     */
    private static K8SAPIDeploymentInfra.K8SDeploymentPodDisruptionBudget makeDefaultPDB() {
        K8SAPIDeploymentInfra.K8SDeploymentPodDisruptionBudget ret = new K8SAPIDeploymentInfra.K8SDeploymentPodDisruptionBudget();
        ret.enable = false;
        ret.isMaxUnavailable = false;
        ret.minAvailable = "50%";
        return ret;
    }

    /**
     * A null config means no container, so this object's exposition is returned without reading
     * cluster settings. Otherwise the cluster is selected for the project first. Kubernetes uses
     * this exposition only when the override is set, and Docker always uses the cluster's JSON
     * default. Any other type throws.
     */
    public Exposition getEffectiveExposition(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig config) throws IOException, DKUSecurityException {
        if (config == null) {
            return exposition;
        }
        ContainerSettings containerSettings = new ClusterSelector().selectForProject(authCtx, projectKey).getContainerSettings();
        switch(config.type) {
        case KUBERNETES:
            if(overrideGlobalK8sExposition) {
                return exposition;
            } else {
                return JSON.parse(containerSettings.defaultWebappsK8SExposition, Exposition.class);
            }
        case DOCKER:
            return JSON.parse(containerSettings.defaultWebappsDockerExposition, Exposition.class);
        default:
            throw new IllegalArgumentException("Unreachable");
        }
    }

    /**
     * Holds only the override flag and the sensitive parts of the deployment modifier and
     * exposition, under the keys of the matching fields.
     */
    public JsonObject getSensitiveSettings() {
        JsonObject ret = new JsonObject();

        ret.addProperty("overrideGlobalK8sExposition", overrideGlobalK8sExposition);
        ret.add("deploymentModifier", deploymentModifier.getSensitiveSettings());
        ret.add("exposition", exposition.getSensitiveSettings());

        return ret;
    }
}
