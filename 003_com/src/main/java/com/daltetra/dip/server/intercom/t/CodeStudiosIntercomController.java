/*
 * Lets a running Code Studio talk back to the server through ticket-authenticated intercom
 * endpoints. Every endpoint opens the caller's ticket, then resolves a runtime from the execution
 * id and the ticket payload through one of two private lookups. It then forwards the work to that
 * runtime: polling queued commands, answering a command, pushing or pulling a file bundle for a
 * zone, or checking library conflicts. Pushing adds a project WRITE_CONF privilege check and a
 * safe-code check before the bundle is stored. Pulling is the only operation that also accepts a
 * webapp backend runner as the ticket payload.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.codestudio.runtime.CodeStudioLibsProvider;
import com.daltetra.dip.codestudio.runtime.CodeStudioRuntime;
import com.daltetra.dip.codestudio.runtime.CodeStudioRuntimeManager;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.webapps.codestudio.backend.CodeStudioWebAppBackendRunner;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class CodeStudiosIntercomController extends DIPInternalControllerBase {

    @Autowired
    private TicketAuthService authService;

    @Autowired
    private CodeStudioRuntimeManager codeStudioRuntimeManager;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    /**
     * The checks run in order: the execution must still be registered, the ticket payload must be
     * a CodeStudioObject, and the manager must hold a runtime for it. Each failure throws
     * IllegalArgumentException with its own message.
     */
    private CodeStudioRuntime getRuntime(String executionId, APITicketService.TicketUsage tu) throws IOException, InterruptedException {
        RemoteRunsRegistry.Execution execution = RemoteRunsRegistry.get(executionId);
        if (execution == null) {
            throw new IllegalArgumentException("Code Studio execution is finished");
        }
        if (!(tu.getTicket().getPayload() instanceof CodeStudioObject)) {
            throw new IllegalArgumentException("Wrong ticket, not assiciated with a Code Studio");

        }

        CodeStudioObject codeStudio = (CodeStudioObject) tu.getTicket().getPayload();

        CodeStudioRuntime runtime = codeStudioRuntimeManager.getRuntimeOrNull(tu.getAuthCtx(), codeStudio);

        if (runtime == null) {
            throw new IllegalArgumentException("Unable to find Code Studio runtime handle");
        }

        return  runtime;
    }

    /**
     * Works like getRuntime but also accepts a CodeStudioWebAppBackendRunner payload, which is
     * returned as the provider directly without a runtime lookup. Only pullData uses it, so only
     * pulls can be served from a webapp backend ticket.
     */
    private CodeStudioLibsProvider getCodeStudioLibsProvider(String executionId, APITicketService.TicketUsage tu) throws IOException, InterruptedException {
        RemoteRunsRegistry.Execution execution = RemoteRunsRegistry.get(executionId);
        if (execution == null) {
            throw new IllegalArgumentException("Code Studio execution is finished");
        }
        if (tu.getTicket().getPayload() instanceof CodeStudioWebAppBackendRunner) {
            return (CodeStudioWebAppBackendRunner) tu.getTicket().getPayload();
        } else if (tu.getTicket().getPayload() instanceof CodeStudioObject) {
            CodeStudioObject codeStudio = (CodeStudioObject) tu.getTicket().getPayload();

            CodeStudioRuntime runtime = codeStudioRuntimeManager.getRuntimeOrNull(tu.getAuthCtx(), codeStudio);

            if (runtime == null) {
                throw new IllegalArgumentException("Unable to find Code Studio runtime handle");
            }

            return runtime;

        } else {
            throw new IllegalArgumentException("Wrong ticket, not associated with a Code Studio");
        }
    }


    @AuditNotNeeded
    @RequestMapping("/api/tintercom/code-studios/poll-commands")
    public void pollCommands(HttpServletRequest req, HttpServletResponse resp,
                             @RequestParam String executionId) throws Exception {

        try(APITicketService.TicketUsage tu = authService.getAndUseMandTicket(req)) {
            CodeStudioRuntime runtime = getRuntime(executionId, tu);

            // Whatever the runtime dequeues is written as JSON, so a later poll does not receive
            // the same commands again from this call.
            writeJSON(resp, runtime.dequeueCommands());
        }
    }

    @AuditNotNeeded
    @RequestMapping("/api/tintercom/code-studios/answer-command/{executionId}/{no:.+}")
    public void answerCommand(HttpServletRequest req, HttpServletResponse resp,
                              @PathVariable String executionId,
                              @PathVariable int no) throws Exception {

        try(APITicketService.TicketUsage tu = authService.getAndUseMandTicket(req)) {
            CodeStudioRuntime runtime = getRuntime(executionId, tu);

            // The raw request body is passed as bytes to the command numbered by the path. The
            // {no:.+} pattern keeps a dotted segment whole, and a value that is not an int fails
            // during binding before the ticket is opened.
            runtime.answerCommand(no, IOUtils.toByteArray(req.getInputStream()));
        }
    }

    @AuditNotNeeded
    @RequestMapping(value="/api/tintercom/code-studios/push/{zone:.+}")
    public void pushData(HttpServletRequest req, HttpServletResponse resp,
                         @PathVariable String zone,
                         @RequestParam String executionId,
                         @RequestParam(required = false, defaultValue = "-1") int commandNo,
                         @RequestParam(required = false) String commitId,
                         @RequestParam("file") MultipartFile file) throws Exception {

        try(APITicketService.TicketUsage tu = authService.getAndUseMandTicket(req)) {
            CodeStudioRuntime runtime = getRuntime(executionId, tu);
            // Both privilege checks run in a read transaction that closes before the upload is
            // stored, so setCodeStudioBundle_NT runs outside it. A failed check throws before the
            // file is touched.
            try(Transaction t = transactionService.beginRead()){
                permissionsService.checkProjectPrivileges(tu.getAuthCtx(), runtime.getProjectKey(),
                    new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
                tu.getAuthCtx().failIfNoSafeCode("Code Studio");
            }


            writeJSON(resp, runtime.setCodeStudioBundle_NT(tu.getAuthCtx(), file, zone, commandNo, commitId));
        }
    }

    @AuditNotNeeded
    @RequestMapping(value="/api/tintercom/code-studios/pull/{zone:.+}")
    public void pullData(HttpServletRequest req, HttpServletResponse resp,
                         @PathVariable String zone,
                         @RequestParam String executionId,
                         @RequestParam(required = false) String commitId) throws Exception {

        try(APITicketService.TicketUsage tu = authService.getAndUseMandTicket(req)) {
            CodeStudioLibsProvider runtime = getCodeStudioLibsProvider(executionId, tu);
            try {
                // The provider writes the bundle straight into the servlet response.
                runtime.getCodeStudioBundle_NT(tu.getAuthCtx(), zone, commitId, resp);
            } catch(IOException e) {
                // An IOException while sending is only logged, not rethrown, so the client may get
                // a partly written response and the ticket usage still closes normally.
                logger.error("Failed to send data", e);
            }
        }
    }

    @AuditNotNeeded
    @RequestMapping(value="/api/tintercom/code-studios/check-conflicts/{zone}/{executionId}/{no:.+}")
    public void checkProjectLibConflicts(HttpServletRequest req, HttpServletResponse resp,
                                         @PathVariable String zone,
                                         @PathVariable String executionId,
                                         @PathVariable int no,
                                         @RequestParam(required = false) String commitId,
                                         @RequestParam GitModel.DiffSummary changes
    ) throws Exception {
        try(APITicketService.TicketUsage tu = authService.getAndUseMandTicket(req)) {
            CodeStudioRuntime runtime = getRuntime(executionId, tu);
            // The change summary is bound from a request parameter and, with the zone and optional
            // commit id, passed to the runtime, whose result is returned as JSON.
            writeJSON(resp, runtime.checkConflicts(zone, commitId, changes));
        }
    }

    /**
     * Shared by all requests; only pullData logs through it.
     */
    private static Logger logger = Logger.getLogger("dip.codestudio.intercom");
}
