/*
 * Keeps the project standards configuration (checks, scopes and general parameters) and runs a
 * project's checks as a background future. Each edit reads the configuration through the DAO,
 * changes a copied list, and writes it back through save, which requires an attached read-write
 * transaction and the project standards license feature. A run resolves the check ids, either
 * explicit or from the project's fitting scope, into run requests grouped by owning plugin. Each
 * request is then executed through the kernel pool with a capped timeout, and every outcome
 * becomes one entry of a report. A report built from a scope is written as the project's last
 * report, and the report's requester display name is filled in when it is read back.
 */
package com.daltetra.dip.projectstandards;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.WorkloadType;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.dao.ProjectStandardsConfigurationDAO;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.plugins.PluginConfigUtils;
import com.daltetra.dip.plugins.model.PluginSettings;
import com.daltetra.dip.projectstandards.component.LoadedPythonPluginProjectStandardsCheckSpec;
import com.daltetra.dip.projectstandards.component.PythonPluginProjectStandardsService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ProjectStandardsService {

    /**
     * Shared by every run; messages also go to the future's log tail through the builder passed
     * down from run_NT.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.projectStandards.service");

    /**
     * Instance parameter read by getExecutionTimeoutMinutes to cap the execution timeout
     * configured in the general parameters.
     */
    public static final String MAX_EXECUTION_TIMEOUT_MINUTES_CONFIG_KEY = "dku.projectstandards.maxExecutionTimeoutMinutes";
    /**
     * Cap used when the instance parameter is not set, so a configured value of 180 minutes runs
     * with 120.
     */
    public static final int DEFAULT_MAX_EXECUTION_TIMEOUT_MINUTES = 120;

    private final TransactionService transactionService;
    private final ProjectStandardsConfigurationDAO projectStandardsConfigurationDAO;
    private final ProjectsService projectsService;
    private final ProjectFoldersService projectFoldersService;
    private final FutureService futureService;
    private final PythonPluginProjectStandardsService pythonPluginProjectStandardsService;
    private final ProjectStandardsKernelPool kernelPool;
    private final LicenseEnforcementService licenseEnforcementService;
    private final UsersService usersService;

    @Autowired
    public ProjectStandardsService(TransactionService transactionService,
                                   ProjectStandardsConfigurationDAO projectStandardsConfigurationDAO,
                                   ProjectsService projectsService,
                                   ProjectFoldersService projectFoldersService,
                                   FutureService futureService,
                                   PythonPluginProjectStandardsService pythonPluginProjectStandardsService,
                                   ProjectStandardsKernelPool kernelPool,
                                   LicenseEnforcementService licenseEnforcementService,
                                   UsersService usersService) {
        this.transactionService = transactionService;
        this.projectStandardsConfigurationDAO = projectStandardsConfigurationDAO;
        this.projectsService = projectsService;
        this.projectFoldersService = projectFoldersService;
        this.futureService = futureService;
        this.pythonPluginProjectStandardsService = pythonPluginProjectStandardsService;
        this.kernelPool = kernelPool;
        this.licenseEnforcementService = licenseEnforcementService;
        this.usersService = usersService;
    }

    /**
     * Returns one info per meta held by the configurable check registry, in the order getAllMeta
     * yields them.
     */
    public List<ProjectStandardsCheckSpecInfo> listSpecsInfo() {
        List<ProjectStandardsCheckSpecInfo> projectStandardsCheckSpecInfos = Lists.newArrayList();
        for (ProjectStandardsCheckSpecMeta meta : ProjectStandardsConfigurableCheckRegistry.getAllMeta()) {
            projectStandardsCheckSpecInfos.add(meta.getSpecInfo());
        }
        return projectStandardsCheckSpecInfos;
    }

    /**
     * Opens a read transaction, or joins the one already attached, for the DAO read that the
     * mutating methods modify and pass to save.
     */
    private ProjectStandardsConfiguration get() throws IOException {
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            return projectStandardsConfigurationDAO.read();
        }
    }

    /**
     * Same transaction handling as get, but reads through the DAO's getUnsafe; every public getter
     * ending in Unsafe goes through here.
     */
    private ProjectStandardsConfiguration getUnsafe() throws IOException {
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            return projectStandardsConfigurationDAO.getUnsafe();
        }
    }

    public List<ProjectStandardsCheck> getChecksUnsafe() throws IOException {
        return getUnsafe().checks;
    }

    /**
     * Replaces the stored check that has the same id at its existing position, so the order of
     * checks is kept. The passed object itself is stamped with the current epoch milliseconds
     * before it is stored. An unknown id throws NotFoundException and nothing is saved.
     */
    public void saveCheck(ProjectStandardsCheck bundleCheck) throws IOException, LicenseRestrictionException {
        ProjectStandardsConfiguration projectStandardsConfiguration = get();
        List<ProjectStandardsCheck> allChecks = new ArrayList<>(projectStandardsConfiguration.checks);
        int index = Iterables.indexOf(allChecks, check -> check.id.equals(bundleCheck.id));
        if (index == -1) {
            throw new NotFoundException(String.format("Check '%s' not found", bundleCheck.id));
        }
        // Removing and then inserting at the same index swaps the entry in place; with checks [a,
        // b, c] and b updated, the list stays [a, b', c].
        allChecks.remove(index);
        bundleCheck.lastModified = Instant.now().toEpochMilli();
        allChecks.add(index, bundleCheck);
        projectStandardsConfiguration.checks = allChecks;

        save(projectStandardsConfiguration);
    }

    public ProjectStandardsScope getDefaultScopeUnsafe() throws IOException {
        return getUnsafe().defaultScope;
    }

    public List<ProjectStandardsScope> getScopesUnsafe() throws IOException {
        return getUnsafe().getScopes();
    }

    public ProjectStandardsGeneralParameters getGeneralParametersUnsafe() throws IOException {
        return getUnsafe().generalParameters;
    }

    /**
     * Replaces the whole general parameters object, timeout and container selection included, with
     * the one given.
     */
    public void setGeneralParameters(ProjectStandardsGeneralParameters generalParameters) throws IOException, LicenseRestrictionException {
        ProjectStandardsConfiguration projectStandardsConfiguration = get();
        projectStandardsConfiguration.generalParameters = generalParameters;
        save(projectStandardsConfiguration);
    }

    /**
     * The name, description and ALL selection method are forced onto the given object whatever the
     * caller sent, so the default scope always matches every project and keeps the name saveScope
     * routes on.
     */
    private ProjectStandardsScope saveDefaultScope(ProjectStandardsScope defaultScope) throws IOException, LicenseRestrictionException {
        defaultScope.name = "Default";
        defaultScope.description = "Project Standards will run these checks only if the project matches no other scope.";
        defaultScope.selectionMethod = ProjectStandardsScope.SelectionMethod.ALL;
        ProjectStandardsConfiguration projectStandardsConfiguration = get();
        projectStandardsConfiguration.defaultScope = defaultScope;
        save(projectStandardsConfiguration);
        return defaultScope;
    }

    /**
     * Matches on exact name among the scopes getScopes returns and throws NotFoundException when
     * none match.
     */
    public ProjectStandardsScope getScopeUnsafe(String scopeName) throws IOException {
        ProjectStandardsConfiguration projectStandardsConfiguration = getUnsafe();
        return projectStandardsConfiguration.getScopes().stream()
            .filter(s -> Objects.equals(s.name, scopeName))
            .findFirst()
            .orElseThrow(() -> new NotFoundException(String.format("Scope '%s' not found", scopeName)));
    }

    public ProjectStandardsCheck getCheckUnsafe(String checkId) throws IOException {
        ProjectStandardsConfiguration projectStandardsConfiguration = getUnsafe();
        return projectStandardsConfiguration.checks.stream()
            .filter(s -> Objects.equals(s.id, checkId))
            .findFirst()
            .orElseThrow(() -> new NotFoundException(String.format("Check '%s' not found", checkId)));
    }

    /**
     * Checks run in order: name format, then the ban on ALL (reserved for the default scope), then
     * uniqueness against every name getScopes returns. The new scope is appended at the end of the
     * non-default list.
     */
    public void createScope(ProjectStandardsScope newScope) throws IOException, LicenseRestrictionException {
        checkNameValidity(newScope.name);
        if (newScope.selectionMethod == ProjectStandardsScope.SelectionMethod.ALL) {
            throw ErrorContext.iae("You can't create a scope with selectionMethod=ALL. Update the default scope instead.");
        }
        ProjectStandardsConfiguration projectStandardsConfiguration = get();
        if (projectStandardsConfiguration.getScopes().stream().anyMatch(s -> Objects.equals(s.name, newScope.name))) {
            throw ErrorContext.iaef("A scope named %s already exists", newScope.name);
        }
        List<ProjectStandardsScope> nonDefaultScopes = new ArrayList<>(projectStandardsConfiguration.nonDefaultScopes);
        nonDefaultScopes.add(newScope);
        projectStandardsConfiguration.nonDefaultScopes = nonDefaultScopes;

        save(projectStandardsConfiguration);
    }

    /**
     * A blank name gets its own message before the pattern check; the pattern allows only ASCII
     * letters, digits, underscore and hyphen, so "my scope" or "équipe" is rejected.
     */
    private void checkNameValidity(String scopeName) throws IllegalArgumentException {
        if (StringUtils.isBlank(scopeName)) {
            throw ErrorContext.iae("Scope name cannot be empty");
        }
        if (!scopeName.matches("^[a-zA-Z0-9_-]+$")) {
            throw ErrorContext.iaef("Scope name is invalid: %s", scopeName);
        }
    }

    /**
     * Moves a non-default scope to the given position. The index applies to the list after the
     * scope has been taken out: with [a, b, c], moving a to 2 gives [b, c] and then [b, c, a]. An
     * index above the shortened size, such as 3 here, makes ArrayList.add throw
     * IndexOutOfBoundsException, and nothing is saved.
     */
    public void reorderScope(String scopeName, int index) throws IOException, LicenseRestrictionException {
        ProjectStandardsConfiguration projectStandardsConfiguration = get();
        List<ProjectStandardsScope> nonDefaultScopes = new ArrayList<>(projectStandardsConfiguration.nonDefaultScopes);
        ProjectStandardsScope scope = nonDefaultScopes.stream()
            .filter(s -> Objects.equals(s.name, scopeName))
            .findFirst()
            .orElseThrow(() -> new NotFoundException(String.format("Scope '%s' not found", scopeName)));
        nonDefaultScopes.remove(scope);
        nonDefaultScopes.add(index, scope);
        projectStandardsConfiguration.nonDefaultScopes = nonDefaultScopes;

        save(projectStandardsConfiguration);
    }

    /**
     * Routes on the exact name "Default": that name rewrites the default scope, and any other name
     * must match an existing non-default scope.
     */
    public ProjectStandardsScope saveScope(ProjectStandardsScope newScope) throws IOException, LicenseRestrictionException {
        if ("Default".equals(newScope.name)) {
            return saveDefaultScope(newScope);
        } else {
            return saveCustomScope(newScope);
        }
    }

    /**
     * ALL is refused here as in createScope. An update keeps the scope's position in the list, and
     * an unknown name throws NotFoundException without saving.
     */
    private ProjectStandardsScope saveCustomScope(ProjectStandardsScope newScope) throws IOException, LicenseRestrictionException {
        if (newScope.selectionMethod == ProjectStandardsScope.SelectionMethod.ALL) {
            throw ErrorContext.iae("You can't set selectionMethod=ALL to a scope. Update the default scope instead.");
        }
        ProjectStandardsConfiguration projectStandardsConfiguration = get();
        List<ProjectStandardsScope> nonDefaultScopes = new ArrayList<>(projectStandardsConfiguration.nonDefaultScopes);
        int index = Iterables.indexOf(nonDefaultScopes, scope -> Objects.equals(scope.name, newScope.name));
        if (index == -1) {
            throw new NotFoundException(String.format("Scope '%s' not found", newScope.name));
        }
        nonDefaultScopes.remove(index);
        nonDefaultScopes.add(index, newScope);
        projectStandardsConfiguration.nonDefaultScopes = nonDefaultScopes;
        save(projectStandardsConfiguration);
        return newScope;
    }

    /**
     * Removes every check with this id; if none matched, it throws NotFoundException and the
     * configuration is left unsaved.
     */
    public void deleteCheck(String checkId) throws IOException, LicenseRestrictionException {
        ProjectStandardsConfiguration projectStandardsConfiguration = get();
        List<ProjectStandardsCheck> allChecks = new ArrayList<>(projectStandardsConfiguration.checks);
        boolean removed = allChecks.removeIf(s -> Objects.equals(s.id, checkId));
        if (!removed) {
            throw new NotFoundException(String.format("Check '%s' not found", checkId));
        }
        projectStandardsConfiguration.checks = allChecks;

        save(projectStandardsConfiguration);
    }

    /**
     * Either all requested ids are removed or nothing is saved. With ids {x, y, z} where only x
     * and y exist, 2 are removed against 3 requested, so it throws NotFoundException listing [z].
     * An empty set removes 0 of 0 and saves the configuration unchanged.
     */
    public void deleteChecks(Set<String> checkIds) throws IOException, LicenseRestrictionException {
        ProjectStandardsConfiguration projectStandardsConfiguration = get();
        List<ProjectStandardsCheck> allChecks = new ArrayList<>(projectStandardsConfiguration.checks);
        int originalSize = allChecks.size();
        allChecks.removeIf(s -> checkIds.contains(s.id));
        int removedCount = originalSize - allChecks.size();
        if (removedCount != checkIds.size()) {
            // The missing ids are recomputed from the unmodified stored list so the error message
            // names only the ids that do not exist.
            Set<String> existingIds = projectStandardsConfiguration.checks.stream()
                    .map(c -> c.id)
                    .collect(Collectors.toSet());
            List<String> notFound = checkIds.stream()
                    .filter(id -> !existingIds.contains(id))
                    .toList();
            throw new NotFoundException(String.format("Check(s) not found: %s", notFound));
        }
        projectStandardsConfiguration.checks = allChecks;

        save(projectStandardsConfiguration);
    }

    public void deleteScope(String scopeName) throws IOException, LicenseRestrictionException {
        ProjectStandardsConfiguration projectStandardsConfiguration = get();
        List<ProjectStandardsScope> nonDefaultScopes = new ArrayList<>(projectStandardsConfiguration.nonDefaultScopes);
        boolean removed = nonDefaultScopes.removeIf(s -> Objects.equals(s.name, scopeName));
        if (!removed) {
            throw new NotFoundException(String.format("Scope '%s' not found", scopeName));
        }
        projectStandardsConfiguration.nonDefaultScopes = nonDefaultScopes;

        save(projectStandardsConfiguration);
    }

    /**
     * Builds a check for each element type, appends them after the existing checks and returns the
     * new checks so the caller learns their generated ids.
     */
    public List<ProjectStandardsCheck> importChecksFromCheckSpecs(List<String> checkSpecElementTypes) throws IOException, LicenseRestrictionException {
        List<ProjectStandardsCheck> newChecks = createChecks(checkSpecElementTypes);
        ProjectStandardsConfiguration projectStandardsConfiguration = get();
        List<ProjectStandardsCheck> allChecks = new ArrayList<>(projectStandardsConfiguration.checks);
        allChecks.addAll(newChecks);
        projectStandardsConfiguration.checks = allChecks;

        save(projectStandardsConfiguration);

        return newChecks;
    }

    /**
     * existingChecks grows inside the loop so that each new id is generated against the stored
     * checks and the ones made earlier in this call. Importing the same element type twice
     * therefore does not reuse an id. Parameters start from the defaults declared by the plugin
     * component's params.
     */
    private List<ProjectStandardsCheck> createChecks(List<String> checkSpecElementTypes) throws IOException {
        List<ProjectStandardsCheck> existingChecks = new ArrayList<>(get().checks);
        List<ProjectStandardsCheck> newChecks = new ArrayList<>();
        for (String elementType : checkSpecElementTypes) {
            ProjectStandardsCheckSpecInfo spec = ProjectStandardsConfigurableCheckRegistry.getMeta(elementType).getSpecInfo();

            String id = generateNewId(spec, existingChecks);
            JsonObject checkParams = new JsonObject();
            LoadedPythonPluginProjectStandardsCheckSpec loadedDesc = pythonPluginProjectStandardsService.getLoadedDescByElementType(spec.elementType);
            PluginConfigUtils.setDefaultValues(loadedDesc.desc.params, checkParams);
            ProjectStandardsCheck newCheck = new ProjectStandardsCheck(id, spec.label, spec.description, spec.elementType, checkParams, new HashSet<>(spec.tags));
            newChecks.add(newCheck);
            existingChecks.add(newCheck);
        }
        return newChecks;
    }

    /**
     * A missing or empty label gives a random UUID. Otherwise every character that is not a word
     * character or hyphen is stripped, so "My check!" becomes "Mycheck", and the transmogrifier
     * derives the id from that string after being given every existing check id.
     */
    private String generateNewId(ProjectStandardsCheckSpecInfo checkSpec, List<ProjectStandardsCheck> existingChecks) {
        if (StringUtils.isEmpty(checkSpec.label)) {
            return UUID.randomUUID().toString();
        }
        String sanitizedLabel = checkSpec.label.replaceAll("[^\\w-]", "");
        StringTransmogrifier transmogrifier = new StringTransmogrifier();
        transmogrifier.addAllAlreadyTransmogrifiedAcceptDupes(existingChecks.stream().map(c -> c.id).toList());
        return transmogrifier.transmogrify(sanitizedLabel);
    }

    /**
     * Every mutating method ends here, so each of them needs a read-write transaction already
     * attached by the caller and a license that allows project standards. The license is checked
     * after the change was made in memory, and a refusal throws before the DAO writes anything.
     */
    private void save(ProjectStandardsConfiguration projectStandardsConfiguration) throws IOException, LicenseRestrictionException {
        TransactionContext.assertAttachedRWTransaction();
        if (!licenseEnforcementService.getFeaturesStatus().projectStandardsAllowed) {
            throw new LicenseRestrictionException("Project standards is not available in your license.");
        }
        projectStandardsConfigurationDAO.save(projectStandardsConfiguration);
    }

    /**
     * Must be called with no transaction attached. The configuration, the project and the ids of
     * the project's folders are read together in one read transaction, which is closed before
     * getFittingScope chooses the scope from them.
     */
    public @NonNull ProjectStandardsScope getScopeForProject(String projectKey) throws IOException {
        TransactionContext.assertNoAttachedTransaction();

        ProjectStandardsConfiguration projectStandardsConfiguration;
        SerializedProject serializedProject;
        List<String> projectFolders;

        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            projectStandardsConfiguration = getUnsafe();
            serializedProject = projectsService.getMandatory(projectKey);
            projectFolders = projectFoldersService.getProjectLocation_Uncheck(projectKey).stream().map(f -> f.id).toList();
        }

        return projectStandardsConfiguration.getFittingScope(serializedProject, projectFolders);
    }

    /**
     * Union of the tags of all checks; a tag used by several checks appears once.
     */
    public Set<String> listAllTags() throws IOException {
        return getChecksUnsafe().stream()
                .flatMap(c -> c.tags.stream())
                .collect(Collectors.toSet());
    }

    /**
     * Starts the run as a future and returns at once. The license is checked here so that a
     * refused run never starts a future. logTailBuilder is created outside the thread so that the
     * checks can append to it and getLog can return it. With requestedCheckIds null, the ids come
     * from the project's scope and the report is saved as the last report. With an explicit list,
     * the report has no scope and is neither saved nor given a display name.
     */
    public FutureResponse<ProjectStandardsRunReport> run_NT(AuthCtx authCtx, String projectKey, @Nullable List<String> requestedCheckIds) throws Exception {
        if (!licenseEnforcementService.getFeaturesStatus().projectStandardsAllowed) {
            throw new LicenseRestrictionException("Project standards is not available in your license.");
        }
        DKUtils.SmartLogTailBuilder logTailBuilder = new DKUtils.SmartLogTailBuilder();
        return futureService.runFuture(new SimpleFutureThread<ProjectStandardsRunReport>(authCtx) {
            @Override
            protected ProjectStandardsRunReport compute() throws Exception {
                Stopwatch totalStopWatch = Stopwatch.createStarted();
                // The computation switches to internal admin auth. The requester is still taken
                // from the caller's authCtx captured by the thread.
                DSSAuthCtx.internalAdminAuth();

                logger.infoV("Requesting execution of checks for project %s", projectKey);
                ProjectStandardsScope scope;
                List<String> checkIds;
                if (requestedCheckIds == null) {
                    scope = getScopeForProject(projectKey);
                    logger.infoV("No explicit check ids passed in the request. The associated scope '%s' will be used to get the checks list.", scope.name);
                    checkIds = scope.checks;
                } else {
                    scope = null;
                    logger.info("An explicit list of check ids has been passed in the request.");
                    checkIds = requestedCheckIds;
                }

                ProjectStandardsRunReport projectStandardsRunReport = new ProjectStandardsRunReport(projectKey);
                projectStandardsRunReport.startTime = Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
                projectStandardsRunReport.scope = scope == null ? null : scope.name;
                projectStandardsRunReport.requester = authCtx.getAssociatedDSSUserOrIdentifier();
                // The total duration includes resolving the scope and all check executions,
                // measured from the start of compute.
                projectStandardsRunReport.bundleChecksRunInfo = runChecks(checkIds, projectKey, logTailBuilder);
                projectStandardsRunReport.totalDurationMs = totalStopWatch.elapsed(TimeUnit.MILLISECONDS);
                if (scope != null) {
                    logger.infoV("Saving last report of project %s", projectKey);
                    // The report is written before the display name is filled, so the stored file
                    // does not get the name set here; getLastReport fills it again on every read.
                    saveLastReport(projectStandardsRunReport);
                    fillRequesterDisplayName(projectStandardsRunReport);
                }
                return projectStandardsRunReport;
            }

            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("project-standards-checks-run", "Run project standards checks");
            }

            @Override
            public SmartLogTail getLog() {
                return logTailBuilder.get();
            }
        }, 0L, new TypeToken<FutureResponse<ProjectStandardsRunReport>>() {});
    }

    /**
     * Returns an empty map without reading the timeout or pushing a progress state when no
     * requested id matched a stored check. The progress state is sized to the number of requests
     * and closed when the try block ends, even on exception.
     */
    private Map<String, ProjectStandardsCheckRunInfo> runChecks(List<String> checkIds, String projectKey,
                                                                DKUtils.SmartLogTailBuilder logTailBuilder) throws Exception {
        Map<String, List<ProjectStandardsCheckRunRequest>> checkRunRequestsByPlugin = getChecksRunRequestsByPlugin(projectKey, checkIds);
        int totalChecks = checkRunRequestsByPlugin.values().stream().mapToInt(List::size).sum();
        if (totalChecks == 0) {
            return Map.of();
        }

        final int executionTimeoutMinutes = getExecutionTimeoutMinutes();
        logger.infoV("Execution timeout for checks will be %s minutes", executionTimeoutMinutes);

        try (FutureProgress.AutocloseableFutureProgressState ignored = FutureProgress.pushAutoCloseableState(
                String.format("Running %s Project Standards check%s", totalChecks, totalChecks > 1 ? "s" : ""),
                totalChecks, FutureProgressState.StateUnit.NONE)) {
            logger.infoV("Checks will run on the project %s", projectKey);
            return runChecks(checkRunRequestsByPlugin, logTailBuilder, executionTimeoutMinutes);
        }
    }

    /**
     * Only the upper bound is applied. With the configured value at 180 and the instance maximum
     * at 120, a warning is logged and 120 is returned. With 30 configured, 30 is returned
     * unchanged.
     */
    private int getExecutionTimeoutMinutes() throws IOException {
        int executionTimeoutMinutes = getGeneralParametersUnsafe().executionTimeoutMinutes;
        int maxExecutionTimeoutMinutes = DKUApp.getParams().getIntParam(MAX_EXECUTION_TIMEOUT_MINUTES_CONFIG_KEY, DEFAULT_MAX_EXECUTION_TIMEOUT_MINUTES);
        if (executionTimeoutMinutes > maxExecutionTimeoutMinutes) {
            logger.warnV("The configured execution timeout (%s min) is above the maximum allowed execution timeout (%s min), capping it to the max",
                    executionTimeoutMinutes, maxExecutionTimeoutMinutes);
            return maxExecutionTimeoutMinutes;
        }
        return executionTimeoutMinutes;
    }

    /**
     * Blocks the calling thread until the future started by run_NT reaches its final response.
     */
    public FutureResponse<ProjectStandardsRunReport> runAndWait_NT(AuthCtx authCtx, String projectKey, @Nullable List<String> checkIds) throws Exception {
        return futureService.waitForFinalResponse(run_NT(authCtx, projectKey, checkIds));
    }

    /**
     * The cluster id and the container configuration are resolved once and shared by every request
     * of this run. Ids with no stored check are collected and logged, and they produce no request.
     * Each stored check yields one request, including when its loading failed, and the requests
     * are grouped by the plugin id of the request.
     */
    private @NonNull Map<String, List<ProjectStandardsCheckRunRequest>> getChecksRunRequestsByPlugin(String projectKey, @NonNull List<String> checkIds) throws IOException {
        DSSAuthCtx internalAdminUser = DSSAuthCtx.internalAdminAuth();
        String clusterId = new ClusterSelector().getBuiltinOrDefaultClusterId(Cluster.ClusterArchitecture.KUBERNETES);
        String containerConfName = new ContainerExecConfigSelector().selectName_autoTXN(null, getGeneralParametersUnsafe().containerSelection, WorkloadType.USER_CODE);

        logger.infoV("Requesting execution of checks %s", String.join(", ", checkIds));
        List<ProjectStandardsCheck> bundleChecks = getChecksUnsafe();
        List<String> unknownChecks = new ArrayList<>();

        // Caches each plugin's merged settings so that checks from the same plugin resolve them
        // once per run.
        Map<String, ProjectStandardsCheckRunRequest.PluginParams> pluginParamsMap = new HashMap<>();
        // The stream is sequential, so the lambda's writes to unknownChecks and pluginParamsMap
        // happen one at a time, in the order of checkIds.
        Map<String, List<ProjectStandardsCheckRunRequest>> checkRunsByPlugin = checkIds.stream().flatMap(
                checkId -> {
                    Optional<ProjectStandardsCheck> checkOptional = bundleChecks.stream()
                            .filter(bundleCheck -> Objects.equals(bundleCheck.id, checkId))
                            .findFirst();
                    if (checkOptional.isEmpty()) {
                        unknownChecks.add(checkId);
                    }
                    return checkOptional.stream().map(
                            check -> toProjectStandardsCheckRunRequest(projectKey, check, pluginParamsMap, internalAdminUser, containerConfName, clusterId)
                    );
                }).collect(Collectors.groupingBy(ProjectStandardsCheckRunRequest::getPluginId));

        if (!unknownChecks.isEmpty()) {
            logger.warnV("The following checks could not be found in project standards library: %s", String.join(", ", unknownChecks));
        }

        return checkRunsByPlugin;
    }

    /**
     * Any failure while building the request (missing plugin component, settings resolution,
     * parameter expansion or code path lookup) is stored in runRequest.error instead of being
     * thrown. One broken check therefore does not stop the others, and executeCheck later turns
     * the stored error into an error result.
     */
    private @NonNull ProjectStandardsCheckRunRequest toProjectStandardsCheckRunRequest(String projectKey, ProjectStandardsCheck check, Map<String, ProjectStandardsCheckRunRequest.PluginParams> pluginParamsMap, DSSAuthCtx internalAdminUser, String containerConfName, String clusterId) {
        ProjectStandardsCheckRunRequest runRequest = new ProjectStandardsCheckRunRequest(projectKey, check, containerConfName, clusterId);
        try {
            LoadedPythonPluginProjectStandardsCheckSpec desc = pythonPluginProjectStandardsService.getLoadedDescByElementType(check.checkElementType);
            if (desc == null) {
                // Thrown only to be caught just below, so a missing component ends up as the
                // request's stored error.
                throw new NotFoundException(String.format("Check %s (%s) refers to a plugin component with id '%s' that is not installed.", check.name, check.id, check.checkElementType));
            }
            String pluginId = desc.getOwnerPluginId();
            ProjectStandardsCheckRunRequest.PluginParams pluginParams = pluginParamsMap.get(pluginId);
            if (pluginParams == null) {
                PluginSettings settings = new PluginSettingsResolver(internalAdminUser, projectKey).getAndMergePluginSettings(pluginId);
                pluginParams = new ProjectStandardsCheckRunRequest.PluginParams(pluginId, settings);
                pluginParamsMap.put(pluginId, pluginParams);
            }
            runRequest.pluginParams = pluginParams;
            // The expanded parameters replace the raw stored ones for execution and are also
            // copied into the report as expandedCheckParams.
            PluginSettingsResolver.ResolvedSettings expandedPluginSettings = pythonPluginProjectStandardsService.getExpandedPluginSettings(check.checkElementType, internalAdminUser, projectKey, check.checkParams);
            runRequest.checkParams = expandedPluginSettings.config;
            runRequest.codeFileRelativePath = pythonPluginProjectStandardsService.getCodeFileRelativePathInPluginFolder(check.checkElementType);
        } catch (Exception e) {
            logger.warnV(e, "Error while retrieving run request configuration for %s", check.checkParams);
            runRequest.error = e;
        }
        return runRequest;
    }

    /**
     * Runs requests one plugin at a time and, within a plugin, in the order of checkIds. The order
     * of plugins follows the grouping map and is not specified. Results are keyed by check id.
     * Progress advances by one per check, matching the total pushed by the caller. An
     * InterruptedException from executeCheck abandons the remaining checks.
     */
    private Map<String, ProjectStandardsCheckRunInfo> runChecks(Map<String, List<ProjectStandardsCheckRunRequest>> checkRunRequestsByPlugin,
                                                               DKUtils.SmartLogTailBuilder logTailBuilder, long executionTimeoutMinutes) throws InterruptedException {
        logger.infoV("Starting checks run");
        Map<String, ProjectStandardsCheckRunInfo> checksRunInfo = new HashMap<>();
        for (Map.Entry<String, List<ProjectStandardsCheckRunRequest>> entry : checkRunRequestsByPlugin.entrySet()) {
            List<ProjectStandardsCheckRunRequest> checkRunRequestsForAPlugin = entry.getValue();
            logger.infoV("Loading %d checks from plugin %s", checkRunRequestsForAPlugin.size(), entry.getKey());
            for (ProjectStandardsCheckRunRequest checkRunRequest : checkRunRequestsForAPlugin) {

                // The measured duration covers only this check's execution, including time spent
                // building an error result.
                Stopwatch checkStopWatch = Stopwatch.createStarted();
                ProjectStandardsCheckRunResult runResult = executeCheck(checkRunRequest, logTailBuilder, executionTimeoutMinutes);

                ProjectStandardsCheckRunInfo runInfo = new ProjectStandardsCheckRunInfo();
                runInfo.check = checkRunRequest.check;
                runInfo.result = runResult;
                runInfo.expandedCheckParams = checkRunRequest.checkParams;
                runInfo.durationMs = checkStopWatch.elapsed(TimeUnit.MILLISECONDS);

                checksRunInfo.put(checkRunRequest.check.id, runInfo);
                FutureProgress.incrementState(1);
            }
        }
        return checksRunInfo;
    }

    /**
     * Every failure except interruption becomes an error result plus a log tail line, so one check
     * never stops the run. Failures are handled in this order: a loading error stored on the
     * request, a timeout, another Java exception, a missing result carrying the Python-side error
     * text, and an invalid severity. Only a result that passes all of these is returned as the
     * kernel produced it.
     */
    private @NonNull ProjectStandardsCheckRunResult executeCheck(ProjectStandardsCheckRunRequest checkRunRequest, DKUtils.SmartLogTailBuilder logTailBuilder, long executionTimeoutMinutes) throws InterruptedException {
        if (checkRunRequest.error != null) {
            String errorMessage = checkRunRequest.error.getMessage();
            logger.errorV("Loading of check %s (%s) failed with error: %s", checkRunRequest.check.name, checkRunRequest.check.id, errorMessage);
            ProjectStandardsCheckRunResult errorResult = ProjectStandardsCheckRunResult.createErrorResult(errorMessage, null);
            logTailBuilder.appendLine(String.format("Loading of check %s (%s) failed with error: %s", checkRunRequest.check.name, checkRunRequest.check.id, errorMessage));
            return errorResult;
        }

        // Execute check
        ProjectStandardsKernelPool.CheckResultResponse checkResultResponse;
        try {
            logger.infoV("Requesting execution of check %s (%s)", checkRunRequest.check.name, checkRunRequest.check.id);
            checkResultResponse = kernelPool.runCheck(checkRunRequest, executionTimeoutMinutes);
        } catch (TimeoutException e) {
            logger.errorV("Execution of check %s (%s) timed out, exceeded %d minutes", checkRunRequest.check.name, checkRunRequest.check.id, executionTimeoutMinutes);
            ProjectStandardsCheckRunResult errorResult = ProjectStandardsCheckRunResult.createErrorResult("Execution timed out", null);
            logTailBuilder.appendLine(String.format("Check %s (%s) timed out, exceeded %d minutes", checkRunRequest.check.name, checkRunRequest.check.id, executionTimeoutMinutes));
            return errorResult;
        } catch (InterruptedException e) {
            logger.errorV("Execution of check %s (%s) interrupted. Interrupting the whole run", checkRunRequest.check.name, checkRunRequest.check.id);
            throw e;
        } catch (Exception e) {
            String errorMessage = e.getMessage();
            logger.errorV(e, "Execution of check %s (%s) failed with Java exception. %s", checkRunRequest.check.name, checkRunRequest.check.id, errorMessage);
            ProjectStandardsCheckRunResult errorResult = ProjectStandardsCheckRunResult.createErrorResult(errorMessage, null);
            logTailBuilder.appendLine(String.format("Check %s (%s) returned Java error: %s", checkRunRequest.check.name, checkRunRequest.check.id, errorMessage));
            return errorResult;
        }

        ProjectStandardsCheckRunResult checkRunResult = checkResultResponse.checkRunResult;
        // A response with no result is treated as an error raised in the Python code, and its
        // error text is shown as the message.
        if (checkRunResult == null) {
            String errorMessage = checkResultResponse.error;
            logger.errorV("Execution of check %s (%s) failed with python exception. %s", checkRunRequest.check.name, checkRunRequest.check.id, errorMessage);
            ProjectStandardsCheckRunResult errorResult = ProjectStandardsCheckRunResult.createErrorResult(errorMessage, null);
            logTailBuilder.appendLine(String.format("Check %s (%s) returned python error: %s", checkRunRequest.check.name, checkRunRequest.check.id, errorMessage));
            return errorResult;
        }

        // The returned result is replaced by an error result so that the report holds no unknown
        // severity.
        if (checkRunResult.hasInvalidSeverity()) {
            String errorMessage = String.format("Check %s (%s) returned invalid severity: %s. Check marked as error.", checkRunRequest.check.name, checkRunRequest.check.id, checkRunResult.severity);
            logger.errorV(errorMessage);
            ProjectStandardsCheckRunResult errorResult = ProjectStandardsCheckRunResult.createErrorResult(String.format("Check returned invalid severity: %s", checkRunResult.severity), null);
            logTailBuilder.appendLine(errorMessage);
            return errorResult;
        }

        logger.infoV("Result of check %s (%s) is %s", checkRunRequest.check.name, checkRunRequest.check.id, checkRunResult);
        logTailBuilder.appendLine(String.format("Check %s (%s) returned result: %s", checkRunRequest.check.name, checkRunRequest.check.id, checkRunResult));
        return checkRunResult;
    }

    /**
     * Returns null when the project has no stored report. Otherwise the file is parsed and the
     * requester display name is looked up again, so it follows the user's current name.
     */
    public @Nullable ProjectStandardsRunReport getLastReport(String projectKey) throws IOException {
        File reportFile = ProjectStandardsReportPaths.lastReportFile(projectKey);
        if (reportFile.exists()) {
            ProjectStandardsRunReport report = JSON.parseFile(reportFile, ProjectStandardsRunReport.class);
            fillRequesterDisplayName(report);
            return report;
        } else {
            return null;
        }
    }

    /**
     * Deletes the whole last report folder, not only the file. Any failure is logged and
     * swallowed, so callers cannot tell whether it succeeded.
     */
    public void deleteLastReport(String projectKey) {
        try {
            File folder = ProjectStandardsReportPaths.lastReportFolder(projectKey);
            if (folder.exists()) {
                DKUFileUtils.forceDelete(folder);
            }
        } catch (Exception e) {
            logger.warn("Failed to delete project standards last report", e);
        }
    }

    /**
     * On an IOException from the user lookup, the login itself is used as the display name. Other
     * exceptions propagate to the caller.
     */
    private void fillRequesterDisplayName(ProjectStandardsRunReport report) {
        try {
            report.requesterDisplayName = usersService.getPublicUser(report.requester).displayName;
        } catch (IOException e) {
            logger.warnV(e, "Failed to get public user for login %s, setting %s as requesterDisplayName", report.requester, report.requester);
            report.requesterDisplayName = report.requester;
        }
    }

    /**
     * Overwrites the previous last report of the project. A blank project key throws
     * IllegalArgumentException and a missing scope throws NullPointerException, so reports from
     * explicit id lists cannot be stored.
     */
    public void saveLastReport(ProjectStandardsRunReport newReport) throws IOException {
        Preconditions.checkArgument(StringUtils.isNotBlank(newReport.projectKey), "Project key is not specified");
        Preconditions.checkNotNull(newReport.scope, "You can only save a report associated to a scope");
        JSON.prettyToFile(newReport, ProjectStandardsReportPaths.lastReportFile(newReport.projectKey));
    }
}
