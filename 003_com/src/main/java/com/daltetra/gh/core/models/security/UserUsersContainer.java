/*
 * Models a users container for a single login. A static builder sets the login, accept routes to
 * the visitor, and equality and hash use only the login, so containers built from the same login
 * are interchangeable as map keys.
 */
package com.daltetra.gh.core.models.security;

import com.daltetra.gh.core.visitors.IUsersContainerVisitor;

import java.util.Objects;

public class UserUsersContainer extends UsersContainer {
    public static final String TYPE = "user";

    public String login;


    @Override
    public void accept(IUsersContainerVisitor usersContainerVisitor) {
        usersContainerVisitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UserUsersContainer)) return false;
        UserUsersContainer uuc = (UserUsersContainer) o;
        return Objects.equals(login, uuc.login);
    }

    @Override
    public int hashCode() {
        return Objects.hash(login);
    }


    // Builders ////////////////////////////////////////////////////////////////

    public static UserUsersContainer build(String login) {
        // The login is stored as given with no check, so a null login yields a container equal to
        // any other null-login container.
        UserUsersContainer userUsersContainer = new UserUsersContainer();
        userUsersContainer.login = login;
        return userUsersContainer;
    }
}
