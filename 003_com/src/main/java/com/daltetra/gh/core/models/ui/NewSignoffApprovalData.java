/*
 * UI model pairing a signoff approval status with a comment that @UINullable allows to be null.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.gh.core.models.signoff.SignoffApproval;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

@UIModel
public class NewSignoffApprovalData {
  public SignoffApproval.SignoffApprovalStatus status;
  @UINullable
  public String comment;
}
