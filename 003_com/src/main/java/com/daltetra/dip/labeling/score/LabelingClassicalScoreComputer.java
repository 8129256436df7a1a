/*
 * Scores one answer against its verified label by counting true positives, false positives and
 * false negatives. It then turns the counts into precision, recall and F1. Subclasses supply the
 * annotation pairs through getPairsFromVerifiedLabel. Per-answer scores are summed with
 * incrementScore, starting from initScore.
 */
package com.daltetra.dip.labeling.score;

import com.daltetra.dip.labeling.Annotation;
import com.daltetra.dip.labeling.LabelingAnswer;
import com.daltetra.dip.labeling.LabelingClassicalMetrics;
import com.daltetra.dip.labeling.VerifiedLabel;
import com.daltetra.dip.labeling.classification.ClassificationAnnotation;

import java.util.List;

public abstract class LabelingClassicalScoreComputer<P extends VerifiedLabel.AnnotationPair> extends LabelingScoreComputer<LabelingClassicalScore, LabelingClassicalMetrics> {
    /**
     * A pair with no verified category means the annotation had no counterpart in the verified
     * label.
     */
    public boolean isFalsePositive(P annotationPair) {
        return annotationPair.verifiedCategory == null;
    }

    public abstract List<P> getPairsFromVerifiedLabel(VerifiedLabel label);

    @Override
    public LabelingClassicalScore score(LabelingAnswer answer) {
        VerifiedLabel verifiedLabel = answer.verifiedLabel;
        LabelingClassicalScore score = new LabelingClassicalScore();
        // An answer with no verified label contributes zero to every count.
        if (verifiedLabel == null) {
            return score;
        }

        for (P pair : getPairsFromVerifiedLabel(verifiedLabel)) {
            // This is checked before the false-positive test, so a pair with no annotation index
            // counts as a false negative even if its verified category is also null.
            if (pair.annotationIdx == null) {
                score.fn ++;
                continue;
            }

            if (isFalsePositive(pair)) {
                score.fp++;
                continue;
            }

            // Indexes into the answer's own annotations and assumes the annotation there is a
            // ClassificationAnnotation.
            Annotation annotation = answer.label.annotations.get(pair.annotationIdx);
            if (!pair.verifiedCategory.equals(((ClassificationAnnotation)annotation).category)) {
                score.fp ++;
            } else {
                score.tp ++;
            }
        }
        return score;
    }

    @Override
    public LabelingClassicalMetrics getMetrics(LabelingClassicalScore score) {
        LabelingClassicalMetrics metrics = new LabelingClassicalMetrics();
        // Precision and recall stay null when their denominators are zero. Example: tp 3, fp 1, fn
        // 2 gives precision 0.75 and recall 0.6.
        if (score.tp + score.fp > 0) {
            metrics.precision = score.tp * 1.0 / (score.tp + score.fp);
        }
        if (score.tp + score.fn > 0) {
            metrics.recall = score.tp * 1.0 / (score.tp + score.fn);
        }
        // F1 is computed only when both are defined and not both zero, to avoid 0/0. Continuing
        // the example, 2*0.75*0.6/1.35 is about 0.667.
        if (metrics.precision != null && metrics.recall != null && (metrics.precision != 0.0 || metrics.recall != 0.0)) {
            metrics.f1Score = 2.0 * metrics.precision * metrics.recall / (metrics.precision + metrics.recall);
        }
        return metrics;
    }

    @Override
    public void incrementScore(LabelingClassicalScore originalScore, LabelingClassicalScore newScore) {
        originalScore.fn += newScore.fn;
        originalScore.fp += newScore.fp;
        originalScore.tp += newScore.tp;
    }

    @Override
    public LabelingClassicalScore initScore() {
        return new LabelingClassicalScore();
    }
}
