/*
 * Recognizes geometry values written as WKT or GeoJSON and parses them into JTS geometries.
 * detects and toGeometry both trim the value and apply the same textual checks before any parsing,
 * with WKT tried first; strToClass maps a geometry type name to its JTS class.
 */
package com.daltetra.dip.shaker.types;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.geotools.geojson.geom.GeometryJSON;
import org.geotools.geometry.jts.WKTReader2;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPoint;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.PrecisionModel;
import org.locationtech.jts.io.ParseException;

public class GeometryMeaning extends AbstractGeometryMeaning {

  private final WKTReader2 wkt4326;

  /**
   * The WKT reader builds geometries with SRID 4326 and floating precision, so every geometry read
   * from WKT carries that SRID.
   */
  public GeometryMeaning() {
    GeometryFactory factory4326 = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), 4326);
    wkt4326 = new WKTReader2(factory4326);
  }

  private boolean looksGeometry(String val) {
    val = val.trim();
    return couldBeWtk(val) || couldBeGeometry(val);
  }

  /**
   * Needs a leading brace plus one of the type names anywhere in the text; the JSON itself is not
   * validated here.
   */
  private boolean couldBeGeometry(String trimmedVal) {
    return trimmedVal.startsWith("{") && (trimmedVal.contains("Point") || trimmedVal.contains("LineString") ||
        trimmedVal.contains("MultiPoint") || trimmedVal.contains("MultiLineString") || trimmedVal.contains("Polygon") ||
        trimmedVal.contains("MultiPolygon"));
  }

  /**
   * Keywords match in uppercase only and the value must end with a closing parenthesis, so "POINT
   * (1 2)" passes while "point (1 2)" and "POINT EMPTY" do not.
   */
  private boolean couldBeWtk(String trimmedVal) {
    return (trimmedVal.startsWith("LINESTRING") && trimmedVal.endsWith(")")) ||
        (trimmedVal.startsWith("POINT") && trimmedVal.endsWith(")")) ||
        (trimmedVal.startsWith("MULTIPOINT") && trimmedVal.endsWith(")")) ||
        (trimmedVal.startsWith("MULTILINESTRING") && trimmedVal.endsWith(")")) ||
        (trimmedVal.startsWith("POLYGON") && trimmedVal.endsWith(")")) ||
        (trimmedVal.startsWith("MULTIPOLYGON") && trimmedVal.endsWith(")"));
  }

  @Override
  public Geometry toGeometry(String val) {
    val = val.trim();
    // Returns null both for text that passes neither check and for text that fails to parse.
    try {
      if (couldBeWtk(val)) {
        return wkt4326.read(val);
      } else if (couldBeGeometry(val)) {
        GeometryJSON gj = new GeometryJSON();
        return gj.read(val);
      }
    } catch (IOException | ParseException e) {
      return null;
    }
    return null;
  }

  @Override
  public double detects(String val) {
    if (StringUtils.isBlank(val)) {
      return 0;
    }
    // A textual match scores 0.7 even if the value would not parse.
    return looksGeometry(val) ? 0.7 : 0.0;
  }

  /**
   * Names are case-sensitive; anything else, such as "point", throws IllegalArgumentException.
   */
  public static Class<?> strToClass(String val) {
    switch (val) {
      case "Point":
        return Point.class;
      case "MultiPoint":
        return MultiPoint.class;
      case "LineString":
        return LineString.class;
      case "MultiLineString":
        return MultiLineString.class;
      case "Polygon":
        return Polygon.class;
      case "MultiPolygon":
        return MultiPolygon.class;
      default:
        throw new IllegalArgumentException("No geometry class corresponding to string : " + val);
    }
  }

}
