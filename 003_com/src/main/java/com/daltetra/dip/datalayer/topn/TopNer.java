/*
 * Sorts input rows by partition keys and then by order columns, then walks the sorted rows one
 * partition at a time. Within each partition the first firstRows and last lastRows rows go to the
 * main output, and the rest go to rejects, unless unlimitedRows sends everything to main. Each
 * output row can gain duplicate count, row number, rank and dense rank columns. compute feeds a
 * Sorter backed by a SpilledRowsStorage whose folder is deleted when compute returns.
 * iterateOverRows reads the sorted rows through two iterators: one finds partition bounds with
 * advancePartition, and the other emits rows.
 */
package com.daltetra.dip.datalayer.topn;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.topn.TopNRecipePayloadParams;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.ProcessorOutput;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.RowFactory;
import com.daltetra.dip.datalayer.RowInputStream;
import com.daltetra.dip.datalayer.sort.NumberedRow;
import com.daltetra.dip.datalayer.sort.RowAndSortMark;
import com.daltetra.dip.datalayer.sort.RowsComparator;
import com.daltetra.dip.datalayer.sort.SortedRowsIterator;
import com.daltetra.dip.datalayer.sort.Sorter;
import com.daltetra.dip.datalayer.sort.SpilledRowsStorage;
import com.daltetra.dip.datasets.Type;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

public class TopNer {
	private final TopNRecipePayloadParams params;
	private final File folder;
	private final Sorter.MergeSortParams mergeSortParams;
	/**
	 * Set by compute so that cancel can reach a running sort; null until then.
	 */
	private Sorter sorter = null;
	/**
	 * When true, every row goes to the main output and rejects receive nothing.
	 */
	private boolean unlimitedRows;
	
	public TopNer(TopNRecipePayloadParams params, File folder, Sorter.MergeSortParams mergeSortParams, boolean unlimitedRows) {
		this.params = params;
		this.folder = folder;
		this.mergeSortParams = mergeSortParams;
		this.unlimitedRows = unlimitedRows;
	}

	public TopNer(TopNRecipePayloadParams params, File folder, Sorter.MergeSortParams mergeSortParams) {
		this(params, folder, mergeSortParams, false);
	}

	/**
	 * Does nothing if compute has not yet created the sorter.
	 */
	public void cancel() throws Exception {
		if(sorter != null) {
			sorter.cancel();
		}
	}
	
	public void compute(RowInputStream input, ColumnFactory inputCf, Schema inputSchema,
			ProcessorOutput outputMain, ColumnFactory outputCfMain, RowFactory outputRfMain, ProcessorOutput outputRejects) throws Exception {
		// Partition keys come first, always ascending, then the order columns, so each partition's
		// rows are contiguous and ordered within it.
		List<Sorter.SortSpec> specs = Lists.newArrayList();
		if (params.keys != null) {
			for (String key : params.keys) {
				specs.add(new Sorter.SortSpec(key, true));
			}
		}
		if (params.orders != null) {
			for (TopNRecipePayloadParams.Order order : params.orders) {
				specs.add(new Sorter.SortSpec(order.column, !order.desc));
			}
		}

		// try-with-resources closes the storage and deletes its folder on every exit, including
		// the early return for empty input.
		try (SpilledRowsStorage storage = new SpilledRowsStorage(folder, SpilledRowsStorage.factoryColumnsOfSchema(inputCf, inputSchema), mergeSortParams);) {
			sorter = new Sorter(specs, inputSchema, inputCf, storage, outputRfMain, outputCfMain, mergeSortParams);

			// Read input and feed sorters
			long totalRowCount = 0;
			for (Row row = input.next(); row != null; row = input.next()) {
				sorter.emitRow(row);
				totalRowCount++;
			}
			// Input must be fully emitted and the spill writer closed before the sorted rows are
			// read.
			sorter.lastRowEmitted();
			storage.doneWriting();

			logger.info("Sort for TopN done, now iterating");

			// Returning here keeps iterateOverRows from calling next on an empty sorted stream.
			if (totalRowCount == 0) {
				return;
			}

			iterateOverRows(inputSchema, outputCfMain, outputRfMain, outputMain, outputRejects);
		}
	}

	private void iterateOverRows(Schema inputSchema, ColumnFactory outputCfMain, RowFactory outputRfMain,
			ProcessorOutput outputMain, ProcessorOutput outputRejects) throws Exception {
		Comparator<NumberedRow> partitionComparator = getPartitionComparator(inputSchema, outputCfMain);
		Comparator<NumberedRow> rankComparator = getRankComparator(inputSchema, outputCfMain);
		
		// Both iterators walk the same sorted rows: partitionPosition runs ahead to find where a
		// partition ends, then topnPosition emits that partition's rows.
		SortedRowsIterator partitionPosition = sorter.read();
		SortedRowsIterator topnPosition = sorter.read();

		TopNPartition topnPartition = advancePartition(partitionPosition, partitionPosition.next(), partitionComparator);
		long partitionCount = 0;
		
		// currentIndex counts rows read from topnPosition across all partitions, and the code
		// relies on it matching mark.index. The loop ends when advancePartition returns null
		// bounds after the final partition.
		for (long currentIndex = 0; topnPartition != null && topnPartition.first != null && topnPartition.last != null; topnPartition = advancePartition(partitionPosition, topnPartition.next, partitionComparator)) {
			partitionCount++;
			// Partition size is derived from sorted indices: first 10 and last 14 give 5.
			long duplicateCountValue = 1L + topnPartition.last.mark.index - topnPartition.first.mark.index;
			if (duplicateCountValue > 100000) {
				logger.info("Distinct on partition [" + topnPartition.first.mark.index + ", " + topnPartition.last.mark.index + "]");
			} else if (partitionCount % 1000 == 0) {
				logger.info("Distincted " + topnPartition.last.mark.index + " rows into " + partitionCount + " partitions");
			}
			// Counters restart at every partition.
			long rowNumberValue = 0;
			long rankValue = 0;
			long rankRetention = 0;
			long denseRankValue = 0;
			RowAndSortMark previousRowAndMark = null;
			while (topnPosition.hasNext() && currentIndex <= topnPartition.last.mark.index) {
				RowAndSortMark rowAndMark = topnPosition.next();
				rowNumberValue++;
			
				// Compute rank and dense rank
				if (previousRowAndMark == null) {
					rankValue++;
					rankRetention = 0;
					denseRankValue++;
				} else {
					// Partition keys are equal within a partition, so ties come down to the order
					// columns. For order values A, A, B, rank goes 1, 1, then 1 + (1 retained + 1)
					// = 3, while dense rank goes 1, 1, 2.
					boolean sameRow = rankComparator.compare(previousRowAndMark.row, rowAndMark.row) == 0;
					if (!sameRow) {
						rankValue += rankRetention + 1;
						denseRankValue++;
						rankRetention = 0;
					} else {
						rankRetention++;
					}
				}
				
				// Write output rows
				Row outputRow = getOutputRow(outputCfMain, outputRfMain, rowAndMark, duplicateCountValue, rowNumberValue, rankValue, denseRankValue);
				// For indices 0..9 with firstRows 3 and lastRows 2, rows 3..7 are rejected and
				// rows 0–2 and 8–9 go to main. If firstRows + lastRows is at least the partition
				// size, nothing is rejected.
				if(!unlimitedRows && currentIndex >= topnPartition.first.mark.index + params.firstRows && currentIndex <= topnPartition.last.mark.index - params.lastRows) {
					// Handle spare rows
					if(outputRejects != null) {
						// When outputRejects is null, spare rows are simply dropped.
						outputRejects.emitRow(outputRow);
					}
				} else {
					// Handle rows of interest
					outputMain.emitRow(outputRow);
				}
				
				// Kept so the next row can be checked for a tie.
				previousRowAndMark = rowAndMark;
				currentIndex++;
			}
		}		
	}

	/**
	 * Copies the selected columns from the sorted row into a fresh output row, then sets each
	 * enabled counter column.
	 */
	private Row getOutputRow(ColumnFactory outputCfMain, RowFactory outputRfMain, RowAndSortMark rowAndMark,
			long duplicateCountValue, long rowNumberValue, long rankValue, long denseRankValue) {
		Row outputRow = outputRfMain.row();
		for (Column col : outputCfMain.columns()) {					
			// retrievedColumns is consulted only when the mode is not ALL.
			if (params.retrievedColumnsSelectionMode == TopNRecipePayloadParams.RetrievedColumnsSelectionMode.ALL || params.retrievedColumns.contains(col.getName())) {
				outputRow.with(outputCfMain, col.getName(), rowAndMark.row.row.get(col));
			}
		}
		if (params.duplicateCount) {
			outputRow.put(outputCfMain.column("_duplicate_count"), duplicateCountValue);
		}
		if (params.rowNumber) {
			outputRow.put(outputCfMain.column("_row_number"), rowNumberValue);
		}
		if (params.rank) {
			outputRow.put(outputCfMain.column("_rank"), rankValue);
		}
		if (params.denseRank) {
			outputRow.put(outputCfMain.column("_dense_rank"), denseRankValue);
		}
		return outputRow;
	}

	/**
	 * Selected input columns come first in input order, then the enabled BIGINT counters in a
	 * fixed order: duplicate count, row number, rank, dense rank.
	 */
	public Schema getOutputSchema(Schema inputSchema) {
		Schema outputSchema = new Schema();
		for (SchemaColumn sc : inputSchema.getColumns()) {
			if (params.retrievedColumnsSelectionMode == TopNRecipePayloadParams.RetrievedColumnsSelectionMode.ALL || params.retrievedColumns.contains(sc.getName())) {
				outputSchema.addColumn(sc);
			}
		}
		if (params.duplicateCount) {
			outputSchema.addColumn(outputSchema.transmogrify("_duplicate_count"), Type.BIGINT);
		}
		if (params.rowNumber) {
			outputSchema.addColumn(outputSchema.transmogrify("_row_number"), Type.BIGINT);
		}
		if (params.rank) {
			outputSchema.addColumn(outputSchema.transmogrify("_rank"), Type.BIGINT);
		}
		if (params.denseRank) {
			outputSchema.addColumn(outputSchema.transmogrify("_dense_rank"), Type.BIGINT);
		}
		return outputSchema;
	}


	/**
	 * Returns null when there are no keys, and advancePartition then treats all rows as one
	 * partition. Columns come from the output factory, the same one the Sorter reads rows with.
	 */
	private RowsComparator getPartitionComparator(Schema inputSchema, ColumnFactory outputCfMain) {
		List<Sorter.SortSpec> partitionSpecs = Lists.newArrayList();
		if (params.keys != null) {
			for (String key : params.keys) {
				Sorter.SortSpec spec = new Sorter.SortSpec(key, true);
	            spec.schemaColumn = inputSchema.getColumn(key);
	            spec.factoryColumn = outputCfMain.column(key);
	            partitionSpecs.add(spec);
			}
		}
		return partitionSpecs.isEmpty() ? null : new RowsComparator(partitionSpecs, RowsComparator.NullsOrdering.AUTO);
	}

	/**
	 * Uses the same keys, orders and directions as the sort specs, and never returns null.
	 */
	private RowsComparator getRankComparator(Schema inputSchema, ColumnFactory outputCfMain) {
		List<Sorter.SortSpec> rankSpecs = Lists.newArrayList();
		if (params.keys != null) {
			for (String key : params.keys) {
				Sorter.SortSpec spec = new Sorter.SortSpec(key, true);
	            spec.schemaColumn = inputSchema.getColumn(key);
	            spec.factoryColumn = outputCfMain.column(key);
	            rankSpecs.add(spec);
			}
		}
		if (params.orders != null) {
			for (TopNRecipePayloadParams.Order order: params.orders) {
				Sorter.SortSpec spec = new Sorter.SortSpec(order.column, !order.desc);
	            spec.schemaColumn = inputSchema.getColumn(order.column);
	            spec.factoryColumn = outputCfMain.column(order.column);
                rankSpecs.add(spec);
			}
		}
		return new RowsComparator(rankSpecs, RowsComparator.NullsOrdering.AUTO);
	}
	
	/**
	 * first and last bound one partition; next is the first row of the following partition, or
	 * null when none remains.
	 */
	class TopNPartition {
		RowAndSortMark first;
		RowAndSortMark last;
		RowAndSortMark next;
	}

	/**
	 * Starting from an already-read first row, reads ahead until a row differs on the partition
	 * keys; that row becomes next. For keys K1, K1, K2, this gives first row0, last row1 and next
	 * row2.
	 */
	private TopNPartition advancePartition(SortedRowsIterator partitionPosition, RowAndSortMark first,
			Comparator<NumberedRow> partitionComparator) throws IOException {
		RowAndSortMark last = first;
		RowAndSortMark next = null;
		boolean gotDifference = false;
		while (partitionPosition.hasNext()) {
			next = partitionPosition.next();
			if (partitionComparator != null && partitionComparator.compare(first.row, next.row) != 0) {
				gotDifference = true;
				break;
			}
			last = next;
		}
		// Reaching the end without a difference leaves next as this partition's last row, so it is
		// cleared; the following call then gets a null first and returns null bounds.
		if (!gotDifference && !partitionPosition.hasNext()) {
			next = null;
		}
		TopNPartition position = new TopNPartition();
		position.first = first;
		position.last = last;
		position.next = next;
		return position;
	}


	private static Logger logger = Logger.getLogger("dip.topner");


}
