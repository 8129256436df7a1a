/*
 * Gives ticket-authenticated callers absolute filesystem paths to local working folders: a
 * per-ticket folder, per-workload folders for the ticket's own workload, a webapp, an agent
 * version or an agent tool, and prefix-named project-scope folders. Each handler resolves the
 * caller's auth context and checks a project privilege inside a short read transaction. It then
 * asks the folder services for the directory after the transaction closes. Only the ticket folder
 * needs READ_CONF; every workload and project-scope folder needs WRITE_CONF. Results are wrapped
 * in FolderPath and returned as the response body.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.engine.TicketBasedLocalFolderService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.WorkloadFoldersService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class TicketBasedLocalFolderIntercomController extends DIPInternalControllerBase {

    /**
     * Response wrapper holding one absolute or service-provided folder path. The no-argument
     * constructor leaves path null until it is assigned.
     */
    public static class FolderPath {
        public String path;

        public FolderPath() {}

        public FolderPath(String path) {
            this.path = path;
        }
    }

    @Autowired private TransactionService transactionService;
    @Autowired private TicketAuthService ticketAuthService;
    @Autowired private ProjectsService projectsService;
    @Autowired private TicketBasedLocalFolderService ticketFolderService;
    @Autowired private WorkloadFoldersService workloadsFoldersService;

    @AuditedCall({"msgType", "ticket-folder-get", "projectKey", "${projectKey}"})
    @RequestMapping("/api/tintercom/ticket-folder/get")
    public @ResponseBody FolderPath getTicketLocalFolder(HttpServletRequest req,
                                                         @RequestParam() String projectKey) throws Exception {
        APITicketService.Ticket ticket;
        try (Transaction t = transactionService.beginRead();
             APITicketService.TicketUsage tu = ticketAuthService.getAndUseMandTicket(req)) {
            ticket = tu.getTicket();
            AuthCtx authCtx = ticket.getViaAuthCtx();
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        // Folder resolution runs outside the transaction, using the ticket captured while the
        // ticket usage was open.
        String folderPath = ticketFolderService.getTicketFolder(ticket, projectKey);
        FolderPath sf = new FolderPath();
        sf.path = folderPath;
        return sf;
    }

    @AuditedCall({"msgType", "workload-folder-get", "projectKey", "${projectKey}"})
    @RequestMapping("/api/tintercom/workload-folder/get")
    public @ResponseBody FolderPath getWorkloadFolder(HttpServletRequest req,
                                                      @RequestParam() String projectKey) throws Exception {
        APITicketService.Ticket ticket;
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead();
             APITicketService.TicketUsage tu = ticketAuthService.getAndUseMandTicket(req)) {
            ticket = tu.getTicket();
            authCtx = ticket.getViaAuthCtx();
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        File folder = workloadsFoldersService.getOrCreateWorkloadFolder(authCtx, projectKey, ticket);
        // The assert is evaluated only when the JVM runs with assertions enabled. Otherwise the
        // path is returned without checking that it is a directory.
        assert folder.isDirectory();
        return new FolderPath(folder.getAbsolutePath());
    }

    @AuditedCall({"msgType", "workload-folder-get", "projectKey", "${projectKey}"})
    @RequestMapping("/api/tintercom/workload-folder/get-for-webapp")
    public @ResponseBody FolderPath getWorkloadFolderForWebapp(HttpServletRequest req,
                                                        @RequestParam() String projectKey,
                                                        @RequestParam() String webappId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = ticketAuthService.getMandTicketAuthCtx(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        APITicketService.LocalFolderAwareWorkload wl = new APITicketService.LocalFolderAwareWorkload(APITicketService.LocalFolderAwareWorkloadType.WEBAPP, projectKey, webappId);
        File folder = workloadsFoldersService.getOtherWorkloadFolder(authCtx, projectKey, wl);
        assert folder.isDirectory();
        return new FolderPath(folder.getAbsolutePath());
    }

    @AuditedCall({"msgType", "workload-folder-get", "projectKey", "${projectKey}"})
    @RequestMapping("/api/tintercom/workload-folder/get-for-agent")
    public @ResponseBody FolderPath getWorkloadFolderForAgent(HttpServletRequest req,
                                                        @RequestParam() String projectKey,
                                                        @RequestParam() String agentId,
                                                        @RequestParam() String versionId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = ticketAuthService.getMandTicketAuthCtx(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        // The agent id and version id are joined with a hyphen into one workload id, so agent "a1"
        // at version "v2" becomes "a1-v2". Each version of an agent therefore maps to a distinct
        // workload identifier.
        APITicketService.LocalFolderAwareWorkload wl = new APITicketService.LocalFolderAwareWorkload(APITicketService.LocalFolderAwareWorkloadType.AGENT, projectKey, agentId + "-" + versionId);
        File folder = workloadsFoldersService.getOtherWorkloadFolder(authCtx, projectKey, wl);
        assert folder.isDirectory();
        return new FolderPath(folder.getAbsolutePath());
    }

    @AuditedCall({"msgType", "workload-folder-get", "projectKey", "${projectKey}"})
    @RequestMapping("/api/tintercom/workload-folder/get-for-agent-tool")
    public @ResponseBody FolderPath getWorkloadFolderForAgentTool(HttpServletRequest req,
                                                              @RequestParam() String projectKey,
                                                              @RequestParam() String agentToolId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = ticketAuthService.getMandTicketAuthCtx(req);
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        // Same flow as the webapp and agent handlers, with type AGENT_TOOL and the tool id used
        // unchanged as the workload id.
        APITicketService.LocalFolderAwareWorkload wl = new APITicketService.LocalFolderAwareWorkload(APITicketService.LocalFolderAwareWorkloadType.AGENT_TOOL, projectKey, agentToolId);
        File folder = workloadsFoldersService.getOtherWorkloadFolder(authCtx, projectKey, wl);
        assert folder.isDirectory();
        return new FolderPath(folder.getAbsolutePath());
    }

    @AuditedCall({"msgType", "workload-folder-get", "projectKey", "${projectKey}"})
    @RequestMapping("/api/tintercom/workload-folder/get-project-scope")
    public @ResponseBody FolderPath getWorkloadFolder(HttpServletRequest req,
                                                      @RequestParam() String projectKey,
                                                      @RequestParam() String prefix) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead();
             APITicketService.TicketUsage tu = ticketAuthService.getAndUseMandTicket(req)) {
            APITicketService.Ticket ticket = tu.getTicket();
            authCtx = ticket.getViaAuthCtx();
            projectsService.checkPerm(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        File folder = workloadsFoldersService.getOrCreateProjectScopeFolder(authCtx, projectKey, prefix);
        assert folder.isDirectory();
        return new FolderPath(folder.getAbsolutePath());
    }
}
