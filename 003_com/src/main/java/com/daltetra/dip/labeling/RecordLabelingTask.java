/*
 * A labeling task over whole records, so it reports no data column.
 */
package com.daltetra.dip.labeling;

import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class RecordLabelingTask extends LabelingTask {
    @Override
    public @Nullable String dataColumn() {
        return null;
    }
}
