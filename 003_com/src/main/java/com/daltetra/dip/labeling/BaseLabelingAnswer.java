/*
 * Holds the fields shared by labeling answers and checks that an answer fits a labeling task.
 * Validation stops at the first failure and throws the error built by ErrorContext.iae. It rejects
 * a blank record id, task id and project key in that order, then requires the label's concrete
 * type to match the task type, and finally has the label validate its own annotations against the
 * task.
 */
package com.daltetra.dip.labeling;

import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.j2ts.annotations.UIModel;

import org.apache.commons.lang.StringUtils;

@UIModel
public abstract class BaseLabelingAnswer {
    public String projectKey;
    public String labelingTaskId;
    public String recordId;
    public Label<?> label;
    public String reviewer;
    public long creationTime;
    public long lastUpdateTime;

    public void validate(LabelingTask task) {
        LabelingTask.LabelingTaskType taskType = task.type;
        if (StringUtils.isBlank(recordId)) {
            throw ErrorContext.iae("Answer must be associated to a record, recordId cannot be blank");
        }
        if (StringUtils.isBlank(labelingTaskId)) {
            throw ErrorContext.iae("Answer labeling task id cannot be blank");
        }
        if (StringUtils.isBlank(projectKey)) {
            throw ErrorContext.iae("Answer project key cannot be blank");
        }
        // Each label subclass maps to its allowed task types, and a classification label fits any
        // of the image, record or text classification tasks. A label of a type not checked here
        // passes these checks.
        if (label instanceof Label.ObjectDetectionLabel && taskType != LabelingTask.LabelingTaskType.OBJECT_DETECTION) {
            throw ErrorContext.iae("Label is of type object detection but labeling task is of type:" + taskType.toString());
        }
        if (label instanceof Label.ClassificationLabel && taskType != LabelingTask.LabelingTaskType.IMAGE_CLASSIFICATION
                && taskType != LabelingTask.LabelingTaskType.RECORD_CLASSIFICATION
                && taskType != LabelingTask.LabelingTaskType.TEXT_CLASSIFICATION) {
            throw ErrorContext.iae("Label is of type classification but labeling task is of type:" + taskType.toString());
        }
        if (label instanceof Label.NamedEntityExtractionLabel
                && taskType != LabelingTask.LabelingTaskType.NAMED_ENTITY_EXTRACTION) {
            throw ErrorContext.iae("Label is of type entity extraction but labeling task is of type:" + taskType.toString());
        }
        if (label instanceof Label.FreeTextLabel && taskType != LabelingTask.LabelingTaskType.RECORD_FREETEXT) {
            throw ErrorContext.iae("Label is of type free-text but labeling task is of type:" + taskType.toString());
        }
        // Delegates to Label.validate, which enforces non-empty annotations where the task type
        // requires them and then validates each annotation.
        label.validate(task);
    }
}
