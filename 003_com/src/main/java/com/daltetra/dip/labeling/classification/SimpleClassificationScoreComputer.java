/*
 * Scores classification answers against a verified label. computeVerifiedLabel turns the verified
 * answer's annotations into a list of categories. score compares an answer's first category with
 * the first verified one and counts a single hit or miss. initScore starts a total, incrementScore
 * folds each answer's score into it, and getMetrics turns the total into accuracy. An answer's
 * verifiedLabel must be set before score, or it counts nothing.
 */
package com.daltetra.dip.labeling.classification;

import com.daltetra.dip.labeling.LabelingAnswer;
import com.daltetra.dip.labeling.SimpleClassificationLabelingMetrics;
import com.daltetra.dip.labeling.VerifiedLabel;
import com.daltetra.dip.labeling.VerifiedLabelingAnswer;
import com.daltetra.dip.labeling.score.LabelingScoreComputer;

import java.util.List;
import java.util.stream.Collectors;

public class SimpleClassificationScoreComputer extends LabelingScoreComputer<SimpleClassificationScore, SimpleClassificationLabelingMetrics> {
    @Override
    public VerifiedLabel.ClassificationVerifiedLabel computeVerifiedLabel(LabelingAnswer answer, VerifiedLabelingAnswer verifiedAnswer) {
        // Every annotation is cast to ClassificationAnnotation; any other annotation type makes
        // the stream throw ClassCastException.
        List<String> verifiedCategories = verifiedAnswer.label.annotations.stream().map(a -> ((ClassificationAnnotation)a).category).collect(Collectors.toList());
        return new VerifiedLabel.ClassificationVerifiedLabel(verifiedCategories);
    }

    @Override
    public SimpleClassificationScore score(LabelingAnswer answer) {
        SimpleClassificationScore ret = new SimpleClassificationScore();
        // Unverified answers return zero counts, so they leave the accuracy unchanged.
        if (answer.verifiedLabel == null) return ret;
        VerifiedLabel.ClassificationVerifiedLabel verifiedLabel = (VerifiedLabel.ClassificationVerifiedLabel)answer.verifiedLabel;
        // Only the first annotation and the first verified category are compared. An empty list
        // throws IndexOutOfBoundsException and a null answer category throws NullPointerException.
        if (((ClassificationAnnotation)answer.label.annotations.get(0)).category.equals(verifiedLabel.verifiedCategories.get(0))) {
            ret.numCorrectAnnotations++;
        } else {
            ret.numIncorrectAnnotations++;
        }
        return ret;
    }

    @Override
    public SimpleClassificationLabelingMetrics getMetrics(SimpleClassificationScore score) {
        SimpleClassificationLabelingMetrics metrics = new SimpleClassificationLabelingMetrics();
        // With no scored answers the accuracy stays null rather than dividing by zero.
        if (score.numCorrectAnnotations + score.numIncorrectAnnotations > 0) {
            // The 1.0 factor forces floating-point division: 3 correct and 1 incorrect gives 3.0 /
            // 4 = 0.75.
            metrics.accuracy = score.numCorrectAnnotations*1.0 / (score.numCorrectAnnotations + score.numIncorrectAnnotations);
        }
        return metrics;
    }

    @Override
    public void incrementScore(SimpleClassificationScore originalScore, SimpleClassificationScore newScore) {
        // Adds into originalScore in place; newScore is left unchanged.
        originalScore.numCorrectAnnotations += newScore.numCorrectAnnotations;
        originalScore.numIncorrectAnnotations += newScore.numIncorrectAnnotations;
    }

    @Override
    public SimpleClassificationScore initScore() {
        return new SimpleClassificationScore();
    }
}
