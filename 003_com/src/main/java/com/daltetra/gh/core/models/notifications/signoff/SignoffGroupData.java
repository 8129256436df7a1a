/*
 * Holds each user's signoff groups and the set of approvers for signoff notifications.
 */
package com.daltetra.gh.core.models.notifications.signoff;

import com.daltetra.gh.core.models.signoff.SignoffUsersGroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public class SignoffGroupData {
    public final Map<String, List<SignoffUsersGroup>> groupsPerUser;
    public final Set<String> approvers;

    public SignoffGroupData(@Nullable Map<String, List<SignoffUsersGroup>> groupsPerUser, @Nullable Set<String> approvers) {
        // Both collections are copied into new containers and null becomes empty, so neither field
        // is ever null; the lists inside the map are shared with the caller.
        this.groupsPerUser = groupsPerUser != null ? new HashMap<>(groupsPerUser) : new HashMap<>();
        this.approvers = approvers != null ? new HashSet<>(approvers) : new HashSet<>();
    }
}
