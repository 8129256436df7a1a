/*
 * Exposes HTTP endpoints under /api/jupyter/git that list, import, check for conflicts on, push,
 * pull, relink and unlink Jupyter notebooks against a git repository. Each handler follows the
 * same order. It resolves the caller inside a short read transaction, checks WRITE_CONF and
 * web-content creation on projectKey for project-scoped calls, then calls failIfNoSafeCode, and
 * only then delegates to JupyterGitService. Five handlers return the FutureResponse produced by
 * the service's async methods as the response body. The edit and unlink handlers call the service
 * directly and answer 200 with an empty body. The transaction is always closed before the git work
 * starts.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.IJupyterService;
import com.daltetra.dip.server.services.JupyterGitService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class JupyterGitController extends DIPInternalControllerBase {

    @Autowired private IJupyterService service;
    @Autowired private TransactionService transactionService;
    @Autowired private UIAuthService  authService;
    @Autowired private ProjectsService  projectsService;
    /**
     * The only service that performs git work; every handler ends with one call on it, after all
     * checks have passed.
     */
    @Autowired private JupyterGitService  jupyterGitService;

    /**
     * The audit entry takes repository and ref from the request parameters; login and password are
     * not among the audited keys.
     */
    @AuditedCall({"msgType", "list-remote-notebooks", "repository", "${repository}", "ref", "${ref}"})
    @RequestMapping(value = "/api/jupyter/git/list-remote-notebooks", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<List<JupyterGitService.NotebookImportGitDTO>> listNotebooks(HttpServletRequest req, HttpServletResponse resp,
                                                                                      @RequestParam String repository,
                                                                                      @RequestParam(required = false) String login,
                                                                                      @RequestParam(required = false) String password,
                                                                                      @RequestParam(required = false) String ref) throws Exception {
        AuthCtx user;
        // The read transaction covers only the user lookup and is closed by try-with-resources
        // before the remote listing starts.
        try (Transaction tx = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }

        // This handler makes no project permission check and no safe-code check, so any
        // authenticated user reaches it. The optional login, password and ref are passed through
        // as they are and may be null.
        return jupyterGitService.listNotebooksFromGitAsync(user, repository, login, password, ref);
    }

    @AuditedCall({"msgType", "import-remote-notebooks"})
    @RequestMapping(value = "/api/jupyter/git/import-remote-notebooks", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<Void> importRemoteNotebook(HttpServletRequest req, HttpServletResponse resp,
                                                     @RequestParam String projectKey,
                                                     @RequestParam String repository,
                                                     @RequestParam(required = false) String login,
                                                     @RequestParam(required = false) String password,
                                                     @RequestParam(required = false) String ref,
                                                     @RequestParam List<JupyterGitService.NotebookImportGitDTO> notebooks) throws Exception {
        AuthCtx user;
        try (Transaction tx = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            // The project permission check runs inside the same read transaction as the user
            // lookup. If the caller lacks WRITE_CONF on projectKey, it throws before any git call.
            projectsService.checkPermAndCanCreateWebContent(user, projectKey,
                    Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // Runs after the permission check and after the transaction is closed. A caller without
        // project rights therefore fails on the permission check first, and one with rights but no
        // safe code fails here.
        user.failIfNoSafeCode("Import a Jupyter notebook from git");

        // The notebooks list, bound from a request parameter, selects which remote notebooks go
        // into projectKey.
        return jupyterGitService.importNotebooksAsync(user, projectKey, repository, login, password, ref, notebooks);
    }

    /**
     * This is the one GET endpoint of the class; all the others are mapped to POST.
     */
    @AuditedCall({"msgType", "get-conflicting-notebooks"})
    @RequestMapping(value = "/api/jupyter/git/get-conflicting-notebooks", method = RequestMethod.GET)
    @ResponseBody
    public FutureResponse<JupyterGitService.NotebooksPushGitDTO> getConflictingNotebooks(HttpServletRequest req, HttpServletResponse resp,
                                                                                         @RequestParam String projectKey,
                                                                                         @RequestParam List<String> notebooks,
                                                                                         @RequestParam(required = false, defaultValue = "false") boolean checkPull) throws Exception {
        AuthCtx user;
        try (Transaction tx = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPermAndCanCreateWebContent(user, projectKey,
                    Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // Unlike the other handlers, the safe-code check here runs inside the read
            // transaction. The order of checks is still user, then permission, then safe code.
            user.failIfNoSafeCode("Import a Jupyter notebook from git");
        }

        // When the request omits checkPull, Spring binds its default of false.
        return jupyterGitService.checkConflictsAsync(user, projectKey, notebooks, checkPull);
    }

    @AuditedCall({"msgType", "push-remote-notebooks"})
    @RequestMapping(value = "/api/jupyter/git/push-remote-notebooks", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<InfoMessage.InfoMessages> pushRemoteNotebooks(HttpServletRequest req, HttpServletResponse resp,
                                                                        @RequestParam String projectKey,
                                                                        @RequestParam List<JupyterGitService.NotebookNameWithRemoteHashFromConflictDTO> notebooksWithHash,
                                                                        @RequestParam String message) throws Exception {
        AuthCtx user;
        try (Transaction tx = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPermAndCanCreateWebContent(user, projectKey,
                    Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // The same safe-code check and message as in the import handler are applied before a push.
        user.failIfNoSafeCode("Import a Jupyter notebook from git");

        // The commit message and the notebook/hash pairs go to the service unchanged.
        return jupyterGitService.pushNotebooksAsync(user, projectKey, notebooksWithHash, message);
    }

    @AuditedCall({"msgType", "push-pull-notebooks"})
    @RequestMapping(value = "/api/jupyter/git/pull-remote-notebooks", method = RequestMethod.POST)
    @ResponseBody
    public FutureResponse<InfoMessage.InfoMessages> pullRemoteNotebooks(HttpServletRequest req, HttpServletResponse resp,
                                                                        @RequestParam String projectKey,
                                                                        @RequestParam List<String> notebooks) throws Exception {
        AuthCtx user;
        try (Transaction tx = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPermAndCanCreateWebContent(user, projectKey,
                    Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // The safe-code check is applied before a pull as well.
        user.failIfNoSafeCode("Import a Jupyter notebook from git");

        return jupyterGitService.pullNotebooksAsync(user, projectKey, notebooks);
    }

    @AuditedCall({"msgType", "edit-metadata-notebooks"})
    @RequestMapping(value = "/api/jupyter/git/edit-reference", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.OK)
    public void editNotebookReference(HttpServletRequest req,
                                      @RequestParam String projectKey,
                                      @RequestParam String notebook,
                                      @RequestParam GitModel.GitReference reference) throws Exception {
        AuthCtx user;
        try (Transaction tx = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPermAndCanCreateWebContent(user, projectKey,
                    Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        // The edit and unlink handlers share this message, which differs from the one used by the
        // import, push and pull handlers.
        user.failIfNoSafeCode("Edit notebook git metadata");
        // The reference is bound from a request parameter into GitModel.GitReference and passed to
        // the service for the named notebook.
        jupyterGitService.editGitNotebookReference(user, projectKey, notebook, reference);
    }

    @AuditedCall({"msgType", "unlink-metadata-notebooks"})
    @RequestMapping(value = "/api/jupyter/git/unlink-reference", method = RequestMethod.POST)
    @ResponseStatus(HttpStatus.OK)
    public void unlinkNotebookReference(HttpServletRequest req,
                                      @RequestParam String projectKey,
                                      @RequestParam String notebook) throws Exception {
        AuthCtx user;
        try (Transaction tx = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPermAndCanCreateWebContent(user, projectKey,
                    Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        user.failIfNoSafeCode("Edit notebook git metadata");
        // The notebook is identified only by projectKey and name; the service receives no
        // reference.
        jupyterGitService.unlinkGitNotebookReference(user, projectKey, notebook);
    }

    static Logger logger = Logger.getLogger("dku.jupyter.git");
}
