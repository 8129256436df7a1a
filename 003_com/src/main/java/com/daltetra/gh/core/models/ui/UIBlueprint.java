package com.daltetra.gh.core.models.ui;

import com.daltetra.gh.core.models.blueprints.Blueprint;
import com.daltetra.gh.core.models.roles.AssignedRolesAndPermissionsCtx;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

/**
 * Blueprint information that is pushed to the client
 * Will be converted to Type Script
 */
@UIModel
public class UIBlueprint {
  /**
   * Blueprint and its roles context are not marked nullable for the UI. Only systemLocked may be
   * null.
   */
  public Blueprint blueprint;
  public AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx;
  // not *null* when blueprint is defined by system, null otherwise
  @UINullable
  public Boolean systemLocked;

  /**
   * Leaves systemLocked null.
   */
  public static UIBlueprint build(Blueprint blueprint, AssignedRolesAndPermissionsCtx assignedRolesAndPermissionsCtx) {
    UIBlueprint uiBlueprint = new UIBlueprint();
    uiBlueprint.blueprint = blueprint;
    uiBlueprint.assignedRolesAndPermissionsCtx = assignedRolesAndPermissionsCtx;
    return uiBlueprint;
  }
}
