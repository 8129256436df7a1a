package com.daltetra.dip.coremodel;

import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class NodePosition {
    /**
     * Node coordinates, or null if unset
     */
    public @Nullable Double x, y;
    /**
     * Node dimension, or null if unset
     */
    public @Nullable Double width, height;

    /**
     * All four values null means position and size are unset.
     */
    public NodePosition() {
        this(null, null, null, null);
    }

    public NodePosition(Double x, Double y, Double width, Double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Sets the coordinates of the node
     *
     * @return true if and only if at least one of the coordinates changed
     */
    public boolean setCoordinates(@NonNull Double x, @NonNull Double y) {
        // Going from null to a value counts as a change.
        boolean hasChanged = !Objects.equals(this.x, x) || !Objects.equals(this.y, y);
        this.x = x;
        this.y = y;
        return hasChanged;
    }

    /**
     * Sets the dimension of the node
     *
     * @return true if and only if at least one of the dimensions changed
     */
    public boolean setDimensions(@NonNull Double height, @NonNull Double width) {
        boolean hasChanged = !Objects.equals(this.height, height) || !Objects.equals(this.width, width);
        this.height = height;
        this.width = width;
        return hasChanged;
    }
}
