/*
 * Returns the content of one resource of an agent skill through an audited internal endpoint.
 * Inside a single read transaction it authenticates the caller from the request, requires read/use
 * access to the skill as seen from the context project, and confirms the skill exists. Only then
 * does it read the resource at the given path.
 */
package com.daltetra.dip.server.intercom.t;

import com.daltetra.dip.agents.skills.AgentSkillResourcesService;
import com.daltetra.dip.agents.skills.AgentSkillsDAO;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Reads resources of an agent skill.
 */
@Controller
public class AgentSkillResourcesIntercomController extends DIPInternalControllerBase {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private AgentSkillsDAO agentSkillsDAO;

    @Autowired
    private AgentSkillResourcesService agentSkillResourcesService;

    /**
     * Each audit entry records the four request parameters through their placeholders.
     */
    @AuditedCall({
            "msgType", "agent-skill-get-resource",
            "projectKey", "${projectKey}",
            "skillId", "${agentSkillId}",
            "contextProjectKey", "${contextProjectKey}",
            "resourcePath", "${resourcePath}"
    })
    @RequestMapping("/api/tintercom/agent-skills/resources/read")
    public @ResponseBody AgentSkillResourcesService.AgentSkillResourceContent read(
            HttpServletRequest req,
            @RequestParam String projectKey,
            @RequestParam String agentSkillId,
            @RequestParam String contextProjectKey,
            @RequestParam String resourcePath
    ) throws Exception {
        // The checks and the read all run in this one read transaction, which closes when the
        // content is returned or an exception escapes.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // Identifies the skill by its owning project and id, for the tagging-based access
            // check. That check is made against contextProjectKey, which can differ from
            // projectKey.
            AnyLoc loc = new AnyLoc(projectKey, agentSkillId);

            // Requires read/use access on the agent skill from the context project
            projectsService.failIfNoTaggableObjectReadUseAccess(authCtx, ITaggingService.TaggableType.AGENT_SKILL, loc, contextProjectKey);

            // Fails if the skill does not exist
            agentSkillsDAO.getMandatory(projectKey, agentSkillId);

            // Reached only after both checks pass. resourcePath is forwarded unchanged, together
            // with the owning project key and the skill id.
            return agentSkillResourcesService.readForSkillLoad_T(projectKey, agentSkillId, resourcePath);
        }
    }
}
