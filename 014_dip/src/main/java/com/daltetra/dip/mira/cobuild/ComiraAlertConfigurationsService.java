/*
 * Reads and writes alert configurations at four levels (global, scope, platform, agent) by
 * dispatching each call to the service that owns that level. Target checks its identifier
 * combination when built, so every later switch can rely on the identifiers its level needs being
 * present. get returns the configurations defined at the target and, for non-global targets, the
 * configurations inherited by each readable agent under it, merged so that one row lists all
 * agents sharing it. create and update run checkWrite, then reporter validation, then the level's
 * save; scope saves also register a post-commit reconciliation on the caller's transaction.
 */
package com.daltetra.dip.mira.cobuild;

import com.daltetra.dip.mira.MiraAgentScopesService;
import com.daltetra.dip.mira.MiraAgentsService;
import com.daltetra.dip.mira.MiraGlobalAlertingSettingsDAO;
import com.daltetra.dip.mira.MiraInfrasService;
import com.daltetra.dip.mira.MiraRiskAlertAssociationService;
import com.daltetra.dip.mira.MiraScopedAgentResolver;
import com.daltetra.dip.mira.alerting.AlertConfigurationOriginType;
import com.daltetra.dip.mira.alerting.AlertConfigurationReconciliationService;
import com.daltetra.dip.mira.alerting.AlertConfigurationResolutionService;
import com.daltetra.dip.mira.alerting.AlertConfigurationService;
import com.daltetra.dip.mira.alerting.MiraAlertReporterService;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.mira.datamodel.MiraGlobalAlertingSettings;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Co-build support for the alert-configuration levels exposed by the Agent Management UI:
 * global settings, agent scopes, platforms and agents.
 */
@Service
public class ComiraAlertConfigurationsService {
	public enum Level {
		GLOBAL,
		SCOPE,
		PLATFORM,
		AGENT
	}

	/** The level and identifiers at which alert configurations are read or written. */
	public record Target(Level level, @Nullable String scopeId, @Nullable String platformName, @Nullable String agentId) {
		/**
		 * Identifiers are trimmed to null before validation, so blank or whitespace-only strings
		 * count as absent; for example SCOPE with scopeId "  " is rejected.
		 */
		public Target {
			scopeId = StringUtils.trimToNull(scopeId);
			platformName = StringUtils.trimToNull(platformName);
			agentId = StringUtils.trimToNull(agentId);
			if (level == null) {
				throw new CobuildToolValidationException("An alert configuration level is required");
			}
			// AGENT is the only level that needs two identifiers, platformName and agentId, and no
			// level accepts scopeId together with a platform or agent.
			boolean valid = switch (level) {
				case GLOBAL -> scopeId == null && platformName == null && agentId == null;
				case SCOPE -> scopeId != null && platformName == null && agentId == null;
				case PLATFORM -> scopeId == null && platformName != null && agentId == null;
				case AGENT -> scopeId == null && platformName != null && agentId != null;
			};
			if (!valid) {
				throw new CobuildToolValidationException(
						"GLOBAL takes no identifiers; SCOPE requires only scopeId; PLATFORM requires only platformName; AGENT requires platformName and agentId");
			}
		}
	}

	/**
	 * Names one agent by platform name and agent id inside EffectiveConfiguration.appliesTo.
	 */
	public record AgentReference(String platformName, String agentId) {
	}

	/**
	 * A configuration reachable from the requested level. Matching duplicates are returned once
	 * with every agent that benefits from it; two different agents inheriting the same
	 * global configuration therefore produce one row listing both agents.
	 */
	public record EffectiveConfiguration(
			Level level,
			@Nullable String scopeId,
			@Nullable String platformName,
			AlertConfiguration configuration,
			String effectiveSubjectId,
			List<AgentReference> appliesTo) {
	}

	/**
	 * For a GLOBAL target effectiveConfigurations is always empty, since nothing sits above the
	 * global level.
	 */
	public record ConfigurationLists(
			List<AlertConfiguration> definedConfigurations,
			List<EffectiveConfiguration> effectiveConfigurations,
			List<AlertConfigurationService.ConfigurableMetric> configurableMetrics) {
	}

	/**
	 * Grouping key for effective rows: the same configuration id reached through different levels,
	 * scopes, platforms or subjects gives separate rows.
	 */
	private record EffectiveKey(Level level, String scopeId, String platformName, String configurationId, String subjectId) {
	}

	@Autowired private MiraSettingsService settingsService;
	@Autowired private MiraGlobalAlertingSettingsDAO globalAlertingSettingsDAO;
	@Autowired private MiraAgentsService agentsService;
	@Autowired private MiraInfrasService infrasService;
	@Autowired private MiraAgentScopesService scopesService;
	@Autowired private MiraScopedAgentResolver agentResolver;
	@Autowired private MiraRiskAlertAssociationService riskAlertAssociationService;
	@Autowired private AlertConfigurationResolutionService resolutionService;
	@Autowired private AlertConfigurationReconciliationService reconciliationService;
	@Autowired private MiraAlertReporterService reporterService;
	@Autowired private TransactionService transactionService;

	/**
	 * Defined configurations and metrics are read in one read transaction; agents are then
	 * resolved, and inherited configurations are collected in a second read transaction.
	 */
	public ConfigurationLists get(DSSAuthCtx authCtx, Target target) throws Exception {
		List<AlertConfiguration> defined;
		List<AlertConfigurationService.ConfigurableMetric> metrics;
		try (var ignored = transactionService.beginRead()) {
			defined = listDefined(authCtx, target);
			// GLOBAL and SCOPE targets both offer the settings-level metric list; platform and
			// agent targets ask their own services.
			metrics = switch (target.level()) {
				case GLOBAL, SCOPE -> settingsService.listAlertConfigurationMetrics(authCtx);
				case PLATFORM -> infrasService.listAlertConfigurationMetrics(authCtx, target.platformName());
				case AGENT -> agentsService.listAlertConfigurationMetrics(authCtx, target.platformName(), target.agentId());
			};
		}
		// Returns before resolving any agents, so a global read costs no agent lookups.
		if (target.level() == Level.GLOBAL) return new ConfigurationLists(defined, List.of(), metrics);

		// The predicate keeps agents on the target's platform when one is given, and only the
		// target agent when an agentId is given; for a SCOPE target both are null and every
		// readable agent the resolver returns for that scope is kept.
		List<MiraScopedAgentResolver.ResolvedAgent> agents = agentResolver.resolveReadable(
				authCtx,
				target.scopeId(),
				context -> (target.platformName() == null || target.platformName().equals(context.infrastructure().name))
						&& (target.agentId() == null || target.agentId().equals(context.agent().id)));
		// LinkedHashMap keeps rows in the order their keys are first met while walking agents and
		// their applicable configurations.
		Map<EffectiveKey, EffectiveConfiguration> effective = new LinkedHashMap<>();
		// Snapshot settings and scope configurations in a read transaction, then collect the
		// inherited configurations that apply to each resolved agent.
		try (var ignored = transactionService.beginRead()) {
			MiraSettings settings = settingsService.getSettingsUnsafe_AutoTXN();
			MiraGlobalAlertingSettings globalSettings = globalAlertingSettingsDAO.get();
			List<AlertConfigurationResolutionService.ScopeAlertConfigurations> scopes =
					resolutionService.snapshotScopeAlertConfigurations(resolutionService.readScopeAlertConfigurations_T(), settings);
			for (var agent : agents) {
				for (var applicable : resolutionService.findApplicableConfigurations(settings, globalSettings, agent.infrastructure(), agent.agent(), scopes)) {
					// Configurations set on the agent itself are skipped, so rows only show what
					// the agent inherits from global, scope or platform levels.
					if (applicable.origin() == AlertConfigurationOriginType.AGENT) continue;
					Level level = switch (applicable.origin()) {
						case GLOBAL -> Level.GLOBAL;
						case SCOPE -> Level.SCOPE;
						case INFRA -> Level.PLATFORM;
						case AGENT -> Level.AGENT;
					};
					// Only platform rows carry a platform name; scope rows are told apart by
					// scopeId and global rows by neither.
					String platform = level == Level.PLATFORM ? agent.infrastructure().name : null;
					// Drops configurations defined at the target itself, which are already in the
					// defined list; for a SCOPE target "s1", configurations from scope "s1" are
					// skipped while those from another scope "s2" still appear.
					if (target.level() == level
							&& Objects.equals(target.scopeId(), applicable.scopeId())
							&& Objects.equals(target.platformName(), platform)) continue;
					EffectiveKey key = new EffectiveKey(level, applicable.scopeId(), platform, applicable.configuration().id, applicable.subjectId());
					EffectiveConfiguration row = effective.get(key);
					if (row == null) {
						// Mitigations are attached to the copy returned by JSON.deepCopy, not to
						// the object the resolution service returned, and are loaded only once per
						// row rather than once per agent.
						AlertConfiguration configuration = JSON.deepCopy(applicable.configuration());
						configuration.associatedMitigations =
								riskAlertAssociationService.loadReadableAssociatedMitigations(authCtx, configuration);
						row = new EffectiveConfiguration(level, applicable.scopeId(), platform, configuration, applicable.subjectId(), new ArrayList<>());
						effective.put(key, row);
					}
					// Every agent reaching this configuration through the same key is appended to
					// the one shared row.
					row.appliesTo().add(new AgentReference(agent.infrastructure().name, agent.agent().id));
				}
			}
		}
		return new ConfigurationLists(defined, new ArrayList<>(effective.values()), metrics);
	}

	/** Scope-level configurations are returned with their readable associated mitigations. */
	public List<AlertConfiguration> listDefined(DSSAuthCtx authCtx, Target target) throws Exception {
		List<AlertConfiguration> configurations = switch (target.level()) {
			case GLOBAL -> settingsService.listAlertConfigurations(authCtx);
			case SCOPE -> scopesService.listAlertConfigurations(target.scopeId());
			case PLATFORM -> infrasService.listAlertConfigurations(authCtx, target.platformName());
			case AGENT -> agentsService.listAlertConfigurations(authCtx, target.platformName(), target.agentId());
		};
		// Only scope-level lists get their readable associated mitigations loaded here; other
		// levels return what their service produced.
		if (target.level() == Level.SCOPE) {
			for (AlertConfiguration configuration : configurations) {
				configuration.associatedMitigations =
						riskAlertAssociationService.loadReadableAssociatedMitigations(authCtx, configuration);
			}
		}
		return configurations;
	}

	/** Checks that the caller may write alert configurations at the target level. */
	public void checkWrite(DSSAuthCtx authCtx, Target target) throws Exception {
		switch (target.level()) {
			case GLOBAL -> settingsService.checkAlertConfigurationWrite(authCtx);
			case SCOPE -> {
				// Scope writes are gated by the agent-scope management permission rather than a
				// per-scope check.
				if (!authCtx.getPermissions().mayManageAgentManagementScopes()) {
					throw new CobuildToolValidationException("You may not manage Agent Management agent scopes");
				}
				// The returned scope is discarded; the lookup is made only for its effect, such as
				// failing on an unknown scopeId.
				scopesService.getUnsafe(target.scopeId());
			}
			case PLATFORM -> infrasService.checkAlertConfigurationWrite(authCtx, target.platformName());
			case AGENT -> agentsService.checkAlertConfigurationWrite(authCtx, target.platformName(), target.agentId());
		}
	}

	/**
	 * Order matters: permission is checked before the draft is validated, and both happen before
	 * anything is saved.
	 */
	public AlertConfiguration create(DSSAuthCtx authCtx, Target target, AlertConfiguration configuration, RWTransaction transaction) throws Exception {
		checkWrite(authCtx, target);
		reporterService.validateDraft(authCtx, configuration);
		return switch (target.level()) {
			case GLOBAL -> settingsService.createAlertConfiguration(authCtx, configuration, transaction);
			case SCOPE -> {
				// A null configuration id marks a new scope configuration; the transaction is not
				// passed to the scope service, but reconciliation is deferred until after it
				// commits.
				AlertConfiguration saved = scopesService.saveAlertConfiguration(authCtx, target.scopeId(), null, configuration, false);
				transaction.onPostCommit(reconciliationService::reconcileCurrentConfiguration);
				yield saved;
			}
			case PLATFORM -> infrasService.createAlertConfiguration(authCtx, target.platformName(), configuration, transaction);
			case AGENT -> agentsService.createAlertConfiguration(authCtx, target.platformName(), target.agentId(), configuration, transaction);
		};
	}

	public AlertConfiguration update(DSSAuthCtx authCtx, Target target, String configurationId, AlertConfiguration existing, AlertConfiguration configuration, RWTransaction transaction)
			throws Exception {
		checkWrite(authCtx, target);
		// Id, subject and associated mitigations must match the stored configuration; mitigations
		// are compared by JSON equality, so a differing value fails the update before
		// validateUpdate runs.
		if (!Objects.equals(configuration.id, existing.id)
				|| !Objects.equals(configuration.subjectId, existing.subjectId)
				|| !JSON.jsonEquals(configuration.associatedMitigations, existing.associatedMitigations)) {
			throw new CobuildToolValidationException(
					"Alert configuration ID, subject and associated mitigations cannot be changed through this patch tool");
		}
		reporterService.validateUpdate(authCtx, existing, configuration);
		return switch (target.level()) {
			case GLOBAL -> settingsService.updateAlertConfiguration(authCtx, configurationId, configuration, transaction);
			case SCOPE -> {
				// Same scope save as in create, but with the existing configurationId so the
				// stored configuration is replaced.
				AlertConfiguration saved = scopesService.saveAlertConfiguration(authCtx, target.scopeId(), configurationId, configuration, false);
				transaction.onPostCommit(reconciliationService::reconcileCurrentConfiguration);
				yield saved;
			}
			case PLATFORM -> infrasService.updateAlertConfiguration(authCtx, target.platformName(), configurationId, configuration, transaction);
			case AGENT -> agentsService.updateAlertConfiguration(authCtx, target.platformName(), target.agentId(), configurationId, configuration, transaction);
		};
	}

	/**
	 * Looks up configurationId in the full defined list for the target; what happens when no
	 * configuration matches is left to AlertConfigurationService.get.
	 */
	public AlertConfiguration getDefined(DSSAuthCtx authCtx, Target target, String configurationId) throws Exception {
		return AlertConfigurationService.get(listDefined(authCtx, target), configurationId);
	}
}
