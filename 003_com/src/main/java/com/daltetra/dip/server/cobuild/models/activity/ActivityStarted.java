/*
 * Activity marking the start of a process step with a description; it is valid only when the
 * description is non-null and holds a non-whitespace character.
 */
package com.daltetra.dip.server.cobuild.models.activity;

import org.apache.commons.lang.StringUtils;

public final class ActivityStarted extends Activity {

  public static final String TYPE = "started";

  private String description;

  public ActivityStarted() {}

  public ActivityStarted(String processId, String description) {
    super(processId);
    this.description = description;
  }

  public String getDescription() {
    return description;
  }

  @Override
  public boolean isValid() {
    return StringUtils.isNotBlank(description);
  }
}
