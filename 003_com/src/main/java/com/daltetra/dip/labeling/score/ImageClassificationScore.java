/*
 * Answer score holding counts of correct and incorrect annotations.
 */
package com.daltetra.dip.labeling.score;

public class ImageClassificationScore implements LabelingScoreComputer.AnswerScore {
    public int numCorrectAnnotations;
    public int numIncorrectAnnotations;
}
