/*
 * Serves cloud intercom endpoints that accept only a managed API key held by an admin. One
 * endpoint lists every running task. The other computes a shaker table refresh for a dataset
 * sample. Both start with checkCloudManagedApiKey, which reads the request's ticket or key inside
 * a read transaction and rejects it unless the key is managed and the caller passes the admin
 * check. The refresh endpoint decodes the script and filters from JSON request parameters and
 * builds a refresh future under a read transaction. It then runs that future through the future
 * service with a 2000L argument and writes the typed result as JSON.
 */
package com.daltetra.dip.server.intercom.cloud;

import com.daltetra.common.server.APIKeyBase;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.RunningTasksService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.CachingUseCase;
import com.daltetra.dip.shaker.filter.FilterRequest;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.RefreshTableService;
import com.daltetra.dip.shaker.server.SerializedMemTableV2;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class CloudIntercomController extends DIPInternalControllerBase {

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private RunningTasksService runningTasksService;

    @Autowired
    private RefreshTableService refreshTableService;

    @Autowired
    private FutureService futureService;

    @AuditedCall({"msgType", "cloud-intercom-running-list-all"})
    @RequestMapping("/api/cloud-intercom/running/list-all")
    @ResponseBody
    public RunningTasksService.AllRunningTasks listAllRunning(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The returned auth context is ignored here; the call is made only for its checks, which
        // throw before any task listing happens.
        checkCloudManagedApiKey(req);

        return runningTasksService.listAllRunningTasks();
    }

    @AuditedCall({"msgType", "cloud-intercom-dataset-read-data-sample", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping("/api/cloud-intercom/shaker/refresh-table")
    public void refreshTable(HttpServletRequest req, HttpServletResponse resp,
                             @RequestParam String projectKey,
                             @RequestParam String contextProjectKey,
                             @RequestParam String datasetName,
                             @RequestParam String data,
                             @RequestParam(value = "allowCache", required = false, defaultValue = "false") boolean allowCache,
                             @RequestParam(value = "filters", required = false, defaultValue = "") String filters,
                             @RequestParam("requestedSampleId") String requestedSampleId,
                             @RequestParam(value = "nbCols", required = false) Integer nbCols,
                             @RequestParam(value = "isForPreview", required = false, defaultValue = "false") boolean isForPreview) throws Exception {
        // The cast requires the auth context from getTicketOrKey to be a DSSAuthCtx; any other
        // runtime type fails here with a ClassCastException before any parsing.
        DSSAuthCtx user = (DSSAuthCtx) checkCloudManagedApiKey(req);

        // data must be a JSON serialization of a SerializedShakerScript; it is parsed before the
        // transaction opens, so malformed input fails without touching the database.
        SerializedShakerScript sss = (SerializedShakerScript) JSON.parse(data, SerializedShakerScript.class);
        RefreshTableService.RefreshTableFutureThread ft;
        try (Transaction t = transactionService.beginRead()) {
            // isForPreview defaults to false, so a request that omits it builds the future with
            // EXPLORE; only isForPreview=true selects PREVIEW.
            CachingUseCase cachingUseCase = isForPreview ? CachingUseCase.PREVIEW : CachingUseCase.EXPLORE;
            // Only creating the future happens inside the read transaction; nbCols may be null
            // when omitted and is passed as is, and filters is parsed from its raw parameter text,
            // which defaults to "".
            ft = refreshTableService.getRefreshTableFuture(user, projectKey, contextProjectKey, datasetName, sss, allowCache, nbCols, cachingUseCase, (FilterRequest) JSON.parse(filters, FilterRequest.class), requestedSampleId);
        }
        // The anonymous TypeToken subclass keeps the generic type
        // FutureResponse<SerializedMemTableV2> at runtime, which erasure would otherwise drop; the
        // future runs after the transaction above has closed.
        writeJSON(resp, futureService.runFuture(ft, 2000L, new TypeToken<FutureResponse<SerializedMemTableV2>>() {}));
    }

    /**
     * Returns the auth context so callers can reuse it. A request is refused with code
     * "not-cloud-apikey" when it carries no API key or an unmanaged one, and a managed key that
     * fails the admin check is refused too.
     */
    private AuthCtx checkCloudManagedApiKey(HttpServletRequest req) throws DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            APIKeyBase key = authCtx.getApiKey();
            // The null test comes first so isManagedKey is never called on a missing key.
            if (key == null || !key.isManagedKey()) {
                throw new UnauthorizedException("Action forbidden", "not-cloud-apikey");
            }
            permissionsService.checkAdmin(authCtx);
            return authCtx;
        }
    }
}
