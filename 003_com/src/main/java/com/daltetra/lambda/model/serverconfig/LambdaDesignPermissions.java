/*
 * Holds the permission items for lambda design; the second constructor stores the given list
 * itself, not a copy.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.coremodel.SerializedProject;

import java.util.ArrayList;
import java.util.List;

public class LambdaDesignPermissions {
    public List<SerializedProject.PermissionItem> permissions = new ArrayList<>();

    public LambdaDesignPermissions() {
    }

    public LambdaDesignPermissions(List<SerializedProject.PermissionItem> permissions) {
        this.permissions = permissions;
    }
}
