/*
 * Exposes one configured dataset to an LLM agent as a row-lookup tool driven by a structured
 * filter. META describes the tool to the platform: its dataset dependency, the project access
 * check, a descriptor whose text lists the lookable columns and whose input schema requires a
 * filter, the confirmation text, and a factory for Runner. A Runner needs init before run, because
 * init autowires its services and loads the dataset that run reads. run rejects filters on
 * disallowed columns, pushes the filtered selection into an in-memory table, and turns each string
 * cell into typed JSON through toJsonValue, emitting the same values both as the answer and as
 * source records.
 */
package com.daltetra.dip.agents.tools.datasets;

import com.daltetra.dip.agents.tools.AgentTool;
import com.daltetra.dip.agents.tools.AgentToolMeta;
import com.daltetra.dip.agents.tools.AgentToolParams;
import com.daltetra.dip.agents.tools.AgentToolRunner;
import com.daltetra.dip.agents.tools.ToolAuthCtxResolver;
import com.daltetra.dip.agents.tools.filtering.SimpleFilter;
import com.daltetra.dip.agents.tools.utils.JsonSchema;
import com.daltetra.dip.agents.tools.utils.JsonSchemaElement;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalayer.memimpl.MemTableAppendingOutput;
import com.daltetra.dip.datasets.SamplingParam;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.UniversalSingleThreadPusher;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.ForbiddenObjectException;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class DatasetRowLookupTool {
    /**
     * One shared parser instance, used only by the BOOLEAN branch of toJsonValue.
     */
    private static final com.daltetra.dip.shaker.types.Boolean booleanMeaning = new com.daltetra.dip.shaker.types.Boolean();

    /**
     * Package-visible and static so Runner can reuse it; when strv is non-null, column must be
     * non-null because its type picks the branch.
     */
    static JsonElement toJsonValue(String strv, SchemaColumn column) {
        if (strv == null) {
            // a missing value becomes a JSON null
            return JsonNull.INSTANCE;
        }
        switch (column.getType()) {
        case STRING:
            // string columns are always returned as strings
            return new JsonPrimitive(strv);
        case BOOLEAN:
            // parse with the platform's boolean meaning, fall back to the raw string
            Boolean bv = booleanMeaning.parseNoFail(strv);
            return bv != null ? new JsonPrimitive(bv) : new JsonPrimitive(strv);
        default:
            // numeric values become numbers, anything else stays a string
            Object value = JsonUtils.stringToValue(strv);
            if (value instanceof Number) {
                return new JsonPrimitive((Number)value);
            } else {
                return new JsonPrimitive(strv);
            }
        }
    }

    /**
     * SINGLE_RECORD caps the selection at one row and answers with a flat object; MULTIPLE_RECORDS
     * caps it at maxRecords and answers with a "rows" array.
     */
    public static enum AnswerMode {
        SINGLE_RECORD, MULTIPLE_RECORDS
    }

    /**
     * A null or empty usableLookupColumns allows every column, and a null or empty returnedColumns
     * returns every schema column; maxRecords is read only in MULTIPLE_RECORDS mode.
     */
    public static class Params implements AgentToolParams {
        public String datasetRef;
        public List<String> usableLookupColumns;
        public List<String> returnedColumns;
        public AnswerMode retrievalMode = AnswerMode.SINGLE_RECORD;
        public int maxRecords = 5;
        public ToolAuthCtxResolver.InteractionUserMode datasetInteractionUserMode = ToolAuthCtxResolver.InteractionUserMode.AS_TOOL_RUNNER;
    }

    public static final AgentToolMeta META = new AgentToolMeta(false) {
        @Override
        public String getType() {
            return "DatasetRowLookup";
        }

        @Override
        public Class<? extends AgentToolParams> paramsClass() {
            return Params.class;
        }

        @Override
        public List<SavedModel.AgentDependency> getDependencies(AgentTool tool) {
            Params p = (Params)tool.getParamsCopyAs(Params.class);
            // Without a dataset the tool reports no dependency, as an empty list rather than null.
            if (p.datasetRef != null) {
                return Lists.newArrayList(new SavedModel.AgentDependency(ITaggingService.TaggableType.DATASET, p.datasetRef));
            }
            return new ArrayList<SavedModel.AgentDependency>();
        }

        @Override
        public void checkAccessDependency(AuthCtx authCtx, AgentTool tool) throws IOException, ForbiddenObjectException {
            Params p = (Params)tool.getParamsCopyAs(Params.class);
            // A tool with no dataset yet passes this check; its descriptor reports the missing
            // dataset instead.
            if (p.datasetRef == null) {
                logger.warn("No dataset selected. Skipping access check to dependency.");
                return;
            }

            // The reference is resolved relative to the tool's own project, and ProjectsService
            // checks that location against that same project.
            AnyLoc datasetLoc = AnyLoc.resolveSmart(tool.projectKey, p.datasetRef);
            SpringUtils.<ProjectsService>getBean(ProjectsService.class).failIfLocNotAvailableInProject(
                    ITaggingService.TaggableType.DATASET,
                    datasetLoc,
                    tool.projectKey);
        }


        @Override
        public AgentToolMeta.ToolDescriptor getResultingDescriptor(AuthCtx authCtx, String projectKey,AgentTool tool, JsonObject context) throws IOException {
            // A read transaction is opened below, so the caller must not already hold one on this
            // thread.
            TransactionContext.assertNoAttachedTransaction();
            Params p = (Params)tool.getParamsCopyAs(Params.class);
            ToolDescriptor td = new ToolDescriptor(tool.name);
            if (p.retrievalMode == AnswerMode.MULTIPLE_RECORDS) {
                // With maxRecords 5 this reads "Get records (up to 5) from the dataset", followed
                // by the dataset reference.
                td.description = "Get records (up to " + p.maxRecords + ") from the dataset";
            } else {
                td.description = "Get a single record from the dataset";
            }
            // The early return leaves the descriptor without an input schema, with the description
            // ending in "(error: no dataset selected)."
            if (p.datasetRef == null) {
                td.description += " (error: no dataset selected).";
                return td;
            }

            td.description += " " + p.datasetRef + "\n\n";
            td.description += "The columns that are available for you to lookup are:\n\n";

            DatasetsDAO datasetsDAO = SpringUtils.getBean(DatasetsDAO.class);
            TransactionService transactionService = SpringUtils.getBean(TransactionService.class);

            SerializedDataset sd;
            // The transaction covers only the DAO fetch; try-with-resources closes it before the
            // schema is read.
            try (Transaction t = transactionService.beginRead()) {
                AnyLoc datasetLoc = AnyLoc.resolveSmart(tool.projectKey, p.datasetRef);
                sd = datasetsDAO.getMandatoryUnsafe(datasetLoc);
            }
            // Collects the allowed columns in schema order; e.g. schema [id, name, email] with
            // usable [email] lists only email, and usable names absent from the schema drop out
            // silently.
            List<String> filterColumns = new ArrayList<>();
            for (SchemaColumn col : sd.getSchema().getColumns()) {
                if (p.usableLookupColumns != null && p.usableLookupColumns.size() > 0) {
                    if (!p.usableLookupColumns.contains(col.getName())) {
                        continue;
                    }
                }
                // The same list goes into the filter schema, so the LLM is offered only the
                // columns that run will accept.
                filterColumns.add(col.getName());
                td.description += "  * " + col.getName() + " (type: " + col.getType() + ")";
                if (StringUtils.isNotBlank(col.comment)) {
                    td.description += " description: " + col.comment;
                }
                td.description += "\n";
            }
            // Extra LLM guidance is appended after the column list, separated by a blank line.
            if (StringUtils.isNotBlank(tool.additionalDescriptionForLLM)) {
                td.description += "\n\n" + tool.additionalDescriptionForLLM;
            }

            td.inputSchema = JsonSchema.newObject(
                    "https://schemas.example/agents/tools/datasets/row-lookup/input",
                    "Lookup settings for a row of a dataset");

            // These names are handed to SimpleFilter to describe the filter grammar; "MATCHES
            // (regex)" carries its hint inside the name.
            List<String> supportedOperators = List.of("EQUALS", "NOT_EQUALS", "GREATER_THAN", "GREATER_OR_EQUAL", "LESS_THAN", "LESS_OR_EQUAL", "DEFINED", "NOT_DEFINED", "CONTAINS",
                    "MATCHES (regex)",
                    "IN_ANY_OF", "IN_NONE_OF",
                    "AND", "OR"
            );
            JsonSchemaElement filter = SimpleFilter.jsonSchemaElement("#/$defs/filter", supportedOperators, filterColumns);
            if (p.retrievalMode == AnswerMode.MULTIPLE_RECORDS) {
                filter.description = "The filter to search for the records";
            } else {
                filter.description = "The filter to search for the record";
            }
            // The filter element lives under $defs, the filter property only references it, and
            // withRequired makes the filter mandatory.
            td.inputSchema.$defs = new HashMap<>();
            td.inputSchema.$defs.put("filter", filter);
            td.inputSchema.properties.put("filter", JsonSchemaElement.ref("#/$defs/filter"));
            td.inputSchema.withRequired("filter");
            return td;
        }

        @Override
        public ToolCallDescription getToolCallDescription_NT(AuthCtx authCtx, String projectKey,AgentTool tool, LLMClient.FunctionTool descriptor, AgentToolRunner.AgentToolInput input) {
            // Builds the confirmation from params alone; each translate call supplies its English
            // fallback, and the first one also binds the "dataset" placeholder.
            TransactionContext.assertNoAttachedTransaction();
            Params p = (Params)tool.getParamsCopyAs(Params.class);
            TranslationService ts = SpringUtils.getBean(TranslationService.class);
            String description = ts.translate("AGENT_TOOLS.DATASET_LOOKUP.CONFIRM_LOOKUP", "I'm about to lookup in dataset <b>" + p.datasetRef + "</b> with the following filter.", "dataset", p.datasetRef) + "\n";

            description += "\n";
            description += ts.translate("AGENT_TOOLS.CONFIRM_PROCEED", "Do you want to proceed?");

            return new ToolCallDescription(description);
        }

        @Override
        public AgentToolRunner buildRunner(AuthCtx authCtx, String projectKey,AgentTool tool, boolean devKernel) throws CodedException {
            // The runner's source project is the tool's own project key, which init uses to
            // resolve datasetRef.
            return new Runner(authCtx, tool.projectKey, (Params)tool.getParamsCopyAs(Params.class));
        }
    };


    /**
     * Runs a single lookup per call; dataset and the autowired services stay null until init runs,
     * and no state besides dataset carries over between run calls.
     */
    public static class Runner implements AgentToolRunner {

        private Dataset dataset;

        private final Params params;
        private final String sourceProjectKey;
        private final AuthCtx authCtx;

        @Autowired
        private DatasetsDAO datasetsDAO;

        @Autowired
        private TransactionService transactionService;

        @Autowired
        private APITicketService apiTicketService;

        public Runner(AuthCtx authCtx, String sourceProjectKey, Params p) {
            this.authCtx = authCtx;
            this.sourceProjectKey = sourceProjectKey;
            this.params = p;
        }

        @Override
        public void init() throws IOException {
            // Autowiring must come first, because the transaction service and DAO are used right
            // below.
            SpringUtils.getInstance().autowire(this);
            // Unlike the descriptor, which tolerates a missing dataset, execution refuses a null
            // or blank reference.
            if (StringUtils.isBlank(params.datasetRef)) {
                throw new IllegalArgumentException("Dataset to lookup is not specified in tool");
            }

            SerializedDataset sd;
            try (Transaction t = transactionService.beginRead()) {
                sd = datasetsDAO.getMandatory(AnyLoc.resolveSmart(this.sourceProjectKey, params.datasetRef));
            }
            // The Dataset is built once here and reused by every run call.
            dataset = Dataset.fromSerialized(sd);
        }

        /**
         * Every column the filter names, including those nested under AND/OR, must be in
         * usableLookupColumns; with usable [email], a filter on name gives true, and with no
         * restriction this is always false.
         */
        private boolean filterContainsNonAllowedColumns(SimpleFilter sf) {
            if (params.usableLookupColumns != null && !params.usableLookupColumns.isEmpty()) {
                for (String columnName : sf.listColumnsNamesRecursively()) {
                    if (!params.usableLookupColumns.contains(columnName)) {
                        return true;
                    }

                }
            }
            return false;
        }

        @Override
        public AgentToolOutput run(AgentToolInput input) throws Exception {
            SimpleFilter sf = safeParseArgument(input, SimpleFilter.class, "filter");
            // The refusal is returned as a status object instead of an exception, so the agent
            // gets a readable failure; no source is attached.
            if (filterContainsNonAllowedColumns(sf)) {
                AgentToolOutput ret = new AgentToolOutput();
                ret.output = JF.obj().with("status", "failed: the filter includes columns that are not allowed to be used for lookup").get();
                return ret;
            }

            StreamableDatasetSelection sds = new StreamableDatasetSelection();
            sds.filter = sf.toRealFilter();
            // Enabling the converted filter makes the selection apply it when rows are pushed.
            sds.filter.enabled = true;
            logger.info("Performing lookup in dataset " + dataset.getFullName() + " with  filter: " + JSON.log(sds.filter));
            // Head-sequential sampling, together with the record cap set just below, limits how
            // many matching rows are collected.
            sds.samplingMethod = SamplingParam.SamplingMethod.HEAD_SEQUENTIAL;

            if (params.retrievalMode == AnswerMode.SINGLE_RECORD) {
                sds.maxRecords = 1;
            } else {
                sds.maxRecords = params.maxRecords;
            }
            MemTable table = new MemTable();
            MemTableAppendingOutput tableOutput = new MemTableAppendingOutput(table);

            // The identity used to read the dataset is resolved per call from the configured mode,
            // the runner's context and the ticket service, so it may differ from the runner's own
            // context.
            AuthCtx datasetInteractionAuthCtx = ToolAuthCtxResolver.resolveToolAuthCtx(this, input, params.datasetInteractionUserMode, this.authCtx, this.apiTicketService);
            logger.info("Performing lookup in dataset with mode: " + params.datasetInteractionUserMode + " identity: " + datasetInteractionAuthCtx.getIdentifier());

            // Fills table through tableOutput with the rows matching the selection.
            UniversalSingleThreadPusher.push(datasetInteractionAuthCtx, dataset, sds, tableOutput, table, table);

            logger.info("Enumeration found " + table.nrows() + " rows");

            List<String> fetchedColumns;
            // fetchedColumns also becomes sourceRecords.columns, so each source row's values line
            // up with it by index.
            if (params.returnedColumns != null && !params.returnedColumns.isEmpty()) {
                fetchedColumns = params.returnedColumns;
            } else {
                fetchedColumns = dataset.getSchema().columns.stream().map(SchemaColumn::getName).collect(Collectors.toList());
            }

            AgentToolOutput output = new AgentToolOutput();
            LLMClient.SourceRecords sourceRecords = new LLMClient.SourceRecords();
            sourceRecords.columns = fetchedColumns;
            sourceRecords.data = new ArrayList<>();

            JsonObject out = new JsonObject();

            // In single mode, no match yields {"response":"NO_MATCHING_RECORDS"} and no source
            // row; multiple mode instead yields an empty "rows" array.
            if (params.retrievalMode == AnswerMode.SINGLE_RECORD) {
                List<JsonElement> sourceRow = new ArrayList<>();
                if (table.nrows() > 0) {
                    for (String column : fetchedColumns) {
                        String strv = table.rows.get(0).get(column);
                        // Each value is typed using its schema column; a column in returnedColumns
                        // that is missing from the schema has no column to type against.
                        JsonElement elt = eltFromValue(strv, dataset.getSchema().getColumn(column));
                        sourceRow.add(elt);
                        out.add(column, elt);
                    }
                    sourceRecords.data.add(sourceRow);
                } else {
                    out.addProperty("response", "NO_MATCHING_RECORDS");
                }
            } else {
                JsonArray rows = new JsonArray();
                for (int i = 0; i < table.nrows(); i++) {
                    List<JsonElement> sourceRow = new ArrayList<>();
                    JsonObject row = new JsonObject();
                    for (String column : fetchedColumns) {
                        String strv = table.rows.get(i).get(column);
                        JsonElement elt = eltFromValue(strv, dataset.getSchema().getColumn(column));
                        sourceRow.add(elt);
                        row.add(column, elt);
                    }
                    rows.add(row);
                    sourceRecords.data.add(sourceRow);
                }
                out.add("rows", rows);
            }

            output.output = out;

            // The source carries one RECORDS item holding the same typed values as the answer,
            // described by a translated label that names the dataset.
            Source source = new Source();
            source.toolCallDescription = SpringUtils.<TranslationService>getBean(TranslationService.class)
                    .translate("AGENT_TOOLS.DATASET_LOOKUP.SOURCE_SEARCHED", "Searched records in " + params.datasetRef, "dataset", params.datasetRef);
            LLMClient.SourceItem item = new LLMClient.SourceItem();
            item.type = "RECORDS";
            item.records = sourceRecords;
            source.items.add(item);
            output.sources.add(source);

            return output;
        }


        /**
         * Keeps the per-cell conversion in one place shared with the static helper.
         */
        private JsonElement eltFromValue(String strv, SchemaColumn column) {
            return toJsonValue(strv, column);
        }

        /**
         * Nothing needs releasing, because each run builds its own table and selection.
         */
        @Override
        public void close() throws Exception {
            // nothing
        }
    }



    /**
     * META and Runner read this only when their methods run, so declaring it after them does not
     * leave it null when they use it.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.agents.tools.datasets.lookup");

}
