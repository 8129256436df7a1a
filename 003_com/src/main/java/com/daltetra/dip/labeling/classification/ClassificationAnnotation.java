/*
 * A classification annotation that holds a single category, checked by validate.
 */
package com.daltetra.dip.labeling.classification;

import com.daltetra.dip.labeling.Annotation;
import com.daltetra.dip.labeling.LabelingTask;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.j2ts.annotations.UIModel;

import org.apache.commons.lang.StringUtils;

@UIModel
public class ClassificationAnnotation implements Annotation {
    public String category;

    public ClassificationAnnotation(String category) {
        this.category = category;
    }

    @Override
    public void validate(LabelingTask task) {
        // StringUtils.isBlank rejects null, empty and whitespace-only values such as "  ". It does
        // this by throwing what ErrorContext.iae builds. The task argument is not used.
        if (StringUtils.isBlank(category)) {
            throw ErrorContext.iae("Category can't be empty");
        }
    }

    /**
     * @return the annotation category
     */
    public String getCategory() {
        return category;
    }
}
