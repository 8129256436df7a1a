/*
 * Turns a conversation's consumer focus selection of workspaces, data collections and semantic
 * models into what the current user can actually read, and then uses that result in three ways: as
 * a context message, as a focus test for search hits, and as a tool filter. prepareConversation
 * calls resolveForConversation, which loads the stored selection and passes it to resolve. resolve
 * expands each selected item with permission checks, collecting readable names, project keys in
 * first-seen order, and (type, projectKey, id) focus triples; an item that fails is logged and
 * skipped. buildContextMessage renders that result as instruction lines and isInFocus tests JSON
 * items against it. Projects that fail isCoaskProjectKey get an empty environment and a
 * non-consumer configuration.
 */
package com.daltetra.dip.server.cobuild;

import com.daltetra.dip.datacollections.AbstractDataCollectionItem;
import com.daltetra.dip.datacollections.AbstractDataCollectionItemRef;
import com.daltetra.dip.datacollections.DataCollection;
import com.daltetra.dip.datacollections.DataCollectionEnrichedItemsService;
import com.daltetra.dip.datacollections.DataCollectionsService;
import com.daltetra.dip.datacollections.UIDataCollection;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.semanticmodels.SemanticModel;
import com.daltetra.dip.semanticmodels.model.EntityClass;
import com.daltetra.dip.semanticmodels.model.SemanticModelVersion;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.IndexableTypeUtils;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsReadService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.workspaces.Workspace;
import com.daltetra.dip.workspaces.WorkspacesService;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring bean with injected services only; each resolve call builds its own local collections, so
 * no conversation state is kept between calls.
 */
@Service
public class CobuildConsumerEnvironmentService {
    @Autowired
    private CobuildConversationUIStoreService conversationUIStoreService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private WorkspacesService workspacesService;
    @Autowired
    private DataCollectionsService dataCollectionsService;
    @Autowired
    private DataCollectionEnrichedItemsService dataCollectionEnrichedItemsService;
    @Autowired
    private TaggableObjectsReadService taggableObjectsReadService;
    @Autowired
    private ProjectsService projectsService;

    /**
     * Never propagates an Exception: a non-coask project or any failure while loading or resolving
     * yields an empty selection, for which hasSelection is false and the context message grants
     * instance-wide access.
     */
    public ResolvedEnvironment resolveForConversation(AuthCtx authCtx, String projectKey, String conversationId) {
        if (!CobuildConversationScope.isCoaskProjectKey(projectKey)) {
            // The five-argument constructor supplies an empty focusedItems set.
            return new ResolvedEnvironment(new CobuildConsumerEnvironmentSelection(), List.of(), List.of(), List.of(), List.of());
        }
        try {
            CobuildConsumerEnvironmentSelection selection = conversationUIStoreService.getConsumerEnvironmentSelection(projectKey, conversationId);
            return resolve(authCtx, selection);
        } catch (Exception e) {
            logger.warn("Failed to resolve Cobuild Consumer environment for conversation=" + conversationId, e);
            return new ResolvedEnvironment(new CobuildConsumerEnvironmentSelection(), List.of(), List.of(), List.of(), List.of());
        }
    }

    /**
     * limitToSelectedItems is true only when something is selected and the flag is set, so an
     * empty selection never removes tools in filterTools even if the stored flag is on.
     */
    public ConsumerConversationConfiguration prepareConversation(AuthCtx authCtx, String projectKey, String conversationId) {
        if (!CobuildConversationScope.isCoaskProjectKey(projectKey)) {
            return new ConsumerConversationConfiguration(null, false, false);
        }
        ResolvedEnvironment environment = resolveForConversation(authCtx, projectKey, conversationId);
        return new ConsumerConversationConfiguration(buildContextMessage(environment), true, environment.hasSelection() && environment.selection().limitToSelectedItems);
    }

    /**
     * The three selection lists must be non-null. Workspaces and semantic models each share one
     * read transaction for their loop, while data collections open their own inside
     * resolveDataCollection. An item that throws is logged at debug and left out of the readable
     * lists, which is how buildContextMessage later reports it as unavailable. The LinkedHashSet
     * keeps the first-seen order of project keys and drops repeats: a workspace referencing P1 and
     * P2, then a data collection sourcing P2 and P3, gives [P1, P2, P3].
     */
    public ResolvedEnvironment resolve(AuthCtx authCtx, CobuildConsumerEnvironmentSelection normalizedSelection) {
        List<NamedSelection> selectedWorkspaces = new ArrayList<>();
        List<NamedSelection> selectedDataCollections = new ArrayList<>();
        List<ResolvedEntity> selectedSemanticModels = new ArrayList<>();
        LinkedHashSet<String> prioritizedProjectKeys = new LinkedHashSet<>();
        LinkedHashSet<FocusItem> focusedItems = new LinkedHashSet<>();

        if (!normalizedSelection.workspaces.isEmpty()) {
            try (Transaction ignored = transactionService.beginRead()) {
                for (CobuildConsumerEnvironmentSelection.SelectedEnvironment workspace : normalizedSelection.workspaces) {
                    try {
                        resolveWorkspace(authCtx, workspace.id, selectedWorkspaces, prioritizedProjectKeys, focusedItems);
                    } catch (Exception e) {
                        logIgnoredSelectionResolutionFailure("workspace", workspace.id, e);
                    }
                }
            } catch (Exception e) {
                // Reached only if opening or closing the transaction throws; workspaces already
                // added before that point stay in the result.
                logger.warn("Failed to expand Cobuild Consumer workspaces", e);
            }
        }

        for (CobuildConsumerEnvironmentSelection.SelectedEnvironment dataCollection : normalizedSelection.dataCollections) {
            try {
                resolveDataCollection(authCtx, dataCollection.id, selectedDataCollections, prioritizedProjectKeys, focusedItems);
            } catch (Exception e) {
                logIgnoredSelectionResolutionFailure("data collection", dataCollection.id, e);
            }
        }

        if (!normalizedSelection.semanticModels.isEmpty()) {
            try (Transaction ignored = transactionService.beginRead()) {
                for (CobuildConsumerEnvironmentSelection.SelectedEnvironment semanticModel : normalizedSelection.semanticModels) {
                    try {
                        resolveSemanticModel(authCtx, semanticModel.id, selectedSemanticModels, prioritizedProjectKeys, focusedItems);
                    } catch (Exception e) {
                        logIgnoredSelectionResolutionFailure("semantic model", semanticModel.id, e);
                    }
                }
            } catch (Exception e) {
                logger.warn("Failed to expand Cobuild Consumer semantic models", e);
            }
        }

        return new ResolvedEnvironment(normalizedSelection, selectedWorkspaces, selectedDataCollections, selectedSemanticModels, List.copyOf(prioritizedProjectKeys), Set.copyOf(focusedItems));
    }

    /**
     * With nothing selected, one fixed line ending in a newline is returned. Otherwise the first
     * line picks one of four instructions from two facts: whether any selected item resolved as
     * readable, and whether limitToSelectedItems is set. Readable items by kind, the project keys
     * and then the unreadable selections follow. Lines are joined with "\n", so this branch has no
     * trailing newline.
     */
    public String buildContextMessage(ResolvedEnvironment environment) {
        if (environment == null || !environment.hasSelection()) {
            return "No specific focus is set for this conversation. You may use any readable content across the instance.\n";
        }

        List<String> lines = new ArrayList<>();
        if (environment.hasReadableSelection()) {
            lines.add(environment.selection().limitToSelectedItems
                      ? STRICT_FOCUS_INSTRUCTIONS + " The accessible focus set is below (objects listed below use DSS object Markdown [DISPLAY_NAME](TYPE:PROJECT_KEY.ID) and [DISPLAY_NAME](TYPE:ID) when not linked to a project):"
                      : "“Limit to selected items” is disabled. Prefer the accessible focus set below, but you may search other readable instance sources when needed (objects listed below use DSS object Markdown [DISPLAY_NAME](TYPE:PROJECT_KEY.ID) and [DISPLAY_NAME](TYPE:ID) when not linked to a project):");
        } else {
            lines.add(environment.selection().limitToSelectedItems
                      ? STRICT_FOCUS_INSTRUCTIONS + " No selected focus item is currently accessible. Do not access any DSS source."
                      : "“Limit to selected items” is disabled. No selected focus item is currently accessible. You may use any other readable content across the instance.");
        }
        if (!environment.selectedWorkspaces().isEmpty()) {
            lines.add("Workspaces:");
            environment.selectedWorkspaces().forEach(workspace -> lines.add("- " + formatNamedSelection(workspace, "WORKSPACE")));
        }
        if (!environment.selectedDataCollections().isEmpty()) {
            lines.add("Data collections:");
            environment.selectedDataCollections().forEach(dataCollection -> lines.add("- " + formatNamedSelection(dataCollection, "DATA_COLLECTION")));
        }
        if (!environment.selectedSemanticModels().isEmpty()) {
            lines.add("Semantic models:");
            environment.selectedSemanticModels().forEach(entity -> lines.add("- " + formatEntity(entity)));
        }
        if (!environment.prioritizedProjectKeys().isEmpty()) {
            lines.add((environment.selection().limitToSelectedItems ? "Only use these projects for project-oriented access: " : "Prefer these projects first when you need project-oriented discovery: ") + String.join(", ", environment.prioritizedProjectKeys()));
        }
        // An item counts as unavailable when its selected id is missing from the resolved ids.
        // Semantic models are compared by "projectKey.id" rebuilt from the resolved entity,
        // matching the full form parsed in resolveSemanticModel. For example, selected "P1.sm1"
        // resolved to project P1 and id sm1 gives "P1.sm1", so it is not listed.
        List<CobuildConsumerEnvironmentSelection.SelectedEnvironment> unavailableWorkspaces = unavailableSelections(environment.selection().workspaces,
                                                                                                                   environment.selectedWorkspaces().stream()
                                                                                                                              .map(NamedSelection::id)
                                                                                                                              .toList());
        List<CobuildConsumerEnvironmentSelection.SelectedEnvironment> unavailableDataCollections = unavailableSelections(environment.selection().dataCollections,
                                                                                                                          environment.selectedDataCollections().stream()
                                                                                                                                     .map(NamedSelection::id)
                                                                                                                                     .toList());
        List<CobuildConsumerEnvironmentSelection.SelectedEnvironment> unavailableSemanticModels = unavailableSelections(environment.selection().semanticModels,
                                                                                                                        environment.selectedSemanticModels().stream()
                                                                                                                                   .map(entity -> entity.projectKey() + "." + entity.id())
                                                                                                                                   .toList());
        // The block is added only when some kind has a missing item, and addUnavailableSelections
        // writes no heading for a kind whose list is empty.
        if (!unavailableWorkspaces.isEmpty() || !unavailableDataCollections.isEmpty() || !unavailableSemanticModels.isEmpty()) {
            lines.add("The following selected focus items are unavailable to the user. Do not try to access them:");
            addUnavailableSelections(lines, "Workspaces", unavailableWorkspaces);
            addUnavailableSelections(lines, "Data collections", unavailableDataCollections);
            addUnavailableSelections(lines, "Semantic models", unavailableSemanticModels);
        }
        return String.join("\n", lines);
    }

    /**
     * Returns true, meaning no filtering, when there is no environment, no selection or no item.
     * It checks hasSelection rather than hasReadableSelection, so a selection whose items are all
     * unreadable still filters. Matches are tried in order: the item is itself a selected
     * workspace, data collection or semantic model (the last by "projectKey.id"); it lists a
     * selected workspace in workspaceKeys; or its triple is in focusedItems. Example: a dataset
     * hit with projectKey P1 and id ds1 passes when a selected semantic model's active version has
     * a dataset entity resolving to P1.ds1.
     */
    public boolean isInFocus(ResolvedEnvironment environment, JsonObject item) {
        if (environment == null || !environment.hasSelection() || item == null) {
            return true;
        }
        String type = stringProperty(item, "type");
        String id = stringProperty(item, "id");
        String projectKey = stringProperty(item, "projectKey");

        if (IndexableType.WORKSPACE.index().equals(type)) {
            if (hasSelectedId(environment.selection().workspaces, id)) {
                return true;
            }
        }
        if (IndexableType.DATA_COLLECTION.index().equals(type)) {
            if (hasSelectedId(environment.selection().dataCollections, id)) {
                return true;
            }
        }
        if (IndexableType.SEMANTIC_MODEL.index().equals(type)) {
            if (hasSelectedId(environment.selection().semanticModels, projectKey + "." + id)) {
                return true;
            }
        }

        // Gson returns null when the member is absent, so items without workspaceKeys skip
        // straight to the focus-triple test.
        JsonArray workspaceKeys = item.getAsJsonArray("workspaceKeys");
        if (workspaceKeys != null) {
            for (JsonElement workspaceKey : workspaceKeys) {
                // Non-primitive entries are skipped because getAsString would throw on them.
                if (workspaceKey.isJsonPrimitive() && hasSelectedId(environment.selection().workspaces, workspaceKey.getAsString())) {
                    return true;
                }
            }
        }

        // FocusItem is a record, so contains compares all three strings by value. Missing
        // properties arrive here as "", and the focus helpers never add blank project keys or ids.
        return environment.focusedItems().contains(new FocusItem(type, projectKey, id));
    }

    /**
     * Exact, case-sensitive comparison; since the call is selection.id.equals(id), an empty or
     * unmatched id simply yields false.
     */
    private static boolean hasSelectedId(List<CobuildConsumerEnvironmentSelection.SelectedEnvironment> selections, String id) {
        return selections.stream().anyMatch(selection -> selection.id.equals(id));
    }

    /**
     * Absent members, JSON null and objects or arrays all become "", so callers can use equals
     * without null checks.
     */
    private static String stringProperty(JsonObject item, String property) {
        JsonElement value = item.get(property);
        return value != null && value.isJsonPrimitive() ? StringUtils.defaultString(value.getAsString()) : "";
    }

    /**
     * Uses a HashSet for the lookups, while the output keeps the order of the selection list.
     */
    private static List<CobuildConsumerEnvironmentSelection.SelectedEnvironment> unavailableSelections(List<CobuildConsumerEnvironmentSelection.SelectedEnvironment> selections, List<String> readableIds) {
        Set<String> readableIdSet = new HashSet<>(readableIds);
        return selections.stream()
                         .filter(selection -> !readableIdSet.contains(selection.id))
                         .toList();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.consumer-environment");

    /**
     * An empty list adds nothing, not even the heading line.
     */
    private static void addUnavailableSelections(List<String> lines, String heading, List<CobuildConsumerEnvironmentSelection.SelectedEnvironment> selections) {
        if (selections.isEmpty()) {
            return;
        }
        lines.add(heading + ":");
        selections.forEach(selection -> lines.add("- " + formatUnavailableSelection(selection)));
    }

    /**
     * checkPerm throws when READ is missing, and resolve catches that, so the workspace is
     * reported as unavailable; a null workspace returns quietly with the same outcome. The display
     * name falls back to the key, and shortDesc is preferred over description. Each referenced
     * object then gets its own access check: an object that fails the check is dropped at debug
     * level while the workspace itself stays listed.
     */
    private void resolveWorkspace(AuthCtx authCtx, String workspaceId, List<NamedSelection> selectedWorkspaces, LinkedHashSet<String> prioritizedProjectKeys, Set<FocusItem> focusedItems) throws Exception {
        workspacesService.checkPerm(authCtx, workspaceId, Privileges.WorkspaceLevelPrivilegeType.READ);
        Workspace workspace = workspacesService.getWorkspace(authCtx, workspaceId, false, false);
        if (workspace == null) {
            return;
        }
        selectedWorkspaces.add(new NamedSelection(workspace.workspaceKey, StringUtils.defaultIfBlank(workspace.displayName, workspace.workspaceKey), firstNonBlank(workspace.shortDesc, workspace.description)));
        if (workspace.workspaceObjects == null) {
            return;
        }
        for (Workspace.WorkspaceObject workspaceObject : workspace.workspaceObjects) {
            // References lacking a type, project key or id are skipped and add neither a project
            // key nor focus items.
            if (workspaceObject == null || workspaceObject.reference == null || workspaceObject.reference.type == null
                || StringUtils.isBlank(workspaceObject.reference.projectKey) || StringUtils.isBlank(workspaceObject.reference.id)) {
                continue;
            }
            try {
                AnyLoc loc = new AnyLoc(workspaceObject.reference.projectKey, workspaceObject.reference.id);
                // The access check runs before anything is added, so a failing object contributes
                // neither its project key nor its focus items.
                projectsService.failIfNoTaggableObjectReadUseAccess(authCtx, workspaceObject.reference.type, loc, loc.getProjectKey());
                addProjectKey(prioritizedProjectKeys, loc.getProjectKey());
                addWorkspaceFocusItem(focusedItems, workspaceObject.reference);
            } catch (Exception e) {
                logger.debug("Ignoring unreadable workspace object in Consumer environment workspace=" + workspaceId, e);
            }
        }
    }

    /**
     * The permission check and the load happen in a short read transaction of their own, and the
     * rest runs after it closes. Focus items come from the raw items. Prioritized project keys
     * come only from dataset infos' sourceProjectKey, so semantic model items add no project key
     * here. Semantic model items are then expanded into their datasets.
     */
    private void resolveDataCollection(AuthCtx authCtx, String dataCollectionId, List<NamedSelection> selectedDataCollections, LinkedHashSet<String> prioritizedProjectKeys, Set<FocusItem> focusedItems) throws Exception {
        DataCollection dataCollection;
        try (Transaction ignored = transactionService.beginRead()) {
            dataCollectionsService.checkPerm(authCtx, dataCollectionId, Privileges.DataCollectionLevelPrivilegeType.READ);
            dataCollection = dataCollectionsService.getMandatoryUnsafe(dataCollectionId);
        }
        selectedDataCollections.add(new NamedSelection(dataCollection.id, StringUtils.defaultIfBlank(dataCollection.displayName, dataCollection.id), dataCollection.description));
        if (dataCollection.items != null) {
            dataCollection.items.forEach(dataCollectionItem -> addDataCollectionFocusItem(focusedItems, dataCollectionItem));
        }
        // The collection is already in selectedDataCollections at this point, so an exception from
        // here on reaches resolve but leaves it listed as readable, along with the focus items
        // added so far.
        UIDataCollection.DataCollectionInfo dataCollectionInfo = dataCollectionEnrichedItemsService.getDataCollectionInfo_NT(authCtx, dataCollectionId);
        for (UIDataCollection.AbstractDataCollectionItemInfo item : dataCollectionInfo.items) {
            if (item instanceof UIDataCollection.AbstractDatasetInfo datasetInfo) {
                addProjectKey(prioritizedProjectKeys, datasetInfo.sourceProjectKey);
            }
        }
        // This expansion swallows its own failures, so it never removes the collection from the
        // result.
        addDataCollectionSemanticModelDatasetFocusItems(authCtx, dataCollection, focusedItems);
    }

    /**
     * The id must be in the full "PROJECT.ID" form that AnyLoc.resolveFull parses. After the
     * access check passes, a null lookup still adds an entity, using the id as display name and no
     * description, but contributes no dataset focus items, because only a SemanticModel instance
     * is expanded.
     */
    private void resolveSemanticModel(AuthCtx authCtx, String semanticModelId, List<ResolvedEntity> selectedSemanticModels, LinkedHashSet<String> prioritizedProjectKeys, Set<FocusItem> focusedItems) throws Exception {
        AnyLoc loc = AnyLoc.resolveFull(semanticModelId);
        projectsService.failIfNoTaggableObjectReadUseAccess(authCtx, ITaggingService.TaggableType.SEMANTIC_MODEL, loc, loc.getProjectKey());
        TaggableObjectsService.TaggableObject object = taggableObjectsReadService.getOrNullUnsafe(loc.getProjectKey(), ITaggingService.TaggableType.SEMANTIC_MODEL, loc.getId());
        ResolvedEntity entity = new ResolvedEntity(loc.getProjectKey(), ITaggingService.TaggableType.SEMANTIC_MODEL.name(), loc.getId(),
                                                   object != null ? object.getDisplayName() : loc.getId(),
                                                   object != null ? firstNonBlank(object.getShortDesc(), object.getDescription()) : null);
        selectedSemanticModels.add(entity);
        addProjectKey(prioritizedProjectKeys, entity.projectKey());
        if (object instanceof SemanticModel semanticModel) {
            addSemanticModelDatasetFocusItems(focusedItems, semanticModel);
        }
    }

    /**
     * One focus item is added for each indexable type returned for the taggable type, so a search
     * hit reported under any of those types matches the same referenced object.
     */
    private static void addWorkspaceFocusItem(Set<FocusItem> focusedItems, TaggableObjectsService.TaggableObjectRef reference) {
        if (reference == null || StringUtils.isBlank(reference.projectKey) || StringUtils.isBlank(reference.id) || reference.type == null) {
            return;
        }
        IndexableTypeUtils.getPossibleIndexableTypes(reference.type)
                          .forEach(type -> focusedItems.add(new FocusItem(type.index(), reference.projectKey, reference.id)));
    }

    /**
     * Only project-bound references of type DATASET or SEMANTIC_MODEL produce focus items; every
     * other item type falls to the empty default.
     */
    private static void addDataCollectionFocusItem(Set<FocusItem> focusedItems, AbstractDataCollectionItem item) {
        if (item == null || !(item.getRef() instanceof AbstractDataCollectionItemRef.ProjectTaggableObjectRef reference)
            || StringUtils.isBlank(reference.projectKey) || StringUtils.isBlank(reference.id)) {
            return;
        }
        switch (reference.getType()) {
            case DATASET -> focusedItems.add(new FocusItem(IndexableType.DATASET.index(), reference.projectKey, reference.id));
            case SEMANTIC_MODEL -> focusedItems.add(new FocusItem(IndexableType.SEMANTIC_MODEL.index(), reference.projectKey, reference.id));
            default -> {
            }
        }
    }

    /**
     * Each semantic model item gets its own access check and load in one shared read transaction.
     * A failure on one model is logged at debug and the loop continues, while a transaction
     * failure drops only the remaining expansion, never the collection.
     */
    private void addDataCollectionSemanticModelDatasetFocusItems(AuthCtx authCtx, DataCollection dataCollection, Set<FocusItem> focusedItems) {
        if (dataCollection.items == null) {
            return;
        }
        try (Transaction ignored = transactionService.beginRead()) {
            for (AbstractDataCollectionItem item : dataCollection.items) {
                if (item == null || !(item.getRef() instanceof AbstractDataCollectionItemRef.ProjectTaggableObjectRef reference)
                    || reference.getType() != AbstractDataCollectionItemRef.DataCollectionItemType.SEMANTIC_MODEL
                    || StringUtils.isBlank(reference.projectKey) || StringUtils.isBlank(reference.id)) {
                    continue;
                }
                try {
                    AnyLoc loc = new AnyLoc(reference.projectKey, reference.id);
                    projectsService.failIfNoTaggableObjectReadUseAccess(authCtx, ITaggingService.TaggableType.SEMANTIC_MODEL, loc, loc.getProjectKey());
                    TaggableObjectsService.TaggableObject object = taggableObjectsReadService.getOrNullUnsafe(loc.getProjectKey(), ITaggingService.TaggableType.SEMANTIC_MODEL, loc.getId());
                    if (object instanceof SemanticModel semanticModel) {
                        addSemanticModelDatasetFocusItems(focusedItems, semanticModel);
                    }
                } catch (Exception e) {
                    logger.debug("Ignoring unreadable data-collection semantic model=" + reference.projectKey + "." + reference.id, e);
                }
            }
        } catch (Exception e) {
            logger.debug("Failed to expand data-collection semantic models=" + dataCollection.id, e);
        }
    }

    /**
     * Only the active version is read: a null activeVersionId, an unknown version or null entities
     * add nothing. Each DATASET entity's datasetRef is resolved with AnyLoc.resolveSmart against
     * the model's project key, and the resulting project and id form a dataset FocusItem. No
     * access check is made on those datasets here.
     */
    private static void addSemanticModelDatasetFocusItems(Set<FocusItem> focusedItems, SemanticModel semanticModel) {
        SemanticModelVersion activeVersion = semanticModel.activeVersionId == null ? null : semanticModel.getVersionByIdOrNull(semanticModel.activeVersionId);
        if (activeVersion == null) {
            return;
        }
        if (activeVersion.entities == null) {
            return;
        }
        for (EntityClass entity : activeVersion.entities) {
            if (entity == null || entity.type != EntityClass.Type.DATASET || StringUtils.isBlank(entity.datasetRef)) {
                continue;
            }
            AnyLoc datasetLoc = AnyLoc.resolveSmart(semanticModel.projectKey, entity.datasetRef);
            focusedItems.add(new FocusItem(IndexableType.DATASET.index(), datasetLoc.getProjectKey(), datasetLoc.getId()));
        }
    }

    /**
     * Blank or null keys are ignored; adding a key that is already present leaves its first
     * position unchanged.
     */
    private static void addProjectKey(LinkedHashSet<String> prioritizedProjectKeys, @Nullable String projectKey) {
        if (StringUtils.isNotBlank(projectKey)) {
            prioritizedProjectKeys.add(projectKey);
        }
    }

    private void logIgnoredSelectionResolutionFailure(String selectionKind, String selectionId, Exception e) {
        logger.debug("Ignoring unreadable Consumer environment " + selectionKind + "=" + selectionId, e);
    }

    /**
     * Example: id "ws1", display name "Sales", description "Quarterly", type WORKSPACE gives
     * "[Sales](WORKSPACE:ws1): Quarterly"; with a blank description it is just the link.
     */
    private static String formatNamedSelection(NamedSelection selection, String markdownType) {
        String reference = "[%s](%s:%s)".formatted(selection.displayName(), markdownType, selection.id());
        if (StringUtils.isNotBlank(selection.description())) {
            return reference + ": " + selection.description();
        }
        return reference;
    }

    /**
     * The link target is TYPE:PROJECT.ID, e.g. "[Churn](SEMANTIC_MODEL:P1.sm1)", and a blank
     * display name falls back to the id.
     */
    private static String formatEntity(ResolvedEntity entity) {
        String displayName = StringUtils.defaultIfBlank(entity.displayName(), entity.id());
        String head = "[%s](%s:%s.%s)".formatted(displayName, entity.type(), entity.projectKey(), entity.id());
        if (StringUtils.isNotBlank(entity.description())) {
            return head + ": " + entity.description();
        }
        return head;
    }

    /**
     * Example: name "Sales", id "ws1" gives "Sales (ws1)"; with no name it gives "ws1 (ws1)".
     */
    private static String formatUnavailableSelection(CobuildConsumerEnvironmentSelection.SelectedEnvironment selection) {
        String displayName = StringUtils.defaultIfBlank(selection.name, selection.id);
        return displayName + " (" + selection.id + ")";
    }

    /**
     * Returns the first argument that is not null, empty or whitespace; with all blank, or no
     * arguments, it returns null.
     */
    @Nullable
    private static String firstNonBlank(@Nullable String... values) {
        for (String value : values) {
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * selection holds what was requested; the other components hold only what resolved for this
     * user.
     */
    public record ResolvedEnvironment(CobuildConsumerEnvironmentSelection selection,
                                      List<NamedSelection> selectedWorkspaces,
                                      List<NamedSelection> selectedDataCollections,
                                      List<ResolvedEntity> selectedSemanticModels,
                                      List<String> prioritizedProjectKeys,
                                      Set<FocusItem> focusedItems) {
        /**
         * The copies make every component immutable. List.copyOf and Set.copyOf throw on null
         * collections or null elements, and Set.copyOf drops both duplicates and insertion order.
         */
        public ResolvedEnvironment {
            selectedWorkspaces = List.copyOf(selectedWorkspaces);
            selectedDataCollections = List.copyOf(selectedDataCollections);
            selectedSemanticModels = List.copyOf(selectedSemanticModels);
            prioritizedProjectKeys = List.copyOf(prioritizedProjectKeys);
            focusedItems = Set.copyOf(focusedItems);
        }

        public ResolvedEnvironment(CobuildConsumerEnvironmentSelection selection,
                                   List<NamedSelection> selectedWorkspaces,
                                   List<NamedSelection> selectedDataCollections,
                                   List<ResolvedEntity> selectedSemanticModels,
                                   List<String> prioritizedProjectKeys) {
            this(selection, selectedWorkspaces, selectedDataCollections, selectedSemanticModels, prioritizedProjectKeys, Set.of());
        }

        /**
         * True when at least one selected item resolved as readable, which picks between the two
         * sets of opening lines in buildContextMessage.
         */
        public boolean hasReadableSelection() {
            return !selectedWorkspaces.isEmpty() || !selectedDataCollections.isEmpty() || !selectedSemanticModels.isEmpty();
        }

        /**
         * Reads the requested selection regardless of access, so the lists in selection must be
         * non-null.
         */
        public boolean hasSelection() {
            return !selection.workspaces.isEmpty() || !selection.dataCollections.isEmpty() || !selection.semanticModels.isEmpty();
        }
    }

    /**
     * type holds an IndexableType index string; record equality on all three parts is what
     * isInFocus relies on.
     */
    public record FocusItem(String type, String projectKey, String id) {}

    public record ConsumerConversationConfiguration(@Nullable String contextMessage, boolean consumerConversation, boolean limitToSelectedItems) {
        /**
         * Non-consumer conversations get the list back unchanged. Consumer conversations keep only
         * tools accepted by isConsumerTool, and in limited mode also drop the insight catalog
         * search tool, matched by its exact name.
         */
        public List<CobuildTool.CobuildToolMeta<?, ?>> filterTools(List<CobuildTool.CobuildToolMeta<?, ?>> tools) {
            if (!consumerConversation) {
                return tools;
            }
            return tools.stream()
                        .filter(CobuildCatalogService::isConsumerTool)
                        .filter(tool -> !limitToSelectedItems || !"search_cobuild_insight_catalog".equals(tool.toolName()))
                        .toList();
        }
    }

    /**
     * Used as the opening of both strict-mode first lines in buildContextMessage, each of which
     * then appends its own closing sentence.
     */
    private static final String STRICT_FOCUS_INSTRUCTIONS = "“Limit to selected items” is enabled. Use only selected focus sources and the underlying data sources required to inspect those selected artifacts. If the user asks for information outside the focus, explain that this setting prevents the search. They can add needed items to Focus, or start a new chat and turn off “Limit to selected items”.";

    /**
     * type is the TaggableType name, and formatEntity places it before "projectKey.id" in the
     * link.
     */
    public record ResolvedEntity(String projectKey, String type, String id, @Nullable String displayName, @Nullable String description) {}

    /**
     * displayName is already defaulted to the id when resolved, so formatNamedSelection uses it as
     * is.
     */
    public record NamedSelection(String id, String displayName, @Nullable String description) {}
}
