/*
 * Creates, updates, previews, deletes, reads and searches governed artifacts for an authenticated
 * caller. Write paths run in a fixed order: the system-lock check, the role and permission
 * computation, building an enriched artifact through the mapper, read checks on linked uploaded
 * files and time series, logical hooks, storage, scheduling of post-logical hooks and automatic
 * subscription. Read paths pair each enriched artifact with the caller's roles and subscription
 * level in a private holder, then map it to a UI model through a mapper that also checks read
 * permission. List reads turn per-item security failures into Left values instead of throwing.
 * IOExceptions raised inside stream lambdas travel as UncheckedIOException and are unwrapped back
 * to IOException where each try block ends.
 */
package com.daltetra.gh.core.services.artifacts;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.core.models.artifacts.Artifact;
import com.daltetra.gh.core.models.artifacts.ArtifactDescription;
import com.daltetra.gh.core.models.blueprints.BlueprintVersionStatus;
import com.daltetra.gh.core.models.enriched.EnrichedArtifact;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.gh.core.models.search.ArtifactFilter;
import com.daltetra.gh.core.models.search.ArtifactPostFilter;
import com.daltetra.gh.core.models.search.ArtifactProjection;
import com.daltetra.gh.core.models.search.ArtifactSearchPagination;
import com.daltetra.gh.core.models.search.ArtifactSearchQuery;
import com.daltetra.gh.core.models.search.ArtifactSearchSourceConfig;
import com.daltetra.gh.core.models.subscriptions.Subscription;
import com.daltetra.gh.core.models.time_series.TimeSeriesHead;
import com.daltetra.gh.core.models.ui.UIArtifact;
import com.daltetra.gh.core.models.ui.UIArtifactException;
import com.daltetra.gh.core.models.ui.UIArtifactSearchResults;
import com.daltetra.gh.core.models.ui.UIProjectedArtifact;
import com.daltetra.gh.core.models.uploaded_files.UploadedFileDesc;
import com.daltetra.gh.core.services.artifacts.context.EnrichedArtifactContext;
import com.daltetra.gh.core.services.artifacts.context.EnrichedBlueprintVersionContext;
import com.daltetra.gh.core.services.blueprints.IBlueprintsDataService;
import com.daltetra.gh.core.services.mappers.IUIModelsMapperService;
import com.daltetra.gh.core.services.python_execution.IPythonExecutionService;
import com.daltetra.gh.core.services.python_execution.logical_hooks.HooksExecutionResult;
import com.daltetra.gh.core.services.relationships.collectors.RelationshipsCollector;
import com.daltetra.gh.core.services.relationships.permissions.ITimeSeriesRelationshipPermissionService;
import com.daltetra.gh.core.services.relationships.permissions.IUploadedFileRelationshipPermissionService;
import com.daltetra.gh.core.services.roles.IGovernPermissionsService;
import com.daltetra.gh.core.services.roles.IAssignedRolesAndPermissionsCtxService;
import com.daltetra.gh.core.services.roles.context.UserRolesCacheContext;
import com.daltetra.gh.core.services.subscriptions.ISubscriptionsService;
import com.daltetra.gh.core.services.system.SystemProvidedConstants;
import com.daltetra.gh.core.services.utils.GHReadonlyTransaction;
import com.daltetra.gh.core.services.utils.GHWriteTransaction;
import com.daltetra.gh.core.services.validation.IArtifactSearchQueryValidationService;
import com.daltetra.gh.core.services.validation.errors.ValidationException;
import com.daltetra.gh.core.storage.artifacts.IArtifactIDDAO;
import com.daltetra.gh.core.storage.time_series.ITimeSeriesHeadDAO;
import com.daltetra.gh.core.storage.uploaded_files.IUploadedFileDAO;
import com.daltetra.gh.core.utils.Either;
import com.daltetra.gh.core.utils.IdentifiersUtils;
import com.daltetra.gh.core.utils.ValidatorUtils;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.server.services.licensing.LicenseEnforcementService;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service bean implementing IArtifactsService; all collaborators are field-injected, and
 * the class keeps no state of its own between calls.
 */
@Service
public class ArtifactsService implements IArtifactsService {

    private static final DKULogger logger = DKULogger.getLogger("gh.services.artifact");

    /**
     * Page size used by genericSearch when the query has no pagination object, or when its
     * pageSize is null or 0.
     */
    public static final int DEFAULT_PAGE_SIZE = 50;

    @Autowired
    private IArtifactsDataService artifactsDataService;

    @Autowired
    private IBlueprintsDataService blueprintsDataService;

    @Autowired
    private IArtifactIDDAO artifactIDDAO;

    @Autowired
    private IArtifactPostFilterService artifactPostFilterService;

    @Autowired
    private IPythonExecutionService pythonExecutionService;

    @Autowired
    private IAssignedRolesAndPermissionsCtxService rolesAndPermissionsService;

    @Autowired
    private IUIModelsMapperService uiModelsMapperService;

    @Autowired
    private IGovernPermissionsService checkPermissionsService;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    @Autowired
    private IArtifactSearchQueryValidationService artifactSearchQueryValidationService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private ISubscriptionsService subscriptionsService;

    @Autowired
    private IUploadedFileDAO uploadedFileDAO;

    @Autowired
    private IUploadedFileRelationshipPermissionService uploadedFileRelationshipPermissionService;

    @Autowired
    private ITimeSeriesHeadDAO timeSeriesHeadDAO;

    @Autowired
    private ITimeSeriesRelationshipPermissionService timeSeriesRelationshipPermissionService;

    @Autowired
    private IArtifactWorkflowService artifactWorkflowService;

    /**
     * Carries one artifact through the search pipeline together with roles computed once for the
     * current user, so the post filters and the UI mapper reuse the same computation. It is only
     * built by getEnrichedArtifactAndCurrentUserDataCtx_UncheckedIOException.
     */
    private static class EnrichedArtifactWithCurrentUserDataCtx {

        public EnrichedArtifact enrichedArtifact;

        public AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx;

        /**
         * Stays null only for callers not authenticated from the UI who have no subscription; for
         * UI callers it falls back to INO.
         */
        public Subscription.@Nullable SubscriptionLevel subscriptionLevel;

        public EnrichedArtifactWithCurrentUserDataCtx(EnrichedArtifact enrichedArtifact, AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx,
                Subscription.@Nullable SubscriptionLevel subscriptionLevel) {
            this.enrichedArtifact = enrichedArtifact;
            this.assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtx;
            this.subscriptionLevel = subscriptionLevel;
        }
    }

    /**
     * Storing operations
     */

    @Override
    @GHWriteTransaction
    public ArtifactDescription createArtifact(AuthCtx authCtx, Artifact inputArtifactInCreation) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {

        // The container is held only for its scope: try-with-resources keeps the enriched-artifact
        // context attached while the artifact is stored and closes it on exit, including when an
        // exception is thrown.
        try (EnrichedArtifactContext.EnrichedArtifactContextContainer enrichedArtifactContext = EnrichedArtifactContext.attachNewContextOrKeepExistingOne()) {
            // Check authorizations + store artifact + perform logical hooks + schedule post-logical hooks + auto-subscribe
            EnrichedArtifact createdEnrichedArtifact = storeNewArtifactAndSubscribe(authCtx, inputArtifactInCreation);
            // Only the new identifier is returned, so no UI mapping or read-permission check runs
            // on the created artifact in this path.
            return ArtifactDescription.build(createdEnrichedArtifact.artifact.id);
        }
    }

    @Override
    @GHWriteTransaction
    public UIArtifact saveArtifact(AuthCtx authCtx, Artifact inputArtifact) throws IOException, DKUSecurityException {

        try (EnrichedArtifactContext.EnrichedArtifactContextContainer enrichedArtifactContext = EnrichedArtifactContext.attachNewContextOrKeepExistingOne()) {
            // Stores the update, subscribes the caller automatically, then maps the saved artifact
            // back through the read-permission check.
            return storeExistingArtifactAndReturnUIArtifact(authCtx, inputArtifact);
        }
    }

    @Override
    @GHReadonlyTransaction
    public UIArtifact prepareSaveArtifact(AuthCtx authCtx, Artifact inputArtifact) throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {

        // The license check runs before anything is loaded, so a caller without read access fails
        // before any preparation work.
        licenseEnforcementService.checkReadGovernAllowed(authCtx);

        try (EnrichedArtifactContext.EnrichedArtifactContextContainer enrichedArtifactContext = EnrichedArtifactContext.attachNewContextOrKeepExistingOne()) {

            // A null id skips the lookup entirely, and an id that matches no stored artifact also
            // yields null, so both cases take the creation branch.
            EnrichedArtifact existingEnrichedArtifact = (inputArtifact.id == null) ? null : artifactsDataService.getArtifactOrNull(inputArtifact.id);

            if (existingEnrichedArtifact == null) {
                // The id is cleared because prepareCreateArtifact throws a ValidationException on
                // any non-null id. For example, an input carrying an id that no longer exists is
                // previewed as a new artifact.
                inputArtifact.id = null;
                // Passing false gives the preview the placeholder id "prepare.only.id" instead of
                // drawing a new one from artifactIDDAO. No hooks run and nothing is stored here.
                EnrichedArtifact preparedEnrichedArtifact = prepareCreateArtifact(authCtx, inputArtifact, false);
                // A new artifact has no subscription yet, so null is passed; for UI callers the
                // level then defaults to INO.
                return checkArtifactReadPermissionsAndMapToUIArtifact(authCtx, preparedEnrichedArtifact, null);
            }
            else {
                // forSave is false here, so the mapper builds the preview in its non-save mode;
                // the existing subscription is then looked up so the preview shows the caller's
                // real level.
                EnrichedArtifact preparedEnrichedArtifact = prepareStoreExistingArtifact(authCtx, inputArtifact, existingEnrichedArtifact, false);
                Subscription existingSubscription = subscriptionsService.getSubscriptionOrNull(authCtx, inputArtifact.id);
                return checkArtifactReadPermissionsAndMapToUIArtifact(authCtx, preparedEnrichedArtifact, existingSubscription);
            }
        }
    }

    /**
     * The order matters. The lock and delete-permission checks come first, deletion hooks run
     * while the artifact is still stored, and post-logical hooks are scheduled only after the
     * database delete. The enriched artifact loaded before deletion is handed to both hook calls.
     */
    @Override
    @GHWriteTransaction
    public void deleteArtifact(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException {
        // 1. Retrieve
        EnrichedArtifact existingEnrichedArtifact = artifactsDataService.getArtifact(artifactId);
        // 2. Check authorizations
        checkLockedSystemArtifact(authCtx, existingEnrichedArtifact.blueprint.id);
        // Roles are computed at the level of the stored artifact because delete rights depend on
        // the artifact itself, not only on its blueprint version.
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authCtx,
                existingEnrichedArtifact);
        checkPermissionsService.checkArtifactDeletePermission(authCtx, assignedRolesAndPermissionsCtx.effectivePermissionsItem, existingEnrichedArtifact.artifact.id);
        // 3. Apply hooks
        pythonExecutionService.applyLogicalHooksForDeletion(existingEnrichedArtifact, authCtx.getIdentifier());
        // 4. Delete in DB
        artifactsDataService.deleteArtifact(existingEnrichedArtifact.artifact.id, existingEnrichedArtifact.artifact.blueprintVersionId);
        // 5. Schedule post-logical hooks
        pythonExecutionService.schedulePostLogicalHooksForDeletion(existingEnrichedArtifact, authCtx.getIdentifier());
    }

    /**
     * Reading operations
     */
    @Override
    @GHReadonlyTransaction
    public UIArtifact getArtifact(AuthCtx authCtx, String artifactId) throws IOException, DKUSecurityException {
        // The context stays attached while the artifact is loaded, enriched with the caller's
        // roles and mapped.
        try (EnrichedArtifactContext.EnrichedArtifactContextContainer enrichedArtifactContext = EnrichedArtifactContext.attachNewContextOrKeepExistingOne()) {
            EnrichedArtifact enrichedArtifact = artifactsDataService.getArtifact(artifactId);
            Subscription subscription = subscriptionsService.getSubscriptionOrNull(authCtx, artifactId);
            // For a single read, a missing read permission propagates as a thrown
            // DKUSecurityException instead of being wrapped in an Either.
            return checkArtifactReadPermissionsAndMapToUIArtifact(authCtx, enrichedArtifact, subscription);
        }
    }

    /**
     * Returns one entry per requested id. A Right holds the readable artifact, a Left holds the id
     * with a security or not-found exception. Found entries come first, in search order, followed
     * by entries for ids that were not found.
     */
    @Override
    @GHWriteTransaction
    public List<Either<UIArtifactException, UIArtifact>> getArtifactsOrExceptions(AuthCtx authCtx, List<String> artifactIds, @Nullable Boolean archived)
            throws IOException, DKUSecurityException {

        // The license is checked once for the whole batch, which is why the per-item mapper used
        // below is the NoLicenseCheck variant.
        licenseEnforcementService.checkReadGovernAllowed(authCtx);

        // Prepare search
        List<ArtifactFilter> artifactFilters = Lists.newArrayList(ArtifactFilter.ArtifactsArtifactFilter.build(artifactIds));
        // A null archived flag adds no filter on archive status, so both archived and non-archived
        // artifacts match.
        if (archived != null) {
            artifactFilters.add(ArtifactFilter.ArchivedStatusArtifactFilter.build(archived));
        }

        List<Either<UIArtifactException, UIArtifact>> result;

        // Resources close in reverse order of declaration. The result stream must be closed, and
        // UserRolesCacheContext is always attached fresh (attachNewContext) rather than reused, so
        // cached roles do not outlive this call.
        try (EnrichedBlueprintVersionContext.EnrichedBlueprintVersionContextContainer blueprintVersionCache = EnrichedBlueprintVersionContext.attachNewContextOrKeepExistingOne();
                // Retrieve matching artifacts as a stream
                Stream<EnrichedArtifact> searchResults = artifactsDataService.searchArtifactsStream(ArtifactSearchSourceConfig.AllArtifactSearchSource.build(),
                        artifactFilters,
                        null,
                        null);
                UserRolesCacheContext.ContextContainer rolesCache = UserRolesCacheContext.attachNewContext();
                EnrichedArtifactContext.EnrichedArtifactContextContainer enrichedArtifactContext = EnrichedArtifactContext.attachNewContextOrKeepExistingOne()) {

            // Retrieve relevant subscriptions
            Map<String, Subscription.SubscriptionLevel> subscriptions = subscriptionsService.getSubscriptionsMap(authCtx, artifactIds);

            // Apply checks on the artifact and prepare the result, for each artifact in page
            result = searchResults
                    .map(enrichedArtifact -> mapToUIArtifactsOrUIArtifactException_NoLicenseCheck_UncheckedIOException(authCtx,
                            enrichedArtifact,
                            subscriptions.get(enrichedArtifact.artifact.id)))
                    .collect(Collectors.toList());

        } catch (UncheckedIOException uncheckedIOException) {
            // IOExceptions raised inside the stream lambdas were wrapped to pass through
            // Stream.map; the original IOException is rethrown so callers see the declared checked
            // type.
            throw uncheckedIOException.getCause();
        }

        // Check for missing results
        Set<String> requestedArtifactIds = new HashSet<>(artifactIds);
        // Sizes are compared on deduplicated ids. For example, a request for [a, b, c] that finds
        // only a and c gives 3 versus 2, so b receives a NotFound Left. When the sizes are equal,
        // the scan is skipped.
        if (requestedArtifactIds.size() != result.size()) {
            // Ids are collected from both Right and Left entries, so an artifact the caller may
            // not read is not reported a second time as not found.
            Set<String> existingArtifactIds = result.stream()
                    .map(i -> i.isRight() ? i.getRight().artifact.id : i.getLeft().artifactId)
                    .collect(Collectors.toSet());
            for (String artifactId : requestedArtifactIds) {
                if (!existingArtifactIds.contains(artifactId)) {
                    // Not-found entries are appended after all found entries, so the result is not
                    // in request order.
                    result.add(Either.left(UIArtifactException.build(artifactId, new NotFoundException("Artifact item does not exist: " + artifactId))));
                }
            }
        }

        return result;
    }

    /**
     * Shared engine behind search and searchWithProjection. enrichedToUIMapper turns each artifact
     * into either a row or an exception, and searchResultsBuilder wraps the final rows with the
     * next-page flag. Rows whose mapping returns a Left are dropped silently.
     */
    private <ResultRow, SearchResults extends UIArtifactSearchResults> SearchResults genericSearch(AuthCtx authCtx, ArtifactSearchQuery artifactSearchQuery,
            BiFunction<AuthCtx, EnrichedArtifactWithCurrentUserDataCtx, Either<UIArtifactException, ResultRow>> enrichedToUIMapper,
            BiFunction<Boolean, List<ResultRow>, SearchResults> searchResultsBuilder)
            throws IOException, DKUSecurityException {

        // The license is checked once per search; the per-row mappers skip that check.
        licenseEnforcementService.checkReadGovernAllowed(authCtx);

        // Validate query
        artifactSearchQueryValidationService.validateArtifactSearchQuery(artifactSearchQuery);

        // Pagination
        ArtifactSearchPagination artifactSearchPagination = artifactSearchQuery.artifactSearchPagination;
        // A missing pagination object is replaced by a local default that is not stored back on
        // the query. A pagination object the query does carry is changed in place when its page
        // size is defaulted.
        if (artifactSearchPagination == null) {
            artifactSearchPagination = new ArtifactSearchPagination();
        }
        // Both null and 0 become 50, so an explicit page size of 0 cannot yield an empty page.
        if (artifactSearchPagination.pageSize == null || artifactSearchPagination.pageSize == 0) {
            artifactSearchPagination.pageSize = DEFAULT_PAGE_SIZE;
        }

        List<ResultRow> searchResultsPaginated;

        // The search source, filters, sort and lastArtifactId are all passed to the data service,
        // and the stream is consumed lazily below.
        try (EnrichedBlueprintVersionContext.EnrichedBlueprintVersionContextContainer blueprintVersionCache = EnrichedBlueprintVersionContext.attachNewContextOrKeepExistingOne();
                // Retrieve matching artifacts as a stream
                Stream<EnrichedArtifact> enrichedArtifactStream = artifactsDataService.searchArtifactsStream(artifactSearchQuery.artifactSearchSource,
                        artifactSearchQuery.artifactFilters,
                        artifactSearchQuery.artifactSearchSort,
                        artifactSearchPagination.lastArtifactId);
                UserRolesCacheContext.ContextContainer rolesCache = UserRolesCacheContext.attachNewContext();
                EnrichedArtifactContext.EnrichedArtifactContextContainer enrichedArtifactContextContainer = EnrichedArtifactContext.attachNewContextOrKeepExistingOne()) {

            // Load all subscriptions for current user
            Map<String, Subscription.SubscriptionLevel> subscriptions = subscriptionsService.getSubscriptionsMapForUser(authCtx);

            // Apply checks on the artifact and prepare the result, for each artifact in page
            Stream<ResultRow> searchResultsPaginatedStream = enrichedArtifactStream
                    // Map enriched artifact to enriched artifact + auth context with current auth user data + matching subscription level if any
                    .map(enrichedArtifact -> getEnrichedArtifactAndCurrentUserDataCtx_UncheckedIOException(authCtx, enrichedArtifact, subscriptions.get(enrichedArtifact.artifact.id)))
                    // Apply the post filters
                    .filter(enrichedArtifactWithCurrentUserDataCtx -> applyArtifactPostFilters(enrichedArtifactWithCurrentUserDataCtx, artifactSearchQuery.artifactPostFilters))
                    // Map to an Either of UIArtifact or another (projected) UI model
                    // Note: safe to call without any UncheckedIOException wrapper since it is done upper
                    .map(enrichedArtifactWithCurrentUserDataCtx -> enrichedToUIMapper.apply(authCtx, enrichedArtifactWithCurrentUserDataCtx))
                    // Keep only correct results
                    .filter(Either::isRight)
                    // Unwrap right values
                    .map(Either::getRight);

            // Limit the result page size if not all
            if (artifactSearchPagination.all == null || !artifactSearchPagination.all) {
                // One extra row is fetched as a lookahead to detect a further page. Adding 1L
                // promotes the sum to long, so a pageSize of Integer.MAX_VALUE does not overflow
                // to a negative limit. Because the limit applies after post-filtering and after
                // Left rows are dropped, the page counts only readable, matching rows.
                searchResultsPaginatedStream = searchResultsPaginatedStream.limit(artifactSearchPagination.pageSize + 1L);
            }

            // The terminal collect is where the data is actually read, post filters run and rows
            // are mapped, so any UncheckedIOException surfaces here.
            searchResultsPaginated = searchResultsPaginatedStream.collect(Collectors.toList());

        } catch (UncheckedIOException uncheckedIOException) {
            throw uncheckedIOException.getCause();
        }

        // With pageSize 50, collecting 51 rows gives true and collecting 50 gives false.
        boolean hasNextPage = searchResultsPaginated.size() > artifactSearchPagination.pageSize;
        // If client asks for all results, never return nextPage=true :
        if (artifactSearchPagination.all != null && artifactSearchPagination.all) {
            hasNextPage = false;
        }

        // Truncate the result list
        if (hasNextPage) {
            // Removes the lookahead row, so the caller receives exactly pageSize rows when a next
            // page exists.
            searchResultsPaginated.remove(searchResultsPaginated.size() - 1);
        }

        // The builder receives the final flag and the already truncated rows.
        return searchResultsBuilder.apply(hasNextPage, searchResultsPaginated);
    }

    @Override
    @GHWriteTransaction
    public UIArtifactSearchResults.UIFullArtifactSearchResults search(AuthCtx authCtx, ArtifactSearchQuery artifactSearchQuery) throws IOException, DKUSecurityException {
        // Full UI mapping for each row; rows the caller cannot read come back as Left and
        // genericSearch drops them.
        return genericSearch(authCtx,
                artifactSearchQuery,
                // If ever extra checks would be necessary (checkLockedSystemArtifact), a wrapping `map` would be necessary for early exception throwing
                this::mapToUIArtifactsOrUIArtifactException_NoLicenseCheck_UncheckedIOException,
                UIArtifactSearchResults::build);
    }

    @Override
    @GHWriteTransaction
    public UIArtifactSearchResults.UIProjectedArtifactSearchResults searchWithProjection(AuthCtx authCtx, ArtifactSearchQuery artifactSearchQuery) throws IOException, DKUSecurityException {
        // The projections from the query are captured in the lambda and passed to the projected
        // mapper for each row.
        return genericSearch(authCtx,
                artifactSearchQuery,
                (a, e) -> mapToUIProjectedArtifactsOrUIArtifactException_NoLicenseCheck_UncheckedIOException(a, e, artifactSearchQuery.artifactProjections),
                UIArtifactSearchResults::buildProjected);
    }

    /**
     * Utils
     */

    private EnrichedArtifact storeNewArtifactAndSubscribe(AuthCtx authCtx, Artifact inputArtifactInCreation)
            throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {

        // Passing true makes prepareCreateArtifact assign a real id from artifactIDDAO before the
        // enriched artifact is built.
        EnrichedArtifact newEnrichedArtifact = prepareCreateArtifact(authCtx, inputArtifactInCreation, true);
        // Relationship read checks need the built enriched artifact, so they run after preparation
        // and before any hook or write. The hooks may alter the artifact, and the version they
        // return is the one stored. Post-logical hooks are scheduled by the stored id, and the
        // caller is then subscribed automatically.
        checkRelationshipEntitiesReadPermissions(authCtx, newEnrichedArtifact);
        // Apply hooks
        HooksExecutionResult hooksExecutionResult = pythonExecutionService.applyLogicalHooksForCreation(newEnrichedArtifact, authCtx.getIdentifier());
        // Insert in DB
        EnrichedArtifact storedArtifact = artifactsDataService.storeArtifact(hooksExecutionResult.newEnrichedArtifact, true);
        // Schedule post-logical hooks
        pythonExecutionService.schedulePostLogicalHooksForCreation(storedArtifact.artifact.id, authCtx.getIdentifier());
        // Auto-subscribe
        subscriptionsService.automaticSubscribe(authCtx, storedArtifact.artifact.id);

        return storedArtifact;
    }

    /**
     * Shared by real creation (forCreation true) and preview (false). The lock check, the
     * blueprint-version status checks and the create-permission check all run before an id is
     * assigned, so a rejected request consumes no id from artifactIDDAO.
     */
    private EnrichedArtifact prepareCreateArtifact(AuthCtx authCtx, Artifact inputArtifactInCreation, boolean forCreation)
            throws IOException, DKUSecurityException, LimitsStatusComputer.LicenseLimitException {

        // Check authorization and build AssignedRolesAndPermissionsCtx
        checkLockedSystemArtifact(authCtx, inputArtifactInCreation.blueprintVersionId.blueprintId);

        // The id must be null on entry; prepareSaveArtifact clears it before calling.
        if (inputArtifactInCreation.id != null) {
            throw new ValidationException("Artifact ID `" + inputArtifactInCreation.id + "` cannot be set in creation");
        }

        EnrichedBlueprintVersion enrichedBlueprintVersion = blueprintsDataService.getBlueprintVersion(inputArtifactInCreation.blueprintVersionId);

        // Only versions that are neither DRAFT nor ARCHIVED accept new artifacts; either status
        // ends with a ValidationException that names the version id.
        if (enrichedBlueprintVersion.blueprintVersionTrace.status == BlueprintVersionStatus.DRAFT) {
            throw new ValidationException("Cannot create an artifact on a draft blueprint version with id: " + enrichedBlueprintVersion.blueprintVersion.id);
        }
        if (enrichedBlueprintVersion.blueprintVersionTrace.status == BlueprintVersionStatus.ARCHIVED) {
            throw new ValidationException("Cannot create an artifact on an archived blueprint version with id: " + enrichedBlueprintVersion.blueprintVersion.id);
        }

        // Roles are computed at blueprint-version level because no stored artifact exists yet to
        // compute them against.
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtBlueprintVersionLevel(authCtx,
                enrichedBlueprintVersion);
        checkPermissionsService.checkArtifactCreatePermission(authCtx, assignedRolesAndPermissionsCtx.effectivePermissionsItem,
                enrichedBlueprintVersion.blueprint.id);

        // A preview gets a fixed placeholder id, so repeated previews never draw from the id
        // sequence.
        if (forCreation) {
            inputArtifactInCreation.id = IdentifiersUtils.buildArtifactId(artifactIDDAO.newId());
        } else {
            inputArtifactInCreation.id = "prepare.only.id";
        }

        // The assigned id is already on the input when the mapper builds the enriched artifact
        // from it.
        return uiModelsMapperService.buildEnrichedArtifactFromInputArtifactForCreation(assignedRolesAndPermissionsCtx, enrichedBlueprintVersion, inputArtifactInCreation);
    }

    /**
     * Follows the same order as creation: lock, preparation with permission checks, relationship
     * read checks, update hooks, storage, then post-logical hooks. The pre-update artifact is
     * passed to both hook calls so they can compare old and new.
     */
    private EnrichedArtifact storeExistingArtifact(AuthCtx authCtx, Artifact inputArtifact) throws IOException, DKUSecurityException {

        // Check locked system artifact
        checkLockedSystemArtifact(authCtx, inputArtifact.blueprintVersionId.blueprintId);

        // Retrieve existing Artifact
        EnrichedArtifact existingEnrichedArtifact = artifactsDataService.getArtifact(inputArtifact.id);
        // forSave true tells the mapper this build will be stored.
        EnrichedArtifact newEnrichedArtifact = prepareStoreExistingArtifact(authCtx, inputArtifact, existingEnrichedArtifact, true);
        checkRelationshipEntitiesReadPermissions(authCtx, newEnrichedArtifact);
        // Apply logical hooks
        HooksExecutionResult hooksExecutionResult = pythonExecutionService.applyLogicalHooksForUpdate(newEnrichedArtifact, existingEnrichedArtifact, authCtx.getIdentifier());
        // Insert in DB
        EnrichedArtifact storedArtifact = artifactsDataService.storeArtifact(hooksExecutionResult.newEnrichedArtifact, false);
        // Schedule post-logical hooks
        pythonExecutionService.schedulePostLogicalHooksForUpdate(storedArtifact.artifact.id, existingEnrichedArtifact, authCtx.getIdentifier());

        return storedArtifact;
    }

    /**
     * First sets the stored artifact's step id from its visible workflow steps. This changes the
     * loaded object itself, so the later permission computation, the mapper and the update hooks
     * all see the adjusted step. It then requires the input to keep the stored blueprint version
     * id, failing validation otherwise, before write permission is checked.
     */
    private EnrichedArtifact prepareStoreExistingArtifact(AuthCtx authCtx, Artifact inputArtifact, EnrichedArtifact existingEnrichedArtifact, boolean forSave)
            throws IOException, DKUSecurityException {

        // Mutate current enriched artifact legacy step ID to match the stored step ID if it is still legit
        existingEnrichedArtifact.artifact.status.stepId = existingEnrichedArtifact.artifact.getLegacyStepId(artifactWorkflowService.computeVisibleArtifactWorkflowSteps(existingEnrichedArtifact));

        // Check update of blueprint and permissions
        ValidatorUtils.validateThat(
                Objects.equals(existingEnrichedArtifact.blueprintVersion.id, inputArtifact.blueprintVersionId),
                "Invalid blueprint version ID: " + inputArtifact.blueprintVersionId + " , it must match the current one: " + existingEnrichedArtifact.blueprintVersion.id);
        // Roles come from the stored artifact rather than the input, so field changes in the input
        // do not affect the permission computed for this update.
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = rolesAndPermissionsService
                .computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authCtx, existingEnrichedArtifact);
        checkPermissionsService.checkArtifactWritePermission(authCtx, assignedRolesAndPermissionsCtx.effectivePermissionsItem, existingEnrichedArtifact.artifact.id);

        return uiModelsMapperService
                .buildEnrichedArtifactFromInputArtifactForSave(assignedRolesAndPermissionsCtx, existingEnrichedArtifact, inputArtifact, forSave);
    }

    /**
     * The subscription returned by automaticSubscribe is used for the mapping, so the response
     * shows the caller's level after any automatic subscription.
     */
    private UIArtifact storeExistingArtifactAndReturnUIArtifact(AuthCtx authCtx, Artifact inputArtifact) throws IOException, DKUSecurityException {
        EnrichedArtifact savedEnrichedArtifact = storeExistingArtifact(authCtx, inputArtifact);
        Subscription subscription = subscriptionsService.automaticSubscribe(authCtx, savedEnrichedArtifact.artifact.id);
        return checkArtifactReadPermissionsAndMapToUIArtifact(authCtx, savedEnrichedArtifact, subscription);
    }

    /**
     * Helper that checks permissions on all relationship entities.
     * This assumes the fact that this user has the permission to edit the artifact carrying those relationships.
     */
    private void checkRelationshipEntitiesReadPermissions(AuthCtx authCtx, EnrichedArtifact enrichedArtifact) throws IOException, DKUSecurityException {
        // The collector visits the enriched artifact and gathers its relationships to uploaded
        // files and time series.
        RelationshipsCollector relationshipsCollector = new RelationshipsCollector(enrichedArtifact.artifact);
        enrichedArtifact.accept(relationshipsCollector);

        // Uploaded files
        try (Stream<UploadedFileDesc> uploadedFileDescStream = uploadedFileDAO.listUploadedFileDescStream(
                relationshipsCollector.result.uploadedFiles.stream().map(ufr -> ufr.getLeft().uploadedFileId).distinct().collect(Collectors.toList()))) {
            // Ids are deduplicated, so each file is checked once. The list is materialized before
            // any check runs, and the first failing check throws while try-with-resources still
            // closes the DAO stream.
            for (UploadedFileDesc ufd : uploadedFileDescStream.toList()) { // materialize the list
                uploadedFileRelationshipPermissionService.checkRelationshipReadPermission(authCtx, ufd);
            }
        }

        // Time series
        try (Stream<TimeSeriesHead> timeSeriesHeadStream = timeSeriesHeadDAO.listTimeSeriesHeadStream(
                relationshipsCollector.result.timeSeries.stream().map(tsr -> tsr.getLeft().timeSeriesId).distinct().collect(Collectors.toList()))) {
            // Same pattern as for uploaded files: distinct ids, a materialized list, then one
            // read-permission check per time series head.
            for (TimeSeriesHead tsh : timeSeriesHeadStream.toList()) { // materialize the list
                timeSeriesRelationshipPermissionService.checkRelationshipReadPermission(authCtx, tsh);
            }
        }
    }

    /**
     * Single-artifact mapping used by get, save and preview. Roles are computed first, and any
     * IOException from that step arrives wrapped as UncheckedIOException, not as the declared
     * IOException.
     */
    @Override
    public UIArtifact checkArtifactReadPermissionsAndMapToUIArtifact(AuthCtx authCtx, EnrichedArtifact enrichedArtifact,
            @Nullable Subscription subscription)
            throws IOException, DKUSecurityException {
        // Retrieve block
        EnrichedArtifactWithCurrentUserDataCtx enrichedArtifactWithCurrentUserDataCtx = getEnrichedArtifactAndCurrentUserDataCtx_UncheckedIOException(authCtx,
                enrichedArtifact,
                subscription == null ? null : subscription.subscriptionLevel);
        // Early failing if user does not have read Govern access
        licenseEnforcementService.checkReadGovernAllowed(authCtx);
        // Mapping exceptions are simply thrown for single mapping (unlike for list mapping)
        return uiModelsMapperService.checkReadAndMapEnrichedArtifactToUIArtifact(permissionsService.isGovernArchitect(authCtx),
                enrichedArtifactWithCurrentUserDataCtx.assignedRolesAndPermissionsCtx,
                enrichedArtifactWithCurrentUserDataCtx.enrichedArtifact,
                enrichedArtifactWithCurrentUserDataCtx.subscriptionLevel);
    }

    /**
     * Public entry point for list mapping. It builds the per-user holder, then delegates to the
     * private overload, so both steps report IOException as UncheckedIOException, which callers
     * have to unwrap as getArtifactsOrExceptions does.
     */
    @Override
    public Either<UIArtifactException, UIArtifact> mapToUIArtifactsOrUIArtifactException_NoLicenseCheck_UncheckedIOException(AuthCtx authCtx, EnrichedArtifact enrichedArtifact,
            Subscription.@Nullable SubscriptionLevel subscriptionLevel) {
        return mapToUIArtifactsOrUIArtifactException_NoLicenseCheck_UncheckedIOException(authCtx,
                getEnrichedArtifactAndCurrentUserDataCtx_UncheckedIOException(authCtx, enrichedArtifact, subscriptionLevel));
    }

    /**
     * A DKUSecurityException from the mapper becomes a Left carrying the artifact id, so one
     * unreadable artifact does not fail the list. An IOException is wrapped and still aborts the
     * whole stream.
     */
    private Either<UIArtifactException, UIArtifact> mapToUIArtifactsOrUIArtifactException_NoLicenseCheck_UncheckedIOException(AuthCtx authCtx,
            EnrichedArtifactWithCurrentUserDataCtx enrichedArtifactWithCurrentUserDataCtx) {

        // The id is read before the try, so a Left always names the artifact whose mapping failed.
        String artifactId = enrichedArtifactWithCurrentUserDataCtx.enrichedArtifact.artifact.id;
        try {
            return Either.right(uiModelsMapperService.checkReadAndMapEnrichedArtifactToUIArtifact(permissionsService.isGovernArchitect(authCtx),
                    enrichedArtifactWithCurrentUserDataCtx.assignedRolesAndPermissionsCtx,
                    enrichedArtifactWithCurrentUserDataCtx.enrichedArtifact,
                    enrichedArtifactWithCurrentUserDataCtx.subscriptionLevel));
        } catch (DKUSecurityException e) {
            return Either.left(UIArtifactException.build(artifactId, e));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Same contract as the UI mapping above, but produces a projected model from the requested
     * projections map.
     */
    private Either<UIArtifactException, UIProjectedArtifact> mapToUIProjectedArtifactsOrUIArtifactException_NoLicenseCheck_UncheckedIOException(AuthCtx authCtx,
            EnrichedArtifactWithCurrentUserDataCtx enrichedArtifactWithCurrentUserDataCtx,
            Map<String, ArtifactProjection> artifactProjections) {

        String artifactId = enrichedArtifactWithCurrentUserDataCtx.enrichedArtifact.artifact.id;
        try {
            return Either.right(uiModelsMapperService.checkReadAndMapEnrichedArtifactToProjectedArtifact(permissionsService.isGovernArchitect(authCtx),
                            enrichedArtifactWithCurrentUserDataCtx.assignedRolesAndPermissionsCtx,
                            enrichedArtifactWithCurrentUserDataCtx.enrichedArtifact,
                            enrichedArtifactWithCurrentUserDataCtx.subscriptionLevel,
                            artifactProjections));
        } catch (DKUSecurityException e) {
            return Either.left(UIArtifactException.build(artifactId, e));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * A null or empty filter list accepts every artifact. Otherwise the filters combine as AND,
     * and allMatch stops at the first filter that rejects.
     */
    private boolean applyArtifactPostFilters(EnrichedArtifactWithCurrentUserDataCtx enrichedArtifactWithCurrentUserDataCtx,
            List<ArtifactPostFilter> artifactPostFilters) {

        if (CollectionUtils.isEmpty(artifactPostFilters)) {
            return true;
        }

        EnrichedArtifact enrichedArtifact = enrichedArtifactWithCurrentUserDataCtx.enrichedArtifact;
        AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx = enrichedArtifactWithCurrentUserDataCtx.assignedRolesAndPermissionsCtx;
        return artifactPostFilters.stream()
                .allMatch(artifactPostFilter -> artifactPostFilterService.filter(enrichedArtifact, assignedRolesAndPermissionsCtx, artifactPostFilter));
    }

    /**
     * Computes the caller's roles on one artifact and resolves the subscription level. For
     * example, a UI caller with no subscription gets INO, while any other auth source with no
     * subscription keeps null.
     */
    private EnrichedArtifactWithCurrentUserDataCtx getEnrichedArtifactAndCurrentUserDataCtx_UncheckedIOException(AuthCtx authCtx, EnrichedArtifact enrichedArtifact,
            Subscription.@Nullable SubscriptionLevel subscriptionLevel) {

        try {
            return new EnrichedArtifactWithCurrentUserDataCtx(
                    enrichedArtifact,
                    rolesAndPermissionsService.computeAssignedRolesAndPermissionsCtxAtExistingArtifactLevel(authCtx, enrichedArtifact),
                    // Only default to the INO subscription level for users from the UI
                    authCtx.getAuthSource() == AuthCtx.AuthSource.USER_FROM_UI ? Optional.ofNullable(subscriptionLevel).orElse(Subscription.SubscriptionLevel.INO) : subscriptionLevel);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Called from the create, save and delete paths but not from reads. Govern architects always
     * pass; for everyone else, a blueprint with the system lock enabled causes a
     * ValidationException.
     */
    private void checkLockedSystemArtifact(AuthCtx authCtx, String blueprintId) {
        if (permissionsService.isGovernArchitect(authCtx)) {
            // Govern architects may modify locked system artifacts
            return;
        }
        if (SystemProvidedConstants.isArtifactsSystemLockEnabledForBlueprint(blueprintId)) {
            throw new ValidationException("Cannot modify a locked system artifact with blueprint id `" + blueprintId + "`");
        }
    }
}
