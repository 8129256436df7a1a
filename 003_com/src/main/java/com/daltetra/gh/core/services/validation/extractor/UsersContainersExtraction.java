/*
 * Collects four kinds of identifiers from users-container objects: user logins, group names,
 * global API key ids and role ids. Each kind goes into its own HashSet, so repeated ids collapse
 * into one entry. The single add overloads and the bulk add methods feed the sets. addAll and
 * removeAll combine two extractions set by set, change this instance in place and return it for
 * chaining.
 */
package com.daltetra.gh.core.services.validation.extractor;

import com.daltetra.gh.core.models.security.GlobalAPIKeyUsersContainer;
import com.daltetra.gh.core.models.security.GroupUsersContainer;
import com.daltetra.gh.core.models.security.RoleUsersContainer;
import com.daltetra.gh.core.models.security.UserUsersContainer;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class UsersContainersExtraction {

    /**
     * The fields are final, but the sets themselves are public and mutable, so callers can read or
     * change them directly.
     */
    public final Set<String> logins = new HashSet<>();
    public final Set<String> groupNames = new HashSet<>();
    public final Set<String> globalAPIKeyIds = new HashSet<>();
    public final Set<String> roleIds = new HashSet<>();

    /**
     * The container is dereferenced directly, so passing null throws a NullPointerException.
     */
    public void add(UserUsersContainer container) {
        addLogin(container.login);
    }

    public void add(GroupUsersContainer container) {
        addGroupName(container.groupName);
    }

    public void add(GlobalAPIKeyUsersContainer container) {
        addGlobalApiKey(container.globalAPIKeyId);
    }

    public void add(RoleUsersContainer container) {
        addRoleId(container.roleId);
    }

    public void addLogin(String login) {
        logins.add(login);
    }

    public void addGroupName(String groupName) {
        groupNames.add(groupName);
    }

    public void addGlobalApiKey (String apiKey){
        globalAPIKeyIds.add(apiKey);
    }

    public void addRoleId(String role) {
        roleIds.add(role);
    }

    public void addLogins(Collection<String> logins) {
        this.logins.addAll(logins);
    }

    public void addGroupsNames(Collection<String> groupNames) {
        this.groupNames.addAll(groupNames);
    }

    public void addGlobalApiKeys(Collection<String> globalAPIKeyIds) {
        this.globalAPIKeyIds.addAll(globalAPIKeyIds);
    }

    public void addRoleIds(Collection<String> roleIds) {
        this.roleIds.addAll(roleIds);
    }

    /**
     * Takes the set difference for each kind: for example, logins {a,b} minus the other's {b,c}
     * leaves {a}. The other extraction is not modified.
     */
    public UsersContainersExtraction removeAll(UsersContainersExtraction other) {
        logins.removeAll(other.logins);
        groupNames.removeAll(other.groupNames);
        globalAPIKeyIds.removeAll(other.globalAPIKeyIds);
        roleIds.removeAll(other.roleIds);

        return this;
    }

    /**
     * Takes the set union for each kind into this instance. Ids already present are not
     * duplicated.
     */
    public UsersContainersExtraction addAll(UsersContainersExtraction other) {
        logins.addAll(other.logins);
        groupNames.addAll(other.groupNames);
        globalAPIKeyIds.addAll(other.globalAPIKeyIds);
        roleIds.addAll(other.roleIds);

        return this;
    }

    /**
     * True only when none of the four sets holds any id.
     */
    public boolean isEmpty() {
        return logins.isEmpty() && groupNames.isEmpty() && globalAPIKeyIds.isEmpty() && roleIds.isEmpty();
    }
}
