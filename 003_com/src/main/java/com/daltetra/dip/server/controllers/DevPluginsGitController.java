/*
 * Serves HTTP endpoints under /api/plugins-git/ for working with a plugin's git repository:
 * commits, diffs, log, pull/fetch/push, branches, remotes, resets, reverts and tags. Every handler
 * first opens a read transaction, resolves the mandatory user from the request and checks the
 * develop-plugin privilege, then lets the try-with-resources close that transaction before any
 * pluginsGitService call is made. Most handlers then delegate to PluginsGitService and write its
 * result, or the literal "ok", as JSON. Pull, fetch and push are wrapped in a SimpleFutureThread
 * handed to FutureService, and the handler writes whatever runFuture returns. Each endpoint's
 * @AuditedCall records a message type plus request parameters substituted through the ${...}
 * placeholders.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.plugins.dev.PluginsGitService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.git.GitCodes;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.git.cli.GitRemoteCommands;
import com.daltetra.dip.transactions.git.jgit.DSSVersionForCommitResponse;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.NotMergedException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class DevPluginsGitController extends DIPInternalControllerBase {
    @Autowired
    private UIAuthService authService;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private PluginsGitService pluginsGitService;
    @Autowired
    private FutureService futureService;

    /**
     * Used only by deleteBranches, to record a NotMergedException before it is turned into a coded
     * error.
     */
    private static Logger logger = Logger.getLogger("dku.controllers.devplugins.git");

    @AuditedCall({
        "msgType", "plugins-git-commit",
        "pluginId", "${pluginId}"
    })
    @RequestMapping(value = "/api/plugins-git/commit")
    public void commit(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String pluginId,
            @RequestParam String commitMessage) throws Exception {
        // Declared outside the try so the user context outlives the transaction and can be passed
        // to commit_NT after the transaction has closed.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // The setting is checked only after authentication and the privilege check, so a caller
        // without the privilege gets that error first; when pluginDevExplicitCommit is false the
        // commit is refused with ERR_GIT_COMMIT_FAILED and the git service is never called.
        if (!ApplicationConfigurator.getGeneralSettings().pluginDevExplicitCommit) {
            throw new CodedException(GitCodes.ERR_GIT_COMMIT_FAILED, "Explicit commits for plugin development are not enabled.");
        }
        pluginsGitService.commit_NT(authCtx, pluginId, commitMessage);
        // The body is the fixed string "ok"; any failure in commit_NT surfaces as an exception
        // instead.
        writeJSON(resp, "ok");
    }

    @AuditedCall({
        "msgType", "plugins-git-prepare-commit",
        "pluginId", "${pluginId}"
    })
    @RequestMapping(value = "/api/plugins-git/prepare-commit")
    public void prepareCommit(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String pluginId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // The user context is needed only for the check here, so it stays scoped inside the try.
        writeJSON(resp, pluginsGitService.getCommitDiff(pluginId));
    }

    @AuditedCall({
        "msgType", "plugins-git-log",
        "pluginId", "${pluginId}"
    })
    @RequestMapping(value = "/api/plugins-git/git-log")
    public void gitLog(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String pluginId,
            @RequestParam(required = false) String since,
            @RequestParam(required = false) String count) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // count is parsed with Integer.valueOf, so "20" becomes 20, an absent count becomes -1,
        // and a non-numeric value throws NumberFormatException before the log is read; since is
        // passed through as given, possibly null.
        writeJSON(resp, pluginsGitService.getLog_NT(pluginId, since, count != null ? Integer.valueOf(count) : -1));
    }

    @AuditedCall({
        "msgType", "plugins-git-pull",
        "pluginId", "${pluginId}",
        "remoteName", "${remoteName}"
    })
    @RequestMapping(value = "/api/plugins-git/git-pull")
    public void gitPull(HttpServletRequest req, HttpServletResponse resp,
                        @RequestParam final String pluginId,
                        @RequestParam(required = false, defaultValue = "origin") final String remoteName,
                        @RequestParam(required = false, defaultValue="") final String branchName) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // The anonymous SimpleFutureThread, built with the caller's AuthCtx, is the unit of work:
        // compute does the pull, getPayload labels the job and getLog exposes the tail collected
        // so far. The TypeToken carries the generic FutureResponse<GitCommandResult> type that
        // erasure would otherwise lose for serialization.
        writeJSON(resp, futureService.runFuture(new SimpleFutureThread<GitRemoteCommands.GitCommandResult>(authCtx) {
            // One builder per future instance, shared by compute and getLog, so the log reported
            // for the job is whatever pullRebase_NT writes into it.
            DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

            @Override
            protected GitRemoteCommands.GitCommandResult compute() throws Exception {
                return pluginsGitService.pullRebase_NT(pluginId, remoteName, branchName, authCtx, logTailBuilder);
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("plugin_git_pull", "Git pull - plugin changes");
            }

            @Override
            public SmartLogTail getLog() {
                return this.logTailBuilder.get();
            }
        }, 0, new TypeToken<FutureResponse<GitRemoteCommands.GitCommandResult>>() {}));
    }

    @AuditedCall({
        "msgType", "plugins-git-fetch",
        "pluginId", "${pluginId}",
        "remoteName", "${remoteName}"
    })
    @RequestMapping(value = "/api/plugins-git/git-fetch")
    public void gitPull(HttpServletRequest req, HttpServletResponse resp,
                        @RequestParam final String pluginId,
                        @RequestParam(required = false, defaultValue = "origin") final String remoteName) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // Same future wrapper as for pull, except compute calls fetch_NT and the payload is
        // labelled as a fetch.
        writeJSON(resp, futureService.runFuture(new SimpleFutureThread<GitRemoteCommands.GitCommandResult>(authCtx) {
            // Shared by compute and getLog, so the job's log shows what fetch_NT writes into it.
            DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

            @Override
            protected GitRemoteCommands.GitCommandResult compute() throws Exception {
                return pluginsGitService.fetch_NT(pluginId, remoteName, authCtx, logTailBuilder);
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("plugin_git_fetch", "Git fetch - plugin changes");
            }

            @Override
            public SmartLogTail getLog() {
                return this.logTailBuilder.get();
            }
        }, 0, new TypeToken<FutureResponse<GitRemoteCommands.GitCommandResult>>() {}));
    }

    @AuditedCall({
        "msgType", "plugins-git-push",
        "pluginId", "${pluginId}",
        "remoteName", "${remoteName}"
    })
    @RequestMapping(value = "/api/plugins-git/git-push")
    public void gitPush(HttpServletRequest req, HttpServletResponse resp,
                         @RequestParam final String pluginId,
                         @RequestParam(required = false, defaultValue = "origin") final String remoteName,
                         @RequestParam(required = false, defaultValue = "") final String branchName) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // Same future wrapper again; compute runs push_NT and its payload is labelled as a push.
        writeJSON(resp, futureService.runFuture(new SimpleFutureThread<GitRemoteCommands.GitCommandResult>(authCtx) {
            // Shared by compute and getLog, so the job's log shows what push_NT writes into it.
            DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();

            @Override
            protected GitRemoteCommands.GitCommandResult compute() throws Exception {
                // Here the user context is the first argument, unlike pull and fetch where it
                // comes after the remote and branch.
                return pluginsGitService.push_NT(authCtx, pluginId, remoteName, branchName, logTailBuilder);
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("plugin_git_push", "Git push - plugin changes");
            }

            @Override
            public SmartLogTail getLog() {
                return this.logTailBuilder.get();
            }
        }, 0, new TypeToken<FutureResponse<GitRemoteCommands.GitCommandResult>>() {}));
    }

    @AuditedCall({
        "msgType", "dss-version-commit",
        "pluginId", "${pluginId}",
        "hash", "${hash}"
    })
    @RequestMapping(value = "/api/plugins-git/dss-version-commit")
    public void getDSSVersionForASpecificCommit(HttpServletRequest req, HttpServletResponse resp,
                                                @RequestParam final String pluginId,
                                                @RequestParam String hash) throws GitAPIException, IOException, UnauthorizedException {
        // Only the authentication and privilege checks run before the response is written.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // placeholder response
        writeJSON(resp, new DSSVersionForCommitResponse(null, false));
    }

    @AuditedCall({
            "msgType", "plugins-git-full-status",
            "pluginId", "${pluginId}",
    })
    @RequestMapping(value = "/api/plugins-git/git-full-status")
    public void getFullStatus(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String pluginId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
            // Only pluginId is passed; no user context reaches the status call.
            writeJSON(resp, pluginsGitService.getFullStatus_NT(pluginId));
    }

    @AuditedCall({
            "msgType", "plugins-git-reset-to-upstream",
            "pluginId", "${pluginId}",
    })
    @RequestMapping(value = "/api/plugins-git/git-reset-to-upstream")
    public void resetToUpstream(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam String pluginId, @RequestParam String remoteName, @RequestParam String branchName) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // The user context goes along with the remote and branch, and the body is "ok" once the
        // call returns.
        pluginsGitService.resetToUpstream_NT(authCtx, pluginId, remoteName, branchName);
        writeJSON(resp, "ok");
    }

    @AuditedCall({
            "msgType", "plugins-git-reset-to-head",
            "pluginId", "${pluginId}",
    })
    @RequestMapping(value = "/api/plugins-git/git-reset-to-head")
    public void resetToHead(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam String pluginId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // Only pluginId is passed; no user context reaches the reset.
        pluginsGitService.resetToHead_NT(pluginId);
        writeJSON(resp, "ok");
    }

    @AuditedCall({
            "msgType", "plugins-git-list-branches",
            "pluginId", "${pluginId}",
    })
    @RequestMapping(value = "/api/plugins-git/git-list-branches")
    public void listBranches(HttpServletRequest req, HttpServletResponse resp,
                             @RequestParam String pluginId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // Uses listAvailableBranches_NT, a different call from the listBranches_NT used by
        // deleteBranches.
        writeJSON(resp, pluginsGitService.listAvailableBranches_NT(pluginId));
    }

    @AuditedCall({
            "msgType", "plugins-git-delete-branches",
            "pluginId", "${pluginId}",
    })
    @RequestMapping(value = "/api/plugins-git/git-delete-branches")
    public void deleteBranches(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam String pluginId,
                               @RequestParam List<String> branchNames,
                               @RequestParam boolean forceDelete,
                               @RequestParam(defaultValue = "origin") String remoteName,
                               @RequestParam boolean remoteDelete) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // The branch lists are read once before the loop and never refreshed, so each name is
        // checked against the state as it was before any deletion.
        GitModel.GitBranches existingBranches = pluginsGitService.listBranches_NT(pluginId);
        for (String branchName : branchNames) {
            // The if without braces covers only the try, so the remote check below runs for every
            // name whether or not it was a local branch. A NotMergedException stops the whole
            // loop: branches earlier in the list stay deleted and later ones are left untouched.
            if (existingBranches.local.contains(branchName))
                try {
                    pluginsGitService.deleteLocalBranch_NT(pluginId, branchName, forceDelete);
                } catch (NotMergedException e) {
                    logger.info("Cannot delete branch as it contains unmerged changes", e);
                    // The coded error names the branch that failed and points the user at the
                    // force-delete option.
                    throw new CodedException(GitCodes.ERR_GIT_DELETE_UNMERGED_BRANCH_FAILED, String.format("To delete '%s', select the option to delete branches even if they have not been merged, and try again.", branchName));

                }
            // Remote branches are listed as remote/branch, so remoteName "origin" and branchName
            // "feature-x" are looked up as "origin/feature-x"; a blank remoteName skips remote
            // deletion entirely, and a name found in neither list is passed over silently.
            if (StringUtils.isNotBlank(remoteName) && existingBranches.remote.contains(remoteName + "/" + branchName)) {
                // forceDelete and remoteDelete are both forwarded, along with the user context the
                // remote operation receives.
                pluginsGitService.deleteRemoteBranch_NT(authCtx, pluginId, branchName, forceDelete, remoteDelete, remoteName);
            }
        }
        writeJSON(resp, "ok");
    }

    @AuditedCall({
            "msgType", "plugins-git-create-branch",
            "pluginId", "${pluginId}",
    })
    @RequestMapping(value = "/api/plugins-git/git-create-branch")
    public void createBranch(HttpServletRequest req, HttpServletResponse resp,
                             @RequestParam String pluginId,
                             @RequestParam String branchName,
                             @RequestParam(required = false) String commitId) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // commitId is optional, so null is passed when the request omits it.
        writeJSON(resp, pluginsGitService.createBranch_NT(authCtx, pluginId, branchName, commitId));
    }

    @AuditedCall({
            "msgType", "plugins-git-switch-branch",
            "pluginId", "${pluginId}",
    })
    @RequestMapping(value = "/api/plugins-git/git-switch-branch")
    public void switchBranch(HttpServletRequest req, HttpServletResponse resp,
                             @RequestParam String pluginId,
                             @RequestParam String branchName) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // The body is the result of checkoutBranch_NT rather than a fixed "ok".
        writeJSON(resp, pluginsGitService.checkoutBranch_NT(authCtx, pluginId, branchName));
    }

    @AuditedCall({
            "msgType", "plugins-git-set-remote-repository",
            "pluginId", "${pluginId}"
    })
    @RequestMapping(value = "/api/plugins-git/git-set-remote", method = RequestMethod.POST)
    public void setRemote(HttpServletRequest req, HttpServletResponse resp,
                          @RequestParam String pluginId,
                          @RequestParam String remoteName,
                          @RequestParam String remoteUrl) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // The remote is added or updated first so that the upstream setup that follows refers to
        // it by name; only this first call's result is written back.
        String result = pluginsGitService.addOrSetRepository_NT(pluginId, remoteName, remoteUrl, authCtx);
        // Runs after the remote exists, for the same remoteName; if it throws, the remote change
        // made just before it is left in place.
        pluginsGitService.setUpstreamForLocalBranches_NT(authCtx, remoteName, pluginId);
        writeJSON(resp, result);
    }

    @AuditedCall({
            "msgType", "plugins-git-rm-remote-repository",
            "pluginId", "${pluginId}"
    })
    @RequestMapping(value = "/api/plugins-git/git-rm-remote")
    public void rmRemote(HttpServletRequest req, HttpServletResponse resp,
                         @RequestParam String pluginId,
                         @RequestParam String remoteName) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // The body is whatever removeRemoteRepository_NT returns.
        writeJSON(resp, pluginsGitService.removeRemoteRepository_NT(pluginId, remoteName, authCtx));
    }

    @AuditedCall({
            "msgType", "plugin-get-commit-diff",
            "pluginId", "${pluginId}",
            "commitId", "${commitId}"
    })
    @RequestMapping(value = "/api/plugins-git/get-commit-diff")
    public void getObjectLog(HttpServletRequest req, HttpServletResponse resp,
                             @RequestParam String pluginId,
                             @RequestParam String commitId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // Returns the diff for the single commitId passed in.
        writeJSON(resp, pluginsGitService.getSingleCommitDiff(pluginId, commitId));
    }

    @AuditedCall({
            "msgType", "plugin-get-revision-diff",
            "pluginId", "${pluginId}",
            "commitFrom", "${commitFrom}",
            "commitTo", "${commitTo}"
    })
    @RequestMapping(value = "/api/plugins-git/get-revisions-diff")
    public void getRevisionsDiff(HttpServletRequest req, HttpServletResponse resp,
                                 @RequestParam String pluginId,
                                 @RequestParam String commitFrom,
                                 @RequestParam String commitTo) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getMandatoryUser(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // commitFrom and commitTo are passed in that order, so swapping them in the request swaps
        // the two sides of the diff.
        writeJSON(resp, pluginsGitService.getObjectDiff(pluginId, commitFrom, commitTo));
    }

    @AuditedCall({
            "msgType", "plugin-revert",
            "pluginId", "${pluginId}",
            "toRevision", "${hash}"
    })
    @RequestMapping(value = "/api/plugins-git/revert-plugin-to-revision")
    public void revertPluginToRevision(HttpServletRequest req, HttpServletResponse resp,
                                       @RequestParam String pluginId,
                                       @RequestParam String hash) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // The user context is passed along with the plugin and the target hash.
        pluginsGitService.revertPluginToRevision_NT(authCtx, pluginId, hash);
    }

    @AuditedCall({
            "msgType", "plugin-revert-commit",
            "pluginId", "${pluginId}",
            "commitId", "${hash}"
    })
    @RequestMapping(value = "/api/plugins-git/revert-single-commit")
    public void revertSingleCommit(HttpServletRequest req, HttpServletResponse resp,
                                   @RequestParam String pluginId,
                                   @RequestParam String hash) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkDevelopPluginPrivilege(authCtx);
        }
        // Unlike the revision revert above, this handler writes the service's result as JSON.
        writeJSON(resp, pluginsGitService.revertSingleCommit_NT(authCtx, pluginId, hash));
    }

    @AuditedCall({
            "msgType", "plugin-add-git-tag",
            "pluginId", "${pluginId}",
            "reference", "${reference}",
            "name", "${name}"
    })
    @RequestMapping(value = "/api/plugins-git/tag", method = RequestMethod.POST)
    public void addObjectTag(HttpServletRequest req, HttpServletResponse resp,
                             @RequestParam String pluginId,
                             @RequestParam(required = false) String reference,
                             @RequestParam String name,
                             @RequestParam(required = false) String message) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            permissionsService.checkDevelopPluginPrivilege(user);
        }
        // The reserved-name test is left to GitModel.GitTag.isReadOnly and runs after the
        // privilege check; a rejected name throws IllegalArgumentException before any git call.
        if (GitModel.GitTag.isReadOnly(name)) {
            throw new IllegalArgumentException("You can't add a tag beginning with 'dss-'");
        }
        // The argument order is name, message, reference, not the order in which the request
        // declares them.
        pluginsGitService.addTag_NT(user, pluginId, name, message, reference);
    }

    @AuditedCall({
            "msgType", "plugin-remove-git-tag",
            "pluginId", "${pluginId}",
            "name", "${name}"
    })
    @RequestMapping(value = "/api/plugins-git/remove-tag", method = RequestMethod.POST)
    public void removeObjectTag(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam String pluginId,
                                @RequestParam String name) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            permissionsService.checkDevelopPluginPrivilege(user);
        }
        // Same guard as for adding: a name that isReadOnly accepts is refused before removeTag_NT
        // runs.
        if (GitModel.GitTag.isReadOnly(name)) {
            throw new IllegalArgumentException("You can't remove a read-only tag");
        }
        pluginsGitService.removeTag_NT(pluginId, name);
    }
}
