/*
 * Exposes popular-dataset computation and listing. compute resolves the caller and the settings to
 * use inside a read transaction, checks admin rights outside it when needed, then starts a
 * computation and returns its FutureResponse as the body; list returns the computation status
 * together with the datasets computed for the calling user.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.populardatasets.PopularDatasetsService;
import com.daltetra.dip.populardatasets.UIPopularDataset;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/api/popular-datasets")
public class PopularDatasetsController extends DIPInternalControllerBase {

    @Autowired
    private PopularDatasetsService popularDatasetsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private PermissionsService permissionsService;

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    /**
     * An optional settings request parameter replaces the stored popular-dataset settings for this
     * run only; the stored settings are only read here, through the DAO.
     */
    @AuditedCall({"msgType", "compute-most-used-datasets"})
    @RequestMapping(value = "/compute",
            method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<Boolean> compute(
            HttpServletRequest req,
            @RequestParam(required = false)  GeneralSettingsDAO.PopularDatasetsSettings config
    ) throws Exception {
        AuthCtx authCtx;
        GeneralSettingsDAO.PopularDatasetsSettings popularDatasetsSettings;
        try (Transaction t = transactionService.beginRead()) {
            // Get who is processing the datasets
            authCtx = authService.getMandatoryUser(req);
            // Use the stored settings unless a config is given
            popularDatasetsSettings = config == null ? generalSettingsDAO.getUnsafe().popularDatasetsSettings : config;
        }
        // Admin is checked whenever a computation already exists or a custom config is passed; for
        // example a second run with stored settings, or a first run with a config, both go through
        // checkAdmin.
        if (popularDatasetsService.havePopularDatasetBeenComputed() || config != null) {
            // Only allow non-admin users to compute first time
            permissionsService.checkAdmin(authCtx);
        }

        // The service turns the chosen settings into processing options, and the computation runs
        // on behalf of the resolved caller.
        return popularDatasetsService.startComputation(
            popularDatasetsService.getProcessingOptions(popularDatasetsSettings),
            authCtx
        );
    }

    @AuditedCall({"msgType", "list-popular-datasets"})
    @RequestMapping(value = "/list",
            method = RequestMethod.GET)
    @ResponseBody
    public UIPopularDataset.PopularDatasetList list(HttpServletRequest req) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            // Get who the list has been computed for
            authCtx = authService.getMandatoryUser(req);
        }

        // Status and the caller's dataset list are fetched separately, outside the transaction
        // used to resolve the caller.
        return new UIPopularDataset.PopularDatasetList(
            popularDatasetsService.getPopularDatasetsStatus(),
            popularDatasetsService.getPopularDatasetsForUser_NT(authCtx)
        );
    }
}
