/*
 * Public API key tied to a user, adding the creator's login to PublicAPIKey. ListFile wraps a list
 * of such keys, and deepCopy uses the copy constructor so the copy keeps the user.
 */
package com.daltetra.dip.security.model;

import java.util.ArrayList;
import java.util.List;

public class PersonalPublicAPIKey extends PublicAPIKey {

    public static class ListFile {
        public List<PersonalPublicAPIKey> keys = new ArrayList<>();
    }

    /** login of the user who was behind the key at creation. */
    public String user;

    public PersonalPublicAPIKey() {
        super();
    }
    
    public PersonalPublicAPIKey(PersonalPublicAPIKey k) {
        super(k);
        this.user = k.user;
    }

    @Override
    public PersonalPublicAPIKey deepCopy() {
        return new PersonalPublicAPIKey(this);
    }

}
