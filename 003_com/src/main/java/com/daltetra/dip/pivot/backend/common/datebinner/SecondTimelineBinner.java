/*
 * Bins timestamps into one-second slots. The SQL side uses the inherited second-level date-part
 * expression instead of a rounding, so dateRounding is replaced by an exception.
 */
package com.daltetra.dip.pivot.backend.common.datebinner;

import com.daltetra.dip.sql.DateRounding;
import com.daltetra.dip.sql.SQLDialect;

public class SecondTimelineBinner extends AbstractDateTimelineBinner {

    @Override
    DateRounding dateRounding() {
        throw new IllegalStateException("Should not be called since datePartExpression is overridden");
    }

    @Override
    String datePartExpression(String input, SQLDialect dialect) {
        return secondDatePartExpression(input, dialect);
    }

    @Override
    int durationInMillis() {
        // 1000 ms is one second per bin.
        return 1000;
    }

    @Override
    String dateTemplate() {
        return "yyyy-MM-dd HH:mm:ss";
    }
}
