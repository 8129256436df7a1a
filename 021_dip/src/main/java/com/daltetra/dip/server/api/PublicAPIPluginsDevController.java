/*
 * Exposes public API endpoints for plugin development: creating a dev plugin, and running git
 * operations such as push, pull with rebase, fetch, resets, and remote and branch management on
 * its repository. Every handler opens a read transaction only long enough to resolve the caller's
 * auth context and check the develop-plugin privilege. It then calls the plugin or git service
 * after that transaction has closed. Each git call that names a remote uses "origin". Request
 * bodies are parsed into small public-field parameter classes, and each result, or the literal
 * string "ok", is written back as JSON.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.plugins.dev.DevPluginsService;
import com.daltetra.dip.plugins.dev.PluginsGitService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.git.cli.GitRemoteCommands.GitCommandResult;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUtils;

import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
@RequestMapping("/publicapi/plugins")
public class PublicAPIPluginsDevController extends PublicAPIControllerBase {
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;

    /**
     * Starts plugin creation and returns a future; futureService is then used to wait on that
     * future's job id.
     */
    @Autowired private DevPluginsService devPluginsService;
    @Autowired private FutureService futureService;
    @Autowired private PluginsGitService pluginsGitService;

    /**
     * Body for createDev. Every field is passed unchanged to startCreatePlugin in declaration
     * order, followed by the auth context.
     */
    public static class CreatePluginParams {
        public String pluginId;
        public DevPluginsService.DevPluginBootstrapMode creationMode;
        public String gitRepository;
        public String gitCheckout;
        public String gitSubpath;
    }

    /**
     * Serves both as the request body for setting the remote and as the response of the GET, so
     * both endpoints share one JSON shape.
     */
    public static class GitRemoteParams {
        public String repositoryUrl;
    }

    /**
     * The creation flag starts false, so unless a body sets it to true, the endpoint checks out an
     * existing branch instead of creating one.
     */
    public static class CreateBranchParams {
        public String branch;
        public boolean creation = false;
    }


    /**
     * Creates a dev plugin through an asynchronous job and holds the request until that job
     * reports its final response.
     */
    @AuditedCall({"msgType", "plugindev-create", "pluginId" , "${pluginId}"})
    @RequestMapping(value = "/actions/createDev", method = RequestMethod.POST)
    public void createDevPlugin(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Declared outside the try so it is still usable once the transaction has closed.
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // The body is read only after authentication and the privilege check, so an unprivileged
        // caller is rejected before any parsing.
        final CreatePluginParams params = getRequestBodyAs(req, CreatePluginParams.class);
        FutureResponse<InfoMessage> fr = devPluginsService.startCreatePlugin(params.pluginId, params.creationMode, params.gitRepository, params.gitCheckout, params.gitSubpath, authCtx);
        // Waits on the job id for the final response. Only that response's result is serialized,
        // not the whole future wrapper.
        writeJSON(resp, futureService.waitForFinalResponse(fr.jobId).result);
    }

    @AuditedCall({"msgType", "plugindev-push", "pluginId" , "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/actions/push", method = RequestMethod.POST)
    public void pushDevPlugin(HttpServletRequest req, HttpServletResponse resp,
                              @PathVariable String pluginId)  throws Exception {
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // Argument order differs across these git calls. push takes authCtx first, pullRebase
        // takes it fourth and fetch takes it third, so check positions when editing. A new log
        // tail builder is created for each request.
        GitCommandResult msg = pluginsGitService.push_NT(authCtx, pluginId, "origin", null, new DKUtils.SmartLogTailBuilder());
        writeJSON(resp, msg);
    }

    @AuditedCall({"msgType", "plugindev-pull-rebase", "pluginId" , "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/actions/pullRebase", method = RequestMethod.POST)
    public void pullRebaseDevPlugin(HttpServletRequest req, HttpServletResponse resp,
                              @PathVariable String pluginId) throws Exception {
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // Pulls from "origin" with rebase. The GitCommandResult is returned to the caller as is.
        GitCommandResult msg = pluginsGitService.pullRebase_NT(pluginId, "origin", null, authCtx, new DKUtils.SmartLogTailBuilder());
        writeJSON(resp, msg);
    }

    @AuditedCall({"msgType", "plugindev-fetch", "pluginId" , "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/actions/fetch", method = RequestMethod.POST)
    public void fetchDevPlugin(HttpServletRequest req, HttpServletResponse resp,
                               @PathVariable String pluginId) throws Exception {
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // Fetches from "origin" only. The returned command result is serialized directly.
        GitCommandResult msg = pluginsGitService.fetch_NT(pluginId, "origin", authCtx, new DKUtils.SmartLogTailBuilder());
        writeJSON(resp, msg);
    }

    @AuditedCall({"msgType", "plugindev-reset-to-local-head", "pluginId" , "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/actions/resetToLocalHeadState", method = RequestMethod.POST)
    public void resetToLocalHeadDevPlugin(HttpServletRequest req, HttpServletResponse resp,
                               @PathVariable String pluginId) throws Exception {
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // This reset takes neither an auth context nor a remote name, unlike the upstream reset
        // below. The response is "ok" whenever no exception is thrown.
        pluginsGitService.resetToHead_NT(pluginId);
        writeJSON(resp, "ok");
    }

    @AuditedCall({"msgType", "plugindev-reset-to-remote-head", "pluginId" , "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/actions/resetToRemoteHeadState", method = RequestMethod.POST)
    public void resetToRemoteHeadDevPlugin(HttpServletRequest req, HttpServletResponse resp,
                               @PathVariable String pluginId) throws Exception {
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // Resets to the upstream state of "origin", passing the auth context first.
        pluginsGitService.resetToUpstream_NT(authCtx, pluginId, "origin", null);
        writeJSON(resp, "ok");
    }

    @AuditedCall({"msgType", "plugindev-get-git-remote", "pluginId" , "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/gitRemote", method = RequestMethod.GET)
    public void getRemoteDevPlugin(HttpServletRequest req, HttpServletResponse resp,
                                 @PathVariable String pluginId) throws Exception {
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // Wraps the URL in GitRemoteParams, so the GET returns the same shape that the POST
        // accepts.
        GitRemoteParams ret = new GitRemoteParams();
        ret.repositoryUrl = pluginsGitService.getRepository_NT(pluginId, "origin");
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "plugindev-set-git-remote", "pluginId" , "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/gitRemote", method = RequestMethod.POST)
    public void setRemoteDevPlugin(HttpServletRequest req, HttpServletResponse resp,
                                 @PathVariable String pluginId) throws Exception {
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        final GitRemoteParams params = getRequestBodyAs(req, GitRemoteParams.class);
        // A single local name keeps the two calls below on the same remote.
        final String remoteName = "origin";
        // The remote is added or updated first, and only then are local branches set to track it,
        // so both steps target the URL from the body.
        pluginsGitService.addOrSetRepository_NT(pluginId, remoteName, params.repositoryUrl, authCtx);
        pluginsGitService.setUpstreamForLocalBranches_NT(authCtx, remoteName, pluginId);
        writeJSON(resp, "ok");
    }

    @AuditedCall({"msgType", "plugindev-rm-git-remote", "pluginId" , "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/gitRemote", method = RequestMethod.DELETE)
    public void rmRemoteDevPlugin(HttpServletRequest req, HttpServletResponse resp,
                                 @PathVariable String pluginId) throws Exception {
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        final String remoteName = "origin";
        // Removal returns a message string, which is written back as JSON instead of "ok".
        String msg = pluginsGitService.removeRemoteRepository_NT(pluginId, remoteName, authCtx);
        writeJSON(resp, msg);
    }

    @AuditedCall({"msgType", "plugindev-list-git-branches", "pluginId" , "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/gitBranches", method = RequestMethod.GET)
    public void listBranchesDevPlugin(HttpServletRequest req, HttpServletResponse resp,
                                 @PathVariable String pluginId) throws Exception {
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // Branch names come back as a set and are serialized as a JSON array.
        Set<String> branches = pluginsGitService.listAvailableBranches_NT(pluginId);
        writeJSON(resp, branches);
    }

    @AuditedCall({"msgType", "plugindev-set-active-git-branches", "pluginId" , "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/activeGitBranch", method = RequestMethod.GET)
    public void getCurrentBranchDevPlugin(HttpServletRequest req, HttpServletResponse resp,
                                 @PathVariable String pluginId) throws Exception {
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // The name of the currently checked-out branch is returned as a JSON string.
        String currentBranchName = pluginsGitService.getCurrentBranch_NT(pluginId);
        writeJSON(resp, currentBranchName);
    }

    @AuditedCall({"msgType", "plugindev-set-active-git-branches", "pluginId" , "${pluginId}"})
    @RequestMapping(value = "/{pluginId}/activeGitBranch", method = RequestMethod.POST)
    public void setCurrentBranchDevPlugin(HttpServletRequest req, HttpServletResponse resp,
                                 @PathVariable String pluginId) throws Exception {
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        final CreateBranchParams params = getRequestBodyAs(req, CreateBranchParams.class);
        String currentBranchName;
        // For example, {"branch":"feature","creation":true} creates "feature", while
        // {"branch":"main"} checks out "main". Either way the returned branch name is written
        // back.
        if (params.creation) {
            currentBranchName = pluginsGitService.createBranch_NT(authCtx, pluginId, params.branch, null);
        } else {
            currentBranchName = pluginsGitService.checkoutBranch_NT(authCtx, pluginId, params.branch);
        }
        writeJSON(resp, currentBranchName);
    }
}
