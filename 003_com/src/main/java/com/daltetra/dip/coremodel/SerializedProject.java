/*
 * Holds one project's stored definition as a taggable object: its identity, type, ownership,
 * nested settings, user and group permissions, dashboard read authorizations and objects exposed
 * to other projects. Dashboard authorizations are kept as a list of ReaderAuthorization entries
 * that are found by the first entry whose objectRef equals the requested ref, and their modes sets
 * are changed in place. Exposed objects are kept per type and local name, and an entry is dropped
 * from the list once it reports itself useless after a change. PermissionItem flags can be merged
 * by boolean OR or reduced to a read-only subset. getDkuPropertiesAsParams layers the project's
 * own properties over the application-wide parameters.
 */
package com.daltetra.dip.coremodel;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.cluster.ClusterSelection;
import com.daltetra.dip.code.ProjectCodeEnvsSelection;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.git.IProjectCommitModeService;
import com.daltetra.dip.integrations.IntegrationHook;
import com.daltetra.dip.metrics.ChecksSet;
import com.daltetra.dip.metrics.ProbesSet;
import com.daltetra.dip.projects.importexport.model.BundleContainerSettings;
import com.daltetra.dip.projects.importexport.model.BundleExporterSettings;
import com.daltetra.dip.recipes.AbstractSparkRecipeParams;
import com.daltetra.dip.recipes.code.hive.HiveRecipeMeta;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.notifications.backend.CommitEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionClosedEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionDeletedEvent;
import com.daltetra.dip.server.notifications.backend.DiscussionReplyEvent;
import com.daltetra.dip.server.notifications.backend.InterestChangedEvent;
import com.daltetra.dip.server.notifications.backend.JobStateChangedEvent;
import com.daltetra.dip.server.notifications.backend.MLTaskStateChangedEvent;
import com.daltetra.dip.server.notifications.backend.ScenarioStateChangeEvent;
import com.daltetra.dip.server.notifications.backend.TimelineItemEvent;
import com.daltetra.dip.server.notifications.emails.AbstractInviteEmailSendService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.webapps.VirtualWebAppBackendSettings;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class SerializedProject extends TaggableObjectsService.TaggableObject {
    
    /**
     * Per-category switches that decide which events a messaging-style integration receives;
     * collaboration events (discussions, timeline items, scenarios, watch/star) are on by default,
     * while jobs, ML tasks and commits are off.
     */
    public static class MessagingLikeProjectIntegrationSelection {
        public boolean discussions = true;
        public boolean timelineItemsExceptEditions = true;
        public boolean timelineEditionItems = true;
        public boolean scenarioStarts = true;
        public boolean scenarioEnds = true;
        public boolean watchStar = true;
        public boolean jobStarts = false;
        public boolean jobEnds = false;
        public boolean mlStarts = false;
        public boolean mlEnds = false;
        public boolean commits = false;

        /**
         * Dispatches on the runtime event type, and the first matching branch decides. Event types
         * that no branch handles always return false, so a new event type is silent until a branch
         * and a flag are added for it.
         */
        public boolean shouldSend(DSSEvent event) {
            if (event instanceof MLTaskStateChangedEvent mevent) {
                // && binds tighter than ||, so this reads (isRunning && mlStarts) || (!isRunning
                // && mlEnds); for example a stopped task with mlEnds=true and mlStarts=false
                // returns true.
                return mevent.isRunning && mlStarts || (!mevent.isRunning && mlEnds);
            } else if (event instanceof TimelineItemEvent tie) {
                // Edition actions and all other timeline actions have separate flags, so exactly
                // one of the two flags applies to any given item.
                return (tie.item.action.isEdition() && timelineEditionItems) || (!tie.item.action.isEdition() && timelineItemsExceptEditions);
            } else if (event instanceof JobStateChangedEvent jsce) { 
                // States that are not really started are dropped before the flags are read, so no
                // combination of jobStarts and jobEnds can send them.
                if (jsce.state.isNotReallyStarted()) {
                    return false;
                } 

                // Finished states use jobEnds; any other state that passed the check above counts
                // as a start and uses jobStarts.
                return (jsce.state.isFinished() && jobEnds) || (!jsce.state.isFinished() && jobStarts);
            } else if (event instanceof ScenarioStateChangeEvent ssce) {
                    // Only RUNNING counts as a start; every other state value of the scenario
                    // event is routed to scenarioEnds.
                    return ssce.state == ScenarioStateChangeEvent.State.RUNNING ? scenarioStarts : scenarioEnds;
            } else if (event instanceof InterestChangedEvent) {
                return watchStar;
            } else if (event instanceof CommitEvent) {
                return commits;
            } else if (event instanceof DiscussionReplyEvent || event instanceof DiscussionClosedEvent || event instanceof DiscussionDeletedEvent) {
                return discussions;
            } else {
                return false;
            }
        }
    }
        
    /**
     * Pairs an integration hook with its own on/off flag, so a hook can stay configured while
     * switched off.
     */
    public static class ProjectIntegration {
        public boolean active;
        public IntegrationHook hook;
    }
    
    public static class IntegrationsSettings {
        public List<ProjectIntegration> integrations = new ArrayList<>();
    }
    
    /**
     * For each of Spark, SQL and CDE, pipeline merging starts disabled and pruning before the
     * pipeline starts enabled; recipe hash propagation defaults to ENABLED.
     */
    public static class FlowBuildSettings {
        public boolean mergeSparkPipelines = false;
        public boolean pruneBeforeSparkPipelines = true;
        
        public boolean mergeSqlPipelines = false;
        public boolean pruneBeforeSqlPipelines = true;
        
        public boolean mergeCdePipelines = false;
        public boolean pruneBeforeCdePipelines = true;
        
        public SerializedRecipe.RecipeHashPropagationBehavior defaultRecipeHashPropagationBehavior = SerializedRecipe.RecipeHashPropagationBehavior.ENABLED;
    }
    
    /**
     * Each limit starts as its own SoftHardLimit instance, so none of these fields is null on a
     * freshly built object.
     */
    public static class LimitsSettings {
        public GeneralSettingsDAO.SoftHardLimit memSampleBytes = new GeneralSettingsDAO.SoftHardLimit();
        public GeneralSettingsDAO.SoftHardLimit shakerMemTableBytes = new GeneralSettingsDAO.SoftHardLimit();
        public GeneralSettingsDAO.SoftHardLimit attachmentBytes = new GeneralSettingsDAO.SoftHardLimit();
        public GeneralSettingsDAO.SoftHardLimit sqlNotebookResultSetBytes = new GeneralSettingsDAO.SoftHardLimit();
        public GeneralSettingsDAO.SoftHardLimit sqlScenarioResultSetBytes = new GeneralSettingsDAO.SoftHardLimit();
    }

    public static class ProjectHiveEngineCreationSettings {
        /**
         * When useGlobal is true the engine and config fields below are set but are not the values
         * in force, judged by the flag's name only; executionConfig starts null.
         */
        public boolean useGlobal = true;
        public HiveRecipeMeta.HiveExecutionEngine executionEngine = HiveRecipeMeta.HiveExecutionEngine.HIVECLI_LOCAL;
        public String executionConfig = null;
    }

    public static class ProjectSparkEngineCreationSettings {
        public boolean useGlobal = true;

        public String executionConfig = null;
        public AbstractSparkRecipeParams.SparkExecutionEngine executionEngine = AbstractSparkRecipeParams.SparkExecutionEngine.SPARK_SUBMIT;
        public boolean useGlobalMetastore = false;
    }

    public static class ProjectImpalaEngineCreationSettings {
        public boolean useGlobal = true;
        public boolean streamMode = true;
    }

    public enum SQLLikeRecipeInitializationMode {
        RESOLVED_TABLE_REFERENCES,
        VARIABILIZED_TABLE_REFERENCES,
        DATASET_REFERENCES
    }

    public static class ProjectRelocationSettings {
        /**
         * New SQL-like recipes default to resolved table references rather than variables or
         * dataset references.
         */
        public SQLLikeRecipeInitializationMode sqlLikeRecipesInitializationMode = SQLLikeRecipeInitializationMode.RESOLVED_TABLE_REFERENCES;
    }

    public static class ProjectWikiSettings {
        public boolean promoted = false;
    }
    
    public static class FlowDisplaySettings {
        public enum ZonesGraphRenderingAlgorithm {
            DOT_OLDRANK,
            DOT_NEWRANK_FREERANK
        }
        
        /**
         * Zone rendering defaults to DOT_OLDRANK with zones connected; manual zone positioning and
         * zone descriptions start off.
         */
        public ZonesGraphRenderingAlgorithm zonesGraphRenderingAlgorithm = ZonesGraphRenderingAlgorithm.DOT_OLDRANK;
        public boolean zonesGraphConnectZones = true;

        public boolean zonesGraphForJobs = true;
        public boolean respectTraversalOrder = false;
        public boolean zonesManualPositioning = false;
        public boolean showFlowZoneDescriptions = false;
    }

    @PartOfPublicAPI
    public static class DSSAgentProtocolServerSettings {
        public enum ExposeAgentsTools {
            EXPOSE_ALL,
            EXPOSE_NONE,
            CUSTOM
        }

        /**
         * Both agents and tools start at EXPOSE_NONE, and the chosen id lists start empty.
         */
        public ExposeAgentsTools exposeAgents = ExposeAgentsTools.EXPOSE_NONE;
        public ExposeAgentsTools exposeTools = ExposeAgentsTools.EXPOSE_NONE;

        public List<String> chosenAgentIds = new ArrayList<>();
        public List<String> chosenToolIds = new ArrayList<>();
    }

    @PartOfPublicAPI
    public static class ProjectSettings {
        public boolean flowAnchorSourcesAndSinks = true;
        public FlowDisplaySettings flowDisplaySettings = new FlowDisplaySettings();
        public IProjectCommitModeService.ProjectCommitMode gitCommitMode = IProjectCommitModeService.ProjectCommitMode.AUTO;
        /**
         * Boxed Boolean with no initializer, so it starts null; readers have to treat null apart
         * from false.
         */
        public Boolean useRemoteGit;
        public boolean disableAutomaticTriggers = false;
        public IntegrationsSettings integrations = new IntegrationsSettings();
        public FlowBuildSettings flowBuildSettings = new FlowBuildSettings();
        public GeneralSettingsDAO.InheritableEnabledSetting.LocalValue sharingRequestsEnabled = GeneralSettingsDAO.InheritableEnabledSetting.LocalValue.INHERIT;
        public GeneralSettingsDAO.InheritableEnabledSetting.LocalValue limitedVisibilityEnabled = GeneralSettingsDAO.InheritableEnabledSetting.LocalValue.INHERIT;
        public GeneralSettingsDAO.InheritableEnabledSetting.LocalValue accessRequestsEnabled = GeneralSettingsDAO.InheritableEnabledSetting.LocalValue.INHERIT;
        public LimitsSettings limitsSettings = new LimitsSettings();
        public ProjectRelocationSettings relocationSettings = new ProjectRelocationSettings();
        public RecipeEnginesPreferenceConfig recipeEnginesPreferences = new RecipeEnginesPreferenceConfig();
        public ProjectVisualRecipesEnginesSettings visualRecipesEnginesSettings = new ProjectVisualRecipesEnginesSettings();

        public ProjectCodeEnvsSelection codeEnvs = new ProjectCodeEnvsSelection();
        /**
         * Both container selections start in INHERIT mode, and each is a separate instance, so
         * changing one does not affect the other.
         */
        public ContainerExecSelection container = new ContainerExecSelection(ContainerExecSelection.ContainerExecMode.INHERIT);
        public ContainerExecSelection containerForVisualRecipesWorkloads = new ContainerExecSelection(ContainerExecSelection.ContainerExecMode.INHERIT);

        public GeneralSettingsDAO.ProjectDefaultDatasetCreationSettings datasetsCreationSettings = new GeneralSettingsDAO.ProjectDefaultDatasetCreationSettings();
        public ProjectHiveEngineCreationSettings hiveEngineCreationSettings = new ProjectHiveEngineCreationSettings();
        public ProjectSparkEngineCreationSettings sparkEngineCreationSettings = new ProjectSparkEngineCreationSettings();
        public ProjectImpalaEngineCreationSettings impalaEngineCreationSettings = new ProjectImpalaEngineCreationSettings();
        public ProjectWikiSettings wikiSettings = new ProjectWikiSettings();

        public ClusterSelection cluster = new ClusterSelection();
        /**
         * cluster and k8sCluster are two independent ClusterSelection instances.
         */
        public ClusterSelection k8sCluster = new ClusterSelection();
        
        public VirtualWebAppBackendSettings virtualWebAppBackendSettings = new VirtualWebAppBackendSettings(false);
        public List<AbstractSQLConnection.CustomDatabaseProperty> dkuProperties = new ArrayList<>();
        
        public boolean autogeneratedDocumentationEnabled = true;
        
        /**
         * Agent interaction logging starts from the disabled() selection.
         */
        public SavedModel.LLMInteractionLoggingSelection agentInteractionLoggingSelection = SavedModel.LLMInteractionLoggingSelection.disabled();

        public ConnectionValidationChecks connectionValidationChecks = new ConnectionValidationChecks();

        public CobuildSettings cobuildSettings = new CobuildSettings();

        public DSSAgentProtocolServerSettings dssMcpServerSettings = new DSSAgentProtocolServerSettings();
    }

    /**
     * customSystemPrompt starts null, and the prompt mode defaults to APPEND_TO_GLOBAL.
     */
    public static class CobuildSettings {
        public enum CobuildCustomPromptMode {
            USE_GLOBAL,
            APPEND_TO_GLOBAL,
            OVERRIDE_GLOBAL
        }

        public String customSystemPrompt;
        public CobuildCustomPromptMode customPromptMode = CobuildCustomPromptMode.APPEND_TO_GLOBAL;
    }

    public static class ConnectionValidationChecks {
        public boolean skipStorageConflictCheck = false;
    }

    /**
     * Each of the three recipe categories pairs a YesNoInherit fallback switch with its own size
     * threshold in megabytes, and every threshold starts at 20.
     */
    public static class ProjectVisualRecipesEnginesSettings {
        public GeneralSettingsDAO.YesNoInherit sparkFallbackToDSSEngineForSmallDatasetsOnScalarRecipes = GeneralSettingsDAO.YesNoInherit.INHERIT;
        public long maxSizeMBForDatasetToBeConsideredSmallOnScalarRecipes = 20;

        public GeneralSettingsDAO.YesNoInherit sparkFallbackToDSSEngineForSmallDatasetsOnSimpleShufflingRecipes = GeneralSettingsDAO.YesNoInherit.INHERIT;
        public long maxSizeMBForDatasetToBeConsideredSmallOnSimpleShufflingRecipes = 20;

        public GeneralSettingsDAO.YesNoInherit sparkFallbackToDSSEngineForSmallDatasetsOnExpandingShufflingRecipes = GeneralSettingsDAO.YesNoInherit.INHERIT;
        public long maxSizeMBForDatasetToBeConsideredSmallOnExpandingShufflingRecipes = 20;
    }

    /* *******
     * Dashboard authorizations
     ********/

    public static class ReaderAuthorization {
        /**
         * The can* methods below treat WRITE as implying READ, and READ or WRITE as implying
         * DISCOVER; RUN implies nothing else.
         */
        public enum Mode {
            READ,
            RUN,
            WRITE,
            DISCOVER
        }

        /**
         * objectRef is the key by which ProjectDashboardAuthorizations finds this entry, using
         * equals.
         */
        public SmartObjectRef objectRef;
        public Set<Mode> modes = new HashSet<>();

        /**
         * Leaves objectRef null and modes an empty HashSet.
         */
        private ReaderAuthorization() {
        }

        /**
         * Stores the given set itself rather than a copy. makeReadable and
         * ProjectDashboardAuthorizations.addAuthorization later add to it, so passing an
         * unmodifiable set would make those calls throw UnsupportedOperationException.
         */
        public ReaderAuthorization(SmartObjectRef objectRef, Set<Mode> modes) {
            this.objectRef = objectRef;
            this.modes = modes;
        }

        /**
         * Sets.newHashSet gives a mutable set, which makeDiscoverableIfPossible needs. For a
         * dataset ref the result holds {READ, DISCOVER}; for any other type it holds only {READ}.
         */
        public static ReaderAuthorization newReadAuthorization(SmartObjectRef objectRef) {
            ReaderAuthorization ret =  new ReaderAuthorization(objectRef, Sets.newHashSet(Mode.READ));
            ret.makeDiscoverableIfPossible();
            return ret;
        }

        /**
         * A null modes set counts as having no rights here and in the other checks.
         */
        public boolean canRun() {
            return modes != null && modes.contains(Mode.RUN);
        }

        public boolean canWrite() {
            return modes != null && modes.contains(Mode.WRITE);
        }

        public boolean canRead() {
            return canRead(modes);
        }

        /**
         * Static so that a raw modes collection can be checked without an entry; WRITE alone is
         * enough to read.
         */
        public static boolean canRead(Collection<Mode> modes) {
            return modes != null && (modes.contains(Mode.READ) || modes.contains(Mode.WRITE));
        }

        /**
         * RUN alone does not grant discovery.
         */
        public boolean canDiscover() {
            // All users who can read or write can also discover
            return modes != null && (modes.contains(Mode.DISCOVER) || modes.contains(Mode.READ) || modes.contains(Mode.WRITE));
        }

        /**
         * A switch on a null mode throws NullPointerException; the throw after the switch is only
         * reached if an enum constant has no case.
         */
        public boolean can(Mode mode) {
            switch(mode) {
            case DISCOVER:
                return canDiscover();
            case READ:
                return canRead();
            case WRITE:
                return canWrite();
            case RUN:
                return canRun();
            }
            throw new IllegalStateException("Unknown authorization mode");
        }

        /**
         * Only dataset refs get DISCOVER added automatically. objectRef must be non-null here,
         * otherwise the field access throws.
         */
        private void makeDiscoverableIfPossible() {
            if (objectRef.objectType == ITaggingService.TaggableType.DATASET) {
                modes.add(Mode.DISCOVER);
            }
        }

        /**
         * Adds READ and, for datasets, DISCOVER to the existing set, so modes must be non-null and
         * mutable.
         */
        public void makeReadable() {
            modes.add(Mode.READ);
            makeDiscoverableIfPossible();
        }
    }

    @UIModel
    public static class ProjectDashboardAuthorizations {
        public boolean allAuthorized;
        public List<ReaderAuthorization> authorizations = new ArrayList<>();

        /**
         * Merges into the first entry with an equal ref and returns Set.addAll's changed flag. For
         * example, existing {READ} plus {READ} returns false, and plus {RUN} returns true. A new
         * entry keeps the passed set itself.
         */
        public boolean addAuthorization(SmartObjectRef ref, Set<ReaderAuthorization.Mode> modes) {
            Optional<ReaderAuthorization> existing = authorizations.stream().filter(auth -> auth.objectRef.equals(ref)).findFirst();
            if (existing.isPresent()) {
                return existing.get().modes.addAll(modes);
            } else {
                authorizations.add(new ReaderAuthorization(ref, modes));
                return true;
            }
        }

        /**
         * Returns the live entry, creating one with an empty mode set if none exists. Even a
         * caller that only reads therefore leaves a new entry in the list; changes to the returned
         * object persist.
         */
        public ReaderAuthorization getOrSetAuthorization(SmartObjectRef ref) {
            Optional<ReaderAuthorization> existing = authorizations.stream().filter(auth -> auth.objectRef.equals(ref)).findFirst();
            if (existing.isPresent()) {
                return existing.get();
            } else {
                ReaderAuthorization newAuth = new ReaderAuthorization(ref, new HashSet<ReaderAuthorization.Mode>());
                authorizations.add(newAuth);
                return newAuth;
            }
        }

        /**
         * With allAuthorized every ref is READ. Otherwise an entry granting READ or WRITE gives
         * READ, one granting only DISCOVER gives DISCOVER, and a RUN-only or empty entry, or no
         * entry at all, gives NONE.
         */
        public ProjectsService.ObjectVisibility getObjectVisibility(SmartObjectRef ref) {
            if (allAuthorized) {
                return ProjectsService.ObjectVisibility.READ;
            } else {
                return getCurrentAuthorization(ref).map(auth -> {
                    if (auth.canRead()) {
                        return ProjectsService.ObjectVisibility.READ;
                    } else if (auth.canDiscover()) {
                        return ProjectsService.ObjectVisibility.DISCOVER;
                    } else {
                        return ProjectsService.ObjectVisibility.NONE;
                    }
                }).orElse(ProjectsService.ObjectVisibility.NONE);
            }
        }

        /**
         * Only the first entry with an equal ref is ever considered, so later duplicates have no
         * effect on any lookup.
         */
        public Optional<ReaderAuthorization> getCurrentAuthorization(SmartObjectRef ref) {
            return authorizations.stream()
                    .filter(auth -> auth.objectRef.equals(ref))
                    .findFirst();
        }

        /**
         * Returns the entry's live modes set when present, so changes to it alter the entry.
         * Otherwise it returns a new empty set that is not stored; orElse builds that set even
         * when an entry exists.
         */
        public Set<ReaderAuthorization.Mode> getCurrentAuthorizationModes(SmartObjectRef ref) {
            return getCurrentAuthorization(ref).map(auth -> auth.modes).orElse(new HashSet<ReaderAuthorization.Mode>());
        }

        /**
         * allAuthorized only covers READ and DISCOVER. For example, with allAuthorized true and no
         * entry, a RUN or WRITE check returns false.
         */
        public boolean hasObjectAuthorization(SmartObjectRef ref, ReaderAuthorization.Mode mode) {
            boolean isReadOrDiscover = mode == ReaderAuthorization.Mode.READ || mode == ReaderAuthorization.Mode.DISCOVER;
            if (allAuthorized && isReadOrDiscover) {
                return true;
            } else {
                return getCurrentAuthorization(ref).map(auth -> auth.can(mode)).orElse(false);
            }
        }
    }

    public ProjectDashboardAuthorizations dashboardAuthorizations = new ProjectDashboardAuthorizations();
    
    /* *******
     * Exposed objects
     ********/
    
    public static class ProjectExposedObjects {
        /**
         * Entries are identified by type plus localName; the methods below look up the first match
         * only.
         */
        public List<ExposedObject> objects = new ArrayList<>();

        /**
         * Stops at the first matching entry because of the break, and collects its rules' target
         * projects into a set, so duplicate targets appear once. An unmatched object gives an
         * empty set. A null localName argument throws at equals.
         */
        public Set<String> getProjectsExposedTo(ITaggingService.TaggableType type, String localName) {
            Set<String> ret = new HashSet<>();
            for (ExposedObject object : objects) {
                if (object.type == type && localName.equals(object.localName)) {
                    for (ExposedObject.Rule rule : object.rules) {
                        ret.add(rule.targetProject);
                    }
                    break;
                }
            }

            return ret;
        }

        /**
         * Returns whether the stored state changed. If an entry exists, it updates the flag and
         * removes the entry once it reports itself useless; otherwise it returns true only when
         * the value flipped. If no entry exists, enabling creates one with quick sharing on, and
         * disabling is a no-op that returns false.
         */
        public boolean setQuickSharing(ITaggingService.TaggableType type, String id, boolean enabled) {
            Optional<ExposedObject> existing = objects.stream()
                    .filter(eo -> eo.type == type && eo.localName.equals(id))
                    .findFirst();

            if (existing.isPresent()) {
                ExposedObject eo = existing.get();
                boolean previousValue = eo.quickSharingEnabled;
                eo.quickSharingEnabled = enabled;

                if (eo.isUseless()) {
                    objects.remove(eo);
                    return true; // We removed an entry, it's a change!
                } else {
                    return enabled != previousValue; // Only a change if the value is different
                }
            } else if (enabled) {
                objects.add(new ExposedObject(type, id, true));
                return true;
            } else {
                return false;
            }
        }

        public boolean addTargetProjects(ITaggingService.TaggableType type, String id, Collection<String> targetProjectKeys) {
            // An empty key collection returns before lookup, so no empty entry is created for the
            // object.
            if (targetProjectKeys.isEmpty()) {
                return false;
            }
            // A missing entry is created with quick sharing off and appended before the delegate
            // adds the targets; the return value is whatever ExposedObject.addTargetProjects
            // reports.
            ExposedObject found = objects.stream()
                .filter(eo -> eo.type == type && eo.localName.equals(id))
                .findFirst().orElseGet(() -> {
                    ExposedObject newAuth = new ExposedObject(type, id, false);
                    objects.add(newAuth);
                    return newAuth;
                });
            return found.addTargetProjects(targetProjectKeys);
        }

        /**
         * Walks every entry, without stopping early, and removes the target from each.
         */
        public boolean removeAllExpositionToTarget(String targetProjectKey) {
            boolean anyChanged = false;

            // Removal goes through the iterator so that entries can be dropped during traversal
            // without a ConcurrentModificationException.
            Iterator<ExposedObject> iter = objects.iterator();
            while (iter.hasNext()) {
                ExposedObject exposedObject = iter.next();
                boolean changed = exposedObject.removeProject(targetProjectKey);
                // An entry is dropped only when this call changed it and it is now useless;
                // entries that were already useless stay.
                if (changed && exposedObject.isUseless()) {
                    iter.remove();
                }
                // |= keeps true once any entry has changed.
                anyChanged |= changed;
            }

            return anyChanged;
        }

        /**
         * Inverts the list into target project -> refs of the objects shared with it. For example,
         * object A with rules P1 and P2 and object B with rule P1 give {P1: {A, B}, P2: {A}}.
         */
        public Map<String, Set<SmartObjectRef>> getByTargetProject() {
            Map<String, Set<SmartObjectRef>> exposedObjectsByTargetProject = new HashMap<>();
            for (ExposedObject exposedObject : objects) {
                // Null entries, null types, blank local names and null rule lists are skipped
                // instead of failing, so partly filled stored data still maps.
                if (exposedObject != null && exposedObject.type != null && !StringUtils.isBlank(exposedObject.localName) && exposedObject.rules != null) {
                    SmartObjectRef objectRef = SmartObjectRef.localRef(exposedObject.type, exposedObject.localName);

                    for (ExposedObject.Rule rule : exposedObject.rules) {
                        // Null rules and blank target keys are skipped the same way.
                        if (rule != null && !StringUtils.isBlank(rule.targetProject)) {
                            exposedObjectsByTargetProject.computeIfAbsent(rule.targetProject, ignored -> new HashSet<>()).add(objectRef);
                        }
                    }
                }
            }
            return exposedObjectsByTargetProject;
        }

        @Override
        public int hashCode() {
            // Summing the element hashes makes the result independent of list order, which matches
            // equals below ignoring order.
            int ret = 0;
            for (ExposedObject eo : objects) {
                ret += eo.hashCode();
            }
            return ret;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ProjectExposedObjects)) {
                return false;
            } else {
                ProjectExposedObjects peo = (ProjectExposedObjects) obj;
                if (objects.size() != peo.objects.size()) {
                    return false;
                }
                for (ExposedObject eo : objects) {
                    if (!peo.objects.contains(eo)) {
                        return false;
                    }
                }
                return true;
            }
        }
    }

    public ProjectExposedObjects exposedObjects = new ProjectExposedObjects();

    @JSON.FileTransient
    public String projectKey;

    /**
     * One grant row: a principal given by group, user or pending invite email, plus fifteen
     * boolean rights. A new flag has to be added to the copy constructor, setAdminPermissions,
     * addPermissionsFrom, equals and hashCode, and to hasAnyAccess or toReadOnly where it applies.
     */
    public static class PermissionItem {
        public String group;
        public String user;
        public String pendingUserEmail;
        public AbstractInviteEmailSendService.@Nullable InvitationEmailStatus invitationEmailStatus;

        public boolean admin, editPermissions, readProjectContent, writeProjectContent, exportDatasetsData,
                readDashboards, writeDashboards, moderateDashboards, publishToDataCollections,
                shareToWorkspaces, runScenarios, manageDashboardAuthorizations,
                manageExposedElements, manageAdditionalDashboardUsers, executeApp;
        
        public PermissionItem() {
        }

        /**
         * Copies field by field: flags by value, and strings and the invitation status by
         * reference.
         */
        public PermissionItem(PermissionItem permissionItem) {
            this.group = permissionItem.group;
            this.user = permissionItem.user;
            this.pendingUserEmail = permissionItem.pendingUserEmail;
            this.invitationEmailStatus = permissionItem.invitationEmailStatus;
            this.admin = permissionItem.admin;
            this.editPermissions = permissionItem.editPermissions;
            this.readProjectContent = permissionItem.readProjectContent;
            this.writeProjectContent = permissionItem.writeProjectContent;
            this.exportDatasetsData = permissionItem.exportDatasetsData;
            this.readDashboards = permissionItem.readDashboards;
            this.writeDashboards = permissionItem.writeDashboards;
            this.moderateDashboards = permissionItem.moderateDashboards;
            this.publishToDataCollections = permissionItem.publishToDataCollections;
            this.shareToWorkspaces = permissionItem.shareToWorkspaces;
            this.runScenarios = permissionItem.runScenarios;
            this.manageDashboardAuthorizations = permissionItem.manageDashboardAuthorizations;
            this.manageExposedElements = permissionItem.manageExposedElements;
            this.manageAdditionalDashboardUsers = permissionItem.manageAdditionalDashboardUsers;
            this.executeApp = permissionItem.executeApp;
        }

        /**
         * Delegates to the copy constructor; no nested objects are duplicated beyond that
         * field-by-field copy.
         */
        public PermissionItem deepCopy() {
            return new PermissionItem(this);
        }
        
        /**
         * executeApp is deliberately not counted here; isEmpty adds it back.
         */
        public boolean hasAnyAccess() {
            return admin || editPermissions || readProjectContent || writeProjectContent || exportDatasetsData
                    || publishToDataCollections || shareToWorkspaces || readDashboards || writeDashboards || moderateDashboards
                    || runScenarios || manageDashboardAuthorizations || manageExposedElements || manageAdditionalDashboardUsers;
        }
        
        /**
         * Turns on all fifteen flags, including executeApp, and leaves group, user and invitation
         * fields untouched.
         */
        public void setAdminPermissions() {
            this.admin = true;
            this.editPermissions = true;
            this.readProjectContent = true;
            this.writeProjectContent = true;
            this.exportDatasetsData = true;
            this.readDashboards = true;
            this.writeDashboards = true;
            this.moderateDashboards = true;
            this.publishToDataCollections = true;
            this.shareToWorkspaces = true;
            this.runScenarios = true;
            this.manageDashboardAuthorizations = true;
            this.manageExposedElements = true;
            this.manageAdditionalDashboardUsers = true;
            this.executeApp = true;
        }

        /**
         * True only when no flag at all is set.
         */
        public boolean isEmpty() {
            return !executeApp && !hasAnyAccess();
        }
        
        /**
         * Unions the rights by OR, so a merge never removes a right. The principal fields are kept
         * from this item, and the invitation status is taken from the other item only when this
         * one has none. For example, {read, status null} merged with {write, status S} gives
         * {read, write, status S}.
         */
        public void addPermissionsFrom(PermissionItem other) {
            admin |= other.admin;
            editPermissions |= other.editPermissions;
            readProjectContent |= other.readProjectContent;
            writeProjectContent |= other.writeProjectContent;
            exportDatasetsData |= other.exportDatasetsData;
            publishToDataCollections |= other.publishToDataCollections;
            shareToWorkspaces |= other.shareToWorkspaces;
            readDashboards |= other.readDashboards;
            writeDashboards |= other.writeDashboards;
            moderateDashboards |= other.moderateDashboards;
            runScenarios |= other.runScenarios;
            manageDashboardAuthorizations |= other.manageDashboardAuthorizations;
            manageExposedElements |= other.manageExposedElements;
            manageAdditionalDashboardUsers |= other.manageAdditionalDashboardUsers;
            executeApp |= other.executeApp;
            invitationEmailStatus = invitationEmailStatus == null ? other.invitationEmailStatus : invitationEmailStatus;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof PermissionItem)) return false;
            PermissionItem that = (PermissionItem) o;
            return admin == that.admin && editPermissions == that.editPermissions && readProjectContent == that.readProjectContent
                    && writeProjectContent == that.writeProjectContent && exportDatasetsData == that.exportDatasetsData
                    && publishToDataCollections == that.publishToDataCollections && shareToWorkspaces == that.shareToWorkspaces
                    && readDashboards == that.readDashboards && writeDashboards == that.writeDashboards && moderateDashboards == that.moderateDashboards
                    && runScenarios == that.runScenarios && manageDashboardAuthorizations == that.manageDashboardAuthorizations
                    && manageExposedElements == that.manageExposedElements && manageAdditionalDashboardUsers == that.manageAdditionalDashboardUsers
                    && executeApp == that.executeApp && Objects.equals(group, that.group) && Objects.equals(user, that.user)
                    && Objects.equals(pendingUserEmail, that.pendingUserEmail) && Objects.equals(invitationEmailStatus, that.invitationEmailStatus);
        }

        @Override
        public int hashCode() {
            return Objects.hash(group, user, pendingUserEmail, invitationEmailStatus, admin, editPermissions, readProjectContent, writeProjectContent,
                    exportDatasetsData, publishToDataCollections, shareToWorkspaces, readDashboards, writeDashboards, moderateDashboards,
                    runScenarios, manageDashboardAuthorizations, manageExposedElements, manageAdditionalDashboardUsers, executeApp);
        }

        /**
         * Builds a read-only item in which each kept right also follows from stronger ones. For
         * example, only writeProjectContent gives readProjectContent, readDashboards, runScenarios
         * and executeApp. Management, export and write flags and the invitation status are not
         * carried over.
         */
        public PermissionItem toReadOnly() {
            PermissionItem ret = new PermissionItem();
            ret.group = this.group;
            ret.user = this.user;
            ret.pendingUserEmail = this.pendingUserEmail;
            ret.readProjectContent = this.readProjectContent || this.writeProjectContent || this.admin;
            ret.readDashboards = this.readDashboards || this.writeDashboards || this.moderateDashboards || this.writeProjectContent || this.shareToWorkspaces || this.editPermissions || this.admin;
            ret.runScenarios = this.runScenarios || this.writeProjectContent || this.admin;
            // This reads the original readProjectContent, not ret's, although both give the same
            // result because ret's value is derived from the same fields.
            ret.executeApp = this.executeApp || this.readProjectContent || this.writeProjectContent || this.admin;

            // Null rather than an empty item is returned, for example for an item holding only
            // manageExposedElements, so callers must check for null.
            if (!ret.readProjectContent && !ret.readDashboards && !ret.runScenarios && !ret.executeApp) {
                return null;
            }
            return ret;
        }
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.PROJECT;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getId() {
        return projectKey;
    }

    @Override
    public String getDisplayName() {
        // The display name is the name field, which may be null if it was never set.
        return name;
    }

    @Override
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    @Override
    public void setId(String id) {
        this.projectKey = id;
    }

    public enum ProjectType {
        REGULAR,
        BUNDLE_CONTAINER,
        BUSINESS_APP,
        AGENT_HUB_QUICK_AGENT_SUPPORT
    }
    /**
     * New projects are REGULAR for both the project type and the app type below.
     */
    public ProjectType projectType = ProjectType.REGULAR;

    public enum ProjectAppType {
        REGULAR,
        APP_INSTANCE,
        APP_TEMPLATE
    }
    public ProjectAppType projectAppType = ProjectAppType.REGULAR;
    public boolean hasSetupSection;
    public @Nullable String generatingAppId;
    public String generatingAppVersion;
    public @Nullable String appInstanceCreatorFullId;
    public @Nullable Boolean isTemporaryAppInstance;
    public @Nullable String businessAppId;
    public @Nullable String businessAppVersion;
    public @Nullable String businessAppWebAppId;
    
    public BundleContainerSettings bundleContainerSettings;
    public BundleExporterSettings bundleExporterSettings;
    
    public String owner;

    public enum PermissionsVersion {
        LEGACY,
        V2
    }
    /**
     * Starts as LEGACY.
     */
    public PermissionsVersion permissionsVersion = PermissionsVersion.LEGACY;
    public List<PermissionItem> permissions = new ArrayList<>();

    public static class AdditionalDashboardUser {
        public String login;
    }
    public static class AdditionalDashboardUsers {
        public List<AdditionalDashboardUser> users = new ArrayList<>();
    }
    public AdditionalDashboardUsers additionalDashboardUsers = new AdditionalDashboardUsers();

    public static enum ProjectCreationOriginType {
        ENTERPRISE_ASSET_LIBRARY_PROJECT
    }

    /**
     * Immutable record of the source a project was created from. The constructor rejects a null
     * type, collectionId or projectId with NullPointerException; only the version may be null.
     */
    public static final class ProjectCreationOrigin {
        public final ProjectCreationOriginType type;
        public final String collectionId;
        public final String projectId;
        public final @Nullable String projectVersion;

        public ProjectCreationOrigin(ProjectCreationOriginType type, String collectionId, String projectId, @Nullable String projectVersion) {
            this.type = Objects.requireNonNull(type);
            this.collectionId = Objects.requireNonNull(collectionId);
            this.projectId = Objects.requireNonNull(projectId);
            this.projectVersion = projectVersion;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ProjectCreationOrigin
                && (this.type == ((ProjectCreationOrigin) o).type
                    && Objects.equals(this.collectionId, ((ProjectCreationOrigin) o).collectionId)
                    && Objects.equals(this.projectId, ((ProjectCreationOrigin) o).projectId)
                    && Objects.equals(this.projectVersion, ((ProjectCreationOrigin) o).projectVersion));
        }

        @Override
        public int hashCode() {
            return Objects.hash(this.type, this.collectionId, this.projectId, this.projectVersion);
        }
    }
    /**
     * Declared final with a null initializer, so no code in this class can give it another value.
     */
    public final @Nullable ProjectCreationOrigin creationOrigin = null;
    
    public boolean tutorialProject;
    public String tutorialId;

    public ProjectSettings settings = new ProjectSettings();

    public String name;
    public String projectStatus;
    public String imgColor;
    /**
     * imgPattern and showInitials are boxed, so they start null rather than 0 or false.
     */
    public Integer imgPattern;
    public Boolean showInitials;
    public ObjectCustomMetadata customMeta;
    public ProbesSet metrics = new ProbesSet();
    public ChecksSet metricsChecks = new ChecksSet();

    /**
     * With withSystem true, a new map is filled with the application parameters first and the
     * project properties second, so on a key clash the project wins. For example, system {a=1,
     * b=2} and project {b=3} give {a=1, b=3}. Neither source map is modified.
     */
    public Params getDkuPropertiesAsParams(boolean withSystem) {
        if (withSystem) {
            Map<String, String> systemParams = DKUApp.getParams().getAll();
            Map<String, String> projectParams = AbstractSQLConnection.CustomDatabaseProperty.toMap(settings.dkuProperties);
            Map<String, String> resultingParams = new HashMap<>();
            // Project properties override system ones
            resultingParams.putAll(systemParams);
            resultingParams.putAll(projectParams);
            return new Params(resultingParams);
        } else {
            // Without system parameters, only the project's own properties are converted.
            return AbstractSQLConnection.CustomDatabaseProperty.toParams(settings.dkuProperties);
        }
    }

}
