// Stand-in for the GeoTools class NameImpl, which is not served by the registries of this build (see the class comment).
package org.geotools.feature;

import org.opengis.feature.type.Name;

/**
 * Stand-in for the GeoTools class NameImpl, which is not served by the registries of this build:
 * a plain name, equal to any NameImpl with the same text.
 */
public class NameImpl implements Name {
    private final String local;

    public NameImpl(String local) {
        this.local = local;
    }

    @Override
    public String getLocalPart() {
        return local;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NameImpl && java.util.Objects.equals(local, ((NameImpl) o).local);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(local);
    }

    @Override
    public String toString() {
        return local;
    }
}
