/*
 * Streams excerpts of DSS agents across the instance as a JSON array. The caller's auth context
 * and every project key are read in one transaction. The optional key and tag filters, sent as
 * JSON string arrays, are then parsed and validated, and all of it goes to the agents service,
 * whose result is streamed.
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
@RequestMapping("/publicapi")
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
     * Returns excerpt information for all DSS Agents in the DSS instance
     */
    @AuditedCall({
            "msgType", "publicapi-dam-dss-agents-list",
    })
    @RequestMapping(value = "/dam/dss/agents/list", method = RequestMethod.GET)
    public void listDSSAgents(HttpServletRequest req,
                              HttpServletResponse resp,
                              @RequestParam(name = "ignoreExternalAgent", defaultValue = "false") boolean ignoreExternalAgent,
                              @RequestParam(name = "projectKeys", required = false) String projectKeys,
                              @RequestParam(name = "projectTags", required = false) String projectTags
    ) throws Exception {

        // Declared outside the try so both values remain usable once the try block ends.
        AuthCtx authCtx;
        List<String> allProjectKeys;
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            authCtx = authService.getTicketOrKey(req);
            // The full key list goes to the service whatever filters are given; the controller
            // does not narrow it by the selected keys or tags.
            allProjectKeys = projectsDAO.listProjectKeys();
        }

        // Each filter is a JSON array in one query parameter: for example, projectKeys=["A","B"]
        // gives a two-element list, while an absent or blank parameter gives an empty list.
        List<String> selectedProjectKeys = parseList(projectKeys);
        List<String> selectedProjectTags = parseList(projectTags);
        // Validation finishes before any output, so the first invalid key or blank tag throws
        // IllegalArgumentException and no partial array is written; a null element among the tags
        // counts as blank.
        for (String projectKey : selectedProjectKeys) {
            if (!ProjectsService.isValidProjectKey(projectKey)) {
                throw new IllegalArgumentException("Invalid project key: " + projectKey);
            }
        }
        for (String projectTag : selectedProjectTags) {
            if (StringUtils.isBlank(projectTag)) {
                throw new IllegalArgumentException("Project tags cannot be blank");
            }
        }
        streamJSONArray(resp, publicAPIDSSAgentsService.streamAllAgents(authCtx, allProjectKeys, ignoreExternalAgent, selectedProjectKeys, selectedProjectTags));
    }

    /**
     * The anonymous TypeToken subclass carries the List<String> element type to the JSON parser;
     * blank input yields an immutable List.of().
     */
    private static List<String> parseList(String value) throws IOException {
        return StringUtils.isBlank(value) ? List.of() : JSON.parse(value, new TypeToken<List<String>>() {
        });
    }

}
