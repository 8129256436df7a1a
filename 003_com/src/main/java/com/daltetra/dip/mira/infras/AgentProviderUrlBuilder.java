package com.daltetra.dip.mira.infras;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.Strings;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

import javax.annotation.Nullable;

import org.springframework.web.util.UriUtils;

/**
 * Builds an agent's deep-link URL <em>in its provider console</em> (Azure portal, AWS Bedrock console, …).
 *
 * A builder returns {@code null} when any required segment is missing or invalid, so callers can treat
 * {@code null} as "no link available" and show nothing rather than a broken link.
 */
public final class AgentProviderUrlBuilder {

	/**
	 * Static helpers only; not instantiable.
	 */
	private AgentProviderUrlBuilder() {
	}

	/**
	 * Azure AI Foundry agent deep link. The subscription id is base64url-encoded.
	 * Returns {@code null} if any coordinate is blank or the subscription id is not a UUID.
	 */
	@Nullable
	public static String azureFoundry(String subscriptionId, String resourceGroupName, String foundryResourceName, String projectName, String agentName) {
		// Any blank coordinate means no link rather than a partial URL.
		if (StringUtils.isAnyBlank(subscriptionId, resourceGroupName, foundryResourceName, projectName, agentName)) {
			return null;
		}
		String portalSubscriptionId = encodeAzureSubscriptionId(subscriptionId);
		if (StringUtils.isBlank(portalSubscriptionId)) {
			return null;
		}
		// Pattern: https://ai.azure.com/nextgen/r/<EncodedSubId>,<ResourceGroupName>,,<FoundryResourceName>,<ProjectName>/build/agents/<AgentName>
		return String.format("https://ai.azure.com/nextgen/r/%s,%s,,%s,%s/build/agents/%s",
				portalSubscriptionId, resourceGroupName, foundryResourceName, projectName, agentName);
	}

	/** Encodes an Azure subscription id as base64url without padding; returns {@code null} if it is not a UUID. */
	@Nullable
	private static String encodeAzureSubscriptionId(String subscriptionId) {
		try {
			UUID uuid = UUID.fromString(subscriptionId);
			// A UUID is 16 bytes written most-significant long first. Base64url without padding
			// turns them into 22 characters.
			ByteBuffer bytes = ByteBuffer.allocate(16)
					.putLong(uuid.getMostSignificantBits())
					.putLong(uuid.getLeastSignificantBits());
			return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.array());
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	/** Amazon Bedrock agent console page. Returns {@code null} if any coordinate is blank. */
	@Nullable
	public static String bedrockAgent(String region, String agentId) {
		if (StringUtils.isAnyBlank(region, agentId)) {
			return null;
		}
		// The region is needed twice, in the console host name and in the query string.
		return String.format("https://%s.console.aws.amazon.com/bedrock/home?region=%s#/agents/%s", region, region, agentId);
	}

	/** Amazon Bedrock AgentCore runtime console page. Returns {@code null} if any coordinate is blank. */
	@Nullable
	public static String bedrockAgentCore(String region, String agentRuntimeId) {
		if (StringUtils.isAnyBlank(region, agentRuntimeId)) {
			return null;
		}
		return String.format("https://%s.console.aws.amazon.com/bedrock-agentcore/agents/%s?region=%s", region, agentRuntimeId, region);
	}

	/** Daltetra agent page under the project's saved models. Returns {@code null} if any coordinate is blank. */
	@Nullable
	public static String daltetra(String baseUrl, String projectKey, String savedModelId, String activeVersion) {
		if (StringUtils.isAnyBlank(baseUrl, projectKey, savedModelId, activeVersion)) {
			return null;
		}
		String fullModelId = new FullModelId(projectKey, savedModelId, activeVersion).toString();
		return String.format("%s/projects/%s/savedmodels/%s/agent/%s",
				Strings.CS.removeEnd(baseUrl, "/"), projectKey, savedModelId, fullModelId);
	}

	/**
	 * Normalizes a configured Daltetra base URL.
	 *
	 * <p>Keeps scheme, host, port and path, and drops any query and fragment. Without a scheme,
	 * {@code https://} is prepended. Returns {@code null} for a blank, non-http(s) or unparsable URL so
	 * callers omit the link instead of emitting a broken one.
	 */
	@Nullable
	public static String daltetraBaseUrl(@Nullable String rawUrl) {
		String trimmed = StringUtils.trimToNull(rawUrl);
		if (trimmed == null) {
			return null;
		}
		// A present-but-unsupported scheme (ftp://, file://, jdbc://, …) is unservable → omit the link.
		// Only a schemeless string gets the https:// default.
		boolean hasHttpProtocol = trimmed.matches("(?i)^https?://.*");
		if (!hasHttpProtocol && trimmed.contains("://")) {
			return null;
		}
		String withScheme = hasHttpProtocol ? trimmed : "https://" + trimmed;
		try {
			URI uri = new URI(withScheme);
			if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
				return null;
			}
			if (StringUtils.isBlank(uri.getHost())) {
				return null;
			}
			// Rebuild as scheme://host[:port]/path — drops the query and fragment.
			return new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), uri.getPath(), null, null).toString();
		} catch (URISyntaxException ignored) {
			return null;
		}
	}

	/** Databricks App overview page in the workspace. Returns {@code null} if any coordinate is blank. */
	@Nullable
	public static String databricksApp(String hostBaseUrl, String appName) {
		if (StringUtils.isAnyBlank(hostBaseUrl, appName)) {
			return null;
		}
		// hostBaseUrl is used as given, so a trailing slash produces a double slash in the link.
		return String.format("%s/apps-v2/app/%s/overview", hostBaseUrl, appName);
	}

	/**
	 * Databricks model-serving endpoint overview page.
	 * Returns {@code null} if any coordinate is blank.
	 */
	@Nullable
	public static String databricksServingEndpoint(String hostBaseUrl, String endpointName) {
		if (StringUtils.isAnyBlank(hostBaseUrl, endpointName)) {
			return null;
		}
		return String.format("%s/ml/endpoints/%s/overview", hostBaseUrl, endpointName);
	}

	/**
	 * Salesforce Agentforce agent Setup page.
	 *
	 * Org URLs on {@code foo.lightning.force.com} or {@code foo.my.salesforce.com} are mapped to the
	 * Setup host {@code foo.my.salesforce-setup.com}.
	 * Returns {@code null} if any coordinate is blank or the host is not one of these.
	 */
	@Nullable
	public static String salesforceAgentforce(String orgUrl, String agentId) {
		if (StringUtils.isAnyBlank(orgUrl, agentId)) {
			return null;
		}
		try {
			// URI.create throws IllegalArgumentException on bad syntax, which is caught below and
			// yields null.
			URI orgUri = URI.create(Strings.CS.removeEnd(orgUrl, "/"));
			String host = orgUri.getHost();
			if (StringUtils.isBlank(host)) {
				return null;
			}
			// Lightning hosts are tried first, then my.salesforce.com hosts, e.g.
			// foo.lightning.force.com becomes foo.my.salesforce-setup.com. If neither replacement
			// changes the host, it is unsupported.
			String setupHost = host.replace(".lightning.force.com", ".my.salesforce-setup.com");
			if (setupHost.equals(host)) {
				setupHost = host.replace(".my.salesforce.com", ".my.salesforce-setup.com");
			}
			if (setupHost.equals(host)) {
				return null;
			}
			// The link always uses https, whatever scheme the org URL had.
			return String.format("https://%s/lightning/setup/EinsteinCopilot/%s/edit", setupHost, agentId);
		} catch (IllegalArgumentException ignored) {
			return null;
		}
	}

	/**
	 * Snowflake Cortex agent details page.
	 * Path segments are URL-encoded. Returns {@code null} if any coordinate is blank.
	 */
	@Nullable
	public static String snowflake(String providerUrlPrefix, String database, String schema, String agentName) {
		if (StringUtils.isAnyBlank(providerUrlPrefix, database, schema, agentName)) {
			return null;
		}
		// encodePathSegment also encodes "/", so a name containing a slash stays a single segment,
		// and a space becomes %20.
		String encodedDatabase = UriUtils.encodePathSegment(database, StandardCharsets.UTF_8);
		String encodedSchema = UriUtils.encodePathSegment(schema, StandardCharsets.UTF_8);
		String encodedAgentName = UriUtils.encodePathSegment(agentName, StandardCharsets.UTF_8);
		return String.format("%s/#/agents/database/%s/schema/%s/agent/%s/details", providerUrlPrefix, encodedDatabase, encodedSchema, encodedAgentName);
	}

	/** Google Vertex AI Agent Engine runtime dashboard in the Agent Platform Runtimes area. Returns {@code null} if any coordinate is blank. */
	@Nullable
	public static String vertex(String projectId, String region, String reasoningEngineId) {
		if (StringUtils.isAnyBlank(projectId, region, reasoningEngineId)) {
			return null;
		}
		// Unlike the Snowflake builder, these values are inserted without URL-encoding.
		return String.format("https://console.cloud.google.com/agent-platform/runtimes/locations/%s/agent-engines/%s/dashboard?project=%s",
				region, reasoningEngineId, projectId);
	}

}
