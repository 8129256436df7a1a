/*
 * Applies alert evaluations to the alerting state repository only while the configuration they
 * were computed under is still current. loadCurrentConfiguration reads settings, infrastructure,
 * agent and scopes in one read transaction, resolves the alert configuration and returns null
 * unless it still agrees with the evaluation's stamp. The apply, recompute and unavailable paths
 * take that result and return notApplied when it is null or no longer matches. Outcomes that
 * opened an alert are given the configuration when it has reporters. Acknowledging reuses the same
 * loading to collect one snapshot per location.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraGlobalAlertingSettingsDAO;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraSettingsDAO;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraAgentScope;
import com.daltetra.dip.mira.datamodel.MiraGlobalAlertingSettings;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.storage.alerting.AlertingStateRepository;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.time.Instant;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AlertEvaluationApplicationService {
    private final AlertingStateRepository stateRepository;
    private final MiraSettingsDAO settingsDAO;
    /**
     * Set by Spring field injection rather than through the constructor, so unlike the other
     * collaborators it is not final.
     */
    @Autowired
    private MiraGlobalAlertingSettingsDAO globalAlertingSettingsDAO;
    private final TransactionService transactionService;
    private final MiraInfrasDAO infrasDAO;
    private final MiraAgentsDAO agentsDAO;
    private final AlertConfigurationResolutionService resolutionService;

    public AlertEvaluationApplicationService(@NonNull AlertingStateRepository stateRepository,
                                             @NonNull MiraSettingsDAO settingsDAO,
                                             @NonNull TransactionService transactionService,
                                             @NonNull MiraInfrasDAO infrasDAO,
                                             @NonNull MiraAgentsDAO agentsDAO,
                                             @NonNull AlertConfigurationResolutionService resolutionService) {
        this.stateRepository = stateRepository;
        this.settingsDAO = settingsDAO;
        this.transactionService = transactionService;
        this.infrasDAO = infrasDAO;
        this.agentsDAO = agentsDAO;
        this.resolutionService = resolutionService;
    }

    AlertEvaluationApplicationOutcome apply(LatestAlertEvaluation evaluation,
                                            AlertLifecycleActor actor,
                                            AlertEvaluationEvidence evidence,
                                            boolean latestObservation,
                                            @Nullable CurrentConfiguration configuration)
            throws Exception {
        // A null configuration means loadCurrentConfiguration found it missing or changed, so the
        // evaluation is dropped rather than written.
        if (configuration == null || !configuration.matches(evaluation)) {
            return AlertEvaluationApplicationOutcome.notApplied();
        }
        var outcome = stateRepository.applyEvaluation(evaluation, actor, evidence, latestObservation);
        return includeReporters(outcome, configuration);
    }

    AlertEvaluationApplicationOutcome applyRecomputedTimeBucketedEvaluations(List<TimeBucketedAlertEvaluation> results,
                                                                             AlertLifecycleActor actor,
                                                                             @Nullable CurrentConfiguration configuration)
            throws Exception {
        // Expects a non-empty list; an empty one throws IndexOutOfBoundsException here. Only the
        // last bucket is checked against the configuration, not the earlier ones.
        var latest = results.get(results.size() - 1).evaluation();
        if (configuration == null || !configuration.matches(latest)) {
            return AlertEvaluationApplicationOutcome.notApplied();
        }
        // When the last bucket has no evidence, the whole batch is recorded as unavailable for the
        // latest evaluation, with latestObservation and forceRecomputation both true. An applied
        // result is then marked as blocked, and the recomputed buckets are not written.
        if (results.get(results.size() - 1).evidence() == null) {
            var outcome = recordUnavailableEvaluation(latest, actor, true, true, configuration);
            return outcome.applied() ? outcome.withBlockedRecomputation(latest) : outcome;
        }
        var outcome = stateRepository.recomputeTimeBucketedEvaluations(results, actor);
        return includeReporters(outcome, configuration);
    }

    AlertEvaluationApplicationOutcome recordUnavailableEvaluation(@NonNull LatestAlertEvaluation evaluation,
                                                                  @NonNull AlertLifecycleActor actor,
                                                                  boolean latestObservation,
                                                                  boolean forceRecomputation,
                                                                  @Nullable CurrentConfiguration configuration)
            throws Exception {
        if (configuration == null || !configuration.matches(evaluation)) {
            return AlertEvaluationApplicationOutcome.notApplied();
        }
        // Unlike the other two paths, the outcome is returned without reporters being added.
        return stateRepository.recordUnavailableEvaluation(evaluation, actor, latestObservation, forceRecomputation);
    }

    private AlertEvaluationApplicationOutcome includeReporters(AlertEvaluationApplicationOutcome outcome,
                                                               CurrentConfiguration configuration) {
        // Reporters are attached only when an alert was opened and the resolved reporter list is
        // non-empty. For example, an opened alert with an empty list returns the outcome
        // unchanged.
        if (outcome.openedAlertId() != null && configuration.configuration().reporters != null
                && !configuration.configuration().reporters.isEmpty()) {
            return new AlertEvaluationApplicationOutcome(outcome.applied(),
                    outcome.alertStateChanged(),
                    outcome.openedAlertId(),
                    configuration.configuration());
        }
        return outcome;
    }

	/** Read current configuration and Mira settings snapshots under one transaction. */
	@Nullable CurrentConfiguration loadCurrentConfiguration(ResolvedAlertLoc loc,
			AlertEvaluationStamp stamp) throws Exception {
		// Without both an agent id and an infrastructure name, nothing can be resolved, so the
		// location counts as having no current configuration.
		if (loc.agentId == null || loc.infraName == null) {
			return null;
		}
		final MiraSettings settings;
		final MiraGlobalAlertingSettings globalAlertingSettings;
		final AbstractMiraInfra infrastructure;
		final KnownAgent agent;
		final List<MiraAgentScope> scopes;
		// Try-with-resources closes the read transaction even if a read throws. All five reads
		// happen inside it, so they come from one transaction.
		try (Transaction ignored = transactionService.beginRead()) {
			settings = settingsDAO.getUnsafe();
			// For each source, the accessor without the Unsafe suffix is used only when it is the
			// one named by loc.origin. Every other source uses its Unsafe variant.
			globalAlertingSettings = loc.origin == AlertConfigurationOriginType.GLOBAL
					? globalAlertingSettingsDAO.get() : globalAlertingSettingsDAO.getUnsafe();
			infrastructure = loc.origin == AlertConfigurationOriginType.INFRA
					? infrasDAO.getOrNull(loc.infraName) : infrasDAO.getOrNullUnsafe(loc.infraName);
			agent = loc.origin == AlertConfigurationOriginType.AGENT
					? agentsDAO.getOrNull(loc.infraName, loc.agentId)
					: agentsDAO.getOrNullUnsafe(loc.infraName, loc.agentId);
			// Scope configurations are read only for SCOPE origins; other origins pass an empty
			// list to resolution.
			scopes = loc.origin == AlertConfigurationOriginType.SCOPE
					? resolutionService.readScopeAlertConfigurations_T() : List.of();
		}
		// A stamp with a null timezone skips the timezone check. For example, a stamp taken in
		// Europe/Paris is rejected once settings.timezone is "UTC".
		if (infrastructure == null || agent == null
				|| AlertConfigurationResolutionService.isInactiveMonitoringState(agent)
				|| (stamp.monitoringTimezone() != null
				&& !stamp.monitoringTimezone().getId().equals(settings.timezone))) {
			return null;
		}
		var configuration = resolutionService.resolveConfiguration(infrastructure, agent, settings,
				globalAlertingSettings, loc, scopes);
		// The resolved parameters must equal those in the stamp. Otherwise the evaluation was
		// computed under an older configuration and is rejected.
		if (configuration == null || !configuration.canEvaluate(infrastructure, agent)
				|| !stamp.configurationSnapshot().hasSameParameters(configuration.snapshot())) {
			return null;
		}
		// Overwrites the reporters field on the resolved configuration object in place, using the
		// global alerting settings read above.
		configuration.configuration().reporters = MiraAlertReporterService.resolveReporters(
				configuration.configuration(), globalAlertingSettings);
		// The timezone comes from the stamp, not the settings; the check above has already made
		// the two agree whenever the stamp has one.
		return new CurrentConfiguration(loc, configuration.snapshot(), stamp.monitoringTimezone(),
				configuration.configuration());
	}

    public List<String> setAlertsAcknowledged(List<String> alertIds,
                                              boolean acknowledged,
                                              AlertLifecycleActor actor)
            throws Exception {
        // An empty request returns at once, without touching the repository.
        if (alertIds.isEmpty()) {
            return List.of();
        }
        // Stays empty when unacknowledging, so the repository then receives an empty map.
        Map<ResolvedAlertLoc, AlertConfigurationSnapshot> configurationSnapshots = new HashMap<>();
        if (acknowledged) {
            Set<ResolvedAlertLoc> checkedConfigurations = new HashSet<>();
            for (var evaluation : stateRepository.listLatestEvaluationsForAlerts(alertIds)) {
                // Each location is loaded at most once, using the stamp of its first evaluation in
                // the list. A location whose configuration is no longer current is left out of the
                // map.
                if (!checkedConfigurations.add(evaluation.loc())) {
                    continue;
                }
                var configuration = loadCurrentConfiguration(evaluation.loc(), evaluation.evaluationStamp());
                if (configuration != null) {
                    configurationSnapshots.put(evaluation.loc(), configuration.snapshot());
                }
            }
        }
        // One Instant.now() is taken for the whole batch, so every listed alert gets the same
        // timestamp.
        return stateRepository.setAlertsAcknowledged(alertIds,
                Instant.now(),
                actor,
                acknowledged,
                configurationSnapshots);
    }

    /**
     * Holds the location, parameters snapshot, timezone and resolved configuration that an
     * evaluation must agree with before it is applied.
     */
    record CurrentConfiguration(ResolvedAlertLoc loc,
                                AlertConfigurationSnapshot snapshot,
                                @Nullable ZoneId monitoringTimezone,
                                AlertConfiguration configuration) {
        /**
         * Requires an equal location, the same snapshot parameters and an equal timezone.
         * Objects.equals treats two null timezones as equal.
         */
        boolean matches(LatestAlertEvaluation evaluation) {
            return loc.equals(evaluation.loc())
                    && snapshot.hasSameParameters(evaluation.evaluationStamp().configurationSnapshot())
                    && Objects.equals(monitoringTimezone, evaluation.evaluationStamp().monitoringTimezone());
        }
    }
}
