/*
 * Returns the current instant in UTC and ignores the bindings and any arguments.
 */
package com.google.refine.expr.functions.date;

import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;
import com.google.refine.grel.Documentation;
import com.google.refine.grel.Function;

import java.util.Properties;

public class Now implements Function {

    @Override
    public Object call(Properties bindings, Object[] args) {
        // The clock is read on each call, so two calls in one expression can return different
        // instants.
        return DateTime.now(DateTimeZone.UTC);
    }

    @Override
    public Documentation getDocumentation() {
        return new Documentation("GREL.FUNCTION.Now.DOCUMENTATION", "Returns the current time.")
                .withReturns("date")
                .withCategory("GREL.FUNCTIONS.CATEGORY.DATE", "Date functions");
    }
}
