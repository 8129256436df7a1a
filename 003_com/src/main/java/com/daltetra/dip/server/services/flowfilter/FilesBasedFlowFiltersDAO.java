/*
 * Stores flow filters as JSON: built-in filters in one global file, and each project's filters in
 * a filters.json file under that project's directory. All reads and writes go through the
 * transaction that TransactionContext holds for the current context, so callers must open a read
 * or write transaction first. When the application starts, it writes the two default filters to
 * the global file if that file is missing or has no filters. Lookups combine global and project
 * filters. Every change reads a project's whole list, edits it in memory and writes the whole list
 * back.
 */
package com.daltetra.dip.server.services.flowfilter;

import com.daltetra.dip.DSSStartedEvent;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UserSettingsService;
import com.daltetra.dip.server.services.filtering.FlowFilter;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

@Service
public class FilesBasedFlowFiltersDAO implements ApplicationListener<DSSStartedEvent>, FlowFiltersDAO {

    /**
     * A single global path, so built-in filters are shared by every project.
     */
    private static final RelFile GLOBAL_FILE = RelFile.global("global-flow-filters.json");

    /**
     * Written to GLOBAL_FILE at startup only when that file holds no filters, with ids "-1" and
     * "-2".
     */
    private static final Collection<FlowFilter> DEFAULT_BUILT_IN_FLOW_FILTERS = new ArrayList<FlowFilter>();
    static {
        DEFAULT_BUILT_IN_FLOW_FILTERS.add(new FlowFilter("-1", "All", FlowFilter.FlowFilterScope.BUILT_IN));
        
        // The past-month creation window is set both as a structured date range and as the query
        // string, so both forms describe the same filter.
        FlowFilter last_month = new FlowFilter("-2", "Recent work", FlowFilter.FlowFilterScope.BUILT_IN);
        last_month.structuredFlowObjectFilter.creationDateRange = FlowFilter.TimeRangeType.PAST_MONTH;
        last_month.query = "created:PAST_MONTH";
        DEFAULT_BUILT_IN_FLOW_FILTERS.add(last_month);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.flow.filters.dao");

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UserSettingsService userSettingsService;

    @Override
    public void onApplicationEvent(DSSStartedEvent event) {
        logger.debug("Init FlowFilterService");

        FlowFilterConfiguration globalConfig = null;
        // The read transaction is opened so that getGlobalConfigUnsafe can find it through
        // TransactionContext; the handle t itself is not used.
        try (Transaction t = transactionService.beginRead()) {
            globalConfig = getGlobalConfigUnsafe();
        } catch (IOException e) {
            logger.warn("Exception retrieving global config", e);
        }
        // A non-empty global config is left untouched, even if it differs from the defaults.
        if (globalConfig != null && !globalConfig.filters.isEmpty()) {
            logger.debug("Done Init FlowFilterService");
            return;
        }
        // persist default filters
        try (RWTransaction t = transactionService.beginWriteAsDSS()) {
            writeGlobalConfig(new FlowFilterConfiguration(DEFAULT_BUILT_IN_FLOW_FILTERS));
            t.commit("Initialized default global flow filters");
            logger.debug("Done Init FlowFilterService");
        } catch (IOException e) {
            logger.error("Error initializing flow filter", e);
        }

    }

    @Override
    public void insert(FlowFilter filter, String projectKey, String user) throws IOException {
        // An existing filter with the same id is not replaced, so both stay in the list; update is
        // the method that replaces by id.
        Collection<FlowFilter> projectFilters = getProjectFilters(projectKey);
        projectFilters.add(filter);
        writeProjectConfig(projectKey, new FlowFilterConfiguration(projectFilters));
    }

    @Override
    public FlowFilter getFilterById(String id, String projectKey) throws IOException {
        // A project filter wins over a global filter with the same id. The result is a JSON deep
        // copy, so the caller gets its own object rather than the one that was read.
        FlowFilter projectFilter = getProjectFilterUnsafe(id, projectKey);
        if (projectFilter != null) {
            return JSON.deepCopy(projectFilter);
        }
        // Global filters are searched only when no project filter matches; filters with a null id
        // are skipped.
        for (FlowFilter filter : getGlobalConfigUnsafe().filters) {
            if (filter.id != null && filter.id.equals(id)) {
                return JSON.deepCopy(filter);
            }
        }
        // An unknown id throws instead of returning null, unlike the getActive and getDirty
        // lookups.
        throw new NotFoundException("Couldn't find filter by id: " + projectKey + " " + id);
    }

    @Override
	public FlowFilter getActiveFilterByUserUnsafe(String projectKey, String user) throws IOException {
        // The candidates include global filters, so an active id of "-1" resolves to the built-in
        // "All" filter.
        Collection<FlowFilter> filters = getByUserAndProjectUnsafe(projectKey, user);
        UserSettingsService.FlowFilteringSettings userFlowFilteringSettings = userSettingsService.getForUser(user).flowFilteringSettings;
        for (FlowFilter filter : filters) {
            // Example: if activeFilterByProject maps "P" to "-2", the built-in "Recent work"
            // filter is returned. If the project has no entry, no filter matches and null is
            // returned. The object is returned without a copy.
            if (userFlowFilteringSettings.activeFilterByProject.containsKey(projectKey) 
                    && userFlowFilteringSettings.activeFilterByProject.get(projectKey).equals(filter.id)) {
                return filter;
            }
        }
        return null;
	}

    @Override
    public FlowFilter getDirtyFilterByUserUnsafe(String projectKey, String user) throws IOException {
        // Only project filters the user can access are scanned, never global ones; the first dirty
        // one in stored order is returned.
        Collection<FlowFilter> filters = getProjectFiltersForUserUnsafe(projectKey, user);
        for (FlowFilter filter : filters) {
            if (filter.isDirty) {
                return filter;
            }
        }
        return null;
    }

    @Override
    public Collection<FlowFilter> getByUserAndProjectUnsafe(String projectKey, String user) throws IOException {
        Collection<FlowFilter> result = new ArrayList<FlowFilter>();
        // Global filters come first, then visible project filters; a project filter that shares an
        // id with a global one appears twice.
        result.addAll(getGlobalConfigUnsafe().filters);
        result.addAll(getProjectFiltersForUserUnsafe(projectKey, user));
        return result;
    }

    @Override
    public void delete(String id, String projectKey, String userIdentifier) throws IOException {
        // An id that is not present leaves the list unchanged, but the file is still rewritten.
        Collection<FlowFilter> projectFilters = getProjectFilters(projectKey);
        writeProjectConfig(projectKey, new FlowFilterConfiguration(removeFilterFromCollection(projectFilters, id)));
    }

    /**
     * @param projectFilters
     * @param id
     * @return a new collection contaning every {@link FlowFilter} in param 'projectFilters' except the one with id 'id'.
     */
    private static Collection<FlowFilter> removeFilterFromCollection(Collection<FlowFilter> projectFilters, String id) {
        // Every filter with a matching id is dropped, including duplicates; filters with a null id
        // are always kept, and a null id argument removes nothing.
        Collection<FlowFilter> filteredProjectFilters = new ArrayList<FlowFilter>();
        for (FlowFilter projectFilter : projectFilters) {
            if (projectFilter.id != null && projectFilter.id.equals(id)) {
                continue;
            }
            filteredProjectFilters.add(projectFilter);
        }
        return filteredProjectFilters;
    }

    @Override
    public void update(FlowFilter filter, String projectKey) throws IOException {
        Collection<FlowFilter> projectFilters = getProjectFilters(projectKey);
        // Because update removes and then appends, the updated filter moves to the end of the
        // list, and an id not yet stored is simply added.
        Collection<FlowFilter> newFiltersCollection = removeFilterFromCollection(projectFilters, filter.id);
        newFiltersCollection.add(filter);
        writeProjectConfig(projectKey, new FlowFilterConfiguration(newFiltersCollection));
    }
    
    @Override
    public void deleteDirtyFiltersIfExist(String projectKey, String user) throws IOException {
        Collection<FlowFilter> projectFilters = getProjectFilters(projectKey);
        Collection<FlowFilter> newProjectFIlters = new ArrayList<FlowFilter>();
        
        boolean deletedSomething = false;
        for (FlowFilter filter : projectFilters) {
            // A filter is kept unless it is both dirty and created by this user, so dirty filters
            // of other users survive; user must not be null because user.equals is called on it.
            if (!filter.isDirty || !user.equals(filter.creatorLogin)) {
                newProjectFIlters.add(filter);
                continue;
            }
            deletedSomething = true;
        }
        
        // The file is rewritten only when at least one filter was removed.
        if (deletedSomething) {
            writeProjectConfig(projectKey, new FlowFilterConfiguration(newProjectFIlters));
        }
    }
    
    private static RelFile projectDirectory(String projectKey) {
        // A blank key is rejected with IllegalArgumentException before any path is built.
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        return new RelFile("projects", projectKey);
    }
    
    private static RelFile getProjectFiltersFile(String projectKey) {
        return new RelFile(projectDirectory(projectKey), "filters.json");
    }

    private Collection<FlowFilter> getProjectFiltersUnsafe(String projectKey) throws IOException {
        return getProjectFiltersSafeOrUnsafe(projectKey, true);
    }

    private Collection<FlowFilter> getProjectFilters(String projectKey) throws IOException {
        return getProjectFiltersSafeOrUnsafe(projectKey, false);
    }
    
    /**
     * The flag chooses readObjectUnsafe or readObject. A missing file or a null config gives a new
     * empty mutable list. Otherwise the deserialized config's own list is returned, and insert and
     * update add to that same list before writing it.
     */
    private Collection<FlowFilter> getProjectFiltersSafeOrUnsafe(String projectKey, boolean isUnsafe) throws IOException {
        RelFile projectFiltersFile = getProjectFiltersFile(projectKey);
        TransactionRef t = TransactionContext.retrieveRead();
        if (!t.isFile(projectFiltersFile)) {
            return new ArrayList<FlowFilter>();
        }
        FlowFilterConfiguration projectFiltersConfiguration = isUnsafe ? t.readObjectUnsafe(projectFiltersFile, FlowFilterConfiguration.class) : t.readObject(projectFiltersFile, FlowFilterConfiguration.class);

        if (projectFiltersConfiguration != null) {
            return projectFiltersConfiguration.filters;
        }
        return new ArrayList<FlowFilter>();
    }

    private Collection<FlowFilter> getProjectFiltersForUserUnsafe(String projectKey, String login) throws IOException {
        Collection<FlowFilter> result = new ArrayList<FlowFilter>();
        for (FlowFilter filter : getProjectFiltersUnsafe(projectKey)) {
            if (isFilterAccessibleByUser(filter, login)) {
                result.add(filter);
            }
        }
        return result;
    }

    private static boolean isFilterAccessibleByUser(FlowFilter filter, String login) {
        // A null login sees every project filter; any other login sees its own filters and SHARED
        // ones, so PRIVATE filters of other users are hidden.
        return login == null || login.equals(filter.creatorLogin) || filter.scope == FlowFilter.FlowFilterScope.SHARED;
    }

    private FlowFilter getProjectFilterUnsafe(String id, String projectKey) throws IOException {
        for (FlowFilter filter : getProjectFiltersUnsafe(projectKey)) {
            if (filter.id != null && filter.id.equals(id)) {
                return filter;
            }
        }
        return null;
    }
    
    private void writeGlobalConfig(FlowFilterConfiguration config) throws IOException {
        // Needs a write transaction already in context; the whole config replaces the previous
        // file contents.
        RWTransactionRef t = TransactionContext.retrieveWrite();
        t.writeObject(GLOBAL_FILE, config);
    }

    private void writeProjectConfig(String projectKey, FlowFilterConfiguration config) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        t.writeObject(getProjectFiltersFile(projectKey), config);
    }

    private FlowFilterConfiguration getGlobalConfigUnsafe() throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        // A missing global file gives an empty config, which onApplicationEvent treats as a signal
        // to write the defaults.
        if (t.exists(GLOBAL_FILE)) {
            return t.readObjectUnsafe(GLOBAL_FILE, FlowFilterConfiguration.class);
        }
        return new FlowFilterConfiguration();
    }
    
}
