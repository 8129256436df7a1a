/*
 * Pairs a step id with its signoff configuration, using chaining setters that return the same
 * instance. A visitor sees the configuration first and then the holder, and equality compares both
 * fields.
 */
package com.daltetra.gh.core.models.signoff;

import com.daltetra.gh.core.visitors.IBlueprintVersionSignoffConfigurationsVisitor;

import java.util.Objects;

public class SignoffConfigurationHolder {

    public String stepId;
    public SignoffConfiguration signoffConfiguration;


    /**
     * Each setter mutates this instance and returns it, so new
     * SignoffConfigurationHolder().setStepId(s).setSignoffConfiguration(c) builds a holder in one
     * expression.
     */
    public SignoffConfigurationHolder setStepId(String stepId) {
        this.stepId = stepId;
        return this;
    }

    public SignoffConfigurationHolder setSignoffConfiguration(SignoffConfiguration signoffConfiguration) {
        this.signoffConfiguration = signoffConfiguration;
        return this;
    }

    public void accept(IBlueprintVersionSignoffConfigurationsVisitor visitor) {
        // signoffConfiguration must be set before visiting, because it is dereferenced here
        // without a null check.
        signoffConfiguration.accept(visitor);
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SignoffConfigurationHolder that = (SignoffConfigurationHolder) o;
        return Objects.equals(stepId, that.stepId) &&
                Objects.equals(signoffConfiguration, that.signoffConfiguration);
    }

    @Override
    public int hashCode() {
        return Objects.hash(stepId, signoffConfiguration);
    }
}
