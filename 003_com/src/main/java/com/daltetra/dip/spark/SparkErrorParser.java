package com.daltetra.dip.spark;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class SparkErrorParser {

    private SparkErrorParser() {
    }

    /**
     * The first matching rule sets the code: message patterns first, then driver OOM, then a
     * fallback by language. A language other than pyspark or scala leaves the error without a
     * code.
     */
    public static void enrichError(String language, SerializedError error) {
        logger.info("Enriching error message:" + error.message);
        // Missing kafka jars: check for 'Failed to find data source' + 'kafka' in message
        if (messageMatchesRE(error, "Failed to find data source.*kafka")) {
            error.withCode(SparkCodes.ERR_SPARK_MISSING_KAFKA_JARS);
            return;
        }

        // check for 'java.lang.IllegalArgumentException' + 'Illegal pattern component.*\\bXXX\\b' in message
        if (messageMatchesRE(error, "java.lang.IllegalArgumentException.*Illegal pattern component.*\\bXXX\\b")) {
            error.withCode(SparkCodes.ERR_SPARK_COMMONS_LANG3_JAR_CONFLICT);
            return;
        }

        // check for 'Job aborted due to stage failure' + 'Lost task' + 'java.lang.OutOfMemoryError' in message
        if (messageMatchesRE(error, "Job aborted due to stage failure.*Lost task.*java.lang.OutOfMemoryError")) {
            error.withCode(SparkCodes.ERR_SPARK_FAILED_TASK_OOM);
            return;
        }

        // check for 'Job aborted due to stage failure' + 'Lost task' + 'ExecutorLostFailure' +
        // 'Container killed by YARN for exceeding memory limits' in message
        if (messageMatchesRE(error,
                "Job aborted due to stage failure.*Lost task.*ExecutorLostFailure.*Container killed by YARN for exceeding memory limits")

        ) {
            error.withCode(SparkCodes.ERR_SPARK_FAILED_YARN_KILLED_MEMORY);
            return;
        }

        // Only an exact message matches, so a heap OOM with any extra text falls through to the
        // language fallback.
        if ("java.lang.OutOfMemoryError".equals(error.errorType) && "Java heap space".equals(error.message)) {
            error.withCode(SparkCodes.ERR_SPARK_FAILED_DRIVER_OOM);
            return;
        }


        List<String> patternsToMatchInLog = new ArrayList<>();
        patternsToMatchInLog.add("Container killed by YARN for exceeding memory limits");

        // language must be non-null, since equals is called on it.
        if (language.equals("pyspark")) {
            error.withCode(SparkCodes.ERR_SPARK_PYSPARK_CODE_FAILED_UNSPECIFIED);
            return;
        } else if (language.equals("scala")) {
            error.withCode(SparkCodes.ERR_SPARK_SCALA_CODE_FAILED_UNSPECIFIED);
            return;

        }

    }

    /**
     * Uses find, so the pattern may match anywhere in the message. Without DOTALL, '.' does not
     * cross line breaks, so the parts must sit on one line. A blank message never matches.
     */
    static boolean messageMatchesRE(SerializedError error, String pattern) {
        if (StringUtils.isBlank(error.message)) {
            return false;
        }
        Pattern p = Pattern.compile(pattern);
        return p.matcher(error.message).find();
    }


    private static DKULogger logger = DKULogger.getLogger("dku.spark.errors.parser");

}
