/*
 * Scans a remote DSS node, reached through the infra's named RemoteDSSNodeConnection, and adds the
 * agents it finds to a ScanResult as candidates. Each public method first looks up the connection
 * inside a short read transaction. It then opens a RemoteNodeClient with the unified-monitoring
 * timeouts, which is closed when the method ends. scan picks a listing mode from dip.properties
 * and the remote DSS version, then lists agents either with one dedicated remote call or project
 * by project. The project-by-project path also loads full agent payloads, platform metadata and
 * per-version log dataset settings. The infra's project key and tag selection narrows both the
 * projects and the agents listed, and each candidate is renamed with the infra name and project
 * display name.
 */
package com.daltetra.dip.mira.infras.daltetra;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.RemoteDSSNodeConnection;
import com.daltetra.dip.dao.SavedModel.LLMInteractionLoggingSelection;
import com.daltetra.dip.dao.SavedModel.SavedModelType;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.llm.logging.LLMInteractionLogProcessorSettings;
import com.daltetra.dip.llm.logging.LLMInteractionLogProcessorSettingsService;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredMetadataResolution;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.ScanResult;
import com.daltetra.dip.mira.operations.DamInfraScanResult;
import com.daltetra.dip.nodeclients.RemoteNodeClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Created with new rather than by Spring, so it wires its own services in the constructor. It
 * holds the infra being scanned for its whole life.
 */
public class DaltetraInfraScanner extends InfraScanner {

	/**
	 * Global dip.properties key for the listing mode. A per-infra override uses this key plus "."
	 * plus the infra name.
	 */
	private static final String DSS_AGENTS_LISTING_MODE_PARAM = "dku.mira.daltetra.agentListingMode";
	private static final String DSS_AGENTS_LISTING_MODE_PARAM_BY_INFRA_PREFIX = DSS_AGENTS_LISTING_MODE_PARAM + ".";
	/**
	 * Used when no listing-mode property is set, or when the global one holds a value
	 * fromPropertyValue cannot parse.
	 */
	private static final AgentListingMode DEFAULT_AGENT_LISTING_MODE = AgentListingMode.AUTO;
	/**
	 * In AUTO mode a remote version accepted by isVersionAtLeast against this value selects the
	 * dedicated agents API. Older or unknown versions use the project-by-project fallback.
	 */
	private static final String DSS_AGENTS_LISTING_MIN_VERSION = "15.1.0";

	@Autowired
	private ConnectionsDAO connectionsDAO;

	@Autowired
	private TransactionService transactionService;

	@Autowired
	private LLMInteractionLogProcessorSettingsService llmInteractionLogProcessorSettingsService;

	/**
	 * scan writes the detected remote DSS version back into this object (remoteDSSVersion).
	 */
	private final DaltetraDamInfra infra;

	public DaltetraInfraScanner(AuthCtx authCtx, DaltetraDamInfra infra) {
		super(authCtx);
		this.infra = infra;
		// Fills the @Autowired fields. It must run before any method touches connectionsDAO,
		// transactionService or the log settings service, or they would still be null.
		SpringUtils.getInstance().autowire(this);
	}

	/**
	 * Returns every project the connection can read, ignoring the infra's current scope selection,
	 * so the full set of keys and tags is available to choose from. The read transaction is closed
	 * before the remote client is opened.
	 */
	public DaltetraScopeOptions listScopeOptions() throws Exception {
		RemoteDSSNodeConnection connection;
		try (Transaction ignored = transactionService.beginRead()) {
			connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName,
					RemoteDSSNodeConnection.class);
		}
		try (RemoteNodeClient client = connection.getClient(authCtx,
				DeployerUtils.getUnifiedMonitoringConnectTimeout(),
				DeployerUtils.getUnifiedMonitoringSocketTimeout())) {
			List<ProjectsService.UIProject> projects = client.listProjects();
			DaltetraScopeOptions options = new DaltetraScopeOptions();
			for (ProjectsService.UIProject project : projects) {
				// Null entries, keyless projects and projects whose content the connection cannot
				// read are left out of the options.
				if (project == null
						|| StringUtils.isBlank(project.projectKey)
						|| !project.canReadProjectContent) {
					continue;
				}
				// The display name falls back to the project key when blank. A repeated key
				// overwrites the earlier entry.
				options.projects.put(project.projectKey, StringUtils.defaultIfBlank(project.name, project.projectKey));
				if (project.tags != null) {
					project.tags.stream().filter(StringUtils::isNotBlank).forEach(options.tags::add);
				}
			}
			return options;
		}
	}

	@Deprecated
	public Map<String, String> previewScope() throws Exception {
		RemoteDSSNodeConnection connection;
		try (Transaction ignored = transactionService.beginRead()) {
			connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName,
					RemoteDSSNodeConnection.class);
		}
		try (RemoteNodeClient client = connection.getClient(authCtx,
				DeployerUtils.getUnifiedMonitoringConnectTimeout(),
				DeployerUtils.getUnifiedMonitoringSocketTimeout())) {
			Map<String, String> projects = new TreeMap<>();
			for (ProjectsService.UIProject project : listSelectedProjects(client)) {
				projects.put(project.projectKey, StringUtils.defaultIfBlank(project.name, project.projectKey));
			}
			return projects;
		}
	}

	/**
	 * The agent listing and candidate loop run inside an outer try. Any failure is rethrown as an
	 * IOException naming the infra, unless throwIfAborted throws first.
	 */
	@Override
	public void scan(@NonNull ScanResult result, @NonNull DamInfraScanResult operationResult)
			throws Exception {
		RemoteDSSNodeConnection connection;
		try (Transaction ignored = transactionService.beginRead()) {
			connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName,
					RemoteDSSNodeConnection.class);
		}
		try {
			try (RemoteNodeClient client = connection.getClient(authCtx,
					DeployerUtils.getUnifiedMonitoringConnectTimeout(),
					DeployerUtils.getUnifiedMonitoringSocketTimeout());
					var ah = FutureAborter.pushAutoCloseableHook(client::close)) {
				result.reportProgress("Resolving Daltetra DAM agent listing mode through connection " + infra.connectionName);
				DSSAgentListingResolution resolution = resolveDSSAgentListingResolution(client);
				// Stored before listing starts, so the version (possibly null) is kept on the
				// infra even when the listing below fails.
				infra.remoteDSSVersion = resolution.remoteDSSVersion();
				result.reportProgress("Remote Daltetra DSS version is "
						+ StringUtils.defaultIfBlank(resolution.remoteDSSVersion(), "unknown"));
				logger.infoV(
						"Scanning Daltetra DAM agents for infra %s using %s (remote DSS node: %s, remote DSS version: %s, reason: %s) with ignoreExternalAgent=%s",
						infra.name,
						resolution.mode().logLabel,
						StringUtils.defaultIfBlank(resolution.remoteDSSNodeId(), "unknown"),
						StringUtils.defaultIfBlank(resolution.remoteDSSVersion(), "unknown"),
						resolution.reason(),
						infra.ignoreExternalAgent);

				// Copied into a mutable list because the fallback listing removes projects that
				// answer 401/403 through its iterator. Stream.toList returns an unmodifiable list.
				// The pruned list is then used for display names below.
				List<ProjectsService.UIProject> selectedProjects = new ArrayList<>(listSelectedProjects(client));
				// Keys and tags only count when their selection flag is on. Otherwise an empty
				// list is passed, so the dedicated API gets no filter of that kind.
				List<String> selectedProjectKeys = infra.selectProjectsToScan ? infra.projectKeysToScan : List.of();
				List<String> selectedProjectTags = infra.selectProjectTagsToScan ? infra.projectTagsToScan : List.of();
				boolean scopeSelectionEnabled = infra.selectProjectsToScan || infra.selectProjectTagsToScan;
				result.reportProgress("Listing Daltetra DAM agents using " + resolution.mode().logLabel);
				// When scope selection is on but selects nothing, no remote listing is made. For
				// example, selectProjectsToScan=true with an empty key list and tag selection off
				// gives no agents.
				List<DaltetraKnownAgent> agents = (scopeSelectionEnabled && selectedProjectKeys.isEmpty()
						&& selectedProjectTags.isEmpty())
						? List.of()
						: switch (resolution.mode()) {
						// The dedicated API filters remotely by keys and tags. The fallback
						// instead walks the selectedProjects already filtered by
						// listSelectedProjects.
						case DSS_AGENTS_PUBLIC_API -> client.listDSSAgents(
								infra.ignoreExternalAgent,
								selectedProjectKeys,
								selectedProjectTags);
						case FALLBACK_PUBLIC_APIS -> listDSSAgentsThroughFallbackPublicAPIs(
								client,
								result,
								selectedProjects,
								resolution.remoteDSSVersion());
					};
				if (agents == null) {
					throw new IOException("The remote DSS API returned no agent inventory");
				}

				// Built after the listing so that projects removed by the fallback for 401/403
				// give no name. Agents whose project is missing here are prefixed with their raw
				// project key.
				Map<String, String> projectDisplayNameByKey = new LinkedHashMap<>();
				for (ProjectsService.UIProject project : selectedProjects) {
					projectDisplayNameByKey.put(project.projectKey,
							StringUtils.defaultIfBlank(project.name, project.projectKey));
				}

				result.reportProgress("Daltetra DAM listing returned " + agents.size() + " agent candidate(s)");
				for (DaltetraKnownAgent agent : agents) {
					// Computed before validation, so the warning below can still name a malformed
					// or null agent.
					String agentRef = agent == null
							? "unknown"
							: StringUtils.defaultIfBlank(agent.projectKey, "unknown") + "."
									+ StringUtils.defaultIfBlank(agent.id, "unknown");
					try {
						// A bad agent throws into the catch below, which logs a warning and skips
						// only that agent instead of failing the scan.
						if (agent == null || StringUtils.isBlank(agent.id) || StringUtils.isBlank(agent.projectKey)) {
							throw new IOException(
									"The remote DSS MIRA API returned an agent without a project or identifier");
						}
						// Accepted: a known SavedModelType whose isAgent() is true, or an unknown
						// type (null) with a non-blank remote type string. The fallback keeps the
						// second kind for types this version does not recognize.
						if ((agent.savedModelType != null && !agent.savedModelType.isAgent())
								|| (agent.savedModelType == null && StringUtils.isBlank(agent.remoteSavedModelType))) {
							throw new IOException("The remote DSS MIRA API returned unsupported type "
									+ StringUtils.defaultIfBlank(agent.remoteSavedModelType,
											String.valueOf(agent.savedModelType))
									+ " for agent " + agentRef);
						}
						// Example: infra "prod", project "P1" (named "Project One"), id "a7" and a
						// blank displayName and name. The id becomes "prod.P1.a7" and displayName
						// becomes "Project One > P1.a7".
						String savedModelFullId = agent.projectKey + "." + agent.id;
						agent.infrastructureName = infra.name;
						agent.id = infra.name + "." + savedModelFullId;
						if (StringUtils.isBlank(agent.displayName)) {
							agent.displayName = StringUtils.defaultIfBlank(agent.name, savedModelFullId);
						}
						agent.displayName = StringUtils.defaultIfBlank(projectDisplayNameByKey.get(agent.projectKey),
								agent.projectKey) + " > " + agent.displayName;
						result.addCandidate(agent);
					} catch (Exception e) {
						logger.warnV(e, "Could not add Daltetra DAM agent %s to the scan; skipping it", agentRef);
					} finally {
						// Checked after every agent, including failed ones, so an abort stops the
						// loop promptly.
						result.throwIfAborted();
					}
				}
			}
		} catch (Exception e) {
			// Gives an abort the chance to surface as such before the failure is wrapped in an
			// IOException with the infra name.
			result.throwIfAborted();
			throw new IOException("Failed to list Daltetra DSS agents for infra " + infra.name + ".", e);
		}
	}

	/**
	 * Keeps non-null, keyed, readable projects. When either selection flag is on, a project is
	 * kept if its key is selected OR any of its tags is selected. Example: keys ["A"] and tags
	 * ["t"] keep A and any project tagged t, and drop an untagged C. The result is unmodifiable.
	 */
	private List<ProjectsService.UIProject> listSelectedProjects(RemoteNodeClient client) throws IOException {
		List<ProjectsService.UIProject> projects = client.listProjects();
		List<String> selectedKeys = infra.selectProjectsToScan ? infra.projectKeysToScan : List.of();
		List<String> selectedTags = infra.selectProjectTagsToScan ? infra.projectTagsToScan : List.of();
		boolean scopeSelectionEnabled = infra.selectProjectsToScan || infra.selectProjectTagsToScan;
		return projects.stream()
				.filter(project -> project != null && StringUtils.isNotBlank(project.projectKey))
				.filter(project -> project.canReadProjectContent)
				.filter(project -> !scopeSelectionEnabled
						|| selectedKeys.contains(project.projectKey)
						|| (project.tags != null && project.tags.stream().anyMatch(selectedTags::contains)))
				.toList();
	}

	/**
	 * Walks the given projects one at a time. For each it lists agents, loads each full payload,
	 * resolves platform metadata and, when enabled, per-version log datasets. Projects that answer
	 * 401/403 are removed from the passed list, so the caller must pass a mutable list. Per-agent
	 * failures keep the agent as unresolved or skip it. A keyless project or any other
	 * project-level API error ends the whole listing.
	 */
	private List<DaltetraKnownAgent> listDSSAgentsThroughFallbackPublicAPIs(
		RemoteNodeClient client,
		ScanResult result,
		List<ProjectsService.UIProject> projects,
		String remoteDSSVersion
	) throws IOException, InterruptedException {
		List<DaltetraKnownAgent> agents = new ArrayList<>();
		var metadataResolver = new DaltetraPublicAPIMetadataResolver(client, remoteDSSVersion);

		result.reportProgress("Daltetra project-by-project listing returned " + projects.size() + " project(s)");

		// Read once per listing. Only an explicit TRUE enables log dataset collection below. False
		// and null (unknown) both disable it.
		Boolean remoteAgentInteractionLoggingEnabled = getRemoteAgentInteractionLoggingEnabled(client);
		String remoteAgentInteractionLoggingState = remoteAgentInteractionLoggingEnabled == null
				? "unknown; log datasets will not be collected"
				: remoteAgentInteractionLoggingEnabled ? "enabled" : "disabled";
		result.reportProgress("Remote Daltetra agent interaction logging is " + remoteAgentInteractionLoggingState);
		int processedProjectsCount = 0;
		int totalProjectsCount = projects.size();
		Iterator<ProjectsService.UIProject> projectIterator = projects.iterator();
		while (projectIterator.hasNext()) {
			ProjectsService.UIProject project = projectIterator.next();
			processedProjectsCount++;
			if (project == null || StringUtils.isBlank(project.projectKey)) {
				// Unlike bad agents, a keyless project stops the whole fallback listing. The
				// exception reaches scan's outer catch.
				throw new IOException("The remote DSS public API returned a project without a key");
			}
			String projectLabel = StringUtils.defaultIfBlank(project.name, project.projectKey);
			// Example: name "Sales" and key "SALES" give "Sales (SALES)". A blank name gives just
			// "SALES".
			if (!projectLabel.equals(project.projectKey)) {
				projectLabel = projectLabel + " (" + project.projectKey + ")";
			}
			result.reportProgress("Daltetra project-by-project listing project " + processedProjectsCount + "/"
					+ totalProjectsCount + ": " + projectLabel);
			List<RemoteNodeClient.PublicAPIAgentDTO> projectAgents;
			try {
				projectAgents = listProjectAgentsThroughFallbackPublicAPI(client, project.projectKey);
			} catch (APIError.APIErrorException e) {
				// 401 or 403 means the connection can no longer read this project, so it is
				// dropped and skipped. Any other API error is rethrown and fails the listing.
				if (e.error instanceof APIError error && error.httpStatusCode != null
						&& (error.httpStatusCode == 401 || error.httpStatusCode == 403)) {
					projectIterator.remove();
					logger.warnV(e,
							"Skipping project %s during the Daltetra scan because the connection can no longer read it",
							project.projectKey);
					continue;
				}
				throw e;
			}
			if (projectAgents == null || projectAgents.isEmpty()) {
				result.reportProgress("Daltetra project-by-project listing project " + projectLabel
						+ " returned no agent candidate");
				continue;
			}
			result.reportProgress("Daltetra project-by-project listing project " + projectLabel + " returned "
					+ projectAgents.size() + " raw agent candidate(s)");

			// A per-project lazy cache of the project's own logging selection. It is fetched at
			// most once, on the first version whose mode is INHERIT. After a failed fetch,
			// Available is false and later INHERIT versions of this project are skipped.
			LLMInteractionLoggingSelection remoteProjectInteractionLoggingSelection = null;
			boolean projectInteractionLoggingSelectionLoaded = false;
			boolean projectInteractionLoggingSelectionAvailable = true;
			int acceptedProjectAgentsCount = 0;
			int ignoredExternalProjectAgentsCount = 0;
			int skippedProjectAgentsCount = 0;
			for (RemoteNodeClient.PublicAPIAgentDTO projectAgent : projectAgents) {
				// This continue happens before the try below, so its finally does not run; the
				// abort check is therefore repeated here.
				if (projectAgent == null || StringUtils.isBlank(projectAgent.id)) {
					skippedProjectAgentsCount++;
					logger.warnV("Skipping an agent returned by Daltetra project %s without an identifier",
							project.projectKey);
					result.throwIfAborted();
					continue;
				}
				String remoteAgentType = projectAgent.type;
				SavedModelType projectAgentType = null;
				try {
					// The thrown exception lands in the catch below, which keeps the agent as
					// unresolved with no type. scan then rejects it because both types are
					// missing.
					if (StringUtils.isBlank(remoteAgentType)) {
						throw new IOException(
								"Daltetra agent " + project.projectKey + "." + projectAgent.id + " has no remote agent type");
					}
					try {
						// Example: "python_agent" maps to PYTHON_AGENT. A name unknown to
						// SavedModelType leaves projectAgentType null, and the agent is kept with
						// only its raw type string.
						projectAgentType = SavedModelType.valueOf(remoteAgentType.toUpperCase(Locale.ROOT));
					} catch (IllegalArgumentException e) {
						logger.warnV(e,
								"Preserving Daltetra DAM agent %s.%s with remote type %s unknown to this MIRA version",
								project.projectKey,
								projectAgent.id,
								remoteAgentType);
					}
					// This continue is inside the try, so the finally's abort check still runs.
					if (projectAgentType != null && !projectAgentType.isAgent()) {
						skippedProjectAgentsCount++;
						logger.warnV(
								"Skipping Daltetra DAM agent %s.%s with unsupported remote agent type %s",
								project.projectKey,
								projectAgent.id,
								remoteAgentType);
						continue;
					}
					// Compared against the raw string ignoring case, so the check does not depend
					// on projectAgentType having been parsed.
					if (infra.ignoreExternalAgent
							&& SavedModelType.EXTERNAL_AGENT.name().equalsIgnoreCase(remoteAgentType)) {
						ignoredExternalProjectAgentsCount++;
						logger.debugV(
								"Ignoring external agent %s.%s during project-by-project DAM scan because ignoreExternalAgent=true",
								project.projectKey,
								projectAgent.id);
						continue;
					}
					JsonObject rawSavedModel;
					try {
						// The full payload is preferred. Any failure falls back to a copy of the
						// listing payload, or an empty object when there is none.
						rawSavedModel = client.getProjectAgent(project.projectKey, projectAgent.id);
					} catch (Exception e) {
						logger.warnV(e,
								"Could not load full agent %s.%s through the public API; using the agent listing payload",
								project.projectKey,
								projectAgent.id);
						rawSavedModel = projectAgent.rawAgent == null ? new JsonObject() : projectAgent.rawAgent.deepCopy();
					}

					DaltetraKnownAgent agent = toKnownAgentFromFallback(
							project.projectKey,
							projectAgent,
							projectAgentType,
							remoteAgentType,
							rawSavedModel);
					// The resolver is created once per listing with the remote version and is
					// reused for every agent.
					agent.platformDeclaredConfiguration = metadataResolver.resolve(
							project.projectKey,
							projectAgent.id,
							rawSavedModel);

					// getSelection needs a known type, and logging must be explicitly enabled on
					// the remote node.
					if (projectAgentType != null && Boolean.TRUE.equals(remoteAgentInteractionLoggingEnabled)) {
						try {
							// Gson reads either "versions" or "inlineVersions" into versions. If
							// neither is present, the empty default list remains and no version is
							// processed.
							RemoteAgentLoggingSettings loggingSettings = JSON.gson().fromJson(rawSavedModel,
									RemoteAgentLoggingSettings.class);
							for (RemoteAgentLoggingVersion version : loggingSettings.versions) {
								if (version == null || StringUtils.isBlank(version.versionId)) {
									continue;
								}
								LLMInteractionLoggingSelection versionSelection = version
										.getSelection(projectAgentType);
								if (versionSelection == null || versionSelection.mode == null) {
									continue;
								}
								// An inherited selection needs the project-level selection, which
								// is loaded lazily below.
								if (versionSelection.mode == LLMInteractionLoggingSelection.LoggingMode.INHERIT) {
									if (!projectInteractionLoggingSelectionLoaded) {
										projectInteractionLoggingSelectionLoaded = true;
										result.reportProgress(
												"Loading inherited Daltetra interaction logging settings for project "
														+ projectLabel);
										try {
											remoteProjectInteractionLoggingSelection = client
													.getProjectInteractionLoggingSelection(project.projectKey);
										} catch (Exception e) {
											projectInteractionLoggingSelectionAvailable = false;
											logger.warnV(e,
													"Could not read interaction logging settings for project %s; inherited log datasets will remain unresolved",
													project.projectKey);
										}
									}
									// Inherited versions are skipped when the project settings
									// could not be read, instead of resolving without them.
									if (!projectInteractionLoggingSelectionAvailable) {
										continue;
									}
								}
								DaltetraAgentLogSettings logSettings = resolveAgentLogSettings(
										new AnyLoc(agent.projectKey, agent.savedModelId),
										version.versionId,
										versionSelection,
										remoteProjectInteractionLoggingSelection);
								// Versions that resolve to no log dataset are left out of the map.
								if (logSettings != null) {
									agent.agentLogSettingsByVersion.put(version.versionId, logSettings);
								}
							}
						} catch (Exception e) {
							logger.warnV(e,
									"Could not resolve log settings for Daltetra DAM agent %s.%s; preserving the agent and its platform metadata",
									project.projectKey,
									projectAgent.id);
						}
					}

					agents.add(agent);
					acceptedProjectAgentsCount++;
				} catch (Exception e) {
					logger.warnV(e,
							"Could not collect metadata for Daltetra DAM agent %s.%s; preserving it as unresolved",
							project.projectKey,
							projectAgent.id);
					JsonObject listingPayload = projectAgent.rawAgent == null
							? new JsonObject()
							: projectAgent.rawAgent.deepCopy();
					DaltetraKnownAgent unresolvedAgent = toKnownAgentFromFallback(
							project.projectKey,
							projectAgent,
							projectAgentType,
							remoteAgentType,
							listingPayload);
					// Overrides the key and ids toKnownAgentFromFallback may have taken from the
					// payload, using the project being scanned and the listing id.
					unresolvedAgent.projectKey = project.projectKey;
					unresolvedAgent.savedModelId = projectAgent.id;
					unresolvedAgent.id = projectAgent.id;
					unresolvedAgent.markPlatformMetadataUnresolved(
							new AnyLoc(unresolvedAgent.projectKey, unresolvedAgent.savedModelId).getFullName(),
							PlatformDeclaredMetadataResolution.Error.UNAVAILABLE);
					agents.add(unresolvedAgent);
					acceptedProjectAgentsCount++;
				} finally {
					// Runs after each agent, whether it was accepted, skipped through continue, or
					// failed.
					result.throwIfAborted();
				}
			}
			// Per-project totals. totalCandidates is cumulative over all projects processed so
			// far.
			result.reportProgress("Daltetra project-by-project listing project " + projectLabel
					+ " added " + acceptedProjectAgentsCount + " agent candidate(s)"
					+ ", ignoredExternal=" + ignoredExternalProjectAgentsCount
					+ ", skipped=" + skippedProjectAgentsCount
					+ ", totalCandidates=" + agents.size());
		}
		return agents;
	}

	/**
	 * Returns null when the general settings cannot be read, so log collection is turned off
	 * instead of the scan failing. 401/403 is logged at info level and other errors at warn level.
	 */
	private @Nullable Boolean getRemoteAgentInteractionLoggingEnabled(RemoteNodeClient client) {
		try {
			return parseAgentInteractionLoggingEnabled(client.getGeneralSettings());
		} catch (APIError.APIErrorException e) {
			if (e.error instanceof APIError error && error.httpStatusCode != null
					&& (error.httpStatusCode == 401 || error.httpStatusCode == 403)) {
				logger.infoV(e,
						"The remote Daltetra connection cannot read the interaction logging flag; log datasets will not be collected");
			} else {
				logger.warnV(e,
						"Could not read the remote Daltetra interaction logging flag; log datasets will not be collected");
			}
			return null;
		} catch (IOException e) {
			logger.warnV(e,
					"Could not read the remote Daltetra interaction logging flag; log datasets will not be collected");
			return null;
		}
	}

	/**
	 * Reads generativeAISettings.agentInteractionLoggingEnabled. It returns null for null
	 * settings, a missing or non-object generativeAISettings, or a value that is not a JSON
	 * boolean. Example: the string "true" gives null, not TRUE.
	 */
	static @Nullable Boolean parseAgentInteractionLoggingEnabled(JsonObject generalSettings) {
		JsonElement generativeAISettings = generalSettings == null ? null : generalSettings.get("generativeAISettings");
		if (!(generativeAISettings instanceof JsonObject settings)) {
			return null;
		}
		JsonElement enabled = settings.get("agentInteractionLoggingEnabled");
		return enabled != null
				&& enabled.isJsonPrimitive()
				&& enabled.getAsJsonPrimitive().isBoolean()
				? enabled.getAsBoolean()
				: null;
	}

	/**
	 * Turns one known remote failure into an IOException with a clearer message. That IOException
	 * is not an APIErrorException, so the caller's 401/403 handling does not catch it and the
	 * fallback listing fails.
	 */
	private List<RemoteNodeClient.PublicAPIAgentDTO> listProjectAgentsThroughFallbackPublicAPI(RemoteNodeClient client,
			String projectKey) throws IOException {
		try {
			return client.listProjectAgents(projectKey);
		} catch (APIError.APIErrorException e) {
			if (!isRemoteNullSavedModelTypeAgentListingError(e)) {
				throw e;
			}
			throw new IOException("Could not list Daltetra DAM agents for project " + projectKey
					+ " because the remote API returned a saved model without a type", e);
		}
	}

	/**
	 * Searches the exception message together with the error's message and detailedMessage. Nulls
	 * count as empty. It matches when both "sm.savedModelType" and "isAgent()" appear, or when
	 * both "NullPointerException" and "Internal error" appear.
	 */
	private static boolean isRemoteNullSavedModelTypeAgentListingError(APIError.APIErrorException e) {
		String message = e == null ? "" : StringUtils.defaultString(e.getMessage());
		if (e != null && e.error != null) {
			message += "\n" + StringUtils.defaultString(e.error.message)
					+ "\n" + StringUtils.defaultString(e.error.detailedMessage);
		}
		return (StringUtils.contains(message, "sm.savedModelType")
				&& StringUtils.contains(message, "isAgent()"))
				|| (StringUtils.contains(message, "NullPointerException")
						&& StringUtils.contains(message, "Internal error"));
	}

	/**
	 * Builds an agent that prefers the payload's trimmed non-blank strings over the listing DTO.
	 * projectKey falls back from the payload to the DTO to the scanned project. id equals
	 * savedModelId here, and scan later prefixes it. rawSavedModel must not be null because tags
	 * are read from it directly. A tags array in the payload wins even when empty, and its
	 * non-string entries are dropped.
	 */
	private DaltetraKnownAgent toKnownAgentFromFallback(
			String projectKey,
			RemoteNodeClient.PublicAPIAgentDTO projectAgent,
			SavedModelType savedModelType,
			String remoteSavedModelType,
			JsonObject rawSavedModel) {
		DaltetraKnownAgent agent = new DaltetraKnownAgent();
		agent.projectKey = StringUtils.defaultIfBlank(getString(rawSavedModel, "projectKey"),
				StringUtils.defaultIfBlank(projectAgent.projectKey, projectKey));
		agent.savedModelId = StringUtils.defaultIfBlank(getString(rawSavedModel, "id"), projectAgent.id);
		agent.id = agent.savedModelId;
		agent.name = StringUtils.defaultIfBlank(getString(rawSavedModel, "name"), projectAgent.name);
		agent.savedModelType = savedModelType;
		agent.remoteSavedModelType = remoteSavedModelType;
		agent.description = StringUtils.defaultIfBlank(getString(rawSavedModel, "description"), projectAgent.description);
		agent.activeVersion = StringUtils.defaultIfBlank(getString(rawSavedModel, "activeVersion"), projectAgent.activeVersion);
		agent.tags = new ArrayList<>();
		JsonElement rawTags = rawSavedModel.get("tags");
		if (rawTags != null && rawTags.isJsonArray()) {
			for (JsonElement rawTag : rawTags.getAsJsonArray()) {
				if (rawTag != null && rawTag.isJsonPrimitive() && rawTag.getAsJsonPrimitive().isString()) {
					agent.tags.add(rawTag.getAsString());
				}
			}
		} else if (projectAgent.tags != null) {
			agent.tags.addAll(projectAgent.tags);
		}
		agent.displayName = agent.name;
		agent.agentLogSettingsByVersion = new LinkedHashMap<>();
		return agent;
	}

	/**
	 * Returns a trimmed string, or null for a null object or key, a missing key, a non-string
	 * value, or a blank string. Example: " " and 42 both give null.
	 */
	private static String getString(JsonObject object, String key) {
		if (object == null || key == null) {
			return null;
		}
		JsonElement value = object.get(key);
		if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
			return null;
		}
		return StringUtils.trimToNull(value.getAsString());
	}

	/**
	 * Delegates to the log processor settings service. It returns null when the result has no
	 * datasetLoc, otherwise it records the agent and dataset full names with the version.
	 */
	private DaltetraAgentLogSettings resolveAgentLogSettings(
			AnyLoc agentLoc,
			String agentVersion,
			LLMInteractionLoggingSelection versionInteractionLoggingSelection,
			LLMInteractionLoggingSelection remoteProjectInteractionLoggingSelection) {
		LLMInteractionLogProcessorSettings agentLogProcessorSettings =
				llmInteractionLogProcessorSettingsService.resolveLLMInteractionLogProcessorSettings(
						agentLoc,
						agentVersion,
						versionInteractionLoggingSelection,
						remoteProjectInteractionLoggingSelection);
		if (agentLogProcessorSettings.datasetLoc == null) {
			return null;
		}
		DaltetraAgentLogSettings logSettings = new DaltetraAgentLogSettings();
		logSettings.agentFullName = agentLoc.getFullName();
		logSettings.datasetFullName = agentLogProcessorSettings.datasetLoc.getFullName();
		logSettings.agentVersion = agentVersion;
		return logSettings;
	}

	/**
	 * Gson target for reading only the per-version logging selections out of an agent payload.
	 */
	private static class RemoteAgentLoggingSettings {
		@SerializedName(value = "versions", alternate = "inlineVersions")
		public List<RemoteAgentLoggingVersion> versions = new ArrayList<>();
	}

	private static class RemoteAgentLoggingVersion {
		public String versionId;
		public RemoteAgentSettings pythonAgentSettings;
		public RemoteAgentSettings pluginAgentSettings;
		public RemoteAgentSettings toolsUsingAgentSettings;
		public RemoteAgentSettings structuredAgentSettings;
		public RemoteAgentSettings externalAgentSettings;

		/**
		 * The type must not be null, or the switch throws; the caller checks this. A missing
		 * settings block, or a missing selection inside it, is treated as inherited. Non-agent
		 * types fall to default.
		 */
		private LLMInteractionLoggingSelection getSelection(SavedModelType savedModelType) {
			RemoteAgentSettings settings = switch (savedModelType) {
				case PYTHON_AGENT -> pythonAgentSettings;
				case PLUGIN_AGENT -> pluginAgentSettings;
				case TOOLS_USING_AGENT -> toolsUsingAgentSettings;
				case STRUCTURED_AGENT -> structuredAgentSettings;
				case EXTERNAL_AGENT -> externalAgentSettings;
				default -> null;
			};
			if (settings == null || settings.interactionLoggingSelection == null) {
				return LLMInteractionLoggingSelection.inherited();
			}
			return settings.interactionLoggingSelection;
		}
	}

	private static class RemoteAgentSettings {
		/**
		 * Defaults to inherited when the JSON block has no selection. getSelection also treats a
		 * null selection as inherited.
		 */
		public LLMInteractionLoggingSelection interactionLoggingSelection = LLMInteractionLoggingSelection.inherited();
	}

	/**
	 * Always queries node info first, even when the mode is forced, so the node id and version can
	 * be reported. Failures are only recorded as a reason. A forced mode wins next. Then a blank
	 * version selects the fallback, and finally the version comparison decides.
	 */
	private DSSAgentListingResolution resolveDSSAgentListingResolution(RemoteNodeClient client) {
		var configuredMode = getConfiguredAgentListingMode();
		String remoteDSSNodeId = null;
		String remoteDSSVersion = null;
		String versionLookupFailureReason = null;
		try {
			RemoteNodeClient.DSSNodeInfo nodeInfo = client.getDSSNodeInfo();
			remoteDSSNodeId = nodeInfo.nodeId;
			remoteDSSVersion = nodeInfo.dssVersion;
			if (StringUtils.isBlank(remoteDSSVersion)) {
				versionLookupFailureReason = "remote DSS version is missing from /publicapi/instance-info";
				logger.warnV("No dssVersion was returned by /publicapi/instance-info through connection %s while scanning infra %s.",
						infra.connectionName,
						infra.name);
			}
		} catch (IOException e) {
			versionLookupFailureReason = "remote DSS version could not be determined from /publicapi/instance-info";
			logger.warnV(e,
					"Failed to determine the remote DSS version from /publicapi/instance-info through connection %s while scanning infra %s",
					infra.connectionName,
					infra.name);
		}

		// configuredMode is not AUTO here, so toExecutionMode cannot throw.
		if (configuredMode.mode != AgentListingMode.AUTO) {
			return new DSSAgentListingResolution(
					configuredMode.mode.toExecutionMode(),
					remoteDSSNodeId,
					remoteDSSVersion,
			"forced by dip.properties " + configuredMode.propertyName + "=" + configuredMode.rawValue);
		}

		if (StringUtils.isBlank(remoteDSSVersion)) {
			return new DSSAgentListingResolution(
					AgentListingExecutionMode.FALLBACK_PUBLIC_APIS,
					remoteDSSNodeId,
					null,
					getAutoSelectionReason(
							configuredMode,
							versionLookupFailureReason == null
									? "remote DSS version could not be determined"
									: versionLookupFailureReason));
		}

		if (DaltetraDSSVersionUtils.isVersionAtLeast(remoteDSSVersion, DSS_AGENTS_LISTING_MIN_VERSION)) {
			return new DSSAgentListingResolution(
					AgentListingExecutionMode.DSS_AGENTS_PUBLIC_API,
					remoteDSSNodeId,
					remoteDSSVersion,
					getAutoSelectionReason(configuredMode, "remote DSS version is at least " + DSS_AGENTS_LISTING_MIN_VERSION));
		}

		return new DSSAgentListingResolution(
				AgentListingExecutionMode.FALLBACK_PUBLIC_APIS,
				remoteDSSNodeId,
				remoteDSSVersion,
				getAutoSelectionReason(
						configuredMode,
						"remote DSS version is older than " + DSS_AGENTS_LISTING_MIN_VERSION));
	}

	/**
	 * The per-infra key, e.g. "dku.mira.daltetra.agentListingMode.prod" for infra "prod", takes
	 * precedence. An invalid per-infra value falls through to the global key. An absent or invalid
	 * global value yields AUTO with explicit=false.
	 */
	private ConfiguredAgentListingMode getConfiguredAgentListingMode() {
		String infraSpecificParamName = DSS_AGENTS_LISTING_MODE_PARAM_BY_INFRA_PREFIX + infra.name;
		String rawInfraSpecificMode = DKUApp.getParams().getParam(infraSpecificParamName, null, true);
		if (rawInfraSpecificMode != null) {
			AgentListingMode mode = AgentListingMode.fromPropertyValue(rawInfraSpecificMode);
			if (mode != null) {
				return new ConfiguredAgentListingMode(mode, infraSpecificParamName, rawInfraSpecificMode, true);
			}
			// Falls through to the global key after this warning.
			logger.warnV(
					"Invalid value '%s' for dip.properties key %s. Supported values are: %s, %s, %s. Using %s instead.",
					rawInfraSpecificMode,
					infraSpecificParamName,
					AgentListingMode.AUTO.propertyValue(),
					AgentListingMode.DSS_AGENTS_PUBLIC_API.propertyValue(),
					AgentListingMode.FALLBACK_PUBLIC_APIS.propertyValue(),
					DSS_AGENTS_LISTING_MODE_PARAM);
		}

		String rawMode = DKUApp.getParams().getParam(DSS_AGENTS_LISTING_MODE_PARAM, null, true);
		if (rawMode == null) {
			// explicit=false keeps the reason free of a "configured by" prefix.
			return new ConfiguredAgentListingMode(DEFAULT_AGENT_LISTING_MODE, DSS_AGENTS_LISTING_MODE_PARAM, DEFAULT_AGENT_LISTING_MODE.propertyValue(), false);
		}
		AgentListingMode mode = AgentListingMode.fromPropertyValue(rawMode);
		if (mode != null) {
			return new ConfiguredAgentListingMode(mode, DSS_AGENTS_LISTING_MODE_PARAM, rawMode, true);
		}
		logger.warnV(
				"Invalid value '%s' for dip.properties key %s. Supported values are: %s, %s, %s. Using %s instead.",
				rawMode,
				DSS_AGENTS_LISTING_MODE_PARAM,
				AgentListingMode.AUTO.propertyValue(),
				AgentListingMode.DSS_AGENTS_PUBLIC_API.propertyValue(),
				AgentListingMode.FALLBACK_PUBLIC_APIS.propertyValue(),
				DEFAULT_AGENT_LISTING_MODE.propertyValue());
		return new ConfiguredAgentListingMode(DEFAULT_AGENT_LISTING_MODE, DSS_AGENTS_LISTING_MODE_PARAM, DEFAULT_AGENT_LISTING_MODE.propertyValue(), false);
	}

	/**
	 * Example: a global value of "auto" gives "configured by dip.properties
	 * dku.mira.daltetra.agentListingMode=auto; remote DSS version is older than 15.1.0".
	 */
	private String getAutoSelectionReason(ConfiguredAgentListingMode configuredMode, String reason) {
		if (!configuredMode.explicit) {
			return reason;
		}
		return "configured by dip.properties " + configuredMode.propertyName + "=" + configuredMode.rawValue
				+ "; " + reason;
	}

	/**
	 * Modes accepted in dip.properties. AUTO is resolved from the remote version before listing.
	 */
	private enum AgentListingMode {
		AUTO("auto"),
		DSS_AGENTS_PUBLIC_API("dss_agents_public_api"),
		FALLBACK_PUBLIC_APIS("fallback_public_apis");

		private final String propertyValue;

		AgentListingMode(String propertyValue) {
			this.propertyValue = propertyValue;
		}

		private String propertyValue() {
			return propertyValue;
		}

		/**
		 * AUTO has no execution mode. Callers must resolve it first, as
		 * resolveDSSAgentListingResolution does.
		 */
		private AgentListingExecutionMode toExecutionMode() {
			return switch (this) {
				case AUTO -> throw new IllegalStateException("AUTO must be resolved before execution");
				case DSS_AGENTS_PUBLIC_API -> AgentListingExecutionMode.DSS_AGENTS_PUBLIC_API;
				case FALLBACK_PUBLIC_APIS -> AgentListingExecutionMode.FALLBACK_PUBLIC_APIS;
			};
		}

		private static AgentListingMode fromPropertyValue(String rawValue) {
			// Example: " Fallback-Public-APIs " normalizes to "fallback_public_apis". A null or
			// unmatched value returns null.
			String normalized = StringUtils.trimToEmpty(rawValue).toLowerCase(Locale.ROOT).replace('-', '_');
			for (AgentListingMode mode : values()) {
				if (mode.propertyValue.equals(normalized)) {
					return mode;
				}
			}
			return null;
		}
	}

	/**
	 * The two ways agents are actually listed. logLabel appears in progress and log messages.
	 */
	private enum AgentListingExecutionMode {
		DSS_AGENTS_PUBLIC_API("the dedicated DSS agents public API"),
		FALLBACK_PUBLIC_APIS("project-by-project public APIs");

		private final String logLabel;

		AgentListingExecutionMode(String logLabel) {
			this.logLabel = logLabel;
		}
	}

	/**
	 * remoteDSSNodeId and remoteDSSVersion may be null when node info could not be read. reason is
	 * logged by scan.
	 */
	private record DSSAgentListingResolution(
			AgentListingExecutionMode mode,
			String remoteDSSNodeId,
			String remoteDSSVersion,
			String reason
	) {
	}

	/**
	 * explicit is true only when a property value was read and parsed successfully.
	 */
	private record ConfiguredAgentListingMode(
		AgentListingMode mode,
		String propertyName,
		String rawValue,
		boolean explicit
	) {
	}

	/**
	 * Declared last, but field initializers run right after the super constructor call, so it is
	 * set before the constructor body runs.
	 */
	private final DKULogger logger = DKULogger.getLogger("dku.mira.daltetra.scanner");

}
