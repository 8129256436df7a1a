/*
 * Buckets values into fixed periods in SQL. The parent expression is divided by the subclass
 * period in seconds, floored, then multiplied back, which yields the start of each period.
 */
package com.daltetra.dip.pivot.backend.common.datebinner;

import com.daltetra.dip.sql.SQLDialect;

abstract class AbstractQuarterOfDateTimelineBinner extends AbstractDateTimelineBinner {

    @Override
    String buildExpression(String input, SQLDialect dialect) {
        return EBF.expr(super.buildExpression(input, dialect))
                .div(durationInSeconds())
                .floor()
                .time(durationInSeconds())
                .toSQL(dialect);
    }

    // region Privates

    private int durationInSeconds() {
        // Integer division to whole seconds, e.g. 900000 ms gives 900.
        return durationInMillis() / 1000;
    }

    // endregion
}
