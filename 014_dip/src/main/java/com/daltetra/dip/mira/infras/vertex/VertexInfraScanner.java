/*
 * Discovers reasoning-engine agents for one configured infra in two stages: it first resolves
 * which cloud projects to examine, then lists each project's reasoning engines through a regional
 * endpoint. Scope resolution either searches every accessible project and organization, or expands
 * the configured projects and organizations. It then gives each project an agent-platform status,
 * taken from an organization-wide Cloud Asset Inventory search or from a direct per-project probe.
 * The preview path (testScope, previewScope) probes directly and reports errors and warnings. The
 * scan path skips probing and scans only projects whose status allows it. Probes and scans run on
 * a bounded thread pool behind a named rate limiter, and reportProgress reaches the running
 * ScanResult only while scan() holds it.
 */
package com.daltetra.dip.mira.infras.vertex;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.mira.datamodel.PlatformActivationState;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredDescriptiveAgentConfiguration;
import com.daltetra.dip.mira.infras.DiscoveryScopePreview;
import com.daltetra.dip.mira.infras.InfraScanner;
import com.daltetra.dip.mira.infras.ScanResult;
import com.daltetra.dip.mira.operations.DamInfraScanResult;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.RateLimiterRegistry;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.util.concurrent.RateLimiter;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jspecify.annotations.Nullable;

public class VertexInfraScanner extends InfraScanner {
	/**
	 * Matched inside Cloud Asset resource names when detecting the enabled service, and quoted in
	 * the default capability messages shown to users.
	 */
	private static final String AGENT_PLATFORM_SERVICE_NAME = "aiplatform.googleapis.com";
	/**
	 * Four per-project statuses. ENABLED and NOT_ENABLED come only from the Cloud Asset lookup,
	 * and DIRECT_SCAN only from the direct-check path. UNKNOWN is recorded when a direct probe
	 * fails, or is substituted when no status exists for a project.
	 */
	private static final String AGENT_PLATFORM_ENABLED_STATUS = "AGENT_PLATFORM_ENABLED";
	private static final String AGENT_PLATFORM_DIRECT_SCAN_STATUS = "AGENT_PLATFORM_DIRECT_SCAN";
	private static final String AGENT_PLATFORM_NOT_ENABLED_STATUS = "AGENT_PLATFORM_NOT_ENABLED";
	private static final String AGENT_PLATFORM_UNKNOWN_STATUS = "AGENT_PLATFORM_UNKNOWN";
	/**
	 * Prepended to the direct-check warning when that warning is pushed as a progress-state label,
	 * so it stands out in the progress stack.
	 */
	private static final String PROGRESS_WARNING_PREFIX = "Warning: ";
	/**
	 * Caps the pool size for both the scan and the direct probes. Values below 1 are raised to 1,
	 * and the pool never has more threads than projects.
	 */
	private static final String PROJECT_SCAN_THREADS_PARAM = "dku.mira.vertex.projectScan.maxThreads";
	private static final int DEFAULT_PROJECT_SCAN_THREADS = 20;
	/**
	 * Name under which the limiter that paces both project scans and direct probes is fetched from
	 * RateLimiterRegistry.
	 */
	private static final String PROJECT_SCAN_RATE_LIMITER_NAME = "miraVertexProjectScan";
	private static final String PROJECT_SCAN_RATE_LIMIT_PER_SECOND_PARAM = "dku.mira.vertex.projectScan.rateLimitPerSecond";
	private static final double DEFAULT_PROJECT_SCAN_RATE_LIMIT_PER_SECOND = 50.0;

	/**
	 * Public fields named after JSON keys, because JSON.parse binds response bodies onto these
	 * holder classes. Only the framework field of the engine spec is read.
	 */
	private static class ReasoningEngineSpec {
		public String agentFramework;
	}

	/**
	 * The name field is the full resource path of the engine. Its last segment becomes the engine
	 * ID, and engines with a blank name are skipped.
	 */
	private static class ReasoningEngine {
		public String name;
		public String displayName;
		public String description;
		public Map<String, String> labels;
		public ReasoningEngineSpec spec;
	}

	/**
	 * One page of a reasoning-engine listing. A blank nextPageToken ends the paging loop in
	 * listProjectAgents.
	 */
	private static class ReasoningEnginesResponse {
		public List<ReasoningEngine> reasoningEngines;
		public String nextPageToken;
	}

	/**
	 * The name field is a resource path that extractProjectReference parses. The projectId field
	 * is the identifier used everywhere else in this class.
	 */
	private static class Project {
		public String name;
		public String projectId;
		public String displayName;
	}

	private static class ProjectsSearchResponse {
		public List<Project> projects;
		public String nextPageToken;
	}

	private static class Organization {
		public String name;
		public String displayName;
	}

	private static class OrganizationsSearchResponse {
		public List<Organization> organizations;
		public String nextPageToken;
	}

	/**
	 * Accumulates a paginated search. Organizations fill ids and labelsById; projects fill ids
	 * and, where needed, idsByCloudAssetReference.
	 */
	private static class ResourceSearchResult {
		public List<String> ids = new ArrayList<>();
		public Map<String, String> labelsById = new LinkedHashMap<>();
		/**
		 * Filled only when a project's resource-name segment differs from its projectId. For
		 * example, name "projects/123" with projectId "demo" stores 123 → demo, so Cloud Asset
		 * hits that cite 123 can be credited to demo.
		 */
		public Map<String, String> idsByCloudAssetReference = new LinkedHashMap<>();
	}

	/**
	 * One organization whose projects share a single Cloud Asset search. Its projectIds are those
	 * listed under the organization, and the reference map translates Cloud Asset project
	 * references back to those IDs.
	 */
	private static class OrganizationCloudAssetScope {
		public String organizationId;
		public Set<String> projectIds = new LinkedHashSet<>();
		public Map<String, String> projectIdsByCloudAssetReference = new LinkedHashMap<>();

		private OrganizationCloudAssetScope(String organizationId) {
			this.organizationId = organizationId;
		}

		/**
		 * Serves both as the Cloud Asset search scope and as the testIamPermissions resource. For
		 * example, organization ID 42 gives "organizations/42".
		 */
		public String resource() {
			return "organizations/" + organizationId;
		}
	}

	/**
	 * One failure shown to the user. objectType says what failed ("organization", "project
	 * permissions" and so on), and objectName is the ID involved.
	 */
	@UIModel
	public static class ScopeError {
		public String objectType;
		public String objectName;
		public String error;
	}

	/**
	 * The project lists (projects, projectLabels, statuses, messages) are parallel, with one entry
	 * per project at the same index. organizations and organizationLabels are parallel when filled
	 * by fillScopeTestResult. testConfiguredScopeOnly leaves organizationLabels empty, which is
	 * why readers guard every index by size.
	 */
	@UIModel
	public static class ScopeTestResult {
		public List<String> warnings = new ArrayList<>();
		public List<ScopeError> errors = new ArrayList<>();
		public List<String> organizations = new ArrayList<>();
		public List<String> organizationLabels = new ArrayList<>();
		public List<String> projects = new ArrayList<>();
		public List<String> projectLabels = new ArrayList<>();
		public List<String> projectAgentCapabilityStatuses = new ArrayList<>();
		public List<String> projectAgentCapabilityMessages = new ArrayList<>();
	}

	/**
	 * Working state for one resolveScope call. The sets remove duplicates, such as a project both
	 * configured and listed under an organization, while keeping first-seen order.
	 */
	private static class ScopeResolution {
		public ScopeTestResult result = new ScopeTestResult();
		public List<String> configuredProjectIds = new ArrayList<>();
		public List<String> configuredOrganizationIds = new ArrayList<>();
		public Set<String> projectIds = new LinkedHashSet<>();
		public Set<String> organizationIds = new LinkedHashSet<>();
		public Map<String, String> organizationLabelsById = new LinkedHashMap<>();
		public List<OrganizationCloudAssetScope> organizationCloudAssetScopes = new ArrayList<>();
		/**
		 * True only when neither projects nor organizations are configured. It switches collection
		 * to the broad path and turns on both IAM permission checks.
		 */
		public boolean broadScan;

		/**
		 * A linear search keeps one entry per organization ID, so an organization reached twice
		 * reuses its entry and its project lists merge.
		 */
		public OrganizationCloudAssetScope getOrAddOrganizationCloudAssetScope(String organizationId) {
			for (OrganizationCloudAssetScope cloudAssetScope : organizationCloudAssetScopes) {
				if (cloudAssetScope.organizationId.equals(organizationId)) {
					return cloudAssetScope;
				}
			}
			OrganizationCloudAssetScope cloudAssetScope = new OrganizationCloudAssetScope(organizationId);
			organizationCloudAssetScopes.add(cloudAssetScope);
			return cloudAssetScope;
		}

		/**
		 * Each organization scope is returned once as "organizations/<id>", in insertion order,
		 * for the permission check.
		 */
		public Set<String> getOrganizationCloudAssetScopes() {
			Set<String> scopes = new LinkedHashSet<>();
			for (OrganizationCloudAssetScope cloudAssetScope : organizationCloudAssetScopes) {
				scopes.add(cloudAssetScope.resource());
			}
			return scopes;
		}
	}

	/**
	 * Lists only the requested permissions that were granted. Missing permissions are derived as
	 * requested minus granted.
	 */
	private static class TestIamPermissionsResponse {
		public List<String> permissions;
	}

	/**
	 * A null message makes addProjectCapability substitute the default text for the status.
	 */
	private static class ProjectAgentCapability {
		public String status;
		public String message;

		private ProjectAgentCapability(String status, String message) {
			this.status = status;
			this.message = message;
		}
	}

	/**
	 * A single Cloud Asset search hit. name and project are resource paths parsed for a project
	 * reference, and state is compared with "ENABLED".
	 */
	private static class CloudAssetResourceSearchResult {
		public String name;
		public String project;
		public String state;
	}

	private static class CloudAssetSearchAllResourcesResponse {
		public List<CloudAssetResourceSearchResult> results;
		public String nextPageToken;
	}

	/**
	 * Checked on each organization scope, during a broad scan only.
	 */
	private static final List<String> REQUIRED_CLOUD_ASSET_SCOPE_PERMISSIONS = List.of(
		"cloudasset.assets.searchAllResources"
	);

	/**
	 * Checked only on projects that the Cloud Asset lookup marked enabled, during a broad scan
	 * only.
	 */
	private static final List<String> REQUIRED_VERTEX_PROJECT_SCAN_PERMISSIONS = List.of(
		"resourcemanager.projects.get",
		"aiplatform.reasoningEngines.list"
	);

	/**
	 * Read again on every call. previewScope(true) replaces its project and organization lists
	 * with empty ones.
	 */
	private final VertexMiraInfra infra;
	/**
	 * Non-null only while scan() runs. Volatile because pool threads read it through
	 * reportProgress.
	 */
	private volatile @Nullable ScanResult scanProgress;

	public VertexInfraScanner(AuthCtx authCtx, VertexMiraInfra infra) {
		super(authCtx);
		this.infra = infra;
	}

	/**
	 * Copies the scope test into the preview model. Organizations become ORGANIZATION nodes, then
	 * projects become PROJECT nodes whose status and message are taken from the same index of the
	 * parallel capability lists.
	 */
	@Override
	public DiscoveryScopePreview previewScope(boolean browseAll) throws Exception {
		// Clearing the configured IDs on the infra object itself makes resolveScope take the broad
		// path. The emptied lists remain on infra after this call returns.
		if (browseAll) {
			infra.projectIds = new ArrayList<>();
			infra.organizationIds = new ArrayList<>();
		}
		ScopeTestResult tested = testScope();
		// testScope turns failures into error entries instead of throwing. Cancellation is
		// therefore checked here so that a cancelled preview throws rather than returning a
		// partial result.
		if (Thread.currentThread().isInterrupted() || FutureAborter.isAborted()) {
			throw new InterruptedException("Scope preview cancelled");
		}
		DiscoveryScopePreview result = new DiscoveryScopePreview();
		result.warnings.addAll(tested.warnings);
		for (ScopeError error : tested.errors) {
			DiscoveryScopePreview.ScopeError previewError = new DiscoveryScopePreview.ScopeError();
			previewError.objectType = error.objectType;
			previewError.objectName = error.objectName;
			previewError.error = error.error;
			result.errors.add(previewError);
		}
		// When labels are missing, the ID is the label. For example, a fallback result with
		// organizations ["7"] and no labels yields a node labelled "7".
		for (int i = 0; i < tested.organizations.size(); i++) {
			String id = tested.organizations.get(i);
			result.nodes.add(new DiscoveryScopePreview.Node(DiscoveryScopePreview.Kind.ORGANIZATION, id,
					i < tested.organizationLabels.size() ? tested.organizationLabels.get(i) : id));
		}
		for (int i = 0; i < tested.projects.size(); i++) {
			String id = tested.projects.get(i);
			DiscoveryScopePreview.Node node = new DiscoveryScopePreview.Node(DiscoveryScopePreview.Kind.PROJECT, id,
					i < tested.projectLabels.size() ? tested.projectLabels.get(i) : id);
			node.status = i < tested.projectAgentCapabilityStatuses.size()
					? tested.projectAgentCapabilityStatuses.get(i) : null;
			node.message = i < tested.projectAgentCapabilityMessages.size()
					? tested.projectAgentCapabilityMessages.get(i) : null;
			result.nodes.add(node);
		}
		return result;
	}

	/**
	 * Resolves scope with direct probing enabled. Any exception, including a blank region, is
	 * logged and replaced by the configured-only result, plus an "infra" error carrying the
	 * exception's message chain. Callers get a result instead of an exception.
	 */
	public ScopeTestResult testScope() {
		try {
			validateRegion();
			// The client is closed by try-with-resources, so it is released before the result or
			// the fallback is returned.
			try (VertexHttpClient client = new VertexHttpClient(authCtx, infra.connectionName)) {
				return resolveScope(client, true);
			}
		} catch (Exception e) {
			logger.error(String.format("Failed to test Gemini Agent Platform scan scope for infra %s", infra.name), e);
			ScopeTestResult result = testConfiguredScopeOnly();
			addScopeError(result, "infra", infra.name, ExceptionUtils.getMessageWithCauses(e));
			return result;
		}
	}

	/**
	 * The region is validated before scanProgress is published, so a configuration error is thrown
	 * without reaching the ScanResult. The finally block clears scanProgress, so later
	 * reportProgress calls, such as from a preview, only log.
	 */
	@Override
	public void scan(ScanResult result, DamInfraScanResult operationResult) throws Exception {
		validateRegion();
		this.scanProgress = result;
		try (VertexHttpClient client = new VertexHttpClient(authCtx, infra.connectionName)) {
			scan(client, result);
		} finally {
			this.scanProgress = null;
		}
	}

	/**
	 * Resolves scope without probing, picks the projects to scan from their statuses, and lists
	 * agents in each on a pool. Candidates are added to the result as each project completes, and
	 * one project's failure never stops the others.
	 */
	private void scan(VertexHttpClient client, ScanResult result) throws Exception {
		reportProgress("Starting Gemini Agent Platform scan for infra %s (connection=%s, region=%s)", infra.name, infra.connectionName, infra.region);
		ScopeTestResult scopeTestResult = resolveScope(client, false);
		List<String> configuredProjectIds = normalizeIds(infra.projectIds);
		List<String> configuredOrganizationIds = normalizeIds(infra.organizationIds);
		// Mirrors broadScan in resolveScope. It decides whether UNKNOWN projects are scanned.
		boolean automaticDetection = configuredProjectIds.isEmpty() && configuredOrganizationIds.isEmpty();
		List<String> projectsToScan = new ArrayList<>();
		// ENABLED and DIRECT_SCAN projects are always scanned. UNKNOWN projects are scanned only
		// when IDs were configured. NOT_ENABLED projects never are. For example, in automatic mode
		// a project with UNKNOWN status is skipped, while the same project is scanned when listed
		// in the configuration.
		for (int i = 0; i < scopeTestResult.projects.size(); i++) {
			String projectId = scopeTestResult.projects.get(i);
			String status = i < scopeTestResult.projectAgentCapabilityStatuses.size()
					? scopeTestResult.projectAgentCapabilityStatuses.get(i) : AGENT_PLATFORM_UNKNOWN_STATUS;
			if (AGENT_PLATFORM_ENABLED_STATUS.equals(status)
					|| AGENT_PLATFORM_DIRECT_SCAN_STATUS.equals(status)
					|| (!automaticDetection && AGENT_PLATFORM_UNKNOWN_STATUS.equals(status))) {
				projectsToScan.add(projectId);
			}
		}
		reportProgress("Final Gemini Agent Platform project scan scope for infra %s: automaticDetection=%s, discoveredProjects=%d, scannedProjects=%d, projects=%s", infra.name, automaticDetection, scopeTestResult.projects.size(), projectsToScan.size(), JSON.log(projectsToScan));
		int totalAgents = 0;
		// The total equals the number of projects. The finally block at the end of each iteration
		// adds one per project, so the counter reaches the total even for skipped or failed
		// projects.
		try (FutureProgress.AutocloseableFutureProgressState ignoredState = FutureProgress.pushAutoCloseableState("Scanning Gemini Agent Platform projects", projectsToScan.size(), FutureProgressState.StateUnit.NONE)) {
			if (!projectsToScan.isEmpty()) {
				// For example, with the default of 20 and 5 projects, 5 threads are used; a
				// configured 0 becomes 1.
				int maxThreads = Math.max(1, DKUApp.getParams().getIntParam(PROJECT_SCAN_THREADS_PARAM, DEFAULT_PROJECT_SCAN_THREADS));
				int threadCount = Math.min(maxThreads, projectsToScan.size());
				RateLimiter projectScanRateLimiter = getProjectScanRateLimiter();
				reportProgress("Scanning Gemini Agent Platform projects for infra %s with %d thread(s), configured max %s=%d, rateLimitPerSecond=%s",
						infra.name, threadCount, PROJECT_SCAN_THREADS_PARAM, maxThreads, projectScanRateLimiter.getRate());
				ExecutorService executor = Executors.newFixedThreadPool(
						threadCount,
						new ThreadFactoryBuilder().setNameFormat("vertex-project-scan-%d").build()
				);
				try {
					ExecutorCompletionService<List<VertexKnownAgent>> completionService = new ExecutorCompletionService<>(executor);
					Map<Future<List<VertexKnownAgent>>, String> projectIdsByFuture = new LinkedHashMap<>();
					for (String projectId : projectsToScan) {
						// Each task pushes a progress state named after its project, then blocks
						// on the limiter. acquire() returns the seconds spent sleeping, and a wait
						// is reported only when it is positive.
						Future<List<VertexKnownAgent>> future = completionService.submit(() -> {
							try (FutureProgress.AutocloseableFutureProgressState ignoredProjectState = FutureProgress.pushAutoCloseableState(projectId)) {
								double waited = projectScanRateLimiter.acquire();
								if (waited > 0) {
									reportProgress("Waited %.3f seconds before scanning Gemini Agent Platform project %s in infra %s (rate-limited by %s)",
											waited, projectId, infra.name, PROJECT_SCAN_RATE_LIMITER_NAME);
								}
								return listProjectAgents(projectId, client, true);
							}
						});
						projectIdsByFuture.put(future, projectId);
					}
					// take() runs once per submitted task and returns futures in completion order.
					// It hands back the Future object that submit returned, which is why the map
					// lookup finds the project ID.
					for (int i = 0; i < projectsToScan.size(); i++) {
						Future<List<VertexKnownAgent>> future = completionService.take();
						String projectId = projectIdsByFuture.get(future);
						try {
							List<VertexKnownAgent> projectAgents = future.get();
							reportProgress("Gemini Agent Platform project %s in infra %s produced %d Gemini Agent candidate(s)", projectId, infra.name, projectAgents.size());
							totalAgents += projectAgents.size();
							result.addCandidates(projectAgents);
						} catch (ExecutionException e) {
							Throwable cause = e.getCause();
							// An Error from a worker is rethrown as is and ends the scan. Other
							// throwables are wrapped so the failure can be classified and logged.
							if (cause instanceof Error) {
								throw (Error) cause;
							}
							Exception projectException = cause instanceof Exception ? (Exception) cause : new RuntimeException(cause);
							// Disabled-API and missing-permission failures are logged only at
							// debug level; any other failure is logged as an error. In both cases
							// the project contributes no candidates and the loop continues.
							if (isExpectedVertexReasoningEnginesFailure(projectException)) {
								logger.debugV("Skipping Gemini Agent Platform project %s in infra %s: %s", projectId, infra.name, ExceptionUtils.getMessageWithCauses(projectException));
								continue;
							}
							logger.error(String.format("Failed to list Gemini Agents for project %s in infra %s, continuing without that project", projectId, infra.name), projectException);
						} finally {
							FutureProgress.incrementState(1);
						}
					}
				} finally {
					// Interrupts any workers still running if the loop leaves early, through a
					// rethrown Error or an interrupted take().
					executor.shutdownNow();
				}
			}
		}
		reportProgress("Completed Gemini Agent Platform scan for infra %s: scannedProjects=%d, totalCandidates=%d", infra.name, projectsToScan.size(), totalAgents);
	}

	private void validateRegion() {
		getMandatoryRegion();
	}

	/**
	 * The value is trimmed, so " us-central1 " becomes "us-central1". A blank or null region
	 * throws IllegalArgumentException. The region is used in endpoint hosts and in internal agent
	 * IDs.
	 */
	private String getMandatoryRegion() {
		String region = StringUtils.trim(infra.region);
		if (StringUtils.isBlank(region)) {
			throw new IllegalArgumentException("Missing Gemini Agent Platform region. Configure a region before testing or scanning Gemini Agent Platform platforms.");
		}
		return region;
	}

	/**
	 * Fallback when resolution fails. Configured IDs are sorted case-insensitively, and every
	 * project gets UNKNOWN with a fixed message. No organization labels are added, so previewScope
	 * labels organizations by ID.
	 */
	private ScopeTestResult testConfiguredScopeOnly() {
		ScopeTestResult result = new ScopeTestResult();
		List<String> configuredProjectIds = normalizeIds(infra.projectIds);
		List<String> configuredOrganizationIds = normalizeIds(infra.organizationIds);
		configuredProjectIds.sort(String.CASE_INSENSITIVE_ORDER);
		configuredOrganizationIds.sort(String.CASE_INSENSITIVE_ORDER);
		result.projects.addAll(configuredProjectIds);
		result.projectLabels.addAll(configuredProjectIds);
		result.organizations.addAll(configuredOrganizationIds);
		for (int i = 0; i < configuredProjectIds.size(); i++) {
			result.projectAgentCapabilityStatuses.add(AGENT_PLATFORM_UNKNOWN_STATUS);
			result.projectAgentCapabilityMessages.add("Could not determine whether Gemini Agent Platform API is enabled.");
		}
		return result;
	}

	/**
	 * A null list gives an empty list. Blank entries are dropped, the rest are trimmed, and
	 * duplicates are kept; for example [" a ", "", "a"] becomes ["a", "a"]. The sets in
	 * ScopeResolution later remove the duplicates.
	 */
	private List<String> normalizeIds(List<String> ids) {
		List<String> normalizedIds = new ArrayList<>();
		if (ids == null) {
			return normalizedIds;
		}
		for (String id : ids) {
			if (StringUtils.isBlank(id)) {
				continue;
			}
			normalizedIds.add(id.trim());
		}
		return normalizedIds;
	}

	/**
	 * Collects projects and organizations, checks Cloud Asset permissions (broad scan only), then
	 * assigns each project a capability. It checks scan permissions on enabled projects (broad
	 * scan only) and finally writes the sorted, index-aligned result.
	 */
	private ScopeTestResult resolveScope(VertexHttpClient client, boolean validateDirectProjectAccess) throws Exception {
		ScopeResolution resolution = new ScopeResolution();
		resolution.configuredProjectIds = normalizeIds(infra.projectIds);
		resolution.configuredOrganizationIds = normalizeIds(infra.organizationIds);
		resolution.broadScan = resolution.configuredProjectIds.isEmpty() && resolution.configuredOrganizationIds.isEmpty();
		reportProgress("Gemini Agent Platform scope resolution input for infra %s: configuredProjects=%s, configuredOrganizations=%s",
				infra.name, JSON.log(resolution.configuredProjectIds), JSON.log(resolution.configuredOrganizationIds));
		try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState("Resolving Gemini Agent Platform scan scope")) {
			if (resolution.broadScan) {
				collectBroadScope(client, resolution);
			} else {
				collectConfiguredScope(client, resolution);
			}
		}
		// Runs after collection because the organization scopes are known only once the
		// organizations have been listed.
		if (resolution.broadScan) {
			checkCloudAssetScopePermissions(client, resolution.getOrganizationCloudAssetScopes(), resolution.result);
		}
		Map<String, ProjectAgentCapability> projectCapabilitiesById = lookupProjectAgentCapabilities(client, resolution, validateDirectProjectAccess, resolution.result);
		Set<String> agentPlatformEnabledProjectIds = new LinkedHashSet<>();
		// These counters only feed the progress message. UNKNOWN statuses are counted in neither.
		int cloudAssetCheckedProjects = 0;
		int directCheckProjects = 0;
		for (Map.Entry<String, ProjectAgentCapability> entry : projectCapabilitiesById.entrySet()) {
			String status = entry.getValue().status;
			if (AGENT_PLATFORM_ENABLED_STATUS.equals(status)) {
				agentPlatformEnabledProjectIds.add(entry.getKey());
				cloudAssetCheckedProjects++;
			} else if (AGENT_PLATFORM_NOT_ENABLED_STATUS.equals(status)) {
				cloudAssetCheckedProjects++;
			} else if (AGENT_PLATFORM_DIRECT_SCAN_STATUS.equals(status)) {
				directCheckProjects++;
			}
		}
		// Only projects marked ENABLED are checked, because those are the ones scanned in
		// automatic mode.
		if (resolution.broadScan) {
			checkEnabledProjectScanPermissions(client, agentPlatformEnabledProjectIds, resolution.result);
		}
		fillScopeTestResult(resolution, projectCapabilitiesById);
		reportProgress("Resolved Gemini Agent Platform project scan scope for infra %s: discoveredProjects=%d, agentPlatformEnabledProjects=%d, cloudAssetCheckedProjects=%d, directCheckProjects=%d",
				infra.name, resolution.result.projects.size(), agentPlatformEnabledProjectIds.size(), cloudAssetCheckedProjects, directCheckProjects);
		return resolution.result;
	}

	/**
	 * Performs three listings: all accessible projects, all accessible organizations, and the
	 * projects of each organization. A failure in any one becomes a scope error and collection
	 * continues with what it has.
	 */
	private void collectBroadScope(VertexHttpClient client, ScopeResolution resolution) throws InterruptedException {
		reportProgress("No Gemini Agent Platform projects or organizations configured for infra %s, scanning all accessible projects and organizations", infra.name);
		try (FutureProgress.AutocloseableFutureProgressState ignoredState = FutureProgress.pushAutoCloseableState("Listing accessible Gemini Agent Platform projects")) {
			// An empty query adds no query parameter, so the project search is unfiltered.
			ResourceSearchResult accessibleProjects = listProjectIds("", client, "all accessible projects");
			resolution.projectIds.addAll(accessibleProjects.ids);
			reportProgress("Accessible Gemini Agent Platform projects returned by unfiltered project search for infra %s: count=%d, projects=%s", infra.name, accessibleProjects.ids.size(), JSON.log(accessibleProjects.ids));
		} catch (Exception e) {
			logger.error(String.format("Failed to list accessible Gemini Agent Platform projects for infra %s, continuing without accessible project discovery", infra.name), e);
			addScopeError(resolution.result, "projects", "accessible projects", ExceptionUtils.getMessageWithCauses(e));
		}
		try {
			ResourceSearchResult accessibleOrganizations;
			try (FutureProgress.AutocloseableFutureProgressState ignoredState = FutureProgress.pushAutoCloseableState("Listing accessible Gemini Agent Platform organizations")) {
				accessibleOrganizations = listOrganizationIds(client);
			}
			addOrganizations(resolution, accessibleOrganizations);
			reportProgress("Accessible Gemini Agent Platform organizations for infra %s: count=%d, organizations=%s", infra.name, accessibleOrganizations.ids.size(), JSON.log(accessibleOrganizations.ids));
			try (FutureProgress.AutocloseableFutureProgressState ignoredState = FutureProgress.pushAutoCloseableState("Listing Gemini Agent Platform projects by organization", accessibleOrganizations.ids.size(), FutureProgressState.StateUnit.NONE)) {
				// The scope entry is created before listing. If listing fails, the organization
				// keeps an empty project set, which the capability lookup skips while the
				// permission check still covers it.
				for (String organizationId : accessibleOrganizations.ids) {
					OrganizationCloudAssetScope cloudAssetScope = resolution.getOrAddOrganizationCloudAssetScope(organizationId);
					try {
						ResourceSearchResult organizationProjects = listProjectIds("parent=organizations/" + organizationId, client, "organization " + organizationId);
						resolution.projectIds.addAll(organizationProjects.ids);
						cloudAssetScope.projectIds.addAll(organizationProjects.ids);
						cloudAssetScope.projectIdsByCloudAssetReference.putAll(organizationProjects.idsByCloudAssetReference);
						reportProgress("Accessible Gemini Agent Platform projects for organization %s in infra %s: count=%d, projects=%s", organizationId, infra.name, organizationProjects.ids.size(), JSON.log(organizationProjects.ids));
					} catch (Exception e) {
						logger.error(String.format("Failed to list Gemini Agent Platform projects for organization %s in infra %s, continuing without that organization scope", organizationId, infra.name), e);
						addScopeError(resolution.result, "organization", organizationId, ExceptionUtils.getMessageWithCauses(e));
					} finally {
						FutureProgress.incrementState(1);
					}
				}
			}
		} catch (InterruptedException e) {
			throw e;
		} catch (Exception e) {
			logger.error(String.format("Failed to list accessible Gemini Agent Platform organizations for infra %s, continuing without organization discovery", infra.name), e);
			addScopeError(resolution.result, "organizations", "accessible organizations", ExceptionUtils.getMessageWithCauses(e));
		}
	}

	/**
	 * Configured organizations enter the result even if listing their projects fails. Their labels
	 * are resolved first, and configured projects are added directly without being listed.
	 */
	private void collectConfiguredScope(VertexHttpClient client, ScopeResolution resolution) throws InterruptedException {
		resolution.organizationIds.addAll(resolution.configuredOrganizationIds);
		resolveConfiguredOrganizationLabels(client, resolution);
		resolution.projectIds.addAll(resolution.configuredProjectIds);
		if (!resolution.configuredProjectIds.isEmpty()) {
			reportProgress("Gemini Agent Platform scan for infra %s includes explicitly configured projects: count=%d, projects=%s", infra.name, resolution.configuredProjectIds.size(), JSON.log(resolution.configuredProjectIds));
		}
		try (FutureProgress.AutocloseableFutureProgressState ignoredState = FutureProgress.pushAutoCloseableState("Listing Gemini Agent Platform projects by organization", resolution.configuredOrganizationIds.size(), FutureProgressState.StateUnit.NONE)) {
			for (String organizationId : resolution.configuredOrganizationIds) {
				OrganizationCloudAssetScope cloudAssetScope = resolution.getOrAddOrganizationCloudAssetScope(organizationId);
				try {
					ResourceSearchResult organizationProjects = listProjectIds("parent=organizations/" + organizationId, client, "organization " + organizationId);
					resolution.projectIds.addAll(organizationProjects.ids);
					cloudAssetScope.projectIds.addAll(organizationProjects.ids);
					cloudAssetScope.projectIdsByCloudAssetReference.putAll(organizationProjects.idsByCloudAssetReference);
					reportProgress("Resolved configured organization %s for infra %s to %d project(s): %s", organizationId, infra.name, organizationProjects.ids.size(), JSON.log(organizationProjects.ids));
				} catch (Exception e) {
					logger.error(String.format("Failed to list Gemini Agent Platform projects for configured organization %s in infra %s, continuing without that organization scope", organizationId, infra.name), e);
					addScopeError(resolution.result, "organization", organizationId, ExceptionUtils.getMessageWithCauses(e));
				} finally {
					FutureProgress.incrementState(1);
				}
			}
		}
	}

	/**
	 * Each configured organization first gets its own ID as label, so a failed lookup leaves the
	 * ID. On success the label becomes "Display (id)" through formatResourceLabel, and each
	 * failure is recorded as an organization error.
	 */
	private void resolveConfiguredOrganizationLabels(VertexHttpClient client, ScopeResolution resolution) throws InterruptedException {
		try (FutureProgress.AutocloseableFutureProgressState ignoredState = FutureProgress.pushAutoCloseableState("Resolving Gemini Agent Platform organization names", resolution.configuredOrganizationIds.size(), FutureProgressState.StateUnit.NONE)) {
			for (String organizationId : resolution.configuredOrganizationIds) {
				resolution.organizationLabelsById.put(organizationId, organizationId);
				try {
					String url = "https://cloudresourcemanager.googleapis.com/v3/organizations/" + organizationId;
					reportProgress("Resolving Gemini Agent Platform organization display name for infra %s: organization=%s, url=%s", infra.name, organizationId, url);
					// A GET with no query parameters and a null body.
					VertexHttpClient.Response response = client.request("GET", url, Map.of(), null);
					if (!response.success) {
						throw new IOException("Failed to resolve Gemini Agent Platform organization " + organizationId + ": HTTP " + response.statusCode + " body=" + response.body);
					}
					Organization organization = JSON.parse(response.body, Organization.class);
					if (organization != null) {
						resolution.organizationLabelsById.put(organizationId, formatResourceLabel(organization.displayName, organizationId));
					}
				} catch (Exception e) {
					logger.error(String.format("Failed to resolve Gemini Agent Platform organization display name for organization %s in infra %s, continuing with its ID", organizationId, infra.name), e);
					addScopeError(resolution.result, "organization", organizationId, "Failed to resolve display name: " + ExceptionUtils.getMessageWithCauses(e));
				} finally {
					FutureProgress.incrementState(1);
				}
			}
		}
	}

	/**
	 * Organizations are sorted by label, case-insensitively, with ties broken by the natural order
	 * of their IDs; for example "alpha (7)" sorts before "Beta (3)". Projects are sorted
	 * case-insensitively by ID and labelled by ID. Exactly one capability entry is added per
	 * project, keeping the lists aligned.
	 */
	private void fillScopeTestResult(ScopeResolution resolution, Map<String, ProjectAgentCapability> projectCapabilitiesById) {
		List<String> organizationIds = new ArrayList<>(resolution.organizationIds);
		organizationIds.sort(Comparator.<String, String>comparing(organizationId -> StringUtils.defaultIfBlank(resolution.organizationLabelsById.get(organizationId), organizationId), String.CASE_INSENSITIVE_ORDER)
				.thenComparing(Comparator.naturalOrder()));
		for (String organizationId : organizationIds) {
			resolution.result.organizations.add(organizationId);
			resolution.result.organizationLabels.add(StringUtils.defaultIfBlank(resolution.organizationLabelsById.get(organizationId), organizationId));
		}
		List<String> projectIds = new ArrayList<>(resolution.projectIds);
		projectIds.sort(String.CASE_INSENSITIVE_ORDER);
		for (String projectId : projectIds) {
			resolution.result.projects.add(projectId);
			resolution.result.projectLabels.add(projectId);
			addProjectCapability(resolution.result, projectCapabilitiesById, projectId);
		}
	}

	/**
	 * A missing capability becomes UNKNOWN with no message. A blank or null message is then
	 * replaced by the default text for the status, so exactly one status and one message are
	 * appended.
	 */
	private void addProjectCapability(ScopeTestResult result, Map<String, ProjectAgentCapability> projectCapabilitiesById, String projectId) {
		ProjectAgentCapability capability = projectCapabilitiesById.get(projectId);
		String status = capability == null ? AGENT_PLATFORM_UNKNOWN_STATUS : capability.status;
		String message = capability == null ? null : capability.message;
		result.projectAgentCapabilityStatuses.add(status);
		if (AGENT_PLATFORM_ENABLED_STATUS.equals(status)) {
			result.projectAgentCapabilityMessages.add(StringUtils.defaultIfBlank(message, "Gemini Agent Platform API (" + AGENT_PLATFORM_SERVICE_NAME + ") is enabled. Agent Management will scan this project in automatic discovery mode."));
		} else if (AGENT_PLATFORM_DIRECT_SCAN_STATUS.equals(status)) {
			result.projectAgentCapabilityMessages.add(StringUtils.defaultIfBlank(message, "Agent Management will scan this project directly because Cloud Asset Inventory could not determine whether Gemini Agent Platform API (" + AGENT_PLATFORM_SERVICE_NAME + ") is enabled."));
		} else if (AGENT_PLATFORM_NOT_ENABLED_STATUS.equals(status)) {
			result.projectAgentCapabilityMessages.add(StringUtils.defaultIfBlank(message, "Cloud Asset Inventory did not report Gemini Agent Platform API (" + AGENT_PLATFORM_SERVICE_NAME + ") as enabled for this project."));
		} else {
			result.projectAgentCapabilityMessages.add(StringUtils.defaultIfBlank(message, "Could not determine whether Gemini Agent Platform API (" + AGENT_PLATFORM_SERVICE_NAME + ") is enabled. Check Cloud Asset Inventory permissions on the relevant scope."));
		}
	}

	/**
	 * Merges listed organizations and their labels. Labels found here are not overwritten by later
	 * resolution.
	 */
	private void addOrganizations(ScopeResolution resolution, ResourceSearchResult organizationResult) {
		resolution.organizationIds.addAll(organizationResult.ids);
		resolution.organizationLabelsById.putAll(organizationResult.labelsById);
	}

	/**
	 * Appends one error entry to the result. Callers pass the exception's message chain or a built
	 * text as errorMessage.
	 */
	private void addScopeError(ScopeTestResult result, String objectType, String objectName, String errorMessage) {
		ScopeError error = new ScopeError();
		error.objectType = objectType;
		error.objectName = objectName;
		error.error = errorMessage;
		result.errors.add(error);
	}

	/**
	 * Pages through the organization search until the response is null or nextPageToken is blank.
	 * Entries without a name are skipped, and the ID is the last path segment, so
	 * "organizations/42" gives "42".
	 */
	private ResourceSearchResult listOrganizationIds(VertexHttpClient client) throws IOException {
		ResourceSearchResult organizationResult = new ResourceSearchResult();
		String pageToken = null;
		int pageIndex = 0;
		while (true) {
			pageIndex++;
			String url = "https://cloudresourcemanager.googleapis.com/v3/organizations:search";
			Map<String, Object> parameters = new LinkedHashMap<>();
			reportProgress("Querying Gemini Agent Platform organizations API for infra %s: page=%d, hasPageToken=%s, url=%s", infra.name, pageIndex, StringUtils.isNotBlank(pageToken), url);
			if (StringUtils.isNotBlank(pageToken)) {
				parameters.put("pageToken", pageToken);
			}
			VertexHttpClient.Response response = client.request("GET", url, parameters, null);
			// Any non-success page aborts the whole listing with an IOException, discarding the
			// pages already gathered.
			if (!response.success) {
				throw new IOException("Failed to list accessible Gemini Agent Platform organizations: HTTP " + response.statusCode + " body=" + response.body);
			}
			OrganizationsSearchResponse parsed = JSON.parse(response.body, OrganizationsSearchResponse.class);
			int organizationsFoundInPage = 0;
			if (parsed != null && parsed.organizations != null) {
				for (Organization organization : parsed.organizations) {
					if (organization == null || StringUtils.isBlank(organization.name)) {
						continue;
					}
					String organizationId = extractOrganizationId(organization.name);
					organizationResult.ids.add(organizationId);
					organizationResult.labelsById.put(organizationId, formatResourceLabel(organization.displayName, organizationId));
					organizationsFoundInPage++;
				}
			}
			reportProgress("Gemini Agent Platform organizations API page result for infra %s: page=%d, organizationsFound=%d, totalOrganizationsSoFar=%d, nextPageTokenPresent=%s",
					infra.name, pageIndex, organizationsFoundInPage, organizationResult.ids.size(), parsed != null && StringUtils.isNotBlank(parsed.nextPageToken));
			if (parsed == null || StringUtils.isBlank(parsed.nextPageToken)) {
				return organizationResult;
			}
			pageToken = parsed.nextPageToken;
		}
	}

	/**
	 * Pages through the project search in the same way as listOrganizationIds. The query is sent
	 * only when non-blank, and scopeLabel appears only in messages.
	 */
	private ResourceSearchResult listProjectIds(String query, VertexHttpClient client, String scopeLabel) throws IOException {
		ResourceSearchResult projectResult = new ResourceSearchResult();
		String pageToken = null;
		int pageIndex = 0;
		while (true) {
			pageIndex++;
			String url = "https://cloudresourcemanager.googleapis.com/v3/projects:search";
			Map<String, Object> parameters = new LinkedHashMap<>();
			reportProgress("Querying Gemini Agent Platform projects API for infra %s and scope [%s]: page=%d, query=%s, hasPageToken=%s, url=%s",
					infra.name, scopeLabel, pageIndex, StringUtils.defaultIfBlank(query, "<empty>"), StringUtils.isNotBlank(pageToken), url);
			if (StringUtils.isNotBlank(query)) {
				parameters.put("query", query);
			}
			if (StringUtils.isNotBlank(pageToken)) {
				parameters.put("pageToken", pageToken);
			}
			VertexHttpClient.Response response = client.request("GET", url, parameters, null);
			if (!response.success) {
				throw new IOException("Failed to list Gemini Agent Platform projects for " + scopeLabel + ": HTTP " + response.statusCode + " body=" + response.body);
			}
			ProjectsSearchResponse parsed = JSON.parse(response.body, ProjectsSearchResponse.class);
			int projectsFoundInPage = 0;
			if (parsed != null && parsed.projects != null) {
				for (Project project : parsed.projects) {
					if (project == null || StringUtils.isBlank(project.projectId)) {
						continue;
					}
					// For example, name "projects/123" with projectId "demo" adds the mapping 123
					// → demo. When the name segment equals the projectId, no mapping is stored.
					String projectReference = extractProjectReference(project.name);
					projectResult.ids.add(project.projectId);
					if (StringUtils.isNotBlank(projectReference) && !projectReference.equals(project.projectId)) {
						projectResult.idsByCloudAssetReference.put(projectReference, project.projectId);
					}
					projectsFoundInPage++;
				}
			}
			reportProgress("Gemini Agent Platform projects API page result for infra %s and scope [%s]: page=%d, projectsFound=%d, totalProjectsSoFar=%d, nextPageTokenPresent=%s",
					infra.name, scopeLabel, pageIndex, projectsFoundInPage, projectResult.ids.size(), parsed != null && StringUtils.isNotBlank(parsed.nextPageToken));
			if (parsed == null || StringUtils.isBlank(parsed.nextPageToken)) {
				return projectResult;
			}
			pageToken = parsed.nextPageToken;
		}
	}

	/**
	 * For each scope, the permissions that are required but not granted become an error. The error
	 * type comes from the prefix, and the name is the text after the first slash, so
	 * "organizations/42" gives type "organization permissions" and name "42". A failed check on
	 * one scope does not stop the others.
	 */
	private void checkCloudAssetScopePermissions(VertexHttpClient client, Set<String> cloudAssetScopes, ScopeTestResult result) throws InterruptedException {
		if (cloudAssetScopes.isEmpty()) {
			return;
		}
		try (FutureProgress.AutocloseableFutureProgressState ignoredState = FutureProgress.pushAutoCloseableState("Checking Cloud Asset Inventory permissions", cloudAssetScopes.size(), FutureProgressState.StateUnit.NONE)) {
			for (String scope : cloudAssetScopes) {
				try (FutureProgress.AutocloseableFutureProgressState ignoredResourceState = FutureProgress.pushAutoCloseableState("Checking permissions on " + scope)) {
					try {
						List<String> grantedPermissions = testIamPermissions(scope, REQUIRED_CLOUD_ASSET_SCOPE_PERMISSIONS, client);
						Set<String> grantedPermissionSet = new LinkedHashSet<>(grantedPermissions);
						List<String> missingPermissions = new ArrayList<>();
						for (String permission : REQUIRED_CLOUD_ASSET_SCOPE_PERMISSIONS) {
							if (!grantedPermissionSet.contains(permission)) {
								missingPermissions.add(permission);
							}
						}
						if (!missingPermissions.isEmpty()) {
							logger.warnV("Missing Cloud Asset Inventory permissions for Gemini Agent Platform scan on %s in infra %s: %s", scope, infra.name, JSON.log(missingPermissions));
							addScopeError(result,
									scope.startsWith("organizations/") ? "organization permissions" : "project permissions",
									scope.substring(scope.indexOf('/') + 1),
									"Missing Cloud Asset Inventory permissions on " + scope + ": " + StringUtils.join(missingPermissions, ", "));
						}
					} catch (Exception e) {
						logger.error(String.format("Failed to check Cloud Asset Inventory permissions on %s in infra %s, continuing scope resolution", scope, infra.name), e);
						addScopeError(result,
								scope.startsWith("organizations/") ? "organization permissions" : "project permissions",
								scope.substring(scope.indexOf('/') + 1),
								"Failed to check required permissions: " + ExceptionUtils.getMessageWithCauses(e));
					}
				} finally {
					FutureProgress.incrementState(1);
				}
			}
		}
	}

	/**
	 * Checks each enabled project for the permissions needed to list agents. Missing permissions
	 * and failed checks each become a "project permissions" error, and the loop continues.
	 */
	private void checkEnabledProjectScanPermissions(VertexHttpClient client, Set<String> projectIds, ScopeTestResult result) throws InterruptedException {
		if (projectIds.isEmpty()) {
			return;
		}
		try (FutureProgress.AutocloseableFutureProgressState ignoredState = FutureProgress.pushAutoCloseableState("Checking Gemini Agent Platform project scan permissions", projectIds.size(), FutureProgressState.StateUnit.NONE)) {
			for (String projectId : projectIds) {
				String projectResource = "projects/" + projectId;
				try (FutureProgress.AutocloseableFutureProgressState ignoredResourceState = FutureProgress.pushAutoCloseableState("Checking permissions on project " + projectId)) {
					try {
						List<String> grantedPermissions = testIamPermissions(projectResource, REQUIRED_VERTEX_PROJECT_SCAN_PERMISSIONS, client);
						Set<String> grantedPermissionSet = new LinkedHashSet<>(grantedPermissions);
						List<String> missingPermissions = new ArrayList<>();
						for (String permission : REQUIRED_VERTEX_PROJECT_SCAN_PERMISSIONS) {
							if (!grantedPermissionSet.contains(permission)) {
								missingPermissions.add(permission);
							}
						}
						if (!missingPermissions.isEmpty()) {
							logger.warnV("Missing Gemini Agent Platform project scan permissions on %s in infra %s: %s", projectResource, infra.name, JSON.log(missingPermissions));
							addScopeError(result, "project permissions", projectId,
									"Missing Gemini Agent Platform project scan permissions on " + projectResource + ": " + StringUtils.join(missingPermissions, ", "));
						}
					} catch (Exception e) {
						logger.error(String.format("Failed to check Gemini Agent Platform project scan permissions on %s in infra %s, continuing scope resolution", projectResource, infra.name), e);
						addScopeError(result, "project permissions", projectId,
								"Failed to check required permissions: " + ExceptionUtils.getMessageWithCauses(e));
					}
				} finally {
					FutureProgress.incrementState(1);
				}
			}
		}
	}

	/**
	 * POSTs {"permissions": [...]} to the resource's testIamPermissions endpoint. A null response
	 * or absent list yields an empty list, so every requested permission then counts as missing.
	 */
	private List<String> testIamPermissions(String resource, List<String> permissions, VertexHttpClient client) throws IOException {
		String url = "https://cloudresourcemanager.googleapis.com/v3/" + resource + ":testIamPermissions";
		Map<String, Object> body = new LinkedHashMap<>();
		body.put("permissions", permissions);
		reportProgress("Testing IAM permissions for Gemini Agent Platform infrastructure %s: resource=%s, permissions=%s, url=%s",
				infra.name, resource, JSON.log(permissions), url);
		VertexHttpClient.Response response = client.request("POST", url, Map.of(), body);
		if (!response.success) {
			throw new IOException("Failed to test IAM permissions on " + resource + ": HTTP " + response.statusCode + " body=" + response.body);
		}
		TestIamPermissionsResponse parsed = JSON.parse(response.body, TestIamPermissionsResponse.class);
		return parsed == null || parsed.permissions == null ? new ArrayList<>() : parsed.permissions;
	}

	/**
	 * Assigns each project a status. Organization scopes are searched once each through Cloud
	 * Asset Inventory. Configured projects, projects outside any organization, and projects of
	 * scopes whose search failed go to direct checks. Depending on the flag, direct checks are
	 * either probed on a pool or marked DIRECT_SCAN without any request.
	 */
	private Map<String, ProjectAgentCapability> lookupProjectAgentCapabilities(VertexHttpClient client, ScopeResolution resolution, boolean validateDirectProjectAccess, ScopeTestResult result) throws InterruptedException {
		Map<String, ProjectAgentCapability> projectCapabilitiesById = new LinkedHashMap<>();
		List<OrganizationCloudAssetScope> organizationCloudAssetScopes = resolution.organizationCloudAssetScopes;
		Set<String> projectsResolvedByOrganization = new LinkedHashSet<>();
		for (OrganizationCloudAssetScope cloudAssetScope : organizationCloudAssetScopes) {
			projectsResolvedByOrganization.addAll(cloudAssetScope.projectIds);
		}
		// Configured projects are always candidates for a direct check. Any project not covered by
		// an organization scope joins them. Candidates that later receive a status from an
		// organization search are dropped at the filtering step below.
		Set<String> projectsNeedingDirectCheck = new LinkedHashSet<>(resolution.configuredProjectIds);
		for (String projectId : resolution.projectIds) {
			if (!projectsResolvedByOrganization.contains(projectId)) {
				projectsNeedingDirectCheck.add(projectId);
			}
		}
		String directCheckWarning = null;
		// Only in a broad scan does an uncovered project produce this warning. It is shown only if
		// direct checks actually remain.
		if (resolution.broadScan && !projectsNeedingDirectCheck.isEmpty()) {
			directCheckWarning = "Some projects could not be checked with an organization-level Cloud Asset Inventory lookup, likely because the organization-level resource catalog is not fully visible with current permissions; falling back to direct project-by-project checks.";
		}
		try (FutureProgress.AutocloseableFutureProgressState ignoredState = FutureProgress.pushAutoCloseableState("Checking Gemini Agent Platform API status with Cloud Asset Inventory", organizationCloudAssetScopes.size(), FutureProgressState.StateUnit.NONE)) {
			for (OrganizationCloudAssetScope cloudAssetScope : organizationCloudAssetScopes) {
				try {
					// An organization whose project listing failed or was empty is skipped here,
					// so its projects receive no status.
					if (cloudAssetScope.projectIds.isEmpty()) {
						reportProgress("Skipping Cloud Asset Inventory Gemini Agent Platform API lookup for infra %s and scope %s because no projects were resolved for that scope",
								infra.name, cloudAssetScope.resource());
						continue;
					}
					Set<String> enabledProjectIds = listAgentPlatformEnabledProjectIds(cloudAssetScope.resource(), client, cloudAssetScope.projectIdsByCloudAssetReference, cloudAssetScope.projectIds);
					// Every project in the scope receives ENABLED or NOT_ENABLED. A project
					// present in two scopes keeps the status from the later one.
					for (String projectId : cloudAssetScope.projectIds) {
						String status = enabledProjectIds.contains(projectId)
								? AGENT_PLATFORM_ENABLED_STATUS
								: AGENT_PLATFORM_NOT_ENABLED_STATUS;
						projectCapabilitiesById.put(projectId, new ProjectAgentCapability(status, null));
					}
					reportProgress("Cloud Asset Inventory Gemini Agent Platform API lookup for infra %s and scope %s: scopeProjects=%d, enabledProjects=%d",
							infra.name, cloudAssetScope.resource(), cloudAssetScope.projectIds.size(), enabledProjectIds.size());
				} catch (Exception e) {
					// A failed search adds its warning once, moves the scope's projects to direct
					// checks, and makes this the warning shown for direct checks.
					if (!cloudAssetScope.projectIds.isEmpty()) {
						String warning = "Cloud Asset Inventory lookup failed on " + cloudAssetScope.resource()
								+ "; falling back to direct project-by-project scan.";
						if (!result.warnings.contains(warning)) {
							result.warnings.add(warning);
						}
						projectsNeedingDirectCheck.addAll(cloudAssetScope.projectIds);
						directCheckWarning = warning;
						logger.warnV(e, "%s Infra=%s, projects=%s, error=%s", warning, infra.name, JSON.log(cloudAssetScope.projectIds), ExceptionUtils.getMessageWithCauses(e));
					} else {
						logger.error(String.format("Failed to query Cloud Asset Inventory for Gemini Agent Platform API status on %s in infra %s, continuing without API status for that scope", cloudAssetScope.resource(), infra.name), e);
						addScopeError(result, "organization cloud assets", cloudAssetScope.organizationId, ExceptionUtils.getMessageWithCauses(e));
					}
				} finally {
					FutureProgress.incrementState(1);
				}
			}
		}
		// Projects that already have a status from an organization search are not checked again.
		Set<String> projectsToCheck = new LinkedHashSet<>();
		for (String projectId : projectsNeedingDirectCheck) {
			if (projectCapabilitiesById.containsKey(projectId)) {
				continue;
			}
			projectsToCheck.add(projectId);
		}
		if (projectsToCheck.isEmpty()) {
			return projectCapabilitiesById;
		}
		if (StringUtils.isNotBlank(directCheckWarning) && !result.warnings.contains(directCheckWarning)) {
			result.warnings.add(directCheckWarning);
		}
		reportProgress("Gemini Agent Platform scope resolution for infra %s will check %d project(s) directly: %s", infra.name, projectsToCheck.size(), JSON.log(projectsToCheck));
		// A null resource is allowed in try-with-resources and is simply not closed. This way the
		// warning state is pushed only when a warning exists.
		try (FutureProgress.AutocloseableFutureProgressState ignoredWarningState = StringUtils.isBlank(directCheckWarning)
				? null
				: FutureProgress.pushAutoCloseableState(PROGRESS_WARNING_PREFIX + directCheckWarning);
				FutureProgress.AutocloseableFutureProgressState ignoredDirectScanState = FutureProgress.pushAutoCloseableState(
						validateDirectProjectAccess ? "Checking projects directly" : "Preparing direct project scan",
						projectsToCheck.size(),
						FutureProgressState.StateUnit.NONE)) {
			// The scan path records DIRECT_SCAN for each project without any network call, so
			// scan() will list these projects in full.
			if (!validateDirectProjectAccess) {
				for (String projectId : projectsToCheck) {
					projectCapabilitiesById.put(projectId, new ProjectAgentCapability(AGENT_PLATFORM_DIRECT_SCAN_STATUS,
							"Agent Management will scan this project directly."));
					FutureProgress.incrementState(1);
				}
			} else {
				// Uses the same pool sizing and the same named limiter as the scan. For example, 3
				// projects with the default of 20 give 3 threads.
				int maxThreads = Math.max(1, DKUApp.getParams().getIntParam(PROJECT_SCAN_THREADS_PARAM, DEFAULT_PROJECT_SCAN_THREADS));
				int threadCount = Math.min(maxThreads, projectsToCheck.size());
				RateLimiter projectScanRateLimiter = getProjectScanRateLimiter();
				reportProgress("Checking Gemini Agent Platform projects directly for infra %s with %d thread(s), configured max %s=%d, rateLimitPerSecond=%s",
						infra.name, threadCount, PROJECT_SCAN_THREADS_PARAM, maxThreads, projectScanRateLimiter.getRate());
				ExecutorService executor = Executors.newFixedThreadPool(
						threadCount,
						new ThreadFactoryBuilder().setNameFormat("vertex-project-check-%d").build()
				);
				try {
					ExecutorCompletionService<ProjectAgentCapability> completionService = new ExecutorCompletionService<>(executor);
					Map<Future<ProjectAgentCapability>, String> projectIdsByFuture = new LinkedHashMap<>();
					for (String projectId : projectsToCheck) {
						Future<ProjectAgentCapability> future = completionService.submit(() -> {
							try (FutureProgress.AutocloseableFutureProgressState ignoredProjectState = FutureProgress.pushAutoCloseableState(projectId)) {
								double waited = projectScanRateLimiter.acquire();
								if (waited > 0) {
									reportProgress("Waited %.3f seconds before checking Gemini Agent Platform project %s in infra %s (rate-limited by %s)",
											waited, projectId, infra.name, PROJECT_SCAN_RATE_LIMITER_NAME);
								}
								// A single-page, single-item listing whose result is discarded.
								// Only whether it throws matters.
								listProjectAgents(projectId, client, false);
								return new ProjectAgentCapability(AGENT_PLATFORM_DIRECT_SCAN_STATUS,
										"Direct project check succeeded. Agent Management will scan this project directly.");
							}
						});
						projectIdsByFuture.put(future, projectId);
					}
					for (int i = 0; i < projectsToCheck.size(); i++) {
						Future<ProjectAgentCapability> future = completionService.take();
						String projectId = projectIdsByFuture.get(future);
						try {
							projectCapabilitiesById.put(projectId, future.get());
						} catch (ExecutionException e) {
							Throwable cause = e.getCause();
							if (cause instanceof Error) {
								throw (Error) cause;
							}
							Exception projectException = cause instanceof Exception ? (Exception) cause : new RuntimeException(cause);
							// A failed probe records UNKNOWN with the reason, so the project is
							// not scanned in automatic mode. Expected failures stop there; other
							// failures are also logged and added as project errors.
							projectCapabilitiesById.put(projectId, new ProjectAgentCapability(
									AGENT_PLATFORM_UNKNOWN_STATUS,
									"Direct project check could not list Gemini Agents. Agent Management will not scan this project automatically: "
											+ ExceptionUtils.getMessageWithCauses(projectException)));
							if (isExpectedVertexReasoningEnginesFailure(projectException)) {
								logger.debugV("Skipping Gemini Agent Platform project %s in infra %s during direct project check: %s", projectId, infra.name, ExceptionUtils.getMessageWithCauses(projectException));
								continue;
							}
							logger.error(String.format("Failed to check Gemini Agents for project %s in infra %s during direct project check", projectId, infra.name), projectException);
							addScopeError(result, "project", projectId, ExceptionUtils.getMessageWithCauses(projectException));
						} finally {
							FutureProgress.incrementState(1);
						}
					}
				} finally {
					executor.shutdownNow();
				}
			}
		}
		return projectCapabilitiesById;
	}

	/**
	 * Reads the rate from parameters on every call, defaulting to 50 permits per second, and
	 * returns the limiter registered under the fixed name.
	 */
	private static RateLimiter getProjectScanRateLimiter() {
		double rateLimitPerSecond = DKUApp.getParams().getDoubleParam(
				PROJECT_SCAN_RATE_LIMIT_PER_SECOND_PARAM,
				DEFAULT_PROJECT_SCAN_RATE_LIMIT_PER_SECOND
		);
		return RateLimiterRegistry.forName(PROJECT_SCAN_RATE_LIMITER_NAME, rateLimitPerSecond);
	}

	/**
	 * Searches the scope for service assets of the agent-platform API and returns the in-scope
	 * project IDs where the service is enabled. Hits are mapped to project IDs through the
	 * reference map or by direct membership. Paging stops on a null response or a blank token.
	 */
	private Set<String> listAgentPlatformEnabledProjectIds(String scope, VertexHttpClient client, Map<String, String> projectIdsByCloudAssetReference, Set<String> scopeProjectIds) throws IOException {
		Set<String> enabledProjectIds = new LinkedHashSet<>();
		String pageToken = null;
		int pageIndex = 0;
		while (true) {
			pageIndex++;
			String url = "https://cloudasset.googleapis.com/v1/" + scope + ":searchAllResources";
			Map<String, Object> parameters = new LinkedHashMap<>();
			// Restricts the search to service assets matching the API name, reads only name,
			// project and state, and asks for up to 500 hits per page.
			parameters.put("assetTypes", "serviceusage.googleapis.com/Service");
			parameters.put("query", "name:aiplatform.googleapis.com");
			parameters.put("readMask", "name,project,state");
			parameters.put("pageSize", 500);
			if (StringUtils.isNotBlank(pageToken)) {
				parameters.put("pageToken", pageToken);
			}
			reportProgress("Querying Cloud Asset Inventory for Gemini Agent Platform API status in infra %s: scope=%s, page=%d, hasPageToken=%s, url=%s",
					infra.name, scope, pageIndex, StringUtils.isNotBlank(pageToken), url);
			VertexHttpClient.Response response = client.request("GET", url, parameters, null);
			if (!response.success) {
				throw new IOException("Failed to query Cloud Asset Inventory for " + scope + ": HTTP " + response.statusCode + " body=" + StringUtils.abbreviate(response.body, 1000));
			}
			CloudAssetSearchAllResourcesResponse parsed = JSON.parse(response.body, CloudAssetSearchAllResourcesResponse.class);
			int servicesFoundInPage = 0;
			if (parsed != null && parsed.results != null) {
				for (CloudAssetResourceSearchResult result : parsed.results) {
					if (result == null
							|| StringUtils.isBlank(result.name)
							|| !result.name.contains("/services/" + AGENT_PLATFORM_SERVICE_NAME)) {
						continue;
					}
					// A blank state counts as enabled; any other state besides "ENABLED" (in any
					// letter case) skips the hit.
					if (StringUtils.isNotBlank(result.state) && !"ENABLED".equalsIgnoreCase(result.state)) {
						continue;
					}
					// The project field is preferred over the name. For example, project
					// "projects/123" gives "123"; if project is blank, a name like
					// "//host/projects/123/services/x" also gives "123".
					String projectReference = StringUtils.defaultIfBlank(extractProjectReference(result.project), extractProjectReference(result.name));
					String projectId = null;
					if (StringUtils.isNotBlank(projectReference)) {
						projectId = projectIdsByCloudAssetReference.get(projectReference);
						// If the reference is already an in-scope project ID, it is used unmapped.
						if (StringUtils.isBlank(projectId) && scopeProjectIds.contains(projectReference)) {
							projectId = projectReference;
						}
					}
					// A service asset that carries no project reference is credited to the scope's
					// only project when there is exactly one. With two or more projects, or with an
					// unmapped reference to another project, it is dropped.
					if (StringUtils.isBlank(projectReference) && StringUtils.isBlank(projectId) && scopeProjectIds.size() == 1) {
						projectId = scopeProjectIds.iterator().next();
					}
					// Only in-scope projects are kept. The page counter counts matching hits, so
					// two hits for one project count twice while the set keeps it once.
					if (StringUtils.isNotBlank(projectId) && scopeProjectIds.contains(projectId)) {
						enabledProjectIds.add(projectId);
						servicesFoundInPage++;
					}
				}
			}
			reportProgress("Cloud Asset Inventory Gemini Agent Platform API page result for infra %s and scope %s: page=%d, enabledServicesFound=%d, enabledProjectsSoFar=%d, nextPageTokenPresent=%s",
					infra.name, scope, pageIndex, servicesFoundInPage, enabledProjectIds.size(), parsed != null && StringUtils.isNotBlank(parsed.nextPageToken));
			if (parsed == null || StringUtils.isBlank(parsed.nextPageToken)) {
				return enabledProjectIds;
			}
			pageToken = parsed.nextPageToken;
		}
	}

	/**
	 * Lists the reasoning engines under projects/<id>/locations/<region> and turns each named
	 * engine into a candidate. With collectAgents false it makes a single one-item request and
	 * returns an empty list. A non-success response throws an IOException whose message
	 * isExpectedVertexReasoningEnginesFailure can classify.
	 */
	private List<VertexKnownAgent> listProjectAgents(String projectId, VertexHttpClient client, boolean collectAgents) throws IOException {
		List<VertexKnownAgent> agents = new ArrayList<>();
		String region = getMandatoryRegion();
		String parent = String.format("projects/%s/locations/%s", projectId, region);
		reportProgress("Listing Gemini Agents for infra %s, project %s, region %s", infra.name, projectId, region);
		String pageToken = null;
		int pageIndex = 0;
		while (true) {
			pageIndex++;
			// The host carries the region; for example region "us-central1" targets
			// us-central1-aiplatform.googleapis.com.
			String url = String.format("https://%s-aiplatform.googleapis.com/v1/%s/reasoningEngines", region, parent);
			Map<String, Object> parameters = new LinkedHashMap<>();
			if (!collectAgents) {
				parameters.put("pageSize", 1);
			}
			if (StringUtils.isNotBlank(pageToken)) {
				parameters.put("pageToken", pageToken);
			}
			reportProgress("Querying Gemini Agent API for infra %s, project %s: page=%d, hasPageToken=%s, url=%s", infra.name, projectId, pageIndex, StringUtils.isNotBlank(pageToken), url);
			VertexHttpClient.Response response = client.request("GET", url, parameters, null);
			if (!response.success) {
				throw new IOException(formatVertexReasoningEnginesError(projectId, region, response.statusCode, response.body));
			}
			ReasoningEnginesResponse parsed = JSON.parse(response.body, ReasoningEnginesResponse.class);
			int agentsFoundInPage = 0;
			// In probe mode no candidates are built, even if the page contains engines.
			if (collectAgents && parsed != null && parsed.reasoningEngines != null) {
				for (ReasoningEngine engine : parsed.reasoningEngines) {
					if (engine == null || StringUtils.isBlank(engine.name)) {
						continue;
					}
					VertexKnownAgent knownAgent = new VertexKnownAgent();
					knownAgent.infrastructureName = infra.name;
					knownAgent.googleId = engine.name;
					knownAgent.reasoningEngineId = extractReasoningEngineId(engine.name);
					// For example, project "p1", region "us-central1" and engine path ending in
					// "/42" give ID "p1_us-central1_42".
					knownAgent.id = makeInternalAgentId(projectId, region, knownAgent.reasoningEngineId);
					knownAgent.displayName = StringUtils.defaultIfBlank(engine.displayName, knownAgent.reasoningEngineId);
					knownAgent.vertexAgentFramework = parseFramework(engine.spec == null ? null : engine.spec.agentFramework);
					knownAgent.platformActivationState = PlatformActivationState.ENABLED;
					knownAgent.platformDeclaredConfiguration = PlatformDeclaredDescriptiveAgentConfiguration.create(
							engine.name,
							engine.displayName,
							engine.description
					);
					if (engine.labels != null) {
						// Labels on the engine are copied into the declared tag values. Engines
						// without labels add no tags.
						knownAgent.platformDeclaredConfiguration.platformTagValues.putAll(engine.labels);
					}
					agents.add(knownAgent);
					agentsFoundInPage++;
				}
			}
			reportProgress("Gemini Agent API page result for infra %s, project %s: page=%d, agentsFound=%d, totalAgentsSoFar=%d, nextPageTokenPresent=%s",
					infra.name, projectId, pageIndex, agentsFoundInPage, agents.size(), parsed != null && StringUtils.isNotBlank(parsed.nextPageToken));
			// Probe mode always stops after the first page. Collect mode stops when the token runs
			// out.
			if (!collectAgents || parsed == null || StringUtils.isBlank(parsed.nextPageToken)) {
				break;
			}
			pageToken = parsed.nextPageToken;
		}
		return agents;
	}

	/**
	 * Matches substrings case-insensitively, with "adk" tested first, so a value containing both
	 * words maps to ADK. Null or unmatched values give null.
	 */
	private static VertexKnownAgent.VertexAgentFramework parseFramework(String framework) {
		if (framework == null) {
			return null;
		}
		String normalized = framework.toLowerCase();
		if (normalized.contains("adk")) {
			return VertexKnownAgent.VertexAgentFramework.ADK;
		}
		if (normalized.contains("langchain")) {
			return VertexKnownAgent.VertexAgentFramework.LANGCHAIN;
		}
		return null;
	}

	/**
	 * Returns the text after the last slash, or the whole string if there is no slash; "a/b/c"
	 * gives "c".
	 */
	private static String extractReasoningEngineId(String fullName) {
		int slash = fullName.lastIndexOf('/');
		return slash < 0 ? fullName : fullName.substring(slash + 1);
	}

	private static String extractOrganizationId(String fullName) {
		int slash = fullName.lastIndexOf('/');
		return slash < 0 ? fullName : fullName.substring(slash + 1);
	}

	/**
	 * Returns the segment after "/projects/" anywhere in the string, or after a leading
	 * "projects/". For example "projects/p1/locations/x" gives "p1", and "//h/projects/9" gives
	 * "9". Names without either form, and blank names, give null.
	 */
	private static String extractProjectReference(String resourceName) {
		if (StringUtils.isBlank(resourceName)) {
			return null;
		}
		String marker = "/projects/";
		int markerIndex = resourceName.indexOf(marker);
		if (markerIndex >= 0) {
			String afterProjectMarker = resourceName.substring(markerIndex + marker.length());
			int slash = afterProjectMarker.indexOf('/');
			return slash < 0 ? afterProjectMarker : afterProjectMarker.substring(0, slash);
		}
		if (resourceName.startsWith("projects/")) {
			String afterProjectMarker = resourceName.substring("projects/".length());
			int slash = afterProjectMarker.indexOf('/');
			return slash < 0 ? afterProjectMarker : afterProjectMarker.substring(0, slash);
		}
		return null;
	}

	/**
	 * Returns the bare ID when the display name is blank or equals the ID; otherwise "Name (id)",
	 * for example "Sales (42)".
	 */
	private static String formatResourceLabel(String displayName, String id) {
		if (StringUtils.isBlank(displayName) || displayName.equals(id)) {
			return id;
		}
		return String.format("%s (%s)", displayName, id);
	}

	/**
	 * Turns a failed listing into a message. Bodies reporting a disabled service give the disabled
	 * wording, a 403 gives the permission-or-disabled wording, and anything else includes up to
	 * 1000 characters of the body. The first two wordings are what
	 * isExpectedVertexReasoningEnginesFailure looks for.
	 */
	private static String formatVertexReasoningEnginesError(String projectId, String region, int statusCode, String body) {
		String normalizedBody = StringUtils.defaultString(body);
		String responseDetails = " HTTP " + statusCode;
		if (normalizedBody.contains("\"reason\": \"SERVICE_DISABLED\"")
				|| normalizedBody.contains("\"reason\":\"SERVICE_DISABLED\"")
				|| normalizedBody.contains("\"reason\": \"accessNotConfigured\"")
				|| normalizedBody.contains("\"reason\":\"accessNotConfigured\"")
				|| normalizedBody.contains("has not been used")
				|| normalizedBody.contains("it is disabled")) {
			return "Gemini Agent Platform API is disabled for project " + projectId + "." + responseDetails;
		}
		if (statusCode == 403) {
			return "Missing permission to list Gemini Agents for project " + projectId + " in region " + region + ", or Gemini Agent Platform API is disabled for that project." + responseDetails;
		}
		return "Failed to list Gemini Agents for project " + projectId + " in region " + region + "." + responseDetails + " body=" + StringUtils.abbreviate(normalizedBody, 1000);
	}

	/**
	 * Matches the two wordings of formatVertexReasoningEnginesError and also the raw reason
	 * markers, across the whole cause chain. Changing either message text requires changing this
	 * check too.
	 */
	private static boolean isExpectedVertexReasoningEnginesFailure(Exception e) {
		String message = ExceptionUtils.getMessageWithCauses(e);
		return StringUtils.contains(message, "Gemini Agent Platform API is disabled")
				|| StringUtils.contains(message, "Missing permission to list Gemini Agents")
				|| StringUtils.contains(message, "SERVICE_DISABLED")
				|| StringUtils.contains(message, "accessNotConfigured");
	}

	private static String makeInternalAgentId(String projectId, String region, String reasoningEngineId) {
		return String.format("%s_%s_%s", projectId, region, reasoningEngineId);
	}

	/**
	 * Always logs at info level. The ScanResult is read once into a local, so the null check and
	 * the call see the same value. Formatting uses Locale.ROOT, so "%.3f" always uses a dot.
	 */
	private void reportProgress(String format, Object... args) {
		logger.infoV(format, args);
		ScanResult progress = scanProgress;
		if (progress != null) {
			progress.reportProgress(String.format(Locale.ROOT, format, args));
		}
	}

	/**
	 * Shared by all instances and by the pool threads.
	 */
	private static DKULogger logger = DKULogger.getLogger("dku.mira.infras.vertex.scanner");
}
