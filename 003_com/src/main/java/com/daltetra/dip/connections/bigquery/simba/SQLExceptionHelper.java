/*
 * Decides whether a SQLException reports a rate-limit failure by searching for a fixed substring
 * in the message text of the exception and of every throwable its iterator reaches.
 */
package com.daltetra.dip.connections.bigquery.simba;

import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.base.Preconditions;

import java.sql.SQLException;
import java.util.Iterator;

public class SQLExceptionHelper {
    private static final String SQL_EXCEPTION_MESSAGE_RATE_LIMIT = "Exceeded rate limits";


    public static boolean containsRateLimitError(SQLException sqlException) {
        // A null argument fails fast here with NullPointerException.
        Preconditions.checkNotNull(sqlException);

        // The match is case-sensitive.
        if (ExceptionUtils.getMessageWithCauses(sqlException).contains(SQL_EXCEPTION_MESSAGE_RATE_LIMIT)) {
            return true;
        }

        // check the underlying exceptions in the chain
        for (Iterator<Throwable> iter = sqlException.iterator(); iter.hasNext(); ) {
            Throwable underlyingException = iter.next();
            // The iterator also reaches exceptions chained with setNextException.
            if (ExceptionUtils.getMessageWithCauses(underlyingException).contains(SQL_EXCEPTION_MESSAGE_RATE_LIMIT)) {
                return true;
            }
        }

        return false;
    }
}
