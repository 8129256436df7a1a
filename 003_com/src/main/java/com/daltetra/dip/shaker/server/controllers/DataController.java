/*
 * Serves the HTTP endpoints behind interactive data preparation and dataset charts. Handlers run a
 * preparation script over a sample of a dataset or a streaming endpoint, then return table chunks,
 * CSV text, column analyses, pattern and expression previews, pivot responses and chart metadata.
 * Most handlers follow one order. They parse the request, open a read transaction, resolve the
 * user and check project, object and script-code permissions, and load the dataset or endpoint.
 * They close the transaction and only then build the sample through DataService.get_NOTRANSACTION.
 * Longer work is wrapped in FutureThread subclasses handed to FutureService. shortenStepsListTo
 * truncates a script to the step being edited for the expression, UDF and expression-repair
 * endpoints.
 */
package com.daltetra.dip.shaker.server.controllers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.FeatureFlags;
import com.daltetra.dip.SmartObjectRef;
import com.daltetra.dip.charts.ai.AIChartService;
import com.daltetra.dip.charts.ai.AIChartSuggestionService;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.StreamingEndpointsDAO;
import com.daltetra.dip.data.currency.CurrencyDataUtils;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemRow;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalayer.memimpl.MemTableAppendingOutput;
import com.daltetra.dip.datasets.ColoringDefinition;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.DatasetSelection;
import com.daltetra.dip.datasets.elasticsearch.ElasticSearchIndex;
import com.daltetra.dip.datasets.elasticsearch.InteractiveSearchService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.expressions.ExpressionFixingService;
import com.daltetra.dip.expressions.GrokExpression;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.i18n.UserLocaleAware;
import com.daltetra.dip.labeling.ImageViewSettings;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.metrics.MetricsComputationService;
import com.daltetra.dip.metrics.MetricsService;
import com.daltetra.dip.naming.ASCIITransliterator;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.pivot.backend.PivotTablesService;
import com.daltetra.dip.pivot.backend.model.ColumnSummary;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableResponse;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.pivot.frontend.excel.ExcelChartService;
import com.daltetra.dip.pivot.frontend.model.ChartDef;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.pivot.frontend.model.FontFormatting;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.datasets.EditableDatasetService;
import com.daltetra.dip.server.services.AchievementsService;
import com.daltetra.dip.server.services.ExploresService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.CachingUseCase;
import com.daltetra.dip.shaker.DateRelativeFilterHelper;
import com.daltetra.dip.shaker.ShakerUtils;
import com.daltetra.dip.shaker.analysis.CategoryClusterer;
import com.daltetra.dip.shaker.filter.FilterRequest;
import com.daltetra.dip.shaker.model.ChartSampleMetadataRequest;
import com.daltetra.dip.shaker.model.ChartsOnDatasetDataSpec;
import com.daltetra.dip.shaker.model.GroupScriptStep;
import com.daltetra.dip.shaker.model.ProcessorScriptStep;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.model.StepParams;
import com.daltetra.dip.shaker.model.VerySimpleTable;
import com.daltetra.dip.shaker.processors.expr.CreateColumnWithGREL;
import com.daltetra.dip.shaker.processors.expr.PreviousRowsBuffer;
import com.daltetra.dip.shaker.processors.expr.TextSimplifier;
import com.daltetra.dip.shaker.processors.geo.GeoJSONUtils;
import com.daltetra.dip.shaker.processors.numbers.CurrencyConverterAlgorithm;
import com.daltetra.dip.shaker.processors.transform.interactivedatapreparation.InteractiveDataPreparationService;
import com.daltetra.dip.shaker.processors.transform.interactivedatapreparation.InteractiveExtractor;
import com.daltetra.dip.shaker.processors.udf.PythonParameter;
import com.daltetra.dip.shaker.processors.udf.PythonUDF;
import com.daltetra.dip.shaker.server.AICompletionService;
import com.daltetra.dip.shaker.server.ChartSampleMetaDataService;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.shaker.server.RefreshTableService;
import com.daltetra.dip.shaker.server.SampleMetadata;
import com.daltetra.dip.shaker.server.SerializedMemTableV2;
import com.daltetra.dip.shaker.server.SerializedTableChunk;
import com.daltetra.dip.shaker.server.StepInitException;
import com.daltetra.dip.shaker.server.TableColoringService;
import com.daltetra.dip.shaker.services.SuggestionEngineService;
import com.daltetra.dip.shaker.services.smartdate.SmartDateService;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.LocalDateTime;
import com.daltetra.dss.shadelib.org.joda.time.ReadableInterval;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.reflect.TypeToken;
import com.google.refine.expr.ExpressionUtils;
import com.google.refine.grel.GrelControlFunctionRegistry;
import com.google.refine.udaf.UdafControlFunctionRegistry;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.NDC;
import org.locationtech.jts.io.ParseException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;


@Controller
public class DataController extends DIPInternalControllerBase {
    /**
     * Fallback byte cap for CSV copies of a sample: 250 × 1024 × 1024 = 262,144,000 bytes.
     * getSampleAsCSV and getCaptureAsCSV pass it as the default of the
     * dku.exports.maxBytesCopySampleToClipboard property, so a configured property value takes
     * precedence.
     */
    private static final int DEFAULT_MAX_BYTES_COPY_TO_CLIPBOARD = 250 * 1024 * 1024;

    static {
        DKUtils.forceInit(PivotTableRequest.class);
        DKUtils.forceInit(PivotTableResponse.class);
    }

    /**
     * Builds prepared samples. Most data endpoints below get their MemTable from get_NOTRANSACTION
     * here, called after the read transaction that checked permissions has been closed.
     */
    @Autowired
    private DataService service;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private PivotTablesService tablesService;

    @Autowired
    private ChartSampleMetaDataService chartSampleMetaDataService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private StreamingEndpointsDAO streamingEndpointsDAO;

    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private ExploresService exploresService;

    @Autowired
    private DatasetAccessService datasetAccessService;

    @Autowired
    private TransactionService transactionService;

    /**
     * Runs FutureThread jobs. Handlers that return a FutureResponse pass a thread and a wait
     * value: 2000 for the refresh endpoints, 0 for the other futures. They then write or return
     * whatever response comes back.
     */
    @Autowired
    private FutureService futureService;

    @Autowired
    private AchievementsService achievementService;

    @Autowired
    private ExcelChartService excelChartService;

    @Autowired
    private ExpressionFixingService expressionFixingService;

    @Autowired
    private EditableDatasetService editableDatasetService;


    @Autowired
    private TableColoringService tableColoringService;

    @Autowired
    private VariablesService variablesService;

    @Autowired
    private MetricsService metricsService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private InteractiveDataPreparationService interactiveDataPreparationService;

    @Autowired
    private InteractiveSearchService interactiveSearchService;

    @Autowired
    private AICompletionService aiCompletionService;

    @Autowired
    private RefreshTableService refreshTableService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private AIChartService aiChartService;

    @Autowired
    private AIChartSuggestionService aiChartSuggestionService;

    @Autowired
    private LicenseStatusService licenseStatusService;

    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;

    /**
     * Shared by the future threads and the UDF validation path to report failures; those paths log
     * and then either rethrow or return a response with ok set to false.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.shaker.controller");


    /**
     * Describes a sample refresh to the future machinery: action refresh_sample, a single target
     * naming the sample part of the dataset, and a fixed display label. The streaming endpoint
     * overload below builds the same shape with an endpoint target.
     */
    public static FuturePayload buildFuturePayload(Dataset dataset) {
        FuturePayload fp = new FuturePayload();
        fp.action = "refresh_sample";
        fp.targets.add(DSSFuturePayloadUtils.forDataset(dataset).withPart("sample"));
        fp.displayName = "Refreshing table";
        return fp;
    }

    /**
     * Same payload as the dataset overload, but targeting the sample part of a streaming endpoint.
     * RefreshCaptureFutureThread calls it once in its constructor and keeps the result for
     * getPayload.
     */
    public static FuturePayload buildFuturePayload(StreamingEndpoint streamingEndpoint) {
        FuturePayload fp = new FuturePayload();
        fp.action = "refresh_sample";
        fp.targets.add(DSSFuturePayloadUtils.forStreamingEndpoint(streamingEndpoint).withPart("sample"));
        fp.displayName = "Refreshing table";
        return fp;
    }

    /**
     * Background refresh of a streaming endpoint's prepared sample. refreshCapture constructs it,
     * sets requestedSampleId and frequest, and hands it to FutureService. execute then runs the
     * script, fills result, and awards achievements based on script length and elapsed time.
     */
    class RefreshCaptureFutureThread extends FutureThread<SerializedMemTableV2> {
        final StreamingEndpoint streamingEndpoint;
        /**
         * Not final and package-visible because refreshCapture assigns it, together with frequest,
         * after construction. That must happen before the thread runs, since execute reads both.
         */
        String requestedSampleId;
        final SerializedShakerScript sss;
        FilterRequest frequest;
        /**
         * Forwarded to get_NOTRANSACTION in the position where the service takes its allowCache
         * flag.
         */
        boolean allowCache;
        private final FuturePayload futurePayload;
        /**
         * Created empty when the thread is built and filled in place by execute. getResult hands
         * back this same object, so it only holds table data once execute has filled it.
         */
        SerializedMemTableV2 result = new SerializedMemTableV2();

        public RefreshCaptureFutureThread(DSSAuthCtx owner, StreamingEndpoint streamingEndpoint, SerializedShakerScript sss, boolean allowCache) {
            super(owner);
            this.streamingEndpoint = streamingEndpoint;
            this.sss = sss;
            this.allowCache = allowCache;
            this.futurePayload = buildFuturePayload(streamingEndpoint);
        }

        @Override
        public FuturePayload getPayload() {
            return futurePayload;
        }

        @Override
        public SerializedMemTableV2 getResult() {
            return result;
        }

        /**
         * Returns 0 for every capture refresh; the value does not depend on the script or the
         * endpoint.
         */
        @Override
        public double getDangerosity() {
            return 0;
        }

        /**
         * Runs the refresh. The order is: award a script-length achievement, time the sample
         * computation and the fill, then award at most one slow-run achievement. Any exception is
         * logged and rethrown, and the NDC entry is popped in every case.
         */
        public void execute() throws Exception {
            // Log lines emitted during the run carry the project key and endpoint id through
            // log4j's NDC stack. The finally block pops the entry so the thread's context stack
            // stays balanced even on failure.
            NDC.push("refresh-table: " + streamingEndpoint.getProjectKey() + "-" + streamingEndpoint.getId());
            try {
                // Thresholds are checked largest first, so only one is won. A 25-step script wins
                // NOT_QUITE_PARKINSON, a 7-step script wins APPRENTICE_BARTENDER, and a 3-step
                // script wins nothing.
                if (sss.steps.size() >= 20) {
                    achievementService.win(owner, AchievementsService.AchievementId.NOT_QUITE_PARKINSON);
                } else if (sss.steps.size() >= 5) {
                    achievementService.win(owner, AchievementsService.AchievementId.APPRENTICE_BARTENDER);
                }
                long before = System.currentTimeMillis();
                // The service receives a deep copy of the script, so whatever the run does to its
                // copy leaves sss as it was. The fill call below reads that original sss.
                MemScriptRunner.TableWithReport twr = service.get_NOTRANSACTION(streamingEndpoint, sss.deepCopy(), requestedSampleId, frequest, allowCache, owner);

                // The fill holds the table's monitor. getTableChunk, getGrokExpressionSample and
                // getCaptureChunk lock the same object while reading from it, so fills of a shared
                // table object do not interleave.
                synchronized(twr.table) {
                    result.fill(twr, sss, 64 , 32 );
                }
                long after = System.currentTimeMillis();
                // Elapsed time covers both the script run and the fill. Checks go from the largest
                // bound down: 70,000 ms gives SLOW_SHAKE_3, 30,000 ms gives SLOW_SHAKE_2, 12,000
                // ms gives SLOW_SHAKE_1, and 9,000 ms gives nothing.
                if (after - before > 60000) {
                    achievementService.win(owner, AchievementsService.AchievementId.SLOW_SHAKE_3);
                } else if (after - before > 25000) {
                    achievementService.win(owner, AchievementsService.AchievementId.SLOW_SHAKE_2);
                } else if (after - before > 10000) {
                    achievementService.win(owner, AchievementsService.AchievementId.SLOW_SHAKE_1);
                }
            } catch (Exception e) {
                // Logged here and then rethrown unchanged, so the failure still reaches the future
                // machinery instead of being swallowed.
                logger.error("Failed to get table data", e);
                throw e;
            } finally {
                NDC.pop();
            }
        }
    }


    /**
     * Background job that checks an expression and evaluates it on the first rows of a sample. The
     * sample comes from the script that validateExpression has already truncated to just before
     * the edited step. Every exception in compute is caught and turned into a response with ok
     * false, so the future ends with a ValidateExpressionResponse rather than an error.
     */
    class ValidateAndPreviewGrelExpressionFutureThread extends SimpleFutureThread<ValidateExpressionResponse> {

        private final String projectKey;
        private final Dataset dataset;
        private final String requestedSampleId;
        private final SerializedShakerScript sss;
        private final String expression;
        private final boolean avoidRepeatingFormulaInError;
        /**
         * Name of the column the edited step creates, or null when that step is not a
         * CreateColumnWithGREL processor. It decides which displayed column is dropped and is
         * passed to the previous-rows buffer.
         */
        private final String outputColumn;

        public ValidateAndPreviewGrelExpressionFutureThread(DSSAuthCtx owner, String projectKey, Dataset dataset, SerializedShakerScript sss, String expression,
                                                            String requestedSampleId, boolean avoidRepeatingFormulaInError, String outputColumn) {
            super(owner);
            this.projectKey = projectKey;
            this.dataset = dataset;
            this.requestedSampleId = requestedSampleId;
            this.sss = sss;
            this.expression = expression;
            this.avoidRepeatingFormulaInError = avoidRepeatingFormulaInError;
            this.outputColumn = outputColumn;
        }

        @Override
        public FuturePayload getPayload() {
            // Builds a fresh simple payload on each call, with a fixed action id and label;
            // nothing in it depends on the dataset or the expression.
            return FuturePayload.newSimple("validate_and_preview_grel_expression", "Validate and preview expression");
        }

        @Override
        public ValidateExpressionResponse compute() throws Exception {
            ValidateExpressionResponse vgr = new ValidateExpressionResponse();

            NDC.push("grel-preview: " + dataset.getProjectKey() + "-" + dataset.getName());
            logger.info("Starting validation of expression " + expression);
            try {
                VariablesContext vc = variablesService.getForProject(projectKey);
                // Project variables are expanded in the expression text first. The same context is
                // attached to the expression afterwards, so references are resolved against one
                // project both when parsing and when evaluating.
                String expandedExpression = vc.expand(expression);
                Expression expr = new Expression( expandedExpression, null, null, null, avoidRepeatingFormulaInError);
                // Built from sss as validateExpression left it, truncated before the edited step,
                // so the expression sees the columns present just before that step would run.
                MemTable table = service.get_NOTRANSACTION(dataset, sss, requestedSampleId, null,true, owner).table;

                expr.setColumnFactory(table);
                expr.setVariablesContext(vc);
                // The displayed columns are the variables the expression reads, with the
                // pseudo-column Sample output inserted at index 0. Each preview row follows that
                // order, with the computed result first.
                List<String> inputColumns = new ArrayList<>(expr.getVariables());
                inputColumns.add(0, "Sample output");

                List<String> sampleColumns = new ArrayList<>(inputColumns);
                // If the edited step writes to a column that the dataset schema lacks, that name
                // is removed from the displayed columns, because the sample built before the step
                // cannot hold values for it. A name that is already a schema column stays and
                // shows its current values.
                if (outputColumn != null && dataset.getSchema().getColumns().stream().noneMatch(c -> c.getName().equals(outputColumn))) {
                    sampleColumns.remove(outputColumn);
                }
                
                VerySimpleTable vst = new VerySimpleTable(sampleColumns);
                
                // Keeps earlier rows for expressions that refer to previous rows. Rows are added
                // below only when needBuffering reports the expression uses them.
                PreviousRowsBuffer previousRowsBuffer = new PreviousRowsBuffer(expr);

                // At most ten rows are evaluated. A 4-row sample gives 4 preview rows; a 500-row
                // sample gives 10.
                for(int i = 0; i < table.nrows() && i < 10; i++) {
                    MemRow tableRow = table.rows.get(i);
                    Object out = expr.evaluate(tableRow, previousRowsBuffer.getPreviousRows());
                    // An error result is kept as text with an ERROR: prefix instead of ending the
                    // loop, so one failing row still leaves the remaining rows in the preview.
                    if (ExpressionUtils.isError(out)) {
                        out = "ERROR: " + out;
                    }
                    VerySimpleTable.Row outRow = vst.newRow();
                    // A null result stays null. A LocalDateTime result has the T between its date
                    // and time parts replaced by a space. Any other result uses toString.
                    String outValue = out == null ? null : (out instanceof LocalDateTime ? out.toString().replace('T', ' ') : out.toString());
                    outRow.with(outValue);
                    // Starts at 1 because index 0 is the Sample output cell already written. Each
                    // remaining cell is the row's stored value for that input column.
                    for (int colIdx = 1; colIdx < sampleColumns.size(); colIdx++) {
                        String columnName = sampleColumns.get(colIdx);
                        String value = tableRow.get(table.column(columnName));
                        outRow.with(value);
                    }
                    // The row is buffered with its computed result under outputColumn, so
                    // evaluating a later row can see values this step produced for earlier rows.
                    if (previousRowsBuffer.needBuffering()) {
                        previousRowsBuffer.addRow(tableRow, table, outputColumn, out);
                    }
                }
                // The two hints exclude each other: the numval hint can only be set when the
                // concatenation hint is false.
                vgr.displayConcatMessage = expr.hasPlusWithNotNumeric();
                vgr.displayNumvalMessage = !vgr.displayConcatMessage && expr.hasArithmeticOperatorWithNotNumeric();
                vgr.ok = true;
                vgr.table = vst;
            } catch (StepInitException e) {
                logger.info("Validate GREL failed", e);
                vgr.ok = false;
                vgr.message = e.getCause().getMessage();
                return vgr;
            } catch (Exception e) {
                logger.info("Validate GREL failed", e);
                vgr.ok = false;
                vgr.message = e.getMessage();
                return vgr;
            } finally {
                NDC.pop();
            }
            return vgr;
        }
    }

    /**
     * Background job returning up to ten values of one column from a sample. previewColumn gives
     * it a copy of the explore script with every step removed, so the values are those of the
     * unprepared sample.
     */
    class PreviewColumnFutureThread extends SimpleFutureThread<PreviewColumnResponse> {

        private final Dataset dataset;
        private final SerializedShakerScript sss;
        private final String columnName;

        public PreviewColumnFutureThread(DSSAuthCtx owner, Dataset dataset, SerializedShakerScript sss, String columnName) {
            super(owner);
            this.dataset = dataset;
            this.sss = sss;
            this.columnName = columnName;
        }

        @Override
        public FuturePayload getPayload() {
            return FuturePayload.newSimple("preview_column", "Preview column");
        }

        @Override
        public PreviewColumnResponse compute() throws Exception {
            PreviewColumnResponse response = new PreviewColumnResponse();

            NDC.push("preview-column: " + dataset.getProjectKey() + "-" + dataset.getName() + "-" + columnName);
            try {
                // Passes null for both the sample id and the filter request, unlike the handlers
                // that forward a client-chosen sample.
                MemTable table = service.get_NOTRANSACTION(dataset, sss, null, null, true, owner).table;

                List<String> inputColumns = Collections.singletonList(columnName);
                VerySimpleTable vst = new VerySimpleTable(inputColumns);

                int rowCount = table.nrows();
                // Reads the named column from each of the first ten rows at most; a sample with 3
                // rows yields a 3-row preview.
                for(int i = 0; i < rowCount && i < 10; i++) {
                    String value = table.rows.get(i).get(columnName);
                    vst.newRow().with(value);
                }
                response.ok = true;
                response.table = vst;
            } catch (Exception e) {
                logger.info("Preview column failed", e);
                response.ok = false;
                response.message = e.getMessage();
                return response;
            } finally {
                NDC.pop();
            }
            return response;
        }
    }


    /**
     * Pairs a column summary with the user resolved while computing it. The AI chart endpoints can
     * then start their futures with that same user without a second lookup.
     */
    record ColumnSummaryWithAuth(ColumnSummary columnSummary, AuthCtx authCtx) {}

    /**
     * Starts or resumes a sample refresh for a dataset. Building the job, including its inputs and
     * caching mode, is delegated to RefreshTableService.getRefreshTableFuture, which receives the
     * user, both project keys, the script, the filters and the requested sample id.
     */
    @AuditedCall({"msgType", "dataset-read-data-sample", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping({ "/api/shaker/refresh-table" })
    public void refreshTable(HttpServletRequest req, HttpServletResponse resp,
                                          @RequestParam String contextProjectKey,
                                          @RequestParam String projectKey,
                                          @RequestParam String datasetName,
                                          @RequestParam String data,
                                          @RequestParam(value="allowCache", required=false, defaultValue="false") boolean allowCache,
                                          @RequestParam(value= "filters", required=false, defaultValue="")  String filters,
                                          @RequestParam("requestedSampleId") String requestedSampleId,
                                          @RequestParam(value="nbCols", required=false)Integer nbCols,
                                          @RequestParam(value= "isForPreview", required=false, defaultValue="false")boolean isForPreview
                                          ) throws Exception {
        // Parsed before the transaction opens, so a malformed data parameter fails before any user
        // lookup.
        SerializedShakerScript sss = JSON.parse(data, SerializedShakerScript.class);
        RefreshTableService.RefreshTableFutureThread ft;
        try (Transaction t = transactionService.beginRead()){
            DSSAuthCtx user = (DSSAuthCtx) authService.getMandatoryUser(req);
            // The isForPreview flag only chooses the caching use case: PREVIEW when true, EXPLORE
            // otherwise, including when the parameter is absent.
            CachingUseCase cachingUseCase = isForPreview ? CachingUseCase.PREVIEW : CachingUseCase.EXPLORE;
            // The future is created inside the read transaction. nbCols is optional and passes
            // through as null when the client omits it, and the filters string is parsed into a
            // FilterRequest at this point.
            ft = refreshTableService.getRefreshTableFuture(user, projectKey, contextProjectKey, datasetName, sss, allowCache, nbCols, cachingUseCase, JSON.parse(filters, FilterRequest.class), requestedSampleId);

        }
        // Runs after the transaction has closed, so the possibly long sample computation does not
        // hold it. The future service gets 2000 as its wait argument, and the FutureResponse it
        // returns is written as JSON.
        writeJSON(resp, futureService.runFuture(ft, 2000, new TypeToken<FutureResponse<SerializedMemTableV2>>(){}));
    }

    /**
     * Refreshes the prepared sample of a streaming endpoint through RefreshCaptureFutureThread.
     * The same 2000 wait value is used as in refreshTable.
     */
    @AuditedCall({"msgType", "dataset-read-data-sample", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping({ "/api/shaker/refresh-capture" })
    public void refreshCapture(HttpServletRequest req, HttpServletResponse resp,
                                          @RequestParam String contextProjectKey,
                                          @RequestParam String projectKey,
                                          @RequestParam String streamingEndpointId,
                                          @RequestParam String data,
                                          @RequestParam(value="allowCache", required=false, defaultValue="false") boolean allowCache,
                                          @RequestParam(value= "filters", required=false, defaultValue="")  String filters,
                                          @RequestParam("requestedSampleId") String requestedSampleId
                                          ) throws Exception {
        RefreshCaptureFutureThread ft;
        try (Transaction t = transactionService.beginRead()){
            DSSAuthCtx user = (DSSAuthCtx) authService.getMandatoryUser(req);
            // Streaming endpoints are guarded by project-level READ_CONF here and in the other
            // capture handlers, whereas the dataset handlers use per-object read checks.
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            StreamingEndpoint se = streamingEndpointsDAO.getMandatory(projectKey, streamingEndpointId);
            ft = new RefreshCaptureFutureThread(user, se, JSON.parse(data, SerializedShakerScript.class), allowCache);
            // The thread is passed to Spring for autowiring before it is configured further and
            // run.
            SpringUtils.getInstance().autowire(ft);
            // These asserts only execute when the JVM runs with assertions enabled; otherwise they
            // have no effect.
            assert ft.sss != null;
            assert ft.sss.origin != null;
            // Script code permission is checked on the parsed script, the same object the thread
            // later copies and runs.
            ShakerUtils.checkScriptCodePermission(user, ft.sss);
            // Must be assigned before runFuture below, because execute reads both fields when
            // building the sample.
            ft.requestedSampleId = requestedSampleId;
            ft.frequest = (FilterRequest) JSON.parse(filters, FilterRequest.class);
        }
        writeJSON(resp, futureService.runFuture(ft, 2000, new TypeToken<FutureResponse<SerializedMemTableV2>>(){}));
    }

    /**
     * Returns the stored content of an editable dataset. The user needs project READ_CONF and
     * read/use access to the dataset, whose name may be a smart name resolved against projectKey.
     * checkEditable runs before get, so a dataset that fails that check is never read.
     */
    @AuditedCall({"msgType", "dataset-editable-read", "projectKey", "${projectKey}",  "datasetName", "${dataset}" })
    @RequestMapping(value = "/api/datasets/editable/get")
    public void getEditableDataset(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String dataset) throws Exception {
        EditableDatasetService.EditableDatasetGetResult res;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            projectsService.failIfNoDatasetReadUseAccess(user, AnyLoc.resolveSmart(projectKey, dataset), projectKey);

            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, dataset);
            Dataset ds = datasetAccessService.getMandatory(loc);
            editableDatasetService.checkEditable(ds);
            res = editableDatasetService.get(ds);
        }

        writeJSON(resp, res);
    }

    /**
     * Returns a window of the prepared sample. The window starts at firstRow and firstCol and
     * spans nbRows by nbCols, laid out by SerializedTableChunk with the script's coloring and
     * column selection.
     */
    @AuditedCall({"msgType", "dataset-read-data-sample", "projectKey", "${projectKey}",  "datasetName", "${datasetName}" })
    @RequestMapping({ "/api/shaker/get-table-chunk" })
    public void getTableChunk(HttpServletRequest req, HttpServletResponse resp, @RequestParam String contextProjectKey,
            @RequestParam String projectKey,
            @RequestParam String datasetName,
            @RequestParam String data,
                                           @RequestParam String requestedSampleId,
                                           @RequestParam int firstRow,
                                           @RequestParam int nbRows,
                                           @RequestParam int firstCol,
                                           @RequestParam int nbCols,
                                           @RequestParam String filters
                                           ) throws Exception {
        SerializedShakerScript ss = JSON.parse(data, SerializedShakerScript.class);
        AuthCtx user;
        Dataset ds;
        try (Transaction t = transactionService.beginRead()){
            user = authService.getMandatoryUser(req);

            // With a context project, access is checked as dashboard read of the dataset reference
            // from that context. With a blank context, the dataset's READ permission is checked
            // directly, whatever context the dataset is reached from.
            if (StringUtils.isNotBlank(contextProjectKey)) {
                projectsService.failIfNoDashboardReadPermission(user, SmartObjectRef.fromResolved(ITaggingService.TaggableType.DATASET, projectKey, datasetName, contextProjectKey), contextProjectKey);
            } else {
                projectsService.checkPermissionRegardlessOfContext(user, projectKey, ITaggingService.TaggableType.DATASET, datasetName, SerializedProject.ReaderAuthorization.Mode.READ);
            }

            ds = datasetAccessService.getMandatory(projectKey, datasetName);
            ShakerUtils.checkScriptCodePermission(user, ss);
        }
        // Computed outside the transaction from a deep copy, so ss keeps the client's coloring and
        // column selection for the fill below. The filters string is parsed here, at call time.
        MemScriptRunner.TableWithReport twr = service.get_NOTRANSACTION(ds, ss.deepCopy(), requestedSampleId, JSON.parse(filters, FilterRequest.class), true, user);
        SerializedTableChunk stc = new SerializedTableChunk(firstRow, nbRows, firstCol, nbCols);
        synchronized(twr.table) {
            stc.fill(twr.table, twr.filters, ss.coloring, ss.columnsSelection);
        }
        writeJSON(resp, stc);
    }

    /**
     * Returns the whole prepared sample as CSV text, limited by the configured byte cap and
     * restricted to the script's column selection and the filters reported by the run. Spring
     * converts the data and filters parameters into objects itself here, unlike the handlers that
     * call JSON.parse.
     */
    @AuditedCall({"msgType", "dataset-read-data-sample", "projectKey", "${projectKey}",  "datasetName", "${datasetName}" })
    @RequestMapping("/api/shaker/get-sample-as-csv")
    @ResponseBody
    public MemTable.TableString getSampleAsCSV(HttpServletRequest req,
            @RequestParam String contextProjectKey,
            @RequestParam String projectKey,
            @RequestParam String datasetName,
            @RequestParam("data") SerializedShakerScript script,
            @RequestParam String requestedSampleId,
            @RequestParam FilterRequest filters) throws Exception {
        AuthCtx user;
        Dataset dataset;

        try (Transaction ignored = transactionService.beginRead()){
            user = authService.getMandatoryUser(req);

            if (StringUtils.isNotBlank(contextProjectKey)) {
                projectsService.failIfNoDashboardReadPermission(user, SmartObjectRef.fromResolved(ITaggingService.TaggableType.DATASET, projectKey, datasetName, contextProjectKey), contextProjectKey);
            } else {
                projectsService.checkPermissionRegardlessOfContext(user, projectKey, ITaggingService.TaggableType.DATASET, datasetName, SerializedProject.ReaderAuthorization.Mode.READ);
            }

            // Runs before the dataset is loaded and before any sample is computed, so a refusal
            // costs no data access.
            DataService.checkCanGetSampleAsCSV();

            ShakerUtils.checkScriptCodePermission(user, script);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
        }
        MemScriptRunner.TableWithReport tableWithReport = service.get_NOTRANSACTION(dataset, script.deepCopy(), requestedSampleId, filters, true, user);
        // The byte cap comes from dku.exports.maxBytesCopySampleToClipboard when that property is
        // set, and otherwise from the 262,144,000-byte default.
        return tableWithReport.table.toCSV(DKUApp.getProperty("dku.exports.maxBytesCopySampleToClipboard", DEFAULT_MAX_BYTES_COPY_TO_CLIPBOARD), script.columnsSelection, tableWithReport.filters);
    }

    /**
     * Starts an interactive paginated search over a dataset's search index. No sample is computed
     * here: whatever startSearchFuture returns is written as JSON.
     */
    @AuditedCall({"msgType", "dataset-search", "projectKey", "${projectKey}",  "datasetName", "${datasetName}", "data", "${data}", "searchQuery", "${searchQuery}" })
    @RequestMapping(value = "/api/shaker/interactive-es-search", method = {RequestMethod.POST})
    public void getElasticSearchDocumentFrom(HttpServletRequest req, HttpServletResponse resp,
                                             @RequestParam String data,
                                             @RequestParam String contextProjectKey,
                                             @RequestParam String projectKey,
                                             @RequestParam String datasetName,
                                             @RequestParam ElasticSearchIndex.ESQueryBuilder.PaginatedInteractiveSearchQuery searchQuery) throws Exception {
        SerializedShakerScript sss = JSON.parse(data, SerializedShakerScript.class);
        DSSAuthCtx user;
        Dataset ds;
        try (Transaction t = transactionService.beginRead()){
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            ds = datasetAccessService.getMandatory(projectKey, datasetName);
            SmartObjectRef objectRef = SmartObjectRef.fromResolved(ITaggingService.TaggableType.DATASET, projectKey, datasetName, contextProjectKey);
            // Access is checked as dashboard read from contextProjectKey, inside the same
            // transaction and after the dataset has been loaded.
            projectsService.failIfNoDashboardReadPermission(user, objectRef, contextProjectKey);
            assert sss != null;
            assert sss.origin != null;
            // Any coloring sent with the script is switched to the FILL_ONLY scheme before the
            // search starts; a script without coloring is left without it.
            if (sss.coloring != null) {
                sss.coloring.scheme = ColoringDefinition.TableColoringScheme.FILL_ONLY;
            }
            ShakerUtils.checkScriptCodePermission(user, sss);
        }
        writeJSON(resp, interactiveSearchService.startSearchFuture(user, ds, sss, searchQuery, false));
    }


    /**
     * Shows where a grok pattern matches in a window of the prepared sample. Each returned cell
     * gets its capture offsets and overall match offset, plus counts of processed and matched
     * cells.
     */
    @AuditedCall({"msgType", "dataset-read-data-sample", "projectKey", "${projectKey}",  "datasetName", "${datasetName}" })
    @RequestMapping("/api/shaker/get-grok-sample")
    @ResponseBody
    public GrokExpression.SampleResponse getGrokExpressionSample(HttpServletRequest req, HttpServletResponse resp,
                                                         @RequestParam String contextProjectKey,
                                                         @RequestParam String projectKey,
                                                         @RequestParam String datasetName,
                                                         @RequestParam SerializedShakerScript data,
                                                         @RequestParam String requestedSampleId,
                                                         @RequestParam int firstRow,
                                                         @RequestParam int nbRows,
                                                         @RequestParam int firstCol,
                                                         @RequestParam int nbCols,
                                                         @RequestParam String grokExpression) throws Exception {
        GrokExpression.SampleResponse gesr = new GrokExpression.SampleResponse();
        AuthCtx user;
        Dataset ds;
        try (Transaction t = transactionService.beginRead()){
            user = authService.getMandatoryUser(req);
            projectsService.failIfNoDashboardReadPermission(user, SmartObjectRef.fromResolved(ITaggingService.TaggableType.DATASET, projectKey, datasetName, contextProjectKey), contextProjectKey);
            ds = datasetAccessService.getMandatory(projectKey, datasetName);
            ShakerUtils.checkScriptCodePermission(user, data);
        }
        MemScriptRunner.TableWithReport twr = service.get_NOTRANSACTION(ds, data.deepCopy(), requestedSampleId, null, true, user);
        // The window is clamped to the sample's size. If 50 rows and 40 columns are requested on a
        // sample of 30 rows and 12 columns, the chunk covers 30 rows and 12 columns. firstRow and
        // firstCol are used as given.
        int returnedRows = Math.min(nbRows, twr.table.rows.size());
        int returnedCols = Math.min(nbCols, twr.table.columnsList.size());
        gesr.table = new SerializedTableChunk(firstRow, returnedRows, firstCol, returnedCols);
        gesr.captureOffsets = new ArrayList<>();
        gesr.matchOffsets = new ArrayList<>();

        GrokExpression grok;
        // An invalid pattern surfaces as a coded recipe-validation error carrying the parser's
        // message. This happens after the sample has already been computed.
        try {
            grok = new GrokExpression(grokExpression);
        } catch (IllegalArgumentException e) {
            throw new CodedException(RecipeCodes.ERR_RECIPE_VALIDATION_FAILED, e.getMessage());
        }
        // Filled under the table's monitor, the same lock the refresh fill and the other chunk
        // handlers use.
        synchronized(twr.table) {
            gesr.table.fill(twr.table, twr.filters, data.coloring, data.columnsSelection);
        }
        // Offsets are appended in the order of the chunk's content, so entry i in captureOffsets
        // and matchOffsets belongs to content cell i.
        for (String text : gesr.table.content) {
            List<GrokExpression.Offset> capturedOffsets = grok.getCaptureOffsets(text);
            GrokExpression.Offset matchedOffsets = grok.getMatchOffset(text);
            gesr.captureOffsets.add(capturedOffsets);
            gesr.matchOffsets.add(matchedOffsets);
            // A cell counts as matched only when it has at least one capture and an overall match.
            // A match without captures is processed but not counted as matched.
            if (!capturedOffsets.isEmpty() && !matchedOffsets.noMatch()) {
                gesr.matchedLines++;
            }
            gesr.processedLines++;
        }
        return gesr;
    }

    /**
     * Streaming endpoint counterpart of getTableChunk. Access is checked with project READ_CONF
     * instead of dataset read permission; the copy, run and locked fill follow the same steps.
     */
    @AuditedCall({"msgType", "dataset-read-data-sample", "projectKey", "${projectKey}",  "datasetName", "${datasetName}" })
    @RequestMapping({ "/api/shaker/get-capture-chunk" })
    public void getCaptureChunk(HttpServletRequest req, HttpServletResponse resp, @RequestParam String contextProjectKey,
            @RequestParam String projectKey,
            @RequestParam String streamingEndpointId,
            @RequestParam String data,
                                           @RequestParam String requestedSampleId,
                                           @RequestParam int firstRow,
                                           @RequestParam int nbRows,
                                           @RequestParam int firstCol,
                                           @RequestParam int nbCols,
                                           @RequestParam String filters
                                           ) throws Exception {
        SerializedShakerScript ss = JSON.parse(data, SerializedShakerScript.class);
        AuthCtx user;
        StreamingEndpoint se;
        try (Transaction t = transactionService.beginRead()){
            user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            se = streamingEndpointsDAO.getMandatory(projectKey, streamingEndpointId);
            ShakerUtils.checkScriptCodePermission(user, ss);
        }
        MemScriptRunner.TableWithReport twr = service.get_NOTRANSACTION(se, ss.deepCopy(), requestedSampleId, JSON.parse(filters, FilterRequest.class), true, user);
        SerializedTableChunk stc = new SerializedTableChunk(firstRow, nbRows, firstCol, nbCols);
        synchronized(twr.table) {
            stc.fill(twr.table, twr.filters, ss.coloring, ss.columnsSelection);
        }
        writeJSON(resp, stc);
    }

    /**
     * Streaming endpoint counterpart of getSampleAsCSV, with the same sample-CSV check, script
     * permission check and byte cap, but guarded by project READ_CONF.
     */
    @AuditedCall({"msgType", "dataset-read-data-sample", "projectKey", "${projectKey}",  "datasetName", "${datasetName}" })
    @RequestMapping("/api/shaker/get-capture-as-csv")
    @ResponseBody
    public MemTable.TableString getCaptureAsCSV(HttpServletRequest req,
                                            @RequestParam String projectKey,
                                            @RequestParam String streamingEndpointId,
                                            @RequestParam("data") SerializedShakerScript script,
                                            @RequestParam String requestedSampleId,
                                            @RequestParam FilterRequest filters) throws Exception {
        AuthCtx user;
        StreamingEndpoint streamingEndpoint;
        try (Transaction ignored = transactionService.beginRead()){
            user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            DataService.checkCanGetSampleAsCSV();
            ShakerUtils.checkScriptCodePermission(user, script);
            streamingEndpoint = streamingEndpointsDAO.getMandatory(projectKey, streamingEndpointId);
        }
        MemScriptRunner.TableWithReport tableWithReport = service.get_NOTRANSACTION(streamingEndpoint, script.deepCopy(), requestedSampleId, filters, true, user);
        return tableWithReport.table.toCSV(DKUApp.getProperty("dku.exports.maxBytesCopySampleToClipboard", DEFAULT_MAX_BYTES_COPY_TO_CLIPBOARD), script.columnsSelection, tableWithReport.filters);
    }

    /**
     * Detailed analysis of one column of the prepared sample, for a dataset when datasetName is
     * non-blank and otherwise for a streaming endpoint. Datasets can also get metrics over a full
     * partition; endpoints only get the sample analysis.
     */
    @AuditedCall({"msgType", "dataset-read-data-sample", "projectKey", "${projectKey}",  "datasetName", "${datasetName}" })
    @RequestMapping({ "/api/shaker/detailed-column-analysis" })
    public void detailedSingleColumnAnalysis(HttpServletRequest req, HttpServletResponse resp,
                                             @RequestParam String contextProjectKey,
                                             @RequestParam String projectKey,
                                             @RequestParam(required=false) String datasetName,
                                             @RequestParam(required=false) String streamingEndpointId,
                                             @RequestParam String data,
                                             @RequestParam String column,
                                             @RequestParam int alphanumMaxResults,
                                             @RequestParam String requestedSampleId,
                                             @RequestParam String fullSamplePartitionId,
                                             @RequestParam(required=false, defaultValue="true") boolean withFullSampleStatistics,
                                             @RequestParam(required=false, defaultValue="false") boolean forceTimePeriodAnalysis) throws Exception {
        Dataset ds = null;
        StreamingEndpoint se = null;
        SerializedShakerScript ss = JSON.parse(data, SerializedShakerScript.class);
        // The script's context project is set to projectKey, replacing whatever the client sent.
        ss.contextProjectKey = projectKey;
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()){
            user = authService.getMandatoryUser(req);
            // A non-blank datasetName picks the dataset path even if a streaming endpoint id is
            // also given. If neither is present, the endpoint lookup receives a null id.
            if (StringUtils.isNotBlank(datasetName)) {
                projectsService.failIfNoDashboardReadPermission(user, SmartObjectRef.fromResolved(ITaggingService.TaggableType.DATASET, projectKey, datasetName, contextProjectKey), contextProjectKey);
                ds = datasetAccessService.getMandatory(DatasetLocUtils.DatasetLoc.resolveSmart(projectKey, datasetName));
            } else {
                projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                se = streamingEndpointsDAO.getMandatory(projectKey, streamingEndpointId);
            }
            ShakerUtils.checkScriptCodePermission(user, ss);
        }
        DataService.ColumnDetailedAnalysis detailedColumnAnalysis;
        if(ds != null) {
            detailedColumnAnalysis = service.getDetailedColumnAnalysis_NT(user, requestedSampleId, ds, ss, column, alphanumMaxResults, forceTimePeriodAnalysis);
            Partition partition;
            // Partitioned datasets use the partition named by fullSamplePartitionId; unpartitioned
            // datasets use the newNP partition, and the id is ignored.
            if (ds.getPartitioningSchema() != null && ds.getPartitioningSchema().isPartitioned()) {
                partition = MetricsComputationService.makePartitionFromId(ds.getPartitioningSchema(), fullSamplePartitionId);
            } else {
                partition = Partition.newNP();
            }
            // Full-sample metrics are attached only when requested, which is the default (true).
            // Passing false keeps only the sample analysis.
            if(withFullSampleStatistics) {
                detailedColumnAnalysis.fullSampleAnalysis = metricsService.getDetailedColumnMetrics_NT(ds, column, partition, user);
            }
        } else {
            detailedColumnAnalysis = service.getDetailedColumnAnalysis_NT(user, requestedSampleId, se, ss, column, alphanumMaxResults, forceTimePeriodAnalysis);
        }
        writeJSON(resp, detailedColumnAnalysis);
    }


    /**
     * Runs a text analysis on one column of the prepared sample. The simplification settings
     * arrive as JSON and are parsed into TextSimplifier parameters when the service is called.
     */
    @AuditedCall({"msgType", "dataset-read-data-sample", "projectKey", "${projectKey}",  "datasetName", "${datasetName}" })
    @RequestMapping({ "/api/shaker/text-analysis" })
    public void getTextAnalysis(HttpServletRequest req, HttpServletResponse resp,
                                @RequestParam String contextProjectKey,
                                @RequestParam String projectKey,
                                @RequestParam String datasetName,
                                @RequestParam String data,
                                @RequestParam String column,
                                @RequestParam String simplificationParameters,
                                @RequestParam String requestedSampleId) throws Exception {

        SerializedShakerScript ss = JSON.parse(data, SerializedShakerScript.class);
        AuthCtx user;
        Dataset ds;
        try (Transaction t = transactionService.beginRead()){
            user = authService.getMandatoryUser(req);
            projectsService.failIfNoDashboardReadPermission(user, SmartObjectRef.fromResolved(ITaggingService.TaggableType.DATASET, projectKey, datasetName, contextProjectKey), contextProjectKey);
            ds = datasetAccessService.getMandatory(projectKey, datasetName);
            ShakerUtils.checkScriptCodePermission(user, ss);
        }
        writeJSON(resp, service.getTextAnalysis(user, requestedSampleId, ds, ss, column, JSON.parse(simplificationParameters, TextSimplifier.Parameter.class)));
    }

    /**
     * Returns the n most frequent values of each requested column in the prepared sample, keyed by
     * column name.
     */
    @AuditedCall({"msgType", "dataset-list-topn-values", "projectKey", "${projectKey}",  "datasetName", "${datasetName}" })
    @RequestMapping({ "/api/shaker/list-topn-values" })
    @ResponseBody
    public Map<String, List<String>> listTopNValues(HttpServletRequest req, HttpServletResponse resp,
                                                    @RequestParam String contextProjectKey,
                                                    @RequestParam String projectKey,
                                                    @RequestParam String datasetName,
                                                    @RequestParam SerializedShakerScript shakerScript,
                                                    @RequestParam List<String> columns,
                                                    @RequestParam int n,
                                                    @RequestParam String requestedSampleId) throws Exception {
        // n must lie in 0 to 99 inclusive. 99 passes and 100 fails, before any user lookup or data
        // access.
        Preconditions.checkArgument(n >= 0, "Cannot list top N values with N < 0");
        Preconditions.checkArgument(n <= 99, "Cannot list top N values with N > 99");
        shakerScript.contextProjectKey = projectKey;
        AuthCtx user;
        Dataset ds;
        try (Transaction t = transactionService.beginRead()){
            user = authService.getMandatoryUser(req);

            SmartObjectRef ref = SmartObjectRef.fromResolved(ITaggingService.TaggableType.DATASET, projectKey, datasetName, contextProjectKey);
            projectsService.failIfNoDashboardReadPermission(user, ref, contextProjectKey);
            ds = datasetAccessService.getMandatory(projectKey, datasetName);
            ShakerUtils.checkScriptCodePermission(user, shakerScript);
        }
        // A blank requestedSampleId is turned into null before being passed on.
        return service.getTopNDistinctValues_NT(user, StringUtils.defaultIfBlank(requestedSampleId, null), ds, shakerScript, columns, n);
    }

    /**
     * Returns distinct values for the requested columns of the prepared sample, capped by
     * maxValueCount. A blank sample id is turned into null, as in listTopNValues.
     */
    @AuditedCall({"msgType", "dataset-list-distinct-values", "projectKey", "${projectKey}",  "datasetName", "${datasetName}" })
    @RequestMapping({ "/api/shaker/list-distinct-values" })
    @ResponseBody
    public Collection<String> listDistinctValues(HttpServletRequest req, HttpServletResponse resp,
                                                 @RequestParam String contextProjectKey,
                                                 @RequestParam String projectKey,
                                                 @RequestParam String datasetName,
                                                 @RequestParam SerializedShakerScript shakerScript,
                                                 @RequestParam List<String> columns,
                                                 @RequestParam int maxValueCount,
                                                 @RequestParam String requestedSampleId) throws Exception {
        shakerScript.contextProjectKey = projectKey;
        // Requests above 2000 values fail before any user lookup or data access: 2000 passes, 2001
        // fails.
        Preconditions.checkArgument(maxValueCount <= 2000, "Cannot list more than 2000 distinct values");

        AuthCtx user;
        Dataset ds;
        try (Transaction t = transactionService.beginRead()){
            user = authService.getMandatoryUser(req);
            SmartObjectRef ref = SmartObjectRef.fromResolved(ITaggingService.TaggableType.DATASET, projectKey, datasetName, contextProjectKey);
            projectsService.failIfNoDashboardReadPermission(user, ref, contextProjectKey);
            ds = datasetAccessService.getMandatory(projectKey, datasetName);
            ShakerUtils.checkScriptCodePermission(user, shakerScript);
        }
        return service.getDistinctValues_NT(user, StringUtils.defaultIfBlank(requestedSampleId, null), ds, shakerScript, columns, maxValueCount);
    }

    /**
     * Detects annotation categories for an image view. It requires project WRITE_CONF and uses the
     * dataset's stored explore script rather than a script from the request. The settings are
     * validated before the detection runs.
     */
    @AuditedCall({"msgType", "dataset-auto-detect-categories-for-image-view", "projectKey", "${projectKey}", "datasetName", "${datasetName}"})
    @RequestMapping({"/api/shaker/auto-detect-categories-for-image-view"})
    public void autoDetectCategoriesForImageView(HttpServletRequest req, HttpServletResponse resp,
                                                 @RequestParam String projectKey,
                                                 @RequestParam String datasetName,
                                                 @RequestParam String imageViewSettings
    ) throws Exception {
        AuthCtx user;
        Dataset dataset;
        SerializedShakerScript script;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            // The script comes from the dataset's saved explore state, read through
            // exploresService.getUnsafe. Its code permission is then checked for the current user.
            script = exploresService.getUnsafe(projectKey, datasetName).script;
            ShakerUtils.checkScriptCodePermission(user, script);
        }
        // Parsed and validated after the transaction has closed, so invalid settings are reported
        // only after the permission checks have passed.
        ImageViewSettings actualSettings = JSON.parse(imageViewSettings, ImageViewSettings.class);
        checkImageViewSettings(actualSettings);
        // The annotation type is mapped by enum constant name into
        // DataService.CategoryBasedAnnotationType. A name with no matching constant makes valueOf
        // throw IllegalArgumentException.
        writeJSON(resp, service.autoDetectCategoriesFromAnnotations(user, dataset, script, actualSettings.annotationParams.annotationColumn, DataService.CategoryBasedAnnotationType.valueOf(actualSettings.annotationParams.annotationType.name())));
    }

    /**
     * Validates the settings in a fixed order and throws an IllegalArgumentException for the first
     * problem found: missing settings, annotations missing or disabled, then a missing type, then
     * a missing column.
     */
    private void checkImageViewSettings(ImageViewSettings imageViewSettings) {
        if (imageViewSettings == null) {
            throw new IllegalArgumentException("Image view settings must be defined to detect classes");
        } else if (imageViewSettings.annotationParams == null || !imageViewSettings.annotationParams.enabled) {
            throw new IllegalArgumentException("Annotations must be enabled to detect classes");
        } else if (imageViewSettings.annotationParams.annotationType == null) {
            throw new IllegalArgumentException("Annotation type must be defined to detect classes");
        } else if (imageViewSettings.annotationParams.annotationColumn == null) {
            throw new IllegalArgumentException("Annotation column must be defined to detect classes");
        }
    }

    /**
     * Same detection as the image-view endpoint, with the column and annotation type given
     * directly as request parameters instead of read from image view settings.
     */
    @AuditedCall({"msgType", "dataset-auto-detect-categories", "projectKey", "${projectKey}", "datasetName", "${datasetName}", "annotationColumn", "${annotationColumn}", "annotationType", "${annotationType}"})
    @RequestMapping({"/api/shaker/auto-detect-categories"})
    public void autoDetectCategoriesFromAnnotations(HttpServletRequest req, HttpServletResponse resp,
                                                    @RequestParam String projectKey,
                                                    @RequestParam String datasetName,
                                                    @RequestParam String annotationColumn,
                                                    @RequestParam DataService.CategoryBasedAnnotationType annotationType
    ) throws Exception {
        AuthCtx user;
        Dataset dataset;
        SerializedShakerScript script;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
            script = exploresService.getUnsafe(projectKey, datasetName).script;
            ShakerUtils.checkScriptCodePermission(user, script);
        }
        writeJSON(resp, service.autoDetectCategoriesFromAnnotations(user, dataset, script, annotationColumn, annotationType));
    }

    /**
     * Starts a multi-column analysis of the prepared sample, for a dataset or for a streaming
     * endpoint, and writes whatever startMultiColumnAnalysis returns. histogram defaults to 1 when
     * omitted.
     */
    @AuditedCall({"msgType", "dataset-read-data-sample", "projectKey", "${projectKey}",  "datasetName", "${datasetName}" })
    @RequestMapping({ "/api/shaker/multi-column-analysis" })
    public void getColumnsData(HttpServletRequest req, HttpServletResponse resp, @RequestParam String contextProjectKey,
            @RequestParam String projectKey, @RequestParam(required=false) String datasetName, @RequestParam(required=false) String streamingEndpointId,
            @RequestParam String data, @RequestParam(value = "columns[]", required = true) String[] columns, @RequestParam(value = "compute", required = true) String compute,
            @RequestParam("requestedSampleId") String requestedSampleId, @RequestParam(value = "histogram", required = false, defaultValue = "1") Integer histogram
            ) throws Exception {
        // At least one source is required; the request fails here before any user lookup.
        if(StringUtils.isBlank(datasetName) && StringUtils.isBlank(streamingEndpointId)) {
            throw new IllegalArgumentException("A dataset or a streaming endpoint is needed");
        }
        Dataset ds = null;
        StreamingEndpoint se = null;
        SerializedShakerScript ss = JSON.parse(data, SerializedShakerScript.class);
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()){
            user = authService.getMandatoryUser(req);
            if (StringUtils.isNotBlank(datasetName)) {
                projectsService.failIfNoDashboardReadPermission(user, SmartObjectRef.fromResolved(ITaggingService.TaggableType.DATASET, projectKey, datasetName, contextProjectKey), contextProjectKey);
                ds = datasetAccessService.getMandatory(projectKey, datasetName);
            } else {
                projectsService.checkPerm(user, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
                se = streamingEndpointsDAO.getMandatory(projectKey, streamingEndpointId);
            }
            ShakerUtils.checkScriptCodePermission(user, ss);
        }
        // When both names were sent, the dataset branch above has already been taken, so only ds
        // is set and the dataset analysis runs.
        if(ds != null) {
            writeJSON(resp, service.startMultiColumnAnalysis(user, requestedSampleId, ds, ss, columns, compute, histogram));
        } else {
            writeJSON(resp, service.startMultiColumnAnalysis(user, requestedSampleId, se, ss, columns, compute, histogram));
        }
    }

    /**
     * Computes metrics for several columns over a full dataset partition rather than over the
     * prepared sample. The script is parsed only so its code permission can be checked.
     */
    @AuditedCall({"msgType", "dataset-read-data-sample", "projectKey", "${projectKey}",  "datasetName", "${datasetName}" })
    @RequestMapping({ "/api/shaker/multi-column-full-analysis" })
    public void getColumnsFullData(HttpServletRequest req, HttpServletResponse resp, @RequestParam String contextProjectKey,
                                   String projectKey, String datasetName, String data, @RequestParam(value = "columns[]", required = true) String[] columns,
                                   @RequestParam(required=false) String fullSamplePartitionId) throws Exception {
        SerializedShakerScript ss = JSON.parse(data, SerializedShakerScript.class);
        AuthCtx user;
        Dataset ds;
        try (Transaction t = transactionService.beginRead()){
            user = authService.getMandatoryUser(req);
            projectsService.failIfNoDashboardReadPermission(user, SmartObjectRef.fromResolved(ITaggingService.TaggableType.DATASET, projectKey, datasetName, contextProjectKey), contextProjectKey);
            ds = datasetAccessService.getMandatory(projectKey, datasetName);
            ShakerUtils.checkScriptCodePermission(user, ss);
        }
        Partition partition;
        // Partition selection follows the same rule as detailedSingleColumnAnalysis: a partitioned
        // dataset uses the given id, and an unpartitioned one uses newNP.
        if (ds.getPartitioningSchema() != null && ds.getPartitioningSchema().isPartitioned()) {
            partition = MetricsComputationService.makePartitionFromId(ds.getPartitioningSchema(), fullSamplePartitionId);
        } else {
            partition = Partition.newNP();
        }

        writeJSON(resp,  metricsService.getMultiColumnMetrics_NT(ds, columns, partition, user));
    }


    /**
     * Clusters similar values of one column of the prepared sample. The set-based mode, radius,
     * time-out and block size come from the request and are passed unchanged to CategoryClusterer.
     */
    @AuditedCall({"msgType", "dataset-read-data-sample", "projectKey", "${projectKey}",  "datasetName", "${datasetName}" })
    @RequestMapping( { "/api/shaker/get-clusters" })
    public void getClusters(HttpServletRequest req, HttpServletResponse resp, @RequestParam String contextProjectKey,
                            @RequestParam String projectKey, String datasetName, String data,
                            @RequestParam(value= "column", required=true) String column,
                            @RequestParam("requestedSampleId") String requestedSampleId,
                            @RequestParam(value= "setBased", required=true) boolean setBased,
                            @RequestParam(value= "radius", required=true) float radius,
                            @RequestParam(value= "timeOut", required=true) int timeOut,
                            @RequestParam(value= "blockSize", required=true) int blockSize) throws Exception {
        SerializedShakerScript ss = JSON.parse(data, SerializedShakerScript.class);
        AuthCtx user;
        Dataset ds;
        try (Transaction t = transactionService.beginRead()){
            user = authService.getMandatoryUser(req);
            projectsService.failIfNoDashboardReadPermission(user, SmartObjectRef.fromResolved(ITaggingService.TaggableType.DATASET, projectKey, datasetName, contextProjectKey), contextProjectKey);
            ds = datasetAccessService.getMandatory(projectKey, datasetName);
            ShakerUtils.checkScriptCodePermission(user, ss);
        }
        MemTable table = service.get_NOTRANSACTION(ds, ss.deepCopy(), requestedSampleId, null, true, user).table;
        CategoryClusterer clusterer = new CategoryClusterer(setBased, radius, timeOut, blockSize);
        // clusterize must run before getClusters, which then supplies the written result.
        clusterer.clusterize(table, column);
        writeJSON(resp, clusterer.getClusters());

    }

    /**
     * Proposes an extraction pattern from the user's selections on one column, or on column names
     * when onColumnNames is set. The sample is computed in the request thread and only the pattern
     * generation runs as a future.
     */
    @AuditedCall({"msgType", "dataset-read-data-sample", "projectKey", "${projectKey}",  "datasetName", "${datasetName}" })
    @RequestMapping({ "/api/shaker/smart-extractor" })
    @ResponseBody
    public FutureResponse<InteractiveExtractor.ExtractorResponse> smartExtractor(HttpServletRequest req, HttpServletResponse resp, @RequestParam String contextProjectKey,
            @RequestParam final String projectKey,
            @RequestParam String datasetName,
            @RequestParam SerializedShakerScript data,
            @RequestParam final String column,
            @RequestParam(required=false, defaultValue="") FilterRequest filters,
            @RequestParam String requestedSampleId,
                                           @RequestParam final List<InteractiveExtractor.Selection> selections,
                                           @RequestParam final List<String> excluded,
                                           @RequestParam final String customRegex,
                                           @RequestParam(required=false, defaultValue="false") final boolean onColumnNames,
                                           @RequestParam(required=false, defaultValue="")
                                           final String firstString) throws Exception {
        AuthCtx user;
        Dataset ds;
        try (Transaction t = transactionService.beginRead()){
            user = authService.getMandatoryUser(req);
            projectsService.failIfNoDashboardReadPermission(user, SmartObjectRef.fromResolved(ITaggingService.TaggableType.DATASET, projectKey, datasetName, contextProjectKey), contextProjectKey);
            ds = datasetAccessService.getMandatory(projectKey, datasetName);
            ShakerUtils.checkScriptCodePermission(user, data);
        }
        // Computed before the future is created, so sample errors reach the caller directly
        // instead of ending up in the future's result.
        MemScriptRunner.TableWithReport twr = service.get_NOTRANSACTION(ds, data.deepCopy(), requestedSampleId, filters, true, user);
        // Anonymous future that captures the computed table and the final request parameters. Its
        // payload label includes the project key.
        SimpleFutureThread<InteractiveExtractor.ExtractorResponse> futureThread = new SimpleFutureThread<InteractiveExtractor.ExtractorResponse>(user) {
            @Override
            public FuturePayload getPayload() {
                return FuturePayload.newSimple("Smart Extractor", "Smart Extractor " + projectKey);
            }

            @Override
            protected InteractiveExtractor.ExtractorResponse compute() throws Exception {
                return interactiveDataPreparationService.generateSmartPattern(twr, column, onColumnNames, selections, excluded, customRegex, firstString);
            }
        };
        // The future is run with a wait value of 0, and the FutureResponse is returned for Spring
        // to serialize.
        return futureService.runFuture(futureThread, 0, new TypeToken<FutureResponse<InteractiveExtractor.ExtractorResponse>>(){});
    }

    /**
     * Guesses date formats for one column of the prepared sample with a new SmartDateService
     * instance.
     */
    @AuditedCall({"msgType", "dataset-read-data-sample", "projectKey", "${projectKey}",  "datasetName", "${datasetName}" })
    @RequestMapping({ "/api/shaker/smart-date-guess" })
    public void smartDateGuess(HttpServletRequest req, HttpServletResponse resp, @RequestParam String contextProjectKey,
                               @RequestParam String projectKey, String datasetName,
                               String data,
                               @RequestParam(value= "column", required=true) String column,
                               @RequestParam("requestedSampleId") String requestedSampleId) throws Exception {
        SerializedShakerScript ss = JSON.parse(data, SerializedShakerScript.class);
        AuthCtx user;
        Dataset ds;
        try (Transaction t = transactionService.beginRead()){
            user = authService.getMandatoryUser(req);
            projectsService.failIfNoDashboardReadPermission(user, SmartObjectRef.fromResolved(ITaggingService.TaggableType.DATASET, projectKey, datasetName, contextProjectKey), contextProjectKey);
            ds = datasetAccessService.getMandatory(projectKey, datasetName);
            ShakerUtils.checkScriptCodePermission(user, ss);
        }
        MemTable table = service.get_NOTRANSACTION(ds, ss.deepCopy(), requestedSampleId, null, true, user).table;
        SmartDateService sds = new SmartDateService();
        SmartDateService.GuessResponse ret = sds.guess(table, column);
        writeJSON(resp, ret);
    }

    /**
     * Checks a given date format against one column of the prepared sample and writes the
     * resulting GuessFormat.
     */
    @AuditedCall({"msgType", "dataset-read-data-sample", "projectKey", "${projectKey}",  "datasetName", "${datasetName}" })
    @RequestMapping({ "/api/shaker/smart-date-validate" })
    public void smartDateValidate(HttpServletRequest req, HttpServletResponse resp, @RequestParam String contextProjectKey,
                                  @RequestParam String projectKey, String datasetName,
                                  String data,
                                  @RequestParam(value= "column", required=true) String column,
                                  @RequestParam(value= "format", required=true) String format,
                                  @RequestParam("requestedSampleId") String requestedSampleId) throws Exception {
        SerializedShakerScript ss = JSON.parse(data, SerializedShakerScript.class);
        AuthCtx user;
        Dataset ds;
        try (Transaction t = transactionService.beginRead()){
            user = authService.getMandatoryUser(req);
            projectsService.failIfNoDashboardReadPermission(user, SmartObjectRef.fromResolved(ITaggingService.TaggableType.DATASET, projectKey, datasetName, contextProjectKey), contextProjectKey);
            ds = datasetAccessService.getMandatory(projectKey, datasetName);
            ShakerUtils.checkScriptCodePermission(user, ss);
        }
        MemTable table = service.get_NOTRANSACTION(ds, ss.deepCopy(), requestedSampleId, null, true, user).table;
        SmartDateService sds = new SmartDateService();
        SmartDateService.GuessFormat gf = sds.validate(table, column, format, 1);
        writeJSON(resp, gf);
    }

    /**
     * Previews what a suggested regex does on one column of the prepared sample. Access uses
     * dataset read/use access from contextProjectKey instead of the dashboard check most sibling
     * handlers use.
     */
    @AuditedCall({"msgType", "dataset-read-data-sample", "projectKey", "${projectKey}",  "datasetName", "${datasetName}" })
    @RequestMapping({ "/api/shaker/suggestion-preview" })
    public void suggestionPreview(HttpServletRequest req, HttpServletResponse resp, @RequestParam String contextProjectKey,
                                  @RequestParam String projectKey,
                                  @RequestParam String datasetName,
                                  @RequestParam String data,
                                  @RequestParam(value= "column", required=true) String column,
                                  @RequestParam(value= "regex", required=true) String regex,
                                  @RequestParam("requestedSampleId") String requestedSampleId) throws Exception {
        SerializedShakerScript ss = JSON.parse(data, SerializedShakerScript.class);
        AuthCtx user;
        Dataset ds;
        try (Transaction t = transactionService.beginRead()){
            user = authService.getMandatoryUser(req);
            projectsService.failIfNoDatasetReadUseAccess(user, new AnyLoc(projectKey, datasetName), contextProjectKey);
            ds = datasetAccessService.getMandatory(projectKey, datasetName);
            ShakerUtils.checkScriptCodePermission(user, ss);
        }
        MemTable table = service.get_NOTRANSACTION(ds, ss.deepCopy(), requestedSampleId, null, true, user).table;
        SuggestionEngineService ses = new SuggestionEngineService();
        SuggestionEngineService.SuggestionPreview preview = ses.validate(table, column, regex);
        writeJSON(resp, preview);
    }

    static class Value {
        String in;
        String out;
    }

    /**
     * Result of expression and UDF validation. ok tells which other fields matter: message on
     * failure, table on success. The two flags are only set by the expression path.
     */
    static class ValidateExpressionResponse {
        boolean ok;
        String message;
        VerySimpleTable table;
        boolean displayConcatMessage;
        boolean displayNumvalMessage;
    }

    /**
     * Result of a column preview, with the same ok/message/table split as
     * ValidateExpressionResponse.
     */
    static class PreviewColumnResponse {
        boolean ok;
        String message;
        VerySimpleTable table;
    }

    /**
     * Returns a rewritten expression produced by expressionFixingService from a named repair and
     * the sample just before the edited step. The audit uses datasetProjectKey, because the
     * dataset may live in a project other than projectKey.
     */
    @AuditedCall({"msgType", "dataset-read-data-sample", "projectKey", "${datasetProjectKey}",  "datasetName", "${datasetName}" })
    @RequestMapping(value={"/api/shaker/fix-expression"})
    public void fixExpression(HttpServletRequest req, HttpServletResponse resp, String projectKey, String datasetProjectKey, String datasetName, String data,
                          String expression, String fixName, String requestedSampleId,
                          @RequestParam(required=false, defaultValue="-1")  int stepId,
                          @RequestParam(required=false, defaultValue="-1")  int subStepId,
                          @RequestParam(required=false, defaultValue="-1")  int stepDepth,
                          @RequestParam(required=false, defaultValue="false")  boolean copyScriptFromExplore,
                          @RequestParam(required=false, defaultValue="false")  boolean useUDAFRegistry) throws Exception {
        SerializedShakerScript ss = JSON.parse(data, SerializedShakerScript.class);
        AuthCtx user;
        Dataset ds;
        try (Transaction t = transactionService.beginRead()){
            user = authService.getMandatoryUser(req);
            // Two checks apply: READ_CONF on the calling project, and read/use access to the
            // dataset as seen from that project.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            projectsService.failIfNoDatasetReadUseAccess(user, new AnyLoc(datasetProjectKey, datasetName), projectKey);
            ds = datasetAccessService.getMandatory(datasetProjectKey, datasetName);

            // When requested, the client script is replaced by the dataset's saved explore script,
            // with its context set to projectKey and its origin marked DATASET_EXPLORE.
            if(copyScriptFromExplore) {
                ss = exploresService.get(datasetProjectKey, datasetName).script;
                ss.contextProjectKey = projectKey;
                ss.origin = SerializedShakerScript.ShakerOrigin.DATASET_EXPLORE;
            }
            // The code permission check runs on the script actually used, which is the explore
            // script when it was copied above.
            ShakerUtils.checkScriptCodePermission(authService.getMandatoryUser(req), ss);
        }
        // Truncation happens only when all three of stepId, subStepId and stepDepth are given;
        // each defaults to -1. Otherwise the full script is run.
        if (stepId != -1 && subStepId != -1 && stepDepth != -1) {
            shortenStepsListTo(ss.steps, stepId, subStepId, stepDepth);
        }
        MemTable table = service.get_NOTRANSACTION(ds, ss.deepCopy(), requestedSampleId, null, true, user).table;
        // useUDAFRegistry picks the UDAF function registry instead of the GREL one for resolving
        // the functions the expression uses.
        String fixedExpression = expressionFixingService.fixExpression(expression, fixName, projectKey, table, useUDAFRegistry ? UdafControlFunctionRegistry.getInstance() : GrelControlFunctionRegistry.getInstance());
        writeJSON(resp, fixedExpression);
    }

    /**
     * Validates an expression and previews it on up to ten sample rows, using the script truncated
     * to the step being edited. The work runs in ValidateAndPreviewGrelExpressionFutureThread with
     * a wait value of 0.
     */
    @AuditedCall({"msgType", "dataset-read-data-sample", "projectKey", "${datasetProjectKey}",  "datasetName", "${datasetName}" })
    @RequestMapping(value={"/api/shaker/validate-expression"})
    @ResponseBody
    public FutureResponse<ValidateExpressionResponse> validateExpression(HttpServletRequest req, HttpServletResponse resp, String projectKey, String datasetProjectKey, String datasetName, String data,
                          String expression, String requestedSampleId,
                          int stepId,
                          int subStepId,
                          int stepDepth,
                          boolean avoidRepeatingFormulaInError) throws Exception {
        // data is optional here; without it the script is taken from the saved explore state
        // inside the transaction.
        SerializedShakerScript sss = data == null ? null : JSON.parse(data, SerializedShakerScript.class);
        DSSAuthCtx user;
        Dataset ds;
        try (Transaction t = transactionService.beginRead()){
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            projectsService.failIfNoDatasetReadUseAccess(user, new AnyLoc(datasetProjectKey, datasetName), projectKey);
            ds = datasetAccessService.getMandatory(datasetProjectKey, datasetName);

            if (sss == null) {
                // The explore script is deep-copied before its context is set, so the truncation
                // below works on the copy and not on the object getUnsafe returned.
                SerializedShakerScript exploreScript = exploresService.getUnsafe(projectKey, ds.getSmartName(projectKey)).script;
                sss = exploreScript.deepCopy();
                sss.contextProjectKey = projectKey;
            }
            ShakerUtils.checkScriptCodePermission(user, sss);
        }
        // An empty sample id becomes null so the service receives no sample id instead of an empty
        // one.
        requestedSampleId = StringUtils.isEmpty(requestedSampleId) ? null : requestedSampleId;
        String outputColumn = null;
        // With steps present, stepId and the other indices must address a real step. The returned
        // step tells whether a GREL column is being created: only a ProcessorScriptStep whose
        // params are CreateColumnWithGREL.Parameter sets outputColumn.
        if (!sss.steps.isEmpty()) {
            ScriptStep step = shortenStepsListTo(sss.steps, stepId, subStepId, stepDepth);
            if (step instanceof ProcessorScriptStep) {
                StepParams stepParams = ((ProcessorScriptStep) step).params;
                if (stepParams instanceof CreateColumnWithGREL.Parameter) {
                    outputColumn = ((CreateColumnWithGREL.Parameter) stepParams).column;
                }
            }
        }
        SimpleFutureThread<ValidateExpressionResponse> futureThread =
            new ValidateAndPreviewGrelExpressionFutureThread(user, projectKey, ds, sss, expression, requestedSampleId, avoidRepeatingFormulaInError, outputColumn);
        return futureService.runFuture(futureThread, 0, new TypeToken<FutureResponse<ValidateExpressionResponse>>(){});
    }

    /**
     * Previews up to ten raw values of one dataset column as a future. The dataset may be named
     * smartly relative to projectKey.
     */
    @AuditedCall({"msgType", "dataset-read-data-sample", "projectKey", "${projectKey}",  "datasetName", "${datasetName}" })
    @RequestMapping(value={"/api/shaker/preview-column"})
    @ResponseBody
    public FutureResponse<PreviewColumnResponse> previewColumn(HttpServletRequest req, HttpServletResponse resp,
                                                               String projectKey, String datasetName,
                                                               String columnName) throws Exception {
        // The smart name is resolved once. Its project key and id load the dataset, and its smart
        // name, relative to projectKey, selects the explore script.
        AnyLoc datasetFullId = AnyLoc.resolveSmart(projectKey, datasetName);

        DSSAuthCtx user;
        Dataset dataset;
        SerializedShakerScript exploreScript;
        try (Transaction t = transactionService.beginRead()){
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            projectsService.failIfNoDatasetReadUseAccess(user, datasetFullId, projectKey);

            dataset = datasetAccessService.getMandatory(datasetFullId.getProjectKey(), datasetFullId.getId());
            exploreScript = exploresService.getUnsafe(projectKey, datasetFullId.getSmartName(projectKey)).script;
        }

        // The stored explore script is copied before being changed. Clearing the steps makes the
        // preview show the sample without any preparation applied.
        SerializedShakerScript script = exploreScript.deepCopy();
        script.contextProjectKey = projectKey;
        script.steps.clear();

        SimpleFutureThread<PreviewColumnResponse> futureThread = new PreviewColumnFutureThread(user, dataset, script, columnName);
        return futureService.runFuture(futureThread, 0, new TypeToken<FutureResponse<PreviewColumnResponse>>(){});
    }

    /**
     * Transliterates each input string to ASCII, optionally lowercased. With
     * replaceNonAlphanumByUnderscore the alphanumeric-and-underscore variant is used, with na as
     * its extra argument. The output keeps the input order.
     */
    @AuditNotNeeded
    @RequestMapping(value={"/api/shaker/convert-to-ascii"})
    @ResponseBody
    public JSON.StringList convertToAscii(HttpServletRequest req, HttpServletResponse resp,
                                   String inputs, boolean lowercase, boolean replaceNonAlphanumByUnderscore) throws Exception {
        JSON.StringList sl = JSON.parse(inputs, JSON.StringList.class);
        try (Transaction t = transactionService.beginRead()){
            // Only authentication is required; the returned user is discarded.
            authService.getMandatoryUser(req);
        }
        JSON.StringList output = new JSON.StringList();
        for (String i : sl) {
            if (replaceNonAlphanumByUnderscore) {
                output.add(ASCIITransliterator.transliterateToASCIIAlphanumAndUnderscore(i, lowercase, "na"));
            } else {
                output.add(ASCIITransliterator.transliterateToASCII(i, lowercase));
            }
        }

        return output;
    }

    /**
     * Runs a Python UDF step's submitted code on the start of the sample and returns only the rows
     * it appended. Any failure after the permission block is returned as ok false instead of being
     * thrown, while permission failures inside the transaction propagate.
     */
    @AuditedCall({"msgType", "dataset-read-data-sample", "projectKey", "${datasetProjectKey}",  "datasetName", "${datasetName}" })
    @RequestMapping(value={"/api/shaker/validate-udf"})
    public void validateUdf(HttpServletRequest req, HttpServletResponse resp, String projectKey, String datasetProjectKey, String datasetName, String data,
                          String udf, String requestedSampleId,
                          int stepId,
                          int subStepId,
                          int stepDepth) throws Exception {
        SerializedShakerScript ss = JSON.parse(data, SerializedShakerScript.class);
        ValidateExpressionResponse vgr = new ValidateExpressionResponse();
        AuthCtx user;
        Dataset ds;
        try (Transaction t = transactionService.beginRead()){
            user = authService.getMandatoryUser(req);
            // This endpoint needs WRITE_CONF on the project and isSafeCodeAllowed on the user,
            // before any dataset access is checked.
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            if (!user.isSafeCodeAllowed()) {
                throw new SecurityException("You do not have the required permission to run code");
            }

            projectsService.failIfNoDatasetReadUseAccess(user, new AnyLoc(datasetProjectKey, datasetName), projectKey);
            ds = datasetAccessService.getMandatory(datasetProjectKey, datasetName);
            ShakerUtils.checkScriptCodePermission(authService.getMandatoryUser(req), ss);
        }

        try {
            // The step at stepId, or its substep when stepDepth is 1, must be a processor of the
            // PythonUDF type; otherwise validation fails with a descriptive
            // IllegalArgumentException.
            ScriptStep laststep = shortenStepsListTo(ss.steps, stepId, subStepId, stepDepth);
            if (!(laststep instanceof ProcessorScriptStep processorStep)) {
                throw new IllegalArgumentException("Cannot validate python udf: step not a processor");
            }
            if (!processorStep.type.equals(PythonUDF.META.getName())) {
                throw new IllegalArgumentException("Cannot validate python: step not a python udf");
            }

            VariablesContext vc = variablesService.getForProject(projectKey);
            MemTable table = service.get_NOTRANSACTION(ds, ss.deepCopy(), requestedSampleId, null, true, user).table;
            // Captured before the processor runs. Its rowsBefore marks where rows appended to the
            // table start, and the output loop below reads from there.
            MemTable.MemTableChange change = table.createMemTableChange();
            PythonParameter params = (PythonParameter) processorStep.params;
            // A kernel-based UDF requires the safe-code privilege, while one without a kernel
            // requires the unsafe-code privilege. Both checks happen after the sample has been
            // computed.
            if (params.useKernel) {
                user.failIfNoSafeCode("You do not have the required permission to run code");
            } else {
                user.failIfNoUnsafeCode("You do not have the required permission to run code");
            }
            // The submitted source replaces the step's stored code. Parameters are then expanded
            // with the project variables, and output goes to the Sample output column, whatever
            // the step's own column setting was.
            params.pythonSourceCode = udf;
            params = (PythonParameter) PythonUDF.META.expandParams(params, vc);
            params.column = "Sample output";
            PythonUDF processor = PythonUDF.META.build(params);
            // The processor reads and creates columns through the table itself, and its output
            // appends rows to the same table. That is why only rows after rowsBefore are shown.
            processor.setFactories(table, table);
            processor.setProcessorOutput(new MemTableAppendingOutput(table));
            processor.spawn(user, projectKey, true, null);
            // init, the per-row calls and postProcess must run in this order. On any exception the
            // processor is cancelled before the exception is rethrown to the outer catch, which
            // reports it.
            try {
                processor.init();
                for(int i = 0, found=0; i < table.nrows(); i++, found++) {
                    processor.processRow(table.rows.get(i));
                    if (found == 10) {
                        break;
                    }
                }
                processor.postProcess();
            } catch (Exception e) {
                logger.error("Failed to test the processor", e);
                processor.cancel();
                throw e;
            }

            // Displayed columns are all columns of the table after the run, including Sample
            // output.
            List<String> inputColumns = Lists.newArrayList();
            for (Column column : table.columns()) {
                inputColumns.add(column.getName());
            }
            VerySimpleTable vst = new VerySimpleTable(inputColumns);

            // Copies only the appended rows. If the sample had 100 rows and the processor appended
            // 10, rows 100 through 109 are shown.
            for(int rowIdx = change.rowsBefore; rowIdx < table.nrows(); rowIdx++) {
                VerySimpleTable.Row outRow = vst.newRow();
                MemRow row = table.rows.get(rowIdx);
                for (Column column : table.columns()) {
                    outRow.with(row.get(column));
                }
            }
            vgr.ok = true;
            vgr.table = vst;
        } catch (Exception e) {
            String exceptionMessage = e.getMessage();
            logger.info("Validate Python UDF failed (" + exceptionMessage + ")", e);
            vgr.ok = false;
            vgr.message = exceptionMessage;
        }
        writeJSON(resp, vgr);
    }

    /**
     * Returns raw sample values of the requested columns for building filters, one map per
     * non-deleted row keyed by column name. The sample comes from a fresh empty script, not from
     * the client or explore script.
     */
    @RequestMapping(value={"/api/shaker/get-dataset-sample-for-filtering"})
    @ResponseBody
    public List<Map<String, String>> getDatasetSampleForFiltering(HttpServletRequest req, @RequestParam String projectKey,
                                                                  @RequestParam String datasetName, @RequestParam List<String> columns,
                                                                  @RequestParam SerializedShakerScript.ShakerOrigin shakerOrigin) throws Exception {
        AuthCtx authCtx;
        Dataset dataset;
        try (Transaction t = transactionService.beginRead()){
            authCtx = authService.getMandatoryUser(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            dataset = datasetAccessService.getMandatory(projectKey, datasetName);
        }
        SerializedShakerScript shakerScript = new SerializedShakerScript();
        // The record limit comes from the dku.sample.filtering.maxRecords parameter, 10,000 when
        // it is not configured.
        shakerScript.explorationSampling.selection.maxRecords = ApplicationConfigurator.getParams().getIntParam("dku.sample.filtering.maxRecords", 10_000);
        shakerScript.origin = shakerOrigin;
        shakerScript.contextProjectKey = projectKey;
        // The FOR_FILTERING caching use case keeps this sample separate from explore and preview
        // samples.
        MemTable table = service.get_NOTRANSACTION(dataset, shakerScript.deepCopy(), null, null, true, authCtx, CachingUseCase.FOR_FILTERING).table;
        // A null or empty column list returns an empty list, although the sample has already been
        // computed.
        if (columns != null && !columns.isEmpty()) {
            List<MemColumn> columnsToInclude = new ArrayList<>(columns.size());
            for (String columnName : columns) {
                MemColumn column = table.getColumn(columnName);
                // Every requested column must exist in the sample; the first unknown name stops
                // the request with an IllegalArgumentException.
                if (column == null) {
                    throw new IllegalArgumentException("Unknown column '" + columnName + "' in dataset '" + datasetName + "'");
                }
                columnsToInclude.add(column);
            }

            List<Map<String, String>> result = new ArrayList<>(table.rows.size());
            for (MemRow row : table.rows) {
                // Rows flagged as deleted are skipped, so the result can hold fewer entries than
                // table.rows.
                if (row.isDeleted()) {
                    continue;
                }
                Map<String, String> rowData = new HashMap<>();
                for (MemColumn col : columnsToInclude) {
                    rowData.put(col.getName(), row.get(col));
                }
                result.add(rowData);
            }
            return result;
        }
        return new ArrayList<>();
    }

    /**
     * Starts an AI completion on the prepared sample. It uses the client script when data is
     * present and otherwise a copy of the saved explore script. Access requires project READ_CONF
     * and script code permission, and the dataset is loaded from the same project.
     */
    @RequestMapping(value = {"/api/shaker/ai-completion"})
    @ResponseBody
    public FutureResponse<AICompletionService.AICompletionFrontendResponse> aiComplete(HttpServletRequest req, HttpServletResponse resp,
                                                                   String projectKey,
                                                                   String datasetName,
                                                                   String data,
                                                                   String query,
                                                                   String requestedSampleId) throws Exception {

        SerializedShakerScript sss = data == null ? null : JSON.parse(data, SerializedShakerScript.class);
        DSSAuthCtx user;
        Dataset ds;
        try (Transaction t = transactionService.beginRead()){
            user = (DSSAuthCtx) authService.getMandatoryUser(req);
            projectsService.checkPerm(req, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            ds = datasetAccessService.getMandatory(projectKey, datasetName);

            if (sss == null) {
                SerializedShakerScript exploreScript = exploresService.getUnsafe(projectKey, ds.getSmartName(projectKey)).script;
                sss = exploreScript.deepCopy();
                sss.contextProjectKey = projectKey;
            }
            ShakerUtils.checkScriptCodePermission(user, sss);
        }

        requestedSampleId = StringUtils.isEmpty(requestedSampleId) ? null : requestedSampleId;

        return aiCompletionService.startCompletion(user, projectKey, ds, sss, query, requestedSampleId);
    }

    /**
     * Truncates the steps list at the given step (descending into a group when stepDepth is 1)
     * and returns that step.
     */
    private <T extends ScriptStep> ScriptStep shortenStepsListTo(List<T> steps, int stepId, int subStepId, int stepDepth) {
        // Clears preview on every step at this level, including the steps about to be removed.
        // Example: with steps [A, B, G, C], stepId 2 and stepDepth 0, the list becomes [A, B] and
        // G is returned. With stepDepth 1 and subStepId 1, and G holding [x, y, z], the list
        // becomes [A, B, G], G's steps become [x], and y is returned.
        for (ScriptStep step : steps) {
            step.preview = false;
        }
        // stepId must be a valid index, or get throws IndexOutOfBoundsException. This includes -1,
        // which the handlers use as an absent marker.
        T step = steps.get(stepId);
        // Removes from the end until stepId steps remain, which drops the chosen step and
        // everything after it.
        while (steps.size() > stepId) {
            steps.remove(steps.size() - 1);
        }
        // At depth 1 the group is put back so its earlier substeps still run, and the recursion
        // truncates inside it at depth 0. A non-group step here makes the cast throw
        // ClassCastException.
        if (stepDepth == 1) {
            steps.add(step);
            GroupScriptStep groupStep = (GroupScriptStep) step;
            return shortenStepsListTo(groupStep.steps, subStepId, -1, 0);
        } else {
            return step;
        }
    }


    /**
     * Asks the coloring service to randomize its colors after checking that a user is signed in;
     * nothing is written to the response.
     */
    @AuditNotNeeded
    @RequestMapping("/api/shaker/randomize-colors")
    public void randomizeColors(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        try (Transaction t = transactionService.beginRead()){
            authService.getMandatoryUser(req);
        }
        tableColoringService.randomizeColors();
    }

    /**
     * Interval returned to the client, with both bounds as ISO strings in UTC.
     */
    public static class RelativeDateInterval {
        public String start;
        public String end;

        public RelativeDateInterval(String start, String end) {
            this.start = start;
            this.end = end;
        }
    }

    public static class RelativeDateIntervalParams{
        public ChartFilter.DateFilterPart part;
        public ChartFilter.DateRelativeOption option;
        public int offset;

    }

    /**
     * Computes the current bounds of a relative date filter from its part and option, evaluated
     * against DateTime.now() at request time.
     */
    @AuditNotNeeded
    @RequestMapping("/api/shaker/compute-relative-date-interval")
    public void computeRelativeDateInterval(HttpServletRequest req, HttpServletResponse resp,
                                            @RequestParam RelativeDateIntervalParams params) throws Exception {
        try (Transaction t = transactionService.beginRead()){
            authService.getMandatoryUser(req);
        }
        ReadableInterval bounds = DateRelativeFilterHelper.computeInterval(params.part, params.option, DateTime.now());
        // The interval's start and end instants are formatted in UTC, whatever the server's time
        // zone.
        RelativeDateInterval result = new RelativeDateInterval(DKUDateUtils.isoFormatUTC(bounds.getStartMillis()),
                DKUDateUtils.isoFormatUTC(bounds.getEndMillis()));
        writeJSON(resp, result);
    }


    /**
     * Writes the column summary for a chart's data spec. Because the audit is inline, success is
     * audited only after the JSON has been written, and a failure is audited with the exception
     * before it is rethrown.
     */
    @AuditInline
    @UserLocaleAware
    @RequestMapping(value = "/api/shaker/charts/get-columns-summary", method = RequestMethod.POST)
    public void getColumnsSummary(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String dataSpec) throws Exception {
        ChartsOnDatasetDataSpec spec = JSON.parse(dataSpec, ChartsOnDatasetDataSpec.class);
        try {
            writeJSON(resp, getColumnSummary(req, projectKey, spec).columnSummary);
            auditTrailService
                    .generic("dataset-charts-read")
                    .with("projectKey", spec.datasetProjectKey)
                    .with("datasetName", spec.datasetName).emit();
        } catch (Exception e) {
            auditTrailService
                    .failure("dataset-charts-read", e)
                    .with("projectKey", spec.datasetProjectKey)
                    .with("datasetName", spec.datasetName).emit();
            throw e;
        }
    }

    /**
     * Resolves the user, checks dashboard read of the dataset from projectKey, and chooses a SQL
     * connection only for SQL-able table datasets, else null. It then finalizes the spec's script
     * and asks the pivot service for the summary outside the transaction.
     */
    private ColumnSummaryWithAuth getColumnSummary(HttpServletRequest req, String projectKey, ChartsOnDatasetDataSpec spec) throws Exception {
        AuthCtx authCtx;
        Dataset dataset;
        DSSConnection connection;
        try (Transaction t = transactionService.beginRead()){
            authCtx = authService.getMandatoryUser(req);
            projectsService.failIfNoDashboardReadPermission(authCtx, SmartObjectRef.fromResolved(ITaggingService.TaggableType.DATASET, spec.datasetProjectKey, spec.datasetName, projectKey), projectKey);
            dataset = datasetAccessService.getMandatory(spec.datasetProjectKey, spec.datasetName);
            if (DatasetInspector.isSQLAbleAndSQLTable(authCtx, dataset)) {
                connection = DatasetInspector.getDSSConnectionForSQLAbleDatasetOrHive(authCtx, dataset);
            } else {
                connection = null;
            }

            // With copyScriptFromExplore, the spec's script is replaced by the saved explore
            // script of projectKey, marked DATASET_EXPLORE.
            if(spec.copyScriptFromExplore) {
                spec.script = exploresService.get(projectKey, spec.datasetName).script;
                spec.script.contextProjectKey = projectKey;
                spec.script.origin = SerializedShakerScript.ShakerOrigin.DATASET_EXPLORE;
            }
            // The context project is set again here, so a script sent by the client also gets
            // projectKey as its context.
            spec.script.contextProjectKey = projectKey;
            ShakerUtils.checkScriptCodePermission(authCtx, spec.script);
        }
        return new ColumnSummaryWithAuth(tablesService.getColumnSummary_NT(authCtx, dataset, connection, spec), authCtx);
    }

    /**
     * Converts one cell's geometry text into GeoJSON for an authenticated user. Parse errors in
     * the geometry propagate as ParseException.
     */
    @AuditNotNeeded
    @RequestMapping(value = "api/shaker/convert-to-geojson", method = RequestMethod.POST)
    public void convertToGeoJSON(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String cellGeometry) throws IOException, ParseException {
        try (Transaction t = transactionService.beginRead()){
            authService.getMandatoryUser(req);
        }
        String geoJson = GeoJSONUtils.convertSupportedFormatsToGeoJSON(cellGeometry);
        writeJSON(resp, geoJson);
    }

    /**
     * Returns sample metadata for a list of charts, one entry per chart in request order. Datasets
     * and built samples are cached per dataset for the length of this request only. A chart-level
     * audit event is emitted per chart, and one request-level event is emitted at the end.
     */
    @AuditInline
    @RequestMapping(value = "/api/shaker/charts/metadata", method = RequestMethod.POST)
    public void getChartsMetaData(HttpServletRequest req, HttpServletResponse resp,
        @RequestParam String projectKey,
        @RequestParam String chartsData) throws Exception {

        AuthCtx user;
        List<ChartSampleMetadataRequest> specs = JSON.parse(chartsData, new TypeToken<ArrayList<ChartSampleMetadataRequest>>(){});
        List<SampleMetadata> result = new ArrayList<>();
        // Keys pair the dataset's project key with its name, so two charts on the same dataset
        // share the permission check, the loaded dataset and the computed sample.
        Map<Pair<String, String>, Dataset> cachedDataset = new HashMap<>();
        Map<Pair<String, String>, MemTable> cachedMemtable = new HashMap<>();

        try {
            try (Transaction t = transactionService.beginRead()){
                user = authService.getMandatoryUser(req);
            }
            for (int i = 0; i < specs.size(); i++) {
                ChartSampleMetadataRequest chartData = specs.get(i);
                ChartsOnDatasetDataSpec spec = chartData.dataSpec;
                NDC.push("pivot-" + projectKey + "/" + spec.datasetName);
                try {
                    // Charts whose engine is not LINO get metadata saying the sample is the whole
                    // dataset, with no permission check, dataset load or sample computation.
                    if (!spec.engineType.equals(SerializedShakerScript.ChartsEngine.LINO)) {
                        SampleMetadata sampleMetadata = new SampleMetadata();
                        sampleMetadata.sampleIsWholeDataset = true;
                        result.add(sampleMetadata);
                    } else {
                        Pair<String, String> pair = new Pair<>(spec.datasetProjectKey, spec.datasetName);
                        try(Transaction t = transactionService.beginRead()){
                            // The permission check and dataset load happen only the first time a
                            // pair is seen. Later charts on the same dataset reuse that entry.
                            if (!cachedDataset.containsKey(pair)) {
                                projectsService.failIfNoDashboardReadPermission(user, SmartObjectRef.fromResolved(ITaggingService.TaggableType.DATASET, spec.datasetProjectKey, spec.datasetName, projectKey), projectKey);
                                SerializedDataset sds = datasetsDAO.getMandatoryUnsafe(spec.datasetProjectKey, spec.datasetName);
                                cachedDataset.put(pair, Dataset.fromSerializedUnsafe(sds));
                            }

                            if(spec.copyScriptFromExplore) {
                                spec.script = exploresService.get(projectKey, spec.datasetName).script;
                                spec.script.origin = SerializedShakerScript.ShakerOrigin.DATASET_EXPLORE;
                            }

                            spec.script.contextProjectKey = projectKey;
                            ShakerUtils.checkScriptCodePermission(user, spec.script);
                        }

                        // A chart with a sample id gets metadata for that stored sample. Without
                        // one, the sample is built once per dataset pair and reused for the
                        // following charts of that pair.
                        if (StringUtils.isNotBlank(chartData.sampleId)) {
                            result.add(chartSampleMetaDataService.getChartSampleMetaData_NT(
                                cachedDataset.get(pair), spec, chartData.sampleId));
                        } else {
                            if (!cachedMemtable.containsKey(pair)) {
                                cachedMemtable.put(pair, service.get_NOTRANSACTION(cachedDataset.get(pair), spec.script, null, null,true, user).table);
                            }
                            result.add(chartSampleMetaDataService.getChartSampleMetaData_NT(
                                user, cachedDataset.get(pair), spec, cachedMemtable.get(pair)));
                        }
                    }
                    // The chart index is included so audit events can be traced back to their
                    // position in the request.
                    auditTrailService.generic("dataset-charts-read-metadata")
                            .with("projectKey", projectKey)
                            .with("datasetName", spec.datasetName)
                            .with("chartNumber", i).emit();
                } catch (Exception e) {
                    auditTrailService
                            .failure("dataset-charts-read-metadata", e)
                            .with("projectKey", projectKey)
                            .with("datasetName", spec.datasetName)
                            .with("chartNumber", i).emit();
                    throw e;
                } finally {
                    NDC.pop();
                }
            }
            auditTrailService.generic("dataset-charts-read-metadata")
                    .with("projectKey", projectKey).emit();
            writeJSON(resp, result);
        } catch (Exception e) {
            auditTrailService.failure("dataset-charts-read-metadata", e)
                    .with("projectKey", projectKey).emit();
            throw e;
        } finally {
            // The caches are cleared whether the request succeeds or fails.
            cachedDataset.clear();
            cachedMemtable.clear();
        }
    }


    /**
     * Returns the pivot response for a chart on a dataset; the parsing and auditing are shared
     * with writePivotResponse under the dataset-charts-read message.
     */
    @AuditInline
    @UserLocaleAware
    @RequestMapping({ "/api/shaker/charts/get-pivot-response"})
    public void getPivotResponse(HttpServletRequest req, HttpServletResponse resp,
        @RequestParam String projectKey,
        @RequestParam String dataSpec,
        @RequestParam String request,
        String requestedSampleId) throws Exception {

        PivotTableRequest preq = JSON.parse(request, PivotTableRequest.class);
        writePivotResponse(req, resp, projectKey, dataSpec, requestedSampleId, preq, "dataset-charts-read");
    }

    /**
     * Checks dashboard read access and loads the dataset from its serialized form. It picks a SQL
     * connection when the dataset is a SQL-able table, finalizes the script, and checks custom SQL
     * filters. The pivot is then computed outside the transaction, and the outcome is audited
     * under the given message.
     */
    private void writePivotResponse(HttpServletRequest req, HttpServletResponse resp, String projectKey, String dataSpec, String requestedSampleId, PivotTableRequest preq, String auditMessage) throws Exception {
        ChartsOnDatasetDataSpec spec = JSON.parse(dataSpec, ChartsOnDatasetDataSpec.class);

        NDC.push("pivot-" + projectKey + "/" + spec.datasetName);
        try {
            AuthCtx user;
            Dataset ds;
            DSSConnection connection;
            try (Transaction t = transactionService.beginRead()){
                user = authService.getMandatoryUser(req);
                projectsService.failIfNoDashboardReadPermission(user, SmartObjectRef.fromResolved(ITaggingService.TaggableType.DATASET, spec.datasetProjectKey, spec.datasetName, projectKey), projectKey);
                SerializedDataset sds = datasetsDAO.getMandatoryUnsafe(spec.datasetProjectKey, spec.datasetName);
                ds = Dataset.fromSerializedUnsafe(sds);

                if (DatasetInspector.isSQLAbleAndSQLTable(user, ds)) {
                    connection = DatasetInspector.getDSSConnectionForSQLAbleDatasetOrHive(user, ds);
                } else {
                    connection = null;
                }

                if(spec.copyScriptFromExplore) {
                    spec.script = exploresService.get(projectKey, spec.datasetName).script;
                    spec.script.origin = SerializedShakerScript.ShakerOrigin.DATASET_EXPLORE;
                }
                spec.script.contextProjectKey = projectKey;
                ShakerUtils.checkScriptCodePermission(user, spec.script);
                // The selection whose user-defined SQL filters are checked is the script's
                // exploration selection when copySelectionFromScript is set, and the spec's own
                // sample selection otherwise.
                DatasetSelection selectionToCheck = spec.copySelectionFromScript ? spec.script.explorationSampling.selection : spec.sampleSettings.selection;
                permissionsService.checkUserDefinedCustomSqlFilters(user, ds, selectionToCheck);
            }

            // Written through writeJSONNoNaN, the variant of writeJSON used for pivot results
            // here. Success is audited after the write.
            writeJSONNoNaN(resp, tablesService.getResponse_NT(user, ds,  connection, requestedSampleId, spec, preq));
            auditTrailService.generic(auditMessage)
                    .with("projectKey", spec.datasetProjectKey)
                    .with("datasetName", spec.datasetName).emit();
        } catch (Exception e) {
            auditTrailService
                    .failure(auditMessage, e)
                    .with("projectKey", spec.datasetProjectKey)
                    .with("datasetName", spec.datasetName).emit();
            throw e;
        } finally {
            NDC.pop();
        }
    }

    /**
     * Throws UnauthorizedException when either dku.exports.disableAllDataExports or
     * dku.exports.disableAllExports is true. Both default to false, so exports are allowed unless
     * one of them is set.
     */
    private void checkDataExportEnabled() throws Exception {
        Params params = ApplicationConfigurator.getParams();
        if (params.getBoolParam("dku.exports.disableAllDataExports", false) || params.getBoolParam("dku.exports.disableAllExports", false))
            throw new UnauthorizedException("Data exports have been forbidden by your administrator", "dataset-export-forbidden");
    }

    /**
     * First half of the chart Excel export: it builds a workbook from the client's chart
     * definition and pivot response and returns its id as {"id": ...}. downloadExcel then serves
     * the file for that id.
     */
    @AuditedCall({"msgType", "chart-excel-export" })
    @RequestMapping( { "/api/shaker/charts/excel-export"})
    public void exportToExcel(HttpServletRequest req, HttpServletResponse resp,
         String chartDef,
         String pivotResponse,
         @RequestParam(required=false, defaultValue="-1") int animationFrameIdx,
         @RequestParam(required=false) String colorMaps) throws Exception {

        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }

        checkDataExportEnabled();
        ChartDef parsedUIChartDef = JSON.parse(chartDef, ChartDef.class);
        PivotTableTensorResponse parsedPivotResponse = JSON.parse(pivotResponse, PivotTableTensorResponse.class);

        ObjectMapper objectMapper = new ObjectMapper();

        // Color maps are optional and parsed with a Jackson ObjectMapper into FontFormatting
        // entries; when the parameter is absent, null is passed on.
        List<FontFormatting> parsedColorMap = colorMaps != null ? objectMapper.readValue(colorMaps, new TypeReference<List<FontFormatting>>(){}) : null;

        String id = excelChartService.createExcelChart(parsedUIChartDef, parsedPivotResponse, animationFrameIdx, parsedColorMap);

        Map<String, String> out = new HashMap<>();
        out.put("id", id);
        writeJSON(resp, out);
    }

    /**
     * Second half of the Excel export: it streams the workbook for the id returned by
     * exportToExcel. The user lookup uses getMandatoryUserNoXSRF instead of getMandatoryUser.
     */
    @AuditedCall({"msgType", "chart-excel-export" })
    @RequestMapping( { "/api/shaker/charts/excel-download"})
    public void downloadExcel(HttpServletRequest req, HttpServletResponse resp,
                              String id) throws IOException {
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUserNoXSRF(req);
        }

        excelChartService.handleDownloadRequest(id, resp);
    }


    /**
     * Starts an AI chart generation future from the user's query and the usable columns of the
     * dataset's column summary. Previous request id and chart context are optional.
     */
    @AuditedCall({"msgType", "chart-ai-generation" })
    @RequestMapping( value = { "/api/shaker/charts/aigeneration"}, method={RequestMethod.POST})
    @ResponseBody
    public FutureResponse<AIChartService.AIChartGenerationResponse> generateAIChart(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                                                                     @RequestParam ChartsOnDatasetDataSpec spec,
                                                                     @RequestParam(required = false) ChartDef chartContext,
                                                                     @RequestParam String query,
                                                                     @RequestParam(required=false)String previousRequestId
    ) throws Exception {


        GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.getUnsafeAutoTXN();

        // Both the chartAssistant feature flag and the chart assistant setting in general settings
        // must be enabled. Otherwise the request fails with an UnauthorizedException coded denied
        // before any dataset access.
        if (FeatureFlags.isEnabled("chartAssistant")
                && generalSettings.aiDrivenAnalyticsSettings.isAssistantEnabled(GeneralSettingsDAO.AiAssistant.CHART_ASSISTANT)
        ) {
            // The column summary brings both the usable columns and the user resolved during its
            // permission checks, and that user owns the future.
            ColumnSummaryWithAuth columnSummaryWithAuth = getColumnSummary(req, projectKey, spec);
            return aiChartService.startGeneration(new AIChartService.AIChartGenerationFutureThread(
                    columnSummaryWithAuth.authCtx,
                    licenseStatusService.getLicensingStatus(),
                    projectKey,
                    previousRequestId,
                    columnSummaryWithAuth.columnSummary.usableColumns,
                    chartContext,
                    query,
                    generalSettings
            ));
        } else {
            throw new UnauthorizedException("Chart Assistant: Feature is not enabled in your Daltetra instance. Contact your instance administrator.", "denied");
        }
        
    }

    /**
     * Starts an AI chart suggestions future. It has the same feature and setting requirements as
     * generateAIChart, but takes no query.
     */
    @AuditedCall({"msgType", "chart-ai-suggestions" })
    @RequestMapping( value = { "/api/shaker/charts/aisuggestions"}, method={RequestMethod.POST})
    @ResponseBody
    @UserLocaleAware
    public FutureResponse<AIChartSuggestionService.AIChartSuggestionsResponse> generateAIChartSuggestions(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
                                                                                 @RequestParam ChartsOnDatasetDataSpec spec,
                                                                                 @RequestParam(required = false) ChartDef chartContext,
                                                                                 @RequestParam(required=false)String previousRequestId
    ) throws Exception {


        GeneralSettingsDAO.GeneralSettings generalSettings = generalSettingsDAO.getUnsafeAutoTXN();

        if (FeatureFlags.isEnabled("chartAssistant")
                && generalSettings.aiDrivenAnalyticsSettings.isAssistantEnabled(GeneralSettingsDAO.AiAssistant.CHART_ASSISTANT)
        ) {
            ColumnSummaryWithAuth columnSummaryWithAuth = getColumnSummary(req, projectKey, spec);
            return aiChartSuggestionService.startGeneration(new AIChartSuggestionService.AIChartSuggestionsFutureThread(
                    columnSummaryWithAuth.authCtx,
                    licenseStatusService.getLicensingStatus(),
                    projectKey,
                    previousRequestId,
                    columnSummaryWithAuth.columnSummary.usableColumns,
                    chartContext,
                    generalSettings
            ));
        } else {
            throw new UnauthorizedException("Chart Assistant: Feature is not enabled in your Daltetra instance. Contact your instance administrator.", "denied");
        }

    }
    
    /**
     * Writes the last date with known currency rates from the standard currency data resource. No
     * user lookup happens in this method.
     */
    @AuditNotNeeded
    @RequestMapping( { "/api/shaker/get-last-known-currency-rate-date" })
    public void getLastKnownCurrencyRateDate(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        writeJSON(resp, CurrencyConverterAlgorithm.getInstance(CurrencyDataUtils.getStandardResourceFile()).getCurrenciesData().getLastKnownRateDate());
    }
}
