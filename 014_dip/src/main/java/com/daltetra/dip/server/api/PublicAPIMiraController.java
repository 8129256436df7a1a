/*
 * Serves a GET endpoint that streams the agent list to the response as a JSON array. It first
 * reads the caller's auth context and every project key inside a read transaction, then parses two
 * optional JSON filter lists and checks them. The filters name the projects and project tags to
 * leave out, and the agents service receives them together with the project keys.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.mira.infras.daltetra.PublicAPIDSSAgentsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class PublicAPIMiraController extends PublicAPIControllerBase {

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsDAO projectsDAO;

    @Autowired
    private PublicAPIDSSAgentsService publicAPIDSSAgentsService;

    /**
     * ignoreExternalAgent is false unless given, and either filter may be absent or blank, which
     * yields an empty list.
     */
    @AuditedCall({"msgType", "agents-list-for-agent-management"})
    @RequestMapping(value = "/publicapi/agent-management/dss/agents/list", method = RequestMethod.GET)
    public void listDSSAgents(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam(name="ignoreExternalAgent", defaultValue = "false") boolean ignoreExternalAgent,
                              @RequestParam(name="projectKeys", required = false) String _projectKeysJson,
                              @RequestParam(name="projectTags", required = false) String _projectTagsJson) throws Exception {
        AuthCtx authCtx;
        List<String> projectKeys;

        // Only the auth lookup and the project key listing need the transaction, which closes
        // before parsing and streaming begin.
        try(Transaction transaction = transactionService.retrieveOrBeginRead()) {
            authCtx = authService.getTicketOrKey(req);
            projectKeys = projectsDAO.listProjectKeys();
        }

        var projectKeysToIgnore = parseList(_projectKeysJson);
        var projectTagsToIgnore = parseList(_projectTagsJson);

        // Every key is checked before anything is streamed, so a single invalid key rejects the
        // whole request with IllegalArgumentException.
        for (String projectKeyToIgnore : projectKeysToIgnore) {
            if (!ProjectsService.isValidProjectKey(projectKeyToIgnore)) {
                throw new IllegalArgumentException("Invalid project key: " + projectKeyToIgnore);
            }
        }

        for (String tagToIgnore : projectTagsToIgnore) {
            if (StringUtils.isBlank(tagToIgnore)) {
                throw new IllegalArgumentException("Project tags cannot be blank");
            }
        }

        streamJSONArray(resp, publicAPIDSSAgentsService.streamAllAgents(authCtx, projectKeys, ignoreExternalAgent, projectKeysToIgnore, projectTagsToIgnore));
    }

    /**
     * Null or blank input gives an empty immutable list. Otherwise the text must be a JSON array:
     * for example, ["P1","P2"] becomes a two-element list, with the element type inferred from the
     * return type through the diamond TypeToken.
     */
    private static List<String> parseList(String jsonList) throws IOException {
        return StringUtils.isBlank(jsonList) ? List.of() : JSON.parse(jsonList, new TypeToken<>() {});
    }
}
