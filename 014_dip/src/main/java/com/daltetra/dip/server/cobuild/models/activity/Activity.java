/*
 * Base of the activity events exchanged for a process, serialized polymorphically by PolyJSON:
 * "started" maps to ActivityStarted and ActivityEnded.TYPE maps to ActivityEnded. Being sealed,
 * these are its only two subclasses. Every event carries its own id, the id of its process and an
 * optional parent process id, and subclasses decide validity.
 */
package com.daltetra.dip.server.cobuild.models.activity;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.UUID;

import org.jspecify.annotations.Nullable;

@UIModel
@PolyJSON({
    @Mapping(type = "started", value = ActivityStarted.class),
    @Mapping(type = ActivityEnded.TYPE, value = ActivityEnded.class),
})
public abstract sealed class Activity permits
    ActivityStarted,
    ActivityEnded {
    /** Id of this activity event. */
    private String id;

    /** Id of the associated process. */
    private String processId;

    private @Nullable String parentProcessId;

    // Leaves id, processId and parentProcessId null.
    protected Activity() {}

    // Generates a random UUID as the event id, with no parent process.
    protected Activity(String processId) {
        this(UUID.randomUUID().toString(), processId, null);
    }

    protected Activity(String id, String processId) {
        this(id, processId, null);
    }

    protected Activity(String id, String processId, @Nullable String parentProcessId) {
        this.id = id;
        this.processId = processId;
        this.parentProcessId = parentProcessId;
    }

    public String getId() {
        return id;
    }

    public String getProcessId() {
        return processId;
    }

    public @Nullable String getParentProcessId() {
        return parentProcessId;
    }

    /**
     * Whether this activity is well-formed.
     */
    public abstract boolean isValid();
}
