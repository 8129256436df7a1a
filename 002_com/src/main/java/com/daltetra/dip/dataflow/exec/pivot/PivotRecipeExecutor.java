package com.daltetra.dip.dataflow.exec.pivot;

import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;

/**
 * An engine-specific pivot executor, chosen and driven by PivotRecipeRunner: init(), run(), and
 * notifyBeforeAborting() on abort.
 */
public interface PivotRecipeExecutor extends InitializableAbortableRecipeRunner {
}
