/*
 * Abstract base for activity events tied to a process: each holds its own id and a process id, and
 * the sealed hierarchy admits only the started and ended variants, which the annotation pairs with
 * their type tags.
 */
package com.daltetra.dip.server.cobuild.models.activity;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.UUID;

@UIModel
@PolyJSON({
    @Mapping(type = ActivityStarted.TYPE, value = ActivityStarted.class),
    @Mapping(type = ActivityEnded.TYPE, value = ActivityEnded.class)
})
public abstract sealed class Activity permits ActivityStarted, ActivityEnded {

  private String id;
  private String processId;

  // Leaves id and processId null.
  protected Activity() {}

  // Generates a fresh random UUID string as the id, so two activities built this way for the same
  // process still get distinct ids.
  protected Activity(String processId) {
    this(UUID.randomUUID().toString(), processId);
  }

  protected Activity(String id, String processId) {
    this.id = id;
    this.processId = processId;
  }

  public String getId() {
    return id;
  }

  public String getProcessId() {
    return processId;
  }

  public abstract boolean isValid();
}
