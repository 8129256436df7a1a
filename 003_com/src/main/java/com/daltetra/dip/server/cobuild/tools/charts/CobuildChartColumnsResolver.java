/*
 * Resolves a dataset named by the caller into everything needed to run chart queries on it and to
 * list the columns a chart can use. resolveDatasetSourceContext checks read access and loads the
 * dataset, its SQL connection if there is one, and its explore settings inside one read
 * transaction. resolveDatasetExecutionContext then picks the charts engine and the sampling, and
 * derives a per-call data spec. The column methods pass that context to the pivot tables service
 * and append the explore's custom measures, returning chart column descriptors, usable columns or
 * typed columns.
 */
package com.daltetra.dip.server.cobuild.tools.charts;

import com.daltetra.dip.charts.ai.ChartColumnDescriptor;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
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
     * Dataset-level state loaded once; dataSpecTemplate carries the dataset location and script
     * but not the engine or sampling, which each execution context fills in.
     */
    record DatasetSourceContext(
            Dataset dataset,
            @Nullable DSSConnection connection,
            ChartsOnDatasetDataSpec dataSpecTemplate,
            DatasetExploreSettings exploreSettings
    ) {
        DatasetExecutionContext createExecutionContext(SerializedShakerScript.ChartsEngine engineType,
                                                       boolean copySelectionFromScript,
                                                       SerializedShakerScript.@Nullable RefreshableStreamableSelection sampleSettings) {
            // The template and sample settings are deep-copied so each execution context owns its
            // data spec, and setting engine or sampling here never changes the template or the
            // caller's selection.
            ChartsOnDatasetDataSpec dataSpec = JSON.deepCopy(dataSpecTemplate);
            dataSpec.engineType = engineType;
            dataSpec.copySelectionFromScript = copySelectionFromScript;
            dataSpec.sampleSettings = JSON.deepCopy(sampleSettings);
            return new DatasetExecutionContext(dataset, connection, dataSpec, exploreSettings);
        }
    }

    /**
     * Ready-to-query form: dataSpec has engine, sampling and copySelectionFromScript set, and it
     * is what the pivot tables service receives.
     */
    record DatasetExecutionContext(
            Dataset dataset,
            @Nullable DSSConnection connection,
            ChartsOnDatasetDataSpec dataSpec,
            DatasetExploreSettings exploreSettings
    ) {
    }

    /**
     * Returns descriptors for the dataset's usable columns followed by its custom measures, using
     * the default sampling of resolveDatasetExecutionContext.
     */
    public List<ChartColumnDescriptor> resolveChartColumns(DSSAuthCtx authCtx, String contextProjectKey, @Nullable String datasetSmartName) throws Exception {
        DatasetExecutionContext executionContext = resolveDatasetExecutionContext(authCtx, contextProjectKey, datasetSmartName);
        return toChartColumnDescriptors(
                pivotTablesService.getColumnSummary_NT(authCtx, executionContext.dataset(), executionContext.connection(), executionContext.dataSpec()).usableColumns,
                executionContext.exploreSettings().customMeasures
        );
    }

    public List<ColumnWithType> resolve(
            DSSAuthCtx authCtx,
            String contextProjectKey,
            @Nullable String datasetSmartName,
            @Nullable List<ColumnWithType> usableColumns
    ) throws Exception {

        // Prefers the caller's columns: a non-null, non-empty list is returned as is with no
        // dataset lookup, so datasetSmartName may then be blank.
        if (usableColumns != null && !usableColumns.isEmpty()) {
            return usableColumns;
        }

        DatasetExecutionContext executionContext = resolveDatasetExecutionContext(authCtx, contextProjectKey, datasetSmartName);
        // Each column's type string must name an AxisDef.Type constant, otherwise valueOf throws
        // IllegalArgumentException; custom measures appended by resolveUsableColumns carry CUSTOM,
        // so they convert.
        return resolveUsableColumns(authCtx, executionContext).stream()
                .map(column -> new ColumnWithType(column.column, AxisDef.Type.valueOf(column.type)))
                .toList();
    }

    /**
     * Keeps sampling as configured in the explore script, subject to chartSampleSettings.
     */
    public DatasetExecutionContext resolveDatasetExecutionContext(DSSAuthCtx authCtx, String contextProjectKey, @Nullable String datasetSmartName) throws Exception {
        return resolveDatasetExecutionContext(authCtx, contextProjectKey, datasetSmartName, false);
    }

    public DatasetExecutionContext resolveDatasetExecutionContext(
            DSSAuthCtx authCtx,
            String contextProjectKey,
            @Nullable String datasetSmartName,
            boolean noSampling
    ) throws Exception {
        DatasetSourceContext sourceContext = resolveDatasetSourceContext(authCtx, contextProjectKey, datasetSmartName);
        // A dataset with a SQL connection runs on the SQL engine and any other on LINO; this
        // choice also decides sampling, since SQL always reads the full dataset.
        SerializedShakerScript.ChartsEngine engineType = sourceContext.connection() == null
                ? SerializedShakerScript.ChartsEngine.LINO
                : SerializedShakerScript.ChartsEngine.SQL;
        // copySelectionFromScript is always false here; the selection comes from
        // chartSampleSettings instead.
        return sourceContext.createExecutionContext(
                engineType,
                false,
                chartSampleSettings(sourceContext.dataSpecTemplate().script, engineType, noSampling)
        );
    }

    DatasetSourceContext resolveDatasetSourceContext(DSSAuthCtx authCtx, String contextProjectKey, @Nullable String datasetSmartName) throws Exception {
        // Blank names are rejected up front; the message names both inputs because resolve reaches
        // this point only when no usable columns were given.
        if (StringUtils.isBlank(datasetSmartName)) {
            throw new CobuildToolValidationException("Provide either 'datasetName' or non-empty 'usableColumns'");
        }

        ChartsOnDatasetDataSpec dataSpecTemplate = new ChartsOnDatasetDataSpec();
        DatasetLocUtils.DatasetLoc datasetLoc = DatasetLocUtils.resolveSmart(contextProjectKey, datasetSmartName);
        Dataset dataset;
        DSSConnection connection;
        DatasetExploreSettings exploreSettings;
        // The access check, dataset lookup, connection probe and explore settings read all run
        // within one read transaction, and the access check comes first so nothing is loaded for a
        // user without read access.
        try (Transaction ignored = transactionService.beginRead()) {
            projectsService.failIfNoDatasetReadUseAccess(
                    authCtx,
                    AnyLoc.resolveSmart(contextProjectKey, datasetSmartName),
                    contextProjectKey
            );
            dataset = datasetAccessService.getOrNull(datasetLoc.getProjectKey(), datasetLoc.getId());
            if (dataset == null) {
                throw new CobuildToolValidationException("Dataset '" + datasetSmartName + "' not found in project " + contextProjectKey);
            }
            // Only SQL-able datasets that are SQL tables get a connection; null marks the non-SQL
            // path that the engine choice relies on.
            connection = DatasetInspector.isSQLAbleAndSQLTable(authCtx, dataset)
                    ? DatasetInspector.getDSSConnectionForSQLAbleDatasetOrHive(authCtx, dataset)
                    : null;
            exploreSettings = exploresService.get(datasetLoc.getProjectKey(), datasetLoc.getId());

            // When the explore settings already have a script, that same object is updated with
            // the context project key, not a copy of it.
            SerializedShakerScript script = exploreSettings.script == null ? new SerializedShakerScript() : exploreSettings.script;
            script.contextProjectKey = contextProjectKey;

            dataSpecTemplate.datasetProjectKey = datasetLoc.getProjectKey();
            dataSpecTemplate.datasetName = datasetLoc.getId();
            dataSpecTemplate.script = script;
        }
        return new DatasetSourceContext(dataset, connection, dataSpecTemplate, exploreSettings);
    }

    /**
     * Unlike resolveChartColumns, keeps the raw usable column entries unfiltered and appends
     * custom measures as synthetic CUSTOM columns.
     */
    public List<ColumnSummary.UsableColumn> resolveUsableColumns(DSSAuthCtx authCtx, DatasetExecutionContext executionContext) throws Exception {
        return appendCustomMeasures(
                pivotTablesService.getColumnSummary_NT(authCtx, executionContext.dataset(), executionContext.connection(), executionContext.dataSpec()).usableColumns,
                executionContext.exploreSettings().customMeasures
        );
    }

    static List<ChartColumnDescriptor> toChartColumnDescriptors(
            List<ColumnSummary.UsableColumn> usableColumns,
            @Nullable List<CustomMeasure> customMeasures
    ) {
        // Capacity is sized for both lists, e.g. 12 columns and 3 measures give 15.
        List<ChartColumnDescriptor> resolvedColumns = new ArrayList<>(
                usableColumns.size() + (customMeasures == null ? 0 : customMeasures.size())
        );

        for (ColumnSummary.UsableColumn usableColumn : usableColumns) {
            // Entries that are null or lack a column name or type are dropped, so the result can
            // be shorter than the input.
            if (usableColumn == null
                    || StringUtils.isBlank(usableColumn.column)
                    || StringUtils.isBlank(usableColumn.type)) {
                continue;
            }
            resolvedColumns.add(ChartColumnDescriptor.fromUsableColumn(usableColumn));
        }

        if (customMeasures == null || customMeasures.isEmpty()) {
            return resolvedColumns;
        }

        for (CustomMeasure customMeasure : customMeasures) {
            // Measures without a name are skipped and never appear in the result.
            if (customMeasure == null || StringUtils.isBlank(customMeasure.name)) {
                continue;
            }
            resolvedColumns.add(ChartColumnDescriptor.fromCustomMeasure(customMeasure));
        }

        return resolvedColumns;
    }

    static List<ColumnSummary.UsableColumn> appendCustomMeasures(
            List<ColumnSummary.UsableColumn> usableColumns,
            @Nullable List<CustomMeasure> customMeasures
    ) {
        // Copies the input so the caller's list is never modified, even when there are no measures
        // to add.
        List<ColumnSummary.UsableColumn> resolvedColumns = new ArrayList<>(usableColumns);

        if (customMeasures == null || customMeasures.isEmpty()) {
            return resolvedColumns;
        }

        for (CustomMeasure customMeasure : customMeasures) {
            if (customMeasure == null || StringUtils.isBlank(customMeasure.name)) {
                continue;
            }

            // Each named measure becomes a synthetic column whose name is the measure name, with
            // type CUSTOM and cacheable set to false.
            ColumnSummary.UsableColumn usableColumn = new ColumnSummary.UsableColumn();
            usableColumn.column = customMeasure.name;
            usableColumn.type = AxisDef.Type.CUSTOM.name();
            usableColumn.cacheable = false;
            resolvedColumns.add(usableColumn);
        }

        return resolvedColumns;
    }

    static SerializedShakerScript.RefreshableStreamableSelection chartSampleSettings(
            SerializedShakerScript script,
            SerializedShakerScript.ChartsEngine engineType,
            boolean noSampling
    ) {
        // Starts from a streamable copy of the explore script's exploration sampling, so the
        // script itself is left unchanged.
        SerializedShakerScript.RefreshableStreamableSelection selection = ChartSamplingUtils.copyAsStreamable(script.explorationSampling);
        // With noSampling or the SQL engine the selection becomes full whatever the script says,
        // e.g. SQL with a configured sample still reads the full dataset.
        if (noSampling || engineType == SerializedShakerScript.ChartsEngine.SQL) {
            selection.selection = StreamableDatasetSelection.full();
            return selection;
        }
        // Otherwise the script's sampling is kept when it names a method; when none is set, as in
        // a LINO dataset with no sampling configured, head10K is used.
        if (selection.selection == null || selection.selection.samplingMethod == null) {
            selection.selection = StreamableDatasetSelection.head10K();
        }
        return selection;
    }

}
