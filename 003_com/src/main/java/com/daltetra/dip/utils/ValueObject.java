/*
 * Gives subclasses equality, hashing and text built by reflection over their fields, so a subclass
 * only declares fields.
 */
package com.daltetra.dip.utils;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Base of the classes whose instances are equal when all their fields are equal.
 */
public abstract class ValueObject {
    @Override
    public boolean equals(Object o) {
        // Transient fields are left out, and fields are compared up through ValueObject in the
        // class hierarchy.
        return EqualsBuilder.reflectionEquals(this, o, false, ValueObject.class);
    }

    @Override
    public int hashCode() {
        // Transient fields are also left out here, as in equals, so equal objects hash alike.
        return HashCodeBuilder.reflectionHashCode(this, false);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.SHORT_PREFIX_STYLE);
    }
}
