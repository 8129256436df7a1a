/*
 * Lists the references of a remote Git repository for the logged-in user. The handler accepts POST
 * only and authenticates inside a short read transaction. It then asks GitReferencesService to
 * build the remote URL from the repository and the optional login and password, runs listRefs
 * through GitRemoteCommands, and returns the reference names as a JSON list.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.GitReferencesService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.git.cli.GitRemoteCommands;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class GitController extends DIPInternalControllerBase {

    @Autowired
    private UIAuthService authService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private GitReferencesService gitReferencesService;

    /**
     * The audit entry records only msgType, so the repository and credentials are not among the
     * audited values.
     */
    @AuditedCall(value = {"msgType", "list-git-remote-references"})
    @RequestMapping(value = "/api/git/list-remote-references", method = RequestMethod.POST)
    public void listRemoteRefs(HttpServletRequest req, HttpServletResponse resp,
                  @RequestParam String repository,
                  @RequestParam(required = false) String login,
                  @RequestParam(required = false) String password) throws Exception {
        AuthCtx user;
        // The transaction is closed before the remote call, so it is not held open for the
        // duration of the network round-trip.
        try (Transaction ignored = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // Login and password are null when not supplied; the URL is built per user before listing
        // refs.
        List<String> refs = new GitRemoteCommands(null).listRefs(user, gitReferencesService.mkRemoteURL(user, repository, login, password));
        writeJSON(resp, refs);
    }
}
