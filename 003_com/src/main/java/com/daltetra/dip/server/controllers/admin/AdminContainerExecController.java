/*
 * Admin-only HTTP endpoints for container execution: they push and build base images, apply
 * Kubernetes policies, test a container runtime configuration, and install or remove Jupyter
 * support. Every handler except the defaults lookup opens a read transaction only to resolve the
 * caller and check admin rights, closes it, and then does the real work outside it. Long-running
 * jobs are wrapped as futures and passed to FutureService.runFuture, and the response from that
 * call is written back as JSON. The other handlers write or return their result directly.
 */
package com.daltetra.dip.server.controllers.admin;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ContainerOverrideMask;
import com.daltetra.dip.cluster.ContainerSettings;
import com.daltetra.dip.code.CodeEnvLanguages;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.containers.exec.ContainerExecConfigTestService;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfigOverride;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.KubernetesNamespacesService;
import com.daltetra.dip.containers.images.BaseImageBuilder;
import com.daltetra.dip.containers.images.BaseImagesPusher;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.containers.images.ContainerExecImagesHelper;
import com.daltetra.dip.containers.images.ImageBuildConfig;
import com.daltetra.dip.containers.images.builders.ImageBuilderUtils;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dataflow.cde.CDEImageBuilderService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Spring controller whose handlers are all audited under their own message type; the shared checks
 * are the mandatory user plus the admin check done inside a short read transaction.
 */
@Controller
public class AdminContainerExecController extends DIPInternalControllerBase {
    @Autowired private TransactionService transactionService;
    @Autowired private UIAuthService authService;
    @Autowired private FutureService futureService;
    @Autowired private ContainerExecConfigTestService containerExecConfigTestService;
    @Autowired private KubernetesNamespacesService k8sNamespacesService;

    /**
     * Used only by buildBaseImage, for the CDE_PLUGINS image type.
     */
    @Autowired private CDEImageBuilderService cdeImageBuilderService;

    /**
     * Runs the tag-and-push of all base images as a future; the user resolved here is captured by
     * the anonymous thread and passed on to the pusher.
     */
    @AuditedCall({"msgType", "admin-push-container-base-images"})
    @RequestMapping("/api/admin/container-exec/push-base-images")
    public void pushBaseImages(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Final so the anonymous future thread below can capture it after the transaction has
        // closed.
        final AuthCtx authCtx;
        // The read transaction covers only authentication, so it is already released before the
        // push starts.
        try (Transaction t = transactionService.beginRead()) {
            // The user is fetched before the admin check, so a request without a user fails before
            // the admin check runs.
            authCtx = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
        }
        writeJSON(resp, futureService.runFuture(new SimpleFutureThread<ImageBuilderUtils.ImagePushResult>(authCtx) {
            // The compute step writes its output into this builder, and getLog reads from the same
            // builder.
            DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();
            @Override protected ImageBuilderUtils.ImagePushResult compute() throws Exception {
                BaseImagesPusher bip = new BaseImagesPusher();
                // The pusher is created with new rather than by Spring, so it must be autowired by
                // hand before tagAndPushAll can use its injected dependencies.
                SpringUtils.getInstance().autowire(bip);
                return bip.tagAndPushAll(authCtx, logTailBuilder);
            }

            @Override
            public FuturePayload getPayload() {
                // Identifier and label under which this job is described by its payload.
                return FuturePayload.newSimple("push_container_exec_base_images", "Push container-exec base images");
            }

            @Override public SmartLogTail getLog() {
                return logTailBuilder.get();
            }
        }, 0L, new TypeToken<FutureResponse<ImageBuilderUtils.ImagePushResult>>(){}));
    }

    /**
     * Applies all Kubernetes namespace policies synchronously and writes the service's result
     * straight to the response, without wrapping it in a future.
     */
    @AuditedCall({"msgType", "admin-apply-kubernetes-policies"})
    @RequestMapping("/api/admin/container-exec/apply-kubernetes-policies")
    public void applyKubernetesPolicies(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        final AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
        }
        writeJSON(resp, k8sNamespacesService.applyAllPolicies(authCtx));
    }

    /**
     * Tests a runtime config in one of three modes: the submitted config as is (no cluster or the
     * builtin one), the submitted config overlaid on the global config of the same name
     * (clusterDefinedConfig), or the stored config named in the submission and resolved for the
     * given cluster.
     */
    @AuditedCall({"msgType", "admin-test-container-exec-conf"})
    @RequestMapping("/api/admin/container-exec/test-conf")
    public void testContainerConfiguration(HttpServletRequest req, HttpServletResponse resp,
                                           @RequestParam final String data,
                                           @RequestParam(required = false, defaultValue = "false") boolean clusterDefinedConfig,
                                           @RequestParam(required = false) String clusterId,
                                           @RequestParam(required = false) String genericOverridesData) throws Exception {
        final AuthCtx authCtx;
        ContainerExecRuntimeConfig containerConfig;
        ContainerExecImageBuildConfig buildConfig;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);

            // Parsed before branching because its name is the lookup key in both cluster modes,
            // even when the rest of it is replaced.
            containerConfig = JSON.parse(data, ContainerExecRuntimeConfig.class);
            // A blank clusterId and the literal "__builtin__" take the same branch.
            if (StringUtils.isNotBlank(clusterId) && !"__builtin__".equals(clusterId)) {
                // A non-builtin cluster is selected, so retrieve the corresponding settings
                if (clusterDefinedConfig) {
                    // Apply the submitted config as overrides on top of the global config of the same name
                    ContainerSettings containerSettings = new ClusterSelector().selectGlobal(authCtx).getContainerSettings();
                    // May be null when no global config carries the submitted name; any null left
                    // after the overrides are applied is rejected two steps further down.
                    ContainerExecRuntimeConfig baseConfig = containerSettings.getExecRuntimeConfigByNameOrNull(containerConfig.name);
                    if (StringUtils.isNotBlank(genericOverridesData)) {
                        // genericOverridesData is applied first, then the submitted config on top of it
                        ContainerExecRuntimeConfigOverride genericOverrides = JSON.parse(genericOverridesData, ContainerExecRuntimeConfigOverride.class);
                        // Example: global config G, generic overrides O and submitted config S
                        // give G overridden by O, and then that result overridden by S, so S wins
                        // wherever S and O both set a value.
                        baseConfig = ContainerOverrideMask.getOverridden(baseConfig, genericOverrides);
                    }
                    containerConfig = ContainerOverrideMask.getOverridden(baseConfig, containerConfig);
                    if (containerConfig == null) throw new IllegalArgumentException("Build config must be specified");
                    // The build config is looked up by the name that the resolved runtime config
                    // references, in the same settings that the runtime config came from.
                    buildConfig = containerSettings.getImageBuildConfigByName(containerConfig.imageBuildConfig);
                } else {
                    // Resolve the config through the settings selected for this cluster
                    ContainerSettings containerSettings = new ClusterSelector().selectForCluster(authCtx, "__builtin__", clusterId, containerConfig).getContainerSettings();
                    containerConfig = containerSettings.getExecRuntimeConfigByNameOrNull(containerConfig.name);
                    if (containerConfig == null) throw new IllegalArgumentException("Build config must be specified");
                    buildConfig = containerSettings.getImageBuildConfigByName(containerConfig.imageBuildConfig);
                }
            } else {
                // No cluster or the builtin one: use the submitted config as is and deduce its build config
                if (clusterDefinedConfig) throw new IllegalArgumentException("Cluster not specified for cluster-level overrides test");
                // Mirrors the general setting: when useImplicitK8sCluster is true the flag becomes
                // false, and the reverse.
                containerConfig.kubernetesRuntimeConfig.noImplicitK8sClusterAndNoDefaultClusterId = !ApplicationConfigurator.getGeneralSettings().useImplicitK8sCluster;
                buildConfig = ContainerExecUtils.getImageBuildConfigForContainerExecConfig(containerConfig);
            }
        }
        // The test runs after the transaction has closed, using the user, runtime config and build
        // config settled above.
        writeJSON(resp, containerExecConfigTestService.testContainerConfig(authCtx, containerConfig, buildConfig));
    }

    /**
     * Hands the install future built by CodeEnvLanguages to the future service; the response is
     * typed as an environment update result.
     */
    @AuditedCall({"msgType", "admin-install-container-jupyter-support"})
    @RequestMapping("/api/admin/container-exec/install-jupyter-support")
    public void installJupyterSupport(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        final AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
        }
        writeJSON(resp, futureService.runFuture(CodeEnvLanguages.installJupyterSupport(authCtx), 0L, new TypeToken<FutureResponse<CodeEnvModel.EnvUpdateResult>>() {}));
    }

    /**
     * Same flow as installJupyterSupport, but using the removal future.
     */
    @AuditedCall({"msgType", "admin-remove-container-jupyter-support"})
    @RequestMapping("/api/admin/container-exec/remove-jupyter-support")
    public void removeJupyterSupport(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        final AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
        }
        writeJSON(resp, futureService.runFuture(CodeEnvLanguages.removeJupyterSupport(authCtx), 0L, new TypeToken<FutureResponse<CodeEnvModel.EnvUpdateResult>>() {}));
    }

    // Returns default options
    @AuditedCall(value = {"msgType", "admin-get-container-base-images-defaults"})
    @RequestMapping(value = "/api/admin/container-exec/get-base-image-defaults", method = RequestMethod.GET)
    public @ResponseBody
    BaseImageBuilder.BaseImageBuildOptions getBaseImageDefaultOptions(HttpServletRequest req, HttpServletResponse resp, @RequestParam ImageBuildConfig.BaseImageType type) throws Exception {
        // Only the admin check is needed here, because the defaults lookup does not take the user.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
        }
        // Returned as the response body through @ResponseBody instead of writeJSON, unlike the
        // other handlers.
        return ContainerExecImagesHelper.getLatestOptions(type);
    }

    @AuditedCall(value = {"msgType", "admin-build-container-base-images"})
    @RequestMapping(value = "/api/admin/container-exec/build-base-image", method = RequestMethod.POST)
    public void buildBaseImage(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam ImageBuildConfig.BaseImageType type,
                               @RequestParam String options,
                               @RequestParam(required = false) boolean pushAfterBuild) throws Exception {
        final AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            authService.failIfNotAdmin(req);
        }
        // CDE plugin images go through their own service, which ignores both options and
        // pushAfterBuild; it gets a fresh log builder, an empty message list and a false flag.
        if (type == ImageBuildConfig.BaseImageType.CDE_PLUGINS) {
            writeJSON(resp, cdeImageBuilderService.startManualImageBuild(authCtx, new DKUtils.SmartLogTailBuilder(), new InfoMessage.InfoMessages(), false));
        } else {
            BaseImageBuilder.BaseImageBuildOptions buildOptions = new BaseImageBuilder.BaseImageBuildOptions(type); // default when no options are given
            if (StringUtils.isNotBlank(options)) {
                // Parsed options replace the type defaults as a whole rather than being merged
                // field by field.
                buildOptions = JSON.parse(options, BaseImageBuilder.BaseImageBuildOptions.class);
            }
            BaseImageBuilder builder = new BaseImageBuilder(type, buildOptions, pushAfterBuild);
            // The build future's response is typed as a list of info messages.
            writeJSON(resp, futureService.runFuture(builder.getBuildFuture(authCtx), 0L, new TypeToken<FutureResponse<InfoMessage.InfoMessages>>(){}));
        }
    }

    private static final Logger logger = Logger.getLogger("dku.admin.container-exec");
}
