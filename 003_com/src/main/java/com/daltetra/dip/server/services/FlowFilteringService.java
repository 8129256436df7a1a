/*
 * Manages each user's saved flow filters for a project and the per-user flow-filtering preferences
 * kept in user settings. Filters are stored through the DAO, and saving one always makes it the
 * caller's active filter for that project and re-enables filtering there. Edits go through a
 * private "dirty" copy that links back to its source through derivedFromFilterId; reverting
 * deletes the copy and reactivates the source. Filter queries are evaluated against the project
 * flow graph, and facet counts are built from the same graph. A pub/sub listener removes a deleted
 * project's key from the disabled-filtering list of every user who had it.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dataflow.FlowGraphService;
import com.daltetra.dip.dataflow.ProjectFlowGraph;
import com.daltetra.dip.dataflow.flowfilter.FlowFilterExpressionEvaluator;
import com.daltetra.dip.dataflow.flowfilter.FlowFilterExpressionEvaluator.ParsingError;
import com.daltetra.dip.dataflow.flowfilter.FlowFilterParsingException;
import com.daltetra.dip.recipes.RecipeRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.controllers.FlowGraphController.FlowFilteringResults;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService.TaggableType;
import com.daltetra.dip.server.services.TaggableObjectsService.TaggableObject;
import com.daltetra.dip.server.services.TaggingService.TagsFile;
import com.daltetra.dip.server.services.UserSettingsService.UserSettings;
import com.daltetra.dip.server.services.UsersService.UIUser;
import com.daltetra.dip.server.services.filtering.FlowFilter;
import com.daltetra.dip.server.services.filtering.FlowFilter.FlowFilterScope;
import com.daltetra.dip.server.services.flowfilter.FlowFiltersDAO;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer.LicenseLimitException;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;

import javax.annotation.PostConstruct;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FlowFilteringService {

    @Autowired private FlowFiltersDAO flowFilterDAO;
    @Autowired private FlowGraphService flowGraphService;
    @Autowired private UserSettingsService userSettingsService;
    @Autowired private TransactionService transactionService;
    @Autowired private PubSubService pubSub;
    @Autowired private UsersService usersService;

    public void deleteDirtyFilterIfExists(String projectKey, String user) throws IOException {
        flowFilterDAO.deleteDirtyFiltersIfExist(projectKey, user);
    }

    /**
     * The user's identifier from the auth context is the key under which settings are read and
     * written.
     */
    public void activateFlowFilter(String filterId, String projectKey, AuthCtx authCtx) throws IOException, LicenseLimitException {
        activateFilterAndEnableFiltering(filterId, projectKey, authCtx.getIdentifier());
    }

    /**
     * Inserts or updates first, then activates the returned id, so after this call the saved
     * filter is the caller's active filter for the project.
     */
    public void saveFilter(FlowFilter filter, String projectKey, AuthCtx authCtx) throws IOException, LicenseLimitException {
        String id = saveProjectFilter(filter, projectKey, authCtx);
        activateFilterAndEnableFiltering(id, projectKey, authCtx.getIdentifier());
    }

    /**
     * Read-modify-write of the whole settings object: the project is removed from the disabled set
     * and the filter id replaces any previous active entry for the project, then everything is
     * written back.
     */
    private void activateFilterAndEnableFiltering(String filterId, String projectKey, String user) throws IOException, LicenseLimitException {
        UserSettings userSettings = userSettingsService.getForUser(user);
        if (userSettings.flowFilteringSettings.projectsWithDisabledFiltering.contains(projectKey)) {
            userSettings.flowFilteringSettings.projectsWithDisabledFiltering.remove(projectKey);
        }
        userSettings.flowFilteringSettings.activeFilterByProject.put(projectKey, filterId);
        userSettingsService.setUserSettings(user, userSettings);
    }

    /**
     * The dirty filter is read before deletion because its derivedFromFilterId is needed
     * afterwards; deleteFlowFilter clears active entries that point to the dirty id, and the
     * parent is then activated in their place.
     */
    public void revertDirtyFilter(String id, String projectKey, AuthCtx authCtx) throws IOException, LicenseLimitException {
        FlowFilter dirtyFilter = getFilterById(id, projectKey);
        deleteFlowFilter(id, projectKey, authCtx);
        activateFlowFilter(dirtyFilter.derivedFromFilterId, projectKey, authCtx);
    }

    /**
     * Response bundle; filteringEnabled and activeFilterId keep their defaults (false and null)
     * when the user's settings cannot be read.
     */
    public static class FlowFiltersAndSettings {
        public FlowFilteringFacetData flowFilteringFacetData;
        public Collection<FlowFilter> filters;
        public boolean filteringEnabled = false;
        public String activeFilterId;
    }

    /**
     * Failures reading facets or user settings are logged and leave those fields unset, so the
     * caller still gets a partial result; failures reading the filter list are not caught and
     * propagate as IOException.
     */
    public FlowFiltersAndSettings getFlowFiltersAndSettings(String projectKey, String zoneId, AuthCtx authCtx) throws IOException {
        UserSettings userSettings = null;
        FlowFiltersAndSettings flowFiltersAndSettings = new FlowFiltersAndSettings();

        try {
            flowFiltersAndSettings.flowFilteringFacetData = getFlowFilteringParameters(projectKey, zoneId);
        } catch (IOException e) {
            logger.errorV(e, "Failed to get flow filtering parameters");
        }

        try {
            userSettings = userSettingsService.getForUser(authCtx.getIdentifier());
        } catch (IOException e) {
            logger.errorV(e, "Failed to read user settings");
        }

        if (userSettings != null) {
            flowFiltersAndSettings.filteringEnabled = !userSettings.flowFilteringSettings.projectsWithDisabledFiltering.contains(projectKey);
            flowFiltersAndSettings.activeFilterId = userSettings.flowFilteringSettings.activeFilterByProject.get(projectKey);
        }

        Map<String, FlowFilter> filtersMap = new HashMap<>();
        // When the user has a dirty filter, its non built-in parent is dropped from the list so
        // the edited copy stands in for it. Example: private filter A and dirty D derived from A
        // give a list without A; if A were built-in, A stays. Keying by id also collapses entries
        // that share an id.
        FlowFilter dirtyFilter = getDirtyFilterByUserUnsafe(projectKey, authCtx.getIdentifier());
        if(dirtyFilter != null) {
            for(FlowFilter filter : getProjectFiltersByUserUnsafe(projectKey, authCtx)) {
                filtersMap.put(filter.id, filter);
            }

            FlowFilter dirtyFilterParent = filtersMap.get(dirtyFilter.derivedFromFilterId);
            if(dirtyFilterParent != null && dirtyFilterParent.scope != FlowFilter.FlowFilterScope.BUILT_IN) {
                filtersMap.remove(dirtyFilterParent.id);
            }
            flowFiltersAndSettings.filters = new HashSet<>(filtersMap.values());
        } else {
            flowFiltersAndSettings.filters = getProjectFiltersByUserUnsafe(projectKey, authCtx);
        }

        return flowFiltersAndSettings;
    }

    /**
     * Generic facet entry; in this service value is always an element count and label may be null.
     */
    public static class FacetListItem<T> {
        public String key;
        public T value;
        public String label;
        public FacetListItem(String key, T value, String label) {
            this.key = key;
            this.value = value;
            this.label = label;
        }
    }

    public static class FlowFilteringFacetData {
        Collection<FacetListItem<Integer>> tagsStatistics;
        Collection<FacetListItem<Integer>> usersStatistics;
        Collection<FacetListItem<Integer>> datasetTypeStatistics;
        Collection<FacetListItem<Integer>> recipeTypeStatistics;
        Collection<FacetListItem<Integer>> elementIdsTypeStatistics;
    }

    /**
     * Runs once after injection; the listener reacts only to PROJECT_DELETE events.
     */
    @PostConstruct
    public void init() {
        logger.debug("Init FlowFilteringService");
        pubSub.subscribe("object-change", new DSSEventListener<TaggableObjectChangedEvent>() {
            @Override
            public void on(TaggableObjectChangedEvent evt) {
                if (evt.action == TaggableObjectChangedEvent.ActionType.PROJECT_DELETE) {
                    Set<String> usersDisabledProject = null;
                    // A read transaction first finds the affected users, so a write transaction is
                    // opened only when at least one user has the project disabled.
                    try (Transaction t = transactionService.beginRead()) {
                        usersDisabledProject = usersDisabledProjectFlowFiltering(evt.projectKey);
                    } catch (Exception e) {
                        logger.error("Failed to read users settings", e);
                    }

                    // Null here means the read failed and was already logged.
                    if (usersDisabledProject == null || usersDisabledProject.isEmpty()) return;

                    // Settings are re-read inside the write transaction so that the written
                    // objects reflect its view; the commit happens only after every affected user
                    // is updated, and any exception is logged without committing.
                    try (RWTransaction t = transactionService.beginWriteAsDSS()) {
                        Map<String, UserSettings> usersSettings = userSettingsService.getForAllUsers();
                        for (String login : usersDisabledProject) {
                            UserSettings userSettings = usersSettings.get(login);
                            userSettings.flowFilteringSettings.projectsWithDisabledFiltering.remove(evt.projectKey);
                            userSettingsService.setUserSettings(login, userSettings);
                        }
                        t.commit("Deleted project from users filtering preferences");
                    } catch (Exception e) {
                        logger.error("Failed to remove project from users filter preferences", e);
                    }
                }
            }
        });
    }

    private Collection<FlowFilter> getProjectFiltersByUserUnsafe(String projectKey, AuthCtx user) throws IOException {
        return flowFilterDAO.getByUserAndProjectUnsafe(projectKey, user.getIdentifier());
    }

    public FlowFilter getActiveFilterByUserUnsafe(String projectKey, AuthCtx authCtx) throws IOException {
        return flowFilterDAO.getActiveFilterByUserUnsafe(projectKey, authCtx.getIdentifier());
    }

    /**
     * Returns null for a null filter or a query that is empty after trimming; otherwise delegates
     * with the trimmed query.
     */
    public FlowFilteringResults filterFlowGraph(String projectKey, FlowFilter filter, boolean drawZones, String zoneId) throws IOException {
        if (filter == null || Objects.equals("", filter.query.trim())) return null;
        return filterFlowGraph(projectKey, filter.query.trim(), drawZones, zoneId);
    }

    /**
     * Always returns a results object: parse failures set filteringError from the parser, any
     * other exception is logged and wrapped as an "Internal error" ParsingError, and
     * filteredGraphElements stays null in both cases.
     */
    private FlowFilteringResults filterFlowGraph(String projectKey, String filterExpression, boolean drawZones, String zoneId) throws IOException {
        FlowFilteringResults results = new FlowFilteringResults();
        try {
            results.filteredGraphElements = filterFlowGraphNodeIds(filterExpression, projectKey, drawZones, zoneId);
        } catch (FlowFilterParsingException e) {
            results.filteringError = e.getParsingError();
        } catch (Exception e) {
            logger.errorV(e, "Couldn't filter graph nodes for project: %s, filtering expression: %s", projectKey, filterExpression);
            results.filteringError = new ParsingError("Internal error", e);
        }
        return results;
    }

    /**
     * Counts graph elements per facet in one pass. Uses the graph without orphans, unlike
     * filterFlowGraphNodeIds, which asks for orphans. Example: two recipes of the same subtype
     * give one elementIdsTypeStatistics item RECIPE with value 2 and one recipeTypeStatistics item
     * for that subtype with value 2.
     */
    public FlowFilteringFacetData getFlowFilteringParameters(String projectKey, String zoneId) throws IOException {
        ProjectFlowGraph projectGraph = flowGraphService.getProjectGraphUnsafe(projectKey);
        Map<String, TaggableObject> graphElements = projectGraph.getGraphElements(zoneId);
        FlowFilteringFacetData resp = new FlowFilteringFacetData();

        Map<String, FacetListItem<Integer>> elementsByTags = new HashMap<>();
        Map<String, FacetListItem<Integer>> elementsByUsers = new HashMap<>();
        Map<String, FacetListItem<Integer>> elementsByType = new HashMap<>();
        Map<String, FacetListItem<Integer>> recipesByType = new HashMap<>();
        Map<String, FacetListItem<Integer>> datasetsByType = new HashMap<>();

        // We don't add the Zones to the Node filter facet for focused Zones.
        for (Entry<String, TaggableObject> entry : graphElements.entrySet()) {
            TaggableObject taggableObject = entry.getValue();
            TaggableType taggableType = taggableObject.getTaggableType();

            if (StringUtils.isNotBlank(zoneId) && taggableType.equals(TaggableType.FLOW_ZONE)) continue;

            addElementToStatistics(elementsByType, taggableType.name());

            // Only elements with a creation tag are counted for users; the facet key is the last
            // author's login and the label is the display name.
            if(taggableObject.creationTag != null) {
                PublicUser publicUser = usersService.getPublicUser(taggableObject.creationTag.getLastAuthor());
                addElementToStatistics(elementsByUsers, publicUser.login, publicUser.displayName);
            }

            for (String tag : taggableObject.tags) {
                addElementToStatistics(elementsByTags, tag);
            }
            if (taggableType.RECIPE.equals(taggableType)) {
                String label;
                // A recipe type the registry no longer knows is labelled with its raw type plus "
                // (deleted)"; the key is still the subtype.
                if (RecipeRegistry.hasMeta((SerializedRecipe) taggableObject)) {
                    label = RecipeRegistry.getMeta((SerializedRecipe) taggableObject).getRecipeDesc().meta.label;
                } else {
                    label = (((SerializedRecipe) taggableObject).type + " (deleted)");
                }
                addElementToStatistics(recipesByType, taggableObject.getSubtype(), label);
            }
            if (taggableType.DATASET.equals(taggableType)) {
                addElementToStatistics(datasetsByType, taggableObject.getSubtype());
            }
        }

        // These are the maps' value views, so facet order follows HashMap iteration and is
        // unspecified.
        resp.recipeTypeStatistics = recipesByType.values();
        resp.datasetTypeStatistics = datasetsByType.values();
        resp.elementIdsTypeStatistics = elementsByType.values();
        resp.tagsStatistics = elementsByTags.values();
        resp.usersStatistics = elementsByUsers.values();

        return resp;
    }

    /**
     * Disabling adds the project to the user's disabled set; enabling removes it. The active
     * filter is left untouched either way, and the updated settings are returned.
     */
    public UserSettings enableFlowFiltering(boolean enable, String projectKey, AuthCtx authCtx) throws IOException, LicenseLimitException {
        UserSettings userSettings = userSettingsService.getForUser(authCtx.getIdentifier());
        if (enable) {
            if (userSettings.flowFilteringSettings.projectsWithDisabledFiltering.contains(projectKey)) {
                userSettings.flowFilteringSettings.projectsWithDisabledFiltering.remove(projectKey);
            }
        } else {
            userSettings.flowFilteringSettings.projectsWithDisabledFiltering.add(projectKey);
        }
        userSettingsService.setUserSettings(authCtx.getIdentifier(), userSettings);
        return userSettings;
    }


    /**
     * Returns null both when the filter is not found (logged as a warning) and on any other error
     * (logged as an error), so callers must handle null.
     */
    public FlowFilter getFilterById(String id, String projectKey) {
        try {
            return flowFilterDAO.getFilterById(id, projectKey);
        } catch(NotFoundException e) {
            logger.warnV("Didn't find filter project=%s id=%s", projectKey, id);
            return null;
        } catch(Throwable t) {
            logger.errorV(t, "Couldn't get flow filter: %s", id);
            return null;
        }
    }

    /**
     * A null id means a new filter: creationDate is set before hashing, so the SHA-512 hex id of
     * its JSON differs for otherwise identical filters created at different milliseconds;
     * creatorLogin is set after hashing and is not part of the id. A non-null id means update.
     */
    private String saveProjectFilter(FlowFilter filter, String projectKey, AuthCtx authCtx) throws IOException {
        if(filter.id == null) {
            filter.creationDate = new Date().getTime();
            filter.id = DigestUtils.sha512Hex(JSON.json(filter));
            filter.creatorLogin = authCtx.getIdentifier();
            flowFilterDAO.insert(filter, projectKey, authCtx.getIdentifier());
        } else {
            flowFilterDAO.update(filter, projectKey);
        }
        return filter.id;
    }

    /**
     * Rewrites the tag list of each of the caller's filters: a tag with an updatedTagName is
     * renamed, a listed tag without one is kept, and a tag absent from tagsFile is dropped.
     * Example: tags {a, b, c} with a renamed to z, b listed unchanged and c absent become {z, b}
     * and are saved. Each save also activates that filter, so the last changed filter ends up
     * active.
     */
    public void applyTagChangesToFlowFilters(String projectKey, TagsFile tagsFile, AuthCtx user) throws IOException, LicenseLimitException {
        Collection<FlowFilter> filters = getProjectFiltersByUserUnsafe(projectKey, user);
        for (FlowFilter filter : filters) {
            if (filter.structuredFlowObjectFilter != null && filter.structuredFlowObjectFilter.tags != null) {
                Boolean isChanges = false;
                HashSet<String> newTags = new HashSet<>();
                for (String filterTag : filter.structuredFlowObjectFilter.tags) {
                    if (tagsFile.tags.containsKey(filterTag)) {
                        if (tagsFile.tags.get(filterTag).updatedTagName != null) {
                            newTags.add(tagsFile.tags.get(filterTag).updatedTagName);
                            isChanges = true;
                        } else {
                            newTags.add(filterTag);
                        }
                    } else {
                        isChanges = true;
                    }
                }
                if (isChanges) {
                    filter.structuredFlowObjectFilter.tags = newTags;
                    saveFilter(filter, projectKey, user);
                }
            }
        }
    }

    /**
     * After the DAO delete, every user whose active filter for this project is the deleted id
     * (disabled users included) loses that entry, so no settings keep pointing at the removed
     * filter; users with no stored settings are skipped.
     */
    public void deleteFlowFilter(String id, String projectKey, AuthCtx authCtx) throws IOException, LicenseLimitException {
        flowFilterDAO.delete(id, projectKey, authCtx.getIdentifier());

        Map<String, UserSettings> usersSettings = userSettingsService.getForAllUsers();
        for (UIUser uiUser : usersService.listUsersWithDisabled_RestrictionCheck_NoLeak(DSSAuthCtx.newNone())) {
            UserSettings settings = usersSettings.get(uiUser.login);
            if(settings != null && id.equals(settings.flowFilteringSettings.activeFilterByProject.get(projectKey))) {
                settings.flowFilteringSettings.activeFilterByProject.remove(projectKey);
                userSettingsService.setUserSettings(uiUser.login, settings);
            }
        }
    }

    /**
     * Compares only scope, query, isAdvanced and removeFadedElements; id, name, creator and tags
     * are ignored, and either argument being null gives false.
     */
    public static boolean isSameContent(FlowFilter one, FlowFilter other) {
        return one != null && other != null
            && one.scope == other.scope
            && one.query.equals(other.query)
            && one.isAdvanced == other.isAdvanced
            && one.removeFadedElements == other.removeFadedElements;
    }

    /**
     * The JSON round trip makes a separate copy, so the changes below never touch the source
     * filter.
     */
    public void createDirtyFilterFromExisting(FlowFilter filter, String projectKey, AuthCtx authCtx) throws IOException, LicenseLimitException {
        FlowFilter newFilter = JSON.parse(JSON.json(filter), FlowFilter.class);

        if(filter.scope == FlowFilterScope.BUILT_IN) {
            // The copy of a built-in filter loses its name; other copies keep the source name.
            newFilter.name = null;
        }

        // Clearing the id makes saveFilter insert the copy under a newly hashed id and then
        // activate it for the caller.
        newFilter.id = null;
        newFilter.isDirty = true;
        newFilter.scope = FlowFilterScope.PRIVATE;
        newFilter.creatorLogin = authCtx.getIdentifier();
        newFilter.derivedFromFilterId = filter.id;

        saveFilter(newFilter, projectKey, authCtx);
    }

    private FlowFilter getDirtyFilterByUserUnsafe(String projectKey, String login) throws IOException {
        return flowFilterDAO.getDirtyFilterByUserUnsafe(projectKey, login);
    }

    /**
     * Increments an existing count or starts it at 1; the label is kept from the first insertion,
     * so later labels for the same key are ignored.
     */
    private void addElementToStatistics(Map<String, FacetListItem<Integer>> elements, String key, String label) {
        if (elements.containsKey(key)) {
            FacetListItem item = elements.get(key);
            Integer value = (Integer) item.value;
            item.value = value + 1;
        } else {
            elements.put(key, new FacetListItem(key, 1, label));
        }
    }

    private void addElementToStatistics(Map<String, FacetListItem<Integer>> elements, String key) {
        addElementToStatistics(elements, key, null);
    }

    /**
     * Builds one evaluator per call over the graph with orphans and returns the map keys of
     * elements in the requested zone that match.
     */
    private Set<String> filterFlowGraphNodeIds(String filterExpression, String projectKey, boolean drawZones, String zoneId) throws IOException {
        ProjectFlowGraph projectGraph = flowGraphService.getProjectGraphWithOrphansUnsafe(projectKey, drawZones);
        Map<String, TaggableObject> graphElements = projectGraph.getGraphElements(zoneId);
        FlowFilterExpressionEvaluator flowFilterExpressionEvaluator = new FlowFilterExpressionEvaluator(projectGraph, filterExpression, flowGraphService);
        Set<String> result = new HashSet<String>();

        for (Entry<String, TaggableObject> entry : graphElements.entrySet()) {
            if (flowFilterExpressionEvaluator.matches(entry.getValue())) result.add(entry.getKey());
        }
        return result;
    }

    /**
     * Checks every user, disabled ones included, and returns the logins whose settings list the
     * project as disabled; users with no stored settings are skipped.
     */
    private Set<String> usersDisabledProjectFlowFiltering(String projectKey) throws IOException {
        Set<String> result = new HashSet<>();
        Map<String, UserSettings> usersSettings = userSettingsService.getForAllUsers();

        for (UIUser uiUser : usersService.listUsersWithDisabled_RestrictionCheck_NoLeak(DSSAuthCtx.newNone())) {
            UserSettings userSettings = usersSettings.get(uiUser.login);
            if (userSettings != null && userSettings.flowFilteringSettings.projectsWithDisabledFiltering.contains(projectKey)) {
                result.add(uiUser.login);
            }
        }
        return result;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.flow.filters.service");
}
