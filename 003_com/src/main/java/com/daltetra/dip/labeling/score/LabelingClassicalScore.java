/*
 * Answer score holding three integer counters, tp, fp and fn, each starting at zero.
 */
package com.daltetra.dip.labeling.score;

public class LabelingClassicalScore implements LabelingScoreComputer.AnswerScore {
    public int tp;
    public int fp;
    public int fn;
}
