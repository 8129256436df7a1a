/*
 * Marker type for split executors, combining initialization with abortable recipe running.
 */
package com.daltetra.dip.dataflow.exec.split;

import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.Initializable;

public interface SplitRecipeExecutor extends Initializable, AbortableRecipeRunner { }
