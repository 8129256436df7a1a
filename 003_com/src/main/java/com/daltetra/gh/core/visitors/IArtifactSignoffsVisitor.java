/*
 * Visitor callbacks for artifact signoffs, their cycles, feedback and approvals, added to the
 * signoff configuration callbacks; every method defaults to doing nothing, so an implementation
 * overrides only the node types it needs.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.signoff.ArtifactSignoffs;
import com.daltetra.gh.core.models.signoff.Signoff;
import com.daltetra.gh.core.models.signoff.SignoffApproval;
import com.daltetra.gh.core.models.signoff.SignoffCycle;
import com.daltetra.gh.core.models.signoff.SignoffFeedback;

public interface IArtifactSignoffsVisitor extends ISignoffConfigurationVisitor {

    default void visit(ArtifactSignoffs artifactSignoffs) {}

    default void visit(Signoff signoff) {}

    default void visit(SignoffCycle cycle) {}

    default void visit(SignoffFeedback signoffFeedback) {}

    default void visit(SignoffApproval signoffApproval) {}

}
