/*
 * Runs a pivot recipe job. The constructor wires services and reads the recipe from the activity.
 * init() resolves the single input and output datasets and their partitions, validates the
 * parameters and computes the identifier columns. run() then gets the pivot modalities, either
 * reused from the output schema metadata or recomputed, and makes their column names fit the
 * dialect. It rewrites the output schema when needed and hands the modalities to the subclass's
 * execute(). init() must run before run(), which reads outputDS, identifiers and lowercaseColumns
 * set there. Tasks registered through startAbortableTask can be stopped by cancel(), which runs
 * their abort hooks.
 */
package com.daltetra.dip.dataflow.exec.pivot;

import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.kernel.slave.KernelSession;
import com.daltetra.dip.dataflow.streaming.DatasetWritingService;
import com.daltetra.dip.datalayer.CellData;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.sort.NumberedRow;
import com.daltetra.dip.datalayer.sort.RowsComparator;
import com.daltetra.dip.datalayer.sort.Sorter;
import com.daltetra.dip.datalayer.utils.SchemaComparator;
import com.daltetra.dip.datasets.SchemaUtils;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.common.RecipeStatus;
import com.daltetra.dip.recipes.visualsql.VisualSQLRecipesBaseService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.exceptions.TransactionContextError;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base for engine-specific pivot executors; subclasses supply how modalities are collected from
 * the data and how the pivot query is executed.
 */
public abstract class PivotRecipeExecutor {
    
    @Autowired
    protected JobAuthCtxService authCtxService;

    @Autowired
    protected DatasetsDAO datasetsDAO;

    @Autowired
    protected DatasetWritingService datasetWritingService;

    @Autowired
    protected VisualSQLRecipesBaseService visualRecipesService;

    /**
     * Set once in the constructor; activity status is initialised there before any other step.
     */
    protected final JobActivity activity;
    protected final FlowRecipe recipe;
    protected final PivotRecipePayloadParams params;

    /**
     * Resolved by init(); null until then.
     */
    protected Dataset inputDS;
    protected Dataset outputDS;

    protected List<Partition> sourcePartitions;
    protected Partition targetPartition;

    /**
     * Engine status; its type is recorded in every modalities snapshot this class builds.
     */
    protected final VisualSQLRecipesBaseService.SQLBasedEngineStatus engine;

    /**
     * Computed in init() from the recipe service and passed to the schema generator so output
     * column names can be lowercased.
     */
    protected boolean lowercaseColumns;
    /**
     * Identifier columns derived from the params and the input schema in init().
     */
    protected List<String> identifiers;

    public PivotRecipeExecutor(VisualSQLRecipesBaseService.SQLBasedEngineStatus engine, JobActivity activity, PivotRecipePayloadParams params) {
        // Autowiring comes first so the injected services are available to init() and run().
        SpringUtils.getInstance().autowire(this);
        this.engine = engine;
        this.activity = activity;
        // Assumes the activity's subgraph is a RecipeRunnableSubgraph; any other subgraph makes
        // this cast fail.
        this.recipe = ((RecipeRunnableSubgraph)activity.getSubgraph()).getRecipe();
        this.activity.initStatus();
        this.params = params;
    }

    public void init() throws Exception {
        final FlowDataset inputFD = activity.getSubgraph().getSingleSourceDataset();
        inputDS = inputFD.getMandatory(datasetsDAO);
        final FlowDataset outputFD = activity.getSubgraph().getSingleTargetDataset();
        outputDS = outputFD.getMandatory(datasetsDAO);
        sourcePartitions = activity.getSubgraph().getSourcePartitions(inputFD);
        targetPartition = activity.getSubgraph().getTargetPartition(outputFD);

        // Both step statuses are created up front so the consistency check has somewhere to record
        // its messages.
        PivotRecipeStatusComputer.PivotRecipeStatus status = new PivotRecipeStatusComputer.PivotRecipeStatus();
        status.pivot = new RecipeStatus.StepStatus();
        status.otherColumns = new RecipeStatus.StepStatus();

        PivotRecipeStatusComputer.checkParamsStageConsistency(params, status, inputDS.getSchema());
        // Any invalid step aborts init() with every gathered message in the exception text, before
        // identifiers or lowercasing are computed.
        if (status.isInvalid()) {
            throw new IllegalArgumentException("Invalid params " + status.gatherAllMessages().report());
        }

        identifiers = params.buildIdentifierList(inputDS.getSchema());

        lowercaseColumns = visualRecipesService.mustLowerCaseColumnsNames(activity, params, engine);
    }

    public void run() throws Exception {
        // The snapshot is looked up from the output schema's metadata on every run. It is only
        // reused when the params ask for computation only if no metadata exists.
        PivotElementsModalitiesSnapshot pivotElementsModalities = PivotRecipeSchemaComputer.getPivotElementsModalitiesIfUptodate(params, outputDS.getSchema());
        boolean updateSchemaMetadataOnlyIfNeeded = true;

        if (params.schemaComputation == PivotRecipePayloadParams.SchemaComputation.ONLY_IF_NO_METADATA && pivotElementsModalities != null) {
            logger.info("Modalities list exists and is up to date");
        } else {
            logger.info("Modalities list is not up to date, recomputing");
            // Recomputing also forces the schema to be rewritten, so fresh modalities always end
            // up stored in the output schema metadata.
            pivotElementsModalities = getModalities(params.pivots);
            updateSchemaMetadataOnlyIfNeeded = false;
        }

        SQLDialect dialect = getOutputDialect();

        // One suffixer, starting from an empty schema, is shared by every pivot element, so
        // suffixing applies across all of them, within the dialect's modality length limit.
        SchemaUtils.SafeColumnIdentifierSuffixer safeColumnIdentifierSuffixer = new SchemaUtils.SafeColumnIdentifierSuffixer(params.getModalityMaxLength(dialect), new Schema());
        for (final PivotElementsModalitiesSnapshot.PivotElementsModalities pivotElementsModality : pivotElementsModalities.pivotElementsModalities) {
            pivotElementsModality.applySafeSuffixing(safeColumnIdentifierSuffixer);
        }

        // Receives the suffixed modalities, which are also the ones passed to execute().
        updateOutputSchema(pivotElementsModalities.pivotElementsModalities, updateSchemaMetadataOnlyIfNeeded, schemaComparisonIsCaseSensitive());

        logger.info("Run the pivot query");
        execute(pivotElementsModalities.pivotElementsModalities);
    }

    protected abstract void execute(List<PivotElementsModalitiesSnapshot.PivotElementsModalities> pivotElementsModalities) throws Exception;

    // run a task in an abortable fashion
    private List<Runnable> abortHooks = Lists.newArrayList();

    /**
     * Registers a hook and returns a handle whose close() unregisters it, so the hook is only
     * active between this call and close(). Using the handle in try-with-resources keeps the
     * registration tied to the task's lifetime.
     */
    protected AutoCloseable startAbortableTask(final Runnable runnable) {
        synchronized (abortHooks) {
            abortHooks.add(runnable);
        }

        return new AutoCloseable() {
            @Override
            public void close() {
                synchronized (abortHooks) {
                    // remove(Object) drops one matching entry, so registering the same runnable
                    // twice needs two closes.
                    abortHooks.remove(runnable);
                }
            }
        };
    }

    /**
     * Runs every hook registered at the moment of the call.
     */
    protected void cancel() {
        List<Runnable> hooks;
        synchronized (abortHooks) {
            // Hooks run on a copy, outside the lock. A hook can then close its own registration
            // without changing the list being iterated or deadlocking other registrations.
            hooks = Lists.newArrayList(abortHooks);
        }

        logger.info("Aborting executor : " + hooks.size() + " hooks to run");                
        for (final Runnable hook : hooks) {
            // Each hook's Exception is logged and swallowed so the remaining hooks still run.
            try {
                hook.run();
            }
            catch (Exception e) {
                logger.error("Fail to run abort hook", e);
            }
        }
    }

    /**
     * Case-sensitive by default; passed to the schema comparison in updateOutputSchema.
     */
    protected boolean schemaComparisonIsCaseSensitive() {
        return true;
    }

    /**
     * Builds one entry per pivot element, in the params' order. Explicit value lists are used as
     * given and never sorted. Any other limit asks the subclass to collect modalities and sorts
     * them only when sortModalities is set. The snapshot is tagged with the engine type.
     */
    protected PivotElementsModalitiesSnapshot getModalities(List<PivotElement> pivotElements) throws Exception {
        List<PivotElementsModalitiesSnapshot.PivotElementsModalities> pivotModalities = Lists.newArrayList();

        for (PivotElement pivotElement : pivotElements) {
            if (pivotElement.valueLimit == PivotElement.PivotValueLimit.EXPLICIT) {
                pivotModalities.add(new PivotElementsModalitiesSnapshot.PivotElementsModalities(pivotElement, getExplicitModalities(pivotElement)));
            } else {
                List<PivotedModality> modalities = doCollectModalities(pivotElement);
                if (params.sortModalities) {
                    modalities = sortModalities(pivotElement, modalities);
                }
                pivotModalities.add(new PivotElementsModalitiesSnapshot.PivotElementsModalities(pivotElement, modalities));
            }
        }

        PivotElementsModalitiesSnapshot snapshot = new PivotElementsModalitiesSnapshot();
        snapshot.pivotElementsModalities = pivotModalities;
        snapshot.engineType = engine.type;

        return snapshot;
    }

    protected abstract List<PivotedModality> doCollectModalities(PivotElement pivotElement) throws Exception;

    /**
     * Column whose index points into a modality's keyValues; its name is fixed, so renaming is
     * refused.
     */
    private static class ModalityColumn extends Column {

        private final String name;
        private final int index;
        
        public ModalityColumn(String name, int index) {
            super();
            this.name = name;
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public Column setName(String name) {
            throw new Error("unreachable");
        }

    }

    /**
     * Read-only Row view over a PivotedModality so RowsComparator can sort modalities; every
     * mutating or unused operation throws.
     */
    private static class ModalityRow implements Row {

        private final PivotedModality modality;
        
        public ModalityRow(PivotedModality modality) {
            super();
            this.modality = modality;
        }

        @Override
        public String get(Column cd) {
            // Only works with ModalityColumn instances; any other Column fails the cast.
            int index = ((ModalityColumn) cd).getIndex();
            return modality.keyValues.get(index);
        }

        /**
         * A blank key value yields the default, e.g. "" with default "x" returns "x".
         */
        public String get(Column cd, String defaultValue) {
            return StringUtils.defaultIfBlank(get(cd), defaultValue);
        }

        @Override
        public boolean empty(Column cd) {
            // Blank values count as empty, matching get(cd, default).
            return StringUtils.isBlank(get(cd));
        }

        @Override
        public Row.RowContext getRowContext() {
            throw new NotImplementedException();
        }

        @Override
        public void put(Column key, String value) {
            throw new Error("unreachable");
        }

        @Override
        public void put(Column key, int value) {
            throw new Error("unreachable");
        }

        @Override
        public void put(Column key, long value) {
            throw new Error("unreachable");
        }

        @Override
        public void put(Column key, double value) {
            throw new Error("unreachable");
        }

        @Override
        public void put(Column key, boolean value) {
            throw new Error("unreachable");
        }

        @Override
        public Row with(Column key, String value) {
            throw new Error("unreachable");
        }

        @Override
        public Row with(Column key, int value) {
            throw new Error("unreachable");
        }

        @Override
        public Row with(Column key, long value) {
            throw new Error("unreachable");
        }

        @Override
        public Row with(Column key, double value) {
            throw new Error("unreachable");
        }

        @Override
        public Row with(Column key, boolean value) {
            throw new Error("unreachable");
        }

        @Override
        public void delete(Column key) {
            throw new Error("unreachable");
        }

        @Override
        public void delete() {
            throw new Error("unreachable");
        }

        @Override
        public boolean isDeleted() {
            throw new Error("unreachable");
        }

        @Override
        public Row with(ColumnFactory cf, String key, String value) {
            throw new Error("unreachable");
        }

        @Override
        public void get(Column cd, CellData buf) {
            throw new Error("unreachable");
        }

        @Override
        public double getAsDoubleOrNaN(Column cd) {
            throw new Error("unreachable");
        }

    }

    /**
     * Sorts ascending on each key column in keyColumns order, with nulls first. Column definitions
     * come from the schema generated for the pivot stage of the input. For example, with keys
     * [country, year], (FR, 2020) and (DE, 2021) come out as DE first. Returns a new list and
     * leaves the input unchanged.
     */
    protected List<PivotedModality> sortModalities(PivotElement pivotElement, List<PivotedModality> modalities) {
        PivotSchemaGenerator generator = new PivotSchemaGenerator(params);
        Schema schema = generator.generateForPivotStage(inputDS.getSchema());

        List<Sorter.SortSpec> specs = Lists.newArrayList();
        for (String key : pivotElement.keyColumns) {
            Sorter.SortSpec spec = new Sorter.SortSpec(key, true);
            // specs.size() equals this key's position in keyColumns, so the row reads the
            // keyValues entry at the same position.
            spec.factoryColumn = new ModalityColumn(key, specs.size()); 
            spec.schemaColumn = schema.getColumn(key);
            specs.add(spec);
        }

        List<NumberedRow> rows = Lists.newArrayList();
        for (PivotedModality modality : modalities) {
            // Each row carries its original position as its number.
            rows.add(new NumberedRow(new ModalityRow(modality), rows.size()));
        }

        RowsComparator comparator = new RowsComparator(specs, RowsComparator.NullsOrdering.NULLS_FIRST);
        Collections.sort(rows, comparator);

        List<PivotedModality> sorted = Lists.newArrayList();
        for (NumberedRow row : rows) {
            // Unwraps the sorted rows back to the modalities they wrap.
            sorted.add(((ModalityRow)row.row).modality);
        }

        return sorted;
    }

    /**
     * Turns each explicit value list into a modality, using the slugifier chosen by the params.
     */
    protected List<PivotedModality> getExplicitModalities(PivotElement pivotElement) {
        List<PivotedModality> modalities = Lists.newArrayList();

        ModalitySlugifier modalitySlugifier = ModalitySlugifiers.getSlugifier(params.modalitySlugification);

        for (List<String> keyValues : pivotElement.explicitValues) {
            // Lists are fitted to the key column count in place, so the params' explicitValues are
            // modified. With keys [a, b], [x] becomes [x, null] and [x, y, z] becomes [x, y].
            if (keyValues.size() < pivotElement.keyColumns.size()) {
                logger.warn("Explicit list of values is too short : " + keyValues.size() + " < " + pivotElement.keyColumns.size() + ", extending.");
            }
            while (keyValues.size() < pivotElement.keyColumns.size()) {
                keyValues.add(null);
            }
            if (keyValues.size() > pivotElement.keyColumns.size()) {
                logger.warn("Explicit list of values is too long : " + keyValues.size() + " > " + pivotElement.keyColumns.size() + ", truncating.");
            }
            while (keyValues.size() > pivotElement.keyColumns.size()) {
                keyValues.remove(keyValues.size() - 1);
            }
            PivotedModality modality = PivotedModality.fromModalities(keyValues, pivotElement, modalitySlugifier);
            modalities.add(modality);
        }
        return modalities;
    }

    /**
     * Generates the expected output schema from the input schema, identifiers and modalities. When
     * onlyIfNeeded is false, it always rewrites; otherwise it rewrites only when the current
     * output schema is incompatible.
     */
    protected void updateOutputSchema(List<PivotElementsModalitiesSnapshot.PivotElementsModalities> pivotElementsModalities, boolean onlyIfNeeded, boolean caseSensitive) throws TransactionContextError, Exception {
        PivotSchemaGenerator schemaGenerator = new PivotSchemaGenerator(params);
        SQLDialect dialect = getOutputDialect();
        Schema schema = schemaGenerator.generate(inputDS.getSchema(), identifiers, pivotElementsModalities, params.getModalityMaxLength(dialect), lowercaseColumns);

        if (onlyIfNeeded && SchemaComparator.findIncompatibilities(outputDS.getSchema(), schema, caseSensitive).isEmpty()) {
            logger.info("No change in the output schema");
        } else {
            logger.info("Schema or modalities changed (onlyIfNeeded=" + onlyIfNeeded + ")");
            PivotElementsModalitiesSnapshot snapshot = new PivotElementsModalitiesSnapshot();
            snapshot.pivotElementsModalities = pivotElementsModalities;
            snapshot.engineType = engine.type;

            // Storing the snapshot as schema metadata is what run() reads back through
            // getPivotElementsModalitiesIfUptodate on the next execution.
            schema.metadata = JSON.toJsonObject(snapshot);

            logger.info("Overriding the schema of the dataset to " + JSON.pretty(schema));
            // The schema is persisted under the current write transaction's user, then propagated
            // to the backend, and finally set on the in-memory dataset, so later steps see the new
            // schema.
            datasetWritingService.writeDatasetSchema(TransactionContext.retrieveWrite().getUser(), outputDS.getLoc(), schema, false);

            KernelSession.propagateSchemaToBackend(outputDS.getFullName(), schema);
            outputDS.setSchema(schema);
        }
    }

    /**
     * Returns null here; subclasses can override it to supply the output connection's dialect,
     * which is used for modality length limits.
     */
    protected SQLDialect getOutputDialect() throws IOException, SQLException {
        return null;
    }
    
    /**
     * Shared by every executor instance.
     */
    static protected Logger logger = Logger.getLogger("dku.recipe.pivot");


}
