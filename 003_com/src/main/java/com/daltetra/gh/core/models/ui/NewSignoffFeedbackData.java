/*
 * UI model pairing a signoff feedback status with a comment that @UINullable allows to be null.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.gh.core.models.signoff.SignoffFeedback;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

@UIModel
public class NewSignoffFeedbackData {
  public SignoffFeedback.SignoffFeedbackStatus status;
  @UINullable
  public String comment;
}
