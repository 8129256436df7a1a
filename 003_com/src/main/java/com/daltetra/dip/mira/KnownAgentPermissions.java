/*
 * Adds a manageRisk flag to the base permission set and to its per-item class; both classes are
 * annotated @UIModel.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.security.BasePermissions;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class KnownAgentPermissions extends BasePermissions.Permissions {
    public boolean manageRisk;

    @UIModel
    public static class KnownAgentPermissionItem extends BasePermissions.PermissionItem {
        public boolean manageRisk;
    }
}
