/*
 * Serves public API endpoints for container execution: one lists the container runtime config
 * names a caller may use, and the others run admin actions such as pushing base images, building
 * the CDE plugins image, applying Kubernetes policies and installing or removing Jupyter support.
 * Every handler first resolves the caller's AuthCtx inside a read transaction that is closed
 * before any further work runs, and the admin actions also call checkAdmin inside that
 * transaction. Three actions are handed to FutureService, and for those the returned
 * FutureResponse, rather than the action's result, is passed to writeJSON.
 */
package com.daltetra.dip.server.api.admin;

import com.daltetra.dip.code.CodeEnvLanguages;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.KubernetesNamespacesService;
import com.daltetra.dip.containers.exec.WorkloadType;
import com.daltetra.dip.containers.images.BaseImagesPusher;
import com.daltetra.dip.containers.images.builders.ImageBuilderUtils;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dataflow.cde.CDEImageBuilderService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class PublicAPIContainersController extends PublicAPIControllerBase {
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private FutureService futureService;
    @Autowired
    private KubernetesNamespacesService k8sNamespacesService;
    @Autowired
    private CDEImageBuilderService cdeImageBuilderService;

    /**
     * Needs only an authenticated caller, not an admin; the filtering by permission is left to
     * ContainerExecUtils. Both type and workloadType are optional query parameters.
     */
    @AuditedCall({"msgType", "containers-list"})
    @RequestMapping(value= "/publicapi/container-exec/list-names", method = RequestMethod.GET)
    public void listContainersNames(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) String type, @RequestParam(required = false) WorkloadType workloadType) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }

        List<ContainerExecRuntimeConfig.Container> filteredTypes;
        // A missing or blank type means every Container constant is considered; otherwise only the
        // single named one is.
        if(StringUtils.isBlank(type)) {
            filteredTypes = Arrays.asList(ContainerExecRuntimeConfig.Container.values());
        } else {
            // Enum.valueOf matches the exact constant name, case included, so an unknown or
            // differently cased name throws IllegalArgumentException before anything is written.
            filteredTypes = Collections.singletonList(ContainerExecRuntimeConfig.Container.valueOf(type));
        }
        // workloadType is passed on as received, so it is null when the parameter is absent.
        writeJSON(resp, ContainerExecUtils.getAllowedContainerExecRuntimeConfigNames(authCtx, filteredTypes, workloadType));
    }

    @AuditedCall({"msgType", "push-base-images"})
    @RequestMapping(value= "/publicapi/admin/container-exec/actions/push-base-images", method = RequestMethod.POST)
    public void pushBaseImages(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        // Both the caller lookup and the admin check run in this read transaction, so a non-admin
        // caller is rejected here, before any future is started.
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        // The TypeToken records the full generic type FutureResponse<ImagePushResult>, which type
        // erasure would otherwise drop from the call.
        FutureResponse<?> fr = futureService.runFuture(new SimpleFutureThread<ImageBuilderUtils.ImagePushResult>(authCtx) {
            // Shared by compute and getLog: output collected during tagAndPushAll is what getLog
            // later exposes as the future's log.
            final DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

            @Override
            protected ImageBuilderUtils.ImagePushResult compute() throws Exception {
                // BaseImagesPusher is built with new rather than injected, so its dependencies are
                // filled by autowiring it through SpringUtils before use.
                BaseImagesPusher bip = new BaseImagesPusher();
                SpringUtils.getInstance().autowire(bip);
                return bip.tagAndPushAll(authCtx, logTailBuilder);
            }

            // Describes the future with a fixed identifier and a human-readable label.
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("push_container_exec_base_images", "Push container-exec base images");
            }

            public SmartLogTail getLog() {
                return logTailBuilder.get();
            }
        }, 0, new TypeToken<FutureResponse<ImageBuilderUtils.ImagePushResult>>() {
        });
        writeJSON(resp, fr);
    }

    @RequestMapping(value= "/publicapi/admin/container-exec/actions/build-cde-plugins-image", method = RequestMethod.POST)
    @AuditedCall({"msgType", "build-cde-plugins-image"})
    public void buildCDEPluginsImage(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        // A fresh log builder and message list are created for this call only, and whatever
        // startManualImageBuild returns is written as the response.
        writeJSON(resp, cdeImageBuilderService.startManualImageBuild(authCtx, new DKUtils.SmartLogTailBuilder(), new InfoMessage.InfoMessages(), false));
    }

    /**
     * The mapping names no HTTP method, so Spring routes any method to this handler, unlike the
     * POST-only actions around it.
     */
    @AuditedCall({"msgType", "admin-apply-kubernetes-policies"})
    @RequestMapping("/publicapi/admin/container-exec/actions/apply-kubernetes-policies")
    public void applyKubernetesPolicies(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        // applyAllPolicies is called directly rather than through runFuture, and its return value
        // is what gets written.
        writeJSON(resp, k8sNamespacesService.applyAllPolicies(authCtx));
    }

    @RequestMapping(value= "/publicapi/admin/container-exec/actions/install-jupyter-support", method = RequestMethod.POST)
    @AuditedCall({"msgType", "install-jupyter-support"})
    public void installJupyterKernels(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        // The future itself is built by CodeEnvLanguages; this handler only starts it and returns
        // the FutureResponse, typed for an EnvUpdateResult.
        writeJSON(resp, futureService.runFuture(CodeEnvLanguages.installJupyterSupport(authCtx), 0, new TypeToken<FutureResponse<CodeEnvModel.EnvUpdateResult>>(){}));
    }

    @RequestMapping(value= "/publicapi/admin/container-exec/actions/remove-jupyter-support", method = RequestMethod.POST)
    @AuditedCall({"msgType", "remove-jupyter-support"})
    public void removeJupyterKernels(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        // Mirrors the install handler, with the future taken from removeJupyterSupport instead.
        writeJSON(resp, futureService.runFuture(CodeEnvLanguages.removeJupyterSupport(authCtx), 0, new TypeToken<FutureResponse<CodeEnvModel.EnvUpdateResult>>(){}));
    }
}
