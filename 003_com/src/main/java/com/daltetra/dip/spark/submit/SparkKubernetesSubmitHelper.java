/*
 * Prepares and supervises Spark submissions that run on a managed Kubernetes cluster.
 * createAdditionalContextElement fills the job conf and environment stash with the namespace,
 * container image, interpreter paths, pod names, pod templates, labels, annotations and
 * spark.master. It then sets up authentication through a local kubectl proxy or a per-run service
 * account with its own roles, and returns a Closeable that stops background kubectl loops and
 * removes what it created. setupRunUsingCluster reads back the spark.kubernetes.namespace value
 * stored in the conf, ships the job files to the driver as a fetch request held in a Kubernetes
 * secret, and wraps the parent context so closing it deletes the secret and the job's pods. Static
 * helpers render RBAC manifests and pod templates by placeholder replacement in resource
 * templates.
 */
package com.daltetra.dip.spark.submit;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.code.CodeEnvCodes;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.KubectlHelper;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.containers.exec.KubernetesNamespacesService;
import com.daltetra.dip.containers.images.ContainerExecImagesHelper;
import com.daltetra.dip.containers.images.ImageBuildConfig;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.jobrunner.status.SerializedJobActivityStatus;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.remoterun.RemoteRunEnvDef;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.UserImpersonationTarget;
import com.daltetra.dip.security.process.RegularProcess;
import com.daltetra.dip.security.rpc.EncryptedRPC;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsUtils;
import com.daltetra.dip.spark.SparkCodes;
import com.daltetra.dip.spark.SparkExecRuntimeConfig;
import com.daltetra.dip.spark.SparkImageBuildConfig;
import com.daltetra.dip.spark.SparkJobBuilder;
import com.daltetra.dip.spark.SparkJobExecEnv;
import com.daltetra.dip.spark.SparkJobFilesInitialFetchRequest;
import com.daltetra.dip.spark.SparkJobHelper;
import com.daltetra.dip.util.DKUNetUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jcraft.jsch.JSchException;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Kubernetes flavour of SparkSubmitHelper; every override acts only when usedExecutionConfig is
 * present and its kubernetesSettings are flagged as managed, otherwise the conf is left untouched
 * or the call fails.
 */
public class SparkKubernetesSubmitHelper extends SparkSubmitHelper {
    protected SparkKubernetesSubmitHelper(String projectKey, AuthCtx authCtx, SparkSettings sparkSettings, HadoopSettings hadoopSettings, UserImpersonationTarget impersonationTarget, SparkExecRuntimeConfig usedExecutionConfig) {
        super(projectKey, authCtx, sparkSettings, hadoopSettings, impersonationTarget, usedExecutionConfig);
    }
    /**
     * Common cleanup for every context returned by createAdditionalContextElement: the kubectl
     * loops started for pod describes, tops and logs are registered here so that closing the
     * context stops them.
     */
    private abstract class BaseContext implements Closeable {
        /**
         * Filled at the end of createAdditionalContextElement, only when a job-activity execution
         * id exists; empty otherwise, so close then does nothing more than its subclass work.
         */
        List<KubectlHelper.KubectlLoopCaller> kubectlLoopCallers = new ArrayList<>();

        @Override
        public void close() throws IOException {
            // Each loop is cancelled in registration order; a loop that throws from cancel stops
            // the remaining ones from being cancelled, since nothing here catches.
            for (KubectlHelper.KubectlLoopCaller loopCaller : kubectlLoopCallers) {
                logger.info("Stopping kubectl-loop: " + loopCaller);
                loopCaller.cancel();
            }
        }
    }

    /**
     * Returned when the authentication mode needs no extra resources, so closing it only stops the
     * kubectl loops.
     */
    private class BaseOnlyContext extends BaseContext {
    }

    /**
     * Owns the kubectl proxy process started for PROXY_WITH_DSS_ACCOUNT and the consumer that
     * copies its stdout and stderr into the log.
     */
    private class KubernetesProxyContext extends BaseContext {
        private RegularProcess process;
        private DKUtils.ExecOutputConsumer eoc;

        @Override
        public void close() throws IOException {
            // Loops are cancelled first, then the proxy process is killed, then the output
            // consumer is allowed to finish reading what the dead process left.
            super.close();
            process.evilKill();
            try {
                // finish can be interrupted; the interrupt flag is restored and the interruption
                // rethrown as IOException because close may only declare IOException.
                eoc.finish();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException(e);
            }
        }
    }

    /**
     * Records the names of every Kubernetes object created for DYNAMIC_SERVICE_ACCOUNT so that
     * close can delete them; a field left null means that object was never named.
     */
    private class KubernetesServiceAccountContext extends BaseContext {
        private String namespace;
        private String svcAccountName;
        private String podsRoleName;
        private String podsRbName;
        private String svcsRoleName;
        private String svcsRbName;
        private String cfgsRoleName;
        private String cfgsRbName;
        private String pvcsRoleName;
        private String pvcsRbName;
        private String imgRbName;
        // the namespace of the image rolebinding is the build namespace
        private String imgRbNamespace;
        /**
         * Cluster settings used for the runtime namespace, where the service account, roles and
         * rolebindings live.
         */
        private SparkExecRuntimeConfig.SparkKubernetesSettings ks;
        /**
         * Separate connection settings for the OpenShift build cluster, set only when an
         * image-puller rolebinding was created there.
         */
        private ContainerExecUtils.KubernetesRuntimeConfig buildKs;
        @Override
        public void close() throws IOException {
            super.close();

            // Setting this environment variable to any value leaves the service account, roles and
            // rolebindings in the cluster after the run, for inspection.
            if (System.getenv("DKU_NO_CLEANUP_K8S_SECURITY_CONTEXT") != null) {
                return;
            }
            // svcAccountName is set before any kubectl call, so a null value means nothing was
            // created and there is nothing to delete.
            if (svcAccountName != null) {
                try {
                    deleteKubectlResources(ks, "serviceaccount", namespace, List.of(svcAccountName));

                    List<String> roleNames = new ArrayList<>();
                    roleNames.add(podsRoleName);
                    roleNames.add(svcsRoleName);
                    roleNames.add(cfgsRoleName);
                    // The PVC role is named only when dku.spark.serviceAccount.addPVC was true, so
                    // it is added to the delete list only in that case.
                    if (StringUtils.isNotBlank(pvcsRoleName)) {
                        roleNames.add(pvcsRoleName);
                    }
                    // Each resource type is removed by a single kubectl delete with
                    // --ignore-not-found, so names that were assigned but whose creation never
                    // happened do not fail the call.
                    deleteKubectlResources(ks, "role", namespace, roleNames);

                    List<String> roleBindingNames = new ArrayList<>();
                    roleBindingNames.add(podsRbName);
                    roleBindingNames.add(svcsRbName);
                    roleBindingNames.add(cfgsRbName);
                    if (StringUtils.isNotBlank(pvcsRbName)) {
                        roleBindingNames.add(pvcsRbName);
                    }
                    deleteKubectlResources(ks, "rolebinding", namespace, roleBindingNames);

                    // The image-puller rolebinding lives in the build namespace, so it is deleted
                    // through buildKs rather than the runtime settings.
                    if (buildKs != null && StringUtils.isNotBlank(imgRbName) && StringUtils.isNotBlank(imgRbNamespace)) {
                        deleteKubectlResources(buildKs, "rolebinding", imgRbNamespace, List.of(imgRbName));
                    }
                } catch (IOException e) {
                    // Errors are logged, not thrown, so a failed cleanup never masks the job
                    // outcome; because all deletes share one try block, a failure skips the
                    // deletes that follow it.
                    logger.warn("Failure while cleaning up Kubernetes authentication stuff", e);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so callers further up can still see the
                    // interruption after the warning is logged.
                    Thread.currentThread().interrupt();
                    logger.warn("Failure while cleaning up Kubernetes authentication stuff", e);
                }
            }
        }
    }

    /**
     * Returns null unless the execution config is managed Kubernetes; otherwise mutates job.conf
     * and stash.env in place and returns a BaseContext subclass matching the authentication mode,
     * which the caller must close after the run to stop loops and remove per-run resources.
     */
    @Override
    protected Closeable createAdditionalContextElement(SparkSubmitJob job, SparkJobHelper.RunMode runMode, File runDir, CodeEnvModel.UsedCodeEnvRef codeEnvRef, EnvironmentStash stash, boolean isCluster) throws IOException, InterruptedException {
        // Both conditions are checked together; with a null execution config the method returns
        // null at the end without touching the job.
        if (usedExecutionConfig != null && usedExecutionConfig.kubernetesSettings.managedKubernetes) {
            BaseContext bc = null;
            SparkExecRuntimeConfig.SparkKubernetesSettings ks = usedExecutionConfig.kubernetesSettings;
            SparkImageBuildConfig buildConfig = ContainerExecUtils.getImageBuildConfigForSparkExecConfig(usedExecutionConfig);

            logger.info("Setting up managed Kubernetes context. Kubernetes settings: " + JSON.log(ks));

            // The namespace replaces any user value; setupRunUsingCluster later reads it back from
            // job.conf with getManagedNamespaceFromJob.
            String managedNamespace = KubernetesNamespacesService.getOrCreateNamespace(authCtx, projectKey, buildConfig, ks);
            job.addOrReplaceConfValue(new SimpleKeyValue("spark.kubernetes.namespace", managedNamespace));


            // If we have a code env, use its image, reverting to the base image if it cannot be found or rebuilt
            ContainerExecImagesHelper.ImageTagRef baseImageRef = ContainerExecImagesHelper.getBaseImageTag(buildConfig.baseImage, ImageBuildConfig.BaseImageType.SPARK);
            if (codeEnvRef != null) {
                try {
                    // The env version used for lookup comes from CodeEnvResolutionService for this
                    // project, and getImageTagOrRebuild may rebuild the image when it cannot be
                    // found.
                    String envVersion = SpringUtils.getBean(CodeEnvResolutionService.class).getEnvVersionToUseForContainerImageLookup(codeEnvRef.envName, codeEnvRef.envLang, projectKey);
                    baseImageRef = ContainerExecImagesHelper.getImageTagOrRebuild(authCtx, buildConfig, buildConfig.baseImage, ImageBuildConfig.BaseImageType.SPARK, codeEnvRef.envLang, codeEnvRef.envName, envVersion);
                } catch (Exception e) {
                    // ERR_CODEENV_CONTAINER_EXEC_NOT_FOUND is an expected configuration case and
                    // is logged without a stack trace; any other failure keeps its exception in
                    // the log. Both fall back to the base image.
                    if (e instanceof CodedIOException && ((CodedIOException) e).getCode() == CodeEnvCodes.ERR_CODEENV_CONTAINER_EXEC_NOT_FOUND) {
                        logger.warn("Code env image is not configured for the selected Spark configuration; reverting to base: " + e.getMessage());
                    } else {
                        logger.warn("Could not get image ref to use, reverting to base", e);
                    }
                    // In PySpark mode the fallback also becomes a warning on the current job
                    // activity, coded as UDFs possibly broken, because executors would then run
                    // with the base image rather than the code env image; without a current
                    // activity it is only logged.
                    if (runMode == SparkJobHelper.RunMode.PYSPARK) {
                        JobActivity activityObj = JobContext.getCurrentActivityObj();
                        String msg = String.format("Could not find or automatically rebuild the image for code environment %s with Spark configuration %s", codeEnvRef.envName, usedExecutionConfig.name);
                        if (activityObj != null) {
                            activityObj.getStatus().messages.withWarningV(SparkCodes.WARN_SPARK_UDFS_MAY_BE_BROKEN, msg);
                        } else {
                            logger.warn(msg);
                        }
                    }
                }
            }
            // Prefixes the chosen tag with the repository URL from the settings and build config,
            // giving the value compared against the container image keys further down.
            String baseImageTag = ContainerExecImagesHelper.withRepositoryURL(ks, buildConfig, baseImageRef);

            // If the user set any of the three image keys, the whole image and interpreter block
            // is skipped, so user images never get paths that assume this image layout.
            if (!job.hasConfKey("spark.kubernetes.container.image", "spark.kubernetes.executor.container.image", "spark.kubernetes.driver.container.image")) {
                // Don't replace user provided value
                job.conf.add(new SimpleKeyValue("spark.kubernetes.container.image", baseImageTag));

                if (isCluster) {
                    // In cluster mode the image has the code-env pre-built within: /opt/daltetra/code-env
                    // We'll use those binaries instead of in the code-envs/

                    if (codeEnvRef == null || StringUtils.isBlank(codeEnvRef.envName)) {
                        // Use default
                        job.removeConfValues(Sets.newHashSet("spark.pyspark.driver.python", "spark.pyspark.python"));
                        job.removeConfValues(Sets.newHashSet("spark.r.driver.command", "spark.r.command"));
                        stash.env.remove("PYSPARK_DRIVER_PYTHON");
                        stash.env.put("PYSPARK_PYTHON", "/opt/daltetra/bin/python");
                        stash.env.remove("SPARKR_DRIVER_R");
                        stash.env.remove("SPARKR_R");
                    } else {
                        // Use bin from /opt/daltetra/code-env
                        String imagePython = "/opt/daltetra/code-env/bin/python";
                        String imageR = "/opt/daltetra/code-env/bin/R";
                        // but override any user settings
                        job.conf.add(new SimpleKeyValue("spark.pyspark.driver.python", imagePython));
                        job.conf.add(new SimpleKeyValue("spark.pyspark.python", imagePython));
                        stash.env.put("PYSPARK_PYTHON", imagePython);
                        stash.env.put("PYSPARK_DRIVER_PYTHON", imagePython);
                        job.conf.add(new SimpleKeyValue("spark.r.command", imageR));
                        job.conf.add(new SimpleKeyValue("spark.r.driver.command", imageR));
                        stash.env.put("SPARKR_R", imageR);
                        stash.env.put("SPARKR_DRIVER_R", imageR);
                    }

                } else {
                    // In client mode the driver runs here with the local code env, while executors
                    // still run inside the image.
                    if (codeEnvRef != null && StringUtils.isNotBlank(codeEnvRef.envName)) {
                        // Use code-env on DSS
                        String pysparkDriverPython = stash.env.get("PYSPARK_DRIVER_PYTHON");
                        // When the stash already names a local driver Python, it is passed
                        // explicitly and executors are pointed at the image's code env; otherwise
                        // only PYSPARK_PYTHON is set to the image path.
                        if (StringUtils.isNotBlank(pysparkDriverPython)) {
                            job.conf.add(new SimpleKeyValue("spark.pyspark.driver.python", pysparkDriverPython));
                            job.conf.add(new SimpleKeyValue("spark.pyspark.python", "/opt/daltetra/code-env/bin/python"));
                        } else {
                            stash.env.put("PYSPARK_PYTHON", "/opt/daltetra/code-env/bin/python");
                        }
                        // R executors use the image's code env binary; the R driver command is
                        // left as configured.
                        job.conf.add(new SimpleKeyValue("spark.r.command", "/opt/daltetra/code-env/bin/R"));
                    } else {
                        // Use default internal with default path in image
                        stash.env.put("PYSPARK_PYTHON", "/opt/daltetra/bin/python");
                    }
                }
            }
            // When the generated base tag ended up as the main or executor image, the in-image
            // Python path is recorded, unless the user already set it; for instance a
            // user-supplied image means neither equality holds and the key is not added.
            if (StringUtils.equals(baseImageTag, job.getProperty("spark.kubernetes.container.image"))
                    || StringUtils.equals(baseImageTag, job.getProperty("spark.kubernetes.executor.container.image"))) {
                if (!job.hasConfKey("spark.dku.pathInImage.python")) {
                    job.conf.add(new SimpleKeyValue("spark.dku.pathInImage.python", "/opt/daltetra/bin/python"));
                } else {
                    logger.warn("Property spark.dku.pathInImage.python is defined, didn't override");
                }
            }

            // Pod names come from the job name with non-alphanumerics removed, cut to 30
            // characters and suffixed; for instance "My job #1" becomes "Myjob1", then "Myjob1-"
            // plus a generated suffix, lowercased when applied.
            String friendlyPodNameBase = StringUtils.defaultIfBlank(job.name, "DSS job");
            friendlyPodNameBase = friendlyPodNameBase.replaceAll("[^a-zA-Z0-9]", "");
            // The 30-character cut applies before the suffix is appended, keeping the final prefix
            // short enough for Kubernetes pod naming.
            if (friendlyPodNameBase.length() > 30) friendlyPodNameBase = friendlyPodNameBase.substring(0, 30);
            friendlyPodNameBase = friendlyPodNameBase + "-" + SecretKeyGenerator.generate(8);
            // User-provided prefixes and driver pod names win; each generated value is added only
            // when the key is absent.
            if (!job.hasConfKey("spark.kubernetes.executor.podNamePrefix")) {
                job.conf.add(new SimpleKeyValue("spark.kubernetes.executor.podNamePrefix", friendlyPodNameBase.toLowerCase()));
            }
            // Only cluster mode has a driver pod, so only then is its name derived from the same
            // base as the executor prefix.
            if (isCluster && !job.hasConfKey("spark.kubernetes.driver.pod.name")) {
                job.conf.add(new SimpleKeyValue("spark.kubernetes.driver.pod.name", friendlyPodNameBase.toLowerCase()));
            }
            // The executor template comes from the settings or is generated; in cluster mode the
            // driver template is always the generated default because settings are passed as null.
            applySparkPodTemplate(job, usedExecutionConfig.kubernetesSettings, runDir, false);
            if (isCluster) {
                // Force the new minimal template
                applySparkPodTemplate(job, null, runDir, true);
            }

            // The pod loops at the end select on daltetra.com/dku-execution-id=<executionId>, so
            // this id is what ties them to these pods.
            String executionId = null;
            // executionId stays null when there is no compute resource usage tracker, which
            // disables both labelling and the background kubectl loops at the end.
            logger.info("Setting up resource usage reporting, cru=" + cru);
            if (cru != null) {
                if (cru.context.type == ComputeResourceUsageContext.ComputeResourceUsageContextType.JOB_ACTIVITY) {
                    JobActivity.ActivityRunSummary ars = JobContext.getCurrentActivitySummary();
                    // Job activities get an id based on the activity type plus a generated suffix,
                    // normalized by KubernetesExecUtils so it fits as a label value.
                    executionId = KubernetesExecUtils.getNormalizedExecutionId(ars.activityType + "-" + SecretKeyGenerator.generateSmall());
                } else if (cru.context.type == ComputeResourceUsageContext.ComputeResourceUsageContextType.POOLED_SPARKSQL_CONNECTION) {
                    executionId = "sparksql-pooled-" + SecretKeyGenerator.generateSmall();
                } else if (cru.context.type == ComputeResourceUsageContext.ComputeResourceUsageContextType.JUPYTER_NOTEBOOK_EXPORT) {
                    executionId = "notebook-export-" + SecretKeyGenerator.generateSmall();
                } else {
                    // Unknown usage context types still get a random id, so labelling and resource
                    // tracking continue; only the readable prefix is missing.
                    logger.warn("Do not know how to setup labels for Spark with usage context: " + cru.context.type);
                    executionId = SecretKeyGenerator.generateSmall();
                }
                // Registers this Spark run with the usage tracker, linking the cluster id, the
                // execution id and the configuration name.
                cru.setupSparkK8SJob(k8sClusterIdInformationalOnly, executionId, usedExecutionConfig.name);

                // A throwaway inline config, carrying only the KUBERNETES type and the execution
                // id as its name, is built so the shared label and annotation logic can be reused
                // for Spark pods.
                ContainerExecRuntimeConfig inlineConfig = new ContainerExecRuntimeConfig("");
                inlineConfig.type = ContainerExecRuntimeConfig.Container.KUBERNETES;
                inlineConfig.name =  executionId;
                KubernetesExecUtils.LabelsAndAnnotations laa = KubernetesExecUtils.getIdentifiersBasedOnCRUContext(authCtx, executionId, inlineConfig, projectKey);

                logger.info("Setting labels and annotations: " + JSON.log(laa));

                // Every label goes onto both driver and executor pods and replaces any earlier
                // value, which keeps the execution-id selector used by the background loops
                // accurate.
                for (Map.Entry<String, String> label : laa.getLabels().entrySet()) {
                    job.addOrReplaceConfValue(new SimpleKeyValue("spark.kubernetes.driver.label." + label.getKey(), label.getValue()));
                    job.addOrReplaceConfValue(new SimpleKeyValue("spark.kubernetes.executor.label." + label.getKey(), label.getValue()));
                }
                for (Map.Entry<String, String> annotation : laa.annotations.entrySet()) {
                    job.addOrReplaceConfValue(new SimpleKeyValue("spark.kubernetes.driver.annotation." + annotation.getKey(), annotation.getValue()));
                    job.addOrReplaceConfValue(new SimpleKeyValue("spark.kubernetes.executor.annotation." + annotation.getKey(), annotation.getValue()));
                }

            }
            // Default annotations are added only where no value exists yet, so the tracker
            // annotations above and any user annotations take precedence.
            for (Map.Entry<String, String> annotation: KubernetesExecUtils.getDefaultBarePodAnnotations().entrySet()) {
                String driverAnnotationKey = "spark.kubernetes.driver.annotation." + annotation.getKey();
                String executorAnnotationKey = "spark.kubernetes.executor.annotation." + annotation.getKey();
                if (!job.hasConfKey(driverAnnotationKey)) {
                    job.conf.add(new SimpleKeyValue(driverAnnotationKey, annotation.getValue()));
                }
                if (!job.hasConfKey(executorAnnotationKey)) {
                    job.conf.add(new SimpleKeyValue(executorAnnotationKey, annotation.getValue()));
                }
            }

            logger.info("Dumping namespace pods state before starting Spark job");
            try {
                // The namespace's pod list is dumped to the log as a diagnostic before submission;
                // failures here only warn and never stop the job.
                String ret = KubectlHelper.executeKubectlToRawString(ks, "get", "pods", "--namespace", managedNamespace);
                logger.info("\n" + ret);
            } catch (Exception e) {
                logger.warn("Listing pods of namespace failed, the Spark job is likely to hit issues", e);
            }

            // Just a note on naming here
            // k8s context is the context used in kubectl client (~/.kube/config). It's the thing to be changed by `kubectl use-context foobar`
            // k8s security context, often wrongly called user (from kubeconfig), is the credentials of the client_{identity,key}_data

            if (StringUtils.isNotBlank(ks.kubeConfigPath)) {
                // TODO: Does it work for impersonated job?
                stash.env.put("KUBECONFIG", ks.kubeConfigPath);
            }

            // A non-k8s master set by the user is about to be overwritten by setK8sSparkMaster or
            // by the proxy branch, so it is flagged in the log.
            String currentSparkMaster = job.getProperty("spark.master");
            if (StringUtils.isNotBlank(currentSparkMaster) && !currentSparkMaster.startsWith("k8s:")) {
                logger.warn("Managed Spark-over-Kubernetes configuration will override existing value of spark.master : " + currentSparkMaster);
            }

            // A configured kubectl context pins the API server lookup to that context; otherwise
            // setK8sSparkMaster reads the kubeconfig's current context.
            if (StringUtils.isNotBlank(ks.kubeCtlContext)) {
                // The context is locked to X
                String k8sContext = ks.kubeCtlContext;
                setK8sSparkMaster(job, ks, k8sContext);
            } else {
                // The K8s context is the current one
                setK8sSparkMaster(job, ks, null);
            }

            // Chooses how Spark authenticates against the API server; the first two modes disable
            // Spark's kubeconfig lookup because they hand Spark an explicit token, while any other
            // mode lets Spark use the kubeconfig.
            switch (ks.authenticationMode) {
                case PROXY_WITH_DSS_ACCOUNT:
                    KubernetesProxyContext kpc = new KubernetesProxyContext();
                    bc = kpc;

                    // The proxy requires this token from every client, and the same file is later
                    // given to Spark as its OAuth token file, so only this submission can use the
                    // proxy.
                    String proxyToken = SecretKeyGenerator.generate(32);
                    // The free port is found before the proxy starts, so another process could in
                    // principle take it in between; the proxy process output would then show the
                    // bind failure.
                    int port = DKUNetUtils.findUnusedPort();
                    File proxyTokenFile = new File(runDir, "shared-auth-token.txt");
                    DKUFileUtils.writeFileUTF8(proxyTokenFile, proxyToken);
                    logger.info("Running kubectl proxy");
                    ProcessBuilder pb = new ProcessBuilder();
                    pb.directory(runDir);
                    List<String> cmd = Lists.newArrayList("kubectl", "proxy");
                    if (StringUtils.isNotBlank(ks.kubeCtlContext)) {
                        cmd.add("--context");
                        cmd.add(ks.kubeCtlContext);
                    }
                    cmd.add("--port"); cmd.add("" + port);
                    // Maximum kubectl verbosity; everything is routed to the log through the
                    // output consumer started below.
                    cmd.add("-v"); cmd.add("9");
                    cmd.add("--bearer-token-file"); cmd.add(proxyTokenFile.getAbsolutePath());
                    pb.command(cmd);
                    if (StringUtils.isNotBlank(ks.kubeConfigPath)) {
                        // TODO: Does it work for impersonated job?
                        pb.environment().put("KUBECONFIG", ks.kubeConfigPath);
                    }
                    // The process and consumer are stored in the context, so its close can kill
                    // the proxy and finish draining its output.
                    kpc.process = new RegularProcess(pb, runDir);
                    kpc.process.start();
                    kpc.eoc = new DKUtils.ExecOutputConsumer().withErrorConsumer(new DKUtils.LoggingLineSubscription(Level.INFO))
                            .withOutputConsumer(new DKUtils.LoggingLineSubscription(Level.INFO));
                    kpc.eoc.start(kpc.process.getInputStream(), kpc.process.getErrorStream(), null);

                    // spark.master now points at the local proxy over plain HTTP, replacing
                    // whatever setK8sSparkMaster set, and the proxy forwards to the cluster using
                    // its own kubeconfig credentials.
                    job.addOrReplaceConfValue(new SimpleKeyValue("spark.master", "k8s://http://localhost:" + port));
                    job.addOrReplaceConfValue(new SimpleKeyValue("spark.kubernetes.authenticate.oauthTokenFile", proxyTokenFile.getAbsolutePath()));

                    // TODO: Does it work for impersonated job?
                    stash.env.put("KUBERNETES_AUTH_TRYKUBECONFIG", "false");

                    break;

                case DYNAMIC_SERVICE_ACCOUNT:
                    KubernetesServiceAccountContext ksac = new KubernetesServiceAccountContext();
                    bc = ksac;
                    // The per-run service account and its roles are scoped to the managed
                    // namespace only.
                    ksac.namespace = managedNamespace; // even for cluster mode, we use the same namespace for the submission
                    ksac.ks = ks;

                    // Driver and executor pods are not under the user's control, so the permissions granted
                    // to this service account are kept to the namespace and resources it needs

                    String prefix = authCtx.getIdentifier().replaceAll("[^A-Za-z0-9]", "-").toLowerCase(Locale.ENGLISH) + "-" + SecretKeyGenerator.generate(8).toLowerCase(Locale.ENGLISH);
                    // PVC permissions default to on; setting dku.spark.serviceAccount.addPVC to
                    // false drops the PVC role and rolebinding from creation and cleanup.
                    boolean addPVC = DKUApp.getParams().getBoolParam("dku.spark.serviceAccount.addPVC", true);
                    // Names share a prefix built from the auth identifier with non-alphanumerics
                    // turned into dashes, lowercased, plus a generated suffix; for instance an
                    // identifier "a.b" gives names such as dss-svc-account-a-b- followed by the
                    // suffix.
                    ksac.svcAccountName = "dss-svc-account-" + prefix;
                    ksac.podsRoleName = "dss-role-pods-" + prefix;
                    ksac.svcsRoleName = "dss-role-svcs-" + prefix;
                    ksac.cfgsRoleName = "dss-role-cfgs-" + prefix;
                    if(addPVC) {
                        ksac.pvcsRoleName = "dss-role-pvcs-" + prefix;
                    }
                    ksac.podsRbName = "dss-rolebinding-pods-" + prefix;
                    ksac.svcsRbName = "dss-rolebinding-svcs-" + prefix;
                    ksac.cfgsRbName = "dss-rolebinding-cfgs-" + prefix;
                    if(addPVC) {
                        ksac.pvcsRbName = "dss-rolebinding-pvcs-" + prefix;
                    }

                    // when images are built with openshift, the service account needs a rolebinding to the image puller
                    if (KubernetesExecUtils.requireOpenshiftImagePullerServiceAccount(buildConfig, null, managedNamespace)) {
                        // Needed only when images come from an OpenShift build; the rolebinding is
                        // created in the build namespace and grants the image-puller cluster role
                        // to the new service account.
                        ksac.imgRbName = "dss-rolebinding-img-" + prefix;
                        ksac.imgRbNamespace = buildConfig.openshiftBuilderConfig.namespace;
                        // TODO: Does it work for impersonated job?
                        ksac.buildKs = ContainerExecUtils.getInlineKubernetesConfigFromOpenshiftBuilderConfig(buildConfig.openshiftBuilderConfig);
                        // The build-side manifest is created through buildKs, a separate
                        // connection derived from the OpenShift builder config, and it names its
                        // target namespace itself.
                        File buildRbacManifestFile = new File(runDir, "k8s-service-account-rbac-build-ns.yaml");
                        DKUFileUtils.writeFileUTF8(buildRbacManifestFile,
                            buildServiceAccountBuildRbacManifest(
                                managedNamespace,
                                ksac.svcAccountName,
                                ksac.imgRbNamespace,
                                ksac.imgRbName));
                        // this is executed against the build namespace, which is specified in the manifest
                        KubectlHelper.executeKubectlToVoid(ksac.buildKs,
                            "create", "-f", buildRbacManifestFile.getAbsolutePath());
                    }

                    // One multi-document manifest creates the service account, its roles and
                    // rolebindings in a single kubectl create call.
                    File runtimeRbacManifestFile = new File(runDir, "k8s-service-account-rbac.yaml");
                    DKUFileUtils.writeFileUTF8(runtimeRbacManifestFile,
                        buildServiceAccountRuntimeRbacManifest(
                            managedNamespace,
                            ksac.svcAccountName,
                            ksac.podsRoleName,
                            ksac.svcsRoleName,
                            ksac.cfgsRoleName,
                            ksac.pvcsRoleName,
                            ksac.podsRbName,
                            ksac.svcsRbName,
                            ksac.cfgsRbName,
                            ksac.pvcsRbName,
                            addPVC));

                    // From here on, any exception closes the context, deleting what was already
                    // created, and is rethrown so the submission fails.
                    try {
                    KubectlHelper.executeKubectlToVoid(ks, "create", "-f", runtimeRbacManifestFile.getAbsolutePath());

                    // Reads the name of the first secret attached to the service account; clusters
                    // that no longer create token secrets automatically return a blank value.
                    String secretName = KubectlHelper.executeKubectlToRawString(ks,
                        "get", "serviceaccount", "--namespace=" + managedNamespace,
                        ksac.svcAccountName, "-o", "jsonpath={.secrets[0].name}");

                    JsonObject secretData;

                    // When no secret is attached, a token secret named after the account is
                    // created and then polled, since its data may not be filled in immediately
                    // after creation.
                    if(StringUtils.isBlank(secretName)) {
                        secretName = String.format("%s-dku-token", ksac.svcAccountName);
                        String secretSpec = KubernetesExecUtils.getServiceAccountTokenConf(ksac.svcAccountName, secretName);
                        File secretFile = new File(runDir, "k8s-service-account-secret.yaml");
                        DKUFileUtils.writeFileUTF8(secretFile, secretSpec);

                        logger.info("Creating service account token");
                        KubectlHelper.executeKubectlToVoid(ks, "create", "-f", secretFile.getAbsolutePath(), "--namespace=" + managedNamespace);

                        secretData = getSecretDataWithRetry(ks, managedNamespace, secretName);
                    } else {
                        secretData = getSecretDataWithRetry(ks, managedNamespace, secretName);
                    }
                    // A secret still lacking a data object after polling, or missing entirely,
                    // aborts the setup through the catch block below.
                    if(secretData== null || !secretData.has("data")) {
                        throw new IllegalArgumentException("no data in secret:  " + JSON.log(secretData));
                    }

                    JsonObject secretDataData = secretData.get("data").getAsJsonObject();
                    // The attached secret may hold no token, so the namespace is searched for a
                    // service-account-token secret whose annotation names this service account.
                    if (!secretDataData.has("token")) {
                        // the secret has no token: look for the actual service account token,
                        // a secret of type kubernetes.io/service-account-token in the namespace

                        String openshiftSecretName = null;
                        try {
                            // get all the service account tokens in the namespace
                            JsonObject secrets = KubectlHelper.executeKubectlToJSON(
                                ks,
                                "get", "secret", "--namespace=" + managedNamespace, "-o", "json",
                                "--field-selector", "type=kubernetes.io/service-account-token");
                            // Secrets without annotations or without the service-account name
                            // annotation are skipped; the first one matching svcAccountName wins
                            // and the scan stops.
                            if (secrets.has("items")) {
                                JsonArray secretList = secrets.getAsJsonArray("items");
                                // find the secret that has kubernetes.io/service-account.name annotation
                                // which is the service account we are making
                                for (JsonElement secret: secretList) {
                                    JsonObject metadata = secret.getAsJsonObject().getAsJsonObject("metadata");
                                    if (!metadata.has("annotations")) {
                                        continue;
                                    }
                                    JsonObject annotations = metadata.getAsJsonObject("annotations");
                                    if (!annotations.has("kubernetes.io/service-account.name")) {
                                        continue;
                                    }
                                    String saName = annotations.getAsJsonPrimitive(
                                            "kubernetes.io/service-account.name").getAsString();
                                    if (ksac.svcAccountName.equals(saName)){
                                        openshiftSecretName = metadata.getAsJsonPrimitive("name").getAsString();
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // A failed search only warns; the code then falls through to
                            // requesting a token directly.
                            logger.warn("Unable to find service account token among secrets", e);
                        }
                        if (StringUtils.isNotBlank(openshiftSecretName)) {
                            logger.info("Found service account token secret: " + openshiftSecretName);
                            JsonObject openshiftSecretData = getSecretDataWithRetry(ks, managedNamespace, openshiftSecretName);
                            // If the found secret has no data, the earlier secret's data is kept,
                            // which may still lack a token.
                            if(openshiftSecretData != null && openshiftSecretData.has("data")) {
                                secretDataData = openshiftSecretData.get("data").getAsJsonObject();
                            } else {
                                logger.warn("Unable to get data from secret, keeping original secret");
                            }
                        } else {
                            // As a last resort, a token valid for 100 hours is requested for the
                            // service account with kubectl create token.
                            logger.warn("Did not find openshift service account token secret");
                            // request a token for the service account directly
                            DKUtils.ExecutionResults createTokenRes = KubectlHelper.executeKubectlToExecResults(
                                ks, false,
                                "create", "token",
                                "--namespace=" + managedNamespace,
                                ksac.svcAccountName,
                                "--duration=100h");
                            if (createTokenRes.rv == 0) {
                                // kubectl use stderr to print the token while oc uses stdout
                                String token = StringUtils.defaultIfBlank(
                                    createTokenRes.out, createTokenRes.err);
                                // The token is base64-encoded so it sits in secretDataData exactly
                                // like secret data, letting the shared decode step below handle
                                // every source the same way.
                                secretDataData = new JsonObject();
                                secretDataData.addProperty("token",
                                    Base64.encodeBase64String(token.getBytes(StandardCharsets.UTF_8)));
                            } else {
                                // On failure secretDataData still has no token, so the
                                // get("token") call below fails and the catch block cleans up.
                                logger.warn("Unable to create token directly: " + createTokenRes.err);
                            }
                        }
                    }
                    // Token and CA files are written to the run directory in decoded form, since
                    // Spark reads these paths as plain files.
                    File tokenFile = new File(runDir, "k8s-service-account-token.txt");
                    File caCRTFile = new File(runDir, "k8s-service-account-ca.pem");

                    // in cluster mode the submission client is not one of ours
                    // however our service account is still used by the spark driver to control executors
                    String tokenKey, caCertFileKey;
                    // In cluster mode the token authenticates the submission client, and the
                    // driver pod is told to run as the new service account, so it can create
                    // executor pods with that account's rights.
                    if (isCluster) {
                        DKUFileUtils.writeFileUTF8(tokenFile, new String(Base64.decodeBase64(
                            secretDataData.get("token").getAsString()), StandardCharsets.UTF_8));
                        job.addOrReplaceConfValue(new SimpleKeyValue(
                            "spark.kubernetes.authenticate.driver.serviceAccountName",
                            ksac.svcAccountName));
                        tokenKey = "spark.kubernetes.authenticate.submission.oauthTokenFile";
                    } else {
                        DKUFileUtils.writeFileUTF8(tokenFile, new String(Base64.decodeBase64(
                            secretDataData.get("token").getAsString()), StandardCharsets.UTF_8));
                        tokenKey = "spark.kubernetes.authenticate.oauthTokenFile";
                    }
                    // Either key replaces any previous value, so a user-set token file is
                    // overridden in this mode.
                    job.addOrReplaceConfValue(new SimpleKeyValue(tokenKey, tokenFile.getAbsolutePath()));
                    // The CA certificate is optional; without it no CA key is set and Spark falls
                    // back to its default trust settings.
                    if (secretDataData.has("ca.crt")) {
                        DKUFileUtils.writeFileUTF8(caCRTFile, new String(Base64.decodeBase64(
                            secretDataData.get("ca.crt").getAsString()), StandardCharsets.UTF_8));
                        if (isCluster) {
                            caCertFileKey = "spark.kubernetes.authenticate.submission.caCertFile";
                        } else {
                            caCertFileKey = "spark.kubernetes.authenticate.caCertFile";
                        }
                        job.addOrReplaceConfValue(new SimpleKeyValue(caCertFileKey, caCRTFile.getAbsolutePath()));
                    }
                    } catch (Exception e) {
                        // Deletes the objects created so far before rethrowing; the kubectl loops
                        // list is still empty here, so only RBAC cleanup runs.
                        ksac.close();
                        throw e;
                    }
                    stash.env.put("KUBERNETES_AUTH_TRYKUBECONFIG", "false");
                    break;
                default:
                    stash.env.put("KUBERNETES_AUTH_TRYKUBECONFIG", "true");
                    break; // Default
            }


            // Modes that created no resources still need a context, so the background loops below
            // have somewhere to be registered and stopped.
            if (bc == null) {
                BaseOnlyContext boc = new BaseOnlyContext();
                bc = boc;
            }

            logger.info("Using context:" + bc);


            // Background gathering runs only for job activities with an execution id, because its
            // selector is the execution-id label and its output files belong to the current job.
            if (executionId != null && cru != null && cru.context.type == ComputeResourceUsageContext.ComputeResourceUsageContextType.JOB_ACTIVITY) {
                logger.info("In a job activity, gathering pods descriptions and logs in background");
                // Gathering is controlled by the project's properties, each defaulting to enabled.
                Params p = ProjectsUtils.getMandatoryUnsafe_AutoTXN(cru.context.projectKey).getDkuPropertiesAsParams(true);

                // Periodically writes kubectl describe pods for this run's pods into a job file,
                // every 60000 ms by default, and lists that file among the activity outputs.
                if (p.getBoolParam("dku.spark.k8s.gatherPodsDescribesDuringJobs.enabled", true)) {
                    long intervalMS = p.getLongParam("dku.spark.k8s.gatherPodsDescribesDuringJobs.intervalMS", 60000L);
                    File outputFile = FlowJobUtils.getJobTouchedFile("spark-k8s-recipe", "pods-describe.log");
                    JobContext.getCurrentActivityObj().getStatus().addStatutOutput("Pods describes", outputFile, "text/plain");

                    KubectlHelper.KubectlLoopCommandRunner loopDescriber = new KubectlHelper.KubectlLoopCommandRunner("pods description", ks, outputFile, new KubernetesExecUtils.PodEventsSniffer(), intervalMS, 0,
                            "describe", "pods", "--namespace=" + managedNamespace,  "-l", "daltetra.com/dku-execution-id=" + executionId);
                    loopDescriber.start();
                    bc.kubectlLoopCallers.add(loopDescriber);
                }


                // Same mechanism with kubectl top pods, also every 60000 ms by default, written to
                // a separate job file.
                if (p.getBoolParam("dku.spark.k8s.gatherPodsTopsDuringJobs.enabled", true)) {
                    long intervalMS = p.getLongParam("dku.spark.k8s.gatherPodsTopsDuringJobs.intervalMS", 60000L);
                    File outputFile = FlowJobUtils.getJobTouchedFile("spark-k8s-recipe", "pods-top.log");
                    JobContext.getCurrentActivityObj().getStatus().addStatutOutput("Pods tops", outputFile, "text/plain");

                    KubectlHelper.KubectlLoopCommandRunner loopDescriber = new KubectlHelper.KubectlLoopCommandRunner("pods top", ks, outputFile, new KubernetesExecUtils.PodEventsSniffer(), intervalMS, 1,
                            "top", "pods", "--namespace=" + managedNamespace,  "-l", "daltetra.com/dku-execution-id=" + executionId);
                    loopDescriber.start();
                    bc.kubectlLoopCallers.add(loopDescriber);
                }

                // Streams logs of this run's pods every 20000 ms by default; each line goes
                // through SparkK8SExecutorLogParsingHandler, which raises a warning when an
                // executor was killed.
                if (p.getBoolParam("dku.spark.k8s.gatherPodsLogsDuringJobs.enabled", true)) {
                    long intervalMS = p.getLongParam("dku.spark.k8s.gatherPodsLogsDuringJobs.intervalMS", 20000L);
                    File executorsOutputFile = FlowJobUtils.getJobTouchedFile("spark-k8s-recipe", "executors-logs.log");
                    JobContext.getCurrentActivityObj().getStatus().addStatutOutput("Executors logs", executorsOutputFile, "text/plain");

                    KubectlHelper.KubectlLoopLogger loopLogger = new KubectlHelper.KubectlLoopLogger(ks, executorsOutputFile, managedNamespace, "daltetra.com/dku-execution-id=" + executionId, new SparkK8SExecutorLogParsingHandler(), intervalMS);
                    loopLogger.start();
                    bc.kubectlLoopCallers.add(loopLogger);
                }
            }


            // The caller owns this context and must close it after the run, or loops keep running
            // and RBAC objects remain.
            return bc;
        }
        return null;
    }

    /**
     * Polls the secret once per second until it exists with a data object or the timeout passes
     * (10000 ms by default), so about ten polls at most. It returns the last result, which may be
     * null or lack data; callers check both.
     */
    private static JsonObject getSecretDataWithRetry(SparkExecRuntimeConfig.SparkKubernetesSettings ks, String managedNamespace,
        String secretName) throws IOException, InterruptedException {
        JsonObject secretData = null;
        long secretDataFetchStart = System.currentTimeMillis();
        // catch the case where we are doing it too early and the secret doesn't exist yet
        long secretDataFetchEnd = secretDataFetchStart +ApplicationConfigurator.getParams().getLongParam(
                "dku.containerexec.kubernetes.secretData.fetchWaitTimeoutMS", 10000);
        // A timeout of zero or less skips the loop entirely, returning null.
        while(System.currentTimeMillis() < secretDataFetchEnd) {
            // the secret may not yet include the data object right after creation
            secretData = KubectlHelper.executeKubectlToJSON(ks, "get", "secret",
                "--namespace=" + managedNamespace,
                secretName, "--ignore-not-found");
            if(secretData!=null && secretData.has("data")) {
                break;
            }
            Thread.sleep(1000);
        }
        return secretData;
    }

    /**
     * Receives each executor log line from the loop logger; the activity status is captured at
     * construction, so it must be built while a job activity is current.
     */
    class SparkK8SExecutorLogParsingHandler implements DKUtils.LineSubscription {
        private final SerializedJobActivityStatus status = JobContext.getCurrentActivityObj().getStatus();

        public void close() throws IOException {
        }

        @Override
        public void handle(String line, boolean replace) throws IOException {
            logger.info("Executor: " + line);
            // A line mentioning both entrypoint.sh and Killed is treated as a killed executor; it
            // is logged with the warning code and title and added to the job status with the raw
            // line.
            if (line.contains("entrypoint.sh") && line.contains("Killed")) {
                logger.warn(SparkCodes.WARN_SPARK_K8S_KILLED_EXECUTORS.getCode() + " : " + SparkCodes.WARN_SPARK_K8S_KILLED_EXECUTORS.getCodeTitle());
                // Status messages are guarded by the status object's own lock while this handler
                // appends to them.
                synchronized (status) {
                    status.messages.withWarningV(SparkCodes.WARN_SPARK_K8S_KILLED_EXECUTORS, line);
                }
            }
        }
    }

    /**
     * Only jar and main files go through the parent's upload path; other file kinds are handled by
     * the initial fetch request in setupRunUsingCluster.
     */
    @Override
    protected boolean doUploadForDistribution(String type) {
        // Only the jars and the main need to be uploaded
        return "jars".equals(type) || "main".equals(type);
    }

    @Override
    protected boolean shouldCallContextStopNonetheless() {
        return true;
    }

    /**
     * Cluster-mode setup: runs the parent setup, moves job files into a fetch request stored as a
     * Kubernetes secret mounted in the driver pod, labels pods with the job id, and returns a
     * context that delegates to the parent but adds cleanup and a driver exit-code check. Without
     * managed Kubernetes it throws.
     */
    @Override
    public SparkJobHelper.SparkJobContext setupRunUsingCluster(SparkJobHelper.RunMode runMode,
                                                               SparkJobBuilder jobBuilder,
                                                               final File processRunDir,
                                                               SparkSubmitJob job,
                                                               EnvironmentStash stash,
                                                               SparkJobExecEnv jobExecEnv,
                                                               CodeEnvModel.UsedCodeEnvRef codeEnvRef)
            throws InstantiationException, IllegalAccessException, IOException, DKUSecurityException, CodedException, JSchException, InterruptedException {
        if (usedExecutionConfig != null && usedExecutionConfig.kubernetesSettings.managedKubernetes) {
            // The parent context supplies the job id and the environment handed to the remote run;
            // the fetch request copies its server and ticket entries from there.
            final SparkJobHelper.SparkJobContext context = super.setupRunUsingCluster(runMode, jobBuilder, processRunDir, job, stash, jobExecEnv, codeEnvRef);
            RemoteRunEnvDef envResource = context.getRemoteRunEnvDef();
            String jobId = context.getJobId();

            // The job files cannot be reached from within the pods, so instead of distributing them the usual way,
            // an initial fetch request is passed to the driver pod as a k8s secret, and the files are fetched from DSS

            SparkJobFilesInitialFetchRequest fetchRequest = new SparkJobFilesInitialFetchRequest();

            fetchRequest.serverHost = envResource.env.get("DKU_SERVER_HOST");
            fetchRequest.serverPort = envResource.env.get("DKU_SERVER_PORT");
            fetchRequest.serverKind = envResource.env.get("DKU_SERVER_KIND");
            fetchRequest.serverProtocol = envResource.env.get("DKU_SERVER_PROTOCOL");
            // The server certificate is included only when encrypted RPC is on, otherwise the
            // field stays unset.
            if (EncryptedRPC.enabled()) {
                fetchRequest.serverCert = envResource.env.get("DKU_SERVER_CERT");
            }
            fetchRequest.apiTicket = envResource.env.get("DKU_API_TICKET");
            fetchRequest.executionId = jobId;

            // copy the job files locally and list them in the fetch request

            File initialFilesStorage = new File(processRunDir, "initial-fetch");

            // Each file is copied flat into initial-fetch and listed by bare name: driver secrets
            // are only fetched, global files are also distributed, Python files are also put on
            // the Python path.
            for (String path : job.secretDriverFiles) {
                File file = new File(path);
                FileUtils.copyFileToDirectory(file, initialFilesStorage);
                fetchRequest.pathsToFetch.add(file.getName());
            }

            for (String path : job.nonSecretGlobalFiles) {
                File file = new File(path);
                FileUtils.copyFileToDirectory(file, initialFilesStorage);
                fetchRequest.pathsToFetch.add(file.getName());
                fetchRequest.pathsToDistribute.add(file.getName());
            }

            for (String path : job.pyFiles) {
                File file = new File(path);
                FileUtils.copyFileToDirectory(file, initialFilesStorage);
                fetchRequest.pathsToFetch.add(file.getName());
                fetchRequest.pathsToPyDistribute.add(file.getName());
            }

            // put the fetch request in a local file on the submit side
            logger.info("Store initial fetch request in local file for k8s secret via spark-sub");
            File fetchRequestJson = new File(processRunDir, "initial-fetch-request.json");
            // The request is stored as JSON on the submit side; the secret created below is built
            // from this file.
            FileUtils.write(fetchRequestJson, JSON.json(fetchRequest));

            // make it a k8s secret, kubectl will base64 encode it and we don't need to do anything special with it
            logger.info("Make a k8s secret of the initial fetch request");
            // Relies on createAdditionalContextElement having put spark.kubernetes.namespace in
            // the conf; without it the value is null and the kubectl calls fail.
            String managedNamespace = getManagedNamespaceFromJob(job);
            // A lowercased generated suffix keeps concurrent submissions from colliding and
            // satisfies lowercase naming rules for secret names.
            String secretName = ("initial-fetch-request-" + SecretKeyGenerator.generate(8)).toLowerCase();
            // Built with --from-file, so the secret's single key is the file name
            // initial-fetch-request.json and kubectl does the base64 encoding.
            KubectlHelper.executeKubectlToVoid(usedExecutionConfig.kubernetesSettings,
                "create",  "secret", "generic", secretName,
                "--namespace", managedNamespace,
                "--from-file=" + fetchRequestJson.getAbsolutePath());

            // configure spark to mount the new secret in the driver pod
            job.conf.add(new SimpleKeyValue("spark.kubernetes.driver.secrets." + secretName, "/etc/initial-fetch-request"));

            // the files are now fetched through the fetch request
            job.secretDriverFiles.clear();
            // The three lists are cleared so the parent's distribution logic no longer ships these
            // files; the driver gets them through the mounted request.
            job.nonSecretGlobalFiles.clear();
            job.pyFiles.clear();

            // label the pods with the job id to monitor them
            job.conf.add(new SimpleKeyValue("spark.kubernetes.driver.label.daltetra.com/dku-job-id", jobId));
            // This job-id label is the selector used by the error listener, doubleCheckRunStarted
            // and the final pod cleanup in close.
            job.conf.add(new SimpleKeyValue("spark.kubernetes.executor.label.daltetra.com/dku-job-id", jobId));
            // When the remote run uploads error.json, logs of the first executor pod found with
            // this job id are written to the run directory and the log; failures only warn.
            RemoteRunsRegistry.get(jobId).uploadListener = new RemoteRunsRegistry.RemoteFileUploadListener() {
                @Override
                public void notifyUpload(String path) {
                    if ("error.json".equals(path)) {
                        try {
                            // error was uploaded, lets try to get executor logs for the job
                            SparkExecRuntimeConfig.SparkKubernetesSettings ks = usedExecutionConfig.kubernetesSettings;
                            JsonObject podList = KubectlHelper.executeKubectlToJSON(ks, "get", "pods", "--namespace", managedNamespace, "-l", "spark-role=executor,daltetra.com/dku-job-id=" + jobId);
                            // Only the first listed executor is inspected, and nothing happens
                            // when the list is empty.
                            if (podList.has("items") && podList.getAsJsonArray("items").size() >= 1) {
                                JsonObject podObject = podList.getAsJsonArray("items").get(0).getAsJsonObject();
                                if (podObject.has("metadata") && podObject.getAsJsonObject("metadata").has("name")) {
                                    String executorPodName = podObject.getAsJsonObject("metadata").get("name").getAsString();
                                    logger.info("Executor ran in pod " + executorPodName + ", checking its state");
                                    logger.info("--------------------------");
                                    KubectlHelper.logKubectl(ks, false, new File(processRunDir, executorPodName + ".pod.log"), "logs", "--namespace", managedNamespace, executorPodName);
                                    logger.info("--------------------------");
                                }
                            }

                        } catch (Exception e) {
                            logger.warn("Error while retrieving executor logs", e);
                        }
                    }
                }
            };

            // Create a new context that wraps the old one and handles log retrieval and error cleanup
            return new SparkJobHelper.SparkJobContext() {
                // Cleanup order: delete the fetch-request secret, close the parent context, then
                // delete any pods left with this job id; each kubectl step only warns on failure
                // so the next one still runs.
                @Override
                public void close() throws Exception {
                    try {
                        // the secret holds the fetch request, so it must be removed
                        KubectlHelper.executeKubectlToVoid(usedExecutionConfig.kubernetesSettings,
                            "delete", "secret", secretName, "--namespace", managedNamespace);
                    } catch (IOException e) {
                        logger.warn("Failure while cleaning up Kubernetes authentication stuff", e);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        logger.warn("Failure while cleaning up Kubernetes authentication stuff", e);
                    }
                    // Exceptions from the parent close propagate and skip the pod deletion that
                    // follows.
                    context.close();

                    try {
                        // all pods should have finished by now but just in case
                        // let's delete them
                        KubectlHelper.executeKubectlToVoid(usedExecutionConfig.kubernetesSettings,
                            "delete", "pods", "--namespace", managedNamespace, "-l", "daltetra.com/dku-job-id=" + jobId);
                    } catch (IOException e) {
                        logger.warn("Failure while cleaning up Kubernetes authentication stuff", e);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        logger.warn("Failure while cleaning up Kubernetes authentication stuff", e);
                    }
                }

                @Override
                public String runAsHadoopUser() throws IOException {
                    return context.runAsHadoopUser();
                }

                @Override
                public boolean impersonatesRemotely() {
                    return context.impersonatesRemotely();
                }

                @Override
                public RemoteRunEnvDef getRemoteRunEnvDef() {
                    return context.getRemoteRunEnvDef();
                }

                @Override
                public File getLocalRunDir() {
                    return context.getLocalRunDir();
                }

                @Override
                public String getJobId() {
                    // Returns the parent's job id captured at setup time, the same value used in
                    // pod labels.
                    return jobId;
                }

                @Override
                public AuthCtx getAuthCtx() {
                    return context.getAuthCtx();
                }

                @Override
                public boolean driverRunsRemotely() {
                    return context.driverRunsRemotely();
                }

                @Override
                public ComputeResourceUsage getComputeResourceUsage() {
                    // Returns the helper's compute resource usage tracker rather than asking the
                    // parent context.
                    return cru;
                }

                // Returns 0 for success or when nothing conclusive is found, else the driver's
                // exit code or 1. Trace: no driver pod or several gives 0; phase Failed gives 1; a
                // terminated container with exitCode 3 gives 3 and copies the driver logs;
                // exitCode 0 returns 0 at once; any exception gives 0.
                @Override
                public int doubleCheckRunStarted() throws Exception {
                    try {
                        // try to retrieve status of driver
                        SparkExecRuntimeConfig.SparkKubernetesSettings ks = usedExecutionConfig.kubernetesSettings;
                        JsonObject podList = KubectlHelper.executeKubectlToJSON(ks, "get", "pods",
                            "--namespace", managedNamespace,
                            "-l", "spark-role=driver,daltetra.com/dku-job-id=" + jobId);
                        // Zero or several driver pods is treated as no verdict, so a missing pod
                        // never turns the run into a failure here.
                        if (!podList.has("items") || podList.getAsJsonArray("items").size() != 1) return 0;
                        JsonObject podObject = podList.getAsJsonArray("items").get(0).getAsJsonObject();
                        if (!podObject.has("metadata") || !podObject.getAsJsonObject("metadata").has("name")) return 0;
                        String driverPodName = podObject.getAsJsonObject("metadata").get("name").getAsString();
                        logger.info("Driver ran in pod " + driverPodName + ", checking its state");
                        int rv = 1;
                        // see if we can figure out the exit status of the container, if we cannot just use 1
                        if (podObject.has("status")) {
                            JsonObject statusObject = podObject.getAsJsonObject("status");
                            // A Failed phase keeps rv at 1 and skips container statuses; only a
                            // first container terminated with exit code 0 counts as success.
                            if (statusObject.has("phase") && "failed".equalsIgnoreCase(statusObject.get("phase").getAsString())) {
                                logger.warn("Pod status says failed");
                            } else if (statusObject.has("containerStatuses") && statusObject.getAsJsonArray("containerStatuses").size() > 0) {
                                JsonObject containerStatusObject = statusObject.getAsJsonArray("containerStatuses").get(0).getAsJsonObject();
                                if (containerStatusObject.has("state") && containerStatusObject.getAsJsonObject("state").has("terminated")) {
                                    JsonObject finalStateObject = containerStatusObject.getAsJsonObject("state").getAsJsonObject("terminated");
                                    if (finalStateObject.has("exitCode")) {
                                        rv = finalStateObject.get("exitCode").getAsInt();
                                        if (rv == 0) {
                                            // SUCCESS ONLY IN THIS CASE
                                            return 0;
                                        }
                                    } else {
                                        logger.warn("Didn't find exit code of container, assuming something went wrong");
                                    }
                                } else {
                                    logger.warn("Didn't find final state of container, assuming something went wrong");
                                }
                            } else {
                                logger.warn("Didn't find container statuses, assuming something went wrong");
                            }
                        } else {
                            logger.warn("Didn't find pod status, assuming something went wrong");
                        }

                        // something went wrong, let's get logs :)
                        logger.info("--------------------------");
                        // Every non-success path with a known pod name reaches here, saving driver
                        // logs to a .pod.log file in the run directory before returning rv.
                        KubectlHelper.logKubectl(ks, false, new File(processRunDir, driverPodName + ".pod.log"), "logs", "--namespace", managedNamespace, driverPodName);
                        logger.info("--------------------------");
                        return rv;
                    } catch (Exception e) {
                        logger.warn("Error while retrieving driver logs", e);
                        return 0;
                    }
                }
            };
        }
        // Reached for non-managed settings; cluster mode needs the managed namespace and kubectl
        // access set up by this class.
        throw new IllegalAccessException("Spark-over-k8s in cluster mode is only available with managed k8s settings");
    }

    /**
     * Returns the value of the first spark.kubernetes.namespace entry in the conf, or null when
     * the key is absent.
     */
    private String getManagedNamespaceFromJob(SparkSubmitJob job) {
        for (SimpleKeyValue kv : job.conf) {
            if ("spark.kubernetes.namespace".equals(kv.key)) {
                return kv.value;
            }
        }
        return null;
    }

    /**
     * Sets spark.master to the server of the cluster of the given kubectl context (or of the current one),
     * leaving the kubectl default when it cannot be found
     */
    private void setK8sSparkMaster(SparkSubmitJob job,
                                   SparkExecRuntimeConfig.SparkKubernetesSettings ks,
                                   String k8sContext) throws IOException, InterruptedException {

        // the URL of the control plane is derived from context.cluster.server
        // raw values are output with --flatten

        JsonObject kubeConfigObj = KubectlHelper.executeKubectlToJSON(ks, "config", "view", "--flatten");

        // Stays null if no context matches, which leaves spark.master unchanged.
        String clusterName = null;

        if (StringUtils.isBlank(k8sContext)) {
            logger.info("Using current context");
            // Without an explicit context, the kubeconfig's current-context field decides which
            // cluster is used.
            k8sContext = kubeConfigObj.get("current-context").getAsString();
        }

        // Every context is scanned; if several share the name, the last match wins.
        for (JsonElement context : kubeConfigObj.get("contexts").getAsJsonArray()) {
            JsonObject contextObj = (JsonObject) context;
            if (StringUtils.equals(k8sContext, contextObj.get("name").getAsString())) {
                JsonObject contextDef = contextObj.get("context").getAsJsonObject();
                clusterName = contextDef.get("cluster").getAsString();
            }
        }

        if (StringUtils.isBlank(clusterName)) {
            // not much we can do
            logger.warn("Unable to find the cluster endpoint, using default from kubectl");
        } else {
            String server = null;
            for (JsonElement cluster : kubeConfigObj.get("clusters").getAsJsonArray()) {
                JsonObject clusterObj = (JsonObject) cluster;
                if (StringUtils.equals(clusterName, clusterObj.get("name").getAsString())) {
                    JsonObject clusterDef = clusterObj.get("cluster").getAsJsonObject();
                    server = clusterDef.get("server").getAsString();
                    if (URI.create(server).getPort() == -1) {
                        logger.warn("Undefined cluster port, using 443 as default");
                        server += ":443";
                    }
                }
            }

            if (StringUtils.isBlank(server)) {
                // not much we can do
                logger.warn("Found the context, but unable to find the cluster endpoint, using default from kubectl");
            } else {
                // The master is replaced only when a server URL was found; otherwise any earlier
                // value, possibly set by the user, stays.
                job.addOrReplaceConfValue(new SimpleKeyValue("spark.master", "k8s://" + server));
            }
        }
    }

    /**
     * Points Spark at a pod template for the driver or executor role unless the user set the
     * template key. Executors use the template from the settings when one is given, with its
     * container name if set; otherwise, and always for the driver, a generated template is written
     * to the run directory, for instance driver-pod-template.yaml under
     * spark.kubernetes.driver.podTemplateFile.
     */
    @VisibleForTesting
    static void applySparkPodTemplate(SparkSubmitJob job, SparkExecRuntimeConfig.SparkKubernetesSettings kubernetesSettings, File runDir, boolean isDriver) throws IOException {
        String role = isDriver ? "driver" : "executor";
        String podTemplateConfKey = "spark.kubernetes."+role+".podTemplateFile";
        String podTemplateContainerNameConfKey = "spark.kubernetes."+role+".podTemplateContainerName";
        String outputFileName = role + "-pod-template.yaml";

        // A user-supplied template file is never replaced, and in that case the container-name key
        // is left alone too.
        if (job.hasConfKey(podTemplateConfKey)) {
            return;
        }

        if (!isDriver && kubernetesSettings != null && StringUtils.isNotBlank(kubernetesSettings.executorPodTemplate)) {
            // executor pod template given in the settings
            File executorPodTemplateFile = new File(runDir, outputFileName);
            FileUtils.write(executorPodTemplateFile, kubernetesSettings.executorPodTemplate);
            job.conf.add(new SimpleKeyValue(podTemplateConfKey, executorPodTemplateFile.getAbsolutePath()));
            if (StringUtils.isNotBlank(kubernetesSettings.executorPodTemplateContainerName)) {
                job.conf.add(new SimpleKeyValue(podTemplateContainerNameConfKey, kubernetesSettings.executorPodTemplateContainerName));
            }
            return;
        }

        // Use default generated one
        String podTemplate = buildSparkPodTemplate(job,  !isDriver);
        // The generated template is written as role-pod-template.yaml in the run directory, so
        // each run keeps its own copy.
        File podTemplateFile = new File(runDir, outputFileName);
        FileUtils.write(podTemplateFile, podTemplate);
        job.conf.add(new SimpleKeyValue(podTemplateConfKey, podTemplateFile.getAbsolutePath()));
    }

    /**
     * Fills the bundled Spark pod template with the job's security context and read-only root
     * volumes; the automount setting is applied only for executor templates, since the caller
     * passes !isDriver.
     */
    private static String buildSparkPodTemplate(SparkSubmitJob job, boolean includeAutomountServiceAccountToken) throws IOException {
        String podTemplate = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("spark", "spark-pod.template.yaml"));

        podTemplate = KubernetesExecUtils.fillSecurityContext(job, podTemplate);
        podTemplate = fillReadOnlyRootFilesystemVolumes(job, podTemplate);

        if(includeAutomountServiceAccountToken) {
            podTemplate = KubernetesExecUtils.fillAutomountServiceAccountToken(job,podTemplate);
        }

        return podTemplate;
    }

    /**
     * For read-only root filesystems, replaces the volume and volume-mount placeholders with
     * emptyDir volumes mounted on /home/daltetra and /tmp so the container still has writable
     * paths; otherwise the template is returned unchanged.
     */
    private static String fillReadOnlyRootFilesystemVolumes(SparkSubmitJob job, String executorPodTemplate) {
        if (job.isReadOnlyRootFilesystem()) {
            String volumeContent = """
                volumes:
                  - name: home
                    emptyDir: {}
                  - name: tmp
                    emptyDir: {}""";
            executorPodTemplate = KubernetesExecUtils.fillPotentiallyMultipleReplacement(
                    "__DKU_KUBERNETES_HOSTPATH_HOST_VOLUMES__", volumeContent, executorPodTemplate);
            String volumeMountContent ="""
                volumeMounts:
                  - name: home
                    mountPath: /home/daltetra
                  - name: tmp
                    mountPath: /tmp""";
            executorPodTemplate = KubernetesExecUtils.fillPotentiallyMultipleReplacement(
                    "__DKU_KUBERNETES_HOSTPATH_VOLUME_MOUNTS__", volumeMountContent, executorPodTemplate);
        }
        return executorPodTemplate;
    }

    /**
     * Joins YAML documents with --- separators in a fixed order: service account, roles,
     * rolebindings. With addPVC false this gives 7 documents; with addPVC true and both PVC names
     * set it gives 9, each role bound to the service account in the same namespace.
     */
    @VisibleForTesting
    static String buildServiceAccountRuntimeRbacManifest(String namespace, String serviceAccountName,
                                                         String podsRoleName, String svcsRoleName, String cfgsRoleName, String pvcsRoleName,
                                                         String podsRbName, String svcsRbName, String cfgsRbName, String pvcsRbName, boolean addPVC) {
        List<String> docs = new ArrayList<>();

        docs.add(renderServiceAccount(namespace, serviceAccountName));

        // Role for pods
        docs.add(renderRole(namespace, podsRoleName, "pods", List.of(
            "get", "list", "patch", "create", "delete", "deletecollection", "watch")));

        // Role for svcs
        docs.add(renderRole(namespace, svcsRoleName, "services", List.of(
            "get", "list", "patch", "create", "delete", "deletecollection", "watch")));

        // Role for configmaps
        docs.add(renderRole(namespace, cfgsRoleName, "configmaps", List.of(
            "get", "list", "patch", "create", "delete", "deletecollection", "watch")));

        // Role for pvcs
        if(addPVC && StringUtils.isNotBlank(pvcsRoleName)) {
            // The PVC role is included only when enabled and named, matching the same conditions
            // close uses for deletion.
            docs.add(renderRole(namespace, pvcsRoleName, "persistentvolumeclaims", List.of(
                "get", "list", "create", "delete", "patch", "deletecollection", "watch")));
        }

        // Rolebinding for pods
        docs.add(renderRoleBinding(namespace, podsRbName, podsRoleName, serviceAccountName));

        // Rolebinding for svcs
        docs.add(renderRoleBinding(namespace, svcsRbName, svcsRoleName, serviceAccountName));

        // Rolebinding for cfgmaps
        docs.add(renderRoleBinding(namespace, cfgsRbName, cfgsRoleName, serviceAccountName));

        // Rolebinding for pvcs
        if(addPVC && StringUtils.isNotBlank(pvcsRbName) && StringUtils.isNotBlank(pvcsRoleName)) {
            // The PVC binding also requires the role name, so a binding is never rendered without
            // its role.
            docs.add(renderRoleBinding(namespace, pvcsRbName, pvcsRoleName, serviceAccountName));
        }

        return String.join("\n---\n", docs);
    }

    /**
     * Renders the rolebinding in the image namespace that grants the system:image-puller cluster
     * role to the service account living in namespace; returns an empty string when the binding
     * name or runtime namespace is blank.
     */
    @VisibleForTesting
    static String buildServiceAccountBuildRbacManifest(
        String namespace,
        String serviceAccountName,
        String imageRbNamespace,
        String imgRbName
    ) {
        List<String> docs = new ArrayList<>();
        // Rolebinding for image puller, in the build namespace, so that the service account
        // can pull the built image from the namespace where it runs
        if (StringUtils.isNotBlank(imgRbName) && StringUtils.isNotBlank(namespace)) {
            // Argument order matters: the binding lives in imageRbNamespace while namespace fills
            // the service account's namespace in the subject.
            docs.add(renderRoleBinding(imageRbNamespace, namespace, imgRbName,
                "ClusterRole", "system:image-puller", serviceAccountName));
        }
        return String.join("\n---\n", docs);
    }

    /**
     * Builds one kubectl call such as delete role --ignore-not-found --namespace ns nameA nameB,
     * so names that do not exist are ignored instead of failing the whole deletion.
     */
    private static void deleteKubectlResources(ContainerExecUtils.KubernetesRuntimeConfig ks,
                                               String resourceType, String namespace, List<String> resourceNames)
            throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add("delete");
        command.add(resourceType);
        command.add("--ignore-not-found");
        command.add("--namespace");
        command.add(namespace);
        command.addAll(resourceNames);
        KubectlHelper.executeKubectlToVoid(ks, command.toArray(String[]::new));
    }

    /**
     * Renders the service account YAML from the container-exec kubernetes resource template.
     */
    private static String renderServiceAccount(String namespace, String serviceAccountName) {
        return renderTemplate("serviceaccount.yaml", List.of(
            new Replacement("__NAMESPACE__", namespace),
            new Replacement("__NAME__", serviceAccountName)
        ));
    }

    /**
     * Renders a namespaced role granting the given verbs on one resource type; verbs are inserted
     * as a quoted, comma-separated list.
     */
    private static String renderRole(String namespace, String roleName, String resourceName, List<String> verbs) {
        return renderTemplate("serviceaccount-role.yaml", List.of(
            new Replacement("__NAMESPACE__", namespace),
            new Replacement("__NAME__", roleName),
            new Replacement("__RESOURCE__", resourceName),
            new Replacement("__VERBS__", quoteYamlValues(verbs))
        ));
    }

    /**
     * General rolebinding renderer: the binding may live in a different namespace than the service
     * account it grants, and refKind selects between a Role and a ClusterRole reference.
     */
    private static String renderRoleBinding(
        String namespace,
        String serviceAccountNamespace,
        String roleBindingName,
        String refKind,
        String roleName,
        String serviceAccountName
    ) {
        return renderTemplate("serviceaccount-rolebinding.yaml", List.of(
            new Replacement("__NAMESPACE__", namespace),
            new Replacement("__NAME__", roleBindingName),
            new Replacement("__REF_KIND__", refKind),
            new Replacement("__SERVICEACCOUNT_NAME__", serviceAccountName),
            new Replacement("__SERVICEACCOUNT_NAMESPACE__", serviceAccountNamespace),
            new Replacement("__ROLE_NAME__", roleName)
        ));
    }

    /**
     * Same-namespace shorthand binding a namespaced Role to a service account in that namespace.
     */
    private static String renderRoleBinding(String namespace, String roleBindingName, String roleName, String serviceAccountName) {
        return renderRoleBinding(namespace, namespace, roleBindingName, "Role", roleName, serviceAccountName);
    }

    /**
     * Loads a template from the container-exec kubernetes resources and applies the replacements
     * in order, each replacing every occurrence; a missing template becomes an unchecked
     * IllegalStateException.
     */
    private static String renderTemplate(String resourceName, List<Replacement> replacements) {
        try {
            String template = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile(
                "container-exec", "kubernetes", resourceName));
            for (Replacement replacement : replacements) {
                template = template.replace(replacement.placeholder(), replacement.value());
            }
            return template;
        } catch (IOException e) {
            throw new IllegalStateException("Unable to load Kubernetes template " + resourceName, e);
        }
    }

    /**
     * Wraps each value in double quotes and joins them with commas; for instance get and list
     * become "get", "list", the form placed between brackets in the role template.
     */
    private static String quoteYamlValues(List<String> values) {
        List<String> quoted = new ArrayList<>();
        for (String value : values) {
            quoted.add("\"" + value + "\"");
        }
        return String.join(", ", quoted);
    }

    /**
     * Pairs a template placeholder with the text that replaces it in renderTemplate.
     */
    private record Replacement(String placeholder, String value) {
    }

    /**
     * All helper logs use this logger name, making Kubernetes submission logs easy to filter.
     */
    private static Logger logger = Logger.getLogger("dku.spark.submit.k8s.helper");
}
