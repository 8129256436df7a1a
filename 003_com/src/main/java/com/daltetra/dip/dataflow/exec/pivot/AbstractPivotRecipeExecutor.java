/*
 * Base for pivot recipe executors, holding setup, modality collection, output schema rewriting and
 * abort handling, while subclasses implement execute and doCollectModalities. Calls must come in
 * order: the constructor autowires and inits status, init() loads datasets, validates params and
 * computes identifiers and the lowercase flag, then run() uses all of these. run() either reuses
 * modalities cached in the output schema or recomputes them, suffixes their names to a safe
 * length, rewrites the output schema if needed and finally calls execute. Abort hooks are shared
 * with notifyBeforeAborting, which may be called from another thread, so they are guarded by a
 * lock.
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
import com.daltetra.dip.exceptions.DKUSecurityException;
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

public abstract class AbstractPivotRecipeExecutor implements PivotRecipeExecutor {
	
	@Autowired
	protected JobAuthCtxService authCtxService;

    @Autowired
    private DatasetsDAO datasetsDAO;
    
    @Autowired
    private DatasetWritingService datasetWritingService;
    
    @Autowired
    private VisualSQLRecipesBaseService visualRecipesService;

    protected final JobActivity activity;
    protected final FlowRecipe recipe;
    protected final PivotRecipePayloadParams params;
    /**
     * inputDS through identifiers are null until init() assigns them, and run() reads them all.
     */
    protected Dataset inputDS;
    protected Dataset outputDS;
    protected List<Partition> sourcePartitions;
    protected final VisualSQLRecipesBaseService.SQLBasedEngineStatus engine;
    protected boolean lowercaseColumns;
    protected List<String> identifiers;

    /**
     * Guarded by its own monitor; it holds hooks registered by startAbortableTask that are still
     * open.
     */
    private final List<Runnable> abortHooks = Lists.newArrayList();
    
    public AbstractPivotRecipeExecutor(VisualSQLRecipesBaseService.SQLBasedEngineStatus engine, JobActivity activity, PivotRecipePayloadParams params) {
    	SpringUtils.getInstance().autowire(this);
    	this.engine = engine;
    	this.activity = activity;
    	// The cast assumes the activity runs a recipe subgraph.
    	this.recipe = ((RecipeRunnableSubgraph) activity.getSubgraph()).getRecipe();
    	this.activity.initStatus();
		this.params = params;
    }
    
    @Override
	public void init() throws Exception {
        FlowDataset inputFD = activity.getSubgraph().getSingleSourceDataset();
        this.inputDS = inputFD.getMandatory(datasetsDAO);
        
        FlowDataset outputFD = activity.getSubgraph().getSingleTargetDataset();
        this.outputDS = outputFD.getMandatory(datasetsDAO);
        
		sourcePartitions = activity.getSubgraph().getSourcePartitions(inputFD);

        // Both step statuses are created before the check so it can record problems on either
        // stage. Any invalid result aborts init, and every gathered message goes into the
        // exception.
        PivotRecipeStatusComputer.PivotRecipeStatus status = new PivotRecipeStatusComputer.PivotRecipeStatus();
        status.pivot = new RecipeStatus.StepStatus();
        status.otherColumns = new RecipeStatus.StepStatus();
        PivotRecipeStatusComputer.checkParamsStageConsistency(params, status, inputDS.getSchema());
		if (status.isInvalid()) {
			throw new IllegalArgumentException("Invalid params " + status.gatherAllMessages().report());
		}
		
		identifiers = params.buildIdentifierList(inputDS.getSchema());
		
		// Decided once from params and engine, then applied when updateOutputSchema generates
		// column names.
		this.lowercaseColumns = visualRecipesService.mustLowerCaseColumnsNames(params, engine);
    }
    
	@Override
	public void run() throws Exception {
		// Compute distinct values of pivot columns (not always needed, depending on the payload)
		PivotElementsModalitiesSnapshot pivotElementsModalities = PivotRecipeSchemaComputer.getPivotElementsModalitiesIfUptodate(params, outputDS.getSchema());
		boolean updateSchemaMetadataOnlyIfNeeded = true;
		
		// Cached modalities are reused only in ONLY_IF_NO_METADATA mode and when the snapshot read
		// from the output schema is present. Any other mode recomputes them and forces a schema
		// rewrite by clearing onlyIfNeeded.
		if (params.schemaComputation == PivotRecipePayloadParams.SchemaComputation.ONLY_IF_NO_METADATA && pivotElementsModalities != null) {
			logger.info("Modalities list exists and is up to date");
		} else {
			logger.info("Modalities list is not up to date, recomputing");
			pivotElementsModalities = getModalities(params.pivots);
			updateSchemaMetadataOnlyIfNeeded = false;
		}
		
		SQLDialect dialect = getOutputDialect();
		
		// The length limit comes from getModalityMaxLength with the output dialect, which is null
		// in this base class. Suffixing is applied to every modality list before the same lists
		// reach the schema update and execute.
		SchemaUtils.SchemalessSafeColumnIdentifierSuffixer safeColumnIdentifierSuffixer =
				new SchemaUtils.SchemalessSafeColumnIdentifierSuffixer(params.getModalityMaxLength(dialect));
		for(PivotElementsModalitiesSnapshot.PivotElementsModalities pivotElementsModality : pivotElementsModalities.pivotElementsModalities) {
			pivotElementsModality.applySafeSuffixing(safeColumnIdentifierSuffixer);
		}
		// The schema is written before the query runs, so execute works against the updated output
		// schema.
		updateOutputSchema(pivotElementsModalities.pivotElementsModalities, updateSchemaMetadataOnlyIfNeeded, schemaComparisonIsCaseSensitive());
		
		logger.info("Run the pivot query");
		execute(pivotElementsModalities.pivotElementsModalities);
	}
	
	/** execute the pivot, writing with the corresponding engine */
	protected abstract void execute(List<PivotElementsModalitiesSnapshot.PivotElementsModalities> pivotModalities) throws Exception;
	
	/**
	 * @param runnable will be run if the executor is aborted.
	 * @return an autocloseable to be closed once the task is done. 
	 * */
	protected AutoCloseable startAbortableTask(final Runnable runnable) {
		// Registers the hook under the lock. The returned AutoCloseable removes it again and is
		// meant to wrap an abortable step in try-with-resources. If the same runnable is
		// registered twice, each close removes one occurrence.
		synchronized(abortHooks) {
			abortHooks.add(runnable);
		}
		return new AutoCloseable() {
			@Override
			public void close()  {
				synchronized(abortHooks) {
					abortHooks.remove(runnable);
				}
			}
		};
	}
	
	public void notifyBeforeAborting() {
		List<Runnable> hooks;
		// Hooks are copied under the lock and run outside it, so closing tasks on other threads do
		// not block while hooks run. A failing hook is logged and the remaining ones still run.
		synchronized(abortHooks) {
			hooks = Lists.newArrayList(abortHooks);
		}
		logger.info("Aborting executor : " + hooks.size() + " hooks to run");
		// Running hooks one by one without holding lock
		for(Runnable hook : hooks) {
			try {
				hook.run();
			} catch(Exception e) {
				logger.error("Fail to run abort hook", e);
			}
		}
	}

    /**
     * Subclasses override this to compare output schemas without regard to case; the value goes to
     * SchemaComparator through updateOutputSchema.
     */
    protected boolean schemaComparisonIsCaseSensitive() {
        return true;
    }

	/**
	 * EXPLICIT elements take their configured values, while others are collected by the subclass
	 * and sorted when sortModalities is set. The snapshot is tagged with the engine type.
	 */
	protected PivotElementsModalitiesSnapshot getModalities(final List<PivotElement> pivotElements) throws Exception {
		List<PivotElementsModalitiesSnapshot.PivotElementsModalities> pivotModalities = Lists.newArrayList();
		for (PivotElement pivotElement :  pivotElements) {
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
	 * Column adapter whose index is a position in a modality's keyValues, so the generic
	 * RowsComparator can read modality keys. Renaming is not supported.
	 */
	private static class ModalityColumn extends Column {
		
		private final String name;
		private final int index;
		
		public ModalityColumn(String name, int index) {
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
	 * Read-only row view over one modality. get returns keyValues at the column's index, and every
	 * mutator throws.
	 */
	private static class ModalityRow implements Row {
		private final PivotedModality modality;
		public ModalityRow(PivotedModality modality) {
			this.modality = modality;
		}
		
		@Override
		public String get(Column cd) {
			int index = ((ModalityColumn) cd).getIndex();
			return modality.keyValues.get(index);
		}
		@Override
		public String get(Column cd, String defaultValue) {
			// A null or blank key value yields the default, and empty() treats such values the
			// same way.
			return StringUtils.defaultIfBlank(get(cd), defaultValue);
		}
		@Override
		public boolean empty(Column cd) {
			return StringUtils.isBlank(get(cd));
		}
		@Override
		public RowContext getRowContext() {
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
	 * Builds one ascending spec per key column, with nulls first, taking each spec's schema column
	 * from the pivot-stage schema. For example, keyColumns [country, year] give specs reading
	 * keyValues index 0, then index 1, so modalities are ordered by country and then year.
	 */
	protected List<PivotedModality> sortModalities(PivotElement pivotElement, List<PivotedModality> modalities) {
		PivotSchemaGenerator generator = new PivotSchemaGenerator(params);
		Schema schema = generator.generateForPivotStage(inputDS.getSchema());
		
		List<Sorter.SortSpec> specs = Lists.newArrayList();
		for (String key : pivotElement.keyColumns ) {
			Sorter.SortSpec spec = new Sorter.SortSpec(key, true);
			// specs.size() before the add equals this key's position in keyColumns, which matches
			// its index in keyValues.
			spec.factoryColumn = new ModalityColumn(key, specs.size());
			spec.schemaColumn = schema.getColumn(key);
			specs.add(spec);
		}
		
		List<NumberedRow> rows = Lists.newArrayList();
		for (PivotedModality modality : modalities) {
			// Each row is numbered with its original position; Collections.sort is stable, so
			// equal keys keep their collected order.
			rows.add(new NumberedRow(new ModalityRow(modality), rows.size()));
		}
		
		RowsComparator comparator = new RowsComparator(specs, RowsComparator.NullsOrdering.NULLS_FIRST);
		Collections.sort(rows, comparator);
		
		List<PivotedModality> sorted = Lists.newArrayList();
		for (NumberedRow row : rows) {
			sorted.add(((ModalityRow) row.row).modality);
		}
		
		return sorted;	
	}


	/**
	 * Normalises each explicit value list to the key column count, padding with nulls or dropping
	 * trailing values and logging a warning. With 3 key columns, [a] becomes [a, null, null] and
	 * [a, b, c, d] becomes [a, b, c]. The lists in pivotElement.explicitValues are modified in
	 * place.
	 */
	protected List<PivotedModality> getExplicitModalities(PivotElement pivotElement) {
		List<PivotedModality> modalities = Lists.newArrayList();
		ModalitySlugifier modalitySlugifier = ModalitySlugifiers.getSlugifier(params.modalitySlugification);
		for (List<String> keyValues : pivotElement.explicitValues) {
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
	 * Generates the expected output schema. When onlyIfNeeded is set and the current output has no
	 * incompatibilities, it returns without writing. Otherwise it stores the modalities snapshot
	 * as JSON schema metadata, writes the schema for the current transaction's user, propagates
	 * it, and updates the in-memory dataset.
	 */
	private void updateOutputSchema(List<PivotElementsModalitiesSnapshot.PivotElementsModalities> pivotElementsModalities, boolean onlyIfNeeded, boolean caseSensitive) throws TransactionContextError, Exception {
		PivotSchemaGenerator schemaGenerator = new PivotSchemaGenerator(params);
		SQLDialect dialect = getOutputDialect();
		Schema schema = schemaGenerator.generate(inputDS.getSchema(), identifiers, pivotElementsModalities, params.getModalityMaxLength(dialect), lowercaseColumns);
		
		if (onlyIfNeeded) {
			List<String> incompatibilities = SchemaComparator.findIncompatibilities(outputDS, schema, caseSensitive);
			if (incompatibilities.isEmpty()) {
				logger.info("No change in the output schema");
				return;
			}
		}
		
		logger.info("Schema or modalities changed (onlyIfNeeded=" + onlyIfNeeded + ")");
		
		PivotElementsModalitiesSnapshot snapshot = new PivotElementsModalitiesSnapshot();
		snapshot.pivotElementsModalities = pivotElementsModalities;
		snapshot.engineType = engine.type;

		// The metadata carries the modalities and engine type, so run() can read them back from
		// the output schema through getPivotElementsModalitiesIfUptodate.
		schema.metadata = JSON.toJsonObject(snapshot);
		logger.info("Overriding the schema of the dataset to " + JSON.prettyLog(schema));
		datasetWritingService.writeDatasetSchema(TransactionContext.retrieveWrite().getUser(), outputDS.getDatasetLoc(), schema, false, null);
		KernelSession.propagateSchemaToJekOrBackend(outputDS.getFullName(), schema);
		// Keeps outputDS in step with what was written, so later reads in this executor see the
		// new schema.
		outputDS.setSchema(schema);
	}
	
	/** Optional dialect of the output. If provided, modality name will be scanned to ensure that they will fit in the identifiers. */
	protected SQLDialect getOutputDialect() throws IOException, SQLException, DKUSecurityException {
		// The base returns null, and that null is what run() and updateOutputSchema pass to
		// getModalityMaxLength; subclasses override this to supply their dialect.
		return null;
	}

	protected static Logger logger = Logger.getLogger("dku.recipe.pivot");

}
