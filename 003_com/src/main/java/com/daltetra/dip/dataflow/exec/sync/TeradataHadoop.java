/*
 * Copies data between an HDFS dataset and a Teradata table, in either direction, by building a
 * TDCH command line, writing it into a temporary bash script and running that script with a
 * prepared environment. The static setCompatible decides whether the engine can be offered for a
 * dataset pair. run first calls init, which fixes the direction, the CSV separator, the connection
 * and the resolved credentials in instance fields that the later methods read. The command is
 * built in a fixed order: the shared prefix from getCommandBase, then the options for the
 * direction, then the split method and mapper count from TDCHParams. Before the script runs, the
 * output dataset's data is cleared, and for the Teradata-bound direction createManaged is also
 * called on it.
 */
package com.daltetra.dip.dataflow.exec.sync;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.TeradataConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.SISORecipeExecutor;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.BuiltinFSDatasets;
import com.daltetra.dip.datasets.fs.HDFSDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.BuiltinSQLDatasets;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.csv.CSVFormatExtractor;
import com.daltetra.dip.recipes.common.RecipeEngineStatus;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.impersonation.ImpersonationResolverService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class TeradataHadoop extends SISORecipeExecutor {
    @Autowired
    private PasswordEncryptionService cryptoService;

    @Autowired
    private ImpersonationResolverService impersonationService;

    @Autowired
    private ConnectionsDAO connectionsDAO;

    /**
     * Supplies the split mode and mapper count that run appends at the end of every command.
     */
    private TDCHParams params;
    /**
     * Filled by init, as are the three fields below it; the command builders and run read them, so
     * init must have run first, which run ensures.
     */
    private String csvSeparator;
    private TeradataConnection tdConnection;
    private ICredentialsService.BasicCredential tdCreds;
    /**
     * After init succeeds this is either HADOOP_TO_TERADATA or TERADATA_TO_HADOOP. It selects the
     * TDCH tool class, the command generator and whether createManaged is called.
     */
    private String engineVariant;

    /**
     * The defaults mean no -method option and two mappers passed as -nummappers.
     */
    public static class TDCHParams {
        public SplitMode splitMode = SplitMode.DEFAULT;
        public int numberOfExecutors = 2;
    }

    /**
     * Each constant except DEFAULT carries the value passed after -method. DEFAULT's method is
     * null, and run leaves -method out entirely for it.
     */
    enum SplitMode {
        DEFAULT(null),
        BY_HASH("split.by.hash"),
        BY_VALUE("split.by.value"),
        BY_PARTITION("split.by.partition"),
        BY_AMP("split.by.amp"),
        INTERNAL_FASTLOAD("internal.fastload");

        SplitMode(String m) {
            method = m;
        }

        private String method;

        public String getMethod() {
            return method;
        }
    }

    public TeradataHadoop(TDCHParams params) {
        this.params = params;
    }

    /**
     * Checks are applied in order of precedence. The tdch.enabled property must be the exact
     * string true (it defaults to false). The input must be unpartitioned. The pair must then be
     * HDFS to Teradata, which is recommended, or Teradata to HDFS, which is recommended only when
     * the HDFS output is CSV and otherwise stays selectable but carries an error status.
     */
    public static void setCompatible(Dataset inputDS, Dataset outputDS, RecipeEngineStatus status) {
        DatasetHandler.DatasetMeta<?,?> inputMeta = DatasetHandlerFactory.getMeta(inputDS);
        DatasetHandler.DatasetMeta<?,?> outputMeta = DatasetHandlerFactory.getMeta(outputDS);

        if (!"true".equals(ApplicationConfigurator.getProperty("tdch.enabled","false"))) {
            /* TDCH hasn't been explicitly enabled, disable */
            status.markAsNonSelectable("TDCH is disabled", RecipeEngineStatus.WarningLevel.WARN);
            return;
        }

        if(inputDS.getPartitioningSchema().isPartitioned()){
            status.setStatus("TDCH doesn't support partitioning", RecipeEngineStatus.WarningLevel.WARN);
            status.markAsNonSelectable("TDCH is disabled", RecipeEngineStatus.WarningLevel.WARN);
            return;
        }

        if (inputMeta == BuiltinFSDatasets.HDFS_META && outputMeta == BuiltinSQLDatasets.TERADATA_META) {
            status.recommended = true;
            status.isSelectable = true;

            status.variant = "HADOOP_TO_TERADATA";
            status.variantLabel = status.variant;
        }  else if (inputMeta == BuiltinSQLDatasets.TERADATA_META && outputMeta == BuiltinFSDatasets.HDFS_META) {
            status.isSelectable = true;

            status.variant = "TERADATA_TO_HADOOP";
            status.variantLabel = status.variant;
            if(outputDS.getFormatType().equals(CSVFormatExtractor.META.getType())){
                status.recommended = true;
            } else {
                status.setStatus("Dataset format not supported", RecipeEngineStatus.WarningLevel.ERROR);
            }
        } else {
            status.markAsNonSelectable("Needs a Teradata dataset and a HDFS dataset", RecipeEngineStatus.WarningLevel.ERROR);
        }
    }

    /**
     * Works out the direction from the two dataset types and reads the separator from whichever
     * side is HDFS. It then loads the connection named by the Teradata-side dataset and resolves
     * its basic credential using the input dataset's project key. Any other type pair throws
     * before the connection is looked up.
     */
    public void init() throws IOException, DKUSecurityException {
        DatasetHandler.DatasetMeta<?,?> inputMeta = DatasetHandlerFactory.getMeta(inputDS);
        DatasetHandler.DatasetMeta<?,?> outputMeta = DatasetHandlerFactory.getMeta(outputDS);

        String tdcnx = null;

        if (inputMeta == BuiltinFSDatasets.HDFS_META
                && outputMeta == BuiltinSQLDatasets.TERADATA_META) {

            // PUSH DOWN
            engineVariant = "HADOOP_TO_TERADATA";
            tdcnx = outputDS.getParams().getConnection();

            if(inputDS.getFormatType().equals(CSVFormatExtractor.META.getType())){
                csvSeparator = inputDS.getFormatParamsAs(CSVFormatConfig.class).getSeparatorStr();
            }

        } else if (inputMeta == BuiltinSQLDatasets.TERADATA_META
                && outputMeta == BuiltinFSDatasets.HDFS_META) {
            // FETCH DOWN
            engineVariant = "TERADATA_TO_HADOOP";
            tdcnx = inputDS.getParams().getConnection();

            // csvSeparator is set only when the HDFS-side dataset is CSV, in either direction. In
            // every other case it stays null and no -separator option is emitted.
            if(outputDS.getFormatType().equals(CSVFormatExtractor.META.getType())){
                csvSeparator = outputDS.getFormatParamsAs(CSVFormatConfig.class).getSeparatorStr();
            }

        } else {
            throw ErrorContext.iaef("Invalid input/output dataset types: %s and %s", inputDS.getType(), outputDS.getType());
        }

        // The named connection is cast, so a connection of another type throws ClassCastException
        // here.
        tdConnection = (TeradataConnection) connectionsDAO.getMandatoryConnection(authCtx, tdcnx);

        tdCreds = tdConnection.getFullyResolvedCredentials_fsLike(
                new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, inputDS.getProjectKey()),
                ICredentialsService.BasicCredential.class);
    }

    /**
     * Builds the prefix shared by both directions: hadoop jar with the tdch.jar path, the import
     * tool when reading from Teradata or the export tool when writing to it, -libjars, the JDBC
     * URL, the user and a password placeholder. The placeholder stays literal here; shellQuote
     * later double-quotes it so that bash expands the TDCH_PWD variable when the script runs.
     */
    private List<String> getCommandBase(Map<String, String> envVars, AbstractSQLDatasetHandler.AbstractSQLConfig sqlConfig) {
        List<String> cmd = new ArrayList<>();
        cmd.add("hadoop");
        cmd.add("jar");
        cmd.add(ApplicationConfigurator.getMandatoryProperty("tdch.jar"));
        if(engineVariant.equals("TERADATA_TO_HADOOP")) {
            cmd.add("com.teradata.connector.common.tool.ConnectorImportTool");
        } else {
            cmd.add("com.teradata.connector.common.tool.ConnectorExportTool");
        }
        cmd.add("-libjars");
        // -libjars takes a comma-separated list, so the Hive classpath's colons become commas. For
        // example, tdch.includes a.jar with DKU_HIVE_CP b.jar:c.jar gives a.jar,b.jar,c.jar.
        // DKU_HIVE_CP must be present, since replace is called on it directly.
        cmd.add(ApplicationConfigurator.getMandatoryProperty("tdch.includes") + "," + envVars.get("DKU_HIVE_CP").replace(":", ","));

        String dbCandidate = sqlConfig.schema;
        if(dbCandidate == null || dbCandidate.equals("null") || dbCandidate.isEmpty()) {
            dbCandidate = tdCreds.user;
        }

        cmd.add("-url");
        cmd.add("jdbc:teradata://" + tdConnection.params.host + "/database=" + dbCandidate);

        cmd.add("-username");
        cmd.add(tdCreds.user);

        cmd.add("-password");
        cmd.add("$TDCH_PWD");
        return cmd;
    }

    /**
     * Adds the import options: the HDFS root path as the target, the file format and job type
     * mapped from the output format, and the source table resolved in the input project. For hive
     * job types (orcfile, rcfile, sequencefile) it also passes the output schema's column names
     * joined by commas, and a Hive table definition.
     */
    private List<String> generateTeradataToHadoopCommand(HDFSDatasetHandler targetDSHandler,  Map<String, String> envVars) throws IOException, InterruptedException, DKUSecurityException {
        List<String> cmd = getCommandBase(envVars, inputDS.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class));

        Pair<String, String> fmt = dssFormatToTDCHFormatAndMode(outputDS.getFormatType());

        cmd.add("-targetpaths");
        cmd.add(targetDSHandler.getFullyQualifiedRootPath());
        cmd.add("-fileformat");
        cmd.add(fmt.first);
        cmd.add("-jobtype");
        cmd.add(fmt.second);
        cmd.add("-sourcetable");

        cmd.add(inputDS.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).getResolved(inputDS.getProjectKey()).table);

        if(fmt.second.equals("hive")) {
            cmd.add("-targetfieldnames");
            List<String> fieldNames = new ArrayList<>();
            for (SchemaColumn col : outputDS.getSchema().columns) {
                fieldNames.add(col.getName());
            }
            cmd.add(StringUtils.join(fieldNames, ","));
            cmd.add("-targettableschema");
            // The definition is flattened to a single line so the whole command in the script
            // stays on one line.
            cmd.add(HiveSchemaHandler.tableDefFromSchema(outputDS.getSchema()).replace("\n"," "));
        }

        if(csvSeparator != null) {
            cmd.add("-separator");
            cmd.add(csvSeparator);
        }

        return cmd;
    }

    /**
     * Counterpart for export: the HDFS root path as the source, the format and job type from the
     * input dataset's format, and the target table resolved in the output project. No field names
     * or Hive schema are passed, even for hive job types.
     */
    private List<String> generateHadoopToTeradataCommand(HDFSDatasetHandler sourceDSHandler, Map<String, String> envVars) throws IOException, InterruptedException, DKUSecurityException {
        List<String> cmd = getCommandBase(envVars, outputDS.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class));
        Pair<String, String> fmt = dssFormatToTDCHFormatAndMode(inputDS.getFormatType());

        cmd.add("-sourcepaths");
        cmd.add(sourceDSHandler.getFullyQualifiedRootPath());
        cmd.add("-fileformat");
        cmd.add(fmt.first);
        cmd.add("-jobtype");
        cmd.add(fmt.second);

        cmd.add("-targettable");
        cmd.add(outputDS.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class).getResolved(outputDS.getProjectKey()).table);
        if(csvSeparator != null) {
            cmd.add("-separator");
            cmd.add(csvSeparator);
        }
        return cmd;
    }

    /**
     * Maps a DSS format type to the TDCH file format and job type
     */
    private Pair<String, String> dssFormatToTDCHFormatAndMode(String dssFormatType) {
        // Only these five types are accepted; anything else, such as parquet, throws. For example,
        // avro gives (avrofile, hdfs), while orcfile gives (orcfile, hive), and hive is what makes
        // the import add field names and a table schema.
        switch (dssFormatType) {
            case "csv":
                return new Pair<>("textfile", "hdfs");
            case "orcfile":
                return new Pair<>("orcfile", "hive");
            case "rcfile":
                return new Pair<>("rcfile", "hive");
            case "avro":
                return new Pair<>("avrofile", "hdfs");
            case "sequencefile":
                return new Pair<>("sequencefile", "hive");
            default:
                throw ErrorContext.iae("Unsupported fileFormat for TDCH: " + dssFormatType);
        }
    }

    /**
     * The script is a shebang line followed by every argument, each shell-quoted and all joined by
     * spaces on one line. It is then marked executable, and if that fails an IOException is
     * raised.
     */
    private File writeTDCHScript(String[] cmd) throws IOException {
        AutoDelete tmpFolder = FlowJobUtils.getTmpFolder("tdch-engine", "tdch");
        File tmpScript = new File(tmpFolder, engineVariant + ".tdch.sh");
        FileUtils.write(tmpScript, "#!/bin/bash \n", true);
        List<String> quotedCmd = new ArrayList<>();
        for (String arg : cmd) {
            quotedCmd.add(shellQuote(arg));
        }
        FileUtils.write(tmpScript, StringUtils.join(quotedCmd, " "), true);
        if(!tmpScript.setExecutable(true)){
            throw new IOException("Couldn't make executable the TDCH Wrapper  " + tmpScript.getAbsolutePath());
        }
        return tmpScript;
    }

    /**
     * Single-quotes each argument so bash takes it literally, and writes an embedded quote as
     * close, escaped quote, reopen. For example, it's becomes 'it'\''s'. Only the password
     * placeholder is double-quoted, so that bash substitutes the environment variable.
     */
    private static String shellQuote(String arg) {
        if ("$TDCH_PWD".equals(arg)) {
            return "\"$TDCH_PWD\"";
        }
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    @Override
    public List<FlowRunnable> getRunnables() {
        // Returns an empty list; all the work happens in run.
        return Lists.newArrayList();
    }

    /**
     * Calls init and opens handlers for both datasets, closing them on exit. It then prepares the
     * child environment, builds the command for the current direction, appends the split options,
     * writes the script and runs it through bash in a temporary working directory, logging stdout
     * and stderr at INFO. Any IOException is rethrown wrapped with a TDCH-specific message.
     */
    @Override
    public void run() throws Exception {
        init();
        try (DatasetHandler inputDH = DatasetHandlerFactory.build(authCtx, inputDS);
             DatasetHandler dh = DatasetHandlerFactory.build(authCtx, outputDS)) {
            Map<String, String> envVars = DKUtils.getEnvironment();

            // When DKU_TDCH_CLASSPATH is set, it takes precedence over the Hive classpath as the
            // HADOOP_CLASSPATH for the hadoop launcher.
            if(envVars.get("DKU_TDCH_CLASSPATH") != null) {
                envVars.put("HADOOP_CLASSPATH", envVars.get("DKU_TDCH_CLASSPATH"));
            } else {
                envVars.put("HADOOP_CLASSPATH", envVars.get("DKU_HIVE_CP"));
            }
            // The script reads the password from the environment, not from its command line
            envVars.put("TDCH_PWD", tdCreds.password);

            // With impersonation enabled, the job runs as the Hadoop user mapped for the output
            // dataset's project and the current auth context.
            if(impersonationService.isEnabled()) {
                envVars.put("HADOOP_PROXY_USER",impersonationService.getTargetUser(outputDS.getProjectKey(), authCtx).hadoopUser);
            }

            List<String> cmd;
            if(engineVariant.equals("TERADATA_TO_HADOOP")) {
                // The HDFS side's handler is cast to HDFSDatasetHandler; init has already
                // established that this side is HDFS.
                cmd = generateTeradataToHadoopCommand((HDFSDatasetHandler)dh, envVars);
            } else if(engineVariant.equals("HADOOP_TO_TERADATA")) {
                cmd = generateHadoopToTeradataCommand((HDFSDatasetHandler)inputDH, envVars);
            } else {
                // init only ever leaves one of the two variants set, so this branch is not reached
                // once init has returned.
                throw new Error("unreachable");
            }

            // -method is left out for DEFAULT, while -nummappers is always passed, for example 2
            // with the default params.
            if(params.splitMode != SplitMode.DEFAULT) {
                cmd.add("-method");
                cmd.add(params.splitMode.getMethod());
            }
            cmd.add("-nummappers");
            cmd.add(""+params.numberOfExecutors);

            File scriptFile = writeTDCHScript(cmd.toArray(new String[0]));
            String[] command = new String[]{"/bin/bash", scriptFile.getAbsolutePath()};

            // The output is cleared before the transfer in both directions: the HDFS target when
            // importing, or the Teradata table when exporting, on which createManaged is then
            // called.
            dh.clearAllData();

            if(engineVariant.equals("HADOOP_TO_TERADATA")) {
                dh.createManaged();
            }

            logger.info("Running TDCH:" + StringUtils.join(command, " "));
            AutoDelete processDir = FlowJobUtils.getTmpFolder("tdch-engine", "tdch-out");
            DKUtils.ExecBuilder execBuilder = new DKUtils.ExecBuilder()
                    .withArgs(command)
                    .withEnv(envVars)
                    .withCwd(processDir)
                    .withOutputConsumer(new DKUtils.LoggingLineSubscription(Level.INFO))
                    .withErrorConsumer(new DKUtils.LoggingLineSubscription(Level.INFO))
                    .withCompletionHandler(
                            new DKUtils.SimpleExceptionExecCompletionHandler("TDCH sync process failed"));
            // Runs the script; the completion handler is built with the message TDCH sync process
            // failed for a failed process.
            execBuilder.exec();
        } catch(IOException e) {
            throw new IOException("TDCH engine execution failed ", e);
        }
    }

    private static Logger logger = org.apache.log4j.Logger.getLogger("dku.sync.tdch");
}
