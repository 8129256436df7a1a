/*
 * Overloaded visit callbacks, one for each concrete users container class. An implementer
 * overrides only the kinds it handles.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.security.GlobalAPIKeyUsersContainer;
import com.daltetra.gh.core.models.security.GroupUsersContainer;
import com.daltetra.gh.core.models.security.RoleUsersContainer;
import com.daltetra.gh.core.models.security.UserUsersContainer;

/**
 * One callback per kind of users container. All are no-ops by default.
 */
public interface IUsersContainerVisitor {
    /**
     * Java picks an overload from the argument's static type at compile time, so code holding only
     * the base container type cannot reach these overloads directly.
     */
    default void visit(UserUsersContainer userUsersContainer) {}
    default void visit(GroupUsersContainer groupUsersContainer) {}
    default void visit(RoleUsersContainer roleUsersContainer) {}
    default void visit(GlobalAPIKeyUsersContainer globalAPIKeyUsersContainer) {}
}
