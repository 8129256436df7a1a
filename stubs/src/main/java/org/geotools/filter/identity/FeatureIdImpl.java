// Stand-in for the GeoTools class FeatureIdImpl, which is not served by the registries of this build (see the class comment).
package org.geotools.filter.identity;

import java.util.Objects;

import org.opengis.filter.identity.FeatureId;

/**
 * Stand-in for the GeoTools class FeatureIdImpl, which is not served by the registries of this
 * build: a feature id, equal to another with the same id text.
 */
public class FeatureIdImpl implements FeatureId {
    private final String id;

    public FeatureIdImpl(String id) {
        this.id = id;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FeatureIdImpl && Objects.equals(id, ((FeatureIdImpl) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
