/*
 * Dimension value whose id is the raw string it wraps. Equality and hashing go through that
 * string, so two instances wrapping "fr" are equal and hash alike.
 */
package com.daltetra.dip.partitioning;

public class ExactValueDimensionValue extends DimensionValue {

    private String value;

    public ExactValueDimensionValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // For example, the value "fr" prints as "<EV fr>".
        return "<EV " + value + ">";
    }

    @Override
    public DimensionValue copy() {
        return new ExactValueDimensionValue(value);
    }

    @Override
    public String id() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        // The instanceof check is already false for null. Values of other DimensionValue
        // subclasses never equal this one, even with the same id.
        if (other != null && other instanceof  ExactValueDimensionValue) {
            return ((ExactValueDimensionValue) other).id().equals(this.id());
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, since both use id(). A null value makes hashCode and equals
        // throw NullPointerException.
        return id().hashCode();
    }

}
