/*
 * Shared parent for payloads with a description, sealed to the description and webapp diff
 * payloads; it stores the description and leaves validity to subclasses.
 */
package com.daltetra.dip.server.cobuild.models.activity;

public abstract sealed class WithDescriptionPayload extends ActivityPayload
    permits DescriptionPayload, WebAppDiffPayload {

  private String description;

  protected WithDescriptionPayload() {}

  protected WithDescriptionPayload(String description) {
    this.description = description;
  }

  public String getDescription() {
    return description;
  }
}
