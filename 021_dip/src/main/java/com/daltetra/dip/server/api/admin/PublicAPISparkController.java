/*
 * Provides one admin-only POST action that destroys every cluster in the Databricks clusters pool.
 * The caller is authenticated and checked for admin rights in a read transaction, and the destroy
 * call then runs outside it. No response body is written.
 */
package com.daltetra.dip.server.api.admin;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.spark.databricks.DatabricksClustersPoolService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class PublicAPISparkController extends PublicAPIControllerBase {

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;


    @AuditedCall(value={"msgType", "admin-spark-databricks-clusters-pool-clear"})
    @RequestMapping(value = "/publicapi/admin/spark/databricks/actions/clearClustersPool", method = RequestMethod.POST)
    public void clearClustersPool(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Initialized to null but always assigned inside the try block before use. If
        // authentication fails, the method leaves before the pool is touched.
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }

        // The pool service is looked up from Spring at call time instead of being an autowired
        // field. The caller's context is passed along, and no JSON is written back.
        SpringUtils.getBean(DatabricksClustersPoolService.class).destroyAllClustersInPool(authCtx);
    }


}
