/*
 * Enumerates column value types, each with a lowercase serialized name that forName and exists map
 * back to constants. A few numeric types name a wider super type (TINYINT to SMALLINT to INT to
 * BIGINT, FLOAT to DOUBLE). ancestors and commonSuperType walk that chain to find the narrowest
 * type that two types both widen to. The category predicates use switches, so a new constant must
 * be added to each relevant switch.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.List;

public enum Type {
	STRING("string"),
	DATE("date"),
	DATEONLY("dateonly"),
	DATETIMENOTZ("datetimenotz"),
	GEOPOINT("geopoint"),
	GEOMETRY("geometry"),
	ARRAY("array"),
	MAP("map"),
	OBJECT("object"),
	DOUBLE("double"),
	BOOLEAN("boolean"),

	FLOAT("float", DOUBLE),
	BIGINT("bigint"),
	INT("int", BIGINT),
	SMALLINT("smallint", INT),
	TINYINT("tinyint", SMALLINT);

	private String name;
	/**
	 * Null for the root of a widening chain; only the two-argument constructor sets it.
	 */
	private Type superType;

	private Type(String name) {
		this.name = name;
	}

	private Type(String name, Type superType) {
		this.name = name;
		this.superType = superType;
	}

	public String getName() {
		return name;
	}

	public boolean isPrimitive() {
		switch (this) {
		case ARRAY:
		case MAP:
		case OBJECT:
			return false;
		default:
			return true;
		}
	}

	public boolean isNumeric() {
		return isInteger() || isFloatingPoint();
	}

	public boolean isGeo() {
		switch (this) {
		case GEOPOINT:
		case GEOMETRY:
			return true;
		default:
			return false;
		}
	}

	public boolean isFloatingPoint() {
		switch (this) {
		case DOUBLE:
		case FLOAT:
			return true;
		default:
			return false;
		}
	}

	public boolean isInteger() {
		switch (this) {
		case BIGINT:
		case INT:
		case TINYINT:
		case SMALLINT:
			return true;
		default:
			return false;
		}
	}

	public boolean isNumericOrBoolean() {
		return isNumeric() || this == BOOLEAN;
	}

	public boolean isDate() {
		switch (this) {
		case DATE:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Dates with time zone (DATE), without time zone (DATETIMENOTZ) and without time (DATEONLY).
	 */
	public boolean isTemporal() {
		switch (this) {
		case DATE:
		case DATEONLY:
		case DATETIMENOTZ:
			return true;
		default:
			return false;
		}
	}

	/**
	 * The temporal types that carry a time of day.
	 */
	public boolean isTimestamp() {
		return this == DATE || this == DATETIMENOTZ;
	}

	public boolean isCompatibleWith(Type other) {
		// Any two geo types count as compatible, e.g. GEOPOINT with GEOMETRY; every other type is
		// compatible only with itself.
		return (isGeo() && other.isGeo()) || this.equals(other);
	}

	/**
	 * True for numeric and temporal types only, so STRING, BOOLEAN and the geo and container types
	 * are not comparable.
	 */
	public boolean isComparable() {
		if (isNumeric())
			return true;
		if (isTemporal())
			return true;
		return false;
	}

	/**
	 * Linear, case-sensitive match on the serialized name, so "STRING" is not found and the
	 * exception built by ErrorContext.iae is thrown.
	 */
	public static Type forName(String name) {
		for (Type t : Type.values()) {
			if (t.name.equals(name)) {
				return t;
			}
		}
		throw ErrorContext.iae("Type not found: " + name);
	}

	public static boolean exists(String name) {
		for (Type t : Type.values()) {
			if (t.name.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the chain from the topmost super type down to this type, inserting each ancestor at
	 * index 0, e.g. TINYINT gives [BIGINT, INT, SMALLINT, TINYINT].
	 */
	private List<Type> ancestors() {
		List<Type> ancestors = new ArrayList<Type>();
		ancestors.add(this);
		Type ancestor = superType;
		int i = 0;
		while (ancestor != null) {
			//Safety
			assert i++ < Type.values().length;
			ancestors.add(0, ancestor);
			ancestor = ancestor.superType;
		}
		return ancestors;
	}

	/**
	 * Compares both root-first chains position by position and keeps the last shared entry. For
	 * example, TINYINT [BIGINT, INT, SMALLINT, TINYINT] and INT [BIGINT, INT] share BIGINT and
	 * INT, which gives INT. Types on different chains, such as INT and DOUBLE, differ at the first
	 * position and yield null.
	 */
	public Type commonSuperType(Type other) {
		if (this == other) {
			return this;
		}

		List<Type> myAncestors = this.ancestors();
		List<Type> itsAncestors = other.ancestors();

		Type common_ancestor = null;
		for (int i=0; i<myAncestors.size() && i<itsAncestors.size(); i++) {
			if (myAncestors.get(i) == itsAncestors.get(i)) common_ancestor = myAncestors.get(i);
			else break;
		}

		return common_ancestor;
	}
}
