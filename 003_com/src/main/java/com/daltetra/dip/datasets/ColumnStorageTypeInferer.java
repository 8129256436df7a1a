/*
 * Works out which storage types a column can still be given as its sample values are fed in one at
 * a time. Every type starts out storable, and each call to invalidateStorageTypes removes the
 * types the value cannot be parsed as, so the storable set only shrinks. A separate set of types
 * can be excluded from automatic detection without affecting storability, and
 * getStillStorableAndDetectable combines the two. The typed parsers are reused for every value
 * checked.
 */
package com.daltetra.dip.datasets;

import com.daltetra.dip.shaker.types.Date;
import com.daltetra.dip.shaker.types.DateOnly;
import com.daltetra.dip.shaker.types.DatetimeNoTz;
import com.daltetra.dip.shaker.types.DoubleMeaning;
import com.daltetra.dip.shaker.types.GeoPoint;
import com.daltetra.dip.shaker.types.LongMeaning;

import java.util.EnumSet;

public class ColumnStorageTypeInferer {
    /**
     * Types excluded from autodetection; only ever added to, and independent of what values have
     * been seen.
     */
    EnumSet<Type> rejectedForAutodetection = EnumSet.noneOf(Type.class);
    /**
     * Starts with every type; invalidateStorageTypes removes entries and nothing here adds them
     * back.
     */
    EnumSet<Type> storable = EnumSet.allOf(Type.class);

    LongMeaning longForStorability = new LongMeaning();
    DoubleMeaning doubleForStorability = new DoubleMeaning();
    GeoPoint geopointForStorability = new GeoPoint();
    com.daltetra.dip.shaker.types.Boolean boolForStorability = new com.daltetra.dip.shaker.types.Boolean();
    Date dateForStorability = new Date();
    DateOnly dateOnlyForStorability = new DateOnly();
    DatetimeNoTz datetimeNoTzForStorability = new DatetimeNoTz();

    public void rejectAutoDetection(Type... typesToReject) {
        for (Type t : typesToReject) {
            rejectedForAutodetection.add(t);
        }
    }

    public void invalidateStorageTypes(String val) {
        // One failed double parse removes both floating-point types together.
        if (storable.contains(Type.DOUBLE) && !doubleForStorability.validates(val)) {
            storable.remove(Type.DOUBLE);
            storable.remove(Type.FLOAT);
        }
        // A value that is not a valid long removes all four integer widths at once, with BIGINT as
        // the guard for the group.
        if (storable.contains(Type.BIGINT) && !longForStorability.validates(val)) {
            storable.remove(Type.TINYINT);
            storable.remove(Type.SMALLINT);
            storable.remove(Type.INT);
            storable.remove(Type.BIGINT);
        }
        if (storable.contains(Type.BOOLEAN) && !boolForStorability.validates(val)) {
            storable.remove(Type.BOOLEAN);
        }
        if (storable.contains(Type.DATE) && !dateForStorability.validates(val)) {
            storable.remove(Type.DATE);
        }
        if (storable.contains(Type.DATEONLY) && !dateOnlyForStorability.validates(val)) {
            storable.remove(Type.DATEONLY);
        }
        if (storable.contains(Type.DATETIMENOTZ) && !datetimeNoTzForStorability.validates(val)) {
            storable.remove(Type.DATETIMENOTZ);
        }
        if (storable.contains(Type.GEOPOINT) && !geopointForStorability.validates(val)) {
            storable.remove(Type.GEOPOINT);
        }
        // MAP and OBJECT only need the value to be wrapped in braces, and ARRAY in brackets; the
        // contents are not parsed.
        if (storable.contains(Type.MAP) && (!val.startsWith("{") || !val.endsWith("}"))) {
            storable.remove(Type.MAP);
        }
        if (storable.contains(Type.OBJECT) && (!val.startsWith("{") || !val.endsWith("}"))) {
            storable.remove(Type.OBJECT);
        }
        if (storable.contains(Type.ARRAY) && (!val.startsWith("[") || !val.endsWith("]" ))) {
            storable.remove(Type.ARRAY);
        }
    }

    /**
     * Returns a new array on each call, so callers may modify it. STRING comes last and is never
     * removed by invalidateStorageTypes.
     */
    public static Type[] getFromBestToWorst() {
        return new Type[]{Type.MAP, Type.ARRAY, Type.DATE, Type.DATEONLY, Type.DATETIMENOTZ, Type.BIGINT, Type.DOUBLE, Type.BOOLEAN, Type.STRING};
    }

    /**
     * Returns the live internal set, so changes made through it affect this inferer.
     */
    public EnumSet<Type> getRejectedForAutodetection() {
        return rejectedForAutodetection;
    }

    public EnumSet<Type> getStillStorable() {
        return storable;
    }

    /**
     * Works on a copy, so removing the rejected types leaves the storable set intact.
     */
    public EnumSet<Type> getStillStorableAndDetectable() {
        EnumSet<Type> sad = EnumSet.copyOf(storable);
        for (Type t: rejectedForAutodetection) {
            sad.remove(t);
        }
        return sad;
    }
}
