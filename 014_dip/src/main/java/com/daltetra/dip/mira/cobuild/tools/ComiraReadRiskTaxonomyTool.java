/*
 * Returns the current risk taxonomy for the conversation's language. After the Mira-conversation
 * and agent-management guards, it reads the stored taxonomy inside a read transaction. The
 * validator normalizes it with context.language(), and the risk service converts the normalized
 * result into the public response shape. No agent or infrastructure is involved, so the request
 * carries no fields and there is no per-agent permission check.
 */
package com.daltetra.dip.mira.cobuild.tools;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.mira.MiraAgentRiskService;
import com.daltetra.dip.mira.MiraRiskTaxonomyDAO;
import com.daltetra.dip.mira.MiraRiskTaxonomyValidator;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.services.TransactionService;

import org.springframework.beans.factory.annotation.Autowired;

public class ComiraReadRiskTaxonomyTool
        extends CobuildTool<ComiraReadRiskTaxonomyTool.Request, MiraAgentRiskService.RiskTaxonomyResponse> {

    public static final String TOOL_NAME = "am_read_risk_taxonomy";
    /**
     * The request is empty: the taxonomy is global, so the caller has nothing to select.
     */
    public static record Request() {}

    public static final CobuildToolMeta<Request, MiraAgentRiskService.RiskTaxonomyResponse> META = new CobuildToolMeta<>() {

        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return "Read the current Agent Management risk taxonomy, including risk and control IDs and rating definitions. "
                    + "This tool cannot modify the taxonomy or restore defaults. Use the exact IDs when editing assessments.";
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
        public CobuildTool<Request, MiraAgentRiskService.RiskTaxonomyResponse> buildHandler() {
            return new ComiraReadRiskTaxonomyTool();
        }
    };

    @Autowired private MiraRiskTaxonomyDAO taxonomyDAO;
    @Autowired private MiraRiskTaxonomyValidator validator;
    @Autowired private MiraAgentRiskService riskService;
    @Autowired private TransactionService transactionService;

    @Override
    public MiraAgentRiskService.RiskTaxonomyResponse execute(ToolExecutionContext context, Request request) throws Exception {
        ComiraGetAgentMetadataTool.requireMiraConversation(context);
        AgentManagementUtils.failIfNotAgentManagement();
        try (var _tx = transactionService.beginRead()) {
            // Normalization runs before the public conversion and receives the context language,
            // so the response reflects the normalized taxonomy rather than the raw stored one.
            return riskService.toPublicRiskTaxonomy(validator.normalize(taxonomyDAO.get(), context.language()));
        }
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, MiraAgentRiskService.RiskTaxonomyResponse toolReturn) {
        // The tool emits no tracking event.
        return CobuildWt1Event.NO_EVENT;
    }
}
