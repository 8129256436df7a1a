/*
 * The type for list access recipe runners that can be aborted.
 */
package com.daltetra.dip.dataflow.exec.listaccess;

import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;

public interface ListAccessRecipeExecutor extends AbortableRecipeRunner {
}
