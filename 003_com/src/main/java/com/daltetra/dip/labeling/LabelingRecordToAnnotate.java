/*
 * Wraps a record that may be absent; hasRecord is fixed at construction from the null test, so
 * both final fields always agree.
 */
package com.daltetra.dip.labeling;

import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class LabelingRecordToAnnotate {
    final @Nullable LabelingRecord record;
    final boolean hasRecord;

    LabelingRecordToAnnotate(@Nullable LabelingRecord record) {
        this.record = record;
        this.hasRecord = record != null;
    }
}
