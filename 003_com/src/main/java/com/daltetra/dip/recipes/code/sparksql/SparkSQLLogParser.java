/*
 * Watches Spark SQL log lines for one known analysis error and remembers its error code. Once set,
 * the code is kept for all later lines. Callers read it through the synchronized getter.
 */
package com.daltetra.dip.recipes.code.sparksql;

import com.daltetra.dip.spark.SparkCodes;
import com.daltetra.dip.utils.DKUtils;

import java.io.IOException;
import java.util.regex.Pattern;

public class SparkSQLLogParser implements DKUtils.LineSubscription {

    private static final Pattern sparkSqlUnionSupportPattern = Pattern.compile("^org\\.apache\\.spark\\.sql\\.AnalysisException: missing ALL at 'SELECT' near '\\<EOF\\>'; line \\d+ pos \\d+$");

    private SparkCodes lastExplainableError;

    public synchronized SparkCodes getLastExplainableError() {
        return lastExplainableError;
    }

    public void close() throws IOException {
    }

    @Override
    public synchronized void handle(String line, boolean replace) throws IOException {
        // matches() requires the whole line to fit the pattern, so a line with any prefix before
        // the exception text is not recognised.
        if (sparkSqlUnionSupportPattern.matcher(line).matches()) {
            lastExplainableError = SparkCodes.ERR_SPARK_SQL_LEGACY_UNION_SUPPORT;
        }
    }
}
