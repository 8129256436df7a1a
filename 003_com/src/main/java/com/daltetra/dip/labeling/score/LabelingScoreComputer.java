/*
 * Abstract contract for scoring labeling answers with a score type S and a metrics type M. score
 * yields an S per answer, getMetrics turns an S into M, and initScore and incrementScore create
 * and update an S.
 */
package com.daltetra.dip.labeling.score;

import com.daltetra.dip.labeling.LabelingAnswer;
import com.daltetra.dip.labeling.LabelingMetrics;
import com.daltetra.dip.labeling.VerifiedLabel;
import com.daltetra.dip.labeling.VerifiedLabelingAnswer;

public abstract class LabelingScoreComputer<S extends LabelingScoreComputer.AnswerScore, M extends LabelingMetrics> {

    /**
     * Marker interface with no methods, so that a score class can serve as S.
     */
    public interface AnswerScore {}

    public abstract VerifiedLabel computeVerifiedLabel(LabelingAnswer answer, VerifiedLabelingAnswer verifiedLabellingAnswer);

    public abstract S score(LabelingAnswer answer);

    public abstract M getMetrics(S score);

    public abstract void incrementScore(S originalScore, S newScore);

    public abstract S initScore();
}
