/*
 * Copies display name, email and source type from FMUser, with no password field; internal must be
 * non-null.
 */
package com.daltetra.fm.model.published;

import com.daltetra.fm.model.db.FMUser;

public class FMUserNoLeakDTO {
    public String displayName;
    public String emailAddress;
    public FMUser.UserSourceType sourceType;

    public FMUserNoLeakDTO() {}

    public FMUserNoLeakDTO(FMUser internal) {
        emailAddress = internal.getEmailAddress();
        displayName = internal.getDisplayName();
        sourceType = internal.getSourceType();
    }

}
