/*
 * Carries a signoff feedback status together with an optional comment that may be null.
 */
package com.daltetra.gh.core.models.ui;

import com.daltetra.gh.core.models.signoff.SignoffFeedback;
import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class UISignoffFeedbackData {
    public SignoffFeedback.SignoffFeedbackStatus status;
    public @Nullable String comment;
}
