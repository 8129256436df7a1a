/*
 * Exposes HTTP endpoints under /api/pintercom/jobs that other processes call. Job kernels and
 * continuous activity kernels use them to report the port they listen on once started, and callers
 * use them to start a job and to poll its status. Every handler calls failIfNoSharedSecret on the
 * request before it does any other work. Starting a job and reading its status use short read
 * transactions from TransactionService. The status itself is fetched between two of them, with no
 * transaction open.
 */
package com.daltetra.dip.server.intercom.p;

import com.daltetra.dip.coremodel.JobDef;
import com.daltetra.dip.dataflow.jobrunner.status.EnhancedSerializedJobStatus;
import com.daltetra.dip.dataflow.kernel.master.BuildService;
import com.daltetra.dip.dataflow.streaming.slave.ContinuousActivityKernel;
import com.daltetra.dip.dataflow.streaming.slave.ContinuousActivityRunner;
import com.daltetra.dip.projects.apps.AppsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.FlowExecutionService2;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.Id;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Interface used by DSS job runner
 *
 */
@Controller
public class JobsIntercomPrivilegedController extends DIPInternalControllerBase {

    /**
     * SharedSecretAuthService checks the shared secret on every endpoint here; the other four
     * services do the work each endpoint delegates to.
     */
    @Autowired private SharedSecretAuthService authService;
    @Autowired private FlowExecutionService2 service;
    @Autowired private TransactionService transactionService;
    @Autowired private BuildService buildService;
    @Autowired private AppsService appsService;
 
    /**
     * Called by a DSS job kernel to register 
     */
    @AuditNotNeeded
    @RequestMapping(value="/api/pintercom/jobs/kernel-register")
    public void registerKernel(HttpServletRequest req, HttpServletResponse resp, 
            @RequestParam String kernelId,
            @RequestParam int port,
            @RequestParam int jvmPID
            ) throws IOException { 
        // The secret check runs first, so a request without a valid secret never reaches
        // onRegister.
        authService.failIfNoSharedSecret(req);
        // Passes kernelId, port and jvmPID to BuildService, which is left to match them to a
        // kernel it is starting.
        buildService.onRegister(kernelId, port, jvmPID);
    }

    /**
     * Called by a continuous activity kernel to register
     */
    @AuditNotNeeded
    @RequestMapping(value="/api/pintercom/jobs/continuous-kernel-register")
    public void registerContinuousKernel(HttpServletRequest req, HttpServletResponse resp, 
            @RequestParam String kernelId,
            @RequestParam int port
            ) throws IOException {
        authService.failIfNoSharedSecret(req);
        // Looks the kernel up among those ContinuousActivityRunner is still starting; an unknown
        // kernelId returns null here.
        ContinuousActivityKernel kernel = ContinuousActivityRunner.getStartingKernel(kernelId);
        if (kernel == null) {
            throw new IllegalArgumentException("Continuous activity kernel " + kernelId + " not found");
        }
        // Hands the reported port to the waiting kernel object.
        kernel.onRegister(port);
    }

    @AuditNotNeeded
    @ResponseBody
    @RequestMapping("/api/pintercom/jobs/start")
    public Id startIntercom(HttpServletRequest req, @RequestParam(name = "data") JobDef jobDef) throws Exception {
        // Declared outside the try so the id is still in scope after the transaction closes.
        String jobId;
        // The read transaction is opened before the secret check; a failed check still closes it
        // through try-with-resources.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNoSharedSecret(req);

			/* Make sure that initiator and initiationTimestamp are set, so as not to let the client forge this */

            // The holder of the shared secret is the install's own command line: it builds as the internal admin
            AuthCtx u = DSSAuthCtx.internalAdminAuth();

            // Both fields are assigned after the request's data has been parsed, so any values the
            // caller put in the JSON are replaced: the timestamp becomes the current epoch
            // milliseconds and the initiator becomes the identifier of the context built above.
            jobDef.initiationTimestamp = System.currentTimeMillis();
            jobDef.initiator = u.getIdentifier();

            // The same context is passed to startJob, so the job runs as the internal admin and
            // not as a caller-chosen user.
            jobId = service.startJob(jobDef, u);
        }
        // The string id returned by startJob is wrapped only after the transaction has closed.
        return new Id(jobId);
    }

    @AuditNotNeeded
    @ResponseBody
    @RequestMapping("/api/pintercom/jobs/get-job-status")
    public EnhancedSerializedJobStatus getJobStatusIntercom(HttpServletRequest req, @RequestParam String projectKey, @RequestParam String jobId) throws Exception {
        // This first transaction covers only the secret check.
        try (Transaction t = transactionService.beginRead()) {
            authService.failIfNoSharedSecret(req);
        }
        // Called while no transaction is open.
        EnhancedSerializedJobStatus status = service.getStatus_NT(projectKey, jobId);

        // addInitiator changes the status object in place inside a second read transaction, and
        // that same object is then returned as the response body.
        try (Transaction t = transactionService.beginRead()) {
            service.addInitiator(status);
        }

        return status;
    }
}
