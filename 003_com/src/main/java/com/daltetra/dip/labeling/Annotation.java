package com.daltetra.dip.labeling;

/**
 * An Annotation is a detail of the Label. A labeling task consists of one
 * or many Annotation.
 *
 * E.g. if a labeling task consists of doing object detection on images
 * of tigers, the Annotation might be a boundingbox with category Tiger
 * E.g. if a labeling task consists of doing entity extraction on a record,
 * the Annotation might be a named entity.
 */
public interface Annotation {

    /**
     * Check if this annotation is valid within the context of a given labeling task
     * @param task
     */
    void validate(LabelingTask task);
}
