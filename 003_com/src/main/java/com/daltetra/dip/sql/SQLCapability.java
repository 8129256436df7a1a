/*
 * Holds an immutable yes-or-no capability verdict with an optional reason, built directly or
 * through the two factory methods.
 */
package com.daltetra.dip.sql;

public class SQLCapability {
    public final boolean capable;
    public final String reason;

    public SQLCapability(boolean compatible, String reason) {
        this.capable = compatible;
        this.reason = reason;
    }

    public static SQLCapability ok() {
        // A positive verdict leaves the reason null.
        return new SQLCapability(true, null);
    }

    public static SQLCapability nok(String reason) {
        return new SQLCapability(false, reason);
    }
}
