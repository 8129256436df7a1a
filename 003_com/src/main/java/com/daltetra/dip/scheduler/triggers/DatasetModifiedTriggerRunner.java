/*
 * Decides on each trigger loop whether a scenario should start because watched datasets, managed
 * folders, saved models or model evaluation stores changed. run() reads the stored state, a map
 * from computable id to hash with optional timestamp keys. It recomputes current hashes through
 * the collectHashFor* helpers and stamps each changed hash with a detection date in
 * updateHashesWithDetectionDates. Ids carrying a date count as modified; depending on
 * triggerWhenAllFire and monitorWindowSeconds the trigger fires on any dated id or only when every
 * current key is dated inside the window. A fire saves raw hashes without dates, so dates restart
 * after each fire, while non-firing runs save the dated state only when it differs. Stored hashes
 * not starting with "s~" are also compared against DSS14_6 and DSS14_7 variants, so a hash that
 * only changed format is not counted as modified.
 */
package com.daltetra.dip.scheduler.triggers;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Partitionable;
import com.daltetra.dip.dao.HashesModel.PropagatedHashInfo;
import com.daltetra.dip.dao.ModelEvaluationStoresDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.dao.impl.FlowStateInternalDB;
import com.daltetra.dip.dataflow.ComputableHashComputer;
import com.daltetra.dip.dataflow.HashFormat;
import com.daltetra.dip.dataflow.graph.FlowComputable.FCType;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetReadiness;
import com.daltetra.dip.db.DSSDBConnection;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.managedfolder.ManagedFolder;
import com.daltetra.dip.managedfolder.ManagedFolderDAO;
import com.daltetra.dip.managedfolder.ManagedFolderHandler;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.partitioning.PartitionFactory;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.scheduler.steps.FlowComputableSpecification;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.ScenariosTriggerService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.Seconds;
import com.daltetra.dss.shadelib.org.joda.time.format.DateTimeFormatter;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class DatasetModifiedTriggerRunner implements TriggerRunner {
    /**
     * Key prefix marking a detection date in the encoded state: the date of key K is stored under
     * ".timestamp." + K, as written by encodeHashes and read by decodeHashes.
     */
    private static final String HASH_TIMESTAMP_PREFIX = ".timestamp.";
    /**
     * Prints the dates written into the state and parses them back in
     * filterComputableIdsByModificationDate, so both sides must keep using this same formatter.
     */
    private static final DateTimeFormatter HASH_TIMESTAMP_FORMATTER = DKUtils.getISODateFormatter();

    private static final DKULogger logger = DKULogger.getLogger("dku.scenarios.triggers");

    @Autowired
    private DatasetAccessService datasetAccessService;

    @Autowired
    private FlowStateInternalDB flowStateInternalDB;

    @Autowired
    private ManagedFolderDAO managedFolderDAO;

    @Autowired
    private SavedModelsDAO savedModelsDAO;

    @Autowired
    private ModelEvaluationStoresDAO modelEvaluationStoresDAO;

    @Autowired
    private TransactionService transactionService;

    /**
     * Hash of one computable plus the moment its change was detected; an empty date means no
     * change has been recorded since the state was last reset by a fire.
     */
    public static class DatedComputableHash {
        public String date = "";
        public String hash;

        public DatedComputableHash(String hash) {
            this.hash = hash;
        }

        public DatedComputableHash(String hash, String date) {
            this.date = date;
            this.hash = hash;
        }
    }

    /**
     * Trigger settings: watches lists the computables to hash, triggerWhenAllFire requires every
     * current key to be dated, and monitorWindowSeconds is applied only when triggerWhenAllFire is
     * also set, limiting how old a detection date may be.
     */
    public static class DatasetModifiedTriggerParams implements TriggerParams {
        public List<FlowComputableSpecification> watches = Lists.newArrayList();
        public boolean triggerWhenAllFire = false;
        public Integer monitorWindowSeconds;
    }

    /**
     * Registers the trigger under type "ds_modified", builds a runner from the trigger's params,
     * and asks for a delay when the scenario is already running; getExpectedNextRun always returns
     * null.
     */
    public static final TriggerMeta META = new TriggerMeta() {

        @Override
        public Class<? extends TriggerParams> paramsClass() {
            return DatasetModifiedTriggerParams.class;
        }

        @Override
        public String getType() {
            return "ds_modified";
        }

        @Override
        public TriggerRunner buildRunner(Scenario scenario, Trigger trigger) {
            return new DatasetModifiedTriggerRunner(scenario, trigger, trigger.getParamsAs(DatasetModifiedTriggerParams.class));
        }

        @Override
        public boolean delayIfScenarioAlreadyRuns() {
            return true;
        }

        @Override
        public String getDigest(Trigger trigger) {
            DatasetModifiedTriggerParams params = trigger.getParamsAs(DatasetModifiedTriggerParams.class);
            List<String> itemNames = Lists.newArrayList();
            for (FlowComputableSpecification item : params.watches) {
                itemNames.add(item.getItemName());
            }
            // Example: watches named orders and clients give "When orders or clients changes"; an
            // empty watch list gives "Never".
            if (itemNames.size() == 0) {
                return "Never";
            } else {
                return "When " + Joiner.on(" or ").join(itemNames) + " changes";
            }
        }

        @Override
        public DateTime getExpectedNextRun(Trigger trigger, String stateString) {
            return null;
        }

        @Override
        public Integer getForcedTriggerLoopDelay(Trigger trigger, String currentState, boolean loopStarting) {
            // The loop delay is always the trigger's own delay, whatever the state or
            // loopStarting.
            return trigger.getDelay();
        }

    };

    private final DatasetModifiedTriggerParams params;
    private final Trigger trigger;
    private final Scenario scenario;

    public DatasetModifiedTriggerRunner(Scenario scenario, Trigger trigger, DatasetModifiedTriggerParams params) {
        this.trigger = trigger;
        this.params = params;
        this.scenario = scenario;
    }

    @Override
    public TriggerFire run(ScenariosTriggerService triggerService, AuthCtx authCtx) throws Exception {
        String stateString = triggerService.getTriggerState(scenario, trigger);
        logger.debugV("Previous trigger state: %s", stateString);
        // The state is null before the first run and becomes an empty map here, so every current
        // key will look new below.
        Map<String, String> lastRunHashesEncoded = stateString == null ? Collections.emptyMap()
                : JSON.parse(stateString, new TypeToken<Map<String, String>>() {});
        // decode hashes
        Map<String, DatedComputableHash> lastRunHashes = decodeHashes(lastRunHashesEncoded);
        logger.debugV("Retrieved hashes from trigger %s state: %s", trigger.getId(), Arrays.toString(lastRunHashes.entrySet().toArray()));

        // When this property is true, propagated hashes of managed datasets keep the order
        // returned by the database instead of being sorted before concatenation, see
        // collectHashForDataset.
        boolean forceLegacyHashOrdering = DKUApp.getProperty(
            "dku.scenarios.triggers.dataset_modified.force_legacy_hash_ordering",
            false
        );
        Map<HashFormat, Map<String, String>> legacyHashes = Collections.emptyMap();
        // we use `currentHashesRaw` to reference the hash which is actually saved in the state, before decoding
        // and the date update process.
        Map<String, String> currentHashesRaw;
        // ensure connection is closed at the end of the computations
        try (DSSDBConnection conn = flowStateInternalDB.acquireConnection()) {
            // The connection is used only for dataset hashes and is closed before any comparison
            // work starts.
            currentHashesRaw = computeCurrentComputablesHash(authCtx, conn, !forceLegacyHashOrdering);
        }
        // Variants are computed only when some stored hash does not start with "s~"; otherwise
        // legacyHashes stays the empty map and matchesLegacyHash returns false for every id.
        if (lastRunHashes.values().stream().anyMatch(hash -> hash.hash != null && !hash.hash.startsWith("s~"))) {
            legacyHashes = computeLegacyHashVariants(authCtx, currentHashesRaw);
        }
        Map<String, DatedComputableHash> currentHashes = Maps.newHashMap();
        // Each wrapper starts with an empty date; updateHashesWithDetectionDates then assigns a
        // new date or carries over the stored one.
        for (Entry<String, String> e : currentHashesRaw.entrySet()) {
            currentHashes.put(e.getKey(), new DatedComputableHash(e.getValue()));
        }

        // update the hashes with their respective detection date
        currentHashes = updateHashesWithDetectionDates(lastRunHashes, currentHashes, legacyHashes);

        TriggerFire triggerFire = new TriggerFire().withProjectKey(scenario.getProjectKey()).withScenarioId(scenario.getId()).withTrigger(trigger);

        // A key present now but absent from the stored state, as on the first run or after a watch
        // or partition is added, only records the state and never fires; those new keys keep empty
        // dates until a later change.
        if (!Sets.difference(currentHashes.keySet(), lastRunHashes.keySet()).isEmpty()) {
            // This is the first time we got all the hashes, just record them as the new state
            String newTriggerState = JSON.json(encodeHashes(currentHashes));
            triggerFire = triggerFire.withTriggerState(newTriggerState);
            triggerService.recordState(triggerFire);
            logger.debugV("There are new hashes, saving new state: %s", newTriggerState);
            return null;
        }

        // Check if a dependency has been modified since the last run
        List<String> modifiedComputableIds = getModifiedComputableIds(currentHashes);
        List<String> filteredModifiedComputableIds;
        // In any-change mode the window is ignored and every dated id counts.
        if (this.params.triggerWhenAllFire && this.params.monitorWindowSeconds != null) {
            filteredModifiedComputableIds = filterComputableIdsByModificationDate(currentHashes, modifiedComputableIds, this.params.monitorWindowSeconds);
            logger.infoV("From %s computables found %s changes, filtered to %s", currentHashes.size(), modifiedComputableIds.size(), filteredModifiedComputableIds.size());
        } else {
            filteredModifiedComputableIds = Lists.newArrayList(modifiedComputableIds);
            logger.infoV("From %s computables found %s changes", currentHashes.size(), modifiedComputableIds.size());
        }

        if (this.params.triggerWhenAllFire) {
            // Filtered ids are a subset of the currentHashes keys, so equal sizes mean every
            // current key is dated, within the window when one is set; an empty map never fires.
            // Example: three partitions with two dated logs "only 2 of 3" and does not fire.
            if (!currentHashes.isEmpty() && filteredModifiedComputableIds.size() == currentHashes.size()) {
                // All dependencies have changed. Should be fired.
                triggerFire = triggerFire.withParam("modified", JSON.json(modifiedComputableIds));
                // important to save unchanged hashes
                String newTriggerState = JSON.json(currentHashesRaw);
                triggerFire = triggerFire.withTriggerState(newTriggerState);
                logger.info("Firing a trigger");
                logger.debugV("New trigger state after fire: %s", newTriggerState);
                return triggerFire;
            } else {
                String message = String.format(
                    "Trigger '%s.%s.%s' not fired because only %d of %d dependencies are changed",
                    this.scenario.projectKey,
                    this.scenario.id,
                    this.trigger.name,
                    filteredModifiedComputableIds.size(),
                    currentHashes.size()
                );
                // Example suffix: ": P.a.NP,P.b.NP", followed by the window length when one is
                // configured.
                if (!filteredModifiedComputableIds.isEmpty()) {
                    message += ": "+ StringUtils.join(filteredModifiedComputableIds, ",");
                }
                if (this.params.monitorWindowSeconds != null) {
                    message += String.format(" (within the %d seconds(s) period)", this.params.monitorWindowSeconds);
                }
                logger.info(message);
            }
        } else if (!filteredModifiedComputableIds.isEmpty()) {
            // The hashes has changed, the first modified computable trigger it.
            triggerFire = triggerFire.withParam("modified", JSON.json(modifiedComputableIds));
            // important to save unchanged hashes
            String newTriggerState = JSON.json(currentHashesRaw);
            triggerFire = triggerFire.withTriggerState(newTriggerState);
            logger.info("Firing a trigger");
            logger.debugV("New trigger state after fire: %s", newTriggerState);
            return triggerFire;
        }

        // The state is rewritten when a stored key disappeared or any hash or date differs; blank
        // and empty dates compare equal. lastRunHashes.get cannot return null in the loop because
        // the earlier key check already returned for any current key missing from the stored
        // state.
        boolean needToUpdateState = !Sets.difference(lastRunHashes.keySet(), currentHashes.keySet()).isEmpty();
        for (String computable : currentHashes.keySet()) {
            needToUpdateState = needToUpdateState || !StringUtils.equals(lastRunHashes.get(computable).hash, currentHashes.get(computable).hash);
            needToUpdateState = needToUpdateState || !StringUtils.equals(StringUtils.defaultIfBlank(lastRunHashes.get(computable).date, ""), StringUtils.defaultIfBlank(currentHashes.get(computable).date, ""));
        }
        if (needToUpdateState) {
            // There are partial changes, we saved the partially new hashes.
            String newTriggerState = JSON.json(encodeHashes(currentHashes));
            triggerFire = triggerFire.withTriggerState(newTriggerState);
            logger.debugV("New trigger state: %s", newTriggerState);
            // recordState persists the dated state without firing, so detection dates carry over
            // to later runs until the firing condition is met.
            triggerService.recordState(triggerFire);
        }
        return null;
    }

    /**
     * Example: {"P.ds.NP": "h1", ".timestamp.P.ds.NP": "t"} decodes to P.ds.NP with hash h1 and
     * date t; a key without a timestamp entry gets an empty date. The tree map keeps ids sorted by
     * name.
     */
    public static Map<String, DatedComputableHash> decodeHashes(Map<String, String> hashes) {
        Map<String, DatedComputableHash> ret = Maps.newTreeMap();
        for (String k : hashes.keySet()) {
            if (k.startsWith(HASH_TIMESTAMP_PREFIX)) {
                continue; // we have encountered a timestamp, actual hash has already processed
            }

            String hash = hashes.get(k);
            String timestampPrefix = HASH_TIMESTAMP_PREFIX + k;
            if (hashes.containsKey(timestampPrefix)) {
                String t = hashes.get(timestampPrefix);
                ret.put(k, new DatedComputableHash(hash, t));
            } else {
                ret.put(k, new DatedComputableHash(hash, ""));
            }
        }
        return ret;
    }

    /**
     * Inverse of decodeHashes: the date goes under the prefixed key only when not blank, so a
     * blank date and a missing timestamp key decode to the same empty date.
     */
    public static Map<String, String> encodeHashes(Map<String, DatedComputableHash> hashes) {
        Map<String, String> ret = Maps.newTreeMap();
        for (String k : hashes.keySet()) {
            DatedComputableHash hash = hashes.get(k);
            ret.put(k, hash.hash);
            if (StringUtils.isNotBlank(hash.date)) {
                ret.put(HASH_TIMESTAMP_PREFIX + k, hash.date);
            }
        }
        return ret;
    }

    public Map<String, String> computeCurrentComputablesHash(AuthCtx authCtx, DSSDBConnection conn, boolean datasetHashFixedOrdering) throws Exception {
        // run calls this overload, so the hashes it compares are always computed in the SAFE
        // format.
        return computeCurrentComputablesHash(authCtx, conn, datasetHashFixedOrdering, HashFormat.SAFE);
    }

    public Map<String, String> computeCurrentComputablesHash(
            AuthCtx authCtx,
            DSSDBConnection conn,
            boolean datasetHashFixedOrdering,
            HashFormat hashFormat) throws Exception {
        // One hash computer serves all watches of this call.
        ComputableHashComputer computableHashComputer = new ComputableHashComputer(authCtx);
        Map<String, String> currentHashes = Maps.newHashMap();
        for (FlowComputableSpecification watch : params.watches) {
            // A watch with a project key resolves "projectKey.itemId"; otherwise itemId is
            // resolved against the scenario's own project.
            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(this.scenario.getProjectKey(),
                    (StringUtils.isNotBlank(watch.projectKey) ? (watch.projectKey + ".") : "") + watch.itemId);
            // Watches of any other type add no key and are never compared.
            if (watch.type == FCType.DATASET) {
                collectHashForDataset(authCtx, conn, computableHashComputer, currentHashes, watch, loc, datasetHashFixedOrdering, hashFormat);
            } else if (watch.type == FCType.MANAGED_FOLDER) {
                collectHashForMf(authCtx, computableHashComputer, currentHashes, watch, loc, hashFormat);
            } else if (watch.type == FCType.SAVED_MODEL) {
                collectHashForSm(computableHashComputer, currentHashes, loc, hashFormat);
            } else if (watch.type == FCType.MODEL_EVALUATION_STORE) {
                collectHashForMes(computableHashComputer, currentHashes, loc, hashFormat);
            }
        }
        logger.debug(String.format("Computed hashes for trigger %s : %s", trigger.getId(), Arrays.toString(currentHashes.entrySet().toArray())));
        return currentHashes;
    }

    /**
     * Builds DSS14_6 and DSS14_7 counterparts of the current SAFE hashes by swapping their
     * settings-hash prefix, so a stored hash in either format can be recognised as unchanged. Each
     * item is loaded in its own read transaction, closed before hashing.
     */
    Map<HashFormat, Map<String, String>> computeLegacyHashVariants(
            AuthCtx authCtx,
            Map<String, String> safeHashes
    ) throws Exception {
        Map<HashFormat, Map<String, String>> variants = new HashMap<>();
        variants.put(HashFormat.DSS14_6, new HashMap<>());
        variants.put(HashFormat.DSS14_7, new HashMap<>());
        ComputableHashComputer hashComputer = new ComputableHashComputer(authCtx);
        for (FlowComputableSpecification watch : params.watches) {
            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(
                    scenario.getProjectKey(),
                    (StringUtils.isNotBlank(watch.projectKey) ? (watch.projectKey + ".") : "") + watch.itemId
            );
            if (watch.type == FCType.DATASET) {
                Dataset dataset;
                try (Transaction t = transactionService.beginRead()) {
                    dataset = datasetAccessService.getMandatory(loc);
                }
                // Datasets and folders match every key beginning with "fullName.", covering all
                // their partitions, while models and stores below use their exact full name.
                addLegacyHashVariants(hashComputer, dataset, dataset.getFullName() + ".", safeHashes, variants);
            } else if (watch.type == FCType.MANAGED_FOLDER) {
                ManagedFolder managedFolder;
                try (Transaction t = transactionService.beginRead()) {
                    managedFolder = managedFolderDAO.getMandatory(loc.getProjectKey(), loc.getName());
                }
                addLegacyHashVariants(hashComputer, managedFolder, loc.getFullName() + ".", safeHashes, variants);
            } else if (watch.type == FCType.SAVED_MODEL) {
                SavedModel savedModel;
                try (Transaction t = transactionService.beginRead()) {
                    savedModel = savedModelsDAO.getMandatory(loc.getProjectKey(), loc.getName());
                }
                addLegacyHashVariant(hashComputer, savedModel, loc.getFullName(), safeHashes, variants);
            } else if (watch.type == FCType.MODEL_EVALUATION_STORE) {
                ModelEvaluationStore modelEvaluationStore;
                try (Transaction t = transactionService.beginRead()) {
                    modelEvaluationStore = modelEvaluationStoresDAO.getMandatory(loc.getProjectKey(), loc.getName());
                }
                addLegacyHashVariant(hashComputer, modelEvaluationStore, loc.getFullName(), safeHashes, variants);
            }
        }
        return variants;
    }

    private void addLegacyHashVariants(
            ComputableHashComputer hashComputer,
            Partitionable dataStore,
            String idPrefix,
            Map<String, String> safeHashes,
            Map<HashFormat, Map<String, String>> variants
    ) {
        // The three settings hashes are computed once per item and reused for every matching
        // partition key.
        String safeSettingsHash = hashComputer.getSettingsHash(dataStore, HashFormat.SAFE);
        String dss146SettingsHash = hashComputer.getSettingsHash(dataStore, HashFormat.DSS14_6);
        String dss147SettingsHash = hashComputer.getSettingsHash(dataStore, HashFormat.DSS14_7);
        for (Entry<String, String> hash : safeHashes.entrySet()) {
            if (hash.getKey().startsWith(idPrefix)) {
                variants.get(HashFormat.DSS14_6).put(
                        hash.getKey(),
                        withSettingsHash(hash.getValue(), safeSettingsHash, dss146SettingsHash)
                );
                variants.get(HashFormat.DSS14_7).put(
                        hash.getKey(),
                        withSettingsHash(hash.getValue(), safeSettingsHash, dss147SettingsHash)
                );
            }
        }
    }

    private void addLegacyHashVariant(
            ComputableHashComputer hashComputer,
            Partitionable dataStore,
            String id,
            Map<String, String> safeHashes,
            Map<HashFormat, Map<String, String>> variants
    ) {
        // A missing SAFE hash, as when the item produced no key, adds no variant and skips the
        // settings hash work.
        String safeHash = safeHashes.get(id);
        if (safeHash == null) {
            return;
        }
        String safeSettingsHash = hashComputer.getSettingsHash(dataStore, HashFormat.SAFE);
        String dss146SettingsHash = hashComputer.getSettingsHash(dataStore, HashFormat.DSS14_6);
        String dss147SettingsHash = hashComputer.getSettingsHash(dataStore, HashFormat.DSS14_7);
        variants.get(HashFormat.DSS14_6).put(
                id,
                withSettingsHash(safeHash, safeSettingsHash, dss146SettingsHash)
        );
        variants.get(HashFormat.DSS14_7).put(
                id,
                withSettingsHash(safeHash, safeSettingsHash, dss147SettingsHash)
        );
    }

    /**
     * Ids come out in the iteration order of currentHashes, a HashMap from
     * updateHashesWithDetectionDates, so the modified param is not sorted.
     */
    private List<String> getModifiedComputableIds(Map<String, DatedComputableHash> currentHashes) {
        List<String> modifiedComputableIds = Lists.newArrayList();
        for (Entry<String, DatedComputableHash> hash : currentHashes.entrySet()) {
            if (StringUtils.isNotBlank(hash.getValue().date)) {
                modifiedComputableIds.add(hash.getKey());
            }
        }
        return modifiedComputableIds;
    }

    /**
     * Filters a list of computables by checking if they are still in their monitoring timeframe
     */
    private List<String> filterComputableIdsByModificationDate(final Map<String, DatedComputableHash> datedComputableHashes, List<String> modifiedComputableIds, final Integer monitorWindowSeconds) {
        // The filtered view is copied into a new list. Example: window 600 and a date detected 700
        // seconds ago gives age 700, not below 600, so the id is dropped; an age of exactly 600 is
        // dropped too.
        return Lists.newArrayList(Collections2.filter(modifiedComputableIds, new Predicate<String>(){

            @Override
            public boolean apply(@Nullable String computableId) {
                // Ids absent from the map or with a blank date never pass.
                if (!datedComputableHashes.containsKey(computableId)) {
                    return false;
                }
                DatedComputableHash datedHash = datedComputableHashes.get(computableId);
                if (StringUtils.isBlank(datedHash.date)) {
                    return false;
                }
                int age = Seconds.secondsBetween(
                        HASH_TIMESTAMP_FORMATTER.parseDateTime(datedHash.date),
                        DateTime.now()
                ).getSeconds();
                return age < monitorWindowSeconds;
            }

        }));
    }

    /**
     * Updates a map of computable hashes with their respective date.<br>
     *
     * A hash keeps its previous date if it has not been modified, and gets the current date & time if the
     * hash has been modified.
     */
    private Map<String, DatedComputableHash> updateHashesWithDetectionDates(Map<String, DatedComputableHash> lastRunHashes, Map<String, DatedComputableHash> hashes, Map<HashFormat, Map<String, String>> legacyHashes) {
        // A result is built in a new map, leaving the input untouched. The current time is
        // assigned only when the hash differs from the stored one and matches neither variant of
        // it; an unchanged or variant-equal hash keeps its stored date, which may be empty.
        Map<String, DatedComputableHash> newHashes = new HashMap<>();
        for (Entry<String, DatedComputableHash> e : hashes.entrySet()) {
            String computableId = e.getKey();
            DatedComputableHash hash = e.getValue();
            if (lastRunHashes.containsKey(computableId)) {
                DatedComputableHash old =lastRunHashes.get(computableId);
                if (!StringUtils.equals(hash.hash, old.hash) && !matchesLegacyHash(legacyHashes, computableId, old.hash)) {
                    newHashes.put(computableId, new DatedComputableHash(hash.hash, HASH_TIMESTAMP_FORMATTER.print(DateTime.now())));
                } else {
                    newHashes.put(computableId, new DatedComputableHash(hash.hash, old.date));
                }
            } else {
                // Keys not in the stored state keep the wrapper's empty date, so they never count
                // as modified on the run they first appear.
                newHashes.put(computableId, hash);
            }
        }
        return newHashes;
    }

    private static boolean matchesLegacyHash(
            Map<HashFormat, Map<String, String>> legacyHashes,
            String computableId,
            String storedHash
    ) {
        // A null stored hash never matches; when legacyHashes is the empty map both lookups below
        // yield null and the result is false.
        if (storedHash == null) {
            return false;
        }
        Map<String, String> dss14_6Hashes = legacyHashes.get(HashFormat.DSS14_6);
        Map<String, String> dss14_7Hashes = legacyHashes.get(HashFormat.DSS14_7);
        return (dss14_6Hashes != null && StringUtils.equals(storedHash, dss14_6Hashes.get(computableId)))
                || (dss14_7Hashes != null && StringUtils.equals(storedHash, dss14_7Hashes.get(computableId)));
    }

    private void collectHashForSm(
            ComputableHashComputer computableHashComputer,
            Map<String, String> hashes,
            DatasetLocUtils.DatasetLoc loc,
            HashFormat hashFormat) throws IOException {
        SavedModel sm;
        try (Transaction t = transactionService.beginRead()) {
            sm = savedModelsDAO.getMandatory(loc.getProjectKey(), loc.getName());
        }
        // Saved models have no partition handling here: the key is the bare full name and the hash
        // is the settings hash alone.
        hashes.put(loc.getFullName(), computableHashComputer.getSettingsHash(sm, hashFormat));
    }

    private void collectHashForMes(
            ComputableHashComputer computableHashComputer,
            Map<String, String> hashes,
            DatasetLocUtils.DatasetLoc loc, HashFormat hashFormat) throws Exception {
        ModelEvaluationStore mes;
        try (Transaction t = transactionService.beginRead()) {
            mes = modelEvaluationStoresDAO.getMandatory(loc.getProjectKey(), loc.getName());
        }
        // Same scheme as saved models: full name as key, settings hash as value.
        hashes.put(loc.getFullName(), computableHashComputer.getSettingsHash(mes, hashFormat));
    }

    private void collectHashForMf(
            AuthCtx authCtx,
            ComputableHashComputer computableHashComputer,
            Map<String, String> hashes,
            FlowComputableSpecification watch,
            DatasetLocUtils.DatasetLoc loc,
            HashFormat hashFormat) throws Exception {
        ManagedFolder mf;
        try (Transaction t = transactionService.beginRead()) {
            mf = managedFolderDAO.getMandatory(loc.getProjectKey(), loc.getName());
        }
        // A blank partition spec means "NP"; "ALL" lists the folder's current partitions through a
        // handler closed right after; any other spec is parsed against the folder's partitioning
        // schema. Each partition adds a key fullName.partitionId.
        String partitionId = StringUtils.isBlank(watch.partitionsSpec) ? "NP" : watch.partitionsSpec;
        List<Partition> partitions;
        if ("ALL".equals(partitionId)) {
            try (ManagedFolderHandler handler = (ManagedFolderHandler) mf.buildHandler(authCtx)) {
                partitions = handler.listPartitions();
            }
        } else {
            partitions = PartitionFactory.fromPartitionSpec(mf.getPartitioningSchema(), partitionId);
        }
        for (Partition partition : partitions) {
            DatasetReadiness hash = computableHashComputer.getCurrentContentHash(mf, partition);
            // With the SAFE format, withHashFormat returns the content hash unchanged.
            hashes.put(loc.getFullName() + "." + partition.id(), withHashFormat(computableHashComputer, mf, hash.hash, hashFormat));
        }
    }

    private void collectHashForDataset(
            AuthCtx authCtx,
            DSSDBConnection conn,
            ComputableHashComputer computableHashComputer,
            Map<String, String> hashes,
            FlowComputableSpecification watch,
            DatasetLocUtils.DatasetLoc loc,
            boolean fixedHashOrdering,
            HashFormat datasetSettingsHashFormat
    ) throws Exception {
        Dataset dataset;
        try (Transaction t = transactionService.beginRead()) {
            dataset = datasetAccessService.getMandatory(loc);
        }
        // Partition selection follows the same blank, "NP", "ALL" and explicit-spec rules as for
        // managed folders.
        String partitionId = StringUtils.isBlank(watch.partitionsSpec) ? "NP" : watch.partitionsSpec;
        List<Partition> partitions;
        if ("ALL".equals(partitionId)) {
            try (DatasetHandler handler = DatasetHandlerFactory.build(authCtx, dataset)) {
                partitions = handler.listPartitions();
            }
        } else {
            partitions = PartitionFactory.fromPartitionSpec(dataset.getPartitioningSchema(), partitionId);
        }
        // For managed datasets that DatasetInspector.isEditable rejects, the hash combines
        // settings and propagated hashes instead of reading content. Example: settings hash S with
        // propagated entries (h1, t1) and (h2, t2) gives "S-h1-t1-h2-t2".
        if (dataset.isManaged() && !DatasetInspector.isEditable(dataset)) {
            String datasetSettingsHash = computableHashComputer.getSettingsHash(dataset, datasetSettingsHashFormat);
            for (Partition partition : partitions) {
                StringBuilder fullHash = new StringBuilder();
                // 1 - Add dataset's settings hashe
                fullHash.append(datasetSettingsHash);
                // 2 - Add all propagated hashes
                List<PropagatedHashInfo> propagatedHashes = this.flowStateInternalDB.getAllPropagatedFor(conn, dataset.getFullName(), partition.id());
                // Sorting on "propagatedHash-propagatedOn" keeps the string stable when the
                // database returns the same rows in another order; unsorted, an identical set
                // could read as a change.
                if (fixedHashOrdering) {
                    propagatedHashes.sort(
                        Comparator.comparing(hash -> hash.propagatedHash + "-" + hash.propagatedOn)
                    );
                }
                for (PropagatedHashInfo propagated : propagatedHashes) {
                    fullHash.append('-');
                    fullHash.append(propagated.propagatedHash);
                    fullHash.append('-');
                    fullHash.append(propagated.propagatedOn);
                }
                hashes.put(dataset.getFullName() + "." + partition.id(), fullHash.toString());
            }
        } else {
            // Other datasets hash their current content per partition through the shared
            // connection.
            for (Partition partition : partitions) {
                DatasetReadiness hash = computableHashComputer.getCurrentContentHash(conn, dataset, partition);
                hashes.put(dataset.getFullName() + "." + partition.id(), withHashFormat(computableHashComputer, dataset, hash.hash, datasetSettingsHashFormat));
            }
        }
    }

    private String withHashFormat(ComputableHashComputer hashComputer, Partitionable dataStore, String safeHash, HashFormat hashFormat) {
        // SAFE needs no work; other formats cost two extra settings hash computations per call.
        if (hashFormat == HashFormat.SAFE) {
            return safeHash;
        }
        String safeSettingsHash = hashComputer.getSettingsHash(dataStore, HashFormat.SAFE);
        return withSettingsHash(
                safeHash,
                safeSettingsHash,
                hashComputer.getSettingsHash(dataStore, hashFormat)
        );
    }

    private String withSettingsHash(String safeHash, String safeSettingsHash, String settingsHash) {
        // A hash that does not begin with the SAFE settings hash is returned unchanged, so the
        // prefix swap through ComputableHashComputer.withSettingsHashPrefix only applies to hashes
        // built on that prefix.
        if (!safeHash.startsWith(safeSettingsHash)) {
            return safeHash;
        }
        return ComputableHashComputer.withSettingsHashPrefix(safeHash, settingsHash);
    }
}
