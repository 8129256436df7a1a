/*
 * Carries a signoff approval status together with an optional comment that may be null.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.gh.core.models.signoff.SignoffApproval;
import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class UISignoffApprovalData {
    public SignoffApproval.SignoffApprovalStatus status;
    public @Nullable String comment;
}
