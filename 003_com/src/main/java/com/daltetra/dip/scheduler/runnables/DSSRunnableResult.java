/*
 * Mutable holder for a runnable's outcome, with serialized error and failure kept apart, and a log
 * tail.
 */
package com.daltetra.dip.scheduler.runnables;

import com.daltetra.dip.scheduler.reports.ReportTargetItem;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.warnings.WarningsContext;

public class DSSRunnableResult {

    public static enum ResultType {
        NONE, RESULT_TABLE, FILE, FOLDER_FILE, HTML, JSON_OBJECT, URL
    }

    /**
     * Tells which of the listed output kinds the data field represents.
     */
    public ResultType type;
    public ReportTargetItem data;
    public String label;
    public WarningsContext.SerializedThrowable error;
    public WarningsContext.SerializedThrowable failure;
    public SmartLogTail logTail;
}
