/*
 * Lets an agent replace one agent's editable risk assessment while keeping its sign-off and
 * existing evidence as they were. execute checks the conversation and mode, then opens a write
 * transaction as the logged-in user. It loads the platform and agent, checks manage-risk
 * permission, and rejects the write unless the caller's revision matches the current one.
 * mergeAssessment builds the new assessment from the submission plus the old sign-off and
 * evidence. After saving, sign-off and evidence are compared again against the read baseline
 * before the commit. The result has the same shape the read tool returns.
 */
package com.daltetra.dip.mira.cobuild.tools;

import com.daltetra.dip.AgentManagementUtils;
import com.daltetra.dip.mira.MiraAgentRiskService;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraPermissionsService;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.server.cobuild.CobuildPermissionGroups;
import com.daltetra.dip.server.cobuild.CobuildToolPermissionDefinition;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.JSON;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class ComiraWriteRiskAssessmentTool extends CobuildTool<ComiraWriteRiskAssessmentTool.Request, ComiraReadRiskAssessmentTool.Result> {

    public static final String TOOL_NAME = "am_write_risk_assessment";

    /**
     * fetchedRevision must equal the revision of the stored assessment at write time. The
     * assessment is a full replacement, so any risk or control left out is dropped unless it
     * carries evidence, in which case the write is refused.
     */
    public static record Request(
        @NotBlank String infrastructureName,
        @NotBlank String agentId,
        @NotBlank String fetchedRevision,
        @JsonSchemaDoc("Complete replacement of the editable assessment returned by am_read_risk_assessment. Include every risk and control to retain. Does not accept evidence or sign-off.") @NotNull ComiraReadRiskAssessmentTool.Assessment assessment
    ) {}

    /**
     * Tool metadata: the tool is Mira-only and not project-scoped. The permission group is fixed
     * and ignores the request.
     */
    public static final CobuildToolMeta<Request, ComiraReadRiskAssessmentTool.Result> META = new CobuildToolMeta<>() {
        @Override public String toolName() { return TOOL_NAME; }
        @Override public String description() { return "Write risk associations, likelihood/impact ratings and implemented control statuses for one agent. First read its assessment and the current taxonomy. Requires the fetched revision and manage-risk permission. Preserves sign-off and existing evidence; rejects removal or deactivation of controls with evidence. No evidence or sign-off operations are supported."; }
        @Override public Class<Request> requestClass() { return Request.class; }
        @Override public boolean isProjectScopedTool() { return false; }
        @Override public boolean isMiraOnly() { return true; }
        @Override public CobuildToolPermissionDefinition getToolPermissionDefinition(@Nullable Request request) {
            return CobuildPermissionGroups.definitionForGroup("edit_mira_agent_risk_assessment");
        }
        @Override public CobuildTool<Request, ComiraReadRiskAssessmentTool.Result> buildHandler() { return new ComiraWriteRiskAssessmentTool(); }
    };

    @Autowired private TransactionService transactionService;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraPermissionsService permissionsService;
    @Autowired private MiraAgentRiskService riskService;

    @Override
    public Optional<CobuildTool.LifecycleActivities<ComiraReadRiskAssessmentTool.Result>> getLifecycleActivities(
            CobuildTool.ToolExecutionContext context, Request request) {
        // The completion message fills the {{status}} placeholder with the agent id from the
        // result.
        return createDescriptionLifecycle(
                translate(context, "COBUILD.ACTIVITY.WRITE_MIRA_RISK_ASSESSMENT.STARTED", "**Updating risk assessment** on Agent Management platform {{infrastructure}}", "infrastructure", request.infrastructureName()),
                result -> translate(context, "COBUILD.ACTIVITY.WRITE_MIRA_RISK_ASSESSMENT.COMPLETED", "**Risk assessment updated** on Agent Management platform {{infrastructure}} (agent: {{status}})", "infrastructure", request.infrastructureName(), "status", String.valueOf(result.agentId())));
    }

    @Override
    public ComiraReadRiskAssessmentTool.Result execute(CobuildTool.ToolExecutionContext context, Request request) throws Exception {
        ComiraGetAgentMetadataTool.requireMiraConversation(context);
        AgentManagementUtils.failIfNotAgentManagement();
        // Each validation failure below throws inside this block, which skips the commit at the
        // end.
        try (RWTransaction tx = transactionService.beginWriteAsLoggedInUser(context.authCtx())) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(request.infrastructureName());
            KnownAgent agent = agentsDAO.getMandatoryUnsafe(request.infrastructureName(), request.agentId());
            permissionsService.checkAgentManageRisk(context.authCtx(), infra, agent);

            MiraAgentRiskService.RiskAssessmentResponse current = riskService.toPublicRiskAssessment(agent.riskAssessment);
            // Optimistic concurrency check: a blank revision, or one that differs because someone
            // saved after the read, is refused before anything is merged.
            if (StringUtils.isBlank(request.fetchedRevision()) || !request.fetchedRevision().equals(current.fetchedRevision)) {
                throw new CobuildToolValidationException("Risk assessment changed since it was read. Read it again before writing.");
            }

            // Works on a deep copy, so the baseline used for the later comparison is independent
            // of the object returned by toPublicRiskAssessment.
            KnownAgent.AgentRiskAssessment previous = JSON.deepCopy(current.assessment);
            KnownAgent.AgentRiskAssessment updated = mergeAssessment(previous, request.assessment());
            // The guard below reads agent.riskAssessment after this call and compares what the
            // agent now holds against the copied baseline.
            riskService.saveRiskAssessment(context.authCtx(), infra, agent, updated, Map.of());

            // Second guard: any difference in sign-off, or in the flattened evidence lists, aborts
            // the write before the commit.
            if (!JSON.jsonEquals(previous.signOff, agent.riskAssessment.signOff)
                    || !JSON.jsonEquals(evidences(previous), evidences(agent.riskAssessment))) {
                throw new CobuildToolValidationException("This edit would change evidence or sign-off. Use the risk assessment UI instead.");
            }
            tx.commit("updated Agent Management risk assessment " + request.infrastructureName() + "/" + request.agentId());
            return ComiraReadRiskAssessmentTool.result(agent, riskService);
        }
    }

    /**
     * Builds a fresh assessment from the submission only, copying sign-off from previous.
     * Likelihood and impact are taken as submitted. Then every previous control that has evidence
     * must reappear under the same risk id and control id with implemented true, and its evidence
     * is carried over. Example: previous R1/C1 has evidence; submitting R1 with C1=false, or
     * leaving R1 out, throws; submitting R1 with C1=true keeps the evidence.
     */
    static KnownAgent.AgentRiskAssessment mergeAssessment(KnownAgent.AgentRiskAssessment previous, ComiraReadRiskAssessmentTool.Assessment submitted) {
        if (submitted == null || submitted.associatedRisks == null) {
            throw new CobuildToolValidationException("Risk associations are required.");
        }
        KnownAgent.AgentRiskAssessment updated = new KnownAgent.AgentRiskAssessment();
        updated.signOff = JSON.deepCopy(previous.signOff);
        HashSet<String> riskIds = new HashSet<>();
        for (ComiraReadRiskAssessmentTool.Risk submittedRisk : submitted.associatedRisks) {
            // riskIds.add returns false on a repeat, so a second entry for the same risk id is
            // rejected along with null risks, blank ids and missing controls maps.
            if (submittedRisk == null || StringUtils.isBlank(submittedRisk.riskId) || !riskIds.add(submittedRisk.riskId) || submittedRisk.controls == null) {
                throw new CobuildToolValidationException("Risk IDs must be nonempty and unique, and controls are required.");
            }
            KnownAgent.AgentRiskAssociation association = new KnownAgent.AgentRiskAssociation();
            association.riskId = submittedRisk.riskId;
            association.likelihood = submittedRisk.likelihood;
            association.impact = submittedRisk.impact;
            // An exception thrown in this lambda is unchecked and propagates out of forEach,
            // aborting the whole merge.
            submittedRisk.controls.forEach((controlId, implemented) -> {
                if (StringUtils.isBlank(controlId) || implemented == null) {
                    throw new CobuildToolValidationException("Control IDs and implemented statuses are required.");
                }
                KnownAgent.AgentRiskControlAssessment control = new KnownAgent.AgentRiskControlAssessment();
                // implemented was checked for null just above, so assigning it here cannot fail on
                // unboxing.
                control.implemented = implemented;
                association.controls.put(controlId, control);
            });
            updated.associatedRisks.add(association);
        }
        for (KnownAgent.AgentRiskAssociation previousRisk : previous.associatedRisks) {
            for (Map.Entry<String, KnownAgent.AgentRiskControlAssessment> previousControl : previousRisk.controls.entrySet()) {
                // Controls without evidence need no protection and may be removed or set to not
                // implemented freely.
                if (previousControl.getValue().evidences == null || previousControl.getValue().evidences.isEmpty()) {
                    continue;
                }
                // Linear search by risk id; ids in updated are unique because of the duplicate
                // check above.
                KnownAgent.AgentRiskAssociation newRisk = updated.associatedRisks.stream().filter(risk -> risk.riskId.equals(previousRisk.riskId)).findFirst().orElse(null);
                KnownAgent.AgentRiskControlAssessment newControl = newRisk == null ? null : newRisk.controls.get(previousControl.getKey());
                if (newControl == null || !newControl.implemented) {
                    throw new CobuildToolValidationException("Cannot remove or deactivate a risk control with existing evidence.");
                }
                // The whole previous control is deep-copied and only its evidences are kept, so
                // updated does not share evidence objects with previous.
                newControl.evidences = JSON.deepCopy(previousControl.getValue()).evidences;
            }
        }
        return updated;
    }

    /**
     * Flattens evidence into a map keyed by risk id, a NUL character, then control id. Controls
     * with null or empty evidence lists are left out, so a null list and an empty list compare
     * equal. The separator keeps a key for risk "a" and control "bc" distinct from one for risk
     * "ab" and control "c".
     */
    private static Map<String, Object> evidences(KnownAgent.AgentRiskAssessment assessment) {
        LinkedHashMap<String, Object> evidence = new LinkedHashMap<>();
        for (KnownAgent.AgentRiskAssociation risk : assessment.associatedRisks) {
            risk.controls.forEach((controlId, control) -> {
                if (control.evidences != null && !control.evidences.isEmpty()) {
                    evidence.put(risk.riskId + "\0" + controlId, control.evidences);
                }
            });
        }
        return evidence;
    }

    @Override
    public CobuildWt1Event getWt1Event(CobuildTool.ToolExecutionContext context, Request request, ComiraReadRiskAssessmentTool.Result result) {
        // This tool emits no tracking event.
        return CobuildWt1Event.NO_EVENT;
    }
}
