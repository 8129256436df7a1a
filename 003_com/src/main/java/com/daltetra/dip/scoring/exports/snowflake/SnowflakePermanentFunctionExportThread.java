/*
 * A background task that publishes a saved model as a permanent Snowflake Java function. It reads
 * the prediction type from the model folder and builds the scoring and wrapper jars in a temporary
 * folder. It then uploads each file to the connection's Java UDF stage with PUT. Finally it runs
 * CREATE FUNCTION with those files as imports and the wrapper class as handler, then commits.
 */
package com.daltetra.dip.scoring.exports.snowflake;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.scoring.builders.Build;

import java.io.File;
import java.io.IOException;
import java.sql.Statement;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class SnowflakePermanentFunctionExportThread extends SimpleFutureThread<Void> {
    private final SnowflakeConnection conn;
    private final FullModelId fmi;
    /**
     * Inserted as given into the CREATE FUNCTION statement.
     */
    private final String functionName;

    public SnowflakePermanentFunctionExportThread(AuthCtx authCtx, SnowflakeConnection conn, FullModelId fmi, String functionName) {
        super(authCtx);
        this.conn = conn;
        this.fmi = fmi;
        this.functionName = functionName;
    }

    @Override
    protected Void compute() throws Exception {

        /* Read the model type from the pipeline meta */

        File resources = fmi.getModelFolder().getAbsoluteFile();
        Build.DssPipelineMeta meta = Build.pipelineMeta(resources.toURI().toURL());
        // Without a type, JarsBuilder cannot pick a base model, so the task fails before
        // compiling.
        if (meta.type == null) {
            throw new IOException("Failed to parse a valid type from the dss_pipeline_meta.json");
        }

        // The same suffix names the generated classes and the stage folder, which keeps this
        // export's files apart from other exports.
        String modelSuffix = SecretKeyGenerator.generate(16);

        /* Build a temporary working folder */

        File compilationFolder = FlowJobUtils.getTmpFolder("jar-compilation", "tmp");
        JarsBuilder jarsBuilder = new JarsBuilder(compilationFolder, fmi, modelSuffix);
        jarsBuilder.compileAndPackageJar(meta);

        /* Upload our jars to Snowflake */

        String stage = conn.params.javaUDFStage;
        // This check runs after the jars are built, so a missing stage is reported only after
        // compilation.
        if (StringUtils.isBlank(stage)) {
            throw new IllegalArgumentException("Cannot use Java functions in Snowflake: you must specify a writable stage");
        }

        // A blank path in stage defaults to empty before the exported-models folder name is
        // appended. PathUtils normalizes the result, and both the PUT targets and the import paths
        // use it.
        String runPathInStage = PathUtils.makeLeadingNoTrailing(StringUtils.defaultIfBlank(conn.params.javaUDFPathInStage, "") + "/exported-models-" + modelSuffix);

        try (SQLConnectionProvider.SQLConnectionWrapper wr = SQLConnectionProvider.newConnection(conn.getConnectionData_NT(owner, fmi.getProjectKey()), getOwner(), null)) {

            // Now we upload!
            for (File file:jarsBuilder.getFilesToUploadToSnowflake()) {
                // AUTO_COMPRESS=false: files are uploaded as-is, without gzip compression
                try (Statement st = wr.createStatement()) {
                    // Runs one statement per file. The target is the stage name followed by the
                    // run path and a trailing slash, and the imports below refer to each file by
                    // its own name in that folder.
                    st.execute(String.format("PUT file://%s @%s%s/ AUTO_COMPRESS=false; \n", file.getAbsolutePath(), stage, runPathInStage));
                }
            }

            /* Generate the create function statement */

            String imports = jarsBuilder.getFilesToUploadToSnowflake().stream()
                    .map(f -> String.format("'@%s%s/%s'", stage, runPathInStage, f.getName()))
                    .collect(Collectors.joining(","));

            try (Statement st = wr.createStatement()) {
                // The generated wrapper source does not define the handler method, so it is
                // inherited from the Snowflake base model the wrapper extends.
                st.execute(String.format(
                        "CREATE FUNCTION %s (input OBJECT) returns OBJECT LANGUAGE JAVA RUNTIME_VERSION = '17' IMPORTS = (%s) HANDLER='%s.snowflakePredictObject';\n",
                        functionName, imports, jarsBuilder.getClassFullyQualifiedName()));
            }

            // The commit happens only after the function is created. An exception before this
            // point leaves the try block without committing.
            wr.commit();
        }

        // The task type is Void, so there is no result to return.
        return null;
    }

    @Override
    public FuturePayload getPayload() {
        return null;
    }
}
