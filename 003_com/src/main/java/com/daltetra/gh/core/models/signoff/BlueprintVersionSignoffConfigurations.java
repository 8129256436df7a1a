/*
 * Keeps the signoff configuration for each step of one blueprint version, as holders that pair a
 * step id with a configuration. Adding a holder first removes any holders with the same step id,
 * so each step added through this path keeps at most one entry, with the newest appended at the
 * end. Lookups return the configuration of the first matching holder, and a visitor walks each
 * holder before the container itself.
 */
package com.daltetra.gh.core.models.signoff;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.visitors.IBlueprintVersionSignoffConfigurationsVisitor;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

@UIModel
public class BlueprintVersionSignoffConfigurations {

    public BlueprintVersionId blueprintVersionId;
    public List<SignoffConfigurationHolder> signoffConfigurationHolders = new ArrayList<>();


    public void accept(IBlueprintVersionSignoffConfigurationsVisitor visitor) {
        signoffConfigurationHolders.forEach(configuration -> configuration.accept(visitor));
        visitor.visit(this);
    }

    public Optional<SignoffConfiguration> findSignoffConfigurationByStepId(String stepId) {
        // A null stepId matches holders whose stepId is also null.
        return signoffConfigurationHolders.stream()
                .filter(configurationHolder -> StringUtils.equals(configurationHolder.stepId, stepId))
                .map(configurationHolder -> configurationHolder.signoffConfiguration)
                .findFirst();
    }

    public void addSignoffConfigurationHolder(SignoffConfigurationHolder holder) {
        // Removing before adding replaces rather than duplicates: adding a new holder for step a
        // when the list holds [a, b] leaves [b, a], with the new a last.
        removeSignoffConfigurationHolder(holder.stepId);
        signoffConfigurationHolders.add(holder);
    }

    public boolean removeSignoffConfigurationHolder(String stepId) {
        // Returns true if at least one holder was removed; every holder with the matching step id
        // is dropped, not just the first.
        return signoffConfigurationHolders
                .removeIf(configurationHolder -> StringUtils.equals(configurationHolder.stepId, stepId));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BlueprintVersionSignoffConfigurations that = (BlueprintVersionSignoffConfigurations) o;
        return Objects.equals(blueprintVersionId, that.blueprintVersionId) &&
                Objects.equals(signoffConfigurationHolders, that.signoffConfigurationHolders);
    }

    @Override
    public int hashCode() {
        return Objects.hash(blueprintVersionId, signoffConfigurationHolders);
    }


    // Builders ////////////////////////////////////////////////////////////////

    public static BlueprintVersionSignoffConfigurations build(BlueprintVersionId blueprintVersionId) {
        BlueprintVersionSignoffConfigurations blueprintVersionSignoffConfigurations = new BlueprintVersionSignoffConfigurations();
        blueprintVersionSignoffConfigurations.blueprintVersionId = blueprintVersionId;
        return blueprintVersionSignoffConfigurations;
    }
}
