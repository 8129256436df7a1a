package com.daltetra.gh.core.models.ui;

import com.daltetra.j2ts.annotations.UIModel;

/**
 * Exception info for a given artifact that can be pushed to the client
 * Will be converted to Type Script
 */
@UIModel
public class UIArtifactException {
  public final String artifactId;
  public final Exception exception;

  private UIArtifactException(String artifactId, Exception exception) {
    this.artifactId = artifactId;
    this.exception = exception;
  }

  /**
   * Both arguments are stored as given, and neither is checked for null.
   */
  public static UIArtifactException build(String artifactId, Exception exception) {
    return new UIArtifactException(artifactId, exception);
  }
}
