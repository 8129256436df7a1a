/*
 * Decides whether a SQLException reports a BigQuery rate-limit error by searching,
 * case-sensitively, for a fixed phrase in the text ExceptionUtils.getMessageWithCauses builds for
 * the exception, then for each throwable its iterator yields, which are the chained SQLExceptions
 * and their causes.
 */
package com.daltetra.dip.connections.bigquery;

import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.base.Preconditions;

import java.sql.SQLException;
import java.util.Iterator;

public class SQLExceptionHelper {

    private static final String SQL_EXCEPTION_MESSAGE_RATE_LIMIT = "Exceeded rate limits";

    public static boolean containsRateLimitError(SQLException sqlException) {
        // A null argument fails here with NullPointerException.
        Preconditions.checkNotNull(sqlException);
        if (ExceptionUtils.getMessageWithCauses(sqlException).contains(SQL_EXCEPTION_MESSAGE_RATE_LIMIT)) {
            return true;
        }
        Iterator<Throwable> iter = sqlException.iterator();
        while (iter.hasNext()) {
            if (ExceptionUtils.getMessageWithCauses(iter.next()).contains(SQL_EXCEPTION_MESSAGE_RATE_LIMIT)) {
                return true;
            }
        }
        return false;
    }
}
