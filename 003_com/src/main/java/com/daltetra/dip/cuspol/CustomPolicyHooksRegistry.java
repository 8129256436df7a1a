/*
 * Keeps the loaded plugin policy-hook components, builds them into an ordered list of live hook
 * instances, and passes each platform policy event on to those instances. register and unregister
 * change the shared library map and drop the cached instance list. A general-settings event whose
 * hook order changed also drops it. The next getHooks call then rebuilds the list through
 * buildSortedHooks and getHooksInstance. The event methods walk the hooks in that order, let a
 * CodedException through, and wrap any other Exception in one with ERR_CUSTOM_POLICY_HOOK_ERROR.
 * The rename, save and delete pre-events also queue the matching post-event to run after the
 * current write transaction commits.
 */
package com.daltetra.dip.cuspol;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.export.ExportParams;
import com.daltetra.dip.export.ExportStatus;
import com.daltetra.dip.export.input.ExportInput;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.custom.CustomLLMClientAdapter;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.plugin.tools.PluginClazzLoader;
import com.daltetra.dip.plugins.model.PluginComponentRef;
import com.daltetra.dip.projects.importexport.model.ProjectExportOptions;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.notifications.DSSEventListener;
import com.daltetra.dip.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.dip.server.services.IPubSubService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.ListUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton shared by all callers, so the cache fields below are read and written only
 * while holding this object's monitor. The one exception is the slow reload in getHooks, which
 * runs outside the monitor.
 */
@Service
public class CustomPolicyHooksRegistry implements ICustomPolicyHooksRegistry {

    @Autowired
    private CustomJavaPolicyHooksService service;

    @Autowired
    private IPubSubService pubSub;

    /**
     * Keyed by owner plugin id plus component id, so registering the same component again replaces
     * its entry. LinkedHashMap keeps the first insertion position on such a replace, and that
     * position is the registration order used for hooks that the settings do not list.
     */
    private final Map<PluginComponentRef, LoadedJavaPolicyHooks> loadedHooksLibrary = new LinkedHashMap<>();
    /**
     * Starts as an empty non-null list, so getHooks returns no hooks, without loading anything,
     * until the first clearHooks call sets it to null.
     */
    private List<CustomPolicyHooks> cachedPolicyHooks = new ArrayList<>();
    /**
     * Bumped by every clearHooks call. getHooks compares it before and after a reload, so that a
     * list built from a library that has since changed is never stored in the cache.
     */
    private long hooksGeneration = 0;

    private static final DKULogger logger = DKULogger.getLogger("dip.custom_policy_hooks_registry");

    /**
     * Runs once after injection and ties cache invalidation to the pub/sub topic. Any reorder in
     * the settings makes the next hook event rebuild the list in the new order.
     */
    @PostConstruct
    public void init() throws Exception {
        // Drop the cached hooks when the configured hooks order changes
        DSSEventListener<GeneralSettingsChangedEvent> listener = evt -> {
            // Comparison is element by element and order-sensitive, so swapping two entries counts
            // as a change, while a settings save that leaves the order as it was keeps the current
            // cache.
            if (!ListUtils.isEqualList(
                evt.previousSettings.customPolicyHooksPluginComponentOrder,
                evt.newSettings.customPolicyHooksPluginComponentOrder
            )) {
                clearHooks();
            }
        };
        pubSub.subscribe("general-settings-changed", listener);
    }

    /**
     * Returns the cached list when there is one. Otherwise it reloads outside the lock, because
     * reloading loads plugin classes and autowires them. The result is cached only if no clear
     * happened meanwhile.
     */
    private List<CustomPolicyHooks> getHooks() {
        long generation;
        synchronized (this) {
            if (cachedPolicyHooks != null) {
                return cachedPolicyHooks;
            }
            // Remember which cache generation this reload belongs to, before releasing the lock.
            generation = hooksGeneration;
        }
        List<CustomPolicyHooks> hooks = reloadHooks();
        synchronized (this) {
            // Example: the generation is 3 when the reload starts and a register bumps it to 4
            // during the reload. The fresh list is returned to this caller but not cached, so the
            // next call reloads again and sees the new hook.
            if (generation == hooksGeneration) {
                cachedPolicyHooks = hooks;
            }
            // Returned even when not cached, so the current caller always gets a complete list
            // rather than null.
            return hooks;
        }
    }

    /**
     * Setting the cache to null is what makes getHooks reload. The generation bump stops a reload
     * already in flight from storing its older result.
     */
    private synchronized void clearHooks() {
        cachedPolicyHooks = null;
        hooksGeneration++;
    }

    /**
     * Builds the list in the order given by buildSortedHooks and leaves out any component whose
     * class could not be instantiated, so a broken plugin drops out instead of blocking every
     * event.
     */
    private List<CustomPolicyHooks> reloadHooks() {
        logger.info("Reloading custom policy hooks");
        List<LoadedJavaPolicyHooks> sortedHooks = buildSortedHooks();
        List<CustomPolicyHooks> cachedHooks = new ArrayList<>();
        for (LoadedJavaPolicyHooks loadedHook : sortedHooks) {
            CustomPolicyHooks hook = getHooksInstance(loadedHook);
            if (hook != null) {
                cachedHooks.add(hook);
            }
        }
        return cachedHooks;
    }

    /**
     * Synchronized so that the map change and the cache clear happen together with respect to
     * getHooks and buildSortedHooks.
     */
    @Override
    public synchronized void register(LoadedJavaPolicyHooks loaded) {
        var ref = new PluginComponentRef(loaded.getOwnerPluginId(), loaded.getId());
        loadedHooksLibrary.put(ref, loaded);
        clearHooks();   // Force a reload so that the new hook is picked up
    }

    /**
     * The cached list may still hold an instance of this component until the next getHooks reload.
     * An event already iterating an older list finishes with it.
     */
    @Override
    public synchronized void unregister(LoadedJavaPolicyHooks loaded) {
        var ref = new PluginComponentRef(loaded.getOwnerPluginId(), loaded.getId());
        loadedHooksLibrary.remove(ref);
        clearHooks();   // Force a reload so that the removed hook is no longer used
    }

    /**
     * Creates a fresh hook instance on each reload, through the component type's class loader, so
     * plugin classes resolve against their own plugin. It returns null after logging when anything
     * fails.
     */
    private CustomPolicyHooks getHooksInstance(LoadedJavaPolicyHooks loaded) {
        try {
            ClassLoader classLoader = service.getClassloader(loaded.getType());
            // loadClazz gives back an object that is cast to CustomPolicyHooks. A class that does
            // not implement it fails here with a ClassCastException, which the catch below
            // handles.
            CustomPolicyHooks hooks = (CustomPolicyHooks) (new PluginClazzLoader(classLoader).loadClazz(loaded.desc.hooksClass));
            // Injects Spring beans into the plugin instance before it can receive any event.
            SpringUtils.getInstance().autowire(hooks);
            return hooks;
        } catch (Exception | Error e) {
            logger.errorV(e,
                "Cannot instantiate hooks class for plugin: %s (%s). Please check for a plugin update or fix the plugin",
                loaded.getOwnerPluginId(), service.getPluginDesc(loaded.ownerPluginId).meta.label
            );
        }
        return null;
    }

    // Hooks listed in the general settings come first, in that order, then the remaining ones in registration order
    private synchronized List<LoadedJavaPolicyHooks> buildSortedHooks() {
        // Example: the settings order is [B, X] and the library holds A, B and C in registration
        // order. The loop below adds B and skips X, which is not loaded. The second loop then adds
        // A and C, giving [B, A, C].
        List<LoadedJavaPolicyHooks> ret = new ArrayList<>();
        var gs = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        // Holds every listed ref, loaded or not, so the second loop does not add a listed hook
        // twice.
        var browsedRefs = new HashSet<PluginComponentRef>();
        for (PluginComponentRef ref: gs.customPolicyHooksPluginComponentOrder) {
            browsedRefs.add(ref);
            if (loadedHooksLibrary.containsKey(ref)) {
                ret.add(loadedHooksLibrary.get(ref));
            }
        }
        // Walks the LinkedHashMap in insertion order, which gives the registration-order tail.
        for (var entry: loadedHooksLibrary.entrySet()) {
            if (!browsedRefs.contains(entry.getKey())) {
                ret.add(entry.getValue());
            }
        }
        return ret;
    }

    /**
     * Every hook is asked in order. The first one that throws vetoes the creation and the later
     * hooks are not called.
     */
    @Override
    public void onPreDatasetCreation(AuthCtx user, SerializedDataset serializedDataset, DatasetSaveService.DatasetCreationContext creationContext) throws CodedException {
        try {
            for (CustomPolicyHooks hook : getHooks()) {
                hook.onPreDatasetCreation(user, serializedDataset, creationContext);
            }
        } catch (CodedException e) {
            throw e;
        } catch (Exception e) {
            throw new CodedException(CustomPolicyHookCodes.ERR_CUSTOM_POLICY_HOOK_ERROR, "Cannot create dataset", e);
        }
    }

    /**
     * The pre-hooks must all pass before the post-rename is queued, so a vetoed rename never
     * triggers onPostDatasetRename.
     */
    @Override
    public void onPreDatasetRename(AuthCtx user, SerializedDataset serializedDatasetBefore, String newName) throws CodedException {
        try {
            for (CustomPolicyHooks hook : getHooks()) {
                hook.onPreDatasetRename(user, serializedDatasetBefore, newName);
            }
        } catch (CodedException e) {
            throw e;
        } catch (Exception e) {
            throw new CodedException(CustomPolicyHookCodes.ERR_CUSTOM_POLICY_HOOK_ERROR, "Cannot rename dataset", e);
        }

        // Needs a current write transaction, which is looked up only after every hook has
        // accepted.
        RWTransactionRef transactionRef = TransactionContext.retrieveWrite();
        // Deferring to post-commit means post hooks see only renames that were actually stored.
        // Errors there are logged, because the commit has already happened and cannot be undone.
        transactionRef.onPostCommit(() -> {
            try {
                onPostDatasetRename(user, serializedDatasetBefore, newName);
            } catch (CodedException e) {
                logger.error("Error running onPostDatasetRename", e);
            }
        });
    }

    /**
     * Also callable directly. When queued from onPreDatasetRename it gets the dataset as it was
     * before the rename plus the new name.
     */
    @Override
    public void onPostDatasetRename(AuthCtx user, SerializedDataset serializedDatasetBefore, String newName) throws CodedException {
        try {
            for (CustomPolicyHooks hook : getHooks()) {
                hook.onPostDatasetRename(user, serializedDatasetBefore, newName);
            }
        } catch (CodedException e) {
            throw e;
        } catch (Exception e) {
            throw new CodedException(CustomPolicyHookCodes.ERR_CUSTOM_POLICY_HOOK_ERROR, "Cannot run onPostDatasetRename", e);
        }
    }

    /**
     * Same veto loop as the other pre-events. Any non-coded failure is reported as "Cannot save
     * object".
     */
    @Override
    public void onPreMLModelCreation(AuthCtx user, SerializedDataset serializedDataset, AnalysisCoreParams analysis, MLTask mlTask) throws CodedException {
        try {
            for (CustomPolicyHooks hook : getHooks()) {
                hook.onPreMLModelCreation(user, serializedDataset, analysis, mlTask);
            }
        } catch (CodedException e) {
            throw e;
        } catch (Exception e) {
            throw new CodedException(CustomPolicyHookCodes.ERR_CUSTOM_POLICY_HOOK_ERROR, "Cannot save object", e);
        }
    }

    /**
     * Hooks receive both project states, so they can decide based on what changed in the shared
     * items.
     */
    @Override
    public void onPreSharedItemsSave(AuthCtx user, SerializedProject before, SerializedProject after) throws CodedException {
        try {
            for (CustomPolicyHooks hook : getHooks()) {
                hook.onPreSharedItemsSave(user, before, after);
            }
        } catch (CodedException e) {
            throw e;
        } catch (Exception e) {
            throw new CodedException(CustomPolicyHookCodes.ERR_CUSTOM_POLICY_HOOK_ERROR, "Cannot save shared items", e);
        }

    }

    /**
     * Called before the export runs. The first hook that throws blocks it, and the later hooks are
     * skipped.
     */
    @Override
    public void onPreDataExport(AuthCtx user, ExportInput input, ExportParams params, ExportStatus.ExportMethod exportMethod) throws CodedException {
        try {
            for (CustomPolicyHooks hook : getHooks()) {
                hook.onPreDataExport(user, input, params, exportMethod);
            }
        } catch (CodedException e) {
            throw e;
        } catch (Exception e) {
            throw new CodedException(CustomPolicyHookCodes.ERR_CUSTOM_POLICY_HOOK_ERROR, "Cannot export data", e);
        }
    }

    @Override
    public void onPreProjectExport(AuthCtx user, String projectKey, ProjectExportOptions exportOptions) throws CodedException {
        try {
            for (CustomPolicyHooks hook : getHooks()) {
                hook.onPreProjectExport(user, projectKey, exportOptions);
            }
        } catch (CodedException e) {
            throw e;
        } catch (Exception e) {
            throw new CodedException(CustomPolicyHookCodes.ERR_CUSTOM_POLICY_HOOK_ERROR, "Cannot export project", e);
        }
    }

    /**
     * before and after let hooks check the change made to the connection settings, not only its
     * final state.
     */
    @Override
    public void onPreConnectionSave(AuthCtx user, DSSConnection before, DSSConnection after) throws CodedException {
        try {
            for (CustomPolicyHooks hook : getHooks()) {
                hook.onPreConnectionSave(user, before, after);
            }
        } catch (CodedException e) {
            throw e;
        } catch (Exception e) {
            throw new CodedException(CustomPolicyHookCodes.ERR_CUSTOM_POLICY_HOOK_ERROR, "Cannot save connection", e);
        }

    }

    /**
     * Nothing to check for a null object, so no hook runs and no post-delete is queued either.
     */
    @Override
    public void onPreObjectDelete(AuthCtx user, TaggableObjectsService.@Nullable TaggableObject taggableObject) throws CodedException {
        if (taggableObject == null) {
            return;
        }

        try {
            for (CustomPolicyHooks hook : getHooks()) {
                hook.onPreObjectDelete(user, taggableObject);
            }
        } catch (CodedException e) {
            throw e;
        } catch (Exception e) {
            throw new CodedException(CustomPolicyHookCodes.ERR_CUSTOM_POLICY_HOOK_ERROR, "Cannot delete object", e);
        }

        // Reached only when every pre-delete hook accepted. The post-delete then runs once the
        // write transaction commits.
        RWTransactionRef transactionRef = TransactionContext.retrieveWrite();
        transactionRef.onPostCommit(() -> {
            try {
                onPostObjectDelete(user, taggableObject);
            } catch (CodedException e) {
                logger.error("Error running onPostObjectDelete", e);
            }
        });
    }

    /**
     * Repeats the null guard because the method can also be called directly, not only from the
     * queued task.
     */
    @Override
    public void onPostObjectDelete(AuthCtx user, TaggableObjectsService.@Nullable TaggableObject taggableObject) throws CodedException {
        if (taggableObject == null) {
            return;
        }

        try {
            for (CustomPolicyHooks hook : getHooks()) {
                hook.onPostObjectDelete(user, taggableObject);
            }
        } catch (CodedException e) {
            throw e;
        } catch (Exception e) {
            throw new CodedException(CustomPolicyHookCodes.ERR_CUSTOM_POLICY_HOOK_ERROR, "Cannot run onPostObjectDelete", e);
        }
    }

    /**
     * Unlike delete, there is no null guard. A null before is passed on to the hooks, so each hook
     * must handle it.
     */
    @Override
    public void onPreObjectSave(AuthCtx user, TaggableObjectsService.@Nullable TaggableObject before, TaggableObjectsService.TaggableObject after) throws CodedException {
        try {
            for (CustomPolicyHooks hook : getHooks()) {
                hook.onPreObjectSave(user, before, after);
            }
        } catch (CodedException e) {
            throw e;
        } catch (Exception e) {
            throw new CodedException(CustomPolicyHookCodes.ERR_CUSTOM_POLICY_HOOK_ERROR, "Cannot save object", e);
        }

        // Schedules onPostObjectSave with the same before/after pair after the write transaction
        // commits, logging any failure there.
        RWTransactionRef transactionRef = TransactionContext.retrieveWrite();
        transactionRef.onPostCommit(() -> {
            try {
                onPostObjectSave(user, before, after);
            } catch (CodedException e) {
                logger.error("Error running onPostObjectSave", e);
            }
        });
    }

    @Override
    public void onPostObjectSave(AuthCtx user, TaggableObjectsService.@Nullable TaggableObject before, TaggableObjectsService.TaggableObject after) throws CodedException {
        try {
            for (CustomPolicyHooks hook : getHooks()) {
                hook.onPostObjectSave(user, before, after);
            }
        } catch (CodedException e) {
            throw e;
        } catch (Exception e) {
            throw new CodedException(CustomPolicyHookCodes.ERR_CUSTOM_POLICY_HOOK_ERROR, "Cannot run onPostObjectSave", e);
        }
    }

    /**
     * Same veto loop. userSaveContext is passed through untouched to every hook.
     */
    @Override
    public void onPreUserSave(AuthCtx user, UsersDAO.User before, UsersDAO.User after, UsersService.UserSaveContext userSaveContext) throws CodedException {
        try {
            for (CustomPolicyHooks hook : getHooks()) {
                hook.onPreUserSave(user, before, after, userSaveContext);
            }
        } catch (CodedException e) {
            throw e;
        } catch (Exception e) {
            throw new CodedException(CustomPolicyHookCodes.ERR_CUSTOM_POLICY_HOOK_ERROR, "Cannot save user", e);
        }

    }

    /**
     * Called before direct SQL use of a named connection. Any hook can block it by throwing.
     */
    @Override
    public void onPreSQLConnectionDirectUse(AuthCtx user, String contextProjectKey, String connectionName) throws CodedException {
        try {
            for (CustomPolicyHooks hook : getHooks()) {
                hook.onPreSQLConnectionDirectUse(user, contextProjectKey, connectionName);
            }
        } catch (CodedException e) {
            throw e;
        } catch (Exception e) {
            throw new CodedException(CustomPolicyHookCodes.ERR_CUSTOM_POLICY_HOOK_ERROR, "Cannot use SQL connection", e);
        }
    }

    /**
     * Permission is granted only if every hook grants it. The loop stops at the first refusal, and
     * with no hooks the result is true.
     */
    @Override
    public boolean hasProjectPermissions(AuthCtx user, SerializedProject project, Privileges.ProjectLevelPrivilegeType privilegeType) throws CodedException {
        try {
            for (CustomPolicyHooks hook : getHooks()) {
                if (!hook.hasProjectPermissions(user, project, privilegeType)) {
                    return false;
                }
            }
            return true;
        } catch (CodedException e) {
            throw e;
        } catch (Exception e) {
            throw new CodedException(CustomPolicyHookCodes.ERR_CUSTOM_POLICY_HOOK_ERROR, "Cannot check project permissions", e);
        }
    }

    /**
     * Only hooks that opt in to completion queries are called. The query and settings are
     * converted to the legacy form separately for each call.
     */
    @Override
    public void onAboutToSendLLMQuery(AuthCtx user, EnrichedLLMStructuredRef llm, String contextProjectKey, AnyLoc usedDataset, LLMClient.SingleCompletionQuery query, LLMClient.CompletionSettings settings) throws CodedException {
        try {
            for (CustomPolicyHooks hook : getHooks()) {
                if (!hook.wantsToHandleLLMCompletionQueries()) {
                    continue;
                }
                hook.onAboutToSendLLMQuery(user, llm, contextProjectKey, usedDataset, CustomLLMClientAdapter.toLegacyFormat(query, settings));
            }
        } catch (CodedException e) {
            throw e;
        } catch (Exception e) {
            throw new CodedException(CustomPolicyHookCodes.ERR_CUSTOM_POLICY_HOOK_ERROR, "Cannot send query to LLM", e);
        }
    }

    /**
     * Embedding queries go to hooks that opt in to them, with the query passed as is.
     */
    @Override
    public void onAboutToSendLLMQuery(AuthCtx user, EnrichedLLMStructuredRef llm, String contextProjectKey, AnyLoc usedDataset, LLMClient.EmbeddingQuery query) throws CodedException {
        try {
            for (CustomPolicyHooks hook : getHooks()) {
                if (!hook.wantsToHandleLLMEmbeddingQueries()) {
                    continue;
                }
                hook.onAboutToSendLLMQuery(user, llm, contextProjectKey, usedDataset, query);
            }
        } catch (CodedException e) {
            throw e;
        } catch (Exception e) {
            throw new CodedException(CustomPolicyHookCodes.ERR_CUSTOM_POLICY_HOOK_ERROR, "Cannot send query to LLM", e);
        }
    }

    /**
     * Image generation queries are filtered by their own opt-in flag and carry no dataset
     * location.
     */
    @Override
    public void onAboutToSendLLMQuery(AuthCtx user, EnrichedLLMStructuredRef llm, String contextProjectKey, LLMClient.ImageGenerationQuery query) throws CodedException {
        try {
            for (CustomPolicyHooks hook : getHooks()) {
                if (!hook.wantsToHandleLLMImageGenerationQueries()) {
                    continue;
                }
                hook.onAboutToSendLLMQuery(user, llm, contextProjectKey, query);
            }
        } catch (CodedException e) {
            throw e;
        } catch (Exception e) {
            throw new CodedException(CustomPolicyHookCodes.ERR_CUSTOM_POLICY_HOOK_ERROR, "Cannot send query to LLM", e);
        }
    }

    /**
     * Reranking queries use their own opt-in flag, the same way as image generation.
     */
    @Override
    public void onAboutToSendLLMQuery(AuthCtx user, EnrichedLLMStructuredRef llm, String contextProjectKey, LLMClient.RerankingQuery query) throws CodedException {
        try {
            for (CustomPolicyHooks hook : getHooks()) {
                if (!hook.wantsToHandleLLMRerankingQueries()) {
                    continue;
                }
                hook.onAboutToSendLLMQuery(user, llm, contextProjectKey, query);
            }
        } catch (CodedException e) {
            throw e;
        } catch (Exception e) {
            throw new CodedException(CustomPolicyHookCodes.ERR_CUSTOM_POLICY_HOOK_ERROR, "Cannot send query to LLM", e);
        }
    }

    /**
     * Completion responses go only to hooks that opt in to responses, which is a separate flag
     * from the query opt-in.
     */
    @Override
    public void onLLMResponseReceived(AuthCtx user, EnrichedLLMStructuredRef llm, String contextProjectKey, AnyLoc usedDataset, LLMClient.SingleCompletionQuery query, LLMClient.CompletionSettings settings, LLMClient.SimpleCompletionResponseOrError response) throws CodedException {
        try {
            for (CustomPolicyHooks hook : getHooks()) {
                if (!hook.wantsToHandleLLMCompletionResponses()) {
                    continue;
                }
                hook.onLLMResponseReceived(user, llm, contextProjectKey, usedDataset, CustomLLMClientAdapter.toLegacyFormat(query, settings), response);
            }
        } catch (CodedException e) {
            throw e;
        } catch (Exception e) {
            throw new CodedException(CustomPolicyHookCodes.ERR_CUSTOM_POLICY_HOOK_ERROR, "Cannot send query to LLM", e);
        }
    }

    /**
     * Embedding responses are filtered by their own response opt-in flag.
     */
    @Override
    public void onLLMResponseReceived(AuthCtx user, EnrichedLLMStructuredRef llm, String contextProjectKey, AnyLoc usedDataset, LLMClient.EmbeddingQuery query, LLMClient.SimpleEmbeddingResponseOrError response) throws CodedException {
        try {
            for (CustomPolicyHooks hook : getHooks()) {
                if (!hook.wantsToHandleLLMEmbeddingResponses()) {
                    continue;
                }
                hook.onLLMResponseReceived(user, llm, contextProjectKey, usedDataset, query, response);
            }
        } catch (CodedException e) {
            throw e;
        } catch (Exception e) {
            throw new CodedException(CustomPolicyHookCodes.ERR_CUSTOM_POLICY_HOOK_ERROR, "Cannot send query to LLM", e);

        }
    }

    /**
     * Works as a pipeline: each hook receives the list returned by the hook before it and may
     * filter or reorder it. With no hooks the input list comes back unchanged.
     */
    @Override
    public List<EnrichedLLMStructuredRef> postListAvailableLLMs(AuthCtx user, String contextProjectKey, List<EnrichedLLMStructuredRef> availableLLMRefs) throws CodedException {
        try {
            for (CustomPolicyHooks hook : getHooks()) {
                availableLLMRefs = hook.postListAvailableLLMs(user, contextProjectKey, availableLLMRefs);
            }
            return availableLLMRefs;
        } catch (CodedException e) {
            throw e;
        } catch (Exception e) {
            throw new CodedException(CustomPolicyHookCodes.ERR_CUSTOM_POLICY_HOOK_ERROR, "Cannot list available LLMs", e);
        }
    }

    /**
     * True if at least one hook wants completion queries, and false when there are no hooks. The
     * same any-match rule holds for the three methods below.
     */
    @Override
    public boolean wantsToHandleLLMCompletionQueries() {
        return getHooks().stream().anyMatch(h -> h.wantsToHandleLLMCompletionQueries());
    }

    @Override
    public boolean wantsToHandleLLMEmbeddingQueries() {
        return getHooks().stream().anyMatch(h -> h.wantsToHandleLLMEmbeddingQueries());
    }

    @Override
    public boolean wantsToHandleLLMCompletionResponses() {
        return getHooks().stream().anyMatch(h -> h.wantsToHandleLLMCompletionResponses());
    }

    @Override
    public boolean wantsToHandleLLMEmbeddingResponses() {
        return getHooks().stream().anyMatch(h -> h.wantsToHandleLLMEmbeddingResponses());
    }

    /**
     * Streaming is allowed only if every hook that handles completion responses supports it. Hooks
     * that do not handle responses are ignored, and with no hooks the answer is true.
     */
    @Override
    public boolean supportsHandlingLLMStreamedCompletionResponses() {
        return getHooks().stream().allMatch(h -> !h.wantsToHandleLLMCompletionResponses() || h.supportsHandlingLLMStreamedCompletionResponses());
    }

    @Override
    public LLMClient.StreamedCompletionResponseConsumer getHandlerForLLMStreamedCompletionResponse() {
        // Collects one consumer per interested hook, in hook order, taking the hook list as it
        // stands at this call. Later reloads do not change this handler.
        List<LLMClient.StreamedCompletionResponseConsumer> consumers = getHooks().stream().flatMap(h -> {
            if (h.wantsToHandleLLMCompletionResponses()) {
                // Expects callers to have checked supportsHandlingLLMStreamedCompletionResponses
                // first. The assert is checked only when the JVM runs with assertions enabled.
                assert h.supportsHandlingLLMStreamedCompletionResponses();
                return Stream.of(h.getHandlerForLLMStreamedCompletionResponse());
            }
            return Stream.empty();
        }).collect(Collectors.toList());
        // Forwards every stream event to each interested hook's consumer
        LLMClient.StreamedCompletionResponseConsumer multiConsumer = new LLMClient.StreamedCompletionResponseConsumer() {
            @Override
            public void onStreamStarted() throws Exception {
                // Consumers are called in hook order. If one throws, the later consumers miss this
                // event.
                for (LLMClient.StreamedCompletionResponseConsumer consumer : consumers) {
                    consumer.onStreamStarted();
                }
            }

            @Override
            public void onStreamChunk(LLMClient.StreamedCompletionResponseChunk chunk) throws Exception {
                // Every consumer receives the same chunk object.
                for (LLMClient.StreamedCompletionResponseConsumer consumer : consumers) {
                    consumer.onStreamChunk(chunk);
                }
            }

            @Override
            public void onStreamComplete(LLMClient.StreamedCompletionResponseFooter footer) throws Exception {
                // The footer event closes the stream for every consumer in the same order as the
                // start event.
                for (LLMClient.StreamedCompletionResponseConsumer consumer : consumers) {
                    consumer.onStreamComplete(footer);
                }
            }
        };
        return multiConsumer;
    }
}
