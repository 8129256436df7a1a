/*
 * Appends one record, given by the LLM as a JSON object, to a configured dataset. META describes
 * the tool to the UI and the LLM. It loads the dataset and rejects ones that cannot be appended
 * to. It then builds a description and a JSON input schema from the schema columns, filtered by
 * restrictColumns, and creates a Runner. The Runner's init must run before run. init autowires
 * services, caches the dataset and validates the column restriction. run then writes a single row
 * through an append-mode writer, cancels the writer on failure, and publishes a change event once
 * the row is written.
 */
package com.daltetra.dip.agents.tools.datasets;

import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolMeta;
import com.daltetra.dip.agents.tools.AgentToolParams;
import com.daltetra.dip.agents.tools.AgentToolRunner;
import com.daltetra.dip.agents.tools.ToolAuthCtxResolver;
import com.daltetra.dip.agents.tools.utils.JsonSchema;
import com.daltetra.dip.agents.tools.utils.JsonSchemaElement;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.ForbiddenObjectException;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.backend.DatasetChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.NeverBuiltComputablesCacheService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds the tool metadata and its runner, which share checkDatasetCompatibility and the logger.
 */
public class DatasetRowAppendTool {

    /**
     * A null or empty restrictColumns means every column may be written. datasetRef is resolved
     * against the tool's project with AnyLoc.resolveSmart. datasetInteractionUserMode chooses
     * whose identity run uses to write.
     */
    public static class Params implements AgentToolParams {
        public String datasetRef;
        public List<String> restrictColumns;
        public ToolAuthCtxResolver.InteractionUserMode datasetInteractionUserMode = ToolAuthCtxResolver.InteractionUserMode.AS_TOOL_RUNNER;
    }
    /*

        The Meta object is the webapp object for this tool, including all the logic to display
        in the UI and configure.
     */
    public static final AgentToolMeta META = new AgentToolMeta(true) {
        @Override
        public String getType() {
            return "DatasetRowAppend";
        }

        @Override
        public Class<? extends AgentToolParams> paramsClass() {
            return Params.class;
        }

        // Returns either one DATASET dependency for the configured reference or an empty list when
        // no dataset is selected.
        @Override
        public List<SavedModel.AgentDependency> getDependencies(AgentTool tool) {
            Params p = tool.getParamsCopyAs(Params.class);
            if (p.datasetRef != null) {
                return Lists.newArrayList(new SavedModel.AgentDependency(ITaggingService.TaggableType.DATASET, p.datasetRef));
            } else {
                return new ArrayList<>();
            }
        }

        // With no dataset selected this only logs a warning. Otherwise ProjectsService throws if
        // the resolved location is not available in the tool's project.
        @Override
        public void checkAccessDependency(AuthCtx authCtx, AgentTool tool) throws IOException, ForbiddenObjectException {
            var p = tool.getParamsCopyAs(Params.class);
            if (p.datasetRef == null) {
                logger.warn("No dataset selected. Skipping access check to dependency.");
            } else {
                AnyLoc datasetLoc = AnyLoc.resolveSmart(tool.projectKey, p.datasetRef);
                SpringUtils.<ProjectsService>getBean(ProjectsService.class).failIfLocNotAvailableInProject(ITaggingService.TaggableType.DATASET, datasetLoc, tool.projectKey);
            }
        }

        // Asserts that no transaction is attached before getDataset opens its own read
        // transaction. The description lists each allowed column; for example a numeric column
        // "age" adds a line starting "  * age (type: " and a number property in the record schema.
        @Override
        public AgentToolMeta.ToolDescriptor getResultingDescriptor(AuthCtx authCtx, String projectKey, AgentTool tool, JsonObject context) throws IOException {
            TransactionContext.assertNoAttachedTransaction();

            Params p = tool.getParamsCopyAs(Params.class);

            AgentToolMeta.ToolDescriptor td = new AgentToolMeta.ToolDescriptor(tool.name);
            td.description = "Writes a single record to the dataset";

            // Without a dataset the descriptor keeps its error description and gets no input
            // schema.
            if (p.datasetRef == null) {
                td.description += " (error: no dataset selected).";
                return td;
            }
            td.description += " " + p.datasetRef + "\n\n";
            td.description += "Provide the record to write as a single JSON dictionary called \"record\", with one key per column.\n"
                            + "The columns of the dataset are:\n";

            JsonSchemaElement record = JsonSchemaElement.object("The record to append");

            SerializedDataset sd = getDataset(tool.projectKey, p.datasetRef);

            for (SchemaColumn col : sd.getSchema().getColumns()) {
                if (columnIsExcluded(p.restrictColumns, col.getName())) {
                    continue;
                }
                td.description += "  * " + col.getName() + " (type: " + col.getType() + ")";
                if (StringUtils.isNotBlank(col.comment)) {
                    td.description += " description: " + col.comment;
                }
                td.description += "\n";
                // Every non-numeric column type, including dates or booleans, is exposed to the
                // LLM as a string property.
                if (col.getType().isNumeric()) {
                    record.properties.put(col.getName(), JsonSchemaElement.number("Value for column " + col.getName()));
                } else {
                    record.properties.put(col.getName(), JsonSchemaElement.string("Value for column " + col.getName()));
                }
            }

            // The configured extra text goes after the column list so it follows the schema
            // details.
            if (StringUtils.isNotBlank(tool.additionalDescriptionForLLM)) {
                td.description += "\n\n" + tool.additionalDescriptionForLLM;
            }

            td.inputSchema = JsonSchema.newObject("https://schemas.example/agents/tools/datasets/append/input", "Write a record to a dataset");

            // The whole row must arrive under the single required key "record", which is what run
            // reads.
            td.inputSchema.properties.put("record", record);
            td.inputSchema.withRequired("record");

            return td;
        }

        // Builds the confirmation prompt shown before the call runs. The translated message takes
        // the dataset reference as its "dataset" parameter, with the English text as the default.
        @Override
        public AgentToolMeta.ToolCallDescription getToolCallDescription_NT(AuthCtx authCtx, String projectKey, AgentTool tool, LLMClient.FunctionTool descriptor, AgentToolRunner.AgentToolInput input) {
            TransactionContext.assertNoAttachedTransaction();

            Params p = tool.getParamsCopyAs(Params.class);

            TranslationService ts = SpringUtils.getBean(TranslationService.class);
            String description = ts.translate("AGENT_TOOLS.DATASET_APPEND.CONFIRM_APPEND",
                    "I'm about to append the following record to dataset <b>" + p.datasetRef + "</b>.",
                    "dataset", p.datasetRef) + "\n";
            description += "\n";
            description += ts.translate("AGENT_TOOLS.CONFIRM_PROCEED", "Do you want to proceed?");

            return new AgentToolMeta.ToolCallDescription(description);
        }

        // Builds a sample call for quick testing. For columns id (numeric) and name (string) it
        // returns {"record":{"id":1,"name":"<Your value here>"}}. Excluded columns are skipped the
        // same way as in the descriptor.
        @Override
        public JsonObject loadSampleQuery(AuthCtx authCtx, String projectKey, AgentTool tool) throws Exception {
            Params p = tool.getParamsCopyAs(Params.class);
            if (p.datasetRef == null) {
                throw new IllegalArgumentException("No dataset selected.");
            }

            SerializedDataset sd = getDataset(tool.projectKey, p.datasetRef);
            // Prepare JSON object to quickly test Append tool, with sample values for testing the datasets
            JsonObject quickTestRecord = new JsonObject();

            for (SchemaColumn col : sd.getSchema().getColumns()) {
                if (columnIsExcluded(p.restrictColumns, col.getName())) {
                    continue;
                }
                if (col.getType().isNumeric()) {
                    quickTestRecord.addProperty(col.getName(), 1);
                } else {
                    quickTestRecord.addProperty(col.getName(), "<Your value here>");
                }
            }
            JsonObject sampleInput = new JsonObject();
            sampleInput.add("record", quickTestRecord);
            return sampleInput;
        }

        // Reads the dataset inside a read transaction that is closed before the compatibility
        // check. An unappendable dataset therefore makes descriptor building and sample loading
        // throw IllegalArgumentException.
        private  SerializedDataset getDataset(String sourceProjectKey, String datasetRef) throws IOException {
            SerializedDataset sd;
            try (Transaction t = SpringUtils.<TransactionService>getBean(TransactionService.class).beginRead()) {
                AnyLoc datasetLoc = AnyLoc.resolveSmart(sourceProjectKey, datasetRef);
                DatasetsDAO datasetsDAO = SpringUtils.getBean(DatasetsDAO.class);
                sd = datasetsDAO.getMandatoryUnsafe(datasetLoc);
            }
            checkDatasetCompatibility(sd);

            return sd;
        }

        // With restrictColumns ["a"], column "b" is excluded and "a" is not. A null or empty list
        // excludes nothing.
        private  boolean columnIsExcluded(List<String> restrictColumns, String columnName) {
            if ((restrictColumns != null) && !restrictColumns.isEmpty()) {
                boolean included = restrictColumns.contains(columnName);
                return !included;
            }
            return false;
        }

        // The runner gets tool.projectKey, so references resolve against the tool's own project.
        // Nothing is loaded until the runner's init.
        @Override
        public AgentToolRunner buildRunner(AuthCtx authCtx, String projectKey, AgentTool tool, boolean devKernel) throws CodedException {
            return new Runner(authCtx, tool.projectKey, tool.getParamsCopyAs(Params.class));
        }
    };

    /**
     * Throws IllegalArgumentException when the dataset cannot be appended to or has type "Inline";
     * otherwise returns normally.
     */
    private static void checkDatasetCompatibility(SerializedDataset sd) {
        Dataset dataset = Dataset.fromSerializedUnsafe(sd.getFullName(), sd);
        DatasetInspector.NotAppendableReason reason = DatasetInspector.isAppendableDataset(dataset);

        if (reason.noAppend) {
            String msg = "This dataset cannot be appended to.";

            // A reported format takes precedence over the custom Python dataset reason; if neither
            // is set, only the generic message is used.
            if (reason.datasetFormat != null) {
                msg += String.format(" The dataset format '%s' does not allow appending.", reason.datasetFormat);
            } else if (reason.customPythonDataset) {
                msg += " The dataset is a custom python dataset and does not allow appending.";
            }

            throw new IllegalArgumentException(msg);
        }

        // Editable ("Inline") datasets are rejected even though they pass the appendability check.
        if ("Inline".equals(sd.type)) {
            throw new IllegalArgumentException("Editable datasets are not supported by DatasetRowAppendTool");
        }
    }

    /*

        The Runner is the function that's actually executed at agent runtime

     */
    public static class Runner implements AgentToolRunner {

        /**
         * Set by init and then read by run and invalidateCaches, so run needs init to have
         * completed first.
         */
        private Dataset dataset;

        private final Params params;
        private final String sourceProjectKey;
        private final AuthCtx authCtx;

        /**
         * These services stay null until init calls autowire.
         */
        @Autowired
        private DatasetsDAO datasetsDAO;

        @Autowired
        private APITicketService apiTicketService;

        @Autowired
        private NeverBuiltComputablesCacheService neverBuiltComputablesCacheService;

        @Autowired
        private PubSubService pubSub;

        @Autowired
        private TransactionService transactionService;

        public Runner(AuthCtx authCtx, String sourceProjectKey, Params p) {
            this.authCtx = authCtx;
            this.sourceProjectKey = sourceProjectKey;
            this.params = p;
        }

        @Override
        public void init() throws IOException {
            // Autowiring has to happen first, because the read below uses transactionService and
            // datasetsDAO.
            SpringUtils.getInstance().autowire(this);

            // Cache the dataset in the runner to avoid multiple queries
            if (StringUtils.isBlank(params.datasetRef)) {
                throw new IllegalArgumentException("Dataset to append to is not specified in tool");
            }
            SerializedDataset sd;
            // The read transaction is closed before the compatibility check and column validation
            // run.
            try (Transaction t = transactionService.beginRead()) {
                sd = datasetsDAO.getMandatory(AnyLoc.resolveSmart(this.sourceProjectKey, params.datasetRef));
            }
            this.dataset = Dataset.fromSerialized(sd);
            checkDatasetCompatibility(sd);

            // At least one restricted name must be a real column. For example, ["x"] on columns a
            // and b fails, while ["a","x"] passes.
            if ((params.restrictColumns != null) && !params.restrictColumns.isEmpty()) {

                boolean anyRestrictedColumnsUsed = false;
                for (SchemaColumn col : sd.getSchema().getColumns()) {
                    if (params.restrictColumns.contains(col.getName())) {
                        anyRestrictedColumnsUsed = true;
                        break;
                    }
                }
                if (!anyRestrictedColumnsUsed) {
                    throw new IllegalArgumentException("All dataset columns are excluded. " +
                            "Either restrict the tool to existing columns or don't restrict it at all.");
                }
            }
        }

        @Override
        public AgentToolRunner.AgentToolOutput run(AgentToolRunner.AgentToolInput input) throws Exception {
            // The record arrives as a JSON object under "record", matching the schema built in
            // getResultingDescriptor.
            JsonObject record = safeReadObjectArgument(input, "record");

            JF.ObjectBuilder response = JF.obj();

            // Picks the identity for the write according to the configured mode; the handler below
            // is built with this identity instead of the runner's own authCtx.
            AuthCtx datasetInteractionAuthCtx = ToolAuthCtxResolver.resolveToolAuthCtx(this, input, params.datasetInteractionUserMode, this.authCtx, apiTicketService);
            logger.info("Appending row in dataset with mode: " + params.datasetInteractionUserMode + " identity: " + datasetInteractionAuthCtx.getIdentifier());

            try (DatasetHandler dh = DatasetHandlerFactory.build(datasetInteractionAuthCtx, dataset)) {

                WarningsContext wc = new WarningsContext();
                // Builds the output for the partition given by Partition.newNP(); each call to run
                // writes through a fresh handler and writer.
                Output output = dh.buildOutput(Partition.newNP(), 0, 1, wc);
                ColumnFactory cf = new StreamColumnFactory();
                RowFactory rf = new StreamRowFactory();

                // We create an output writer in append mode. Appendability of the dataset was already checked on tool setup
                OutputWriter wr = output.getWriter(Output.WriteMode.APPEND);
                try {
                    // After this init, columns that the factory does not know are treated below as
                    // unknown and are dropped with a warning.
                    wr.init(cf);

                    // Invoke "column"() on each record value in order to declare it to the writer.

                    Row row = rf.row();
                    boolean sawSupportedColumn = false;
                    List<String> ignoredColumns = new ArrayList<>();

                    // We'll take every column provided by the caller, and use it to write a record
                    for (Map.Entry<String, JsonElement> entry : record.entrySet()) {
                        String columnName = entry.getKey();
                        if (cf.getColumn(columnName) == null) {
                            wc.addWarning(WarningsContext.WarningType.LLM_TOOL_UNKNOWN_COLUMN, "Not appending unknown column: " + columnName, logger);
                            ignoredColumns.add(columnName);
                            continue;
                        }
                        if ((params.restrictColumns != null) && !params.restrictColumns.isEmpty()) {
                            if (!params.restrictColumns.contains(columnName)) {
                                continue;
                            }
                        }
                        if (entry.getValue().isJsonPrimitive()) {
                            sawSupportedColumn = true;
                            Column c = cf.column(columnName);
                            JsonPrimitive pv = entry.getValue().getAsJsonPrimitive();
                            // Numbers are tried as long first. The double path runs only if
                            // the value is not an exact long.
                            if (pv.isNumber()) {
                                try {
                                    // For example, 42 is stored as long 42. 3.5 fails
                                    // longValueExact and is stored as double 3.5, and 1e30 is too
                                    // large for a long and is also stored as a double.
                                    row.put(c, pv.getAsBigDecimal().longValueExact());
                                } catch (Exception e) {
                                    // If that doesn't work, put a double
                                    row.put(c, pv.getAsDouble());
                                }
                            } else {
                                // Non-numeric primitives, booleans included, are written as their
                                // string form, so true becomes "true".
                                row.put(c, pv.getAsString());
                            }
                        }
                    }

                    if (!ignoredColumns.isEmpty()) {
                        // The warning goes into the response whether the row is later written or
                        // rejected.
                        response = response.with("warning", "ignored columns: " + String.join(", ", ignoredColumns));
                    }

                    // If no usable value was given, the writer is cancelled and a "failed" status
                    // is returned instead of throwing. Leaving through this return skips the catch
                    // block, and the handler is still closed by try-with-resources.
                    if (!sawSupportedColumn) {
                        AgentToolRunner.AgentToolOutput ret = new AgentToolRunner.AgentToolOutput();
                        ret.output = response.with("status", "failed: the new row must have at least one existing and non-restricted column").get();

                        wr.cancel();

                        return ret;
                    }

                    // Caches are invalidated only after the row and the end of the stream have
                    // both been emitted, so a failed write never clears them.
                    wr.emitRow(row);
                    wr.lastRowEmitted();
                    invalidateCaches(dh);
                } catch (Throwable t) {
                    try {
                        wr.cancel();
                    } catch (Throwable cancelFailure) {
                        t.addSuppressed(cancelFailure);
                    }
                    throw new RuntimeException("Failed to write", t);
                }
            }
            // The "ok" status is only reached after the handler has been closed without error.
            AgentToolRunner.AgentToolOutput ret = new AgentToolRunner.AgentToolOutput();
            ret.output = response.with("status", "ok").get();
            return ret;
        }

        /**
         * Nothing to release: the handler and writer are scoped to each call of run.
         */
        @Override
        public void close() throws Exception {

        }

        /**
         * Clears the never-built mark on the dataset and publishes a DatasetChangedEvent, using
         * the dataset cached by init.
         */
        private void invalidateCaches(DatasetHandler dh) throws Exception {
            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveFull(dataset.getFullName());
            SerializedDataset sd = dataset.getModel();
            TaggableObjectsService.TaggableObjectRef ref = new TaggableObjectsService.TaggableObjectRef(loc.getProjectKey(), sd.getTaggableType(), sd.getId());

            // The dataset now holds data, so it is no longer considered never built
            if (neverBuiltComputablesCacheService.contains(ref)) {
                neverBuiltComputablesCacheService.remove(ref);
            }

            // Notify that the dataset changed, on all its partitions or on "NP" if there are none
            List<String> partitionsOrNP = new ArrayList<>();
            // A partitioned dataset that reports no partitions also falls back to "NP" in the step
            // below.
            if (dataset.getPartitioningSchema().isPartitioned()) {
                for (Partition p : dh.listPartitions()) {
                    partitionsOrNP.add(p.id());
                }
            }
            if (partitionsOrNP.isEmpty()) {
                partitionsOrNP = List.of("NP");
            }
            pubSub.publish(new DatasetChangedEvent(loc, partitionsOrNP));
        }
    }

    /**
     * One logger shared by META and Runner, used for the access-check warning and for the identity
     * logged on each append.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.agents.tools.datasets.append");
}
