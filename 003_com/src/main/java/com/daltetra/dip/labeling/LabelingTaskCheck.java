/*
 * Holds a count of invalid pre-labels and a related error message.
 */
package com.daltetra.dip.labeling;

public class LabelingTaskCheck {
    public long invalidPrelabelsCount;
    public String invalidPrelabelError;
}
