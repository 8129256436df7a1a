package com.daltetra.gh.core.models.signoff;

import com.daltetra.gh.core.models.security.UserUsersContainer;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The people of the current cycle of a signoff: each feedback group with its users, and the
 * approvers, all resolved to single users.
 */
@UIModel
public class SignoffCycleDetails {
    public List<SignoffUsersGroupDetails> feedbackGroups = new ArrayList<>();
    public List<UserUsersContainer> approvalUsers = new ArrayList<>();
}
