/*
 * Groups rows by a list of key columns and computes, for each group, the aggregations requested
 * per value column, emitting one output row per group. Input rows are pushed into a Sorter that
 * orders them on the key columns and spills the needed columns to a SpilledRowsStorage in the
 * given folder. Once writing is done, a comparator built on the same keys finds group boundaries
 * while walking the sorted rows with one iterator, and a second iterator rereads each group to
 * feed its rows to the aggregations. The calls must run in order: startAccumulating, accumulate
 * per row, finishAccumulating, then startAggregating and aggregate; compute on a RowInputStream
 * runs this whole sequence. getOutputSchema derives the output columns with the same naming as the
 * aggregation list, so schema and rows line up.
 */
package com.daltetra.dip.dataflow.exec.grouping;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams.GroupingKey;
import com.daltetra.dip.dataflow.exec.grouping.GroupingRecipePayloadParams.GroupingValue;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.datalayer.sort.NumberedRow;
import com.daltetra.dip.datalayer.sort.RowAndSortMark;
import com.daltetra.dip.datalayer.sort.RowsComparator;
import com.daltetra.dip.datalayer.sort.RowsComparator.NullsOrdering;
import com.daltetra.dip.datalayer.sort.SortedRowsIterator;
import com.daltetra.dip.datalayer.sort.Sorter;
import com.daltetra.dip.datalayer.sort.Sorter.MergeSortParams;
import com.daltetra.dip.datalayer.sort.Sorter.SortSpec;
import com.daltetra.dip.datalayer.sort.SpilledRowsStorage;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datalayer.window.AvgAggregation;
import com.daltetra.dip.datalayer.window.ConcatAggregation;
import com.daltetra.dip.datalayer.window.CountAggregation;
import com.daltetra.dip.datalayer.window.CountDistinctAggregation;
import com.daltetra.dip.datalayer.window.CountUniqueAggregation;
import com.daltetra.dip.datalayer.window.FirstOrLastOrderedByColumnAggregation;
import com.daltetra.dip.datalayer.window.GlobalCountAggregation;
import com.daltetra.dip.datalayer.window.MinOrMaxAggregation;
import com.daltetra.dip.datalayer.window.ModeAggregation;
import com.daltetra.dip.datalayer.window.StddevAggregation;
import com.daltetra.dip.datalayer.window.SumAggregation;
import com.daltetra.dip.datalayer.window.WindowAggregation;
import com.daltetra.dip.datasets.SchemaUtils.SafeColumnIdentifierSuffixer;
import com.daltetra.dip.datasets.SchemaUtils.SchemalessSafeColumnIdentifierSuffixer;
import com.daltetra.dip.utils.ErrorContext;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Instances are single-use: sorterSpecs and groupSpecs are only appended to, so running the start
 * methods a second time would add duplicate key specs.
 */
public class Grouper2 implements AutoCloseable {
	/**
	 * Directory handed to SpilledRowsStorage for the rows written by the sorter.
	 */
	private final File folder;
	/**
	 * Group-by keys; their order gives the sort spec order and the order of key columns in output
	 * rows and schema.
	 */
	private final List<GroupingKey> keysDesc;
	/**
	 * Only entries whose hasAnyAggr is true produce output columns; each enabled flag on an entry
	 * adds one aggregation.
	 */
	private final List<GroupingValue> valuesDesc;
	/**
	 * When not blank, an extra GlobalCountAggregation column with this name (passed through the
	 * suffixer with an empty suffix) is added last.
	 */
	private final String globalCountColumnName;
	private final MergeSortParams mergeSortParams;
    /**
     * Length limit given to the suffixer that builds output column names.
     */
    private final Integer identifierMaxLength;
	
	// Computed fields, initialized at start of computation
	private SpilledRowsStorage storage = null;
	/**
	 * Null until startAccumulating, so cancel before that point does nothing.
	 */
	private Sorter sorter = null;
	/**
	 * One spec per grouping key, in key order, built in startAccumulating.
	 */
	private List<SortSpec> sorterSpecs = Lists.newArrayList();
	/**
	 * Replaced in startAccumulating by the factory handed to the Sorter; every column read from
	 * sorted rows (keys, conditions, aggregated and order columns) must be resolved through this
	 * same factory.
	 */
	private ColumnFactory sorterOutputCf = new StreamColumnFactory();
	/**
	 * Counts accumulate calls; compute uses zero to skip aggregation entirely.
	 */
	private int totalRowCount = 0;	
	/**
	 * Built in startAggregating; its order matches the column order produced by getOutputSchema.
	 */
	private List<WindowAggregation> aggregations = null;
	/**
	 * Compares only the key columns, so two sorted rows compare equal exactly when they belong to
	 * the same group.
	 */
	private Comparator<NumberedRow> partitionComparator = null;
	/**
	 * Copies of sorterSpecs whose factoryColumn is bound to sorterOutputCf in startAggregating.
	 */
	private List<SortSpec> groupSpecs = Lists.newArrayList();

    /**
     * Do we need to suffix the new column names without performing schema checks ?
     */
    private final boolean schemalessSuffixing;
	
	/**
	 * Uses schema-checked suffixing: output names are suffixed against the input schema.
	 */
	public Grouper2(List<GroupingKey> keysDesc, List<GroupingValue> valuesDesc,
			String globalCountColumnName, File folder,
            MergeSortParams mergeSortParams,
            Integer identifierMaxLength) {
        this(keysDesc, valuesDesc, globalCountColumnName, folder, mergeSortParams, identifierMaxLength, false);
    }

	/**
	 * Only stores its arguments; no storage or sorter exists until startAccumulating runs.
	 */
	public Grouper2(List<GroupingKey> keysDesc, List<GroupingValue> valuesDesc,
                    String globalCountColumnName, File folder,
                    MergeSortParams mergeSortParams,
                    Integer identifierMaxLength, boolean schemalessSuffixing) {
		this.keysDesc = keysDesc;
		this.valuesDesc = valuesDesc;
		this.globalCountColumnName = globalCountColumnName;
		this.folder = folder;
		this.mergeSortParams = mergeSortParams;
        this.identifierMaxLength = identifierMaxLength;
        this.schemalessSuffixing = schemalessSuffixing;
	}

    /**
     * Same as the full constructor with schemalessSuffixing set, so names are suffixed without
     * schema checks.
     */
    public static Grouper2 withSchemalessSuffixing(List<GroupingKey> keysDesc, List<GroupingValue> valuesDesc,
                    String globalCountColumnName, File folder,
                    MergeSortParams mergeSortParams,
                    Integer identifierMaxLength) {
        return new Grouper2(keysDesc, valuesDesc, globalCountColumnName, folder, mergeSortParams, identifierMaxLength, true);
    }

	/**
	 * Stops a sort in progress; safe to call before accumulation started because of the null
	 * check.
	 */
	public void cancel() throws Exception {
		if (sorter != null) {
			sorter.cancel();
		}
	}
	
	@Override
	public void close() throws IOException {
		if (storage != null) {
			storage.close();
		}
	}

	/**
	 * Must run before accumulate: creates the sort specs, chooses which input columns to spill,
	 * then builds storage and sorter.
	 */
	public void startAccumulating(ColumnFactory inputCf, Schema inputSchema) throws IOException  {
		// Build the sorter
		for (GroupingKey key : keysDesc) {
			// Every key gets the same flag, so all keys sort the same way.
			sorterSpecs.add(new SortSpec(key.column, true));
		}
		
		// And build sorter output elements that depend on sorter
		sorterOutputCf = new StreamColumnFactory();
		StreamRowFactory sorterOutputRf = new StreamRowFactory();
		
		// If any condition is defined, it is not easy to know which columns are needed (resolving all the condition names isn't feasible, because of "default")
		// So if there is a condition, just spill all the columns.
		boolean needsAllColumns = false;
		for (GroupingValue value : valuesDesc) {
			// A single conditional value is enough to force spilling every column.
			needsAllColumns |= (value.condition != null);
		}
		
		// Instantiate the storage
		List<Column> spilledColumns = Lists.newArrayList();
		if (needsAllColumns) {
			logger.info("Grouping definition doesn't explicitely define needed columns, spilling them all");
			// Spills every column of the input schema, which costs more disk than the selective
			// branch.
			spilledColumns.addAll(SpilledRowsStorage.factoryColumnsOfSchema(inputCf, inputSchema));
		} else {
			// Beware : "set" because column can be used in both groupy by key & value
			Set<String> columnNames = Sets.newHashSet();
			for (GroupingKey key : keysDesc) {
				columnNames.add(key.column);
			}
			for (GroupingValue value : valuesDesc) {
				if (value.hasAnyAggr()) {
					columnNames.add(value.column);
					// The order column is spilled only if the input schema has it; if first or
					// last is requested on a missing one, buildAggregationList throws later.
					if (value.orderColumn != null && inputSchema.getColumn(value.orderColumn) != null) {
						columnNames.add(value.orderColumn);
					}
				}
			}
			// Taken from a HashSet, so the spilled column order does not follow key or value
			// order.
			for (String columnName : columnNames) {
				spilledColumns.add(inputCf.column(columnName));
			}
		}
		List<String> spilledColumnNames = Lists.newArrayList();
		for (Column spilledColumn : spilledColumns) {
			spilledColumnNames.add(spilledColumn.getName());
		}
		logger.info("Spilling columns : " + Joiner.on(", ").join(spilledColumnNames));
		
		// Storage is created before the sorter because the sorter writes its runs into it.
		storage = new SpilledRowsStorage(folder, spilledColumns, mergeSortParams);
		sorter = new Sorter(sorterSpecs, inputSchema, inputCf,
				storage, sorterOutputRf, sorterOutputCf, mergeSortParams);

	}
	
	public void accumulate(Row row) throws Exception {
		// Requires startAccumulating to have run, otherwise sorter is null.
		sorter.emitRow(row);
		totalRowCount++;
	}
	
	public void finishAccumulating() throws Exception {
		// The sorter is told input has ended before the storage is closed for writing, so the last
		// buffered rows still reach it.
		sorter.lastRowEmitted();
		storage.doneWriting();
	}
	
	/**
	 * Call after finishAccumulating: prepares the comparator, conditions and aggregations used by
	 * aggregate.
	 */
	public void startAggregating(ColumnFactory outputCf, Schema inputSchema) {
		// Build the group specs
		for (SortSpec key : sorterSpecs) {
			// New specs are built from the sorter specs so the factoryColumn set below lands on
			// these copies.
			groupSpecs.add(new SortSpec(key));
		}
		// This is needed by partition comparator which works on data from sorter
		for (SortSpec key : groupSpecs) {
			// Key values in sorted rows are addressed through the sorter output factory, not the
			// input one.
			key.factoryColumn = sorterOutputCf.column(key.column);
		}
		
		// The comparator is built only after factoryColumn is set, since it compares through those
		// columns.
		partitionComparator = new RowsComparator(groupSpecs, NullsOrdering.AUTO);
		
		// Set column factories to getColumnValueFromRow for all conditions
		for (GroupingValue valueDesc : valuesDesc) {
			if (valueDesc.condition != null) {
				// Conditions are evaluated on sorted rows, so they also need the sorter output
				// factory to read column values.
				valueDesc.condition.setColumnFactory(this.sorterOutputCf);
			}
		}

		// Build aggregation list
		aggregations = buildAggregationList(outputCf, inputSchema, sorterOutputCf);
		logger.info("compute " + aggregations.size() + " for grouping");
	}
	
	/**
	 * Two independent readers over the same sorted data: headPosition scans ahead to find where
	 * each group ends, tailPosition is reset to each group's start to feed its rows to the
	 * aggregations.
	 */
	public void aggregate(ProcessorOutput out, ColumnFactory outputCf, RowFactory outputRf) throws Exception {
		// Iterate on sorted rows, read partition by partition, and emit one aggregated row per partition
		logger.info("Opening 2 iterators for the head and tail of groups");
		SortedRowsIterator headPosition = sorter.read();
		SortedRowsIterator tailPosition = sorter.read();
		
		// Needs at least one sorted row; compute guarantees this by returning early when
		// totalRowCount is zero.
		GroupPartition groupPartition = advancePartition(headPosition, headPosition.next(), partitionComparator);
		long groupCount = 0;
		// The loop ends when advancePartition is handed a null first row, which happens after the
		// final group because its next is null.
		while (groupPartition != null && groupPartition.first != null && groupPartition.last != null) {
			groupCount++;
			// A group spanning more than 100000 row indices is logged on its own; otherwise
			// progress is logged every 1000th group.
			if (groupPartition.last.mark.index - groupPartition.first.mark.index > 100000) {
				logger.info("Aggregate on partition [" + groupPartition.first.mark.index + ", " + groupPartition.last.mark.index + "]");
			} else if (groupCount % 1000 == 0) { 
				logger.info("Aggregated " + groupPartition.last.mark.index + " rows into " + groupCount + " partitions");
			}
			
			// Build base of output row
			// This is a "fake" row just for the groups, the rest of output will be computed
			Row row = outputRf.row();
			for (SortSpec key : groupSpecs) {
				// Key values come from the group's first row, which is enough because every row in
				// the group compares equal on the keys.
				row.put(outputCf.column(key.column), groupPartition.first.row.row.get(key.factoryColumn));
			}
			
			// Rereads the group through tailPosition, leaving headPosition where advancePartition
			// stopped.
			compute(tailPosition, groupPartition, row, aggregations);
			out.emitRow(row);
			
			// Advance
			groupPartition = advancePartition(headPosition, groupPartition.next, partitionComparator);
		}
		
		logger.info("Sorted rows write stats : sorter : " + sorter.stats());
		logger.info("Sorted rows read stats : position : " + headPosition.stats());
	}
	
	public void finishAggregating() {
	}
	
	/**
	 * Runs the whole pipeline on a stream: reads every input row into the sorter, then aggregates
	 * and emits grouped rows to out.
	 */
	public void compute(RowInputStream is, ProcessorOutput out, ColumnFactory inputCf, ColumnFactory outputCf, Schema inputSchema, RowFactory outputRf) throws Exception {
		startAccumulating(inputCf, inputSchema);
        Row row = is.next();
		while (row != null) {
			accumulate(row);
            row = is.next();
		}
		finishAccumulating();
		
		logger.info("Sort for grouping sort, now iterating");
		// A little special handling of the case in which the input dataset is completely empty
		if (totalRowCount == 0) {
			return;
		}
		
		startAggregating(outputCf, inputSchema);
        aggregate(out, outputCf, outputRf);
		finishAggregating();
	}
	
	/**
	 * Builds one aggregation per enabled flag, value by value in valuesDesc order, with global
	 * count last; getOutputSchema must produce the same names in the same order.
	 */
	private List<WindowAggregation> buildAggregationList(ColumnFactory outputCf, Schema inputSchema, ColumnFactory sorterOutputCf) {
		List<WindowAggregation> aggregationList = Lists.newArrayList();
		// Values with no aggregation flag set add nothing, although their columns may still have
		// been spilled when a condition is present.
		List<GroupingValue> usedValues = valuesDesc.stream().filter(GroupingValue::hasAnyAggr).toList();
		
		// A single suffixer instance is used for every output name in this list.
		SafeColumnIdentifierSuffixer safeSuffixer = schemalessSuffixing ?
				new SchemalessSafeColumnIdentifierSuffixer(identifierMaxLength) :
				new SafeColumnIdentifierSuffixer(identifierMaxLength, inputSchema);

		for (GroupingValue valueDesc : usedValues) {
			Column aggregatedColumn = sorterOutputCf.column(valueDesc.column);
			SchemaColumn aggregatedSchemaColumn = inputSchema.getColumn(valueDesc.column);
			// The hasAnyAggr test always holds here because usedValues is already filtered on it;
			// the check throws when the column is absent from the input schema.
			if(aggregatedSchemaColumn == null && valueDesc.hasAnyAggr())
				throw ErrorContext.iaef("Using aggregation on column \"%s\", which does not exist in input schema or in computed columns", valueDesc.column);

			if(valueDesc.count) {
				String column = safeSuffixer.addSuffix(valueDesc.column, "_count");
				aggregationList.add(new CountAggregation(aggregatedColumn, outputCf.column(column), aggregatedSchemaColumn));
			}
			if(valueDesc.countDistinct) {
				String column = safeSuffixer.addSuffix(valueDesc.column, "_distinct");
				aggregationList.add(new CountDistinctAggregation(aggregatedColumn, outputCf.column(column), aggregatedSchemaColumn));
			}
			// Either sum flag yields one SumAggregation and one _sum column; both set still gives
			// a single column.
			if(valueDesc.sum || valueDesc.sum2) {
				// two source fields for the sum
				String column = safeSuffixer.addSuffix(valueDesc.column, "_sum");
				aggregationList.add(new SumAggregation(aggregatedColumn, outputCf.column(column), aggregatedSchemaColumn));
			}
			if(valueDesc.concat) {
				String column = safeSuffixer.addSuffix(valueDesc.column, "_concat");
				aggregationList.add(new ConcatAggregation(aggregatedColumn, outputCf.column(column), aggregatedSchemaColumn, valueDesc.concatSeparator, valueDesc.concatDistinct));
			}
			if(valueDesc.avg) {
				String column = safeSuffixer.addSuffix(valueDesc.column, "_avg");
				aggregationList.add(new AvgAggregation(aggregatedColumn, outputCf.column(column), aggregatedSchemaColumn));
			}
			//Not implemented: median
			if(valueDesc.median) {
				// Requesting a median fails the whole build.
				throw new RuntimeException("Median aggregation is not implemented for DSS Engine");
			}
			if(valueDesc.stddev) {
				String column = safeSuffixer.addSuffix(valueDesc.column, "_stddev");
				aggregationList.add(new StddevAggregation(aggregatedColumn, outputCf.column(column), aggregatedSchemaColumn));
			}
			if(valueDesc.mode) {
				String column = safeSuffixer.addSuffix(valueDesc.column, "_mode");
				aggregationList.add(new ModeAggregation(aggregatedColumn, outputCf.column(column), aggregatedSchemaColumn, valueDesc.modeMultiple, valueDesc.modeIncludeNulls));
			}
			if(valueDesc.max) {
				String column = safeSuffixer.addSuffix(valueDesc.column, "_max");
				aggregationList.add(new MinOrMaxAggregation(aggregatedColumn, outputCf.column(column), aggregatedSchemaColumn, false));
			}
			if(valueDesc.min) {
				String column = safeSuffixer.addSuffix(valueDesc.column, "_min");
				aggregationList.add(new MinOrMaxAggregation(aggregatedColumn, outputCf.column(column), aggregatedSchemaColumn, true));
			}
			if(valueDesc.first) {
				Column orderColumn = sorterOutputCf.column(valueDesc.orderColumn);
				// The order column must exist in the input schema; otherwise this throws before
				// any aggregation runs.
				SchemaColumn orderSchemaColumn = Optional.ofNullable(inputSchema.getColumn(valueDesc.orderColumn)).orElseThrow(
						() -> ErrorContext.iaef("Using the order column \"%s\", which does not exist in input schema or in computed columns", valueDesc.orderColumn));
				String column = safeSuffixer.addSuffix(valueDesc.column, "_first");
				// The value's condition and firstLastNotNull are passed only to first and last
				// aggregations.
				aggregationList.add(new FirstOrLastOrderedByColumnAggregation(aggregatedColumn, outputCf.column(column), aggregatedSchemaColumn, orderColumn, true, orderSchemaColumn, valueDesc.condition, valueDesc.firstLastNotNull));
			}
			if(valueDesc.last) {
				Column orderColumn = sorterOutputCf.column(valueDesc.orderColumn);
				SchemaColumn orderSchemaColumn = Optional.ofNullable(inputSchema.getColumn(valueDesc.orderColumn)).orElseThrow(
						() -> ErrorContext.iaef("Using the order column \"%s\", which does not exist in input schema or in computed columns", valueDesc.orderColumn));
				String column = safeSuffixer.addSuffix(valueDesc.column, "_last");
				aggregationList.add(new FirstOrLastOrderedByColumnAggregation(aggregatedColumn, outputCf.column(column), aggregatedSchemaColumn, orderColumn, false, orderSchemaColumn, valueDesc.condition, valueDesc.firstLastNotNull));
			}
			if(valueDesc.countUnique) {
				String column = safeSuffixer.addSuffix(valueDesc.column, "_unique");
				aggregationList.add(new CountUniqueAggregation(aggregatedColumn, outputCf.column(column), aggregatedSchemaColumn));
			}
		}
		if(StringUtils.isNotBlank(globalCountColumnName)) {
			// An empty suffix sends the global count name through the same suffixer as every other
			// output column.
			String column = safeSuffixer.addSuffix(globalCountColumnName, "");
			aggregationList.add(new GlobalCountAggregation(outputCf.column(column)));
		}

		return aggregationList;
	}

	/**
	 * Can be called without running any accumulation; it reads only the descriptors and the input
	 * schema.
	 */
	public Schema getOutputSchema(Schema inputSchema) throws Exception {
		final Schema outputSchema = new Schema();
		// Suffixes with the same suffixing mode as buildAggregationList, as chosen when the grouper
		// was built.
		SafeColumnIdentifierSuffixer safeSuffixer = schemalessSuffixing ?
				new SchemalessSafeColumnIdentifierSuffixer(identifierMaxLength) :
				new SafeColumnIdentifierSuffixer(identifierMaxLength, inputSchema);

		for(GroupingKey keyDesc : keysDesc) {
			// Key columns keep the input schema definitions, in keysDesc order, ahead of all
			// aggregated columns.
			outputSchema.addColumn(inputSchema.getColumn(keyDesc.column));
		}

		final List<GroupingValue> usedValues = valuesDesc.stream().filter(GroupingValue::hasAnyAggr).collect(Collectors.toList());
		for (GroupingValue valueDesc : usedValues) {
			SchemaColumn aggregatedSchemaColumn = inputSchema.getColumn(valueDesc.column);
			// Throws for a missing aggregated column, the same check buildAggregationList
			// performs.
			if(aggregatedSchemaColumn == null)
				throw ErrorContext.iaef("Using aggregation on column \"%s\", which does not exist in input schema or in computed columns", valueDesc.column);

			// The flags are checked in the same order as buildAggregationList, so each enabled
			// flag produces the same name and position as its aggregation.
			if(valueDesc.count) {
				String column = safeSuffixer.addSuffix(valueDesc.column, "_count");
				outputSchema.addColumn(CountAggregation.buildOutputSchemaColumn(column, aggregatedSchemaColumn));
			}
			if(valueDesc.countDistinct) {
				String column = safeSuffixer.addSuffix(valueDesc.column, "_distinct");
				outputSchema.addColumn(CountDistinctAggregation.buildOutputSchemaColumn(column, aggregatedSchemaColumn));
			}
			if(valueDesc.sum || valueDesc.sum2) {
				String column = safeSuffixer.addSuffix(valueDesc.column, "_sum");
				outputSchema.addColumn(SumAggregation.buildOutputSchemaColumn(column, aggregatedSchemaColumn));
			}
			if(valueDesc.concat) {
				String column = safeSuffixer.addSuffix(valueDesc.column, "_concat");
				outputSchema.addColumn(ConcatAggregation.buildOutputSchemaColumn(column, aggregatedSchemaColumn));
			}
			if(valueDesc.avg) {
				String column = safeSuffixer.addSuffix(valueDesc.column, "_avg");
				outputSchema.addColumn(AvgAggregation.buildOutputSchemaColumn(column, aggregatedSchemaColumn));
			}
			if(valueDesc.stddev) {
				String column = safeSuffixer.addSuffix(valueDesc.column, "_stddev");
				outputSchema.addColumn(StddevAggregation.buildOutputSchemaColumn(column, aggregatedSchemaColumn));
			}
			if(valueDesc.mode) {
				String column = safeSuffixer.addSuffix(valueDesc.column, "_mode");
				outputSchema.addColumn(ModeAggregation.buildOutputSchemaColumn(column, aggregatedSchemaColumn, valueDesc.modeMultiple));
			}
			if(valueDesc.max) {
				String column = safeSuffixer.addSuffix(valueDesc.column, "_max");
				outputSchema.addColumn(MinOrMaxAggregation.buildOutputSchemaColumn(column, aggregatedSchemaColumn));
			}
			if(valueDesc.min) {
				String column = safeSuffixer.addSuffix(valueDesc.column, "_min");
				outputSchema.addColumn(MinOrMaxAggregation.buildOutputSchemaColumn(column, aggregatedSchemaColumn));
			}
			if(valueDesc.first) {
				String column = safeSuffixer.addSuffix(valueDesc.column, "_first");
				outputSchema.addColumn(FirstOrLastOrderedByColumnAggregation.buildOutputSchemaColumn(column, aggregatedSchemaColumn));
			}
			if(valueDesc.last) {
				String column = safeSuffixer.addSuffix(valueDesc.column, "_last");
				outputSchema.addColumn(FirstOrLastOrderedByColumnAggregation.buildOutputSchemaColumn(column, aggregatedSchemaColumn));
			}
			if(valueDesc.countUnique) {
				String column = safeSuffixer.addSuffix(valueDesc.column, "_unique");
				outputSchema.addColumn(CountUniqueAggregation.buildOutputSchemaColumn(column, aggregatedSchemaColumn));
			}
		}
		if(StringUtils.isNotBlank(globalCountColumnName)) {
			String column = safeSuffixer.addSuffix(globalCountColumnName, "");
			outputSchema.addColumn(GlobalCountAggregation.buildOutputSchemaColumn(column));
		}

		return outputSchema;
	}
	
	// Boundaries of a partition of rows (all rows which share same values for partition key fields)
	class GroupPartition {
		/**
		 * first and last are the first and last rows of one group in sorted order; next is the
		 * first row of the following group, or null when this group reaches the end.
		 */
		RowAndSortMark first;
		RowAndSortMark last;
		RowAndSortMark next;
	}
	
	/**
	 * Reads forward from first until a row's keys differ. Example with sorted keys A,A,B: first=A
	 * at index 0, the A at index 1 becomes last, B differs and becomes next. A call with B as
	 * first finds no more rows and returns B,B with next null.
	 */
	private GroupPartition advancePartition(SortedRowsIterator partitionPosition, RowAndSortMark first, Comparator<NumberedRow> partitionComparator) throws IOException {
		RowAndSortMark last = first;
		RowAndSortMark next = null;
		boolean gotDifference = false;
		while (partitionPosition.hasNext()) {
			next = partitionPosition.next();
			// Only key columns are compared, through partitionComparator.
			if (partitionComparator.compare(first.row, next.row) != 0) {
				// We've read one too many, now save this one (the first of next partition)
				gotDifference = true;
				break;
			} else {
				// Still in partition
				last = next;
			}
		}
		// Did we get 'next' in vain ?
		if (!gotDifference && !partitionPosition.hasNext()) {
			// Without this, the loop's final equal row would stay in next. With keys A,A, next
			// would be the second A and start a duplicate group.
			next = null;
		}
		// Construct the result
		GroupPartition position = new GroupPartition();
		position.first = first;
		position.last = last;
		position.next = next;
		return position;
	}
	
	/**
	 * Rereads one group: resets the iterator to the group's first mark and reads last.index -
	 * first.index + 1 rows. For marks 5 through 7 that is 3 rows, which relies on consecutive
	 * indices within sorted output.
	 */
	private void compute(SortedRowsIterator groupPosition, GroupPartition partitionPosition,
			Row row, List<WindowAggregation> aggregations) throws Exception {
		
		// A new OneGroup is built for every group over the shared aggregation list.
		OneGroup window = new OneGroup(aggregations);
		groupPosition.reset(partitionPosition.first);

		for (long i = partitionPosition.first.mark.index; i <= partitionPosition.last.mark.index; i++) {
			RowAndSortMark rowAndMark = groupPosition.next();
			window.expand(rowAndMark.row.row);
		}
		
		// Writes the aggregated values into the row that already holds the key values.
		window.produceValue(row);
	}
	
    /**
     * Shared by every instance, under the logger name dip.grouper.
     */
    private static Logger logger = Logger.getLogger("dip.grouper");
}
