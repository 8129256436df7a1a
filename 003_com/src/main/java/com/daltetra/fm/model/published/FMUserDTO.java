/*
 * Holds user fields sent by clients, including a password, with a source type defaulting to LOCAL.
 */
package com.daltetra.fm.model.published;

import com.daltetra.fm.model.db.FMUser;

public class FMUserDTO {
    public String displayName;
    public String emailAddress;
    public String password;
    private FMUser.UserSourceType sourceType = FMUser.UserSourceType.LOCAL;

    /**
     * After setSourceType(null), reading resets the value to LOCAL, so this getter never returns
     * null.
     */
    public FMUser.UserSourceType getSourceType() {
        if (sourceType == null) sourceType = FMUser.UserSourceType.LOCAL;
        return sourceType;
    }

    public void setSourceType(FMUser.UserSourceType sourceType) {
        this.sourceType = sourceType;
    }

}
