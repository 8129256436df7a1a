/*
 * Running counts of free-text answers whose label matched or differed from the verified one.
 */
package com.daltetra.dip.labeling.freetext;

import com.daltetra.dip.labeling.score.LabelingScoreComputer;

public class FreeTextScore implements LabelingScoreComputer.AnswerScore {
    public int numCorrectAnnotations;
    public int numIncorrectAnnotations;
}
