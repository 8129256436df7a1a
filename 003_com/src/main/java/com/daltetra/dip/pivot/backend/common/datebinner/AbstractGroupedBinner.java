/*
 * Base for cyclic binners that group dates by one calendar field, such as hour of day, read in
 * UTC. A bin id is the field value minus offset(), and the SQL value is the bin id plus offset(),
 * so each conversion undoes the other. For example, day of month 15 gives bin 14, and bin 14 gives
 * SQL value 15.
 */
package com.daltetra.dip.pivot.backend.common.datebinner;

import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeFieldType;
import com.daltetra.dss.shadelib.org.joda.time.chrono.GJChronology;

public abstract class AbstractGroupedBinner extends AbstractDateBinner {

    abstract DateTimeFieldType timeField();

    abstract int offset();

    @Override
    public long getBinStartTimestamp(long binId){
        return 0;
    }

    @Override
    public long getBinEndTimestamp(long binId) {
        return 0;
    }

    /**
     * Reads timeField from the timestamp in UTC with the GJ chronology.
     */
    long getUnitValue(long timestamp) {
        return new DateTime(timestamp, GJChronology.getInstanceUTC()).get(timeField());
    }

    long getBinIdFromUnitValue(long numberOfUnits) {
        return numberOfUnits - offset();
    }

    @Override
    public long getBinIdFromSqlValue(long sqlValue) {
        return getBinIdFromUnitValue(sqlValue);
    }

    @Override
    public long getSqlValueFromBinId(long binId) {
        return binId + offset();
    }

    /**
     * The column goes to the date-part extraction without truncation.
     */
    @Override
    String datePartExpression(String input, SQLDialect dialect) {
        return input;
    }

    /**
     * Materialization is needed only when the bins are not in natural order.
     */
    @Override
    public boolean requireMaterializationForSqlEngine(boolean naturallyOrdered) {
        return !naturallyOrdered;
    }

    @Override
    public boolean requireJoinForSqlEngine() {
        return false;
    }

}
