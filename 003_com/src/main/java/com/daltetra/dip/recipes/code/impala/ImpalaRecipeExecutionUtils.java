/*
 * Runs an Impala statement chain on one connection with autocommit off, in a fixed order. For a
 * Parquet output it first sets the codec, then runs the optional pre-queries, pre-queries, the
 * main query and post-queries. Each statement gets its own Statement, closed right after, and goes
 * through the runner so it can be cancelled. Failures in optional pre-queries are logged and
 * skipped; a failure in any other statement propagates and stops the rest of the chain.
 */
package com.daltetra.dip.recipes.code.impala;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.input.formats.parquet.ParquetFormatConfig;
import com.daltetra.dip.input.formats.parquet.ParquetFormatMeta;
import com.daltetra.dip.recipes.code.sql.AbstractSQLQueryLikeRecipeRunner;
import com.daltetra.dip.utils.DKULogger;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class ImpalaRecipeExecutionUtils {

    private static DKULogger logger = DKULogger.getLogger("dip.impala.exec");

    public static void executeStatementsChainInImpala(SQLConnectionProvider.SQLConnectionWrapper conn, Dataset outputDataset, String transformedQuery, List<String> optionalPreSqlQuery, List<String> preSqlQuery, List<String> postSqlQuery, AbstractSQLQueryLikeRecipeRunner runner) throws SQLException {
        conn.setAutoCommit(false);
        
        /* If the output is parquet, set the compression codec from the dataset's format settings */

        if (outputDataset.getFormatType().equals(ParquetFormatMeta.META.getType())) {
            try (Statement stmt = conn.createStatement()) {
                // GZIP, SNAPPY and ZSTD map to their Impala codec names; any other compression
                // method, including LZO, leaves the codec as NONE.
                String compressionName = "NONE";
                if (outputDataset.getFormatParamsAs(ParquetFormatConfig.class).parquetCompressionMethod == ParquetFormatConfig.CompressionMethod.GZIP)
                    compressionName = "GZIP";
                else if (outputDataset.getFormatParamsAs(ParquetFormatConfig.class).parquetCompressionMethod == ParquetFormatConfig.CompressionMethod.SNAPPY)
                    compressionName = "SNAPPY";
                else if (outputDataset.getFormatParamsAs(ParquetFormatConfig.class).parquetCompressionMethod == ParquetFormatConfig.CompressionMethod.ZSTD)
                    compressionName = "ZSTD";

                runner.executeCancellableStatement(conn, stmt, "set COMPRESSION_CODEC=" + compressionName);
            }
        }

        // A null list is skipped; the same holds for the pre and post lists below.
        if (optionalPreSqlQuery != null) {
            for (String query : optionalPreSqlQuery) {
                try (Statement stmt = conn.createStatement()) {
                    runner.executeCancellableStatement(conn, stmt, query);
                } catch(Exception e) {
                    logger.warn("Optional pre-query statement failed", e);
                }
            }
        }

        // Unlike the optional list, an exception here is not caught, so the main query never runs
        // after a failed pre-query.
        if (preSqlQuery != null) {
            for (String query : preSqlQuery) {
                try (Statement stmt = conn.createStatement()) {
                    runner.executeCancellableStatement(conn, stmt, query);
                }
            }
        }

        try (Statement stmt = conn.createStatement()) {
            runner.executeCancellableStatement(conn, stmt, transformedQuery);
        }

        if (postSqlQuery != null) {
            for (String query : postSqlQuery) {
                try (Statement stmt = conn.createStatement()) {
                    runner.executeCancellableStatement(conn, stmt, query);
                }
            }
        }
    }

}
