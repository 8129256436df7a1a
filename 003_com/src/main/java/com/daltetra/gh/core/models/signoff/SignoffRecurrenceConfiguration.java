/*
 * Holds a recurrence switch and the parts of its interval; accept hands only this object to the
 * visitor. Equality compares the flag and all four counts, so two deactivated configurations with
 * different leftover intervals are not equal.
 */
package com.daltetra.gh.core.models.signoff;

import com.daltetra.gh.core.visitors.ISignoffConfigurationVisitor;

import java.util.Objects;

/**
 * Whether a signoff is started again periodically, and its interval in years, months, weeks and
 * days.
 */
public class SignoffRecurrenceConfiguration {
    /**
     * Off by default, and each count defaults to 0.
     */
    public boolean activated = false;
    public int years;
    public int months;
    public int weeks;
    public int days;

    public void accept(ISignoffConfigurationVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SignoffRecurrenceConfiguration that = (SignoffRecurrenceConfiguration) o;
        return activated == that.activated && years == that.years && months == that.months && weeks == that.weeks && days == that.days;
    }

    @Override
    public int hashCode() {
        return Objects.hash(activated, years, months, weeks, days);
    }
}
