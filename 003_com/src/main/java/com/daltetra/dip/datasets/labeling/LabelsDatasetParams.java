/*
 * Parameters of a dataset read from a labeling task, naming the task, its type and which labels
 * are shown; it reports no connection.
 */
package com.daltetra.dip.datasets.labeling;

import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.labeling.LabelingTask;

public class LabelsDatasetParams implements DatasetHandler.DatasetParams {
    private static final long serialVersionUID = 1L;
    public String labelingTaskId;
    public LabelingTask.LabelingTaskType labelingTaskType;

    public static enum View {
        VERIFIED_ONLY, ALL
    }
    /**
     * New parameters show only verified labels unless the view is set to ALL.
     */
    public View view = View.VERIFIED_ONLY;

    @Override
    public String getConnection() {
        return null;
    }

    @Override
    public boolean isNotReadyIfEmpty() {
        return false;
    }
}
