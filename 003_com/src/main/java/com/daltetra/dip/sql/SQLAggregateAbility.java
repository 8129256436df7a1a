/*
 * Records which column types an aggregate accepts and whether it can be used in grouping or window
 * context. The type flags are fixed at construction. canGroup and canWindow change the two usage
 * flags, which are both true by default, and return this for chaining.
 */
package com.daltetra.dip.sql;

import com.daltetra.dip.datasets.Type;

public class SQLAggregateAbility {
    public final boolean strings;
    public final boolean dates;
    public final boolean numerics;
    public final boolean booleans;
    public boolean usableInGroup = true;
    public boolean usableInWindow = true;
    public SQLAggregateAbility(boolean string, boolean date, boolean number, boolean bool) {
        this.strings = string;
        this.dates = date;
        this.numerics = number;
        this.booleans = bool;
    }
    public SQLAggregateAbility canGroup(boolean group) {
        this.usableInGroup = group;
        return this;
    }
    public SQLAggregateAbility canWindow(boolean window) {
        this.usableInWindow = window;
        return this;
    }
    public boolean supportsType(Type type) {
        if (type == null) return false;
        // Null and the geo, array, map and object types are never supported, and a type that
        // matches no case reaches the throw below.
        switch(type) {
        case STRING:
            return strings;
        case DATE:
        case DATEONLY:
        case DATETIMENOTZ:
            return dates;
        case BOOLEAN:
            return booleans;
        case TINYINT:
        case SMALLINT:
        case INT:
        case BIGINT:
        case FLOAT:
        case DOUBLE:
            return numerics;
        case GEOPOINT:
        case GEOMETRY:
        case ARRAY:
        case MAP:
        case OBJECT:
            return false;
        default:
            break;
        }
        throw new IncompatibleClassChangeError();
    }
    
}
