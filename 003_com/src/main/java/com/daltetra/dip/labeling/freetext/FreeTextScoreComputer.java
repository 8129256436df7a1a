/*
 * Scores free-text answers against verified labels and turns the summed counts into accuracy.
 * score checks one answer, incrementScore adds that result into a running total started by
 * initScore, and getMetrics derives accuracy from the total.
 */
package com.daltetra.dip.labeling.freetext;

import com.daltetra.dip.labeling.FreeTextLabelingMetrics;
import com.daltetra.dip.labeling.LabelingAnswer;
import com.daltetra.dip.labeling.VerifiedLabel;
import com.daltetra.dip.labeling.VerifiedLabelingAnswer;
import com.daltetra.dip.labeling.score.LabelingScoreComputer;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class FreeTextScoreComputer extends LabelingScoreComputer<FreeTextScore, FreeTextLabelingMetrics> {

    @Override
    public VerifiedLabel.FreeTextVerifiedLabel computeVerifiedLabel(LabelingAnswer answer, VerifiedLabelingAnswer verifiedAnswer) {
        // Each verified annotation is cast to FreeTextAnnotation, and the texts keep their order.
        List<String> verifiedTexts = verifiedAnswer.label.annotations.stream().map(a -> ((FreeTextAnnotation) a).text).collect(Collectors.toList());

        return new VerifiedLabel.FreeTextVerifiedLabel(verifiedTexts);
    }

    @Override
    public FreeTextScore score(LabelingAnswer answer) {
        FreeTextScore ret = new FreeTextScore();

        // Unverified answers return zero counts, so they do not move accuracy.
        if(answer.verifiedLabel == null) {
            return ret;
        }

        VerifiedLabel.FreeTextVerifiedLabel verifiedLabel = (VerifiedLabel.FreeTextVerifiedLabel) answer.verifiedLabel;

        // Only the answer's first annotation is compared, and only with the first verified text;
        // Objects.equals treats two nulls as a match.
        if(Objects.equals(((FreeTextAnnotation) answer.label.annotations.get(0)).text, verifiedLabel.verifiedTexts.get(0))) {
            ret.numCorrectAnnotations++;
        } else {
            ret.numIncorrectAnnotations++;
        }

        return ret;
    }

    @Override
    public FreeTextLabelingMetrics getMetrics(FreeTextScore score) {
        FreeTextLabelingMetrics metrics = new FreeTextLabelingMetrics();

        if (score.numCorrectAnnotations + score.numIncorrectAnnotations > 0) {
            // For example, 3 correct and 1 incorrect give 0.75; with no scored answers, accuracy
            // is left as the metrics object sets it.
            metrics.accuracy = (score.numCorrectAnnotations * 1.0) / (score.numCorrectAnnotations + score.numIncorrectAnnotations);
        }

        return metrics;
    }

    @Override
    public void incrementScore(FreeTextScore originalScore, FreeTextScore newScore) {
        originalScore.numCorrectAnnotations += newScore.numCorrectAnnotations;
        originalScore.numIncorrectAnnotations += newScore.numIncorrectAnnotations;
    }

    @Override
    public FreeTextScore initScore() {
        return new FreeTextScore();
    }
}
