/*
 * A person's comment and optional like or dislike on one result of an agent review run. It records
 * the author, the author's display name and the last modification time. The id and the review, run
 * and test ids are marked UINullable, while resultId is not.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import org.jspecify.annotations.Nullable;

@UIModel
@PartOfPublicAPI
public class AgentReviewHumanReview {
    @UINullable
    public String id;
    public String projectKey;

    @UINullable
    public String agentReviewId;
    @UINullable
    public String runId;
    @UINullable
    public String testId;
    public String resultId;

    public @Nullable String comment;
    public @Nullable Boolean like;

    public String createdBy;
    public @Nullable String createdByDisplayName;
    @UINullable
    public long lastModifiedTimestamp;
}
