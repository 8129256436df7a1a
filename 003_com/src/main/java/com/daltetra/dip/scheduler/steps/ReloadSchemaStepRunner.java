/*
 * Re-detects the schema of each dataset listed in the step params, saves any schema that changed,
 * and reports what differs column by column. For each dataset item, run reads the stored dataset
 * inside a read transaction. reloadDatasetSchema then runs a schema consistency test through the
 * future service and writes the detected schema back in a write transaction. diffSchemas compares
 * the old and new schemas by column name. Each dataset gets its own report item, registered as a
 * flow object event whether it succeeded or failed. A failure on one dataset does not stop the
 * others but marks the whole step failed, while an interruption is rethrown and ends the loop.
 */
package com.daltetra.dip.scheduler.steps;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.custom.PluginUsagesInspector;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.datasets.SchemaDetection;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.input.DatasetTestHandler;
import com.daltetra.dip.scheduler.ScenarioThread;
import com.daltetra.dip.scheduler.reports.ReportItem;
import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.scheduler.scenarios.Scenario;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.datasets.DatasetSaveService;
import com.daltetra.dip.server.datasets.TestSchemaConsistencyFutureThread;
import com.daltetra.dip.server.services.ReadWriteJobsInternalDB;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.reflect.TypeToken;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class ReloadSchemaStepRunner implements StepRunner {

    /**
     * Result of diffSchemas, where columns are matched by name: added holds new columns with no
     * same-named old column, deleted the reverse, modified same-named columns whose type differs,
     * and moved same-named columns at a different index. A column can appear in both modified and
     * moved.
     */
    public static class SchemaDiff {
        public List<SchemaColumn> added = Lists.newArrayList();
        public List<SchemaColumn> deleted = Lists.newArrayList();
        public List<SchemaColumnDiff> modified = Lists.newArrayList();
        public List<SchemaColumnMove> moved = Lists.newArrayList();
    }

    public static class SchemaColumnDiff {
        public SchemaColumn before;
        public SchemaColumn after;
    }

    /**
     * before and after are zero-based indexes into the old and new column lists.
     */
    public static class SchemaColumnMove {
        public int before;
        public int after;
        public String name;
    }

    private final Scenario scenario;
    private final ReloadSchemaStepParams params;

    /**
     * These services are filled by the SpringUtils autowire call in the constructor, so they are
     * null if that call is skipped.
     */
    @Autowired private FutureService futureService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private DatasetSaveService datasetSaveService;
    @Autowired private TransactionService transactionService;
    @Autowired private ReadWriteJobsInternalDB jobsDatabaseService;

    ReloadSchemaStepRunner(Scenario scenario, ReloadSchemaStepParams params) {
        SpringUtils.getInstance().autowire(this);
        this.scenario = scenario;
        this.params = params;
    }

    public static class ReloadSchemaStepParams extends NonFatalStepParams implements StepParams, StepParamsWithComputables {
        /**
         * Starts as a HashSet, so run, buildName and buildId visit items in hash order rather than
         * insertion order, and items equal by equals are kept once.
         */
        public Set<FlowComputableSpecification> items = new HashSet<FlowComputableSpecification>();
        @Override
        public Collection<FlowComputableSpecification> getComputablesSpec() {
            return items;
        }
    }

    public static final StepMeta META = new StepMeta() {

        @Override
        public Class<? extends StepParams> paramsClass() {
            return ReloadSchemaStepParams.class;
        }

        @Override
        public String getType() {
            return "reload_schema";
        }

        @Override
        public StepRunner buildRunner(Scenario scenario, Step step) {
            return new ReloadSchemaStepRunner(scenario, step.getParamsAs(ReloadSchemaStepParams.class));
        }

        @Override
        public String buildName(Step step) {
            // Item names are appended in set order, e.g. items named a and b give "Reload Schema a
            // b"; null params give just "Reload Schema".
            ReloadSchemaStepParams stpeParams = step.getParamsAs(ReloadSchemaStepParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("Reload Schema");

            if (stpeParams != null) {
                for (FlowComputableSpecification built : stpeParams.getComputablesSpec()) {
                    sb.append(" ").append(built.getItemName());
                }
            }
            return sb.toString();
        }

        @Override
        public String buildId(Step step) {
            ReloadSchemaStepParams stpeParams = step.getParamsAs(ReloadSchemaStepParams.class);
            StringBuilder sb = new StringBuilder();
            sb.append("reload_schema");

            // The separator is added once here and again before every id, so one item with id X
            // gives "reload_schema__X" and an empty set gives "reload_schema_".
            if (stpeParams != null) {
                sb.append("_");
                for (FlowComputableSpecification built : stpeParams.getComputablesSpec()) {
                    sb.append("_");
                    sb.append(built.getPartitionInvariantId());
                }
            }
            return sb.toString();
        }

        @Override
        public UnavailableStepInfo checkStepForDeletedPluginComponents(String projectKey, Step step, PluginUsagesInspector pluginUsagesInspector) {
            // Always returns null for this step type.
            return null;
        }
    };

    @Override
    public void run(StepRun stepRun, ReportItem.StepDone stepReportItem) throws Exception {
        String scenarioProjectKey = scenario.getProjectKey();

        final DSSAuthCtx runAsUser = stepRun.getScenarioRun().getRunAsUser();

        boolean anyFailure = false;

        for (FlowComputableSpecification flowComputableSpecification : params.getComputablesSpec()) {
            // Checked before each item, so a cancelled scenario stops between datasets rather than
            // after the whole list.
            ScenarioThread.checkInterrupted();

            // Non-dataset computables are skipped silently, with no report item and no flow object
            // event.
            if (flowComputableSpecification.type != FlowComputable.FCType.DATASET) {
                continue;
            }

            ReportTargetItem target = flowComputableSpecification.getTargetItem(scenarioProjectKey, null);

            ReportItem.ReloadSchema reportItem = (ReportItem.ReloadSchema) new ReportItem.ReloadSchema(target)
                    .withStart(System.currentTimeMillis())
                    .withLogTail(new SmartLogTail());

            try {
                // Get dataset
                SerializedDataset dataset;
                // The read transaction is closed before the schema test runs; a missing dataset or
                // read error goes to the generic catch and marks this item failed.
                try (Transaction t = transactionService.beginRead()) {
                    dataset = datasetsDAO.getMandatory(scenarioProjectKey, flowComputableSpecification.itemId);
                }

                // Captured before the reload, because reloadDatasetSchema calls setSchema on this
                // same dataset object.
                Schema initialSchema = dataset.getSchema();
                SchemaDetection.SchemaDetectionResult detectionResult = reloadDatasetSchema(runAsUser, scenarioProjectKey, dataset);

                // A null result means the test reported nothing to change; the item is still a
                // SUCCESS but carries no diff.
                Schema newSchema = detectionResult != null ? detectionResult.detectedSchema : null;

                reportItem.withEnd(DateTime.now().getMillis())
                        .withOutcome(ReportItem.Outcome.SUCCESS);

                if (newSchema != null) {
                    SchemaDiff diff = diffSchemas(initialSchema, newSchema);
                    // Each dataset whose schema changed overwrites payload, so after the loop it
                    // holds the diff of the last such dataset.
                    stepRun.payload = diff;
                    stepRun.getScenarioRun().withStepRunOutput(stepRun, diff);
                    // Moves are not counted, e.g. 2 added, 1 deleted and 1 retyped column give (3,
                    // 2).
                    reportItem.withChanges(diff.added.size() + diff.modified.size(), diff.deleted.size() + diff.modified.size());
                }
            } catch (InterruptedException iex) {
                // Rethrown so the scenario aborts; the finally block still registers this item's
                // event first.
                throw iex;
            } catch (Exception e) {
                anyFailure = true;
                reportItem.withThrown(e)
                          .withEnd(DateTime.now().getMillis())
                          .withOutcome(ReportItem.Outcome.FAILED);
            } finally {
                // Runs for every dataset item, including failed and interrupted ones.
                jobsDatabaseService.tryRegisterFlowObjectEvent(new AnyLoc(scenarioProjectKey, flowComputableSpecification.itemId), null, null, stepRun.getScenarioRun(), stepRun, reportItem);
            }
        }
        // Set to SUCCESS first and overridden to FAILED if any dataset failed, so it is SUCCESS
        // even when no item was a dataset.
        stepReportItem.withOutcome(ReportItem.Outcome.SUCCESS);
        if (anyFailure) {
            stepReportItem.withOutcome(ReportItem.Outcome.FAILED);
        }
    }

    /**
     * Runs the consistency test synchronously via runAndWait as the given user, and returns null
     * when the response is empty or carries no warning level. Otherwise it stores the detected
     * schema on the dataset, saves it and commits as that user. If the save throws, commit is not
     * reached and the exception reaches run's catch.
     */
    private SchemaDetection.SchemaDetectionResult reloadDatasetSchema(AuthCtx user, String scenarioProjectKey, SerializedDataset dataset) throws Exception {
        DatasetTestHandler.SchemaConsistencyResult response = (DatasetTestHandler.SchemaConsistencyResult) futureService
                .runAndWait(new TestSchemaConsistencyFutureThread(user, Dataset.fromSerialized(dataset)), new TypeToken<FutureResponse<DatasetTestHandler.SchemaConsistencyResult>>() {});
        if (response.empty || response.result.warningLevel == null) {
            return null;
        }
        try (RWTransaction rwTransaction = transactionService.beginWriteAsLoggedInUser(user)) {
            dataset.setSchema(response.result.detectedSchema);
            datasetSaveService.save(scenarioProjectKey, dataset.name, dataset, user);
            rwTransaction.commit("Update schema of " + dataset.name);
        }

        return response.result;
    }

    /**
     * Builds name-to-index maps for both schemas and walks the new columns to find additions, type
     * changes and moves, then walks the old columns to find deletions. With duplicate names the
     * map keeps the last index.
     */
    private SchemaDiff diffSchemas(Schema before, Schema after) {
        SchemaDiff diff = new SchemaDiff();
        Map<String, Integer> beforePositions = Maps.newHashMap();
        Map<String, Integer> afterPositions = Maps.newHashMap();

        for (int i=0; i<before.columns.size(); i++) {
            beforePositions.put(before.columns.get(i).getName(), i);
        }

        for (int i=0; i<after.columns.size(); i++) {
            afterPositions.put(after.columns.get(i).getName(), i);
        }

        for (SchemaColumn afterColumn : after.columns) {
            String name = afterColumn.getName();
            Integer beforePosition = beforePositions.get(name);
            // Unboxing is safe because every name in after.columns was put in afterPositions
            // above.
            int afterPosition = afterPositions.get(name);

            if (beforePosition == null) {
                diff.added.add(afterColumn);
            } else {
                SchemaColumn beforeColumn = before.columns.get(beforePosition);
                // Types are compared by identity with !=, not equals.
                if (afterColumn.getType() != beforeColumn.getType()) {
                    SchemaColumnDiff columnDiff = new SchemaColumnDiff();
                    columnDiff.before = beforeColumn;
                    columnDiff.after = afterColumn;
                    diff.modified.add(columnDiff);
                }
            }

            // The Integer is unboxed for a numeric compare. For example, before [a, b] and after
            // [b, a, c] gives c added, b moved 1 to 0, and a moved 0 to 1.
            if (beforePosition != null && beforePosition != afterPosition) {
                SchemaColumnMove columnMove = new SchemaColumnMove();
                columnMove.name = name;
                columnMove.before = beforePosition;
                columnMove.after = afterPosition;
                diff.moved.add(columnMove);
            }
        }

        for (SchemaColumn beforeColumn : before.columns) {
            if (!afterPositions.containsKey(beforeColumn.getName())) {
                diff.deleted.add(beforeColumn);
            }
        }

        return diff;
    }

}
