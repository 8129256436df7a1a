/*
 * Carries a list of answer holders and their output data for JSON responses.
 */
package com.daltetra.dip.labeling;

import java.util.List;

public class LabelingAnswersResponse {
    public List<? extends LabelingAnswerCRUDService.BaseLabelingAnswerWithOutputData<? extends BaseLabelingAnswer>> answers;

    /**
     * Keeps a reference to the given list rather than a copy.
     */
    public LabelingAnswersResponse(List<? extends LabelingAnswerCRUDService.BaseLabelingAnswerWithOutputData<? extends BaseLabelingAnswer>> answers) {
        this.answers = answers;
    }

    // No-arg constructor for JSON mappers
    public LabelingAnswersResponse() {
    }

}
