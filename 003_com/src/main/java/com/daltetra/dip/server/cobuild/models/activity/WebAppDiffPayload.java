/*
 * Description payload that also carries an optional commit id; only the description decides
 * validity, so a null commit id does not make it invalid.
 */
package com.daltetra.dip.server.cobuild.models.activity;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public final class WebAppDiffPayload extends WithDescriptionPayload {

  public static final String TYPE = "webapp-diff";

  private @Nullable String commitId;

  public WebAppDiffPayload() {}

  public WebAppDiffPayload(String description, @Nullable String commitId) {
    super(description);
    this.commitId = commitId;
  }

  public @Nullable String getCommitId() {
    return commitId;
  }

  @Override
  public boolean isValid() {
    return StringUtils.isNotBlank(getDescription());
  }
}
