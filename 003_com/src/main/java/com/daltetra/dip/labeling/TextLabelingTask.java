package com.daltetra.dip.labeling;

import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

/**
 * A {@link LabelingTask} implementation applied to textual labeling.
 */
@UIModel
public class TextLabelingTask extends LabelingTask {
    /**
     * The column holding the text, returned by dataColumn().
     */
    public String dataColumn;

    @Override
    public @Nullable String dataColumn() {
        return dataColumn;
    }
}
