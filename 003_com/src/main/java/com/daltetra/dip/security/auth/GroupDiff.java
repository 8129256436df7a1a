package com.daltetra.dip.security.auth;

import com.google.gson.JsonObject;

import java.util.Set;

/**
 * What a save changed in a group, as written in the audit trail: for each top-level field whose
 * value changed, its value before and after.
 */
public class GroupDiff {
    private final JsonObject diff;

    private GroupDiff(JsonObject diff) {
        this.diff = diff;
    }

    public JsonObject getDiff() {
        return diff;
    }

    public static GroupDiff calculateDiff(JsonObject oldJson, JsonObject newJson) {
        return new GroupDiff(UserDiff.diff(oldJson, newJson, Set.of()));
    }
}
