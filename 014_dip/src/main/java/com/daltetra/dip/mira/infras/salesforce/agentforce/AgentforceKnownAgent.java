/*
 * Holds the scan-reported state of one Agentforce agent. Defines how that state is merged after a
 * platform activation change and how it is exported as an external agent definition. The
 * @ScanManaged fields are filled by the scanner. Within this code, the last-disabled version
 * fields are assigned only while merging an activation result. Export combines agentforceId with
 * the connection name of the owning infra.
 */
package com.daltetra.dip.mira.infras.salesforce.agentforce;

import com.daltetra.dip.agents.external.AbstractExternalAgentConfig;
import com.daltetra.dip.agents.external.SalesforceAgentforceExternalAgentConfig;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.PlatformActivationState;
import com.daltetra.dip.mira.datamodel.ScanManaged;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;

import java.util.Objects;

public class AgentforceKnownAgent extends KnownAgent {
    @ScanManaged public String developerName;
    @ScanManaged public String status;
    @ScanManaged public Integer activeVersionNumber;
    @ScanManaged public String agentforceId;
    @ScanManaged public String activeVersionId;
    @ScanManaged public Integer activationVersionNumber;
    @ScanManaged public String activationVersionId;
    public String lastDisabledVersionId;
    public Integer lastDisabledVersionNumber;

    /**
     * Merges an observed activation result and returns whether anything differed. The
     * last-disabled pair is always copied, even when null, so a result without it clears the
     * stored values. Version, status and activation fields are copied only when the observed state
     * is not UNKNOWN; otherwise they keep their previous values and cannot flag a change. A result
     * of another KnownAgent subclass throws ClassCastException at the cast.
     */
    @Override
    public boolean applyPlatformActivationResult(KnownAgent result) {
        AgentforceKnownAgent observed = (AgentforceKnownAgent) result;
        // The base class merge runs first and seeds the change flag, which the checks below only
        // ever OR into, so a change reported by the base class is never lost.
        boolean changed = super.applyPlatformActivationResult(result);
        changed |= !Objects.equals(lastDisabledVersionId, observed.lastDisabledVersionId)
                || !Objects.equals(lastDisabledVersionNumber, observed.lastDisabledVersionNumber);
        lastDisabledVersionId = observed.lastDisabledVersionId;
        lastDisabledVersionNumber = observed.lastDisabledVersionNumber;
        if (observed.platformActivationState != PlatformActivationState.UNKNOWN) {
            changed |= !Objects.equals(activeVersionId, observed.activeVersionId)
                    || !Objects.equals(activeVersionNumber, observed.activeVersionNumber)
                    || !Objects.equals(status, observed.status)
                    || !Objects.equals(activationVersionId, observed.activationVersionId)
                    || !Objects.equals(activationVersionNumber, observed.activationVersionNumber);
            activeVersionId = observed.activeVersionId;
            activeVersionNumber = observed.activeVersionNumber;
            status = observed.status;
            activationVersionId = observed.activationVersionId;
            activationVersionNumber = observed.activationVersionNumber;
        }
        return changed;
    }

    @Override
    public String toExternalAgentType(AbstractMiraInfra infra) {
        return "SALESFORCE_AGENTFORCE";
    }

    @Override
    public AbstractExternalAgentConfig toExternalAgentConfig(AbstractMiraInfra infra) {
        SalesforceAgentforceExternalAgentConfig config = new SalesforceAgentforceExternalAgentConfig();
        // The infra must be an AgentforceMiraInfra or the cast throws. The config identifies the
        // agent by its connection plus the platform agent id, not by its display name.
        config.connectionName = ((AgentforceMiraInfra) infra).connectionName;
        config.agentId = agentforceId;
        return config;
    }
}
