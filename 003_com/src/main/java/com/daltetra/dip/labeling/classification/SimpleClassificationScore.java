/*
 * A running count of correct and incorrect classification answers, summed by
 * SimpleClassificationScoreComputer.
 */
package com.daltetra.dip.labeling.classification;

import com.daltetra.dip.labeling.score.LabelingScoreComputer;

public class SimpleClassificationScore implements LabelingScoreComputer.AnswerScore {
    public int numCorrectAnnotations;
    public int numIncorrectAnnotations;
}
