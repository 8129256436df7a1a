package com.daltetra.dip.security.auth;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * What a save changed in a user, as written in the audit trail: for each top-level field whose
 * value changed, its value before and after. Secret fields are named without their values.
 */
public class UserDiff {
    private static final Set<String> SECRET_FIELDS = Set.of("password", "secrets", "trialToken");

    private final JsonObject diff;

    public UserDiff() {
        this(new JsonObject());
    }

    protected UserDiff(JsonObject diff) {
        this.diff = diff;
    }

    public JsonObject getDiff() {
        return diff;
    }

    public static UserDiff calculateDiff(JsonObject oldJson, JsonObject newJson) {
        return new UserDiff(diff(oldJson, newJson, SECRET_FIELDS));
    }

    /**
     * Fields are compared by their JSON value; a field missing on one side counts as null there.
     */
    static JsonObject diff(JsonObject oldJson, JsonObject newJson, Set<String> secretFields) {
        Set<String> keys = new TreeSet<>(oldJson.keySet());
        keys.addAll(newJson.keySet());
        JsonObject ret = new JsonObject();
        for (String key : keys) {
            JsonElement before = oldJson.get(key);
            JsonElement after = newJson.get(key);
            if (Objects.equals(before, after)) continue;
            JsonObject change = new JsonObject();
            if (secretFields.contains(key)) {
                change.addProperty("changed", true);
            } else {
                change.add("before", before);
                change.add("after", after);
            }
            ret.add(key, change);
        }
        return ret;
    }
}
