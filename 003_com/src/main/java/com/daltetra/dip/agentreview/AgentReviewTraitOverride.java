/*
 * Holds a user's like or dislike on a trait's result. The override is keyed by project, review,
 * run, result and trait, and carries creator and modification metadata. The like flag is the only
 * judgement it stores.
 */
package com.daltetra.dip.agentreview;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import org.jspecify.annotations.Nullable;

@PartOfPublicAPI
@UIModel
public class AgentReviewTraitOverride {
  @UINullable public String id;
  public String projectKey;
  @UINullable public String agentReviewId;
  @UINullable public String runId;
  public String resultId;
  public String traitId;
  @UINullable public String createdBy;
  public @Nullable String createdByDisplayName;
  /**
   * True records agreement with the trait's result and false records disagreement.
   */
  public boolean like;
  @UINullable public long creationTimestamp;
  @UINullable public String lastModifiedBy;
  @UINullable public long lastModifiedTimestamp;
}
