package com.daltetra.dip.labeling;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Tasks stats: summary on records, summary on labels and per annotator stats.
 */
@UIModel
public class LabelingTaskStats {

    public enum RecordStatus {

        // Overall Status
        /**
         * Invalid pre-label value: pre-label column contains a value which is not in class list
         */
        INVALID,
        /**
         * There are no annotation
         */
        TO_LABEL,
        /**
         * One or more annotations, but not enough to make a round
         */
        PARTIALLY_LABELED,
        /**
         * All annotations have been made (by the minimum number of annotators)
         */
        READY_FOR_REVIEW,
        /**
         * All annotations have been reviewed
         */
        REVIEWED,

    }

    public static class RecordsStat {
        Map<RecordStatus, Long> perRecordStatusCount = new HashMap<>();

        /**
         * Seeds every status with 0, so each status is present even when no record has it, and
         * counts can be incremented without null checks.
         */
        public RecordsStat() {
            for (RecordStatus status : RecordStatus.values()) {
                perRecordStatusCount.put(status, 0L);
            }
        }
    }

    public Map<String, Long> perClassCount = new HashMap<>();

    /**
     * May be null; check before reading per-annotator stats.
     */
    @Nullable
    public Map<String, LabelerStats> perAnnotatorRecordsStats;
    public RecordsStat globalRecordsStat = new RecordsStat();

    public static class LabelerStats {

        /**
         * No initializer, so this is null until assigned.
         */
        public Map<LabelingAnswer.AnswerStatus, Long> perAnswerStatusCount;

        /**
         *  Metrics here are based on all the records labeled by labeler
         */
        public LabelingMetrics metrics;
    }
}
