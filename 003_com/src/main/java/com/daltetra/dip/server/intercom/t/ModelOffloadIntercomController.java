/*
 * Exposes one internal endpoint that restores an offloaded model. It parses the full model id,
 * checks read access to the model's project and underlying store, and then runs
 * OffloadService.restore inside a future from FutureService. Parsing and the access check happen
 * inside a read transaction and auth context usage that close before the future is submitted.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.offload.OffloadService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class ModelOffloadIntercomController extends DIPInternalControllerBase {
    @Autowired private MetaAuthService authService;
    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;

    @Autowired private FutureService futureService;

    @Autowired private OffloadService offloadService;

    @AuditedCall({"msgType", "model-offload-restore", "fmi", "${fmi}"})
    @RequestMapping(value="/api/tintercom/model-offload/restore", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<Void> restoreOffloadedModel(HttpServletRequest req, @RequestParam String fmi) throws Exception {
        final DSSAuthCtx authCtx;
        final FullModelId parsedFmi;
        try (
            Transaction t = transactionService.beginRead();
            AuthCtxUsage authCtxUsage = authService.getTicketOrKeyAndContext(req)
        ) {
            authCtx = (DSSAuthCtx) authCtxUsage.getAuthCtx();
            // Parsing sits inside the try, so a malformed fmi throws before the access check and
            // no future is started.
            parsedFmi = FullModelId.parse(fmi);
            // Access is checked on both the underlying store and the project key taken from the
            // parsed id.
            projectsService.failIfNoReadAccess(authCtx, parsedFmi.getUnderlyingStore(), parsedFmi.getProjectKey());
        }

        return futureService.runFuture(new SimpleFutureThread<>(authCtx) {

            @Override
            protected Void compute() throws Exception {
                offloadService.restore(parsedFmi);
                return null;
            }

            @Override
            public FuturePayload getPayload() {
                // The message uses parsedFmi's string form rather than the raw request parameter.
                return FuturePayload.newSimple(
                        "restore-offloaded-model",
                        "Restoring offloaded model '" + parsedFmi + "'"
                );
            }
        }, 0, new TypeToken<FutureResponse<Void>>() {});
    }
}
