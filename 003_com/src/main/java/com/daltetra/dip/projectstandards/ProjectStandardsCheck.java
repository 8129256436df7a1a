package com.daltetra.dip.projectstandards;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

import org.jspecify.annotations.NonNull;

/** A project standards check instance. */
@UIModel
@PartOfPublicAPI
public class ProjectStandardsCheck {
    /** The check ID */
    public String id;
    /** The user-friendly label of the check */
    public String name;
    /** A longer, more explanatory string for the check */
    public String description;
    /** Type of check (typically the ID of a builtin check, the name of
     * a custom check, or "#plugin_id#.#element_id#" for a plugin check) */
    public String checkElementType;
    /** Check parameters */
    public JsonObject checkParams;

    public long lastModified;

    /** Tags to group checks together */
    public @NonNull Set<String> tags = new HashSet<>();

    /**
     * Leaves lastModified at 0, tags as an empty set and the other fields null.
     */
    public ProjectStandardsCheck() {
    }

    /**
     * Stamps lastModified with the current time in epoch milliseconds. The given tags set is
     * stored as is, not copied, so the caller and this check share it.
     */
    public ProjectStandardsCheck(String id, String name, String description, String checkElementType, JsonObject checkParams,
                                 @NonNull Set<String> tags) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.checkElementType = checkElementType;
        this.checkParams = checkParams;
        this.tags = tags;
        this.lastModified = Instant.now().toEpochMilli();
    }
}
