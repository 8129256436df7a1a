/*
 * A value-type key pairing a blueprint version id with a step id. equals and hashCode cover
 * exactly these two fields and accept nulls through Objects. The fields are public and mutable, so
 * changing one after the object is used as a hash key leaves it unfindable.
 */
package com.daltetra.gh.core.models.signoff;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.Objects;

/**
 * Identifies the signoff configuration of one workflow step of one blueprint version.
 */
@UIModel
public class SignoffConfigurationId {
    public BlueprintVersionId blueprintVersionId;
    public String stepId;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SignoffConfigurationId that = (SignoffConfigurationId) o;
        return Objects.equals(blueprintVersionId, that.blueprintVersionId) && Objects.equals(stepId, that.stepId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(blueprintVersionId, stepId);
    }
}
