/*
 * Payload holding only the description from its parent class, valid only when that description is
 * not null, empty or whitespace.
 */
package com.daltetra.dip.server.cobuild.models.activity;

import org.apache.commons.lang.StringUtils;

public final class DescriptionPayload extends WithDescriptionPayload {

  public static final String TYPE = "description";

  public DescriptionPayload() {}

  public DescriptionPayload(String description) {
    super(description);
  }

  @Override
  public boolean isValid() {
    return StringUtils.isNotBlank(getDescription());
  }
}
