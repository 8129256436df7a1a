/*
 * Rewrites the stored state of every dataset-modified trigger so that each recorded hash moves
 * between two hash orderings: the legacy one and the fixed one. `execute` parses the action and
 * calls `initializeDependencies`, which registers beans and fills the service fields. It then
 * calls `collectDatasetModifiedTriggers`, which scans each project's scenario JSON files inside a
 * read transaction. Each trigger found goes through `processTriggerMigration` and
 * `migrateTriggerState`. These compute both hash variants over managed, non-editable dataset
 * watches and persist new state only when some stored hash matches the "before" variant. A failure
 * on one trigger is logged and counted, and the command throws only when every trigger failed.
 */
package com.daltetra.dip.cli;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.ProjectVersionTagsDAO;
import com.daltetra.dip.dao.impl.FilesBasedDatasetsDAO;
import com.daltetra.dip.dao.impl.FilesBasedModelEvaluationStoresDAO;
import com.daltetra.dip.dao.impl.FilesBasedSavedModelsDAO;
import com.daltetra.dip.dao.impl.FilesBasedUsersDAO;
import com.daltetra.dip.dao.impl.FlowStateInternalDB;
import com.daltetra.dip.dao.impl.NoopProjectVersionTagsDAO;
import com.daltetra.dip.dataflow.HashFormat;
import com.daltetra.dip.dataflow.graph.FlowComputable.FCType;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.db.DSSDBConnectionsManagementService;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.managedfolder.FilesBasedManagedFolderDAO;
import com.daltetra.dip.scheduler.FilesBasedScenariosDAO;
import com.daltetra.dip.scheduler.ScenariosDAO;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.scheduler.steps.FlowComputableSpecification;
import com.daltetra.dip.scheduler.triggers.DatasetModifiedTriggerRunner;
import com.daltetra.dip.scheduler.triggers.DatasetModifiedTriggerRunner.DatasetModifiedTriggerParams;
import com.daltetra.dip.scheduler.triggers.DatasetModifiedTriggerRunner.DatedComputableHash;
import com.daltetra.dip.scheduler.triggers.Trigger;
import com.daltetra.dip.scheduler.triggers.TriggerFire;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.model.CredentialsService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.ProjectsDAO;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.ScenarioRunsService;
import com.daltetra.dip.server.services.ScenariosBaseService;
import com.daltetra.dip.server.services.ScenariosTriggerService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.FileFilter;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.DatasetLocUtils.DatasetLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.EnumUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringUtils;

public class FixDatasetModifiedTriggerHashOrdering extends CLICommand {
    /**
     * Used in the usage string, in argument parsing and in the logger name.
     */
    static final String COMMAND_NAME = "fix-dataset-modified-trigger-hash-ordering";

    /**
     * These service fields stay null until `initializeDependencies` runs, so `execute` must call
     * it before any collection or migration step.
     */
    private ScenariosTriggerService triggerService;
    private FlowStateInternalDB flowStateInternalDB;
    private TransactionService transactionService;
    private ProjectsDAO projectsDAO;
    private DatasetAccessService datasetAccessService;

    /**
     * Spring and core-service setup happens at construction time, before `execute` parses
     * anything.
     */
    public FixDatasetModifiedTriggerHashOrdering() {
        ApplicationConfigurator.setProcessType(MainLoggingConfigurator.ProcessType.DKU);
        CLISetup.doSpringUtilsAndCoreServicesSetupForTestsAndCLI();
    }

    /**
     * APPLY replaces stored legacy-ordering hashes with fixed-ordering ones; REVERT does the
     * opposite.
     */
    private enum Action {
        APPLY,
        REVERT
    }

    @Override
    public String usageString() {
        return String.format("dku %s <action>", COMMAND_NAME);
    }

    @Override
    public String description() {
        return "For all dataset modified triggers, fix propagated hash ordering. Use action 'apply' or 'revert'.";
    }

    @Override
    public Options opts() {
        Options opts = new Options();
        DKU.addGlobalOptions(opts);
        return opts;
    }

    /**
     * The positional arguments include the command name at index 0, so exactly two are required.
     * For example, `["fix-dataset-modified-trigger-hash-ordering", "Revert"]` matches
     * case-insensitively and is upper-cased to REVERT. Any other count, or an unknown word, yields
     * empty.
     */
    private Optional<Action> parseAction(CommandLine cmd) {
        String[] positional = cmd.getArgs();
        if (positional.length != 2) {
            return Optional.empty();
        }
        String rawAction = positional[1];
        if (!EnumUtils.isValidEnumIgnoreCase(Action.class, rawAction)) {
            return Optional.empty();
        }
        return Optional.of(Action.valueOf(rawAction.toUpperCase()));
    }

    @Override
    public int execute(String[] args) throws IOException, ParseException {
        CommandLine cmd = parseAndMiniSetup(args, COMMAND_NAME, true);
        Optional<Action> action = parseAction(cmd);
        if (action.isEmpty()) {
            return usage(1, "Expected exactly one action: apply|revert");
        }

        // Must come before `collectDatasetModifiedTriggers`, which reads `transactionService` and
        // `projectsDAO`.
        initializeDependencies();

        logger.infoV("Initiating fix of dataset modified trigger hash ordering; action: %s", action.get());
        List<Pair<Scenario, Trigger>> targetTriggers = collectDatasetModifiedTriggers();
        // Each migration runs in its own try block, so one bad trigger does not stop the others.
        int nbFailures = 0;
        for (Pair<Scenario, Trigger> pair : targetTriggers) {
            try {
                processTriggerMigration(pair.first, pair.second, action.get());
            } catch (Exception e) {
                logger.error("Error processing triggers for dataset modified trigger hash ordering", e);
                nbFailures++;
            }
        }
        // With 3 triggers and 3 failures the command throws; with 2 failures it logs and returns
        // 0. An empty list also returns 0, because the size check guards against 0 == 0.
        if (!targetTriggers.isEmpty() && nbFailures == targetTriggers.size()) {
            throw new IllegalStateException("All dataset modified trigger hash ordering migrations failed");
        }
        logger.infoV("Fix complete; total triggers: %d; failed triggers: %d", targetTriggers.size(), nbFailures);
        return 0;
    }

    /**
     * Registers a bean only when none exists for that type, so a bean already created by the core
     * setup is kept rather than replaced.
     */
    public void registerAndAutowireIfNotPresent(Class<?> iface) {
        if (!SpringUtils.getInstance().hasBeanNames(iface)) {
            SpringUtils.getInstance().registerAndAutowire(iface);
        }
    }

    /**
     * Same as above, but registers the given instance as the bean.
     */
    private void registerAndAutowireIfNotPresent(Class<?> iface, Object singleton) {
        if (!SpringUtils.getInstance().hasBeanNames(iface)) {
            SpringUtils.getInstance().registerAndAutowire(iface, singleton);
        }
    }

    /**
     * Every bean is registered before the fields are fetched with `getBean`, which relies on them
     * being present. The `IfNotPresent` checks keep this safe when the core setup has already
     * provided some of them.
     */
    private void initializeDependencies() {
        registerAndAutowireIfNotPresent(ProjectVersionTagsDAO.class, new NoopProjectVersionTagsDAO());
        registerAndAutowireIfNotPresent(ScenariosDAO.class, new FilesBasedScenariosDAO());
        registerAndAutowireIfNotPresent(ProjectsDAO.class);
        SpringUtils.getInstance().registerSingletonBeanIfNotPresent(ProjectsService.class, new ProjectsService());
        registerAndAutowireIfNotPresent(FilesBasedUsersDAO.class);
        registerAndAutowireIfNotPresent(CredentialsService.class);
        registerAndAutowireIfNotPresent(DSSDBConnectionsManagementService.class);
        registerAndAutowireIfNotPresent(ScenarioRunContext.class);
        registerAndAutowireIfNotPresent(ScenarioRunsService.class);
        SpringUtils.getInstance().registerSingletonBeanIfNotPresent(ScenariosBaseService.class, new ScenariosBaseService());
        registerAndAutowireIfNotPresent(ReadWriteJobsInternalDB.class);
        SpringUtils.getInstance().registerSingletonBeanIfNotPresent(FutureService.class, new FutureService());
        registerAndAutowireIfNotPresent(ScenariosTriggerService.class);
        registerAndAutowireIfNotPresent(FlowStateInternalDB.class);
        registerAndAutowireIfNotPresent(DatasetsDAO.class, new FilesBasedDatasetsDAO());
        registerAndAutowireIfNotPresent(DatasetAccessService.class);
        SpringUtils.getInstance().registerSingletonBeanIfNotPresent(FilesBasedManagedFolderDAO.class, new FilesBasedManagedFolderDAO());
        SpringUtils.getInstance().registerSingletonBeanIfNotPresent(FilesBasedSavedModelsDAO.class, new FilesBasedSavedModelsDAO());
        SpringUtils.getInstance().registerSingletonBeanIfNotPresent(FilesBasedModelEvaluationStoresDAO.class, new FilesBasedModelEvaluationStoresDAO());


        projectsDAO = SpringUtils.getBean(ProjectsDAO.class);
        transactionService = SpringUtils.getBean(TransactionService.class);
        triggerService = SpringUtils.getBean(ScenariosTriggerService.class);
        flowStateInternalDB = SpringUtils.getBean(FlowStateInternalDB.class);
        datasetAccessService = SpringUtils.getBean(DatasetAccessService.class);
    }

    private List<Pair<Scenario, Trigger>> collectDatasetModifiedTriggers() throws IOException {
        List<Pair<Scenario, Trigger>> triggers = new LinkedList<>();
        try (Transaction t = transactionService.beginRead()) {
            for (String projectKey : projectsDAO.listProjectKeys()) {
                try {
                    RelFile scenariosFolder = new RelFile("projects", projectKey, "scenarios");
                    if (!t.exists(scenariosFolder)) {
                        continue;
                    }

                    for (RelFile f : t.listFiles(scenariosFolder, FileFilter.json())) {
                        String scenarioID = StringUtils.removeEnd(f.getLeafName(), ".json");
                        try {
                            // Only the ID and project key are set on this `Scenario`; it is not
                            // filled from the JSON. The same instance is shared by all triggers of
                            // the file.
                            Scenario scenario = new Scenario();
                            scenario.setId(scenarioID);
                            scenario.setProjectKey(projectKey);

                            JsonObject sc = JSON.parse(t.readContentUnsafe(f).getAsString(), JsonObject.class);

                            // If the scenario JSON has no `triggers` member, Gson returns null
                            // here and the loop fails. The scenario-level catch then logs that
                            // file and moves on.
                            for (JsonElement jsonTrigger : sc.getAsJsonArray("triggers")) {
                                try {
                                    // A trigger is kept only when its `type` string equals the
                                    // runner's type; others are skipped silently.
                                    if (DatasetModifiedTriggerRunner.META.getType().equals(jsonTrigger.getAsJsonObject().get("type").getAsString())) {
                                        Trigger trigger = JSON.parse(jsonTrigger, Trigger.class);
                                        triggers.add(new Pair<>(scenario, trigger));
                                    }
                                } catch (Exception e) {
                                    logger.warnV(e, "Error while parsing trigger; project key: %s; scenario ID: %s; trigger JSON: %s", projectKey, scenarioID, jsonTrigger);
                                }
                            }
                        } catch (Exception e) {
                            logger.warnV(e, "Error while retrieving scenario; project key: %s; scenario ID: %s", projectKey, scenarioID);
                        }
                    }
                } catch (Exception e) {
                    logger.warnV(e, "Error while retrieving scenarios from project; project key: %s", projectKey);
                }
            }
        }


        return triggers;
    }

    /**
     * Triggers with no DATASET watch return without reading or writing any state.
     */
    private void processTriggerMigration(Scenario scenario, Trigger trigger, Action action) throws Exception {
        DatasetModifiedTriggerParams params = trigger.getParamsAs(DatasetModifiedTriggerParams.class);

        if (!hasDatasetWatches(params)) {
            return;
        }

        logger.infoV("Migrating trigger %s in scenario %s", trigger.getId(), scenario.getId());
        migrateTriggerState(scenario, trigger, params, action);
    }

    private boolean hasDatasetWatches(DatasetModifiedTriggerParams params) {
        return params.watches.stream().anyMatch(w -> FCType.DATASET.equals(w.type));
    }

    /**
     * Hashes are computed from the filtered watches only, and the stored map is then rewritten
     * entry by entry. Stored IDs missing from a comparison map get a null variant and are copied
     * unchanged. Every migrated entry keeps its original date. The whole map is persisted only if
     * at least one entry changed.
     */
    private void migrateTriggerState(Scenario scenario, Trigger trigger, DatasetModifiedTriggerParams params, Action action) throws Exception {
        DatasetModifiedTriggerParams filteredParams = filterParamsForManagedDatasetOnly(params, scenario.getProjectKey());

        Map<String, String> rawState = getRawState(scenario, trigger);
        // No stored state means there is nothing to migrate, so no hashes are computed.
        if (rawState.isEmpty()) {
            return;
        }

        Map<String, DatedComputableHash> currentState = DatasetModifiedTriggerRunner.decodeHashes(rawState);
        HashComparison comparison = computeHashVariants(scenario, trigger, filteredParams);

        Map<String, DatedComputableHash> migratedHashes = new HashMap<>();
        boolean changed = false;

        for (var entry : currentState.entrySet()) {
            String computableId = entry.getKey();
            DatasetModifiedTriggerRunner.DatedComputableHash existingHashInfo = entry.getValue();

            // For APPLY the stored hash is expected to equal the legacy variant and becomes the
            // fixed one; REVERT swaps the two.
            String hashBeforeMigration = switch (action) {
                case APPLY -> comparison.legacyOrdering.get(computableId);
                case REVERT -> comparison.fixedOrdering.get(computableId);
            };
            String hashAfterMigration = switch (action) {
                case APPLY -> comparison.fixedOrdering.get(computableId);
                case REVERT -> comparison.legacyOrdering.get(computableId);
            };

            if (shouldMigrateHash(existingHashInfo.hash, hashBeforeMigration, hashAfterMigration)) {
                migratedHashes.put(computableId, new DatedComputableHash(hashAfterMigration, existingHashInfo.date));
                changed = true;
            } else {
                migratedHashes.put(computableId, existingHashInfo);
            }
        }

        if (changed) {
            persistMigratedState(scenario, trigger, migratedHashes);
        }
    }

    /**
     * Non-dataset watches are dropped. A watch with a project key is resolved as `PROJ.item`; one
     * without is resolved by `itemId` against the scenario's project. Dataset lookups run while a
     * read transaction is open. The returned params contain only the filtered watches.
     */
    private DatasetModifiedTriggerParams filterParamsForManagedDatasetOnly(DatasetModifiedTriggerParams original, String projectKey) {
        DatasetModifiedTriggerParams filtered = new DatasetModifiedTriggerParams();
        List<FlowComputableSpecification> filteredWatches = new LinkedList<>();

        try (Transaction t = transactionService.beginRead()) {
            for (FlowComputableSpecification watch : original.watches) {
                if (!FCType.DATASET.equals(watch.type)) {
                    continue;
                }

                DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, (watch.projectKey != null ? watch.projectKey + "." : "") + watch.itemId);

                if (isManagedNonEditableDataset(loc)) {
                    filteredWatches.add(watch);
                }
            }
        }

        filtered.watches = filteredWatches;
        return filtered;
    }

    /**
     * An `IOException` while loading is logged and treated as "not managed", so that dataset is
     * left out of the hash computation. Other exceptions reach the per-trigger catch in `execute`.
     */
    private boolean isManagedNonEditableDataset(DatasetLoc loc) {
        try {
            Dataset dataset = datasetAccessService.getMandatory(loc);
            return dataset.isManaged() && !DatasetInspector.isEditable(dataset);
        } catch (IOException e) {
            logger.errorV(e, "Failed to load dataset %s", loc.getFullName());
            return false;
        }
    }

    /**
     * Example: with stored "A", before "A" and after "B", the entry migrates to "B". If stored is
     * already "B", nothing changes, so repeating the same action leaves such entries alone. Equal
     * variants, or a null variant, also mean no change.
     */
    private boolean shouldMigrateHash(String storedHash, String hashBeforeMigration, String hashAfterMigration) {
        return hashBeforeMigration != null
            && hashAfterMigration != null
            && StringUtils.equals(hashBeforeMigration, storedHash)
            && !StringUtils.equals(hashBeforeMigration, hashAfterMigration);
    }

    /**
     * Both maps come from the same runner and connection with format DSS14_6. They differ only in
     * the boolean argument: false fills `legacyOrdering` and true fills `fixedOrdering`. Each map
     * is keyed by computable ID, like the stored state.
     */
    private HashComparison computeHashVariants(Scenario scenario, Trigger trigger, DatasetModifiedTriggerParams params) throws Exception {
        DatasetModifiedTriggerRunner runner = createRunner(scenario, trigger, params);
        AuthCtx auth = DSSAuthCtx.newNone();

        try (DSSDBConnection conn = flowStateInternalDB.acquireConnection()) {
            Map<String, String> legacy = runner.computeCurrentComputablesHash(auth, conn, false, HashFormat.DSS14_6);
            Map<String, String> fixed = runner.computeCurrentComputablesHash(auth, conn, true, HashFormat.DSS14_6);
            return new HashComparison(legacy, fixed);
        }
    }

    /**
     * The hashes are encoded by the runner and serialized to JSON, then stored through
     * `recordState` together with the project, scenario and trigger identity.
     */
    private void persistMigratedState(Scenario scenario, Trigger trigger, Map<String, DatedComputableHash> hashes) throws SQLException {
        TriggerFire fire = new TriggerFire()
            .withProjectKey(scenario.getProjectKey())
            .withScenarioId(scenario.getId())
            .withTriggerState(JSON.json(DatasetModifiedTriggerRunner.encodeHashes(hashes)))
            .withTrigger(trigger);

        triggerService.recordState(fire);
        logger.infoV("State migrated for trigger: %s", trigger.getId());
    }

    /**
     * A null or blank state gives an empty map, which makes `migrateTriggerState` stop early.
     * Otherwise the state is parsed as a string-to-string JSON object.
     */
    private Map<String, String> getRawState(Scenario scenario, Trigger trigger) throws SQLException {
        String state = triggerService.getTriggerState(scenario, trigger);
        if (!StringUtils.isBlank(state)) {
            return JSON.parse(state, new TypeToken<Map<String, String>>() {
            });
        }
        return Collections.emptyMap();
    }

    private DatasetModifiedTriggerRunner createRunner(Scenario scenario, Trigger trigger, DatasetModifiedTriggerParams params) {
        DatasetModifiedTriggerRunner runner = new DatasetModifiedTriggerRunner(scenario, trigger, params);
        // Autowiring fills the runner's injected dependencies before
        // `computeCurrentComputablesHash` is called on it.
        SpringUtils.getInstance().autowire(runner);
        return runner;
    }

    /**
     * Both maps are keyed by computable ID; each value is the hash that ordering produces.
     */
    private record HashComparison(Map<String, String> legacyOrdering, Map<String, String> fixedOrdering) {
    }

    /**
     * The logger name expands to `dku.cli.migration.fix-dataset-modified-trigger-hash-ordering`.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.cli.migration." + COMMAND_NAME);
}
