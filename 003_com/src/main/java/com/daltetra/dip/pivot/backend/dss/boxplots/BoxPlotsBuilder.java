/*
 * Computes box-plot statistics (min, max, mean, standard deviation, quartiles, whiskers, NaN
 * count) for one numeric column read block by block from a LinoReader, over all filtered records
 * and, when the request has axes, for each cell of a multi-axis grid. buildFromLino makes two
 * passes over the blocks. The first lets each AxisHandler observe its axis column so bins are
 * known, then sizes a counts tensor and picks an aggregator. The second bins every filtered
 * record, updates counts, and feeds both the per-cell aggregator and the global accumulator. Axes
 * are then sorted and pruned, counts and per-cell data are remapped onto the kept bins plus an
 * optional trailing "others" slot, and mergeEnd turns each cell into a response Boxplot; cleanup
 * closes the aggregator afterwards.
 */
package com.daltetra.dip.pivot.backend.dss.boxplots;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.common.automaticbin.BoxplotsAutomaticRequestHandler;
import com.daltetra.dip.pivot.backend.common.highcardinality.BinsAndTensorsSafetyChecks;
import com.daltetra.dip.pivot.backend.dss.AxisHandler;
import com.daltetra.dip.pivot.backend.dss.GenericDataTensor;
import com.daltetra.dip.pivot.backend.dss.LongDataTensor;
import com.daltetra.dip.pivot.backend.dss.PivotTableAggrBuilder;
import com.daltetra.dip.pivot.backend.dss.PivotTableBuilder;
import com.daltetra.dip.pivot.backend.dss.TensorPivotBuilder;
import com.daltetra.dip.pivot.backend.dss.aggregators.FlushableAggregator;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.backend.model.AxisSortPrune;
import com.daltetra.dip.pivot.backend.model.PivotTableResponse;
import com.daltetra.dip.pivot.backend.model.boxplots.PTBoxplotsRequest;
import com.daltetra.dip.pivot.backend.model.boxplots.PTBoxplotsResponse;
import com.daltetra.dip.shaker.filter.FilteringExecutor;
import com.daltetra.dip.utils.DKULogger;

import gnu.trove.iterator.TDoubleIterator;
import gnu.trove.list.array.TDoubleArrayList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.apache.commons.math3.stat.descriptive.rank.PSquarePercentile;
import org.apache.commons.math3.stat.descriptive.rank.Percentile;

public class BoxPlotsBuilder extends PivotTableAggrBuilder {

	/**
	 * Contract for per-cell aggregation, in the order buildFromLino uses it: handle once per
	 * binned record during the scan, end once after the scan, merge once per original/target cell
	 * pair, mergeEnd once to build the output tensor, and close from cleanup.
	 */
	public interface BoxplotAggregatorBase<T, I> {
		void handle(int[] coordinates, double value) throws IOException;

		void end() throws IOException;

		/**
		 * Returns false when the target cell falls in an "others" slot the request does not want;
		 * the call site in buildFromLino ignores the return value.
		 */
		boolean merge(PTBoxplotsRequest request, int[] origCoordinates, GenericDataTensor<T> destTensor,
				int[] targetCoordinates, final AxisHandler.Axis[] axes) throws IOException;

		GenericDataTensor<I> mergeEnd(GenericDataTensor<T> destTensor, LongDataTensor counts);

		void close() throws Exception;
	}

	/**
	 * Below this total record count every value is stored and percentiles are exact; at or above
	 * it, streaming estimators are used. The same number is also passed as the second argument of
	 * the FlushableAggregator constructor.
	 */
	private static final int MAX_RECORDS_EXACT_HANDLING = 10000;

	private final PTBoxplotsRequest request;
	/**
	 * Accumulates every filtered record, including records that have an unset bin on some axis and
	 * are therefore left out of the per-cell data.
	 */
	BoxplotTmpData global;
	/**
	 * Stays null when the request has no axes; the later null checks on this field skip all
	 * per-cell work.
	 */
	AxisHandler[] axisHandler;

	public BoxPlotsBuilder(PTBoxplotsRequest request) {
		this(request, null);
	}

	public BoxPlotsBuilder(PTBoxplotsRequest request, PivotTableBuilder.ExternalRowMask externalRowMask) {
		super(externalRowMask);
		this.request = request;
		this.filtered = request.isFiltered();
	}

	/**
	 * Running statistics for one group of values. A null validStore selects estimator mode with
	 * five P-square percentile estimators; a non-null one selects exact mode, where raw values are
	 * kept and percentiles are computed at fill time.
	 */
	class BoxplotTmpData {
		BoxplotTmpData(boolean useExact) {
			if (!useExact) {
				appMedian = new PSquarePercentile(50);
				appP25 = new PSquarePercentile(25);
				appP75 = new PSquarePercentile(75);
				// The whiskers are symmetric around the median: a whiskersPercentile of 90 gives a
				// low whisker at the 10th percentile and a high whisker at the 90th.
				appLowWhisker = new PSquarePercentile(100 - request.whiskersPercentile);
				appHighWhisker = new PSquarePercentile(request.whiskersPercentile);
			} else {
				validStore = new double[4];
			}
			stddev = new StandardDeviation();
		}

		void aggr(double d) {
			// NaN values are only counted; they never reach min, max, sum, the standard deviation
			// or the percentiles.
			if (Double.isNaN(d)) {
				nbNAN++;
			} else {
				max = Math.max(max, d);
				min = Math.min(min, d);
				sum += d;
				stddev.increment(d);
				if (validStore == null) {
					appMedian.increment(d);
					appP25.increment(d);
					appP75.increment(d);
					appLowWhisker.increment(d);
					appHighWhisker.increment(d);
				} else {
					// The store grows to 2n+1 when it is full, so the capacities go 4, 9, 19, 39
					// and so on.
					if (nbValid >= validStore.length) {
						validStore = Arrays.copyOf(validStore, 2 * validStore.length + 1);
					}
					validStore[nbValid] = d;
				}
				// nbValid counts non-NaN values in both modes; in exact mode it is also the number
				// of filled slots in validStore.
				nbValid++;
			}
		}

		void fill(PTBoxplotsResponse.Boxplot out) {
			out.min = min;
			out.max = max;
			// With no valid values this gives 0/0 = NaN, and min and max keep their starting
			// sentinels.
			out.mean = sum / nbValid;
			out.nbVAlid = nbValid;
			out.nbNAN = nbNAN;
			out.stddev = stddev.getResult();
			if (validStore == null) {
				out.median = appMedian.getResult();
				out.pc25 = appP25.getResult();
				out.pc75 = appP75.getResult();
				out.lowWhisker = appLowWhisker.getResult();
				out.highWhisker = appHighWhisker.getResult();
			} else {
				Percentile p = new Percentile();
				// Only the filled prefix is passed, because validStore usually has spare capacity
				// past nbValid.
				p.setData(Arrays.copyOfRange(validStore, 0, nbValid));
				out.median = p.evaluate(50);
				out.pc25 = p.evaluate(25);
				out.pc75 = p.evaluate(75);
				out.lowWhisker = p.evaluate(100 - request.whiskersPercentile);
				out.highWhisker = p.evaluate(request.whiskersPercentile);
			}
		}

		int nbNAN;
		int nbPosInf;
		int nbNegInf;
		int nbValid;
		/**
		 * Starting sentinels, so that the first valid value replaces both; -Double.MAX_VALUE is
		 * used because Double.MIN_VALUE is the smallest positive double, not the most negative.
		 */
		double max = -Double.MAX_VALUE;
		double min = Double.MAX_VALUE;
		double sum;
		PSquarePercentile appMedian;
		PSquarePercentile appP25;
		PSquarePercentile appP75;
		PSquarePercentile appLowWhisker;
		PSquarePercentile appHighWhisker;
		double[] validStore;
		StandardDeviation stddev;
	}

	private long beforeFilterRecords = 0;
	private long afterFilterRecords = 0;

	public PTBoxplotsResponse buildFromLino(LinoReader linoReader) throws Exception {
		buildLinoFilters(request, linoReader);

		// The choice uses the reader's total record count before any filtering, and the global and
		// per-cell accumulators share it.
		boolean useExact = linoReader.nbRecords() < MAX_RECORDS_EXACT_HANDLING;

		// The cap on drawn boxplots is handed to the automatic request handler; it defaults to
		// 2000 when the parameter is not set.
		final int maxDrawnBoxPlots = DKUApp.getParams().getIntParam("dku.charts.boxplots.maxDrawnBoxplots", 2000);

		LongDataTensor countsTensor = null;

		this.global = new BoxplotTmpData(useExact);

		if (request.axes != null && request.axes.length > 0) {
			logger.info("Have an axis handler, handle it");

			BoxplotsAutomaticRequestHandler autoRequestHandler = new BoxplotsAutomaticRequestHandler(request,
					linoReader, maxDrawnBoxPlots);
			// Automatic aggregation levels are resolved before the axis handlers are built, so the
			// handlers see the final axis definitions.
			autoRequestHandler.replaceAutomaticAggregationLevels();

			BinsAndTensorsSafetyChecks.failIfTooManyBinsBasedOnExplicitConfiguration(null, request.axes);

			axisHandler = new AxisHandler[request.axes.length];

			for (int i = 0; i < request.axes.length; i++) {
				axisHandler[i] = buildLinoAxisHandler(linoReader, request.axes[i]);
			}

			// First pass: only the axis columns are read, so each handler can learn its bins from
			// the records that pass the filters.
			for (int blockIdx = 0; blockIdx < linoReader.nblocks(); blockIdx++) {
				final ColumnBlock[] axisBlocks = new ColumnBlock[axisHandler.length];
				for (int i = 0; i < axisHandler.length; i++) {
					axisBlocks[i] = linoReader.readColumnBlock(request.axes[i].column, blockIdx);
				}
				// Filters are sized from the first axis block; a null result means no record is
				// filtered out, as the null checks in the second pass show.
				boolean[] filters = prepareCombinedFilters(request, linoReader, blockIdx, axisBlocks[0].nbRecords());

				for (int i = 0; i < axisHandler.length; i++) {
					axisHandler[i].observe(axisBlocks[i], filters);
				}
			}

			int[] nbBins = new int[axisHandler.length];
			for (int i = 0; i < nbBins.length; i++) {
				nbBins[i] = axisHandler[i].getNbBins();
				BinsAndTensorsSafetyChecks.failIfTooManyBinsOnSingleAxis(null, nbBins[i]);
			}

			// Besides the per-cell counts, countsTensor.axes holds a marginal count per bin on
			// each axis, filled during the second pass.
			countsTensor = new LongDataTensor(nbBins);

			buildAggregator(useExact, nbBins);
		}

		logger.info("Get the real thing");

		// Second pass: the value column and the axis columns are read together block by block, and
		// every filtered record is binned and aggregated.
		for (int blockIdx = 0; blockIdx < linoReader.nblocks(); blockIdx++) {
			int[][] bins = null;

			ColumnBlock columnDataBlock = linoReader.readColumnBlock(request.column.column, blockIdx);
			boolean[] filters = prepareCombinedFilters(request, linoReader, blockIdx, columnDataBlock.nbRecords());

			if (axisHandler != null) {
				bins = new int[axisHandler.length][];
				ColumnBlock[] axisBlock = new ColumnBlock[axisHandler.length];
				for (int i = 0; i < bins.length; i++) {
					axisBlock[i] = linoReader.readColumnBlock(request.axes[i].column, blockIdx);
					bins[i] = new int[axisBlock[i].nbRecords()];
					axisHandler[i].getBins(axisBlock[i], bins[i], filters);
				}
			}

			updateLinoFilterFacets(request, linoReader, blockIdx);
			// beforeFilterRecords counts every record in the block, while afterFilterRecords
			// counts only the records whose filter entry is true.
			beforeFilterRecords += columnDataBlock.nbRecords();
			if (filters == null) {
				afterFilterRecords += columnDataBlock.nbRecords();
			} else {
				afterFilterRecords += FilteringExecutor.countTrue(filters);
			}

			for (int i = 0; i < columnDataBlock.nbRecords(); i++) {
				if (filters == null || filters[i]) {
					double v = columnDataBlock.doubles[i];

					if (axisHandler != null) {
						assert bins != null;
						int[] coords = new int[axisHandler.length];
						boolean hasUnsetBin = false;
						for (int x = 0; x < axisHandler.length; x++) {
							coords[x] = bins[x][i];
							// A bin of -1 marks a value with no bin; such a record is skipped for
							// counts and per-cell data but still reaches the global accumulator
							// below.
							if (coords[x] == -1) {
								hasUnsetBin = true;
							}
						}
						if (!hasUnsetBin) {
							for (int cIdx = 0; cIdx < coords.length; cIdx++) {
								// These marginal counts later drive count sorting and the pruning
								// of zero-count axis elements in sortAndPruneAxis.
								countsTensor.axes[cIdx][coords[cIdx]]++;
							}
							countsTensor.increment(coords);
							aggregator.handle(coords, v);
						}
					}
					global.aggr(v);
				}
			}

		}

		PTBoxplotsResponse resp = new PTBoxplotsResponse();
		resp.global = new PTBoxplotsResponse.Boxplot();
		global.fill(resp.global);

		if (axisHandler != null) {
			// end must run before any merge: the estimator aggregator finishes its disk flushing
			// here, before merge reads values back.
			aggregator.end();

			final AxisHandler.Axis[] axes = new AxisHandler.Axis[axisHandler.length];
			for (int i = 0; i < axes.length; i++) {
				axes[i] = sortAndPruneAxis(request.axes[i], axisHandler[i], request.axes[i].sortPrune, i, countsTensor);
			}

			// buildEmptyResponse applies the maxValues cap and allocates resp.counts; destTensor
			// below reuses those axis lengths, including any extra "others" slot.
			buildEmptyResponse(resp, axes);
			copyCountData(countsTensor, resp.counts, axes);

			final GenericDataTensor<BoxplotTmpData> destTensor = new GenericDataTensor.Builder<BoxplotTmpData>()
					.clazz(BoxplotTmpData.class).axisLengths(resp.counts.axisLengths).build();

			// forAllCells maps each original bin coordinate to its target coordinate in the pruned
			// layout; several original cells, such as cut bins sent to "others", can share one
			// target.
			TensorPivotBuilder.forAllCells(axes, new TensorPivotBuilder.CoordinateConsumer() {
				@Override
				public void consume(int[] origCoordinates, int[] targetCoordinates) throws IOException {
					aggregator.merge(request, origCoordinates, destTensor, targetCoordinates, axes);
				}
			}, true);

			resp.aggregations.add(aggregator.mergeEnd(destTensor, resp.counts));

			for (int i = 0; i < axisHandler.length; i++) {
				// The "others" label is appended only when it is requested, at least one element
				// was cut, and its slot is non-empty. That slot sits at index
				// axisLabels[i].size(), which equals nbNotCutoff.
				if (request.axes[i].sortPrune.generateOthersCategory && axes[i].nbNotCutoff != axes[i].elts.size()) {
					if (resp.counts.axes[i][resp.axisLabels[i].size()] != 0) {
						// we have others category and it is not empty, add it
						// as last label
						resp.axisLabels[i].add(createOtherBin());
					}
				}
			}
		}

		// axisDefs is an empty list when the request has no axes.
		resp.axisDefs = request.axes != null ? Arrays.asList(request.axes) : Collections.emptyList();
		computeFilterFacets(request, resp);
		resp.setRecordCounts(beforeFilterRecords, afterFilterRecords);

		return resp;
	}

	BoxplotAggregatorBase<BoxplotTmpData, PTBoxplotsResponse.Boxplot> aggregator;

	/**
	 * Exceptions raised while closing the aggregator are logged and not rethrown.
	 */
	public void cleanup() {
		if (aggregator != null) {
			try {
				aggregator.close();
			} catch (Exception e) {
				logger.info("Error occurred during cleanup", e);
			}
		}
	}

	/**
	 * Rebuilds counts for the pruned layout. Marginals of kept bins are first copied in display
	 * order, then every original cell's count is added into its target cell, with "others" slots
	 * either summed or dropped.
	 */
	private void copyCountData(final LongDataTensor origTensor, final LongDataTensor destTensor,
			final AxisHandler.Axis[] axes) throws IOException {

		// Copy the per-axis counts of the kept bins
		for (int i = 0; i < axes.length; i++) {
			final List<? extends AxisElt> origAxisElts = axes[i].elts;
			int targetBin = 0;
			for (int x = 0; x < origAxisElts.size(); x++) {
				if (!origAxisElts.get(x).cutoffed) {
					int origBin = origAxisElts.get(x).binIndex;
					destTensor.axes[i][targetBin] = origTensor.axes[i][origBin];
					targetBin++;
					// Stops once all kept slots on this axis are filled.
					if (targetBin >= axes[i].nbNotCutoff) {
						break;
					}
				}
			}
		}

		final LongDataTensor.LongMerger countMerger = (long a, long b) -> a + b;

		TensorPivotBuilder.forAllCells(axes, new TensorPivotBuilder.CoordinateConsumer() {

			@Override
			public void consume(int[] origCoordinates, int[] targetCoordinates) {
				long newValue = origTensor.get(origCoordinates);

				for (int i = 0; i < axes.length; i++) {
					// A target index equal to nbNotCutoff is the "others" slot. When "others" is
					// generated, the axis marginal there sums the counts of the cells it receives;
					// otherwise the whole cell is dropped and its count never reaches destTensor.
					if (targetCoordinates[i] == axes[i].nbNotCutoff) {
						if (request.axes[i].sortPrune.generateOthersCategory) {
							destTensor.axes[i][targetCoordinates[i]] = countMerger
									.merge(destTensor.axes[i][targetCoordinates[i]], newValue);
						} else {
							return;
						}
					}
				}

				destTensor.merge(targetCoordinates, countMerger, newValue);
			}

		}, true);
	}

	private void buildEmptyResponse(PTBoxplotsResponse response, AxisHandler.Axis[] axes) {
		response.engine = PivotTableResponse.PivotEngine.LINO;
		response.axisLabels = new List[axes.length];

		for (int i = 0; i < axes.length; i++) {
			response.axisLabels[i] = new ArrayList<>();

			// A positive maxValues caps the kept elements: with maxValues 3 and 5 uncut elements,
			// the 4th and 5th are marked cutoffed and nbNotCutoff becomes 3.
			if (request.axes[i].sortPrune.maxValues > 0) {
				axes[i].nbNotCutoff = (int) Math.min(request.axes[i].sortPrune.maxValues, axes[i].nbNotCutoff);

				int notCutoff = 0;
				for (int x = 0; x < axes[i].elts.size(); x++) {
					if (!axes[i].elts.get(x).cutoffed) {
						notCutoff++;
						if (notCutoff > (int) request.axes[i].sortPrune.maxValues) {
							axes[i].elts.get(x).cutoffed = true;
						}
					}
				}
			}

			for (int x = 0; x < axes[i].elts.size(); x++) {
				if (!axes[i].elts.get(x).cutoffed) {
					response.axisLabels[i].add(axes[i].elts.get(x));
				}
			}
		}

		int[] axisLengths = new int[axes.length];
		for (int i = 0; i < axisLengths.length; i++) {
			// One extra slot at index nbNotCutoff holds the "others" category.
			if (request.axes[i].sortPrune.generateOthersCategory) {
				axisLengths[i] = axes[i].nbNotCutoff + 1;
			} else {
				axisLengths[i] = axes[i].nbNotCutoff;
			}
		}

		response.counts = new LongDataTensor(axisLengths);
	}

	private AxisHandler.Axis sortAndPruneAxis(AxisDef axisDef, AxisHandler axisHandler, AxisSortPrune sortPrune,
			int axisIdx, LongDataTensor countsTensor) {
		AxisHandler.Axis ret = new AxisHandler.Axis();
		ret.elts = new ArrayList<>();
		List<AxisElt> axisElts = new ArrayList<>();
		int idx = 0;
		// binIndex keeps the handler's original position, so after the elements are reordered it
		// still indexes countsTensor and the original coordinates.
		for (AxisElt elt : axisHandler.getAxisElts()) {
			elt.binIndex = idx++;
			axisElts.add(elt);
		}
		ret.elts = axisElts;

		// Without sortPrune, no zero-count pruning is done and every element is kept.
		if (sortPrune == null) {
			ret.nbNotCutoff = ret.elts.size();
			return ret;
		}

		logger.info("Do SortPrune on axis " + axisIdx + " have " + ret.elts.size() + " elts");
		// note, we assume natural sort on construction
		if (sortPrune.sortType != null) {
			switch (sortPrune.sortType) {
			case ORIGINAL:
				// nothing to do !
				break;
			case NATURAL:
				sortAxisOnNatural(axisDef, ret, axisHandler);
				break;
			case COUNT:
				sortOnCounts(axisDef, ret, axisIdx, countsTensor);
				break;
			case CUSTOM:
				applyCustomSorting(ret, sortPrune.customSortingValues);
				break;
			default:
				throw new NotImplementedException();
			}
		}

		// Elements with a zero marginal count are cut whatever the sort type, so empty bins never
		// produce labels.
		for (int i = 0; i < ret.elts.size(); i++) {
			long count = countsTensor.axes[axisIdx][ret.elts.get(i).binIndex];
			if (count == 0) {
				ret.elts.get(i).cutoffed = true;
			}
		}

		// nbNotCutoff is incremented once per element left uncut.
		for (int i = 0; i < ret.elts.size(); i++) {
			if (!ret.elts.get(i).cutoffed) {
				ret.nbNotCutoff++;
			}
		}

		return ret;
	}

	private void buildAggregator(boolean useExact, int[] nbBins) {
		if (useExact) {
			aggregator = new ExactBoxplotAggregator(nbBins);
		} else {
			aggregator = new EstimatorBoxplotAggregator(nbBins);
		}
	}

	private void sortOnCounts(AxisDef def, AxisHandler.Axis ret, final int axisIdx, final LongDataTensor countTensor) {
		// The multiplier flips the comparison for descending order; List.sort is stable, so
		// elements with equal counts keep their previous order.
		final int asc = def.sortPrune.sortAscending ? 1 : -1;
		ret.elts.sort((o1, o2) -> {
			long c1 = countTensor.axes[axisIdx][o1.binIndex];
			long c2 = countTensor.axes[axisIdx][o2.binIndex];
			return asc * Long.compare(c1, c2);
		});
	}

	/**
	 * Exact per-cell aggregation: each original cell keeps all its valid values in a
	 * BoxplotTmpData in exact mode.
	 */
	public class ExactBoxplotAggregator
			implements BoxplotAggregatorBase<BoxplotTmpData, PTBoxplotsResponse.Boxplot> {

		private final GenericDataTensor<BoxplotTmpData> boxplotTmpDataGenericDataTensor;

		public ExactBoxplotAggregator(int[] axisLengths) {
			boxplotTmpDataGenericDataTensor = new GenericDataTensor.Builder<BoxplotTmpData>()
					.clazz(BoxplotTmpData.class).axisLengths(axisLengths).build();
		}

		@Override
		public void handle(int[] coords, double value) {
			BoxplotTmpData boxplotTmpData = boxplotTmpDataGenericDataTensor.getOrDefault(coords,
					new BoxplotTmpData(true));
			boxplotTmpData.aggr(value);
		}

		@Override
		public boolean merge(PTBoxplotsRequest request, int[] origCoordinates,
				GenericDataTensor<BoxplotTmpData> destTensor, int[] targetCoordinates, final AxisHandler.Axis[] axes)
				throws IOException {
			BoxplotTmpData oldValue = boxplotTmpDataGenericDataTensor.get(origCoordinates);

			// if at least one "others" bin, and we don't want them, ignore
			// this coordinate, we aggregate over latent variable "others"
			for (int i = 0; i < axes.length; i++) {
				// Any target coordinate on an "others" slot that the request does not want drops
				// the whole cell.
				if (targetCoordinates[i] == axes[i].nbNotCutoff) {
					if (!request.axes[i].sortPrune.generateOthersCategory) {
						return false;
					}
				}
			}

			if (oldValue == null) {
				// No data for this coordinate, we have nothing to aggregate
				// Coordinates are already supposed to be setup already
				return true;
			}

			// Merging replays the stored valid values into the target cell, so a target fed by
			// several original cells gets exact percentiles over their union.
			BoxplotTmpData newValue = destTensor.getOrDefault(targetCoordinates, new BoxplotTmpData(true));
			for (int i = 0; i < oldValue.nbValid; i++) {
				newValue.aggr(oldValue.validStore[i]);
			}
			// NaN counts are added directly, because the replayed values come from validStore and
			// never include NaN.
			newValue.nbNAN += oldValue.nbNAN;

			return true;
		}

		@Override
		public GenericDataTensor<PTBoxplotsResponse.Boxplot> mergeEnd(GenericDataTensor<BoxplotTmpData> destTensor,
				LongDataTensor counts) {
			GenericDataTensor<PTBoxplotsResponse.Boxplot> dataTensor = new GenericDataTensor.Builder<PTBoxplotsResponse.Boxplot>()
					.clazz(PTBoxplotsResponse.Boxplot.class).axisLengths(destTensor.axisLengths).build();
			// The loop runs over flat indices; cells with no aggregated data stay empty in the
			// output tensor.
			for (int i = 0; i < destTensor.getTensor().length; i++) {
				BoxplotTmpData boxplotTmpData = destTensor.get(i);
				if (boxplotTmpData != null) {
					dataTensor.set(i, new PTBoxplotsResponse.Boxplot(), true);
					boxplotTmpData.fill(dataTensor.get(i));
				}
			}
			return dataTensor;
		}

		@Override
		public void end() throws IOException {
		}

		@Override
		public void close() {
		}

	}

	/**
	 * Estimator per-cell aggregation. Each original cell gets estimator-mode statistics, and its
	 * raw values are also kept in a map keyed by flat location and flushed to disk through
	 * FlushableAggregator when needed. At merge time these values are replayed into the target
	 * cell through MergeVisitor.
	 */
	public class EstimatorBoxplotAggregator extends FlushableAggregator
			implements BoxplotAggregatorBase<BoxplotTmpData, PTBoxplotsResponse.Boxplot>, FlushableAggregator.Visitor {

		private final GenericDataTensor<BoxplotTmpData> boxplotTmpDataGenericDataTensor;
		private final TreeMap<Integer, TDoubleArrayList> values;

		/**
		 * Replays each read double into one target cell's statistics and ignores strings and read
		 * boundaries.
		 */
		public class MergeVisitor implements FlushableAggregator.Visitor {
			private final BoxplotTmpData boxplotTmpData;

			public MergeVisitor(BoxplotTmpData boxplotTmpData) {
				this.boxplotTmpData = boxplotTmpData;
			}

			@Override
			public void handleString(String value) throws IOException {
			}

			@Override
			public void handleDouble(double value) throws IOException {
				boxplotTmpData.aggr(value);
			}

			@Override
			public void beginRead(int location, int length) {
			}

			@Override
			public void endRead(int location) {
			}
		}

		public EstimatorBoxplotAggregator(int[] axisLengths) {
			super("boxplot", MAX_RECORDS_EXACT_HANDLING, -1);
			// The aggregator acts as its own default visitor, and its handlers do nothing.
			this.visitor = this;
			boxplotTmpDataGenericDataTensor = new GenericDataTensor.Builder<BoxplotTmpData>()
					.clazz(BoxplotTmpData.class).axisLengths(axisLengths).build();
			// The base class is told how many flat locations the per-cell tensor has.
			setTensorLength(boxplotTmpDataGenericDataTensor.tensorSize);
			values = new TreeMap<>();

		}

		@Override
		public void handle(int[] coords, double value) throws IOException {
			BoxplotTmpData boxplotTmpData = boxplotTmpDataGenericDataTensor.getOrDefault(coords,
					new BoxplotTmpData(false));
			boxplotTmpData.aggr(value);
			if (needFlush()) {
				flushDoubleToDisk(values);
			}
			// Raw values are kept per flat location; a new list starts with capacity 10 and uses
			// NaN as its no-entry value.
			values.computeIfAbsent(
					boxplotTmpDataGenericDataTensor.loc(coords),
					locInfo -> new TDoubleArrayList(10, Double.NaN)).add(value);
		}

		@Override
		public void end() throws IOException {
			// The final flush and read-back happen only if an earlier flush occurred.
			if (hasBeenFlushed()) {
				flushDoubleToDisk(values);
				readValues(false, true);
			}
		}

		@Override
		protected boolean isLocationEmpty(int i) {
			// A location counts as empty when no statistics were created for that flat index.
			return boxplotTmpDataGenericDataTensor.tensor[i] == null;
		}

		@Override
		public boolean merge(PTBoxplotsRequest request, int[] origCoordinates,
				GenericDataTensor<BoxplotTmpData> destTensor, int[] targetCoordinates, final AxisHandler.Axis[] axes)
				throws IOException {
			// if at least one "others" bin, and we don't want them, ignore
			// this coordinate, we aggregate over latent variable "others"
			for (int i = 0; i < axes.length; i++) {
				if (targetCoordinates[i] == axes[i].nbNotCutoff) {
					if (!request.axes[i].sortPrune.generateOthersCategory) {
						return false;
					}
				}
			}

			if (boxplotTmpDataGenericDataTensor.get(origCoordinates) == null) {
				// No data for this coordinate, we have nothing to aggregate
				// Coordinates are already supposed to be setup already
				return true;
			}

			// The target gets fresh estimators; the original cell's estimators are not combined,
			// and its raw values are replayed instead.
			BoxplotTmpData boxplotTmpData = destTensor.getOrDefault(targetCoordinates, new BoxplotTmpData(false));

			readValues(boxplotTmpDataGenericDataTensor.loc(origCoordinates), new MergeVisitor(boxplotTmpData));
			return true;
		}

		@Override
		public void readValues(int i, FlushableAggregator.Visitor visitor) throws IOException {
			// Values still in memory for this location are delivered first, then the base class
			// delivers any it flushed to disk.
			if (!values.isEmpty()) {
				TDoubleArrayList valuesForLoc = values.get(i);
				if (valuesForLoc == null) {
					return;
				}

				visitor.beginRead(i, valuesForLoc.size());
				TDoubleIterator iterator = valuesForLoc.iterator();
				while (iterator.hasNext()) {
					visitor.handleDouble(iterator.next());
				}
				visitor.endRead(i);
			}
			super.readValues(i, visitor);
		}

		@Override
		public void close() throws Exception {
			super.close();
		}

		@Override
		public GenericDataTensor<PTBoxplotsResponse.Boxplot> mergeEnd(GenericDataTensor<BoxplotTmpData> destTensor,
				LongDataTensor counts) {
			// This follows the same steps as the exact aggregator: each non-null target cell
			// becomes one filled Boxplot at the same flat index.
			GenericDataTensor<PTBoxplotsResponse.Boxplot> dataTensor = new GenericDataTensor.Builder<PTBoxplotsResponse.Boxplot>()
					.clazz(PTBoxplotsResponse.Boxplot.class).axisLengths(destTensor.axisLengths).build();
			for (int i = 0; i < destTensor.getTensor().length; i++) {
				BoxplotTmpData boxplotTmpData = destTensor.get(i);
				if (boxplotTmpData != null) {
					dataTensor.set(i, new PTBoxplotsResponse.Boxplot(), true);
					boxplotTmpData.fill(dataTensor.get(i));
				}
			}
			return dataTensor;
		}

		@Override
		public void handleString(String value) throws IOException {
		}

		@Override
		public void handleDouble(double value) throws IOException {
		}

		@Override
		public void beginRead(int location, int length) {

		}

		@Override
		public void endRead(int location) {

		}
	}

	private static DKULogger logger = DKULogger.getLogger("dku.shaker.pivot");

}
