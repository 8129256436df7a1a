/*
 * Returns one agent's risk assessment in a simplified form. execute runs the Mira-conversation and
 * agent-management guards, loads the infrastructure and agent in a read transaction, and checks
 * agent read permission. result then converts the stored assessment through the risk service's
 * public form. Each association becomes a Risk whose controls are reduced to implemented flags.
 * The public form's fetchedRevision is returned alongside.
 */
package com.daltetra.dip.mira.cobuild.tools;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.mira.MiraAgentRiskService;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.services.TransactionService;

import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public class ComiraReadRiskAssessmentTool
        extends CobuildTool<ComiraReadRiskAssessmentTool.Request, ComiraReadRiskAssessmentTool.Result> {

    public static final String TOOL_NAME = "am_read_risk_assessment";

    public static record Request(@NotBlank String infrastructureName, @NotBlank String agentId) {}
    public static class Assessment {
        public List<Risk> associatedRisks = new ArrayList<>();
    }
    /**
     * controls maps each control id to its implemented flag. The LinkedHashMap keeps the order in
     * which the source controls are iterated.
     */
    public static class Risk {
        public String riskId;
        public int likelihood;
        public int impact;
        public Map<String, Boolean> controls = new LinkedHashMap<>();
    }
    public static record Result(String infrastructureName, String agentId, String fetchedRevision, Assessment assessment) {}

    public static final CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Read one agent's risk associations, likelihood and impact ratings (0 to 5), and implemented control statuses. "
                    + "Returns a revision required for writing. Sign-off and evidence are excluded. "
                    + "Read the current risk taxonomy to interpret IDs.";
        }

        @Override
        public Class<Request> requestClass() {
            return Request.class;
        }

        @Override
        public boolean isProjectScopedTool() {
            return false;
        }

        @Override
        public boolean isMiraOnly() {
            return true;
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new ComiraReadRiskAssessmentTool();
        }
    };

    @Autowired private TransactionService transactionService;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraPermissionsService permissionsService;
    @Autowired private MiraAgentRiskService riskService;

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        ComiraGetAgentMetadataTool.requireMiraConversation(context);
        AgentManagementUtils.failIfNotAgentManagement();
        // result runs inside this try block, so the conversion still happens while the read
        // transaction is open.
        try (var tx = transactionService.beginRead()) {
            var infra = infrasDAO.getMandatoryUnsafe(request.infrastructureName());
            var agent = agentsDAO.getMandatoryUnsafe(request.infrastructureName(), request.agentId());
            permissionsService.checkAgentRead(context.authCtx(), infra, agent);
            return result(agent, riskService);
        }
    }

    /**
     * Reads everything from the agent and the risk service's public conversion, so the returned
     * infrastructure name and id come from the stored agent rather than from the request. The
     * fetchedRevision is passed through unchanged from that conversion.
     */
    static Result result(KnownAgent agent, MiraAgentRiskService riskService) {
        var assessment = new Assessment();
        var response = riskService.toPublicRiskAssessment(agent.riskAssessment);
        for (var association : response.assessment.associatedRisks) {
            var item = new Risk();
            item.riskId = association.riskId;
            item.likelihood = association.likelihood;
            item.impact = association.impact;
            // Each control is flattened to its implemented boolean, and every other field of the
            // control is dropped.
            association.controls.forEach((id, control) -> item.controls.put(id, control.implemented));
            assessment.associatedRisks.add(item);
        }
        return new Result(agent.infrastructureName, agent.id, response.fetchedRevision, assessment);
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result toolReturn) {
        return CobuildWt1Event.NO_EVENT;
    }
}
