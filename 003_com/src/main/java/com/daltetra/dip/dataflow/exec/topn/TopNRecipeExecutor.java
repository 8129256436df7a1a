/*
 * Combines the Initializable and AbortableRecipeRunner contracts into one type for top-N recipe
 * executors.
 */
package com.daltetra.dip.dataflow.exec.topn;

import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.Initializable;

public interface TopNRecipeExecutor extends Initializable, AbortableRecipeRunner {
}
