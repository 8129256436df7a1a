/*
 * Models a users container whose members are identified by a global API key id. It hands itself to
 * the matching visitor overload, and two instances are equal exactly when their key ids match,
 * including when both are null.
 */
package com.daltetra.gh.core.models.security;

import com.daltetra.gh.core.visitors.IUsersContainerVisitor;

import java.util.Objects;

public class GlobalAPIKeyUsersContainer extends UsersContainer {
    public static final String TYPE = "global-api-key";

    public String globalAPIKeyId;


    @Override
    public void accept(IUsersContainerVisitor usersContainerVisitor) {
        usersContainerVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also accepts subclasses and rejects null without a separate check.
        if (!(o instanceof GlobalAPIKeyUsersContainer)) return false;
        GlobalAPIKeyUsersContainer auc = (GlobalAPIKeyUsersContainer) o;
        return Objects.equals(globalAPIKeyId, auc.globalAPIKeyId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(globalAPIKeyId);
    }
}
