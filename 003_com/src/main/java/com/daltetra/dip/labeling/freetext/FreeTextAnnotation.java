/*
 * A free-text label holding a single string, validated against the task's allowEmptyLabels
 * setting.
 */
package com.daltetra.dip.labeling.freetext;

import com.daltetra.dip.labeling.Annotation;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class FreeTextAnnotation implements Annotation {
    public String text;

    public FreeTextAnnotation(String text) {
        this.text = text;
    }

    @Override
    public void validate(LabelingTask task) {
        // Null and empty text are both rejected, but only when the task disallows empty labels.
        if (!task.allowEmptyLabels && Strings.isNullOrEmpty(text))
            throw ErrorContext.iae("Empty labels are not allowed according to task settings");
    }
}
