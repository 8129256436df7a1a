package com.daltetra.gh.core.models.security;

import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.security.auth.UserSourceType;
import com.daltetra.j2ts.annotations.UIModel;

/**
 * What the UI may show of a group: its name, description and source, not its permissions.
 */
@UIModel
public class PublicGroup {
    public String name;
    public String description;
    public UserSourceType sourceType;

    public static PublicGroup fromGroup(UsersDAO.Group group) {
        PublicGroup publicGroup = new PublicGroup();
        publicGroup.name = group.name;
        publicGroup.description = group.description;
        publicGroup.sourceType = group.sourceType;
        return publicGroup;
    }
}
