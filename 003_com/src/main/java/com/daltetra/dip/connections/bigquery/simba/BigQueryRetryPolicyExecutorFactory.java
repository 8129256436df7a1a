/*
 * Builds retry executors that re-run a BigQuery job call when it fails with a rate-limit error.
 * The client mode picks how that error is recognised: SQL mode checks a SQLException through
 * SQLExceptionHelper, and REST mode asks the BigQueryException itself. The factory method looks up
 * the mode's predicate, sets a fixed 2-second delay, and returns a typed executor whose run method
 * forwards to the inherited retry loop.
 */
package com.daltetra.dip.connections.bigquery.simba;

import com.daltetra.dip.connections.helpers.RetryExceptionPolicyExecutor;
import com.daltetra.dip.connections.helpers.RetryPolicyExecutor;
import com.daltetra.dip.connections.helpers.RetryPolicyExecutorFactory;
import com.daltetra.dip.sql.bigquery.BigQueryException;
import com.daltetra.dip.sql.bigquery.JobResource;
import com.daltetra.dss.shadelib.com.google.common.base.Predicate;
import com.daltetra.dss.shadelib.com.google.common.collect.ImmutableMap;

import java.sql.SQLException;
import java.util.Map;

public class BigQueryRetryPolicyExecutorFactory extends RetryPolicyExecutorFactory {

    public enum BigQueryClientMode {
        SQL,
        REST
    }

    /**
     * One rate-limit test per client mode. Both enum values are present, so only a null mode
     * misses the lookup below.
     */
    private static final Map<BigQueryClientMode, Predicate<Exception>> BIGQUERY_EXCEPTION_RATE_LIMIT_PREDICATE_MAP = ImmutableMap.of(
            BigQueryClientMode.SQL, (e) -> e instanceof SQLException && SQLExceptionHelper.containsRateLimitError((SQLException) e),
            BigQueryClientMode.REST, (e) -> e instanceof BigQueryException && ((BigQueryException)e).containsRateLimitError()
    );

    public static BigQueryRetryExceptionPolicyExecutor createRetryRateLimitExceptionPolicyExecutor(BigQueryClientMode bigQueryMode) {
        if (!BIGQUERY_EXCEPTION_RATE_LIMIT_PREDICATE_MAP.containsKey(bigQueryMode)) {
            throw new IllegalArgumentException("Invalid BigQueryClientMode value: " + bigQueryMode);
        }
        // retryOn and withDelay return the same instance typed as the abstract base, so the cast
        // back is safe. No multiplier or retry cap is set, so the default of 100 attempts applies,
        // with 2000 ms between them. Counters live on the instance, so each call returns a fresh
        // executor.
        return (BigQueryRetryExceptionPolicyExecutor) new BigQueryRetryExceptionPolicyExecutor()
                .retryOn(BIGQUERY_EXCEPTION_RATE_LIMIT_PREDICATE_MAP.get(bigQueryMode))
                .withDelay(2_000);
    }

    public static class BigQueryRetryExceptionPolicyExecutor extends RetryExceptionPolicyExecutor {
        /**
         * Narrows the generic execute to a JobResource result and a BigQueryException failure, so
         * callers get typed exceptions.
         */
        public JobResource run(final RetryPolicyExecutor.Callable<JobResource, BigQueryException> runnable)
                throws BigQueryException, InterruptedException {
            return execute(runnable);
        }
    }
}
