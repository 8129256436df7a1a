/*
 * Extends the shared answer fields with the annotator, a review status and review time, and an
 * optional verified label.
 */
package com.daltetra.dip.labeling;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

@UIModel
public class LabelingAnswer extends BaseLabelingAnswer {
    public static final String TYPE = "UNVERIFIED";

    public AnswerStatus status;
    public String annotatorId;
    public @Nullable VerifiedLabel verifiedLabel;
    public Long reviewTime;

    public enum AnswerStatus {
        PENDING_REVIEW,
        REVIEWED
    }

    /**
     * Maps annotator id to label comment and drops answers without a comment; two commented
     * answers from the same annotator make Collectors.toMap throw IllegalStateException.
     */
    public static Map<String, String> extractComments(List<LabelingAnswer> answers) {
        return answers.stream()
                .filter(a -> Objects.nonNull(a.label.comment))
                .collect(Collectors.toMap(a -> a.annotatorId, a -> a.label.comment));
    }
}
