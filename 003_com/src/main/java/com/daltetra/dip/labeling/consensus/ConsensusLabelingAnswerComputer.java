/*
 * Contract for turning every annotator's answer on one record into a verified consensus answer.
 */
package com.daltetra.dip.labeling.consensus;

import com.daltetra.dip.labeling.LabelingAnswer;
import com.daltetra.dip.labeling.VerifiedLabelingAnswer;

import java.util.List;

public interface ConsensusLabelingAnswerComputer {
    VerifiedLabelingAnswer compute(String recordId, List<LabelingAnswer> answers);
}
