package com.daltetra.dip.security.auth;

import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class UserQueryFilter {

    private final UsedValue<String> groupName;
    private final UsedValue<String> login;
    private final UsedValue<String> email;

    private static String getStringValueOrNull(JsonElement jsonElement) {
        return jsonElement == null || jsonElement.isJsonNull() ? null : jsonElement.getAsString();
    }

    // Filter values by name, used to report the filters that were not read
    private final Map<String,UsedValue<?>> values = new HashMap<>();

    static {
        // Register a JSON deserializer for this class
        JSON.registerAdapter(UserQueryFilter.class, (JsonDeserializer<UserQueryFilter>) (jsonElement, type, jsonDeserializationContext) -> {
            // Fails if the JSON is not an object. Missing or JSON-null fields become null, and
            // extra fields are ignored.
            JsonObject jsonObject = jsonElement.getAsJsonObject();
            return new UserQueryFilter(
                    getStringValueOrNull(jsonObject.get("groupName")),
                    getStringValueOrNull(jsonObject.get("login")),
                    getStringValueOrNull(jsonObject.get("email")));
        });
    }

    public UserQueryFilter(String groupName, String login, String email) {
        // Empty strings are stored as null. An empty filter therefore counts as absent and is
        // never reported as unused.
        this.groupName =new UsedValue<>(StringUtils.isEmpty(groupName) ? null : groupName);
        this.login = new UsedValue<>(StringUtils.isEmpty(login) ? null : login);
        this.email = new UsedValue<>(StringUtils.isEmpty(email) ? null : email);
        // if new parameters are added, don't forget to register them in values
        values.put("login", this.login);
        // Every filter must be in values, or getUnusedFilters cannot report it.
        values.put("groupName", this.groupName);
        values.put("email", this.email);
    }

    public String getLogin() {
        return login.get();
    }

    public String getGroupName() {
        return groupName.get();
    }

    public @Nullable String getEmail() {
        return email.get();
    }

    /**
     * Returns the names of the filters that have a value which was never read by the data supplier.
     * Filters without a value count as used.
     * @return the list of unused filters
     */
    public Set<String> getUnusedFilters() {
        // Call this after the supplier has run, because reading a getter is what marks a filter
        // used.
        return values.keySet().stream()
                .filter(name -> !values.get(name).wasUsedBySupplier())
                .collect(Collectors.toSet());
    }

    /**
     * Records whether the value was read through get(). The flag is never reset, so one read
     * counts for the whole object.
     */
    static class UsedValue<T> {
        private boolean used = false;
        private final T value;

        public UsedValue(T value) {
            this.value = value;
        }

        public T get() {
            used = true;
            return value;
        }

        /**
         * A null value counts as used, because there is nothing to apply.
         */
        public boolean wasUsedBySupplier() {
            return value == null || used;
        }
    }
}
