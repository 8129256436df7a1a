/*
 * Bins timestamps into 15-second slots. It reuses the inherited second-level SQL date-part
 * expression rather than a rounding, and it labels slots to the second.
 */
package com.daltetra.dip.pivot.backend.common.datebinner;

import com.daltetra.dip.sql.DateRounding;
import com.daltetra.dip.sql.SQLDialect;

public class QuarterOfMinuteTimelineBinner extends AbstractQuarterOfDateTimelineBinner {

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
        // 15000 ms means each bin spans 15 seconds, a quarter of a minute.
        return 15000;
    }

    @Override
    String dateTemplate() {
        return "yyyy-MM-dd HH:mm:ss";
    }
}
