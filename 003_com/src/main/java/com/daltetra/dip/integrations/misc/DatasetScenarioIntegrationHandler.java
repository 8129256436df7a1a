/*
 * Appends one row describing a scenario run to a configured dataset when a scenario report event
 * arrives. SCENARIO_META registers the "dataset-scenario" type and builds a handler from the
 * hook's configuration. handleEvent checks the configuration, loads the dataset, parses the JSON
 * message into column templates and fills them from the event's lookup. It then checks the dataset
 * schema and builds a single row. Inline datasets are rewritten through the editable dataset
 * service with the row appended; any other dataset type receives the row through an append-mode
 * streamer.
 */
package com.daltetra.dip.integrations.misc;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.exec.stream.ToDatasetStreamer;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.inline.InlineDatasetHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.integrations.AbstractIntegrationEventHandler;
import com.daltetra.dip.integrations.IntegrationEventHandler;
import com.daltetra.dip.integrations.IntegrationHook;
import com.daltetra.dip.integrations.IntegrationMeta;
import com.daltetra.dip.integrations.IntegrationParams;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.scheduler.reports.ScenarioReportEvent;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.DatasetDeletionService;
import com.daltetra.dip.server.datasets.EditableDatasetService;
import com.daltetra.dip.server.notifications.DSSEvent;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringSubstitutor;
import org.springframework.beans.factory.annotation.Autowired;

public class DatasetScenarioIntegrationHandler extends AbstractIntegrationEventHandler {

    /**
     * Hook settings: the target dataset, an optional DATE column that gets the send time, and a
     * JSON object mapping column names to template strings.
     */
    public static class DatasetMessagingConfiguration implements IntegrationParams {
        public String projectKey;
        public String datasetName;
        public String timestampColumn;
        public String message;
    }

    public static final IntegrationMeta SCENARIO_META = new IntegrationMeta() {
        @Override
        public String getType() {
            return "dataset-scenario";
        }

        @Override
        public Class<? extends IntegrationParams> configurationClass() {
            return DatasetMessagingConfiguration.class;
        }

        @Override
        public IntegrationEventHandler buildHandler(AuthCtx authCtx, IntegrationHook messaging,
                                                    PermissionCheckContext permissionCheckContext) {
            return new DatasetScenarioIntegrationHandler(authCtx, messaging.getConfigurationAs(DatasetMessagingConfiguration.class));
        }

        // Does nothing for this type, so the configuration is saved as given.
        @Override
        public void prepareForSave(AuthCtx authCtx, IntegrationHook configuration, PasswordEncryptionService symetricCryptoService, GeneralSettingsDAO.SecuritySettings security) {
        }
    };

    /**
     * The constructor does not set these injected services, so they must be wired before
     * handleEvent runs.
     */
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private TransactionService transactionService;
    @Autowired private EditableDatasetService editableDatasetService;
    @Autowired private DatasetDeletionService datasetDeletionService;

    private final DatasetMessagingConfiguration params;
    private final AuthCtx authCtx;

    public DatasetScenarioIntegrationHandler(AuthCtx authCtx, DatasetMessagingConfiguration params) {
        this.authCtx = authCtx;
        this.params = params;
    }

    @Override
    public void handleEvent(DSSEvent event, InfoMessage.InfoMessages messages) throws Exception {
        // All three checks run before any dataset lookup, so a bad configuration fails with
        // IllegalArgumentException and writes nothing.
        Preconditions.checkArgument(StringUtils.isNotBlank(params.projectKey), "Missing dataset project key for reporter");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.datasetName), "Missing dataset name for reporter");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.message), "No message specified for reporter, cannot get values for the dataset's columns");

        // Only scenario report events are expected; any other event type fails this cast with
        // ClassCastException.
        ScenarioReportEvent sre = (ScenarioReportEvent) event;
        StringSubstitutor substitutor = new StringSubstitutor(sre.lookup);
        Dataset dataset;

        // The read transaction covers only loading the dataset and is closed before any write
        // begins.
        try (Transaction t = transactionService.beginRead()) {
            dataset = datasetAccessService.getMandatory(DatasetLocUtils.resolveSmart(params.projectKey, params.datasetName));
        }

        Map<String, String> contents;
        try {
            // The message must be a JSON object of string values, for example {"status":
            // "${outcome}"}; anything else fails here.
            contents = JSON.parse(params.message, new TypeToken<Map<String, String>>() {});
        } catch(Exception ex) {
            throw new Exception("Failed to parse json for row", ex);
        }

        Map<String, String> substitutedContents = Maps.newHashMap();
        for (Map.Entry<String, String> e : contents.entrySet()) {
            String name = e.getKey();
            String value = e.getValue();
            // A JSON null such as {"note": null} drops that column from the row instead of writing
            // an empty value.
            if (value == null) {
                logger.info("Null value for column " + name + ". Skipping");
                continue;
            }
            String substitutedValue = value;
            try {
                // Replaces ${...} references from the scenario lookup; on failure the raw template
                // is kept and the row is still written.
                substitutedValue = substitutor.replace(value);
            } catch (Exception ex) {
                logger.error("Failed to substitute '" + value + "'", ex);
            }
            substitutedContents.put(name, substitutedValue);
        }

        Schema schema = dataset.getSchema();
        // The timestamp column is optional, but when named it must exist with type DATE.
        if (!StringUtils.isBlank(params.timestampColumn)) {
            SchemaColumn column = schema.getColumn(params.timestampColumn);
            if (column == null || column.getType() != Type.DATE) {
                throw new IllegalArgumentException("Dataset for storing report is lacking a " + params.timestampColumn + " date column");
            }
        }
        // Every message column must exist as a STRING column. Checking all of them before building
        // the row means a mismatch never leaves a partial write.
        for (Map.Entry<String, String> pair : substitutedContents.entrySet()) {
            SchemaColumn column = schema.getColumn(pair.getKey());
            if (column == null || column.getType() != Type.STRING) {
                throw new IllegalArgumentException("Dataset for storing report is lacking a " + pair.getKey() + " string column");
            }
        }

        StreamColumnFactory scf = new StreamColumnFactory();
        StreamRowFactory srf = new StreamRowFactory();
        Row row = srf.row();
        if (!StringUtils.isBlank(params.timestampColumn)) {
            Column column = scf.column(params.timestampColumn);
            // The timestamp is the send time, in an ISO format that date parsing can read, not a
            // time taken from the event.
            row.put(column, DKUtils.isoFormatReadableByDateFormat(System.currentTimeMillis()));
        }
        for (Map.Entry<String, String> pair : substitutedContents.entrySet()) {
            Column column = scf.column(pair.getKey());
            row.put(column, pair.getValue());
        }

        // Inline datasets store their data inline, so the whole dataset is saved again instead of
        // streamed.
        if ("Inline".equals(dataset.getType())) {
            // inline datasets are saved whole through the editable dataset service, with the new row appended
            EditableDatasetService.EditableDatasetSaveQuery addition = new EditableDatasetService.EditableDatasetSaveQuery();
            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                try (InlineDatasetHandler dh = (InlineDatasetHandler) DatasetHandlerFactory.build(authCtx, dataset)){
                    // Each existing row i gets an empty data list, an empty change list and
                    // mapping i. With 3 existing rows the mapping becomes [0, 1, 2, -1], where the
                    // last entry is the appended row.
                    ArrayList<ArrayList<String>> oldData = dh.getDataAsList();
                    addition.data = new ArrayList<>();
                    addition.changes = new ArrayList<>();
                    addition.schema = dataset.getSchema();
                    addition.rowMapping = new ArrayList<>();
                    for (int i = 0; i < oldData.size(); i++) {
                        addition.data.add(new ArrayList<>());
                        addition.changes.add(new ArrayList<>());
                        addition.rowMapping.add(i);
                    }
                    ArrayList<Object> newData = new ArrayList<>();
                    ArrayList<Boolean> newChanges = new ArrayList<>();
                    // New values follow schema column order, and every cell is flagged as changed.
                    // A schema column that is not in the row gets whatever row.get returns for it.
                    for (SchemaColumn c : addition.schema.getColumns()) {
                        newChanges.add(true);
                        newData.add(row.get(scf.column(c.getName())));
                    }
                    addition.data.add(newData);
                    addition.changes.add(newChanges);
                    addition.rowMapping.add(-1);
                }
                // Runs after the inline handler is closed, but still inside the write transaction
                // opened as the logged-in user, so save and commit belong together.
                editableDatasetService.save(dataset, addition, authCtx);
                t.commit("Added row for scenario run");
            }
            // Clears the dataset's cache and status after the write transaction has closed.
            datasetDeletionService.clearCacheAndStatus_NT(dataset);
        } else {
            WarningsContext warnContext = new WarningsContext();
            // Appends instead of overwriting. The streamer builds its output columns through the
            // same column factory that built the row's columns.
            ToDatasetStreamer streamer = ToDatasetStreamer.newWithAutoBucketing(authCtx, dataset, new Partition(null), scf, warnContext, Output.WriteMode.APPEND);

            ProcessorOutput output = streamer.getAsOutput();
            output.emitRow(row);
            // Ends the one-row stream right after the single emitRow call.
            output.lastRowEmitted();
        }

        logger.info("Reported run into dataset " + dataset.getFullName());
    }

    /**
     * Static logger shared by all handlers of this type.
     */
    private static DKULogger logger = DKULogger.getLogger("dip.sender.dataset");
}
