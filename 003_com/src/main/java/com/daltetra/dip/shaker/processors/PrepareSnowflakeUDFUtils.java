/*
 * Decides whether a Snowflake connection may run translated steps as Java UDFs, and builds the SQL
 * that stages resources and creates functions before a run and removes them after it.
 * fillPrePostQueriesForUDF uploads each resource under a fresh per-run path in the configured
 * stage and creates each function with imports from that path. It then appends function drops and
 * a single REMOVE of that path to the post-queries.
 */
package com.daltetra.dip.shaker.processors;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.shaker.sql.ShakerSQLTranslator;
import com.daltetra.dip.shaker.sql.SnowflakeUDFProcessorTranslator;
import com.daltetra.dip.utils.PathUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class PrepareSnowflakeUDFUtils {

    /**
     * True only when the dialect id is "Snowflake", the params are SnowflakeConnection.Params and
     * useJavaUDF is set; a null connection, params or dialect gives false.
     */
    public static boolean canUseSnowflakeUDF(final AbstractSQLConnection conn) {
        if (conn == null || conn.getParams() == null || conn.getDialect() == null) {
            return false;
        } else if ("Snowflake".equals(conn.getDialect().getId())
                && conn.getParams() instanceof SnowflakeConnection.Params) {
            final SnowflakeConnection.Params sfParams = (SnowflakeConnection.Params) conn.getParams();
            return sfParams.useJavaUDF;
        }
        return false;
    }

    public static void fillPrePostQueriesForUDF(final AbstractSQLConnection connRaw,
            ShakerSQLTranslator.TranslatorResult translatorResult, final List<String> preQueries, final List<String> postQueries) {
        // The cast throws ClassCastException for any other connection type, so callers check
        // canUseSnowflakeUDF first.
        final SnowflakeConnection conn = (SnowflakeConnection) connRaw;
        final String stage = conn.params.javaUDFStage;
        if (StringUtils.isBlank(stage)) {
            throw new IllegalArgumentException(
                    "Cannot use Java functions in Snowflake: you must specify a writable stage");
        }
        // A random UUID gives each run its own folder, so uploads from separate runs do not share
        // files and the final REMOVE clears only this run. With javaUDFPathInStage "udf" the
        // joined text is "udf/shaker-run-" plus the UUID, and a blank path gives "/shaker-run-"
        // plus the UUID, before PathUtils adjusts the slashes.
        final UUID uuid = UUID.randomUUID();
        final String runPathInStage = PathUtils.makeLeadingNoTrailing(
                StringUtils.defaultIfBlank(conn.params.javaUDFPathInStage, "") + "/shaker-run-" + uuid.toString());

        final List<String> puts = translatorResult.snowflakeUDFResources.stream()
                .map(res -> String.format("PUT file://%s @%s%s%s AUTO_COMPRESS=false SOURCE_COMPRESSION=NONE; \n",
                        res.file, stage, runPathInStage, res.targetPath))
                .collect(Collectors.toList());
        final List<String> removes = Lists.newArrayList();
        // A REMOVE is emitted only when at least one resource was uploaded.
        if (!translatorResult.snowflakeUDFResources.isEmpty()) {
            removes.add(String.format("REMOVE @%s%s;\n", stage, runPathInStage));
        }

        final List<String> creates = new ArrayList<>();
        final List<String> deletes = new ArrayList<>();
        for (SnowflakeUDFProcessorTranslator.SnowflakeFunctionDef func : translatorResult.snowflakeUDFs) {
            final String imports = func.imports.stream()
                    .map(res -> String.format("'@%s%s/%s'", stage, runPathInStage, res))
                    .collect(Collectors.joining(","));
            creates.add(String.format(
                    "CREATE FUNCTION %s (%s) returns %s LANGUAGE JAVA RUNTIME_VERSION = '17' IMPORTS = (%s) HANDLER='%s';\n",
                    func.name, func.inputDeclaration, func.outputType, imports, func.handler));
            deletes.add(String.format("DROP FUNCTION %s (%s)", func.name, func.typesDeclaration));
        }
        // Uploads precede the CREATE statements whose IMPORTS name them; afterwards the functions
        // are dropped before the files they import are removed.
        preQueries.addAll(puts);
        preQueries.addAll(creates);
        postQueries.addAll(deletes);
        postQueries.addAll(removes);
    }
}
