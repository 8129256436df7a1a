/*
 * Base for value meanings that can turn a string into a JTS geometry.
 */
package com.daltetra.dip.shaker.types;

import org.locationtech.jts.geom.Geometry;

public abstract class AbstractGeometryMeaning extends AbstractAnumMeaning {

	public abstract Geometry toGeometry(String val);
}
