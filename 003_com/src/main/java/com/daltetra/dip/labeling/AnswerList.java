/*
 * Wraps lists of labeling answers and of verified labeling answers in holder objects with a single
 * public list field each; the constructors store the given list reference as is.
 */
package com.daltetra.dip.labeling;

import java.util.List;

public class AnswerList {
    public static class LabelingAnswerList {
        public List<LabelingAnswer> labelingAnswers;

        public LabelingAnswerList(List<LabelingAnswer> labelingAnswers) {
            this.labelingAnswers = labelingAnswers;
        }
    }

    public static class VerifiedLabelingAnswerList {
        public List<VerifiedLabelingAnswer> verifiedLabelingAnswers;

        public VerifiedLabelingAnswerList(List<VerifiedLabelingAnswer> verifiedLabelingAnswers) {
            this.verifiedLabelingAnswers = verifiedLabelingAnswers;
        }
    }
}
