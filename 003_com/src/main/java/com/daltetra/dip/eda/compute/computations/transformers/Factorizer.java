/*
 * Rewrites a computation tree until no rewrite applies, trying eight steps inherited from
 * Transformer in a fixed order and starting over from the first step after any change. Each step
 * signals "no change" by returning the very object it was given, so progress is detected by
 * reference identity, not by equality.
 */
package com.daltetra.dip.eda.compute.computations.transformers;

// Applies all factorizations
public class Factorizer extends Transformer {

    @Override
    protected TransformedComputation transform(final TransformedComputation cur) {
        TransformedComputation ret = cur;
        while (true) {

            TransformedComputation tmp = factorizeIdenticalGrouping(ret);
            // Each later step runs only when every earlier step left the tree untouched, so
            // earlier steps win whenever several could apply.
            if (tmp == ret) {
                tmp = factorizeIdenticalResampling(ret);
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

           if (tmp == ret) {
                tmp = flattenMultiComputation(ret);
            }

            if (tmp == ret) {
                tmp = factorizeQuantileComputations(ret);
            }

            if (tmp == ret) {
                tmp = unwrapFromSingletonMultiComputation(ret);
            }

            // The loop ends only after a full pass in which no step produced a new object.
            if (tmp == ret) {
                return ret;
            }
            ret = tmp;
        }
    }


}
