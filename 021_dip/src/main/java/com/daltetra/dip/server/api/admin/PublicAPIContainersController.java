/*
 * Exposes two admin-only actions under /publicapi/admin/container-exec: pushing the container-exec
 * base images as a background future, and applying Kubernetes policies synchronously. Both
 * endpoints authenticate and check admin rights inside a read transaction that is closed before
 * any real work starts. The push returns a FutureResponse at once, which the caller can use to
 * follow the job, while the policy call writes its result directly as JSON.
 */
package com.daltetra.dip.server.api.admin;

import com.daltetra.dip.containers.exec.BaseImagesPusher;
import com.daltetra.dip.containers.exec.KubernetesNamespacesService;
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

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Public API endpoint for administering container exec stuff
 */
@Controller @RequestMapping("/publicapi/admin/container-exec")
public class PublicAPIContainersController extends PublicAPIControllerBase {
    private static Logger logger = Logger.getLogger("dip.public.containers");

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

    @AuditedCall({"msgType", "push-base-images"})
    @RequestMapping(value = "/actions/push-base-images", method = RequestMethod.POST)
    public void pushBaseImages(HttpServletRequest req, HttpServletResponse resp) throws Exception {

        // Declared outside the try block so the authenticated context survives after the
        // transaction closes and can be handed to the future.
        AuthCtx authCtx;
        // The read transaction covers only authentication and the admin check. The push starts
        // only after checkAdmin returns normally.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        // The anonymous future runs as the caller's authCtx. The TypeToken carries the full
        // generic result type, which a plain class literal cannot express.
        FutureResponse<?> fr = futureService.runFuture(new SimpleFutureThread<BaseImagesPusher.ImagePushResult>(authCtx) {
            // This one builder is handed to tagAndPushAll and also read by getLog, so the log
            // exposed for this future comes from the same builder the push received.
            DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

            @Override
            protected BaseImagesPusher.ImagePushResult compute() throws Exception {
                BaseImagesPusher bip = new BaseImagesPusher();
                // The pusher is created with new rather than by Spring, so its dependencies are
                // injected here before tagAndPushAll runs.
                SpringUtils.getInstance().autowire(bip);
                return bip.tagAndPushAll(logTailBuilder);
            }

            @Override
            public FuturePayload getPayload() {
                // A fixed identifier and label that describe this job wherever the future's
                // payload is shown.
                return FuturePayload.newSimple("push_container_exec_base_images", "Push container-exec base images");
            }

            @Override
            public SmartLogTail getLog() {
                return logTailBuilder.get();
            }
        }, 0, new TypeToken<FutureResponse<BaseImagesPusher.ImagePushResult>>(){});
        // Writes the FutureResponse that runFuture returned, not an ImagePushResult directly.
        writeJSON(resp, fr);
    }


    /**
     * No method is set on this mapping, so Spring matches any HTTP method for this path, unlike
     * the POST-only push endpoint.
     */
    @AuditedCall(value={"msgType", "admin-apply-kubernetes-policies"})
    @RequestMapping("/actions/apply-kubernetes-policies")
    public void applyKubernetesPolicies(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        // The policy work runs outside the transaction, passing the authenticated context, and its
        // result is serialized as the response.
        writeJSON(resp, k8sNamespacesService.applyAllPolicies(authCtx));
    }
}
