/*
 * Builds and maintains per-model-version monitoring statuses: for each model evaluation store fed
 * by an evaluation recipe on a saved model, the status records the latest outcome of each check
 * declared on that store, taken from evaluations of that version. getOrComputeModelStatus first
 * asks the CRUD service for a stored status and only on NotFoundException computes one by scanning
 * the project's recipes, reading each store's evaluations and the metrics service's computed
 * checks, then saving the result. The other public methods edit the per-store JSON files in place
 * after check runs, check deletions, store removal or renaming; each reads a file, changes it and
 * saves it back through the CRUD service. Recipe, saved model and store lookups each run inside
 * their own short read transaction.
 */
package com.daltetra.dip.unifiedmonitoring;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModelsDAO;
import com.daltetra.dip.mec.AbstractModelEvaluation;
import com.daltetra.dip.mec.KernelsModelEvaluationStoresService;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.TabularModelEvaluation;
import com.daltetra.dip.metrics.MetricTargetType;
import com.daltetra.dip.metrics.MetricsService;
import com.daltetra.dip.metrics.checks.AbstractCheckContext;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UnifiedMonitoringModelStatusComputationService {

    @Autowired
    private KernelsModelEvaluationStoresService kernelsModelEvaluationStoresService;

    @Autowired
    private RecipesDAO recipesDAO;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private MetricsService metricsService;

    @Autowired
    protected UnifiedMonitoringModelStatusCRUDService unifiedMonitoringModelStatusCRUDService;

    @Autowired
    private SavedModelsDAO savedModelsDAO;

    /**
     * Throws NotFoundException before any lookup when the version does not exist. A null
     * mesToFilterOn means no filtering; otherwise only stores whose id is in the list are
     * returned.
     */
    public ModelStatus getOrComputeModelStatus(String projectKey, FullModelId fullModelId, @Nullable List<String> mesToFilterOn) throws Exception {
        if (!fullModelId.exists()) {
            throw new NotFoundException(String.format("Saved Model Version %s does not exist", fullModelId));
        }
        try {
            return unifiedMonitoringModelStatusCRUDService.getModelStatus(projectKey, fullModelId.toString(), mesToFilterOn);
        } catch (NotFoundException e) {
            logger.infoV("Model status not found for project %s and Saved Model Version %s, computing it", projectKey, fullModelId);
            // The computed status is saved before the filter below runs, so the stored status
            // keeps every store and only the returned copy is narrowed.
            ModelStatus modelStatus = computeAndSaveModelStatus(projectKey, fullModelId);
            if (mesToFilterOn != null) {
                modelStatus.mesMonitoringStatuses = modelStatus.mesMonitoringStatuses.stream()
                        .filter(mesMonitoringStatus -> mesToFilterOn.contains(mesMonitoringStatus.id))
                        .collect(Collectors.toList());
            }
            return modelStatus;
        }
    }

    /**
     * Gathers the ids of evaluation stores written by evaluation recipes whose first "model" input
     * is this saved model and which have at least one "evaluationStore" output. Each store then
     * becomes one MesMonitoringStatus.
     */
    private ModelStatus computeAndSaveModelStatus(String projectKey, FullModelId fullModelId) throws Exception {
        List<SerializedRecipe> recipes;

        try (Transaction t = transactionService.beginRead()) {
            recipes = recipesDAO.listUnsafe(projectKey);
        }
        // Retrieve all MES fed by an evaluation recipe on this Saved Model
        List<String> mesIds = recipes.stream()
                .filter(recipe -> recipe.type.equals("evaluation"))
                .filter(recipe -> recipe.getInputsForRole("model").get(0).ref.equals(fullModelId.getSavedModelID()))
                .filter(recipe -> !recipe.getOutputsForRole("evaluationStore").isEmpty())
                .map(recipe -> recipe.getOutputsForRole("evaluationStore").get(0).ref)
                .collect(Collectors.toList());

        // The display name is best-effort: an IOException is only logged, and the computation goes
        // on with savedModelName left unset.
        ModelStatus modelStatus = new ModelStatus(fullModelId.toString());
        modelStatus.savedModelId = fullModelId.getSavedModelID();

        // Save Saved Model and SMV display names
        try {
            NavigatorService.SavedModelFullInfo info = new NavigatorService.SavedModelFullInfo();
            try (Transaction t = transactionService.beginRead()) {
                info.model = savedModelsDAO.getMandatoryUnsafe(projectKey, modelStatus.savedModelId);
            }
            // With no model object the raw ids are used, so saved model "SM1" version "3" gives
            // "SM1 / 3". A model named "churn" gives "churn / 3".
            if (info.model == null) {
                modelStatus.savedModelName = fullModelId.getSavedModelID() + " / " + fullModelId.getSavedModelVersionID();
            } else {
                modelStatus.savedModelName = info.model.name + " / " + fullModelId.getSavedModelVersionID();
            }
        } catch (IOException e) {
            logger.infoV("Unable to retrieve %s display name: %s", fullModelId.toString(), e.getMessage());
        }

        // Nothing is saved when no store is found, so later calls for such a version miss the
        // cache and compute again.
        if (mesIds.isEmpty()) {
            logger.infoV("No MES found for Saved Model Version %s", fullModelId);
        } else {
            logger.infoV("Found %d MES for Saved Model Version %s: %s", mesIds.size(), fullModelId, mesIds);
            for (String mesId : mesIds) {
                MesMonitoringStatus mesMonitoringStatus = computeMesMonitoringStatus(projectKey, fullModelId, mesId);
                modelStatus.mesMonitoringStatuses.add(mesMonitoringStatus);
            }
            unifiedMonitoringModelStatusCRUDService.saveModelStatus(projectKey, modelStatus);
        }

        return modelStatus;
    }

    /**
     * Maps each tabular evaluation of this version to its creation time, keyed by evaluation id.
     * The version is matched on its version id alone, and evaluations without a model reference or
     * version id are skipped. Because Collectors.toMap is used, two evaluations sharing an id
     * would make it throw.
     */
    private MesMonitoringStatus computeMesMonitoringStatus(String projectKey, FullModelId fullModelId, String mesId) throws Exception {
        logger.infoV("Computing monitoring status for project %s, Saved Model Version %s and MES %s", projectKey, fullModelId, mesId);
        ModelEvaluationStore mes;
        try (Transaction t = transactionService.beginRead()) {
            mes = kernelsModelEvaluationStoresService.getMandatory(projectKey, mesId);
        }
        Map<String, Long> smvEvaluationsToTimestamps = kernelsModelEvaluationStoresService.listEvaluations(mes).stream()
                .filter(AbstractModelEvaluation::isTabular)
                .map(evaluation -> (TabularModelEvaluation) evaluation)
                .filter(evaluation -> evaluation.modelRef != null && evaluation.modelRef.getSavedModelVersionID() != null)
                .filter(evaluation -> evaluation.modelRef.getSavedModelVersionID().equals(fullModelId.getSavedModelVersionID()))
                .collect(Collectors.toMap(evaluation -> evaluation.ref.evaluationId, evaluation -> evaluation.created));

        MesMonitoringStatus mesMonitoringStatus = new MesMonitoringStatus(mesId);
        mesMonitoringStatus.mesName = mes.getDisplayName();

        // With no matching evaluation, only the timestamp is set: the three outcome maps stay
        // empty and latestCheckTimestamp is not computed.
        if (smvEvaluationsToTimestamps.isEmpty()) {
            logger.infoV("No evaluation found for MES %s and Saved Model Version %s", mes.id, fullModelId);
            mesMonitoringStatus.timestamp = System.currentTimeMillis();
        } else {
            logger.infoV("Found %s evaluations for MES %s and Saved Model Version %s", smvEvaluationsToTimestamps.size(), mes.id, fullModelId.getSavedModelVersionID());
            List<MetricsService.ComputedCheck> mesChecks = getChecks(mes);
            for (MetricsService.ComputedCheck check : mesChecks) {
                // Check values are partitioned by evaluation id, so only partitions belonging to
                // this version are kept, and the winner is the one whose evaluation was created
                // last, not the one computed last. Example: e1 created at 100 and e2 at 200 makes
                // e2's value the one reported.
                MetricsService.ComputedCheckPartition lastCheckOnSmv = check.lastValues.stream()
                        .filter(lastValue -> smvEvaluationsToTimestamps.containsKey(lastValue.partition))
                        .max(Comparator.comparingLong(lastValue -> smvEvaluationsToTimestamps.get(lastValue.partition)))
                        .orElse(null);
                if (lastCheckOnSmv == null) {
                    logger.infoV("No runs of check %s found for MES %s and Saved Model Version %s", check.meta.label, mes.id, fullModelId);
                } else {
                    // The flag is set when the newest computed time across all partitions differs
                    // from the chosen value's computed time. Example: the chosen value was
                    // computed at 500 and another version's partition at 700, so the flag becomes
                    // true. A later run on an older evaluation of the same version also sets it.
                    boolean hasMoreRecentRunOnDifferentVersion = false;
                    // Remap the last values timestamp to find the latest check overall (on all Saved Model Versions)
                    Long latestCheckTimestamp = check.lastValues.stream()
                            .map(value -> value.computed)
                            .max(Comparator.naturalOrder())
                            .orElse(null);
                    if (!Objects.equals(latestCheckTimestamp, lastCheckOnSmv.computed)) {
                        hasMoreRecentRunOnDifferentVersion = true;
                    }
                    logger.infoV("The last run of check %s in MES %s for Saved Model Version %s has outcome %s", check.meta.label, mes.id, fullModelId, lastCheckOnSmv.outcome);
                    MesMonitoringStatus.CheckInfo checkInfo = new MesMonitoringStatus.CheckInfo(lastCheckOnSmv.message, lastCheckOnSmv.computed, hasMoreRecentRunOnDifferentVersion);
                    // Results are keyed by check label, so checks sharing a label overwrite one
                    // another. An outcome other than these three is left out of all maps.
                    switch (lastCheckOnSmv.outcome) {
                        case OK:
                            mesMonitoringStatus.successes.put(check.meta.label, checkInfo);
                            break;
                        case WARNING:
                            mesMonitoringStatus.warnings.put(check.meta.label, checkInfo);
                            break;
                        case ERROR:
                            mesMonitoringStatus.errors.put(check.meta.label, checkInfo);
                            break;
                    }
                }
            }
            // Runs only after all three maps are filled, since the latest timestamp is derived
            // from what they hold.
            mesMonitoringStatus.latestCheckTimestamp = mesMonitoringStatus.computeLatestCheckTimestamp();
            mesMonitoringStatus.timestamp = System.currentTimeMillis();
        }
        return mesMonitoringStatus;
    }

    /**
     * Used when no file exists yet. It rebuilds the status from the store's current computed
     * checks rather than from incoming results.
     */
    private void computeAndSaveMesMonitoringStatus(String projectKey, FullModelId fullModelId, String mesId) throws Exception {
        MesMonitoringStatus mesMonitoringStatus = computeMesMonitoringStatus(projectKey, fullModelId, mesId);
        unifiedMonitoringModelStatusCRUDService.saveMesMonitoringStatus(projectKey, fullModelId.toString(), mesMonitoringStatus);
    }

    /**
     * Passes through only computed checks that have a label and whose label matches one declared
     * in the store's metrics checks. Computed checks left over from removed declarations are
     * therefore ignored.
     */
    private List<MetricsService.ComputedCheck> getChecks(ModelEvaluationStore mes) throws Exception {
        // Keep only the computed checks whose label matches a check declared on the MES
        List<String> mesCheckLabels = mes.metricsChecks.checks.stream().map(check -> check.meta.label).collect(Collectors.toList());
        return metricsService.listComputedChecks_NT(mes, MetricTargetType.MODEL_EVALUATION_STORE, null, true)
                .checks.stream()
                .filter(check -> check.meta.label != null)
                .filter(check -> mesCheckLabels.contains(check.meta.label))
                .collect(Collectors.toList());
    }

    /**
     * An existing file is patched incrementally with the new results and the store update time; a
     * missing file is recomputed in full. Either way, the same check labels are then flagged in
     * the files of every other version monitored by this store.
     */
    public void updateOrCreateMesMonitoringStatus(String projectKey, String mesId, FullModelId fullModelId, Map<String, AbstractCheckContext.CheckResult> checkResults, Long mesUpdateTimestamp) throws Exception {
        File mesMonitoringFile = unifiedMonitoringModelStatusCRUDService.getMesMonitoringFile(projectKey, fullModelId.toString(), mesId);
        if (!mesMonitoringFile.exists()) {
            logger.infoV("No monitoring found for SMV %s and MES %s, computing it", fullModelId, mesId);
            computeAndSaveMesMonitoringStatus(projectKey, fullModelId, mesId);
        } else {
            logger.infoV("Updating monitoring status for SMV %s and MES %s", fullModelId, mesId);
            MesMonitoringStatus mesMonitoringStatus = MesMonitoringStatus.readMonitoringStatus(mesMonitoringFile);
            mesMonitoringStatus.applyCheckResults(checkResults, mesUpdateTimestamp);
            unifiedMonitoringModelStatusCRUDService.saveMesMonitoringStatus(projectKey, fullModelId.toString(), mesMonitoringStatus);
        }
        updateMonitoringStatusesWithHasMoreRecentRunOnDifferentSMV(projectKey, mesId, fullModelId.toString(), checkResults.keySet());
    }

    /**
     * Visits every version's file for this store. Each file's version id is read from its parent
     * folder name, so this depends on the one-folder-per-version layout. The deleted labels are
     * dropped from all three maps, and latestCheckTimestamp is recomputed from what remains.
     */
    public void deleteChecksFromMonitorings(String projectKey, String mesId, List<String> deletedCheckLabels) throws IOException {
        List<File> mesFiles = unifiedMonitoringModelStatusCRUDService.getMesFiles(mesId);
        Predicate<Map.Entry<String, MesMonitoringStatus.CheckInfo>> filter = labelToInfo -> {
            String checkLabel = labelToInfo.getKey();
            return deletedCheckLabels.contains(checkLabel);
        };
        for (File mesFile : mesFiles) {
            String fullModelId = mesFile.getParentFile().getName();
            logger.infoV("Deleting checks %s from monitoring of project %s, Saved Model Version %s and MES %s", deletedCheckLabels, projectKey, fullModelId, mesId);
            MesMonitoringStatus mesMonitoringStatus = MesMonitoringStatus.readMonitoringStatus(mesFile);
            mesMonitoringStatus.successes.entrySet().removeIf(filter);
            mesMonitoringStatus.warnings.entrySet().removeIf(filter);
            mesMonitoringStatus.errors.entrySet().removeIf(filter);
            mesMonitoringStatus.latestCheckTimestamp = mesMonitoringStatus.computeLatestCheckTimestamp();
            mesMonitoringStatus.timestamp = System.currentTimeMillis();
            unifiedMonitoringModelStatusCRUDService.saveMesMonitoringStatus(projectKey, fullModelId, mesMonitoringStatus);
        }
    }

    /**
     * Marks the given labels as superseded in the files of all versions except the one just
     * evaluated. Example: version v2 has just run check "drift", so v1's file gets
     * hasMoreRecentRunOnDifferentSMV = true on "drift" if it records it. Labels a file does not
     * hold are left alone.
     */
    private void updateMonitoringStatusesWithHasMoreRecentRunOnDifferentSMV(String projectKey, String mesId, String latestSmvIdEvaluated, Collection<String> checkLabels) throws IOException {
        List<File> mesFiles = unifiedMonitoringModelStatusCRUDService.getMesFiles(mesId);
        for (File mesFile : mesFiles) {
            String fullModelId = mesFile.getParentFile().getName();
            if (fullModelId.equals(latestSmvIdEvaluated)) {
                continue;
            }
            MesMonitoringStatus mesMonitoringStatus = MesMonitoringStatus.readMonitoringStatus(mesFile);
            updateHasMoreRecentRunOnDifferentSMV(mesMonitoringStatus.successes, checkLabels);
            updateHasMoreRecentRunOnDifferentSMV(mesMonitoringStatus.warnings, checkLabels);
            updateHasMoreRecentRunOnDifferentSMV(mesMonitoringStatus.errors, checkLabels);
            unifiedMonitoringModelStatusCRUDService.saveMesMonitoringStatus(projectKey, fullModelId, mesMonitoringStatus);
        }
    }

    /**
     * Only ever sets the flag to true; nothing here clears it.
     */
    private void updateHasMoreRecentRunOnDifferentSMV(Map<String, MesMonitoringStatus.CheckInfo> checkMap, Collection<String> checkLabels) {
        for (String label : checkLabels) {
            MesMonitoringStatus.CheckInfo check = checkMap.getOrDefault(label, null);
            if (check != null) {
                check.hasMoreRecentRunOnDifferentSMV = true;
                checkMap.put(label, check);
            }
        }
    }

    /**
     * Removal is delegated wholly to the CRUD service, keyed by store id alone.
     */
    public void purgeMesFromModelStatuses(String mesId) throws IOException {
        unifiedMonitoringModelStatusCRUDService.deleteMesMonitorings(mesId);
    }

    /**
     * A failure on one file is logged and the loop moves on to the next. An IOException from
     * listing the files still propagates to the caller.
     */
    public void updateMesDisplayNameInModelStatuses(String mesId, String newDisplayName) throws IOException {
        unifiedMonitoringModelStatusCRUDService.getMesFiles(mesId).forEach(mesFile -> {
            try {
                MesMonitoringStatus mesMonitoringStatus = MesMonitoringStatus.readMonitoringStatus(mesFile);
                mesMonitoringStatus.mesName = newDisplayName;
                unifiedMonitoringModelStatusCRUDService.saveMesMonitoringStatus(mesFile, mesMonitoringStatus);
            } catch (IOException e) {
                logger.warnV(e, "Could not update the display name of MES %s in monitoring status %s", mesId, mesFile.getAbsolutePath());
            }
        });

    }

    private final DKULogger logger = DKULogger.getLogger("dku.services.unifiedMonitoringModelStatusService");
}
