/*
 * Post-job action that deletes Kubernetes pods a job left behind. It first checks the project flag
 * and that the instance configures Kubernetes, either for container execution or for managed
 * Spark. It then builds a kubectl runtime config from the project's cluster settings and a label
 * selector that matches this install, project and job but excludes backend pods. It lists matching
 * pods across all namespaces for the log, then issues a delete that does not wait. kubectl
 * failures are logged as warnings and not rethrown.
 */
package com.daltetra.dip.dataflow.kernel.master.postactions;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.cluster.ContainerOverrideMask;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfigOverride;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.KubectlHelper;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.ProjectsUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Params;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Remove dangling kubernetes pods owned by this job (except backend pods)
 */
public class RemoveDanglingPods extends PostJobAction {
    public RemoveDanglingPods(String projectKey, String jobId) {
        super(projectKey, jobId);
    }

    @Override
    public void run() throws Exception {

            logger.debug("Executing post-action " + getClass().getSimpleName());

            Params p = ProjectsUtils.getProjectDKUPropertiesAsParamsWithSystemOverrideEvenIfProjectDoesNotExist_AutoTXN(projectKey);

            if (!p.getBoolParam("dku.jobs.postActions.removeDanglingPods.enabled", true)) {
                logger.info("Leaving dangling pods (requested by project property)");
                return;
            }

            // Avoids any kubectl call on instances where instanceUsesKubernetes finds neither kind
            // of Kubernetes configuration.
            if (!instanceUsesKubernetes()) {
                logger.debug("Instance does not use Kubernetes, not cleaning up dangling pods");
                return;
            }

            // Cluster selection and the override merge below sit outside the try, so any error
            // here propagates to the cleanuper and skips the later post-actions.
            ClusterSettings clusterSettings = new ClusterSelector().selectForProject(DSSAuthCtx.fakeAdminForTests("__DSS__"), projectKey);
            // A fresh Kubernetes-typed config gets the cluster's generic execution overrides
            // merged onto it, and the result supplies the settings kubectl runs with.
            ContainerExecRuntimeConfig inlineConfig = new ContainerExecRuntimeConfig("");
            inlineConfig.type = ContainerExecRuntimeConfig.Container.KUBERNETES;
            inlineConfig.kubernetesRuntimeConfig.noImplicitK8sClusterAndNoDefaultClusterId = clusterSettings.isNoImplicitK8sClusterAndNoDefaultClusterId();
            ContainerExecRuntimeConfigOverride configOverrides = clusterSettings.getContainerSettings().executionConfigsGenericOverrides;
            ContainerExecUtils.KubernetesRuntimeConfig k8sConfig = ContainerOverrideMask.getOverridden(inlineConfig, configOverrides).kubernetesRuntimeConfig;

            // Labels are joined with commas, which kubectl reads as a logical AND, so a pod must
            // match all four to be selected.
            List<String> selectorLabels = new ArrayList<>();
            selectorLabels.add("daltetra.com/dku-install-id=" + KubernetesExecUtils.sanitizeLabelValue(ApplicationConfigurator.getInstallId(), false));
            selectorLabels.add("daltetra.com/dku-project-key=" + KubernetesExecUtils.sanitizeLabelValue(projectKey, false));
            selectorLabels.add("daltetra.com/dku-job-id=" + KubernetesExecUtils.sanitizeLabelValue(jobId, true));
            // The != form drops pods whose process-type label equals the backend value. Under
            // kubectl's selector rules, pods lacking this label still match.
            selectorLabels.add("daltetra.com/dku-process-type!=" + KubernetesExecUtils.sanitizeLabelValue(MainLoggingConfigurator.ProcessType.BACKEND.name(), true));
            String selector = StringUtils.join(selectorLabels, ",");
        try {
            // The get call exists only for logging. Because it shares this try with the delete, a
            // failed get also skips the deletion.
            logger.info("Pods corresponding to job: " + KubectlHelper.executeKubectlToJSON(k8sConfig, "get", "pods", "--all-namespaces", "-l", selector));
            // --wait=false makes kubectl return once deletion is requested, without waiting for
            // the pods to terminate.
            String ret = KubectlHelper.executeKubectlToRawString(k8sConfig, "delete", "pods", "--all-namespaces", "-l", selector, "--wait=false");
            logger.info("Deletion result:" + ret);
        } catch (Exception e) {
            logger.warn("Failed to delete dangling pods", e);
        }
    }

    /**
     * Returns true when any container execution config is of Kubernetes type, or when Spark is
     * enabled and any Spark config has managed Kubernetes set.
     */
    private boolean instanceUsesKubernetes() {
        GeneralSettingsDAO.GeneralSettings gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        boolean hasK8SContainerExecutionConfig = gs.containerSettings.executionConfigs.stream().anyMatch(x -> x.type == ContainerExecRuntimeConfig.Container.KUBERNETES);
        boolean hasManagedSparkonK8S = gs.sparkSettings.sparkEnabled && gs.sparkSettings.executionConfigs.stream().anyMatch(x -> x.kubernetesSettings.managedKubernetes);
        return hasK8SContainerExecutionConfig || hasManagedSparkonK8S;
    }

    private static DKULogger logger = DKULogger.getLogger("dku.jobs.postactions.pods");
}
