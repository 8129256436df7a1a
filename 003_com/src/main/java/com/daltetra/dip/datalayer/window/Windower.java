/*
 * Computes window functions over a row stream. It pushes every input row into an external Sorter,
 * ordered by the partition columns and then the order columns, and reads the sorted rows back
 * through several independent iterators. One iterator finds partition boundaries and another walks
 * each partition row by row. Alongside them, sliders for the window start, the window end, each
 * lag or lead offset and each not-null first or last column feed rows into a SlidingWindow, which
 * adds rows to the aggregations or removes them. Each row then receives its aggregate, rank, row
 * number, cumulative distribution and ntile values and is emitted. getOutputSchema must name
 * columns exactly as compute does, and cancel only reaches the sorter once compute has created it.
 */
package com.daltetra.dip.datalayer.window;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.window.WindowRecipePayloadParams.Order;
import com.daltetra.dip.dataflow.exec.window.WindowRecipePayloadParams.WindowDesc;
import com.daltetra.dip.dataflow.exec.window.WindowRecipePayloadParams.WindowLimitMode;
import com.daltetra.dip.dataflow.exec.window.WindowRecipePayloadParams.WindowValue;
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
import com.daltetra.dip.datalayer.sort.Sorter.MergeSortParams;
import com.daltetra.dip.datalayer.sort.Sorter.SortSpec;
import com.daltetra.dip.datalayer.sort.SpilledRowsStorage;
import com.daltetra.dip.datasets.SchemaUtils.SafeColumnIdentifierSuffixer;
import com.daltetra.dip.datasets.Type;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class Windower {
	/**
	 * Directory handed to SpilledRowsStorage for the rows the sort writes out.
	 */
	private final File folder;
	
    private final WindowDesc windowDesc;
    
    private final List<WindowValue> valuesDesc;
    
    private final boolean rankDesc;
    
    private final boolean denseRankDesc;
    
    private final boolean rowNumberDesc;
    
    private final boolean cumeDistDesc;
    
    /**
     * Tile counts requested for ntile columns; null here means no ntile columns in both
     * getOutputSchema and compute.
     */
    private final int[] ntilesDesc;
	
	private final String prefix;

	private final MergeSortParams mergeSortParams;

	/**
	 * Passed to SafeColumnIdentifierSuffixer to bound the length of generated column names.
	 */
	private final Integer identifierMaxLength;

	/**
	 * When set and limits are disabled, the window covers the whole partition and is filled once
	 * per partition; when not set, an unlimited window runs from the partition start to the
	 * current row and slides with each row.
	 */
	private final boolean legacyUnboundedWindowBehavior;
	
	/**
	 * Assigned inside compute and read by cancel, which may run on another thread; volatile makes
	 * the assignment visible there. It stays null until compute starts, so an earlier cancel does
	 * nothing.
	 */
	private volatile Sorter sorter = null;
	
	/**
	 * Counts full window rebuilds across all partitions and compute calls on this instance; used
	 * only for periodic logging.
	 */
	private long resetCount = 0;
	
	public Windower(WindowDesc windowDesc, List<WindowValue> valuesDesc, boolean rankDesc, boolean denseRankDesc, boolean rowNumberDesc, boolean cumeDistDesc, int[] ntilesDesc, File folder, MergeSortParams mergeSortParams, Integer identifierMaxLength, boolean legacyUnboundedWindowBehavior) {
		this.windowDesc = windowDesc;
		this.valuesDesc = valuesDesc;
		this.rankDesc = rankDesc;
		this.denseRankDesc = denseRankDesc;
		this.rowNumberDesc = rowNumberDesc;
		this.cumeDistDesc = cumeDistDesc;
		this.ntilesDesc = ntilesDesc;
		this.folder = folder;
		this.mergeSortParams = mergeSortParams;
		this.identifierMaxLength = identifierMaxLength;
		this.legacyUnboundedWindowBehavior = legacyUnboundedWindowBehavior;
		
		// A blank prefix yields unprefixed names; otherwise an underscore separator is added, so
		// prefix "w" gives columns such as "w_rank" and "w_price_sum".
		if (StringUtils.isBlank(windowDesc.prefix))
			prefix = "";
		else
			prefix = windowDesc.prefix + "_";
	}
	
	/**
	 * Forwards cancellation to the sorter of a started compute; before compute has created one
	 * this is a no-op.
	 */
	public void cancel() throws Exception {
		if (sorter != null)
			sorter.cancel();
	}
	
	/**
	 * Sorts the whole input, then, unless it was empty, walks it partition by partition and emits
	 * each input row extended with the window outputs. Rows leave in sort order, not input order.
	 */
	public void compute(RowInputStream is,
						ProcessorOutput out,
						ColumnFactory inputCf,
						ColumnFactory outputCf,
						Schema inputSchema,
						RowFactory outputRf) throws Exception {
		
		// Sort the row by partitioning columns then ordering columns
		List<SortSpec> specs = Lists.newArrayList();
		// Partition columns always sort ascending, which puts equal keys next to each other;
		// advancePartition relies on that adjacency.
		if (windowDesc.enablePartitioning) {
			for (String partitioningColumn:windowDesc.partitioningColumns) {
				specs.add(new SortSpec(partitioningColumn, true));
			}
		}
		if (windowDesc.enableOrdering) {
			for (Order order:windowDesc.orders) {
				// The order flag is inverted because SortSpec takes an ascending flag.
				specs.add(new SortSpec(order.column, !order.desc));
			}
		}
		
		// Spill storage is built from the input schema's factory columns, and try-with-resources
		// closes it only after all reading below is done, including when something throws.
		try (SpilledRowsStorage storage = new SpilledRowsStorage(folder, SpilledRowsStorage.factoryColumnsOfSchema(inputCf, inputSchema), mergeSortParams)) {
			sorter = new Sorter(specs, inputSchema, inputCf, storage, outputRf, outputCf, mergeSortParams);
			
			int totalRowCount = 0;
			Row row = is.next();
			while (row != null) {
				sorter.emitRow(row);
				
				totalRowCount++;
				
				row = is.next();
			}
			
			// The sorter is told that input ended, and storage is closed for writing, before any
			// read iterator is opened below.
			sorter.lastRowEmitted();
	        
	        storage.doneWriting();
	        
	        logger.info("Sort for window sort, now iterating");
	        
	        if (totalRowCount == 0) {
	        	// No rows, nothing to compute
	        } else {
		        // build the partition comparator
		        List<SortSpec> partitionSpecs = Lists.newArrayList();
				// This comparator only detects partition boundaries; with partitioning disabled
				// its spec list is empty.
				if (windowDesc.enablePartitioning) {
					for (String partitioningColumn:windowDesc.partitioningColumns) {
		        		SortSpec spec = new SortSpec(partitioningColumn, true);
		        		// Unlike the sort specs above, which hold only names, these specs carry
		        		// resolved schema and factory columns for comparing rows that were already
		        		// read back.
		        		spec.schemaColumn = inputSchema.getColumn(partitioningColumn);
		        		spec.factoryColumn = outputCf.column(partitioningColumn);
						partitionSpecs.add(spec);
					}
				}
				Comparator<NumberedRow> partitionComparator = new RowsComparator(partitionSpecs, RowsComparator.NullsOrdering.AUTO);
				
		        // build the "partition and order cols" comparator
		        List<SortSpec> partitionAndOrderSpecs = Lists.newArrayList();
		        if (windowDesc.enablePartitioning) {
		        	for (String partitioningColumn:windowDesc.partitioningColumns) {
		        		SortSpec spec = new SortSpec(partitioningColumn, true);
		        		spec.schemaColumn = inputSchema.getColumn(partitioningColumn);
		        		spec.factoryColumn = outputCf.column(partitioningColumn);
						partitionAndOrderSpecs.add(spec);
					}
		        }
		        if (windowDesc.enableOrdering) {
		        	for (Order order:windowDesc.orders) {
		        		SortSpec spec = new SortSpec(order.column, !order.desc);
		        		spec.schemaColumn = inputSchema.getColumn(order.column);
		        		spec.factoryColumn = outputCf.column(order.column);
						partitionAndOrderSpecs.add(spec);
					}
		        }
		        // readWithRank is given this comparator for the rank marks that the rank and dense
		        // rank outputs and the RANGE start slider work with.
		        Comparator<NumberedRow> partitionAndOrderComparator = new RowsComparator(partitionAndOrderSpecs, RowsComparator.NullsOrdering.AUTO);
		        
		        // Find required iterators and configuration needed
				Set<Integer> lags = Sets.newHashSet();
				Set<String> firstNotNullColumns = Sets.newHashSet();
				Set<String> lastNotNullColumns = Sets.newHashSet();
				for (WindowValue valueDesc:valuesDesc) {
					if (valueDesc.lag || valueDesc.lagDiff) {
						for (int lag:valueDesc.getLagValues()) {
							lags.add(-lag);
						}
					}
					if (valueDesc.lead || valueDesc.leadDiff) {
						for (int lead:valueDesc.getLeadValues()) {
							lags.add(lead);
						}
					}
					// Not-null first and last get a slider per column instead of the shared window
					// bounds; a column used by several values still gets only one.
					if (valueDesc.first && valueDesc.firstLastNotNull) {
						firstNotNullColumns.add(valueDesc.column);
					}
					if (valueDesc.last && valueDesc.firstLastNotNull) {
						lastNotNullColumns.add(valueDesc.column);
					}
				}
		        
		        logger.info("Opening " + lags.size() + " iterators for the leads and lags");
		        Map<Integer, RowsDeltaWindowSlider> lagIterators = Maps.newHashMap();
		        for (Integer lag:lags) {
		        	// Each slider gets its own iterator from sorter.read(), so it advances
		        	// independently of the partition and window iterators.
		        	lagIterators.put(lag, new RowsDeltaWindowSlider(sorter.read(), lag, false, false));
		        }
		        
		        logger.info("Opening " + firstNotNullColumns.size() + " iterators for the first not nulls");
		        Map<String, FirstNotNullSlider> firstNotNullIterators = Maps.newHashMap();
		        for (String firstNotNullColumn:firstNotNullColumns) {
		        	Column aggregatedColumn = outputCf.column(firstNotNullColumn);
					SchemaColumn aggregatedSchemaColumn = inputSchema.getColumn(firstNotNullColumn);
					firstNotNullIterators.put(firstNotNullColumn, new FirstNotNullSlider(sorter.read(), aggregatedColumn, aggregatedSchemaColumn));
		        }
		        
		        logger.info("Opening " + lastNotNullColumns.size() + " iterators for the last not nulls");
		        Map<String, LastNotNullSlider> lastNotNullIterators = Maps.newHashMap();
		        for (String lastNotNullColumn:lastNotNullColumns) {
		        	Column aggregatedColumn = outputCf.column(lastNotNullColumn);
					SchemaColumn aggregatedSchemaColumn = inputSchema.getColumn(lastNotNullColumn);
					lastNotNullIterators.put(lastNotNullColumn, new LastNotNullSlider(sorter.read(), aggregatedColumn, aggregatedSchemaColumn));
		        }
		        
				// Open required iterators & sliders
				SortedRowsIterator firstIterator = sorter.readWithRank(partitionAndOrderComparator);
				SortedRowsIterator lastIterator = sorter.read();
				
				WindowPartitionSlider windowFirst;
				WindowPartitionSlider windowLast;
				
				// ROWS frame: the preceding count is negated into a backward offset, so 3
				// preceding gives delta -3 and 2 following gives +2. An unlimited side falls back
				// to the partition's first or last row.
				if (windowDesc.enableLimits && windowDesc.windowLimitMode == WindowLimitMode.ROWS) {					
					windowFirst = windowDesc.limitPreceding ? new RowsDeltaWindowSlider(firstIterator, -windowDesc.precedingRows, true, false) : new PartitionFirstWindowSlider(firstIterator);
					windowLast = windowDesc.limitFollowing ? new RowsDeltaWindowSlider(lastIterator, windowDesc.followingRows, false, true) : new PartitionLastWindowSlider(lastIterator);
				} else if (windowDesc.enableLimits && windowDesc.windowLimitMode == WindowLimitMode.RANGE) {
					// A RANGE frame uses only the first order column and its direction, so it
					// requires at least one order column.
					SchemaColumn rangeSchemaColumn = inputSchema.getColumn(windowDesc.orders.get(0).column);
					Column rangeColumn = outputCf.column(windowDesc.orders.get(0).column);
					
					windowFirst = windowDesc.limitPreceding ? new RangeStartWindowSlider(firstIterator, windowDesc.orders.get(0).desc, windowDesc.windowLowerBound, windowDesc.windowDateRangeUnit, rangeSchemaColumn, rangeColumn) : new PartitionFirstWindowSlider(firstIterator);
					windowLast = windowDesc.limitFollowing ? new RangeEndWindowSlider(lastIterator, windowDesc.orders.get(0).desc, windowDesc.windowUpperBound, windowDesc.windowDateRangeUnit, rangeSchemaColumn, rangeColumn) : new PartitionLastWindowSlider(lastIterator);
				} else {
					// Without limits the window always starts at the partition's first row.
					windowFirst = new PartitionFirstWindowSlider(firstIterator);
					if (legacyUnboundedWindowBehavior) {
						// Window spans the whole partition
						windowLast = new PartitionLastWindowSlider(lastIterator);
					} else {
						// Window ends at the current row
						windowLast = new RowsDeltaWindowSlider(lastIterator, 0, false, true);
					}
				}

				// partitionPosition scans ahead to find boundaries, while windowPosition is reset
				// to each partition's first row and walked row by row with rank marks.
				SortedRowsIterator partitionPosition = sorter.read();
				SortedRowsIterator windowPosition = sorter.readWithRank(partitionAndOrderComparator);

				// This suffixer is built from the input schema just as in getOutputSchema. The
				// addSuffix calls below must keep the same order and suffixes as there, so that
				// compute writes to the columns the schema declares.
				SafeColumnIdentifierSuffixer safeSuffixer = new SafeColumnIdentifierSuffixer(identifierMaxLength, inputSchema);

				// Build list of aggregations
				List<WindowAggregation> aggregations = Lists.newArrayList();
				for (WindowValue valueDesc:valuesDesc) {
					Column aggregatedColumn = outputCf.column(valueDesc.column);
					SchemaColumn aggregatedSchemaColumn = inputSchema.getColumn(valueDesc.column);
					if (valueDesc.count) {
						aggregations.add(new CountAggregation(aggregatedColumn, outputCf.column(safeSuffixer.addSuffix(prefix + valueDesc.column, "_count")), aggregatedSchemaColumn));
					}
					if (valueDesc.countDistinct) {
						aggregations.add(new CountDistinctAggregation(aggregatedColumn, outputCf.column(safeSuffixer.addSuffix(prefix + valueDesc.column, "_distinct")), aggregatedSchemaColumn));
					}
					if (valueDesc.sum) {
						aggregations.add(new SumAggregation(aggregatedColumn, outputCf.column(safeSuffixer.addSuffix(prefix + valueDesc.column, "_sum")), aggregatedSchemaColumn));
					}
					if (valueDesc.concat) {
						aggregations.add(new ConcatAggregation(aggregatedColumn, outputCf.column(safeSuffixer.addSuffix(prefix + valueDesc.column, "_concat")), aggregatedSchemaColumn, valueDesc.concatSeparator, valueDesc.concatDistinct));
					}
					if (valueDesc.avg) {
						aggregations.add(new AvgAggregation(aggregatedColumn, outputCf.column(safeSuffixer.addSuffix(prefix + valueDesc.column, "_avg")), aggregatedSchemaColumn));
					}
					if (valueDesc.stddev) {
						aggregations.add(new StddevAggregation(aggregatedColumn, outputCf.column(safeSuffixer.addSuffix(prefix + valueDesc.column, "_stddev")), aggregatedSchemaColumn));
					}
					if (valueDesc.max) {
						aggregations.add(new MinOrMaxAggregation(aggregatedColumn, outputCf.column(safeSuffixer.addSuffix(prefix + valueDesc.column, "_max")), aggregatedSchemaColumn, false));
					}
					if (valueDesc.min) {
						aggregations.add(new MinOrMaxAggregation(aggregatedColumn, outputCf.column(safeSuffixer.addSuffix(prefix + valueDesc.column, "_min")), aggregatedSchemaColumn, true));
					}
					if (valueDesc.first) {
						// Plain first and last reuse the window start and end sliders; the
						// not-null variants use the per-column slider opened above.
						WindowSlider firstSlider = valueDesc.firstLastNotNull ? firstNotNullIterators.get(valueDesc.column) : windowFirst;
						aggregations.add(new FirstOrLastAggregation(aggregatedColumn, outputCf.column(safeSuffixer.addSuffix(prefix + valueDesc.column, "_first")), aggregatedSchemaColumn, firstSlider));
					}
					if (valueDesc.last) {
						WindowSlider lastSlider = valueDesc.firstLastNotNull ? lastNotNullIterators.get(valueDesc.column) : windowLast;
						aggregations.add(new FirstOrLastAggregation(aggregatedColumn, outputCf.column(safeSuffixer.addSuffix(prefix + valueDesc.column, "_last")), aggregatedSchemaColumn, lastSlider));
					}
					if (valueDesc.lag) {
						int[] lagValues = valueDesc.getLagValues();
						for (int lag:lagValues) {
							RowsDeltaWindowSlider slider = lagIterators.get(-lag);
							// The numeric suffix is dropped only for a single lag of 1: lags {1}
							// give "_lag", {2} give "_lag2", and {1, 3} give "_lag1" and "_lag3".
							// The slider is looked up by the negated key.
							aggregations.add(new LagAggregation(aggregatedColumn, outputCf.column(safeSuffixer.addSuffix(prefix + valueDesc.column, "_lag" + (lag==1 && lagValues.length <= 1? "" : lag))), aggregatedSchemaColumn, slider));
						}
					}
					if (valueDesc.lead) {
						int[] leadValues = valueDesc.getLeadValues();
						for (int lead:leadValues) {
							RowsDeltaWindowSlider slider = lagIterators.get(lead);
							// Leads reuse LagAggregation, fed by the slider stored under the
							// positive offset.
							aggregations.add(new LagAggregation(aggregatedColumn, outputCf.column(safeSuffixer.addSuffix(prefix + valueDesc.column, "_lead" + (lead==1 && leadValues.length <= 1? "" : lead))), aggregatedSchemaColumn, slider));
						}
					}
					if (valueDesc.lagDiff) {
						int[] lagValues = valueDesc.getLagValues();
						for (int lag:lagValues) {
							RowsDeltaWindowSlider slider = lagIterators.get(-lag);
							// The diff variants follow the same naming rule with "_lag_diff" and
							// "_lead_diff" and also receive the date difference unit.
							aggregations.add(new LagDiffAggregation(aggregatedColumn, outputCf.column(safeSuffixer.addSuffix(prefix + valueDesc.column, "_lag_diff" + (lag==1 && lagValues.length <= 1? "" : lag))), aggregatedSchemaColumn, slider, valueDesc.dateDiffUnit));
						}
					}
					if (valueDesc.leadDiff) {
						int[] leadValues = valueDesc.getLeadValues();
						for (int lead:leadValues) {
							RowsDeltaWindowSlider slider = lagIterators.get(lead);
							aggregations.add(new LagDiffAggregation(aggregatedColumn, outputCf.column(safeSuffixer.addSuffix(prefix + valueDesc.column, "_lead_diff" + (lead==1 && leadValues.length <= 1? "" : lead))), aggregatedSchemaColumn, slider, valueDesc.dateDiffUnit));
						}
					}
				}
				
				// Finally, compute
				logger.info("compute " + aggregations.size() + " for window " + windowDesc.prefix);
				
				// The first row of the sorted stream seeds the first partition; this point is
				// reached only when at least one row was emitted to the sorter.
				WindowPartition windowPartition = advancePartition(partitionPosition, partitionPosition.next(), partitionComparator);
				
				long partitionCount = 0;
				// Once the stream is exhausted, advancePartition returns a partition whose first
				// row is null, which ends the loop.
				while (windowPartition != null && windowPartition.first != null && windowPartition.last != null) {
					partitionCount++;
					
					// A partition spanning over 100000 row indices is logged on its own; otherwise
					// progress is logged every 1000 partitions.
					if (windowPartition.last.mark.index - windowPartition.first.mark.index > 100000) {
						logger.info("Aggregate on partition [" + windowPartition.first.mark.index + ", " + windowPartition.last.mark.index + "]");
					} else {
						if (partitionCount % 1000 == 0) {
							logger.info("Aggregated " + windowPartition.last.mark.index + " rows into " + partitionCount + " partitions");
						}
					}
					
					compute(windowFirst, windowLast, windowPosition, windowPartition, lagIterators, firstNotNullIterators, lastNotNullIterators, outputCf, outputRf, inputSchema, out, aggregations);
					
					// The row that ended this partition has already been consumed from
					// partitionPosition, so it is passed in as the next partition's first row.
					windowPartition = advancePartition(partitionPosition, windowPartition.next, partitionComparator);
				}
				
				logger.info("Sorted rows write stats : sorter : " + sorter.stats());
				logger.info("Sorted rows read stats : position : " + windowPosition.stats());
				logger.info("Sorted rows read stats : partition : " + partitionPosition.stats());
				logger.info("Sorted rows read stats : first : " + windowFirst.it.stats());
				logger.info("Sorted rows read stats : last : " + windowLast.it.stats());
				for (Entry<Integer, RowsDeltaWindowSlider> e:lagIterators.entrySet()) {
					logger.info("Sorted rows read stats : lag " + e.getKey() + " : " + e.getValue().it.stats());
				}
				for (Entry<String, FirstNotNullSlider> e:firstNotNullIterators.entrySet()) {
					logger.info("Sorted rows read stats : first not null " + e.getKey() + " : " + e.getValue().it.stats());
				}
				for (Entry<String, LastNotNullSlider> e:lastNotNullIterators.entrySet()) {
					logger.info("Sorted rows read stats : last not null " + e.getKey() + " : " + e.getValue().it.stats());
				}
	        }
		}
	}
	
	/**
	 * Every input column is kept unchanged. For each value description its aggregate columns
	 * follow in a fixed order: count, distinct, sum, concat, avg, stddev, max, min, first, last,
	 * lags, leads, lag diffs, lead diffs. Then come rownumber, rank, denserank, cumedist and one
	 * ntile column per tile count.
	 */
	public Schema getOutputSchema(Schema inputSchema) throws Exception {
		Schema outputSchema = new Schema();
		for (SchemaColumn schemaColumn:inputSchema.getColumns()) {
			outputSchema.addColumn(schemaColumn);
		}
		SafeColumnIdentifierSuffixer safeSuffixer = new SafeColumnIdentifierSuffixer(identifierMaxLength, inputSchema);
		for (WindowValue valueDesc:valuesDesc) {
			SchemaColumn aggregatedSchemaColumn = inputSchema.getColumn(valueDesc.column);
			if (valueDesc.count) {
				outputSchema.addColumn(CountAggregation.buildOutputSchemaColumn(safeSuffixer.addSuffix(prefix + valueDesc.column, "_count"), aggregatedSchemaColumn));
			}
			if (valueDesc.countDistinct) {
				outputSchema.addColumn(CountDistinctAggregation.buildOutputSchemaColumn(safeSuffixer.addSuffix(prefix + valueDesc.column, "_distinct"), aggregatedSchemaColumn));
			}
			if (valueDesc.sum) {
				outputSchema.addColumn(SumAggregation.buildOutputSchemaColumn(safeSuffixer.addSuffix(prefix + valueDesc.column, "_sum"), aggregatedSchemaColumn));
			}
			if (valueDesc.concat) {
				outputSchema.addColumn(ConcatAggregation.buildOutputSchemaColumn(safeSuffixer.addSuffix(prefix + valueDesc.column, "_concat"), aggregatedSchemaColumn));
			}
			if (valueDesc.avg) {
				outputSchema.addColumn(AvgAggregation.buildOutputSchemaColumn(safeSuffixer.addSuffix(prefix + valueDesc.column, "_avg"), aggregatedSchemaColumn));
			}
			if (valueDesc.stddev) {
				outputSchema.addColumn(StddevAggregation.buildOutputSchemaColumn(safeSuffixer.addSuffix(prefix + valueDesc.column, "_stddev"), aggregatedSchemaColumn));
			}
			if (valueDesc.max) {
				outputSchema.addColumn(MinOrMaxAggregation.buildOutputSchemaColumn(safeSuffixer.addSuffix(prefix + valueDesc.column, "_max"), aggregatedSchemaColumn));
			}
			if (valueDesc.min) {
				outputSchema.addColumn(MinOrMaxAggregation.buildOutputSchemaColumn(safeSuffixer.addSuffix(prefix + valueDesc.column, "_min"), aggregatedSchemaColumn));
			}
			if (valueDesc.first) {
				outputSchema.addColumn(FirstOrLastAggregation.buildOutputSchemaColumn(safeSuffixer.addSuffix(prefix + valueDesc.column, "_first"), aggregatedSchemaColumn));
			}
			if (valueDesc.last) {
				outputSchema.addColumn(FirstOrLastAggregation.buildOutputSchemaColumn(safeSuffixer.addSuffix(prefix + valueDesc.column, "_last"), aggregatedSchemaColumn));
			}
			if (valueDesc.lag) {
				int[] lagValues = valueDesc.getLagValues();
				for (int lag:lagValues) {
					outputSchema.addColumn(LagAggregation.buildOutputSchemaColumn(safeSuffixer.addSuffix(prefix + valueDesc.column, "_lag" + (lag==1 && lagValues.length <= 1? "" : lag)), aggregatedSchemaColumn));
				}
			}
			if (valueDesc.lead) {
				int[] leadValues = valueDesc.getLeadValues();
				for (int lead:leadValues) {
					outputSchema.addColumn(LagAggregation.buildOutputSchemaColumn(safeSuffixer.addSuffix(prefix + valueDesc.column, "_lead" + (lead==1 && leadValues.length <= 1? "" : lead)), aggregatedSchemaColumn));
				}
			}
			if (valueDesc.lagDiff) {
				int[] lagValues = valueDesc.getLagValues();
				for (int lag:lagValues) {
					outputSchema.addColumn(LagDiffAggregation.buildOutputSchemaColumn(safeSuffixer.addSuffix(prefix + valueDesc.column, "_lag_diff" + (lag==1 && lagValues.length <= 1? "" : lag)), aggregatedSchemaColumn));
				}
			}
			if (valueDesc.leadDiff) {
				int[] leadValues = valueDesc.getLeadValues();
				for (int lead:leadValues) {
					outputSchema.addColumn(LagDiffAggregation.buildOutputSchemaColumn(safeSuffixer.addSuffix(prefix + valueDesc.column, "_lead_diff" + (lead==1 && leadValues.length <= 1? "" : lead)), aggregatedSchemaColumn));
				}
			}
		}
		
		// These names carry only the prefix, without the suffixer, and compute looks them up by
		// the same literal strings.
		if (rowNumberDesc) {
			outputSchema.addColumn(prefix + "rownumber", Type.BIGINT);
		}
		if (rankDesc) {
			outputSchema.addColumn(prefix + "rank", Type.BIGINT);
		}
		if (denseRankDesc) {
			outputSchema.addColumn(prefix + "denserank", Type.BIGINT);
		}
		if (cumeDistDesc) {
			outputSchema.addColumn(prefix + "cumedist", Type.DOUBLE);
		}
		if (ntilesDesc != null) {
			for (int ntile:ntilesDesc) {
				// With prefix "w_" and tiles {4, 10} this adds "w_ntile4" and "w_ntile10".
				outputSchema.addColumn(prefix + "ntile"+ntile, Type.BIGINT);
			}
		}
		
		return outputSchema;
	}
	
    /**
     * One partition of the sorted stream: its first and last rows, and the first row of the
     * following partition, or null when none follows.
     */
    class WindowPartition {
    	@Override
    	public String toString() {
    		return "[first=" + first + " last=" + last + " next=" + next + "]";
    	}
    	
		RowAndSortMark first;
    	RowAndSortMark last;
    	RowAndSortMark next;
    }
    
    /**
     * Consumes rows from partitionPosition after first until one differs on the partition columns.
     * With keys A, A, B, row 0 is first, row 1 matches and becomes last, and row 2 differs and
     * becomes next. A null first only arrives once the iterator is exhausted, so the loop never
     * compares it and the caller sees a partition with null first.
     */
    private WindowPartition advancePartition(SortedRowsIterator partitionPosition, RowAndSortMark first, Comparator<NumberedRow> partitionComparator) throws IOException {
    	RowAndSortMark last = first;
    	RowAndSortMark next = null;
    	
    	boolean gotDifference = false;
    	while (partitionPosition.hasNext()) {
    		next = partitionPosition.next();
    		if (partitionComparator.compare(first.row, next.row) != 0) {
    			gotDifference = true;
    			break;
    		}
    		last = next;
    	}
    	
    	// Without a break the loop only ends on an empty iterator, and next then still equals the
    	// partition's own last row, so it is cleared here.
    	if (!gotDifference && !partitionPosition.hasNext()) {
    		// We reached the end of the iterator, no next partition
    		next = null;
    	}
    	
    	WindowPartition position = new WindowPartition();
    	position.first = first;
    	position.last = last;
    	position.next = next;
    	
    	return position;
    }
    
	/**
	 * Processes one partition. For each row in sorted order it moves the window and the auxiliary
	 * sliders, writes the aggregate and ranking columns into the row and emits it. A new
	 * SlidingWindow per partition makes the first row always trigger a full fill, which resets the
	 * shared aggregations.
	 */
	private void compute(WindowPartitionSlider windowFirst, WindowPartitionSlider windowLast,
						 SortedRowsIterator windowPosition, WindowPartition partitionPosition,
						 Map<Integer, RowsDeltaWindowSlider> lagIterators,
						 Map<String, FirstNotNullSlider> firstNotNullIterators,
						 Map<String, LastNotNullSlider> lastNotNullIterators,
						 ColumnFactory cf, RowFactory rf, Schema inputSchema, ProcessorOutput out,
						 List<WindowAggregation> aggregations) throws Exception {
		SlidingWindow window = new SlidingWindow(aggregations);
		
		boolean lagIteratorsReady = false;
		
		// windowPosition is moved back to this partition's first row, and the loop then reads
		// exactly last.index - first.index + 1 rows.
		windowPosition.reset(partitionPosition.first);
		
		for (long i = partitionPosition.first.mark.index; i <= partitionPosition.last.mark.index; i++) {
			RowAndSortMark rowAndMark = windowPosition.next();
			
			fillWindow(window, rowAndMark, partitionPosition, windowFirst, windowLast);
			
			// Lag sliders are positioned once per partition, on its first row, and then slid along
			// with each row.
			if (!lagIteratorsReady) {
				for (RowsDeltaWindowSlider lagIterator:lagIterators.values()) {
					lagIterator.position(rowAndMark, partitionPosition, partitionPosition.first);
				}
				lagIteratorsReady = true;
			}
			
			for (RowsDeltaWindowSlider lagIterator:lagIterators.values()) {
				lagIterator.slide(rowAndMark, null, null);
			}
			
			// Not-null sliders follow the bounds that fillWindow has just settled, so they run
			// after it.
			for (FirstNotNullSlider firstNotNullIterator:firstNotNullIterators.values()) {
				firstNotNullIterator.slide(window.first, window.last);
			}
			
			for (LastNotNullSlider lastNotNullIterator:lastNotNullIterators.values()) {
				lastNotNullIterator.slide(window.first, window.last);
			}
			
			// Aggregations write into the sorted row object itself, which is the same object
			// emitted at the end of the loop.
			window.produceValue(rowAndMark.row.row);
			
			if (rowNumberDesc) {
				// Row numbers count from the partition start: a row at index 12 in a partition
				// starting at index 10 gets 3.
				rowAndMark.row.row.put(cf.column(prefix + "rownumber"), 1 + rowAndMark.mark.index - partitionPosition.first.mark.index);
			}

			if (rankDesc) {
				// Rank and dense rank are measured from the window's first row, not the
				// partition's, and are null when the window is empty or does not contain the
				// current row.
				if ((window.first == null) || (window.last == null)) {
					rowAndMark.row.row.put(cf.column(prefix + "rank"), null); 
				} else if (window.last.mark.index >= rowAndMark.mark.index && rowAndMark.mark.index >= window.first.mark.index) {
					if (window.first.mark.rank == rowAndMark.mark.rank) {
						// First of rank for window start = 1
						rowAndMark.row.row.put(cf.column(prefix + "rank"), 1); 
					} else {
						// A window starting at index 3 and a current row at index 7 with
						// positionInRank 2 give 1 + 7 - 3 - 2 = 3.
						rowAndMark.row.row.put(cf.column(prefix + "rank"), 1 + rowAndMark.mark.index - window.first.mark.index - rowAndMark.mark.positionInRank); 
					}
				} else {
					rowAndMark.row.row.put(cf.column(prefix + "rank"), null); 					
				}
			}

			if (denseRankDesc) {
				if ((window.first == null) || (window.last == null)) {
					rowAndMark.row.row.put(cf.column(prefix + "denserank"), null); 
				} else if (window.last.mark.index >= rowAndMark.mark.index && rowAndMark.mark.index >= window.first.mark.index) {
					// Dense rank is the rank-mark distance from the window start plus one: marks 4
					// at the window start and 6 on the current row give 3.
					rowAndMark.row.row.put(cf.column(prefix + "denserank"), 1 + rowAndMark.mark.rank - window.first.mark.rank); 
				} else {
					rowAndMark.row.row.put(cf.column(prefix + "denserank"), null); 					
				}
			}
			
			if (cumeDistDesc) {
				if ((window.first == null) || (window.last == null)) {
					rowAndMark.row.row.put(cf.column(prefix + "cumedist"), null); 
				} else if (window.last.mark.index >= rowAndMark.mark.index && rowAndMark.mark.index >= window.first.mark.index) {
					// A window over indices 5 to 9 holds 5 rows, so the row at index 7 gets (1 + 7
					// - 5) / 5 = 0.6; the cast to double keeps the division from truncating.
					long windowRowCount = 1 + window.last.mark.index - window.first.mark.index;
					
					rowAndMark.row.row.put(cf.column(prefix + "cumedist"), (double) (1 + rowAndMark.mark.index - window.first.mark.index) / windowRowCount); 
				} else {
					rowAndMark.row.row.put(cf.column(prefix + "cumedist"), 1); 					
				}				
			}
			
			if (ntilesDesc != null && ntilesDesc.length > 0) {
				if ((window.first == null) || (window.last == null)) {
					for (int ntile:ntilesDesc) {
						rowAndMark.row.row.put(cf.column(prefix + "ntile" + ntile), null);
					}
				} else if (window.last.mark.index >= rowAndMark.mark.index && rowAndMark.mark.index >= window.first.mark.index) {
					long windowRowCount = 1 + window.last.mark.index - window.first.mark.index;
					
					for (int ntile:ntilesDesc) {
						// With 3 rows in the window and 5 tiles, the rows get 1, 2 and 3, and
						// tiles 4 and 5 stay unused.
						if (windowRowCount < ntile) {
							// Fewer rows than tiles: each row gets its own tile
							rowAndMark.row.row.put(cf.column(prefix + "ntile" + ntile), 1 + (rowAndMark.mark.index - window.first.mark.index));
						} else {
							// With 10 rows and 4 tiles, offsets 0 to 2 give 1 because floor of 0,
							// 0.4 and 0.8 is 0, offset 3 gives 2, and offset 9 gives 1 +
							// floor(3.6) = 4.
							rowAndMark.row.row.put(cf.column(prefix + "ntile" + ntile), 1 + (int) Math.floor((double) ntile * (rowAndMark.mark.index - window.first.mark.index) / windowRowCount));
						}
					}
				} else {
					for (int ntile:ntilesDesc) {
						rowAndMark.row.row.put(cf.column(prefix + "ntile" + ntile), null);
					}
				}
			}
			
			out.emitRow(rowAndMark.row.row);
        }
	}
	
	/**
	 * Moves the window to cover the current row. With limits, or in the non-legacy unbounded mode,
	 * the start slider is advanced with the shrink callback and the end slider with the expand
	 * callback, so rows leaving and entering update the aggregations incrementally. In legacy
	 * unbounded mode without limits the window is filled on the partition's first row and then
	 * left as it is.
	 */
	private void fillWindow(final SlidingWindow window, RowAndSortMark position,
						    WindowPartition partitionPosition, WindowPartitionSlider startIterator, WindowPartitionSlider endIterator) throws IOException {
		WindowSlider.SlideCallback expandCallback = new WindowSlider.SlideCallback() {
			public void handle(RowAndSortMark rowAndMark) {
				window.expand(rowAndMark);
			}
		};

		WindowSlider.SlideCallback shrinkCallback = new WindowSlider.SlideCallback() {
			public void handle(RowAndSortMark rowAndMark) {
				window.shrink(rowAndMark);
			}
		};

		if (windowDesc.enableLimits || !legacyUnboundedWindowBehavior) {
			if (window.inited) {
				startIterator.slide(position, shrinkCallback, null);
				endIterator.slide(position, null, expandCallback);
				
				// When any aggregation reports it cannot follow the shrinks, the window is rebuilt
				// from the start slider's current row.
				if (window.needsReset()) {
					// We were unable to decrement correctly, reset
					resetCount++;
					if (resetCount % 10000 == 0) {
						logger.info("Done " + resetCount + " resets of the window");
					}
					fullFillWindow(window, position, partitionPosition, startIterator, endIterator, startIterator.current());
				} else {
					// Keep the window bounds in sync with the sliders
					window.first = startIterator.current();
					window.last = endIterator.current();
				}
			} else {
				// On the partition's first row the window is built from scratch, starting at the
				// current row.
				fullFillWindow(window, position, partitionPosition, startIterator, endIterator, position);
			}
		} else {
			// Legacy unbounded: after the first row the whole partition is already in the window
			// and its aggregates stay fixed.
			if (!window.inited) {
				fullFillWindow(window, position, partitionPosition, startIterator, endIterator, position);
			}
		}
	}
	
	/**
	 * Rebuilds the window: clears it, positions the start slider from windowFirstRow and slides it
	 * to the current row, then positions the end slider at the start's row, or at windowFirstRow
	 * when the start is empty. The end slider then slides to the current row, expanding with every
	 * row it passes. Finally it records the bounds and marks the window inited, so later rows
	 * slide incrementally.
	 */
	private void fullFillWindow(final SlidingWindow window, RowAndSortMark position,
			WindowPartition partitionPosition, WindowPartitionSlider startIterator, WindowPartitionSlider endIterator,
			RowAndSortMark windowFirstRow) throws IOException {
		WindowSlider.SlideCallback expandCallback = new WindowSlider.SlideCallback() {
			public void handle(RowAndSortMark rowAndMark) {
				window.expand(rowAndMark);
			}
		};

		// Resetting first drops rows from a previous partition or from an abandoned incremental
		// update out of the aggregations.
		window.reset();
		
		// Position the start of the window for the current row
		startIterator.position(windowFirstRow, partitionPosition, windowFirstRow);
		startIterator.slide(position, null, null);
		
		if (startIterator.current() == null) {
			endIterator.position(windowFirstRow, partitionPosition, windowFirstRow);
		} else {
			endIterator.position(startIterator.current(), partitionPosition, windowFirstRow);
		}
		
		// Manually expand for the first row
		if (endIterator.current() != null) {
			expandCallback.handle(endIterator.current());
		}
		
		endIterator.slide(position, null, expandCallback);
		
		window.first = startIterator.current();
		window.last = endIterator.current();
		
		window.inited = true;
	}
	
	/**
	 * Holds the current window bounds and passes each row entering or leaving to every
	 * aggregation; currentWindowWidth counts expands minus shrinks.
	 */
	private class SlidingWindow {
		private final List<WindowAggregation> aggregations;
		private int currentWindowWidth;
		RowAndSortMark first;
		RowAndSortMark last;
		
		boolean inited;
		
		public SlidingWindow(List<WindowAggregation> aggregations) {
			this.aggregations = aggregations;
		}
		
		public void expand(RowAndSortMark rowAndMark) {
			// After a reset only the first expand sets first, and last only moves forward by
			// index; fillWindow later overwrites both from the sliders.
			if (first == null) {
				first = rowAndMark;
			}
			if (last == null || last.mark.index < rowAndMark.mark.index) {
				last = rowAndMark;
			}
			
			// When shrinks have outrun expands the width is negative, and expands then only pay it
			// back without adding rows. From width 0, a shrink goes to -1 without touching the
			// aggregations, and the next expand returns to 0 the same way.
			if (currentWindowWidth >= 0) {
				for (WindowAggregation aggregation:aggregations) {
					aggregation.expand(rowAndMark.row.row);
				}
			}
			currentWindowWidth++;
		}
		
		public void shrink(RowAndSortMark rowAndMark) {
			// Only shrink the aggregations while the window still holds rows
			if (currentWindowWidth > 0) {
				for (WindowAggregation aggregation:aggregations) {
					aggregation.shrink(rowAndMark.row.row);
				}
			}
			currentWindowWidth--;
		}
		
		/**
		 * A single aggregation asking for a reset forces a full rebuild of all of them.
		 */
		public boolean needsReset() {
			for (WindowAggregation aggregation:aggregations) {
				if (aggregation.needsReset()) {
					return true;
				}
			}
			return false;
		}
		
		public void reset() {
			first = null;
			last = null;
			currentWindowWidth = 0;
			for (WindowAggregation aggregation:aggregations) {
				aggregation.reset();
			}
		}
		
		public void produceValue(Row row) {
			for (WindowAggregation aggregation:aggregations) {
				aggregation.produceValue(row);
			}
		}
	}
	
	/**
	 * One static logger, shared by all instances, under a fixed name.
	 */
	private static Logger logger = Logger.getLogger("dip.windower");
}
