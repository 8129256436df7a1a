/*
 * Resolves the dataset a chart tool targets and the columns that charts on it can use.
 * resolveDatasetSourceContext checks read access and, inside one read transaction, loads the
 * dataset, its SQL connection if it has one, and its explore settings.
 * resolveDatasetExecutionContext turns that into a per-call context: it picks the SQL engine when
 * a connection exists and LINO otherwise, and attaches sample settings. The column methods pass
 * the context to the pivot service's column summary and add the explore settings' custom measures,
 * either as chart column descriptors or as usable columns of CUSTOM type. chartSampleSettings is
 * also called by CobuildChartDataService when it falls back to LINO.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.charts.ai.ChartColumnDescriptor;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.datasets.sql.GenericSQLDatasetMeta;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.pivot.backend.ChartSamplingUtils;
import com.daltetra.dip.pivot.backend.PivotTablesService;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.ColumnSummary;
import com.daltetra.dip.pivot.backend.model.ColumnWithType;
import com.daltetra.dip.pivot.frontend.model.CustomMeasure;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.services.ExploresService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.model.ChartsOnDatasetDataSpec;
import com.daltetra.dip.shaker.model.DatasetExploreSettings;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.JSON;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildChartColumnsResolver {
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private DatasetAccessService datasetAccessService;
    @Autowired
    private PivotTablesService pivotTablesService;
    @Autowired
    private ExploresService exploresService;
    @Autowired
    private ProjectsService projectsService;

    /**
     * Holds the dataset pieces loaded once and a data spec template. The template carries project
     * key, dataset name and script, but no engine or sampling, which are set per execution
     * context.
     */
    record DatasetSourceContext(Dataset dataset,
                                @Nullable DSSConnection connection,
                                ChartsOnDatasetDataSpec dataSpecTemplate,
                                DatasetExploreSettings exploreSettings) {
        DatasetExecutionContext createExecutionContext(SerializedShakerScript.ChartsEngine engineType,
                boolean copySelectionFromScript,
                SerializedShakerScript.@Nullable RefreshableStreamableSelection sampleSettings) {
            // The template goes through JSON.deepCopy before the engine, copy flag and sample
            // settings are set, so these per-call fields are written on the returned spec rather
            // than on dataSpecTemplate.
            ChartsOnDatasetDataSpec dataSpec = JSON.deepCopy(dataSpecTemplate);
            dataSpec.engineType = engineType;
            dataSpec.copySelectionFromScript = copySelectionFromScript;
            dataSpec.sampleSettings = JSON.deepCopy(sampleSettings);
            return new DatasetExecutionContext(dataset, connection, dataSpec, exploreSettings);
        }
    }

    /**
     * What the pivot service calls need. Its dataSpec is not final in practice:
     * CobuildChartDataService.ensureEngineAvailable may rewrite its engineType and sampleSettings,
     * and the change stays with this context for later calls.
     */
    record DatasetExecutionContext(Dataset dataset,
                                   @Nullable DSSConnection connection,
                                   ChartsOnDatasetDataSpec dataSpec,
                                   DatasetExploreSettings exploreSettings) {
    }

    /**
     * Builds descriptors straight from the column summary rather than through
     * resolveUsableColumns. Summary entries with a blank column or type are dropped, and each
     * named custom measure becomes its own descriptor.
     */
    public List<ChartColumnDescriptor> resolveChartColumns(DSSAuthCtx authCtx, String contextProjectKey, @Nullable String datasetSmartName) throws Exception {
        DatasetExecutionContext executionContext = resolveDatasetExecutionContext(authCtx, contextProjectKey, datasetSmartName);
        return toChartColumnDescriptors(pivotTablesService.getColumnSummary_NT(
                authCtx,
                executionContext.dataset(),
                executionContext.connection(),
                executionContext.dataSpec()
        ).usableColumns, executionContext.exploreSettings().customMeasures);
    }

    public List<ColumnWithType> resolve(DSSAuthCtx authCtx, String contextProjectKey, @Nullable String datasetSmartName, @Nullable List<ColumnWithType> usableColumns) throws Exception {
        // Caller-supplied columns win and no dataset is read. A null or empty list falls through
        // and then needs a dataset name; otherwise the validation error below is thrown.
        if (usableColumns != null && !usableColumns.isEmpty()) {
            return usableColumns;
        }
        DatasetExecutionContext executionContext = resolveDatasetExecutionContext(authCtx, contextProjectKey, datasetSmartName);
        // Custom measures arrive with type "CUSTOM", so valueOf maps them to AxisDef.Type.CUSTOM.
        // A summary type string that is not an AxisDef.Type constant makes valueOf throw
        // IllegalArgumentException.
        return resolveUsableColumns(authCtx, executionContext)
                .stream()
                .map(column -> new ColumnWithType(column.column, AxisDef.Type.valueOf(column.type)))
                .toList();
    }

    public DatasetExecutionContext resolveDatasetExecutionContext(DSSAuthCtx authCtx, String contextProjectKey, @Nullable String datasetSmartName) throws Exception {
        // Sampling is allowed here, so a LINO context gets the exploration sampling, or the first
        // 10K rows when none is set.
        return resolveDatasetExecutionContext(authCtx, contextProjectKey, datasetSmartName, false);
    }

    public DatasetExecutionContext resolveDatasetExecutionContext(DSSAuthCtx authCtx,
                                                                  String contextProjectKey,
                                                                  @Nullable String datasetSmartName,
                                                                  boolean noSampling) throws Exception {
        DatasetSourceContext sourceContext = resolveDatasetSourceContext(authCtx, contextProjectKey, datasetSmartName);
        // A connection is non-null only for a dataset that is SQL-able and a SQL table, so only
        // such datasets are charted with the SQL engine.
        SerializedShakerScript.ChartsEngine engineType = sourceContext.connection() == null
                ? SerializedShakerScript.ChartsEngine.LINO
                : SerializedShakerScript.ChartsEngine.SQL;
        // copySelectionFromScript is false, so the selection comes from the sample settings built
        // here rather than from the script.
        return sourceContext.createExecutionContext(
                engineType,
                false,
                chartSampleSettings(sourceContext.dataSpecTemplate().script, engineType, noSampling)
        );
    }

    DatasetSourceContext resolveDatasetSourceContext(DSSAuthCtx authCtx, String contextProjectKey, @Nullable String datasetSmartName) throws Exception {
        // isBlank also rejects null and whitespace-only names. The message names both inputs
        // because resolve reaches this only after finding no usable columns.
        if (StringUtils.isBlank(datasetSmartName)) {
            throw new CobuildToolValidationException("Provide either 'datasetName' or non-empty 'usableColumns'");
        }
        ChartsOnDatasetDataSpec dataSpecTemplate = new ChartsOnDatasetDataSpec();
        DatasetLocUtils.DatasetLoc datasetLoc = DatasetLocUtils.resolveSmart(contextProjectKey, datasetSmartName);
        Dataset dataset;
        DSSConnection connection;
        DatasetExploreSettings exploreSettings;
        // The access check and all loads share one read transaction, which closes before the
        // context is built. The returned objects are used after that.
        try (Transaction ignored = transactionService.beginRead()) {
            // The access check runs before the lookup, so a caller without read access gets the
            // access failure even for a name that does not exist.
            projectsService.failIfNoDatasetReadUseAccess(
                    authCtx,
                    AnyLoc.resolveSmart(contextProjectKey, datasetSmartName),
                    contextProjectKey
            );
            dataset = datasetAccessService.getOrNull(datasetLoc.getProjectKey(), datasetLoc.getId());
            if (dataset == null) {
                throw new CobuildToolValidationException("Dataset '" + datasetSmartName + "' not found in project " + contextProjectKey);
            }
            connection = DatasetInspector.isSQLAbleAndSQLTable(authCtx, dataset)
                    ? DatasetInspector.getDSSConnectionForSQLAbleDatasetOrHive(authCtx, dataset)
                    : null;
            exploreSettings = exploresService.get(datasetLoc.getProjectKey(), datasetLoc.getId());
            // A missing script is replaced by an empty one. An existing script is the object held
            // by exploreSettings, so contextProjectKey is written onto that object itself.
            SerializedShakerScript script = exploreSettings.script == null ? new SerializedShakerScript() : exploreSettings.script;
            script.contextProjectKey = contextProjectKey;
            dataSpecTemplate.datasetProjectKey = datasetLoc.getProjectKey();
            dataSpecTemplate.datasetName = datasetLoc.getId();
            dataSpecTemplate.script = script;
        }
        return new DatasetSourceContext(dataset, connection, dataSpecTemplate, exploreSettings);
    }

    public List<ColumnSummary.UsableColumn> resolveUsableColumns(DSSAuthCtx authCtx, DatasetExecutionContext executionContext) throws Exception {
        // Unlike toChartColumnDescriptors, this keeps every summary entry as it is, including ones
        // with a blank column or type.
        return appendCustomMeasures(pivotTablesService.getColumnSummary_NT(
                authCtx,
                executionContext.dataset(),
                executionContext.connection(),
                executionContext.dataSpec()
        ).usableColumns, executionContext.exploreSettings().customMeasures);
    }

    boolean hasCaseInsensitiveColumnNames(Dataset dataset) {
        // True only for datasets whose meta is a GenericSQLDatasetMeta reporting case-insensitive
        // columns. Any other meta type gives false.
        return DatasetHandlerFactory.getMeta(dataset) instanceof GenericSQLDatasetMeta meta && meta.hasCaseInsensitiveColumns();
    }

    static List<ChartColumnDescriptor> toChartColumnDescriptors(List<ColumnSummary.UsableColumn> usableColumns, @Nullable List<CustomMeasure> customMeasures) {
        // The capacity covers both lists. Example: 3 summary columns, one with a blank type, plus
        // measures [null, "margin"] give 3 slots reserved and 3 descriptors: 2 columns, then
        // "margin".
        List<ChartColumnDescriptor> resolvedColumns = new ArrayList<>(usableColumns.size() + (customMeasures == null ? 0 : customMeasures.size()));
        for (ColumnSummary.UsableColumn usableColumn : usableColumns) {
            if (usableColumn == null || StringUtils.isBlank(usableColumn.column) || StringUtils.isBlank(usableColumn.type)) {
                continue;
            }
            resolvedColumns.add(ChartColumnDescriptor.fromUsableColumn(usableColumn));
        }
        if (customMeasures == null || customMeasures.isEmpty()) {
            return resolvedColumns;
        }
        for (CustomMeasure customMeasure : customMeasures) {
            if (customMeasure == null || StringUtils.isBlank(customMeasure.name)) {
                continue;
            }
            resolvedColumns.add(ChartColumnDescriptor.fromCustomMeasure(customMeasure));
        }
        return resolvedColumns;
    }

    static List<ColumnSummary.UsableColumn> appendCustomMeasures(List<ColumnSummary.UsableColumn> usableColumns, @Nullable List<CustomMeasure> customMeasures) {
        // The summary list goes into a new list, so appending measures does not add to the list
        // held by the pivot service's column summary.
        List<ColumnSummary.UsableColumn> resolvedColumns = new ArrayList<>(usableColumns);
        if (customMeasures == null || customMeasures.isEmpty()) {
            return resolvedColumns;
        }
        for (CustomMeasure customMeasure : customMeasures) {
            if (customMeasure == null || StringUtils.isBlank(customMeasure.name)) {
                continue;
            }
            // Each named measure becomes a synthetic column of type CUSTOM, marked not cacheable.
            // Duplicate names are appended once per entry.
            ColumnSummary.UsableColumn usableColumn = new ColumnSummary.UsableColumn();
            usableColumn.column = customMeasure.name;
            usableColumn.type = AxisDef.Type.CUSTOM.name();
            usableColumn.cacheable = false;
            resolvedColumns.add(usableColumn);
        }
        return resolvedColumns;
    }

    /**
     * Example: a SQL engine, or noSampling, always gives the full dataset. LINO with no selection
     * or sampling method gives head10K. Otherwise the copied exploration sampling is kept.
     */
    static SerializedShakerScript.RefreshableStreamableSelection chartSampleSettings(SerializedShakerScript script,
                                                                                     SerializedShakerScript.ChartsEngine engineType,
                                                                                     boolean noSampling) {
        SerializedShakerScript.RefreshableStreamableSelection selection = ChartSamplingUtils.copyAsStreamable(script.explorationSampling);
        if (noSampling || engineType == SerializedShakerScript.ChartsEngine.SQL) {
            selection.selection = StreamableDatasetSelection.full();
        } else if (selection.selection == null || selection.selection.samplingMethod == null) {
            selection.selection = StreamableDatasetSelection.head10K();
        }
        return selection;
    }
}
