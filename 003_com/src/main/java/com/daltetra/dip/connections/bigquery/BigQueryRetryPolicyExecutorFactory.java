/*
 * Builds retry executors that retry on rate-limit errors, with the test chosen by client mode. SQL
 * mode inspects SQLExceptions through SQLExceptionHelper, and REST mode asks a BigQueryException
 * itself. The factory method takes an executor from the inherited
 * createRetryExceptionPolicyExecutor and configures it with the chosen predicate and a delay.
 */
package com.daltetra.dip.connections.bigquery;

import com.daltetra.dip.connections.helpers.RetryExceptionPolicyExecutor;
import com.daltetra.dip.connections.helpers.RetryPolicyExecutorFactory;
import com.daltetra.dip.sql.bigquery.BigQueryException;
import com.daltetra.dss.shadelib.com.google.common.base.Predicate;
import com.google.common.collect.ImmutableMap;

import java.sql.SQLException;
import java.util.Map;

public class BigQueryRetryPolicyExecutorFactory extends RetryPolicyExecutorFactory {

    public enum BigQueryClientMode {
        SQL,
        REST
    }

    /**
     * Each predicate checks the exception type first, so an exception of the other mode's type is
     * never judged rate limited.
     */
    private static final Map<BigQueryClientMode, Predicate<Exception>> BIGQUERY_EXCEPTION_RATE_LIMIT_PREDICATE_MAP =
            ImmutableMap.<BigQueryClientMode, Predicate<Exception>>of(BigQueryClientMode.SQL, new Predicate<Exception>() {
                        @Override
                        public boolean apply(final Exception exception) {
                            return (exception instanceof SQLException) && SQLExceptionHelper.containsRateLimitError((SQLException) exception);
                        }
                    },
                    BigQueryClientMode.REST, new Predicate<Exception>() {
                        @Override
                        public boolean apply(final Exception exception) {
                            return (exception instanceof BigQueryException) && ((BigQueryException) exception).containsRateLimitError();
                        }
                    }
            );

    public static RetryExceptionPolicyExecutor createRetryRateLimitExceptionPolicyExecutor(final BigQueryClientMode bigQueryMode) {
        // Both enum values are present in the map, so only a null mode fails here.
        // ImmutableMap.containsKey(null) returns false, giving an IllegalArgumentException instead
        // of a lookup result of null.
        if (!BIGQUERY_EXCEPTION_RATE_LIMIT_PREDICATE_MAP.containsKey(bigQueryMode)) {
            throw new IllegalArgumentException("Invalid BigQueryClientMode value: " + bigQueryMode);
        }

        return (RetryExceptionPolicyExecutor) createRetryExceptionPolicyExecutor()
                .retryOn(BIGQUERY_EXCEPTION_RATE_LIMIT_PREDICATE_MAP.get(bigQueryMode))
                .withDelay(2000);  // Wait for at least 2s
    }

}
