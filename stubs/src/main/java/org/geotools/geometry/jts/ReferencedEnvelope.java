// Stand-in for the GeoTools class ReferencedEnvelope, which is not served by the registries of this build (see the class comment).
package org.geotools.geometry.jts;

import org.locationtech.jts.geom.Envelope;

/**
 * Stand-in for the GeoTools class ReferencedEnvelope, which is not served by the registries of
 * this build: a JTS envelope, as returned by the bounds of a feature source.
 */
public class ReferencedEnvelope extends Envelope {
}
