/*
 * Builds an unaggregated scatter response by reading a columnar dataset block by block and
 * keeping, for each row that passes the request filters and has a value in every requested column,
 * the x, y and extra column values. buildFromLino sizes per-column builders, then for each block
 * builds one boolean mask shared by all columns, narrows it with missing-value checks, and appends
 * the masked rows of each column in the same order so every column stays row-aligned. Gathering
 * stops once the row cap is reached, and buildResponse turns the builders into axes, optionally
 * sorting category axes. Instances hold per-run state, so each one serves a single buildFromLino
 * call.
 */
package com.daltetra.dip.pivot.backend.dss.scatter;

import com.daltetra.dip.ApplicativeException;
import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.dss.IndexedDataList;
import com.daltetra.dip.pivot.backend.dss.IndexedDataListBuilder;
import com.daltetra.dip.pivot.backend.dss.ds.DoubleDataListBuilder;
import com.daltetra.dip.pivot.backend.dss.ds.LongDataListBuilder;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.Unaggregated;
import com.daltetra.dip.pivot.backend.model.scatter.PTScatterRequest;
import com.daltetra.dip.pivot.backend.model.scatter.PTScatterResponse;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

public class ScatterBuilder extends AbstractScatterBuilder {

	
	/**
	 * Source of the axis definitions, the extra columns, the row cap and the filtering flag.
	 */
	private PTScatterRequest request; 
	
	public ScatterBuilder(PTScatterRequest request) {
		this.request = request;
		this.filtered = request.isFiltered();
	}
	
	/**
	 * Row cap for this run, min(record count, request.maxRows); also used as the initial capacity
	 * of every builder.
	 */
	private int outputRows;
	
	/**
	 * Per-column accumulator: only the builder matching type and dateMode is created, and
	 * fromBlock reads that same one back.
	 */
	private static class BlockTmpData {
		AxisDef.Type type;
		Unaggregated.DateMode dateMode;
		IndexedDataListBuilder strBuilder;
		DoubleDataListBuilder dblBuilder;
		LongDataListBuilder longBuilder;
	}

	/**
	 * Replaced with fresh instances in buildFromLino; these initial values are never filled.
	 */
	BlockTmpData xAxis = new BlockTmpData();
	BlockTmpData yAxis = new BlockTmpData();
	
	/**
	 * Rows gathered so far across blocks; only advanced after every column of a block is gathered,
	 * so all columns see the same remaining count.
	 */
	private int finishedPoints;
	
	/**
	 * Parallel to request.columns: index i holds the accumulator for request.columns.get(i).
	 */
	private List<BlockTmpData> values = new ArrayList<>();
	
	private UnaggregatedDateHelper dateHelper = new UnaggregatedDateHelper();
	
	/**
	 * Date columns in RANGE mode keep raw timestamps as longs; other date modes become string
	 * categories such as a weekday name. Geometry and geopoint types are rejected here, before any
	 * block is read.
	 */
	private void initAxis(BlockTmpData data, LinoReader reader) {
		switch (data.type) {
		case ALPHANUM:
			data.strBuilder = new IndexedDataListBuilder(outputRows); 
			break;
		case DATE: {
			if (data.dateMode == Unaggregated.DateMode.RANGE) {
				data.longBuilder = new LongDataListBuilder(outputRows);
			} else {
				data.strBuilder = new IndexedDataListBuilder(outputRows); 				
			}
			}
			break;
		case NUMERICAL:
			data.dblBuilder = new DoubleDataListBuilder(outputRows);
			break;
		case GEOMETRY:
		case GEOPOINT:
			throw new IllegalArgumentException("A column of type POINT or GEOMETRY can not be used for this kind of chart");
		default:
		}
	}
	
	/**
	 * Clears mask entries whose value is missing in this column, using AND so a row excluded by an
	 * earlier column or filter stays excluded. The mask is sized from the x column block, so every
	 * column's block is expected to hold the same number of records.
	 */
	private void filterNAOnBlock(LinoReader linoReader, String column, BlockTmpData data, boolean[] filters, int blockIdx) throws IOException {
		ColumnBlock block = linoReader.readColumnBlock(column, blockIdx);
		
		switch (data.type) {
		case ALPHANUM: {
			for (int i = 0; i < block.nbRecords(); i++) {
				if (block.getMemoryType() == ColumnBlock.MemoryType.STRING) {
					filters[i] &= block.strings.getSlow(i) != null;
				} else if (block.getMemoryType() == ColumnBlock.MemoryType.DOUBLE) {
					filters[i] &= !Double.isNaN(block.doubles[i]);
				} else if (block.getMemoryType() == ColumnBlock.MemoryType.STRING_DICT) {
					// In dictionary-encoded blocks index 0 is treated as the missing value.
					int idx = block.ints[i];
					filters[i] &= (idx != 0);
				} else {
					throw new Error("Unexpected block type " + block.getMemoryType() + " for " + column);
				}
			}
		}
			break;
		case DATE:
		case NUMERICAL:
			for (int i = 0; i < block.nbRecords(); i++) {
				filters[i] &= !Double.isNaN(block.doubles[i]);
			}
			break;
		case GEOMETRY:
		case GEOPOINT:
			throw new Error("Unreachable");
		default:
			break;
		}
	}
	
	/**
	 * Appends masked rows of one column block and returns how many were kept, stopping as soon as
	 * the run's row cap is reached. Example: outputRows 100 and finishedPoints 95 give
	 * remainingToGather 5, so only the first 5 passing rows of the block are added. Because every
	 * column uses the same mask and remaining count, each call on a block returns the same number
	 * and the columns stay aligned.
	 */
	private int gatherDataBlock(LinoReader linoReader, String column, BlockTmpData data, int blockIdx, boolean[] filters, boolean updateBeforeFilterCount) throws IOException {
			
		int gatheredInBlock = 0;
		int remainingToGather = (outputRows - finishedPoints);
		assert remainingToGather > 0;
		
		ColumnBlock block = linoReader.readColumnBlock(column, blockIdx);
		
		switch (data.type) {
		case ALPHANUM:
			for (int i = 0; i < block.nbRecords(); i++) {
				// Counts scanned rows only up to the point where gathering stops; the flag is true
				// for the x column alone, so each row is counted once.
				if (updateBeforeFilterCount) beforeFilterRecords++;
				if (filters[i]) {
					data.strBuilder.addData(block.getAsStringSlow(i));
					gatheredInBlock++;
					if (gatheredInBlock == remainingToGather) {
						break;
					}
				}
			}
			break;
		case DATE: {
			if (data.dateMode == Unaggregated.DateMode.RANGE) {
				for (int i = 0; i < block.nbRecords(); i++) {
					if (updateBeforeFilterCount) beforeFilterRecords++;
					if (filters[i]) {
						// Timestamps are stored in the block as doubles and truncated to long
						// milliseconds.
						data.longBuilder.add((long)block.doubles[i]);
						gatheredInBlock++;
						if (gatheredInBlock == remainingToGather) {
							break;
						}
					}
				}
			} else {
				for (int i = 0; i < block.nbRecords(); i++) {
					if (updateBeforeFilterCount) beforeFilterRecords++;
					if (filters[i]) {
						data.strBuilder.addData(dateHelper.getValue((long)block.doubles[i], data.dateMode));
						gatheredInBlock++;
						if (gatheredInBlock == remainingToGather) {
							break;
						}
					}
				}
				
			}
			
			}
			break;
		case NUMERICAL:
			for (int i = 0; i < block.nbRecords(); i++) {
				if (updateBeforeFilterCount) beforeFilterRecords++;
				if (filters[i]) {
					data.dblBuilder.add(block.doubles[i]);
					gatheredInBlock++;
					if (gatheredInBlock == remainingToGather) {
						break;
					}
				}
			}
			break;
		case GEOMETRY:
		case GEOPOINT:
			throw new IllegalArgumentException("A column of type POINT or GEOMETRY can not be used for this kind of chart");
		default:
			break;
		}

		logger.info("End of block, was remaining ="+remainingToGather + " gathered "+gatheredInBlock);
		return gatheredInBlock;
	}
	
	/**
	 * Rows scanned before masking, reported with finishedPoints as the record counts of the
	 * response.
	 */
	int beforeFilterRecords = 0;

	/**
	 * Throws ApplicativeException when no row survives filtering or the dataset is empty.
	 */
	public PTScatterResponse buildFromLino(LinoReader linoReader) throws Exception {
		
		outputRows = (int) Math.min(linoReader.nbRecords(), request.maxRows);
		
		logger.info("Will build scatter on "+ outputRows +" rows");
			
		// Must run before the block loop, which relies on the inherited filtering state.
		buildLinoFilters(request, linoReader);
		
		xAxis = new BlockTmpData();
		xAxis.type = request.xAxis.type;
		xAxis.dateMode = request.xAxis.dateMode;
		initAxis(xAxis, linoReader);
		yAxis = new BlockTmpData();
		yAxis.type = request.yAxis.type;
		yAxis.dateMode = request.yAxis.dateMode;
		initAxis(yAxis, linoReader);
		
		for (int i = 0; i < request.columns.size(); i++) {
			BlockTmpData data = new BlockTmpData();
			data.type = request.columns.get(i).type;
			data.dateMode = request.columns.get(i).dateMode;
			initAxis(data, linoReader);
			values.add(data);
		}
		
		for (int blockIdx = 0; blockIdx < linoReader.nblocks(); blockIdx++) {
			// Allocate the filter bitset
			ColumnBlock xBlock = linoReader.readColumnBlock(request.xAxis.column, blockIdx);
			// One mask per block, all true when the request is unfiltered, then narrowed by the
			// inherited filter and by the missing-value checks of each column.
			boolean[] filters = new boolean[xBlock.nbRecords()];

			if (filtered) {
				filterLinoBlock(request, linoReader, blockIdx, filters);
			} else {
				for (int i = 0; i < filters.length; i++) {
					filters[i] = true;
				}
			}

			logger.info("Handle block " + blockIdx + " with " + xBlock.nbRecords());
			
			// Facets are updated for every block scanned, independently of the mask built here.
			updateLinoFilterFacets(request, linoReader, blockIdx);
			
			filterNAOnBlock(linoReader, request.xAxis.column, xAxis, filters, blockIdx);
			filterNAOnBlock(linoReader, request.yAxis.column, yAxis, filters, blockIdx);
			
			for (int i = 0; i < request.columns.size(); i++) {
				filterNAOnBlock(linoReader, request.columns.get(i).column, values.get(i), filters, blockIdx);
			}
			
			// Only the x column's count is kept; the other calls return the same number because
			// they share the mask and the remaining count.
			int gathered = gatherDataBlock(linoReader, request.xAxis.column, xAxis, blockIdx, filters, true);
			gatherDataBlock(linoReader, request.yAxis.column, yAxis, blockIdx, filters, false);
			
			for (int i = 0; i < request.columns.size(); i++) {
				gatherDataBlock(linoReader, request.columns.get(i).column, values.get(i), blockIdx, filters, false);
			}
			
			// Updated after all columns so that y and the extra columns computed the same
			// remainingToGather as x.
			finishedPoints += gathered;
			
			if (finishedPoints == outputRows) {
				break;
			}
		}

		if (finishedPoints == 0) {
			throw new ApplicativeException("No rows", "The dataset is empty or all rows have been filtered out.");
		}
		return buildResponse(); 		
	}
	
	private PTScatterResponse.ScatterAxis fromBlock(BlockTmpData block) {
		PTScatterResponse.ScatterAxis axis = new PTScatterResponse.ScatterAxis();
		axis.type = block.type;
		switch (block.type) {
		case ALPHANUM:
			axis.str = block.strBuilder.build();
			break;
		case DATE:
			if (block.dateMode == Unaggregated.DateMode.RANGE) {
				axis.ts = block.longBuilder.build();
			} else {
				axis.str = block.strBuilder.build();				
			}
			break;
		case NUMERICAL:
			axis.num = block.dblBuilder.build();
			break;
		case GEOMETRY:
		case GEOPOINT:
			throw new Error("unreachable");
		default:
		}
		return axis;
	}
		
	/**
	 * Sorts a copy of the entry list and records each entry's rank in sortOrder; the entries
	 * themselves are shared with idl, so the ranks land there while sortedMapping keeps its order.
	 * Example with COUNT: counts 5, 9, 2 get sortOrder 1, 0, 2.
	 */
	private void sortAxis(AxisDef def, IndexedDataList idl) {
		assert def.type == AxisDef.Type.ALPHANUM;
		
		List<IndexedDataList.Entry> toSort = Lists.newArrayList(idl.sortedMapping);
		logger.info("Sorting AXIS BY " + def.sortPrune.sortType);
		switch (def.sortPrune.sortType) {
		case AGGREGATION:
			throw new Error("unreachable");
		case COUNT:
			Collections.sort(toSort, new Comparator<IndexedDataList.Entry>() {
				public int compare(IndexedDataList.Entry o1, IndexedDataList.Entry o2) {
					// Negated to put the most frequent labels first.
					return -Integer.compare(o1.count, o2.count);
				}
			});
			break;
		case NATURAL:
			Collections.sort(toSort, new Comparator<IndexedDataList.Entry>() {
				public int compare(IndexedDataList.Entry o1, IndexedDataList.Entry o2) {
					return o1.label.compareTo(o2.label);
				}
			});
			break;
		}
		
		for (int i = 0; i < toSort.size(); i++) {
			toSort.get(i).sortOrder = i;
		}
	}
	
	
	private PTScatterResponse buildResponse() throws JSONException, IOException, ExecutionException {
		logger.info("End of accumulation phase, build the response");
		PTScatterResponse resp = new PTScatterResponse();
		
		// Only category axes are sorted, and only when the request supplies sortPrune.
		resp.xAxis = fromBlock(xAxis);
		if (xAxis.type == AxisDef.Type.ALPHANUM && request.xAxis.sortPrune != null) {
			sortAxis(request.xAxis, resp.xAxis.str);
		}
		resp.yAxis = fromBlock(yAxis);
		if (yAxis.type == AxisDef.Type.ALPHANUM && request.yAxis.sortPrune != null) {
			sortAxis(request.yAxis, resp.yAxis.str);
		}
		
		// Extra columns are keyed by their request id.
		for (int i = 0; i < request.columns.size(); i++) {
			resp.values.put(request.columns.get(i).id, fromBlock(values.get(i)));
		}

		logger.info("Build filters");	
		computeFilterFacets(request, resp);

		resp.setRecordCounts(this.beforeFilterRecords, finishedPoints);
		return resp;
	}
	
	
	private static DKULogger logger = DKULogger.getLogger("dku.shaker.pivot");

}
