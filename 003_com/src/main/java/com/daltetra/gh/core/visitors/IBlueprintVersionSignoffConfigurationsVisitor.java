/*
 * Visitor callbacks for a blueprint version's signoff configurations and their holders, combined
 * with the signoff configuration and blueprint version id callbacks; each defaults to doing
 * nothing.
 */
package com.daltetra.gh.core.visitors;

import com.daltetra.gh.core.models.signoff.BlueprintVersionSignoffConfigurations;
import com.daltetra.gh.core.models.signoff.SignoffConfigurationHolder;

public interface IBlueprintVersionSignoffConfigurationsVisitor extends ISignoffConfigurationVisitor, IBlueprintVersionIdVisitor {

    default void visit(SignoffConfigurationHolder signoffConfigurationHolder) {}

    default void visit(BlueprintVersionSignoffConfigurations blueprintVersionSignoffConfigurations) {}


}
