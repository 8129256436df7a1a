/*
 * Visitor callbacks for a signoff configuration, its user groups, single users and recurrence
 * settings, added to the users container callbacks; each is an empty default, so implementers
 * override only what they need.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.signoff.SignoffConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffRecurrenceConfiguration;
import com.daltetra.gh.core.models.signoff.SignoffUser;
import com.daltetra.gh.core.models.signoff.SignoffUsersGroup;

public interface ISignoffConfigurationVisitor extends IUsersContainerVisitor {

    default void visit(SignoffConfiguration signoffConfiguration) {}

    default void visit(SignoffUsersGroup signoffUsersGroup) {}

    default void visit(SignoffUser signoffUser) {}

    default void visit(SignoffRecurrenceConfiguration signoffRecurrenceConfiguration) {}

}
