/*
 * Provides the base for rewrite passes over a tree of computations. Each protected helper inspects
 * the current TransformedComputation and either returns that same object unchanged, or builds a
 * new wrapper. The new wrapper holds a rewritten computation plus a reconstruct method that maps
 * the rewritten result back to the shape the previous step produced, chained onto the input with
 * compose. Helpers that descend into grouped, resampled or multi computations call the abstract
 * transform again on each child. They detect "nothing changed" by reference equality with the
 * identity wrapper they passed in. Most reconstruct methods hand an unavailable result back
 * untouched before looking inside it.
 */
package com.daltetra.dip.eda.compute.computations.transformers;

import com.daltetra.dip.eda.compute.computations.Computation;
import com.daltetra.dip.eda.compute.computations.ComputationResult;
import com.daltetra.dip.eda.compute.computations.UnavailableResult;
import com.daltetra.dip.eda.compute.computations.common.GroupedComputation;
import com.daltetra.dip.eda.compute.computations.common.GroupedComputation.GroupedComputationResult;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation;
import com.daltetra.dip.eda.compute.computations.common.MultiComputation.MultiComputationResult;
import com.daltetra.dip.eda.compute.computations.common.ResampledComputation;
import com.daltetra.dip.eda.compute.computations.common.ResampledComputation.ResampledComputationResult;
import com.daltetra.dip.eda.compute.computations.univariate.Quantiles;
import com.daltetra.dip.eda.compute.computations.univariate.Quantiles.QuantileDesc;
import com.daltetra.dip.eda.compute.computations.univariate.Quantiles.QuantilesResult;
import com.daltetra.dip.eda.compute.filtering.AllFilter;
import com.daltetra.dip.eda.compute.grouping.CrossGrouping;
import com.daltetra.dip.eda.compute.grouping.Grouping;
import com.daltetra.dip.eda.compute.grouping.GroupingResult;
import com.daltetra.dip.eda.compute.grouping.SubsetGrouping;
import com.daltetra.dip.eda.compute.grouping.UnionGrouping;
import com.daltetra.dip.eda.compute.resampling.ResamplerSpec;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.TimeUnit;

/**
 * Transformers act as rewrite rules: an input computation is rewritten into another computation,
 * and the result of the rewritten computation is then reconstructed into the result expected
 * for the input computation.
 */
public abstract class Transformer {
	/**
	 * Entry point. It starts the subclass rewrite from an identity wrapper of the root, then
	 * returns a wrapper with the same rewritten computation whose reconstruct only delegates and
	 * logs its own duration. The first log line measures the rewrite alone; the second is emitted
	 * later, each time reconstruct is called on the returned wrapper.
	 */
	public TransformedComputation transform(Computation root) {
		final String transformerName = getClass().getSimpleName();
		Stopwatch st = Stopwatch.createStarted();
		
		// Dispatches to the subclass's protected overload. It receives a TransformedComputation,
		// not a bare Computation, so steps can be chained.
		final TransformedComputation transformed = transform(TransformedComputation.identity(root));
		
		// This wrapper exists only to time reconstruction. It keeps the rewritten computation as
		// is and leaves result mapping to the transformed chain.
		TransformedComputation ret = new TransformedComputation(transformed.computation) {
			@Override
			public ComputationResult reconstruct(ComputationResult result) {
				Stopwatch re = Stopwatch.createStarted();
				ComputationResult s = transformed.reconstruct(result);
				logger.info("Computation results reconstructed in " + re.elapsed(TimeUnit.MILLISECONDS) + " ms (" + transformerName + ")");
				return s;
			}
		};
		logger.info("Computation tree transformed in " + st.elapsed(TimeUnit.MILLISECONDS) + " ms (" + transformerName + ")");
		return ret;
	}
	
	/**
	 * Subclasses combine the helpers below here. Returning the given object itself when nothing
	 * applies matters: the recursive helpers compare with == to decide whether to build a new
	 * wrapper.
	 */
	protected abstract TransformedComputation transform(TransformedComputation input);
	
	/**
	 * Rewrites the computation inside a grouped computation with the subclass transform and keeps
	 * the grouping. The grouping applies identically to the rewritten sub-computation, so only
	 * each group's result needs mapping back.
	 */
	protected TransformedComputation transformWithinGroupedComputation(final TransformedComputation input) {
		Computation original = input.computation;
		
		if (!original.isGrouped()) {
			return input;
		}
		
		Computation subComputation = original.asGrouped().computation;
		final TransformedComputation identity = TransformedComputation.identity(subComputation);
		// A distinct identity wrapper is created so that == below tells whether the recursive
		// transform rewrote anything.
		final TransformedComputation flattened = transform(identity); 
		if (flattened == identity) {
			return input;
		}

		GroupedComputation newComputation = new GroupedComputation(flattened.computation, original.asGrouped().grouping);
		
		return new TransformedComputation(newComputation) {
			public ComputationResult reconstruct(ComputationResult result) {
				// An unavailable grouped result carries no per-group results to map, so it is
				// returned as is.
				if (!result.isAvailable()) {
					return result;
				}
	
				List<ComputationResult> resultsPerGroup = new ArrayList<>();
				// Every group ran the same rewritten sub-computation, so one inner reconstruction
				// is applied to each group's result in order.
				for (ComputationResult resultInGroup: result.asGrouped().results) {
					resultsPerGroup.add(flattened.reconstruct(resultInGroup));
				}
				
				return new GroupedComputation.GroupedComputationResult(result.asGrouped().groups, resultsPerGroup);
			}
		}.compose(input);
	}
	
	/**
	 * Same recursion as for grouped computations, but through a resampled computation. The
	 * resampler spec is kept and the single inner result is mapped back.
	 */
	protected TransformedComputation transformWithinResampledComputation(final TransformedComputation input) {
		if (!input.computation.isResampled()) {
			return input;
		}
		
		ResampledComputation resampled = input.computation.asResampled();
		
		final TransformedComputation identity = TransformedComputation.identity(resampled.computation);
		final TransformedComputation flattened = transform(identity);
		if (flattened == identity) {
			return input;
		}
		
		ResampledComputation newComputation = new ResampledComputation(flattened.computation, resampled.spec);
		
		return new TransformedComputation(newComputation) {
			public ComputationResult reconstruct(ComputationResult result) {
				if (!result.isAvailable()) {
					return result;
				}
				
				ResampledComputation.ResampledComputationResult resampledResult = result.asResampled();
				// Rewraps the reconstructed inner result so the caller still sees a resampled
				// result.
				return new ResampledComputation.ResampledComputationResult(flattened.reconstruct(resampledResult.result));
			}
		}.compose(input);
	}
	
	/**
	 * Replaces a cross grouping that has exactly one child grouping with that child. The
	 * reconstruct step puts the child's groups back into a one-element cross result and keeps the
	 * results list unchanged, since the group count is the same.
	 */
	protected TransformedComputation pruneCrossGroupingWithOneElement(final TransformedComputation input) {
		Computation original = input.computation;
		
		if (!original.isGrouped()) {
			return input;
		}
		
		GroupedComputation grouped = original.asGrouped();
		
		if (!(grouped.grouping instanceof CrossGrouping)) {
			return input;
		}

		final CrossGrouping initialCrossGrouping = (CrossGrouping) grouped.grouping;

		if (initialCrossGrouping.groupings.size() != 1) {
			return input;
		}
		
		// The inner computation is reused; only the grouping wrapped around it changes.
		return new TransformedComputation(new GroupedComputation(grouped.computation, initialCrossGrouping.groupings.get(0))) {
			@Override
			public ComputationResult reconstruct(ComputationResult result) {
				if (!result.isAvailable()) {
					return result;
				}
				GroupedComputation.GroupedComputationResult groupedResults = result.asGrouped();
				
				return new GroupedComputation.GroupedComputationResult(
						new CrossGrouping.CrossGroupingResult(groupedResults.groups), 
						groupedResults.results);
			}
		}.compose(input);
	}
	
	/**
	 * Drops every subset grouping with an AllFilter from a cross grouping. Such a grouping has a
	 * single group covering all rows, so removing it does not change how many results the cross
	 * produces. If no child grouping remains, the computation runs ungrouped.
	 */
	protected TransformedComputation pruneSubsetAllWithinCrossGrouping(final TransformedComputation input) {
		Computation original = input.computation;
		
		if (!original.isGrouped()) {
			return input;
		}
		
		GroupedComputation grouped = original.asGrouped();
		
		if (!(grouped.grouping instanceof CrossGrouping)) {
			return input;
		}
		
		final CrossGrouping initialCrossGrouping = (CrossGrouping) grouped.grouping;
		
		List<Grouping> newCrossedGroupings = new ArrayList<>(); 
		boolean foundAll = false;
		for (Grouping grouping: initialCrossGrouping.groupings) {
			// Both conditions are needed: a subset grouping with any other filter selects a real
			// subset and must stay in the cross.
			if (grouping instanceof SubsetGrouping && ((SubsetGrouping) grouping).filter instanceof AllFilter) {
				foundAll = true;
			} else {
				newCrossedGroupings.add(grouping);
			}
		}
		
		if (!foundAll) {
			return input;
		}
		
		Computation newComputation;
		if (newCrossedGroupings.isEmpty()) {
			// With every child removed, the result becomes a single ungrouped result, which
			// reconstruct later wraps as the only group.
			newComputation = grouped.computation;
		} else {
			newComputation = new GroupedComputation(grouped.computation, new CrossGrouping(newCrossedGroupings));
		}
		
		return new TransformedComputation(newComputation) {
			@Override
			public ComputationResult reconstruct(ComputationResult result) {
				if (!result.isAvailable()) {
					return result;
				}
				
				// Rebuilds the original dimension list. For example, original cross [A, All, B]
				// ran as cross [A, B]: All gets a fresh subset result from its filter, and
				// groupingIndex walks 0 then 1 over the reduced cross's group results for A and B.
				ArrayList<GroupingResult> reconstructedCrossGroups = new ArrayList<>();
				int groupingIndex = 0;
				for (Grouping grouping: initialCrossGrouping.groupings) {
					if (grouping instanceof SubsetGrouping && ((SubsetGrouping) grouping).filter instanceof AllFilter) {
						reconstructedCrossGroups.add(new SubsetGrouping.SubsetGroupingResult(((SubsetGrouping) grouping).filter));
					} else {
						reconstructedCrossGroups.add(result.asGrouped().asGrouped().groups.asCross().groups.get(groupingIndex));
						groupingIndex++;
					}
				}
				
				List<ComputationResult> results;
				// With no dimension left, the computation ran ungrouped, so its whole result
				// becomes the single group result.
				if (newCrossedGroupings.isEmpty()) {
					results = Lists.newArrayList(result);
				} else {
					results = result.asGrouped().results;
				}
				
				return new GroupedComputation.GroupedComputationResult(
						new CrossGrouping.CrossGroupingResult(reconstructedCrossGroups), 
						results);
			}
		}.compose(input);
	}
	
	/**
	 * Rewrites Cross[A, Union[U1, U2], B] into Union[Cross[A, U1, B], Cross[A, U2, B]], so each
	 * cross in the union has no union child. Only the first union child with at most two members
	 * is distributed. The reconstruct step rebuilds the original cross result and reorders the
	 * flat results to match it.
	 */
	protected TransformedComputation distributeUnionGroupingWithinCrossGrouping(final TransformedComputation input) {
		Computation original = input.computation;
		
		if (!original.isGrouped()) {
			return input;
		}
		
		GroupedComputation grouped = original.asGrouped();
		
		if (!(grouped.grouping instanceof CrossGrouping)) {
			return input;
		}

		final CrossGrouping initialCrossGrouping = (CrossGrouping) grouped.grouping;
		
		UnionGrouping initialUnionGrouping = null;
		int initialUnionGroupingIndex = -1;
		for (int idxInInitialCross = 0 ; idxInInitialCross < initialCrossGrouping.groupings.size() ; idxInInitialCross++) {
			Grouping childGrouping = initialCrossGrouping.groupings.get(idxInInitialCross);
			if (childGrouping instanceof UnionGrouping) {
				UnionGrouping currentUnion = (UnionGrouping) childGrouping;
				// Only distribute small unions, to limit the number of generated groupings
				if (currentUnion.groupings.size() <= 2) {
					initialUnionGroupingIndex = idxInInitialCross;
					initialUnionGrouping = currentUnion;
					break;
				}
			}
		}
		
		// Copies that are never reassigned, so the anonymous reconstruct class can capture them.
		// The loop variables above are reassigned and cannot be captured.
		final UnionGrouping finalInitialUnionGrouping = initialUnionGrouping;
		final int finalInitialUnionGroupingIndex = initialUnionGroupingIndex;
		if (initialUnionGrouping == null) {
			return input;
		}
		
		List<Grouping> newCrossGroupings = new ArrayList<>(); 
		// Each union member replaces the union in its own copy of the cross's grouping list,
		// keeping all other dimensions in the same positions.
		for (int i = 0 ; i < initialUnionGrouping.groupings.size() ; i++) {
			List<Grouping> newCrossGroupingElements = Lists.newArrayList(initialCrossGrouping.groupings);
			newCrossGroupingElements.set(initialUnionGroupingIndex, initialUnionGrouping.groupings.get(i));
			newCrossGroupings.add(new CrossGrouping(newCrossGroupingElements));
		}
		
		UnionGrouping newUnionGrouping = new UnionGrouping(newCrossGroupings);
		
		return new TransformedComputation(new GroupedComputation(grouped.computation, newUnionGrouping)) {
			@Override
			public ComputationResult reconstruct(ComputationResult result) {
				if (!result.isAvailable()) {
					return result;
				}
				GroupedComputation.GroupedComputationResult groupedResults = result.asGrouped();
				
				UnionGrouping.UnionGroupingResult unionGroupingResult = groupedResults.groups.asUnion();
				
				// The union dimension's group results are taken from the same position in each
				// generated cross, in union member order.
				List<GroupingResult> reconstructedUnionGroups = new ArrayList<>();
				for (int idxInInitialUnion = 0 ; idxInInitialUnion < finalInitialUnionGrouping.groupings.size() ; idxInInitialUnion++) {
					GroupingResult union = unionGroupingResult.groupings.get(idxInInitialUnion).asCross().groups.get(finalInitialUnionGroupingIndex);
					reconstructedUnionGroups.add(union); 
				}
				
				List<GroupingResult> reconstructedCrossGroups = new ArrayList<>();
				for (int idxInInitialCross = 0 ; idxInInitialCross < initialCrossGrouping.groupings.size() ; idxInInitialCross++) {
					if (idxInInitialCross == finalInitialUnionGroupingIndex) {
						reconstructedCrossGroups.add(new UnionGrouping.UnionGroupingResult(reconstructedUnionGroups));
					} else {
						// Non-union dimensions are identical in every generated cross, so the
						// first cross supplies their group results.
						reconstructedCrossGroups.add(unionGroupingResult.groupings.get(0).asCross().groups.get(idxInInitialCross));
					}
				}
				
				CrossGrouping.CrossGroupingResult reconstructedGroupingResult = new CrossGrouping.CrossGroupingResult(reconstructedCrossGroups);
				
				// An array, because results are written to computed positions rather than
				// appended.
				ComputationResult[] reorderedResults = new ComputationResult[groupedResults.results.size()];
				
				for (int resultIdx = 0 ; resultIdx < groupedResults.results.size() ; resultIdx++) {
					// The flat index splits into which generated cross produced it and the index
					// within that cross. That inner index is split into one index per dimension.
					// Example: with A of 2 groups, U1 of 3 and U2 of 1, if an index unflattens to
					// [1, 0], then cross 1 yields [0, 0, 0]. The loop adds U1's 3 groups at the
					// union position, giving [0, 3, 0] in the rebuilt cross, where that dimension
					// has 4 groups.
					int[] unflat = unionGroupingResult.unflattenIndex(resultIdx);
					CrossGrouping.CrossGroupingResult cross = unionGroupingResult.groupings.get(unflat[0]).asCross(); 
					int[] unflattenedIndex = cross.unflattenIndex(unflat[1]);
					for (int i = 0 ; i < unflat[0] ; i++) {
						unflattenedIndex[finalInitialUnionGroupingIndex] += unionGroupingResult.groupings.get(i).asCross().groups.get(finalInitialUnionGroupingIndex).size();
					}
					
					int flatIdx = reconstructedGroupingResult.flattenIndex(unflattenedIndex);
					reorderedResults[flatIdx] = groupedResults.results.get(resultIdx);
				}
				
				return new GroupedComputation.GroupedComputationResult(reconstructedGroupingResult, reorderedResults);
			}
		}.compose(input);
	}
	
	/**
	 * Turns a computation grouped by a union into a multi computation with one grouped copy per
	 * union member. The reconstruct step concatenates the members' per-group results in member
	 * order under a union grouping result.
	 */
	protected TransformedComputation flattenUnionGrouping(final TransformedComputation input) {
		Computation original = input.computation;
		
		if (!original.isGrouped()) {
			return input;
		}
		
		GroupedComputation grouped = original.asGrouped();
		
		if (!(grouped.grouping instanceof UnionGrouping)) {
			return input;
		}
		
		UnionGrouping union = (UnionGrouping) grouped.grouping;
		
		List<Computation> newComputations = new ArrayList<>();
		for (Grouping innerGrouping: union.groupings) {
			newComputations.add(new GroupedComputation(grouped.computation, innerGrouping));
		}
		
		return new TransformedComputation(new MultiComputation(newComputations)) {
			
			@Override
			public ComputationResult reconstruct(ComputationResult result) {
				if (!result.isAvailable()) {
					return result;
				}
				
				MultiComputation.MultiComputationResult multiResult = result.asMulti();
				
				List<GroupingResult> innerGroupingResult = new ArrayList<>();
				List<ComputationResult> concatenatedComputationResult = new ArrayList<>();
				
				// Failures are searched first over all members, so a failed member is reported
				// even when an earlier member is only unavailable.
				for (ComputationResult innerResult: multiResult) {
					if (innerResult.isFailed()) {
						return innerResult;
					}
				}
				
				// Otherwise the first member that is not available is returned, and nothing is
				// concatenated.
				for (ComputationResult innerResult: multiResult) {
					if (!innerResult.isAvailable()) {
						return innerResult;
					}
					concatenatedComputationResult.addAll(innerResult.asGrouped().results);
					innerGroupingResult.add(innerResult.asGrouped().groups);
				}
				
				return new GroupedComputation.GroupedComputationResult(
						new UnionGrouping.UnionGroupingResult(innerGroupingResult), 
						concatenatedComputationResult);
			}
		}.compose(input);
	}
	
	/**
	 * Grouping by a subset with an AllFilter yields a single group covering everything, so the
	 * computation runs ungrouped. The reconstruct step wraps whatever result it receives as that
	 * single group, rebuilding the group from the same filter.
	 */
	protected TransformedComputation eliminateGroupingOnSubsetAll(final TransformedComputation input) {
		Computation original = input.computation;
		
		if (!original.isGrouped()) {
			return input;
		}
		
		GroupedComputation grouped = original.asGrouped();
		
		if (!(grouped.grouping instanceof SubsetGrouping)) {
			return input;
		}
		
		final SubsetGrouping subset = (SubsetGrouping) grouped.grouping;
		
		if (!(subset.filter instanceof AllFilter)) {
			return input;
		}
		
		return new TransformedComputation(grouped.computation) {
			public ComputationResult reconstruct(ComputationResult result) {
				return new GroupedComputation.GroupedComputationResult(new SubsetGrouping.SubsetGroupingResult(subset.filter), ImmutableList.of(result));
			}
		}.compose(input);
	}
	
	/**
	 * Applies the subclass transform to each child of a multi computation independently. It keeps
	 * one child wrapper per position, so reconstruction maps result i through the wrapper built
	 * for child i.
	 */
	protected TransformedComputation transformWithinMultiComputation(final TransformedComputation input) {
		Computation original = input.computation;
		
		if (!original.isMulti()) {
			return input;
		}
		
		List<Computation> originalComputations = original.asMulti().computations;
		final List<TransformedComputation> deflatteners = new ArrayList<>();
		final MultiComputation flattenedComputations = new MultiComputation();
		
		boolean changed = false;
		for (Computation computation: originalComputations) {
			final TransformedComputation identity = TransformedComputation.identity(computation);
			// Children left unchanged still get their identity wrapper appended, keeping positions
			// aligned between children, results and reconstructors.
			final TransformedComputation flattened = transform(identity);
			
			if (flattened != identity) {
				changed = true;
			}
			
			flattenedComputations.computations.add(flattened.computation);
			deflatteners.add(flattened);
		}
		
		if (!changed) {
			return input;
		}
		
		return new TransformedComputation(flattenedComputations) {
			public ComputationResult reconstruct(ComputationResult result) {
				if (!result.isAvailable()) {
					return result;
				}
				
				MultiComputation.MultiComputationResult castedResult = result.asMulti();
				
				List<ComputationResult> newResults = new ArrayList<>();
				for (int i = 0 ; i < deflatteners.size() ; i++) {
					newResults.add(deflatteners.get(i).reconstruct(castedResult.get(i)));
				}
				
				return new MultiComputation.MultiComputationResult(newResults);
			}
		}.compose(input);
	}
	
	/**
	 * Removes repeated computations from a multi computation, using the computations' equals and
	 * hashCode through a HashMap. The first occurrence keeps its position and later copies point
	 * to it. Example: [A, B, A] becomes [A, B] with A→0 and B→1, and results [r0, r1] are expanded
	 * back to [r0, r1, r0].
	 */
	protected TransformedComputation tryDedupeMultiComputation(final TransformedComputation input) {
		Computation computation = input.computation;
		if (!computation.isMulti()) {
			return input;
		}
		
		final MultiComputation dedupedMC = new MultiComputation();
		List<Computation> toCompute = computation.asMulti().computations;
		int newIndex = 0;
		
		Map<Computation, Integer> computationIndexes = new HashMap<>(toCompute.size());
		
		for (Computation current : toCompute) {
			if (!computationIndexes.containsKey(current)) {
				computationIndexes.put(current, newIndex++);
				dedupedMC.computations.add(current);
			}
		}
		
		// Every computation was distinct, so the input is returned unchanged.
		if (computationIndexes.size() == toCompute.size()) {
			return input;
		}

		logger.debugV("Computation to perform list deduplicated from %d to %d unique computations", toCompute.size(), dedupedMC.computations.size());
		return new TransformedComputation(dedupedMC) {
			@Override
			public ComputationResult reconstruct(ComputationResult result) {
				if (!result.isAvailable()) {
					return result;
				}
				final MultiComputationResult mcr = result.asMulti();
				List<ComputationResult> results = new ArrayList<>(mcr.size());
				// Walks the original list, so each duplicate receives the same result object as
				// its first occurrence.
				for (Computation c : toCompute) {
					results.add(mcr.get(computationIndexes.get(c)));
				}
				return new MultiComputationResult(results);
			}
		}.compose(input);
	}
	
	/**
	 * Inlines one level of nested multi computations into their parent. Example: [X, Multi[Y, Z],
	 * W] becomes [X, Y, Z, W], and results r0..r3 are regrouped as [r0, r1..r2 as one sub-list,
	 * r3]. Multi computations nested deeper stay as they are.
	 */
	protected TransformedComputation flattenMultiComputation(final TransformedComputation input) {
		Computation original = input.computation;
		
		if (!original.isMulti()) {
			return input;
		}
		
		List<Computation> originalComputations = original.asMulti().computations;
		List<Computation> flattenedComputations = new ArrayList<>();
		
		boolean hasFlattened = false;
		for (Computation computation: originalComputations) {
			if (computation.isMulti()) {
				flattenedComputations.addAll(computation.asMulti().computations);
				hasFlattened = true;
			} else {
				flattenedComputations.add(computation);
			}
		}
		
		if (!hasFlattened) {
			return input;
		}
		
		return new TransformedComputation(new MultiComputation(flattenedComputations)) {
			public ComputationResult reconstruct(ComputationResult result) {
				if (!result.isAvailable()) {
					return result;
				}
				
				MultiComputation.MultiComputationResult castedResult = result.asMulti();
				
				List<ComputationResult> outputResults = new ArrayList<>();
				int i = 0;
				// The original list drives the regrouping: a nested multi of count n consumes n
				// consecutive flat results.
				for (Computation computation: originalComputations) {
					if (computation.isMulti()) {
						int count = computation.asMulti().computations.size(); 
						outputResults.add(castedResult.subList(i, i + count));
						i += count;
					} else {
						outputResults.add(castedResult.get(i));
						i++;
					}
				}
				
				return new MultiComputation.MultiComputationResult(outputResults);
			}
		}.compose(input);
	}
	
	/**
	 * Splits a Quantiles with several frequencies into one Quantiles per frequency, each with the
	 * same column and confidence. A Quantiles with no frequencies becomes an empty multi
	 * computation.
	 */
	protected TransformedComputation expandQuantileComputation(final TransformedComputation input) {
		Computation original = input.computation;
		if (!(original instanceof Quantiles)) {
			return input;
		}
		
		Quantiles quantiles = original.as(Quantiles.class);
		if (quantiles.freqs.size() == 1) {
			return input;
		}
		
		List<Computation> newComputations = new ArrayList<>(); 
		for (double freq: quantiles.freqs) {
			newComputations.add(new Quantiles(quantiles.column, ImmutableList.of(freq), quantiles.confidence));
		}
		
		return new TransformedComputation(new MultiComputation(newComputations)) {
			@Override
			public ComputationResult reconstruct(ComputationResult result) {
				// A failure in any split computation wins over unavailability. Only when
				// everything is available are the single quantiles gathered back, in frequency
				// order.
				if (result.isAtLeastPartiallyFailed()) {
					return result.getFirstFailedResult();
				}
				if (!result.isFullyAvailable()) {
					return result.getFirstUnavailableResult();
				}
				
				MultiComputation.MultiComputationResult multiResult = result.asMulti();
				List<QuantileDesc> quantilesDescs = new ArrayList<>();
				for (ComputationResult computationResult: multiResult) {
					QuantilesResult quantileResult = computationResult.as(QuantilesResult.class);
					quantilesDescs.add(quantileResult.quantiles.get(0));
				}
				
				return new QuantilesResult(quantilesDescs);
			}
		}.compose(input);
	}
	
	/**
	 * Merges the Quantiles children of a multi computation that share column and confidence into
	 * one Quantiles whose frequency list is the concatenation of theirs. The merged ones come
	 * first, in first-seen key order, followed by the other children in their original order.
	 */
	protected TransformedComputation factorizeQuantileComputations(final TransformedComputation input) {
		if (!input.computation.isMulti()) {
			return input;
		}
		MultiComputation computations = input.computation.asMulti();
		
		int nbQuantileComputations = 0;
		for (Computation computation: computations) {
			if (computation instanceof Quantiles) {
				nbQuantileComputations ++;
			}
		}
		
		// With zero or one Quantiles there is nothing to merge.
		if (nbQuantileComputations <= 1) {
			return input;
		}
		
		final Map<Pair<String, Double>, Pair<Integer, ArrayList<Double>>> mapping = new LinkedHashMap<>();
		for (Computation computation: computations) {
			if (computation instanceof Quantiles) {
				Quantiles quantiles = computation.as(Quantiles.class);
				for (double freq: quantiles.freqs) {
					Pair<String, Double> key = new Pair<>(quantiles.column, quantiles.confidence);
					Pair<Integer, ArrayList<Double>> entry = mapping.get(key);
					if (entry == null) {
						// The key's index equals the number of keys seen before it, which is the
						// merged computation's position in the new list.
						entry = new Pair<>(mapping.size(), new ArrayList<Double>());
						mapping.put(key, entry);
					}
					entry.second.add(freq);
				}
			}
		}
		
		List<Computation> newComputations = new ArrayList<>();
		for (Entry<Pair<String, Double>, Pair<Integer, ArrayList<Double>>> entry: mapping.entrySet()) {
			List<Double> freqs = entry.getValue().second;
			Pair<String, Double> key = entry.getKey();
			newComputations.add(new Quantiles(key.first, freqs, key.second));
		}
		
		for (Computation computation: computations) {
			if (!(computation instanceof Quantiles)) {
				newComputations.add(computation);
			}
		}
		
		// If every Quantiles had its own key, nothing was merged and the input is kept.
		if (newComputations.size() >= computations.size()) {
			return input;
		}
		
		return new TransformedComputation(new MultiComputation(newComputations)) {
			@Override
			public ComputationResult reconstruct(ComputationResult result) {
				if (!result.isAvailable()) {
					return result;
				}
				
				MultiComputation.MultiComputationResult multiResults = result.asMulti();
				
				List<ComputationResult> reconstructedResults = new ArrayList<>();
				int currentOther = 0;
				for (Computation computation: computations) {
					if (computation instanceof Quantiles) {
						UnavailableResult unavailableResult = null;
						Quantiles quantiles = computation.as(Quantiles.class);
						List<QuantileDesc> reconstructedQuantileDescs = new ArrayList<>();
						
						// Each original frequency is looked up in the merged result with getMand.
						// Example: [Q(c, [0.25]), M, Q(c, [0.5, 0.75])] ran as [Q(c, [0.25, 0.5,
						// 0.75]), M]. The second Q takes 0.5 and 0.75 from result 0, and M comes
						// from result 0 + 1.
						for (double freq: quantiles.freqs) {
							Pair<String, Double> key = new Pair<>(quantiles.column, quantiles.confidence);
							int newComputationIndex = mapping.get(key).first;
							ComputationResult newQuantilesComputationResults = multiResults.get(newComputationIndex);
							// If the merged computation is unavailable, the whole original
							// Quantiles result becomes that unavailable result instead of a
							// partial list.
							if (!newQuantilesComputationResults.isAvailable()) {
								unavailableResult = newQuantilesComputationResults.asUnavailable();
								break;
							}
							reconstructedQuantileDescs.add(newQuantilesComputationResults.as(QuantilesResult.class).getMand(freq));
						}
						if (unavailableResult == null) {
							reconstructedResults.add(new QuantilesResult(reconstructedQuantileDescs));
						} else {
							reconstructedResults.add(unavailableResult);
						}
					} else {
						// Non-quantile results follow all merged computations, so the offset is
						// the number of keys.
						reconstructedResults.add(multiResults.get(currentOther + mapping.size()));
						currentOther ++;
					}
				}
				
				return new MultiComputation.MultiComputationResult(reconstructedResults);
			}
		}.compose(input);
	}
	
	/**
	 * Runs the only child of a one-element multi computation directly and wraps its single result
	 * back as a one-element multi result.
	 */
	protected TransformedComputation unwrapFromSingletonMultiComputation(final TransformedComputation input) {
		Computation original = input.computation;
		if (original.isMulti() && original.asMulti().size() == 1) {
			return new TransformedComputation(original.asMulti().get(0)) {
				public ComputationResult reconstruct(ComputationResult result) {
					return new MultiComputationResult(result);
				}
			}.compose(input);
		}
		return input;
	}
	
	/**
	 * Pushes a grouping inside a multi computation: Grouped(Multi[a, b], G) becomes
	 * Multi[Grouped(a, G), Grouped(b, G)]. An empty multi is left unchanged.
	 */
	protected TransformedComputation rotateGroupedComputation(final TransformedComputation input) {
		Computation original = input.computation;
		if (!original.isGrouped()) {
			return input;
		}
		GroupedComputation groupedComputation = original.asGrouped();
		
		if (!groupedComputation.computation.isMulti()) {
			return input;
		}
		
		MultiComputation multiComputation = groupedComputation.computation.asMulti();
		
		if (multiComputation.computations.isEmpty()) {
			return input;
		}
		
		final MultiComputation newComputations = new MultiComputation();
		
		for (Computation computation: multiComputation.computations) {
			newComputations.computations.add(new GroupedComputation(computation, groupedComputation.grouping));
		}
		
		return new TransformedComputation(newComputations) {
			@Override
			public ComputationResult reconstruct(ComputationResult result) {
				if (!result.isAvailable()) {
					return result;
				}
				
				MultiComputation.MultiComputationResult castedResult = result.asMulti();
				
				// The groups come from the first available sub-result. All the available
				// sub-results used the same grouping, and the check below insists their groups are
				// equal.
				GroupedComputation.GroupedComputationResult firstAvailableComputation = null;
				for (ComputationResult subResult: castedResult) {
					if (subResult.isAvailable()) {
						firstAvailableComputation = subResult.asGrouped();
						break;
					}
				}
				if (firstAvailableComputation == null) {
					return castedResult.getFirstUnavailableResult();
				}
				for (ComputationResult subResult: castedResult) {
					if (subResult.isAvailable()) {
						if (!subResult.asGrouped().groups.equals(firstAvailableComputation.groups)) {
							throw new RuntimeException("Unreachable: groups are different");
						}
					}
				}
				
				List<ComputationResult> newGroupedResults = new ArrayList<>();
				// Transposes computation-major results into group-major ones. Example: [[a0, a1],
				// [b0, b1]] becomes groups [[a0, b0], [a1, b1]]. An unavailable sub-result is
				// repeated in every group at its computation's position.
				for (int groupIdx = 0; groupIdx < firstAvailableComputation.results.size(); groupIdx++) {
					List<ComputationResult> multiComputationResult = new ArrayList<>();
					for (int compIdx = 0; compIdx < castedResult.size(); compIdx++) {
						ComputationResult g = castedResult.get(compIdx);
						if (g.isAvailable()) {
							multiComputationResult.add(g.asGrouped().results.get(groupIdx));
						} else {
							multiComputationResult.add(g);
						}
					}
					newGroupedResults.add(new MultiComputationResult(multiComputationResult));
				}
				
				return new GroupedComputationResult(
						firstAvailableComputation.groups, 
						newGroupedResults);
			}
		}.compose(input);
	}
	
	/**
	 * Pushes a resampling inside a multi computation: Resampled(Multi[a, b], S) becomes
	 * Multi[Resampled(a, S), Resampled(b, S)]. The reconstruct step unwraps each available
	 * resampled result and rewraps the list as one resampled result.
	 */
	protected TransformedComputation rotateResampledComputation(final TransformedComputation input) {
		if (!input.computation.isResampled()) {
			return input;
		}
		
		ResampledComputation resampled = input.computation.asResampled();
		if (!resampled.computation.isMulti()) {
			return input;
		}
		
		MultiComputation multiComputation = resampled.computation.asMulti();
		
		if (multiComputation.computations.isEmpty()) {
			return input;
		}
		
		final MultiComputation newMultiComputation = new MultiComputation();
		for (Computation computation: multiComputation.computations) {
			ResampledComputation newComputation = new ResampledComputation(computation, resampled.spec);
			newMultiComputation.computations.add(newComputation);
		}
		
		return new TransformedComputation(newMultiComputation) {
			public ComputationResult reconstruct(ComputationResult result) {
				if (!result.isAvailable()) {
					return result;
				}
				MultiComputationResult multiResult = result.asMulti();
				List<ComputationResult> actualResults = new ArrayList<>();
				for (ComputationResult r: multiResult) {
					// Unavailable entries are kept in place so result positions still match the
					// original multi.
					if (r.isAvailable()) {
						actualResults.add(r.asResampled().result);
					} else {
						actualResults.add(r);
					}
				}
				return new ResampledComputationResult(new MultiComputationResult(actualResults));
			}
		}.compose(input);
	}
	
	/**
	 * Merges grouped children of a multi computation that use equal groupings into one
	 * Grouped(Multi[...], G). This is the inverse shape of rotateGroupedComputation. forwardMap
	 * assigns each grouping an output index and collects its inner computations. backwardMap
	 * records, for each grouped child in order, its (output index, position in the inner multi).
	 * Ungrouped children are appended after all grouped ones.
	 */
	protected TransformedComputation factorizeIdenticalGrouping(final TransformedComputation input) {
		if (!input.computation.isMulti()) {
			return input;
		}
		
		final MultiComputation computations = input.computation.asMulti();
		Map<Grouping, Pair<Integer, List<Computation>>> forwardMap = new LinkedHashMap<>();
		final List<Pair<Integer, Integer>> backwardMap = new ArrayList<>();
		List<Computation> others = new ArrayList<>();
		
		boolean changed = false;
		for (Computation computation: computations.computations) {
			if (computation.isGrouped()) {
				GroupedComputation groupedComp = computation.asGrouped();
				Pair<Integer, List<Computation>> subComps = forwardMap.get(groupedComp.grouping);
				if (subComps == null) {
					subComps = new Pair<>(forwardMap.size(), new ArrayList<Computation>());
					forwardMap.put(groupedComp.grouping, subComps);
				}
				// The position is taken before adding, so it is the index this computation will
				// have in the inner multi.
				backwardMap.add(new Pair<>(subComps.first, subComps.second.size()));
				subComps.second.add(groupedComp.computation);
				// A change exists only if some grouping gathers two or more computations.
				// Otherwise the input is kept.
				if (subComps.second.size() > 1) {
					changed = true;
				}
			} else {
				others.add(computation);
			}
		}
		
		if (!changed) {
			return input;
		}
		
		List<Computation> newComputations = new ArrayList<>();
		for (Entry<Grouping, Pair<Integer, List<Computation>>> entry: forwardMap.entrySet()) {
			newComputations.add(new GroupedComputation(new MultiComputation(entry.getValue().second), entry.getKey()));
		}
		newComputations.addAll(others);
		
		return new TransformedComputation(new MultiComputation(newComputations)) {
			@Override
			public ComputationResult reconstruct(ComputationResult result) {
				if (!result.isAvailable()) {
					return result;
				}
				
				List<ComputationResult> reconstructedResults = new ArrayList<>();
				
				int currentGroup = 0;
				int currentOther = 0;
				// Example: [G1(a), X, G1(b), G2(c)] ran as [G1(Multi[a, b]), G2(Multi[c]), X] with
				// backwardMap [(0, 0), (0, 1), (1, 0)]. X is read at 0 + 2, the number of distinct
				// groupings.
				for (int i = 0 ; i < computations.computations.size() ; i++) {
					Computation computation = computations.computations.get(i); 
					if (computation.isGrouped()) {
						Pair<Integer, Integer> mapping = backwardMap.get(currentGroup);
						currentGroup++;
						
						ComputationResult groupResult = result.asMulti().get(mapping.first);
						if (!groupResult.isAvailable()) {
							reconstructedResults.add(groupResult);
						} else {
							GroupedComputation.GroupedComputationResult r = groupResult.asGrouped();
							List<ComputationResult> reconstructedGroupResult = new ArrayList<>();
							// Each group holds a multi result over the merged computations. Only
							// this computation's entry is kept, and unavailable group results are
							// kept as they are.
							for (ComputationResult gr: r.results) {
								if (gr.isAvailable()) {
									reconstructedGroupResult.add(gr.asMulti().get(mapping.second));
								} else {
									reconstructedGroupResult.add(gr);
								}
							}
							reconstructedResults.add(new GroupedComputationResult(r.groups, reconstructedGroupResult));
						}
					} else {
						reconstructedResults.add(result.asMulti().get(currentOther + forwardMap.size()));
						currentOther++;
					}
				}
				
				return new MultiComputationResult(reconstructedResults);
			}
		}.compose(input);
	}
	
	/**
	 * Merges resampled children of a multi computation whose ResamplerSpec values are equal into
	 * one Resampled(Multi[...], spec). It follows the same index scheme as
	 * factorizeIdenticalGrouping: merged computations first in first-seen order, then the
	 * non-resampled children in order.
	 */
	protected TransformedComputation factorizeIdenticalResampling(final TransformedComputation input) {
		if (!input.computation.isMulti()) {
			return input;
		}
		final List<Computation> originals = input.computation.asMulti().computations;
		
		List<Computation> otherComputations = new ArrayList<>();
		Map<ResamplerSpec, Pair<Integer, List<Computation>>> factorizedMapping = new LinkedHashMap<>();
		final List<Pair<Integer, Integer>> reconstructionIndexes = new ArrayList<>();
		
		for (Computation c: originals) {
			if (!c.isResampled()) {
				otherComputations.add(c);
				continue;
			}
			ResampledComputation resampled = c.asResampled();
			Pair<Integer, List<Computation>> mapping = factorizedMapping.get(resampled.spec);
			if (mapping == null) {
				mapping = new Pair<Integer, List<Computation>>(factorizedMapping.size(), new ArrayList<Computation>());
				factorizedMapping.put(resampled.spec, mapping);
			}
			reconstructionIndexes.add(new Pair<Integer, Integer>(mapping.first, mapping.second.size()));
			mapping.second.add(resampled.computation);
		}
		
		// Only worth rewriting if at least one spec is shared by two or more computations.
		boolean hasFactoredAtLeastOnce = factorizedMapping.values().stream().anyMatch(it -> {
			return it.second.size() > 1;
		});
		if (!hasFactoredAtLeastOnce) {
			return input;
		}
		
		final MultiComputation newMultiComputation = new MultiComputation();
		for (Entry<ResamplerSpec, Pair<Integer, List<Computation>>> entry : factorizedMapping.entrySet()) {
			ResampledComputation newComputation = new ResampledComputation(new MultiComputation(entry.getValue().second), entry.getKey()); 
			newMultiComputation.computations.add(newComputation);
		}
		newMultiComputation.computations.addAll(otherComputations);
		
		return new TransformedComputation(newMultiComputation) {
			public ComputationResult reconstruct(ComputationResult result) {
				if (!result.isAvailable()) {
					return result;
				}
				
				MultiComputationResult topLevelMultiResult = result.asMulti();
				
				int currentResampling = 0;
				int currentOther = 0;
				List<ComputationResult> reconstructedResults = new ArrayList<>();
				
				for (Computation c: originals) {
					if (!c.isResampled()) {
						ComputationResult otherResult = topLevelMultiResult.get(currentOther + factorizedMapping.size());
						currentOther ++;
						reconstructedResults.add(otherResult);
						continue;
					}
					
					Pair<Integer, Integer> indexes = reconstructionIndexes.get(currentResampling);
					currentResampling ++;
					
					// Availability is checked at two levels: the merged resampled computation
					// itself, then the multi result inside it.
					ComputationResult innerResult = topLevelMultiResult.get(indexes.first);
					if (!innerResult.isAvailable()) {
						reconstructedResults.add(innerResult);
						continue;
					}
					ResampledComputationResult innerResampledResult = innerResult.asResampled();
					if (!innerResampledResult.result.isAvailable()) {
						reconstructedResults.add(innerResampledResult.result);
						continue;
					}
					
					MultiComputationResult innerMultiResult = innerResampledResult.result.asMulti();
					ComputationResult targetResult = innerMultiResult.get(indexes.second);
					// The chosen inner result is rewrapped so this position again holds a
					// resampled result, as the original computation did.
					reconstructedResults.add(new ResampledComputationResult(targetResult));
				}
				return new MultiComputationResult(reconstructedResults);
			}
		}.compose(input);
	}
	
	/**
	 * One logger shared by every transformer. The simple class name added to each message tells
	 * the transformers apart.
	 */
	private final static DKULogger logger = DKULogger.getLogger("dku.eda.compute.transformers");
}
