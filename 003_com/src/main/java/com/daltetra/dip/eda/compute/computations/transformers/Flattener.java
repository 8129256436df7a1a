/*
 * Rewrites a computation tree until no rewrite applies, using a longer chain of Transformer steps
 * than Factorizer: rotations, flattening, deduplication, pruning inside cross groupings, quantile
 * expansion and recursion into wrapped computations. A step reports "no change" by returning the
 * same object it received, and any change restarts the chain from rotateGroupedComputation.
 */
package com.daltetra.dip.eda.compute.computations.transformers;

// Performs optimizations on the computation tree (e.g. sharing work across computation),
// not necessarily factorizations
public class Flattener extends Transformer {

    @Override
    protected TransformedComputation transform(final TransformedComputation cur) {
        TransformedComputation ret = cur;
        while (true) {
            // Steps are tried in priority order, and the first one that returns a different object
            // ends the pass. The rotations therefore always get the first chance on each new tree.
            TransformedComputation tmp = rotateGroupedComputation(ret);

            if (tmp == ret) {
                tmp = rotateResampledComputation(ret);
            }

            if (tmp == ret) {
                tmp = flattenMultiComputation(ret);
            }

            if (tmp == ret) {
                tmp = flattenUnionGrouping(ret);
            }

            if (tmp == ret) {
                tmp = eliminateGroupingOnSubsetAll(ret);
            }

            if (tmp == ret) {
                tmp = unwrapFromSingletonMultiComputation(ret);
            }

            if (tmp == ret) {
                tmp = tryDedupeMultiComputation(ret);
            }

            if (tmp == ret) {
                tmp = distributeUnionGroupingWithinCrossGrouping(ret);
            }

            if (tmp == ret) {
                tmp = pruneSubsetAllWithinCrossGrouping(ret);
            }
            if (tmp == ret) {
                tmp = pruneCrossGroupingWithOneElement(ret);
            }

            if (tmp == ret) {
                tmp = expandQuantileComputation(ret);
            }

            if (tmp == ret) {
               tmp = transformWithinMultiComputation(ret);
            }

            if (tmp == ret) {
               tmp = transformWithinGroupedComputation(ret);
            }

            if (tmp == ret) {
                tmp = transformWithinResampledComputation(ret);
            }

            // The tree is returned only after a pass in which every step returned its input
            // unchanged. A step that keeps building new but equivalent objects would stop this
            // loop from ending.
            if (tmp == ret) {
                return ret;
            }
            ret = tmp;
        }
    }

}
