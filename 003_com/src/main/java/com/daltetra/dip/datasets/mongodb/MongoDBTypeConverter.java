/*
 * Converts values between string cells and MongoDB values in both directions. Writing,
 * toMongoValue first passes the string through StorageTypeVerifier for the column, then maps it by
 * the column type to Boolean, Long, Double, Date or plain Java lists and maps parsed from JSON,
 * keeping the original string when parsing fails. Reading, fromMongoValue renders a driver value
 * as text, with dates formatted by column type and documents or iterables as JSON, then runs the
 * same verifier when a column is given. Iterables are walked recursively so nested dates and
 * Decimal128 values become JSON-friendly.
 */
package com.daltetra.dip.datasets.mongodb;

import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.StorageTypeVerifier;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.shaker.types.AnyTemporal;
import com.daltetra.dip.shaker.types.DatetimeNoTz;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;

import java.util.Date;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.bson.Document;
import org.bson.types.Decimal128;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MongoDBTypeConverter {
    AnyTemporal temporalMeaning = new AnyTemporal();
    private final StorageTypeVerifier storageTypeVerifier = new StorageTypeVerifier();

    public Object toMongoValue(String v, SchemaColumn colDef, StorageTypeVerifier.DataTypeMismatchBehavior writeMismatchBehavior, WarningsContext wc) {
        Type t = colDef.getType();
        // Verification runs before conversion, so a mismatching value is handled per
        // writeMismatchBehavior and the value it returns, possibly null, is what gets converted.
        v = storageTypeVerifier.verify(v, colDef, writeMismatchBehavior, wc, null);
        // Both null and the empty string are written as null, so no empty-string field is produced
        // for any type.
        if (v == null || v.isEmpty()) return null;
        switch(t) {
            case BOOLEAN: {
                return Boolean.valueOf(v);
            }

            case TINYINT:
            case SMALLINT:
            case INT:
            case BIGINT: {
                try {
                    // Every integer width is stored as a Long, e.g. "42" gives 42L; a value
                    // Long.valueOf rejects, such as "4.5", is stored unchanged as a string.
                    return Long.valueOf(v);
                } catch (NumberFormatException e) {
                    return v;
                }
            }

            case FLOAT:
            case DOUBLE: {
                try {
                    return Double.valueOf(v);
                } catch (NumberFormatException e) {
                    return v;
                }
            }

            case DATE:
            case DATEONLY:
            case DATETIMENOTZ: {
                // Long.MAX_VALUE is taken as "could not be read as a time", in which case the raw
                // string is stored instead of a Date.
                long timestamp = temporalMeaning.msSinceEpoch(v);
                return timestamp == Long.MAX_VALUE ? v : new Date(timestamp);
            }

            case ARRAY: {
                try {
                    JSONArray array = new JSONArray(v);
                    return toMongoArrayValue(array);
                } catch (JSONException e) {
                    return v;
                }
            }
            case MAP:
            case OBJECT: {
                try {
                    JSONObject obj = new JSONObject(v);
                    return toMongoObjectValue(obj);
                } catch (JSONException e) {
                    return v;
                }
            }

            case GEOMETRY:
            case GEOPOINT: {
                // Geometry types are rejected outright rather than stored as strings.
                throw new IllegalArgumentException("Geometry column are not supported for MongoDB mapping");
            }

            case STRING:
                return v;
        }
        // Reached only for a Type constant not listed in the switch above.
        throw new Error("unreachable");
    }

    /**
     * Round-trips through JSON text so the result is whatever JSON.parse builds for Object.class
     * rather than an org.json type.
     */
    public static Object toMongoArrayValue(JSONArray array) {
        // Convert through JSON text into plain Java objects
        return JSON.parse(array.toString(), Object.class);
    }

    public static Object toMongoObjectValue(JSONObject obj) {
        // Convert through JSON text into plain Java objects
        return JSON.parse(obj.toString(), Object.class);
    }

    /**
     * Type-free conversion that tries Long, then Double, then keeps the string: "12" gives 12L,
     * "1.5" gives 1.5, "NaN" gives a Double NaN since Double.valueOf accepts it, and "abc" stays
     * "abc".
     */
    public Object toMongoValue(String v) {
        try {
            return Long.valueOf(v);
        } catch (NumberFormatException e) {
            // Try double
            try {
                return Double.valueOf(v);
            } catch (NumberFormatException e1) {
                return v;
            }
        }
    }

	public String fromMongoValue(Object v, SchemaColumn schemaColumn, StorageTypeVerifier.DataTypeMismatchBehavior behav, WarningsContext wc) {
	    String ret = null;
		// Binary and JavaScript code values have no text form here and are read as null.
		if (v == null || v instanceof org.bson.types.Binary || v instanceof org.bson.types.Code || v instanceof org.bson.types.CodeWScope)
			ret = null;
	    else if (v instanceof java.util.Date) {
	        java.util.Date d = (java.util.Date) v;
            // Without a column, a date is treated as DATE and gets the full ISO text.
            Type readType = schemaColumn != null ? schemaColumn.getType() : Type.DATE;
            switch (readType) {
                case DATEONLY:
                    // Keeps the first 10 characters, the date part of the ISO text.
                    ret = DKUtils.isoFormatReadableByDateFormat(d.getTime()).substring(0, 10);
                    break;
                case DATETIMENOTZ:
                    ret = DatetimeNoTz.CANONICAL_FORMATTER.print(d.getTime());
                    break;
                default:
                    ret = DKUtils.isoFormatReadableByDateFormat(d.getTime());
                    break;
            }
		} else if (v instanceof Document) {
			ret = ((Document) v).toJson();
		} else if (v instanceof Iterable) {
			// Elements are normalised first, recursively, so that JSON.json sees only
			// JSON-friendly values.
			ret = JSON.json(iterableToString((Iterable<Object>) v));
		} else {
			ret = v.toString();
		}
		// With no column the raw text is returned unverified.
		if(schemaColumn != null) {
			ret = storageTypeVerifier.verify(ret, schemaColumn, behav, wc, null);
		}
	    return ret;
	}

    /**
     * Normalises one element; unlike the top level, nested Documents are passed through as-is and
     * dates always get the full ISO text whatever the column type.
     */
    private Object parseItemFromIterable(final Object v) {
        final Object ret;
        if (v == null || v instanceof org.bson.types.Binary || v instanceof org.bson.types.Code || v instanceof org.bson.types.CodeWScope)
            ret = null;
        else if (v instanceof java.util.Date) {
            java.util.Date d = (java.util.Date) v;
            ret = DKUtils.isoFormatReadableByDateFormat(d.getTime());
        } else if (v instanceof Iterable) {
            ret = iterableToString((Iterable<Object>) v);
        } else if (v instanceof Decimal128) {
            Decimal128 decimalValue = (Decimal128) v;
            // bigDecimalValue cannot represent NaN or infinity, so those keep their string form.
            if (decimalValue.isNaN() || decimalValue.isInfinite()){
                ret = decimalValue.toString();
            } else {
                ret = decimalValue.bigDecimalValue();
            }
        } else {
            ret = v;
        }
        return ret;
    }

    /**
     * Returns a List of normalised elements, recursing into nested iterables through
     * parseItemFromIterable.
     */
    private Iterable<Object> iterableToString(Iterable<Object> v) {
        return StreamSupport.stream(v.spliterator(), false)
                .map(this::parseItemFromIterable)
                .collect(Collectors.toList());
    }

}
