/*
 * Carries a user's public profile fields for serialization and the UI. Every field may be null.
 * Equality and hashing use only login and displayName, so two instances differing only in email,
 * creation date or source type count as equal, for example in sets or as map keys.
 */
package com.daltetra.dip.security.model;

import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.io.Serializable;
import java.util.Objects;

/**
 * Public view of a user: login, display name, e-mail, creation date and source type.
 */
@UIModel
public class PublicUser implements Serializable {
    private static final long serialVersionUID = -1L;

    @UINullable
    public String login;
    @UINullable
    public String displayName;
    @UINullable
    public String email;
    @UINullable
    public Long creationDate;
    @UINullable
    public UserSourceType sourceType;

    public PublicUser() {}

    public PublicUser(String login, String displayName, String email,  Long creationDate, UserSourceType sourceType) {
        this.login = login;
        this.displayName = displayName;
        this.email = email;
        this.creationDate = creationDate;
        this.sourceType = sourceType;
    }

    /**
     * Copies each field one by one. The values are a string, a Long and a UserSourceType, so no
     * nested state is shared beyond those references.
     */
    public PublicUser(PublicUser publicUser) {
        this.login = publicUser.login;
        this.displayName = publicUser.displayName;
        this.email = publicUser.email;
        this.creationDate = publicUser.creationDate;
        this.sourceType = publicUser.sourceType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(login, displayName);
    }

    @Override
    public boolean equals(Object obj) {
        // A null argument fails the instanceof test and yields false.
        if ((obj instanceof PublicUser)) {
            PublicUser pu = (PublicUser) obj;
            return Objects.equals(pu.displayName, displayName) && Objects.equals(pu.login, login);
        }
        return false;
    }
}
