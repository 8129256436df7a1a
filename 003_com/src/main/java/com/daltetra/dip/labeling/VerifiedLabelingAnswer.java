/*
 * The reviewer's verified answer for a record, tagged VERIFIED. The constructor stores tigId as
 * the labeling task id.
 */
package com.daltetra.dip.labeling;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class VerifiedLabelingAnswer extends BaseLabelingAnswer {

    public static final String TYPE = "VERIFIED";

    public VerifiedLabelingAnswer() {}

    public VerifiedLabelingAnswer(String projectKey, String tigId, String recordId, Label<?> label) {
        this.projectKey = projectKey;
        this.labelingTaskId = tigId;
        this.recordId = recordId;
        this.label = label;
    }
}
