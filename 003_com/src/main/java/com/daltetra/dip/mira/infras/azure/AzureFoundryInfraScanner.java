/*
 * Finds Azure AI Foundry agents for one infra by walking subscriptions, then Foundry accounts,
 * then projects, then each project's agents, and turns each agent into a candidate added to the
 * ScanResult. The connection is loaded once, and the management client and the project data-plane
 * client are opened together and passed down every level. Both clients close when the scan ends.
 * Inside each loop, a bad entry or a failed call is logged and skipped with its children, so the
 * walk goes on with the next sibling. Each project's App Insights resource id is resolved once and
 * set on every agent of that project.
 */
package com.daltetra.dip.mira.infras.azure;

import com.daltetra.dip.connections.AzureAIFoundryDAMConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.ScanResult;
import com.daltetra.dip.mira.infras.azure.AzureFoundryProjectDataPlaneClient.AzureFoundryProjectAccessException;
import com.daltetra.dip.mira.infras.azure.AzureFoundryProjectDataPlaneClient.ProjectAgent;
import com.daltetra.dip.mira.infras.azure.AzureFoundryProjectDataPlaneClient.ProjectAgentDefinition;
import com.daltetra.dip.mira.infras.azure.AzureFoundryProjectDataPlaneClient.ProjectAgentVersion;
import com.daltetra.dip.mira.infras.azure.AzureResourceManagementClient.FoundryAccount;
import com.daltetra.dip.mira.infras.azure.AzureResourceManagementClient.FoundryProject;
import com.daltetra.dip.mira.infras.azure.AzureResourceManagementClient.ProjectConnection;
import com.daltetra.dip.mira.infras.azure.AzureResourceManagementClient.Subscription;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Scans the single AzureFoundryDamInfra given at construction; its name goes into log lines, agent
 * fields and agent ids, and its connectionName selects the connection.
 */
public class AzureFoundryInfraScanner extends InfraScanner{
	private static final DKULogger logger = DKULogger.getLogger("dku.mira.azurefoundry.scanner");

	/**
	 * Both injected fields are set by the autowire call at the end of the constructor, so they are
	 * null until it has run.
	 */
	@Autowired
	private ConnectionsDAO connectionsDAO;
	@Autowired
	private TransactionService transactionService;

	private final AzureFoundryDamInfra infra;

	public AzureFoundryInfraScanner(AuthCtx authCtx, AzureFoundryDamInfra infra) {
		super(authCtx);
		this.infra = infra;
		// Runs last so that the injected DAO and transaction service exist before scan calls
		// getConnection.
		SpringUtils.getInstance().autowire(this);
	}

	@Override
	public void scan(ScanResult result) throws Exception {
		AzureAIFoundryDAMConnection connection = getConnection();
		try (AzureResourceManagementClient client = new AzureResourceManagementClient(connection, authCtx);
			 AzureFoundryProjectDataPlaneClient projectClient = new AzureFoundryProjectDataPlaneClient(connection, authCtx)) {
			result.reportProgress("Listing Azure subscriptions");
			List<Subscription> subscriptions = client.listSubscriptions();
			result.reportProgress("Azure subscription listing returned " + subscriptions.size() + " subscription(s)");
			for (Subscription subscription : subscriptions) {
				try {
					// A null entry or one with no subscriptionId is turned into an exception here,
					// so the catch below logs it with context instead of a later call failing
					// without it.
					if (subscription == null) {
						throw new IllegalArgumentException("Azure subscription entry is null (" + describeSubscription(infra.name, null) + ")");
					}
					if (StringUtils.isBlank(subscription.subscriptionId)) {
						throw new IllegalArgumentException("Azure subscription entry has no subscriptionId (" + describeSubscription(infra.name, subscription) + ")");
					}
					scanSubscription(client, projectClient, result, subscription);
				} catch (Exception e) {
					// The null checks are repeated because the subscription that reached this
					// catch may itself be null.
					logger.warnV(e, "Skipping Azure subscription %s (%s) for infra %s", (subscription == null ? null : subscription.displayName), (subscription == null ? null : subscription.subscriptionId), infra.name);
				}
			}
		}
	}

	/**
	 * If account listing throws, the IOException goes to the per-subscription catch in scan, and
	 * only this subscription is skipped.
	 */
	private void scanSubscription(AzureResourceManagementClient client,
								  AzureFoundryProjectDataPlaneClient projectClient,
								  ScanResult result,
								  Subscription subscription) throws IOException {
		result.reportProgress("Listing Azure Foundry accounts for subscription " + subscription.subscriptionId);
		List<FoundryAccount> accounts = client.listAccounts(subscription.subscriptionId);
		result.reportProgress("Azure subscription " + subscription.subscriptionId + " returned " + accounts.size() + " Foundry account(s)");
		for (FoundryAccount account : accounts) {
			try {
				if (account == null) {
					throw new IllegalArgumentException("Azure Foundry account entry is null (" + describeAccount(subscription, null) + ")");
				}
				if (StringUtils.isBlank(account.id)) {
					throw new IllegalArgumentException("Azure Foundry account entry has no id (" + describeAccount(subscription, account) + ")");
				}
				if (StringUtils.isBlank(account.name)) {
					throw new IllegalArgumentException("Azure Foundry account entry has no name (" + describeAccount(subscription, account) + ")");
				}
				// Accounts that fail the Foundry test are skipped without any log line, unlike
				// malformed entries, which are logged.
				if (!isPotentialFoundryAccount(account)) {
					continue;
				}
				// Subscription id, resource group and account name below come from the reference
				// built from account.id, not from the Subscription object.
				scanAccount(client, projectClient, result, subscription, AzureFoundryAccountRef.fromResourceId(account.id));
			} catch (Exception e) {
				logger.warnV(e, "Skipping Azure Foundry account %s (id=%s, subscription=%s) for infra %s", (account == null ? null : account.name), (account == null ? null : account.id), subscription.subscriptionId, infra.name);
			}
		}
	}

	private AzureAIFoundryDAMConnection getConnection() throws Exception {
		// The read transaction is open only while the connection is loaded, and it closes before
		// the connection is returned.
		try (Transaction t = transactionService.beginRead()) {
			return connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, AzureAIFoundryDAMConnection.class);
		}
	}

	/**
	 * A failed project listing goes back to the per-account catch in scanSubscription, so every
	 * project of this account is skipped.
	 */
	private void scanAccount(AzureResourceManagementClient client,
							 AzureFoundryProjectDataPlaneClient projectClient,
							 ScanResult result,
							 Subscription subscription,
							 AzureFoundryAccountRef azureFoundryAccountRef) throws IOException {
		result.reportProgress("Listing Azure Foundry projects for account " + azureFoundryAccountRef.resourceFoundryName);
		List<FoundryProject> projects = client.listProjects(azureFoundryAccountRef);
		result.reportProgress("Azure Foundry account " + azureFoundryAccountRef.resourceFoundryName + " returned " + projects.size() + " project(s)");
		for (FoundryProject project : projects) {
			try {
				if (project == null) {
					throw new IllegalArgumentException("Azure Foundry project entry is null (" + describeProject(subscription, azureFoundryAccountRef, null) + ")");
				}
				if (StringUtils.isBlank(project.name)) {
					throw new IllegalArgumentException("Azure Foundry project entry has no name (" + describeProject(subscription, azureFoundryAccountRef, project) + ")");
				}
				// The project reference takes its first three parts from the account reference and
				// its last from the raw project.name; normalization happens later, in
				// toKnownAgent.
				AzureFoundryProjectRef azureFoundryProjectRef = new AzureFoundryProjectRef(azureFoundryAccountRef.subscriptionId, azureFoundryAccountRef.resourceGroupName, azureFoundryAccountRef.resourceFoundryName, project.name);
				scanProject(client, projectClient, result, subscription, azureFoundryAccountRef, azureFoundryProjectRef, project);
			} catch (Exception e) {
				logger.warnV(e, "Skipping Azure Foundry project %s (id=%s, account=%s, subscription=%s) for infra %s", (project == null ? null : project.name), (project == null ? null : project.id), azureFoundryAccountRef.resourceFoundryName, azureFoundryAccountRef.subscriptionId, infra.name);
			}
		}
	}

	/**
	 * Resolving App Insights cannot stop the project, because a failure only leaves the id null. A
	 * failure to list agents ends the project with no candidates. Each agent is then converted on
	 * its own, so one bad agent drops only itself.
	 */
	private void scanProject(AzureResourceManagementClient client,
							 AzureFoundryProjectDataPlaneClient projectClient,
							 ScanResult result,
							 Subscription subscription,
							 AzureFoundryAccountRef azureFoundryAccountRef,
							 AzureFoundryProjectRef azureFoundryProjectRef,
							 FoundryProject project) {
		String applicationInsightsResourceId = null;
		try {
			applicationInsightsResourceId = resolveApplicationInsightsResourceId(client, azureFoundryProjectRef);
		} catch (Exception e) {
			logger.warnV(e, "Could not resolve App Insights connection for Azure Foundry project %s/%s on infra %s", azureFoundryProjectRef.resourceFoundryName(), azureFoundryProjectRef.projectName(), infra.name);
		}
		final List<ProjectAgent> agents;
		try {
			result.reportProgress("Listing Azure Foundry agents for project " + azureFoundryProjectRef.projectName());
			agents = projectClient.listAgents(azureFoundryProjectRef);
			result.reportProgress("Azure Foundry project " + azureFoundryProjectRef.projectName() + " returned " + agents.size() + " agent(s)");
		} catch (AzureFoundryProjectAccessException e) {
			// This access-denied case is logged without the stack trace, with the HTTP status and
			// the role needed for read access, and other errors are logged with their exception.
			logger.warnV("Skipping Azure Foundry project agent inventory for %s/%s on infra %s because the connection is missing Azure Foundry data-plane access. Grant the built-in Azure AI User role or a custom role including Microsoft.CognitiveServices/accounts/AIServices/agents/read. HTTP status=%d", azureFoundryProjectRef.resourceFoundryName(), azureFoundryProjectRef.projectName(), infra.name, e.statusCode);
			return;
		} catch (Exception e) {
			logger.warnV(e, "Could not list Azure Foundry project agents for %s/%s in infra %s", azureFoundryProjectRef.resourceFoundryName(), azureFoundryProjectRef.projectName(), infra.name);
			return;
		}
		for (ProjectAgent projectAgent : agents) {
			try {
				result.addCandidate(toKnownAgent(infra.name, subscription, azureFoundryAccountRef, project, projectAgent, applicationInsightsResourceId));
			} catch (Exception e) {
				logger.warnV(e, "Skipping Azure Foundry agent %s/%s for infra %s", azureFoundryProjectRef.projectName(), (projectAgent == null ? null : projectAgent.name), infra.name);
			}
		}
	}

	/**
	 * Keeps only non-null connections whose category equals "AppInsights" in any letter case. With
	 * none it returns null, and with one it returns that connection's target. With several, it
	 * returns the target of the single one marked default and throws otherwise. For example, three
	 * matches with two defaults throw, and scanProject then leaves the id null.
	 */
	private String resolveApplicationInsightsResourceId(AzureResourceManagementClient client, AzureFoundryProjectRef projectRef) throws IOException {
		List<ProjectConnection> projectConnections = client.listConnections(projectRef);
		List<ProjectConnection> appInsightsConnections = projectConnections.stream()
		        .filter(connection -> connection != null && connection.properties != null && StringUtils.equalsIgnoreCase(connection.properties.category, "AppInsights"))
		        .toList();
		if (appInsightsConnections.isEmpty()) {
			logger.debugV("There is no App Insights connection configured for Azure Foundry project %s/%s for infra %s", projectRef.resourceFoundryName(), projectRef.projectName(), infra.name);
			return null;
		}
		if (appInsightsConnections.size() > 1) {
			List<ProjectConnection> defaultAppInsightsConnections = appInsightsConnections.stream()
			        .filter(appInsightsConnection -> appInsightsConnection.properties.isDefault)
			        .toList();
			if (defaultAppInsightsConnections.size() == 1) {
				return defaultAppInsightsConnections.get(0).properties.target;
			}
			throw new IllegalArgumentException(String.format("Multiple App Insights connections are configured for Azure Foundry project %s/%s and there is no unique default (subscriptionId=%s, resourceGroupName=%s)", projectRef.resourceFoundryName(), projectRef.projectName(), projectRef.subscriptionId(), projectRef.resourceGroupName()));
		}
		return appInsightsConnections.get(0).properties.target;
	}

	/**
	 * Accepts an account whose kind is "AIServices" in any letter case, or whose properties
	 * explicitly set allowProjectManagement to true. A null account, null properties or a null
	 * flag count as false.
	 */
	static boolean isPotentialFoundryAccount(FoundryAccount account) {
		return account != null && (StringUtils.equalsIgnoreCase(account.kind, "AIServices") || (account.properties != null && Boolean.TRUE.equals(account.properties.allowProjectManagement)));
	}

	/**
	 * Validates the agent entry and throws IllegalArgumentException with a context string when the
	 * name, id, latest version or its definition is missing. It then copies trimmed values, using
	 * null for blank text, into a new AzureFoundryKnownAgent.
	 */
	static AzureFoundryKnownAgent toKnownAgent(String infraName,
											   Subscription subscription,
											   AzureFoundryAccountRef azureFoundryAccountRef,
											   FoundryProject project,
											   ProjectAgent projectAgent,
											   String applicationInsightsResourceId) {
		if (projectAgent == null) {
			throw new IllegalArgumentException("Azure Foundry project agent entry is null (" + describeProjectAgent(subscription, azureFoundryAccountRef, project, null) + ")");
		}
		if (StringUtils.isBlank(projectAgent.name)) {
			throw new IllegalArgumentException("Azure Foundry project agent entry has no name (" + describeProjectAgent(subscription, azureFoundryAccountRef, project, projectAgent) + ")");
		}
		if (StringUtils.isBlank(projectAgent.id)) {
			throw new IllegalArgumentException("Azure Foundry project agent entry has no id (" + describeProjectAgent(subscription, azureFoundryAccountRef, project, projectAgent) + ")");
		}
		if (projectAgent.versions == null || projectAgent.versions.latest == null) {
			throw new IllegalArgumentException("Azure Foundry project agent entry has no latest version (" + describeProjectAgent(subscription, azureFoundryAccountRef, project, projectAgent) + ")");
		}
		AzureFoundryKnownAgent agent = new AzureFoundryKnownAgent();
		// Normalized once and reused, so the provider URL and the agent id both use the same
		// project name.
		String normalizedProjectName = AzureFoundryProjectRef.normalizeProjectName(project.name);
		ProjectAgentVersion latestVersion = projectAgent.versions.latest;
		if (latestVersion.definition == null) {
			throw new IllegalArgumentException("Azure Foundry project agent latest version has no definition (" + describeProjectAgent(subscription, azureFoundryAccountRef, project, projectAgent) + ")");
		}
		ProjectAgentDefinition definition = latestVersion.definition;
		agent.infrastructureName = infraName;
		agent.subscriptionId = azureFoundryAccountRef.subscriptionId;
		agent.subscriptionDisplayName = subscription.displayName;
		agent.resourceGroupName = azureFoundryAccountRef.resourceGroupName;
		agent.foundryResourceName = azureFoundryAccountRef.resourceFoundryName;
		agent.projectResourceId = project.id;
		agent.projectName = normalizedProjectName;
		agent.applicationInsightsResourceId = applicationInsightsResourceId;
		agent.azureAgentObjectId = StringUtils.trimToNull(projectAgent.id);
		// The version comes from getRunnableAgentVersion on the whole agent, not directly from
		// versions.latest, so it may differ from the version whose description and kind are
		// copied.
		agent.azureAgentVersion = AzureFoundryProjectDataPlaneClient.getRunnableAgentVersion(projectAgent);
		agent.agentName = StringUtils.trimToNull(projectAgent.name);
		// The kind is trimmed and lower-cased, and a blank kind stays null.
		agent.agentKind = StringUtils.lowerCase(StringUtils.trimToNull(definition.kind));
		agent.agentDescription = StringUtils.trimToNull(latestVersion.description);
		// Both builders read agent fields set above, so these two lines must stay after those
		// assignments. The URL may be null, but the id throws when the resource group or project
		// name is blank.
		agent.providerUrl = buildProviderUrl(agent.subscriptionId, agent.resourceGroupName, agent.foundryResourceName, agent.projectName, agent.agentName);
		agent.id = buildAgentId(infraName, agent.resourceGroupName, agent.projectName, agent.azureAgentObjectId);
		agent.displayName = agent.agentName;
		return agent;
	}

	private static String buildProviderUrl(String subscriptionId,
										   String resourceGroupName,
										   String foundryResourceName,
										   String projectName,
										   String agentName) {
		// A URL is built only when all five parts are non-blank; otherwise the agent simply has no
		// provider URL.
		if (StringUtils.isBlank(subscriptionId) || StringUtils.isBlank(resourceGroupName) || StringUtils.isBlank(foundryResourceName) || StringUtils.isBlank(projectName) || StringUtils.isBlank(agentName)) {
			return null;
		}
		String portalSubscriptionId = encodeSubscriptionIdForPortal(subscriptionId);
		// A subscription id that does not parse as a UUID gives no URL, not an exception.
		if (StringUtils.isBlank(portalSubscriptionId)) {
			return null;
		}
		// The empty segment between the resource group and the account name is part of the path
		// format written here.
		return String.format(
				"https://ai.azure.com/nextgen/r/%s,%s,,%s,%s/build/agents/%s",
				portalSubscriptionId,
				resourceGroupName,
				foundryResourceName,
				projectName,
				agentName
		);
	}

	// Encodes the subscription UUID as unpadded URL-safe base64 of its 16 raw bytes; null if it is not a UUID
	private static String encodeSubscriptionIdForPortal(String subscriptionId) {
		try {
			// UUID.fromString throws IllegalArgumentException for malformed input, which the catch
			// turns into null.
			UUID uuid = UUID.fromString(subscriptionId);
			ByteBuffer bytes = ByteBuffer.allocate(16)
					.putLong(uuid.getMostSignificantBits())
					.putLong(uuid.getLeastSignificantBits());
			// 16 bytes are 128 bits, and unpadded base64 needs 22 characters for them, so the
			// output is always 22 URL-safe characters.
			return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.array());
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/**
	 * Builds infraName + "." + resourceGroupName + "--" + project + "--" + the first 8 hex
	 * characters of MD5 over "project:agentId". For infra "prod", group "rg1", project "p" and
	 * agent id "a1", the result is "prod.rg1--p--" followed by 8 hex characters of md5("p:a1").
	 * The same inputs give the same id on every scan. agentId is non-null here because
	 * toKnownAgent rejects blank ids before trimming.
	 */
	private static String buildAgentId(String infraName, String resourceGroupName, String projectFoundryName, String agentId) {
		if (StringUtils.isBlank(resourceGroupName)) {
			throw new IllegalArgumentException("Cannot build Azure Foundry agent id: missing resourceGroupName");
		}
		if (StringUtils.isBlank(projectFoundryName)) {
			throw new IllegalArgumentException("Cannot build Azure Foundry agent id: missing projectFoundryName");
		}
		String identitySeed = projectFoundryName.concat(":").concat(agentId);
		return infraName
				.concat(".")
				.concat(resourceGroupName)
				.concat("--")
				.concat(projectFoundryName)
				.concat("--")
				.concat(DigestUtils.md5Hex(identitySeed).substring(0, 8));
	}

	/**
	 * Builds the key=value context text used in exception messages. A null subscription shows its
	 * fields as "null".
	 */
	private static String describeSubscription(String infraName, Subscription subscription) {
		return "infra=" + infraName
				+ ", subscriptionId=" + (subscription == null ? null : subscription.subscriptionId)
				+ ", subscriptionDisplayName=" + (subscription == null ? null : subscription.displayName);
	}

	/**
	 * Accepts null arguments, so the null-entry checks in scanSubscription can call it before
	 * validating anything.
	 */
	private static String describeAccount(Subscription subscription, FoundryAccount account) {
		return "subscriptionId=" + (subscription == null ? null : subscription.subscriptionId)
				+ ", subscriptionDisplayName=" + (subscription == null ? null : subscription.displayName)
				+ ", accountId=" + (account == null ? null : account.id)
				+ ", accountName=" + (account == null ? null : account.name);
	}

	/**
	 * The account name and resource group are read from the parsed account reference, not from the
	 * project entry.
	 */
	private static String describeProject(Subscription subscription, AzureFoundryAccountRef azureFoundryAccountRef, FoundryProject project) {
		return "subscriptionId=" + (subscription == null ? null : subscription.subscriptionId)
				+ ", accountName=" + (azureFoundryAccountRef == null ? null : azureFoundryAccountRef.resourceFoundryName)
				+ ", resourceGroupName=" + (azureFoundryAccountRef == null ? null : azureFoundryAccountRef.resourceGroupName)
				+ ", projectId=" + (project == null ? null : project.id)
				+ ", projectName=" + (project == null ? null : project.name);
	}

	/**
	 * Appends agent id, runnable version and name to the project description, so messages from
	 * toKnownAgent identify the subscription, account, project and agent together.
	 */
	private static String describeProjectAgent(Subscription subscription,
										  AzureFoundryAccountRef azureFoundryAccountRef,
										  FoundryProject project,
										  ProjectAgent projectAgent) {
		return describeProject(subscription, azureFoundryAccountRef, project)
				+ ", agentObjectId=" + (projectAgent == null ? null : projectAgent.id)
				+ ", agentVersion=" + AzureFoundryProjectDataPlaneClient.getRunnableAgentVersion(projectAgent)
				+ ", agentName=" + (projectAgent == null ? null : projectAgent.name);
	}
}
