/*
 * Decides whether annotators' comments on a record agree well enough to auto-validate under the
 * configured strategy. It returns the merged comment with a conflict flag. The merge itself is
 * done by LabelingCommentMerger, and Result carries either outcome.
 */
package com.daltetra.dip.labeling.consensus;

import com.daltetra.dip.labeling.LabelingTask;

import java.util.Map;

public class ConsensualCommentComputer {

    public static class Result {

        public final boolean conflict;
        public final String comment;

        private Result(boolean conflict, String comment) {
            this.conflict = conflict;
            this.comment = comment;
        }

        public static Result conflict(String suggestedComment) {
            return new Result(true, suggestedComment);
        }

        public static Result success(String resolvedComment) {
            return new Result(false, resolvedComment);
        }
    }



    private final LabelingTask.AutoValidateCommentStrategy strategy;

    public ConsensualCommentComputer(LabelingTask.AutoValidateCommentStrategy strategy) {
        this.strategy = strategy;
    }

    public Result compute(Map<String, String> commentsByAnnotators) {
        LabelingCommentMerger.MergeResult mergeResult = LabelingCommentMerger.merge(commentsByAnnotators);
        // Under BLOCK_IF_ANY, a single non-blank comment is enough to raise a conflict, even if
        // every annotator wrote the same text.
        if (strategy == LabelingTask.AutoValidateCommentStrategy.BLOCK_IF_ANY && mergeResult.nbDistinctComments > 0) {
            return Result.conflict(mergeResult.mergedComment);
        }
        // With no comment, or one text shared by all, the result is success with that text, or ""
        // when there is none.
        if (mergeResult.nbDistinctComments <= 1) {
            return Result.success(mergeResult.mergedComment);
        }
        // With two or more distinct texts, only CONCATENATE_IF_DIFFERENT accepts the joined
        // "annotator: comment" lines. Any other strategy reports a conflict and offers those lines
        // as the suggestion.
        if (strategy == LabelingTask.AutoValidateCommentStrategy.CONCATENATE_IF_DIFFERENT) {
            return Result.success(mergeResult.mergedComment);
        } else {
            return Result.conflict(mergeResult.mergedComment);
        }
    }

}
