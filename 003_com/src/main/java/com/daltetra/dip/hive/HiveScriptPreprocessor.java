/*
 * Turns a Hive recipe script into a runnable script and builds a separate init script to run
 * before it. The caller constructs it with the subgraph, the raw query and a tables handler. It
 * may then set the validation, forced-overwrite and output-suppression flags, and must call
 * preprocess before reading getInitQuery, getQuery, queryMayBeUsingWith, getIgnoredOutputTables or
 * getTargetsByTableName. preprocess checks each input and output dataset, lets the tables handler
 * prepare their Hive tables, gathers variables, substitutes ${...} references, rewrites dataset
 * names to Hive table names and turns DKU_INSERT or a leading SELECT into an insert into the first
 * target. Static helpers build the jar and UDF preamble, detect a forced MapReduce engine and
 * filter the properties sent to HiveServer2.
 */
package com.daltetra.dip.hive;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cluster.HiveSettings;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.RunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.utils.FlowVariables;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.hadoop.MapredCompressionSetter;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.recipes.code.hive.HiveQLQueryRecipeUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.HiveSQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sql.queries.Splitter;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.hproxy.utils.HiveUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrLookup;
import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.log4j.Logger;

// Preprocesses a Hive Query
public class HiveScriptPreprocessor {
    private final DatasetsDAO datasetsDAO;
    private RunnableSubgraph subgraph;
    private VariablesContext context;
    private boolean validationMode = false;

    /**
     * Filled only by preprocess, in this order: jar script, pre-statements, compression commands,
     * the tables handler's creation script, then post-statements. Each call appends, so a second
     * preprocess adds a second copy.
     */
    private StringBuilder initQuery = new StringBuilder();
    /**
     * Holds the raw user script until preprocess replaces it with the rewritten script.
     */
    private String hiveQuery;
    /**
     * Values consulted by the ${...} lookup. Later putAll calls overwrite earlier keys, so context
     * variables win over table, where-clause and partitioning variables of the same name.
     */
    private Map<String, String> additionalVariables = new HashMap<String, String>();
    /**
     * Maps a dataset's full name to the Hive table name that replaces it in every command.
     */
    private Map<String, String> tableNameSubsts = new HashMap<String, String>();
    /**
     * Keyed by resolved Hive table name. It stays empty when output table creation is suppressed.
     */
    private Map<String, FlowDataset> targetsByTableName = new HashMap<String, FlowDataset>();

    private boolean forceInsertOverwrite;
    private boolean suppressOutputTablesCreation;
    /**
     * Receives output table names only in validation mode, when an output has an empty schema.
     */
    private List<String> ignoredOutputTables = new ArrayList<String>();
    private final HiveMetastoreTablesHandler tablesHandler;

    private boolean addDkuUdf;
    private final AuthCtx authCtx;
    private final HiveSettings hiveSettings;
    
    /**
     * Computed at the end of preprocess. It stays false until then.
     */
    private boolean queryMayBeUsingWith;

    public HiveScriptPreprocessor(AuthCtx authCtx, DatasetsDAO dao, VariablesContext context, RunnableSubgraph subgraph, String hiveQuery, HiveMetastoreTablesHandler tablesHandler,  boolean addDkuUdf, HiveSettings hiveSettings) {
        this.authCtx = authCtx;
        this.datasetsDAO = dao;
        this.context = context;
        this.subgraph = subgraph;
        this.hiveQuery = hiveQuery;
        this.tablesHandler = tablesHandler;
        this.addDkuUdf = addDkuUdf;
        this.hiveSettings = hiveSettings;
    }

    public AuthCtx getAuthCtx() {
        return authCtx;
    }

    public void setValidationMode(boolean enabled) {
        this.validationMode = enabled;
    }

    public void setForceInsertOverwrite(boolean forceInsertOverwrite) {
        this.forceInsertOverwrite = forceInsertOverwrite;
    }

    public void setSuppressOutputTablesCreation(boolean suppressOutputTablesCreation) {
        this.suppressOutputTablesCreation = suppressOutputTablesCreation;
    }
    
    public String getInitQuery() {
        return initQuery.toString();
    }

    public String getQuery() {
        return hiveQuery;
    }
    
    public boolean queryMayBeUsingWith() {
        return queryMayBeUsingWith;
    }

    /**
     * Builds the statements that register jars and functions before the user query. Each statement
     * ends with ";\n", and any semicolon inside a jar path is escaped so it is not taken as a
     * statement end.
     */
    public static String getHiveJarScript(boolean addDkuUdf, HiveSettings hiveSettings) {
        StringBuilder sb = new StringBuilder();

        String installDir = ApplicationConfigurator.getInstallFolder();

        // The UDF jar is added only if it exists and its path has no space. Otherwise a warning is
        // logged and none of the DKU_ functions are created.
        if (addDkuUdf) {
            String dkuJar = installDir + "/lib/third/daltetra-hive-udf.jar";
            if (!new File(dkuJar).exists()) {
                logger.warn("Unable to find daltetra-hive-udf.jar");
            } else if (dkuJar.contains(" ")) {
                logger.warn("Path to daltetra-hive-udf.jar cannot contain spaces'");
            } else {
                sb.append("ADD JAR "+dkuJar.replace(";", "\\;")+";\n");
              //com.daltetra.hive.udf.arrays
                sb.append("CREATE TEMPORARY FUNCTION DKU_Collect_To_Array AS 'com.daltetra.hive.udf.arrays.UDAFCollectToArray';\n");
                sb.append("CREATE TEMPORARY FUNCTION DKU_Array_Count_Distinct AS 'com.daltetra.hive.udf.arrays.UDFArrayCountDistinct';\n");
                sb.append("CREATE TEMPORARY FUNCTION DKU_Array_Count_Equals AS 'com.daltetra.hive.udf.arrays.UDFArrayCountEquals';\n");
                sb.append("CREATE TEMPORARY FUNCTION DKU_Array_Get AS 'com.daltetra.hive.udf.arrays.UDFArrayGet';\n");
                sb.append("CREATE TEMPORARY FUNCTION DKU_Array_Int_Sum AS 'com.daltetra.hive.udf.arrays.UDFArrayIntSum';\n");
                sb.append("CREATE TEMPORARY FUNCTION DKU_Array_Join AS 'com.daltetra.hive.udf.arrays.UDFArrayJoin';\n");
                sb.append("CREATE TEMPORARY FUNCTION DKU_Array_Sub_Sequences AS 'com.daltetra.hive.udf.arrays.UDFArraySubSequences';\n");
                // com.daltetra.hive.udf.maps
                sb.append("CREATE TEMPORARY FUNCTION DKU_Count_Distinct_To_Map AS 'com.daltetra.hive.udf.maps.UDAFCountDistinctToMap';\n");
                sb.append("CREATE TEMPORARY FUNCTION DKU_Map_Group_Sum AS 'com.daltetra.hive.udf.maps.UDAFMapGroupSum';\n");
                sb.append("CREATE TEMPORARY FUNCTION DKU_Count_To_Map AS 'com.daltetra.hive.udf.maps.UDFCountToMap';\n");
                sb.append("CREATE TEMPORARY FUNCTION DKU_Map_Value_Filter_Lower_Than AS 'com.daltetra.hive.udf.maps.UDFMapValueFilterLowerThan';\n");
                sb.append("CREATE TEMPORARY FUNCTION DKU_Map_Value_Filter_Lower_Than AS 'com.daltetra.hive.udf.maps.UDFMapValueFilterLowerThan';\n");
                sb.append("CREATE TEMPORARY FUNCTION DKU_Map_Value_Filter_Top_N AS 'com.daltetra.hive.udf.maps.UDFMapValueFilterTopN';\n");
                // com.daltetra.hive.udf.maths
                sb.append("CREATE TEMPORARY FUNCTION DKU_Exponential_Smoothing_Moving_Average AS 'com.daltetra.hive.udf.maths.UDFExponentialSmoothingMovingAverage';\n");
                // com.daltetra.hive.udf.strings
                sb.append("CREATE TEMPORARY FUNCTION DKU_String_Sub_Sequences AS 'com.daltetra.hive.udf.strings.UDFStringSubSequences';\n");
                // com.daltetra.hive.udf.window
                sb.append("CREATE TEMPORARY FUNCTION DKU_Rank AS 'com.daltetra.hive.udf.window.Rank';\n");
                sb.append("CREATE TEMPORARY FUNCTION DKU_Last_Of_Group_According_To AS 'com.daltetra.hive.udf.window.UDAFLastOfGroupAccordingTo';\n");
                sb.append("CREATE TEMPORARY FUNCTION DKU_First_Of_Group_According_To AS 'com.daltetra.hive.udf.window.UDAFFirstOfGroupAccordingTo';\n");
            }
        }

        // Admin-configured jar and UDF statements are copied verbatim and closed with an extra ";"
        // line.
        if (StringUtils.isNotBlank(hiveSettings.auxJarsAndUdfs)) {
            sb.append("\n");
            sb.append(hiveSettings.auxJarsAndUdfs);
            sb.append("\n;\n");
        }


        // Adds the first avro jar found on the Hive classpath, after the DKU UDFs
        String hiveCP = System.getenv("DKU_HIVE_CP");
        // Only the first classpath entry ending in a plain "avro-<digits and dots>.jar" is added.
        // For example, "/lib/avro-1.7.7.jar" matches, while "/lib/avro-mapred-1.7.7.jar" does not.
        if (hiveCP != null) {
            String[] hiveJars = DKUtils.parseClassPath(hiveCP);
            Pattern avroJarPattern = Pattern.compile("\\/avro-[0-9.]+\\.jar$");
            for (String jarPath : hiveJars) {
                if (avroJarPattern.matcher(jarPath).find()) {
                    sb.append("ADD JAR "+jarPath.replace(";", "\\;")+";\n");
                    break;
                }
            }
        }

        return sb.toString();
    }

    public List<String> getIgnoredOutputTables() {
        return ignoredOutputTables;
    }

    public Map<String, FlowDataset> getTargetsByTableName() {
        return targetsByTableName;
    }

    /**
     * Fails fast unless the subgraph has at least one target and one source. It then fills
     * initQuery, the substitution maps and hiveQuery.
     */
    public void preprocess() throws Exception {

        if (subgraph.getTargets().size() == 0) {
            throw ErrorContext.iae("At least one output dataset is required");
        }
        
        if (subgraph.getSources().size() == 0) {
            throw ErrorContext.iae("At least one input dataset is required");
        }

        initQuery.append(getHiveJarScript(addDkuUdf, hiveSettings));
        
        if (StringUtils.isNotBlank(hiveSettings.initQueryPreStatements)) {
            initQuery.append("\n");
            initQuery.append(hiveSettings.initQueryPreStatements);
            initQuery.append("\n;\n");
        }
        
        FlowVariables.addPartitioningVariables(authCtx, additionalVariables, subgraph, datasetsDAO);
        HiveSQLDialect dialect = new HiveSQLDialect();
        FlowVariables.addWhereClauseVariables(additionalVariables, subgraph, datasetsDAO, dialect);
        // A local-metastore handler marks this run as validation for the SQL table variables.
        boolean isForValidation = this.tablesHandler instanceof HiveLocalMetastoreTablesHandler;
        // The subgraph must be a RecipeRunnableSubgraph, or this cast throws ClassCastException.
        SerializedRecipe recipe = ((RecipeRunnableSubgraph)subgraph).getRecipe().getModel();
        additionalVariables.putAll(FlowVariables.getSQLTableVariables(authCtx, recipe, isForValidation));
        additionalVariables.putAll(context.getAllVariables());

        MapredCompressionSetter compressionSetter = new MapredCompressionSetter();
        // With suppression on, the loop body never runs. No target table is prepared, no output
        // compression is inspected, and target dataset names are not rewritten in the query.
        List<FlowDataset> targetsDatasets = this.suppressOutputTablesCreation ? new ArrayList<FlowDataset>() : subgraph.getTargetsDatasets();
        for (FlowDataset fds : targetsDatasets) {
            logger.info("Preprocessing for output " + fds.getFullName());
            Dataset dataset = fds.getMandatory(this.datasetsDAO);
            HiveSchemaHandler.HiveCompatibilityStatus status = HiveSchemaHandler.isCompatible(authCtx, dataset);
            if (!status.compatible) {
                throw ErrorContext.iaef("Dataset %s cannot be used for Hive: %s", dataset.getFullName(), status.reason);
            }
            SQLUtils.SQLTable tableRef = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(dataset);
            // The same resolved table name serves two purposes: it keys the target lookup and
            // replaces the dataset's full name in the script.
            targetsByTableName.put(tableRef.getTable(), fds);
            tableNameSubsts.put(fds.getFullName(), tableRef.getTable());

            Partition targetPart = subgraph.getTargetPartitions().get(fds.getFullName());
            // The handler prepares the target table before the empty-schema check below. This
            // happens even for outputs that are then ignored.
            tablesHandler.preProcessTarget(fds, dataset, tableRef.getTable(), targetPart);
            compressionSetter.inspectOutputDataset(dataset);

            // An output with no columns is tolerated only in validation mode, where its table is
            // recorded as ignored. Otherwise the whole run fails.
            if (dataset.getSchema().getColumns().isEmpty()) {
                if (validationMode) {
                    logger.info("Output "+fds.getFullName()+" has no schema");
                    ignoredOutputTables.add(tableRef.getTable());
                } else {
                    throw ErrorContext.iaef("The schema of the output dataset '%s' is empty", fds.getFullName());
                }
            }
        }

        for (FlowDataset fds : subgraph.getSourceDatasets()) {
            logger.info("Preprocessing for input " + fds.getFullName());
            Dataset dataset = fds.getMandatory(this.datasetsDAO);
            HiveSchemaHandler.HiveCompatibilityStatus status = HiveSchemaHandler.isCompatible(authCtx, dataset);
            if (!status.compatible) {
                throw ErrorContext.iaef("Dataset %s cannot be used for Hive: %s", fds.getFullName(), status.reason);
            }

            // Inputs get no validation-mode leniency. A null or column-less schema always throws.
            if (dataset.getSchema() != null && dataset.getSchema().getColumns().size() != 0) {
                String tableName;
                // A dataset of the Hive query kind is referenced by its own name, not by a
                // resolved metastore table.
                if (DatasetInspector.isHiveQuery(dataset)) {
                    tableName = dataset.getName();
                } else {
                    SQLUtils.SQLTable tableRef = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(dataset);
                    tableName = tableRef.getTable();
                }
                tableNameSubsts.put(fds.getFullName(), tableName);

                List<Partition> sourceParts = subgraph.getSourcePartitions(fds);
                tablesHandler.preProcessSource(fds, dataset, tableName, sourceParts);
            } else {
                throw ErrorContext.iaef("Input dataset %s has no schema. ", dataset.getFullName());
            }
        }

        if(hiveSettings.addCompressionCommands) {
        	logger.info("Add commands to specify compression on outputs");
        	// The commands reflect the outputs inspected in the target loop above.
        	initQuery.append(compressionSetter.getCompressionCommands(false));
        } else {
        	logger.info("No compression command added");
        }

        // The creation script comes after the compression settings, so tables are created with
        // those settings in effect.
        initQuery.append(tablesHandler.getCreationScript());
        initQuery.append("\n");
        
        if (StringUtils.isNotBlank(hiveSettings.initQueryPostStatements)) {
            initQuery.append("\n");
            initQuery.append(hiveSettings.initQueryPostStatements);
            initQuery.append("\n;\n");
        }


        // Both ${hiveconf:X} and ${X} resolve to the same variable X. A name with no value returns
        // null, so StrSubstitutor leaves that reference unchanged in the text.
        StrSubstitutor subs = new StrSubstitutor(new StrLookup() {
            @Override
            public String lookup(String s) {
                if (s.startsWith("hiveconf:")) {
                    return additionalVariables.get(s.substring("hiveconf:".length()));
                } else {
                    return additionalVariables.get(s);
                }
            }
        });
        
        String substitutedHiveQuery = subs.replace(hiveQuery);
        // The splitter breaks the script only on semicolons outside the excluded portions. Any
        // semicolon still inside a piece sits in a comment or quoted string.
        Splitter splitter = new Splitter(   dialect.getSemicolonExclusionPortionFinders());
        String[] substitutedHiveQueries = splitter.splitNoTrim(substitutedHiveQuery);

        // When passed to Hive, the semicolumn that are in comments, within quotes or double quotes must be escaped
        List<String> cleanSubstitutedHiveQueries = Lists.newArrayList();
        for(String query : substitutedHiveQueries){
        	cleanSubstitutedHiveQueries.add(query.replace(";", "\\;"));
        }
        // Joining with plain ";" restores the real statement separators. For example, "SELECT ';'
        // FROM t; SELECT 1" becomes "SELECT '\;' FROM t; SELECT 1".
        substitutedHiveQuery = Joiner.on(";").join( cleanSubstitutedHiveQueries);

        
        StringBuilder processedScript = new StringBuilder();
        boolean firstSelectReplaced = false;
        boolean foundAtLeastOneSelect = false;
        boolean foundAtLeastOneWith = false;
        
        // DOTALL lets group 2 span newlines. Group 1 holds the leading whitespace, which is set
        // aside so that prefix checks look at the first word and the whitespace is restored
        // afterwards.
        Pattern spacePattern = Pattern.compile("^(\\s*)(.*)$", Pattern.DOTALL  );
        for (String command : HiveUtils.splitCommandsPreserveEscaping(substitutedHiveQuery)) {
            Matcher spaceMatcher = spacePattern.matcher(command);
            if(!spaceMatcher.matches()){
                continue;
            }
            String leadingSpaces = spaceMatcher.group(1);
            command = spaceMatcher.group(2);

            // Any command containing SELECT anywhere, in any letter case, counts. A WITH counts
            // only at the start of a command.
            foundAtLeastOneSelect |= StringUtils.containsIgnoreCase(command, "SELECT");
            foundAtLeastOneWith |= StringUtils.startsWithIgnoreCase(command, "WITH");
            for (Map.Entry<String, String> subst : tableNameSubsts.entrySet()) {
                // TODO SECURITY: don't allow subst if table is not Hive
                command = command.replaceAll("([^A-Za-z0-9_])"+subst.getKey() + "([^A-Za-z0-9_])", "$1"+subst.getValue()+"$2");
            }
            // DKU_INSERT is matched case-sensitively at the start of a command and is replaced
            // with an overwrite of the first target. Only one implicit insertion is allowed,
            // whether it came from DKU_INSERT or a prefixed SELECT.
            if (StringUtils.startsWith(command, "DKU_INSERT")) {
                if (firstSelectReplaced) {
                    throw ErrorContext.iae("Implicit insertion (or DKU_INSERT) can be used only once");
                }
                command = command.replaceFirst("DKU_INSERT", insertOverwriteFragment(Output.WriteMode.OVERWRITE));
                firstSelectReplaced = true;
            } else if (forceInsertOverwrite && StringUtils.startsWithIgnoreCase(command, "SELECT") && !firstSelectReplaced) {
                if (subgraph.getTargets().size() > 1) {
                    throw ErrorContext.iae("Query has multiple targets but no insert statement");
                }
                command = insertOverwriteFragment(Output.WriteMode.OVERWRITE) + " "+ command;
                firstSelectReplaced = true;
            }
            // Restores the original leading whitespace and re-terminates every command with ";".
            command = leadingSpaces + command;
            processedScript.append(command + ";");
        }

        if (!foundAtLeastOneSelect) {
            throw ErrorContext.iae("Query has no SELECT statement");
        }
        // True when some command begins with WITH and no command was turned into an insert.
        this.queryMayBeUsingWith =  foundAtLeastOneWith && !firstSelectReplaced;

        hiveQuery = processedScript.toString();
    }

    /**
     * Always inserts into the first target dataset, using that target's partition if there is one.
     * The tables handler decides whether the table name carries a database prefix.
     */
    protected String insertOverwriteFragment(Output.WriteMode writeMode) throws IOException {
        FlowDataset target = subgraph.getTargetsDatasets().get(0);
        Dataset targetDataset = target.getMandatory(this.datasetsDAO);
        return HiveQLQueryRecipeUtils.insertOverwriteFragment(targetDataset, subgraph.getTargetPartitions().get(targetDataset.getFullName()), writeMode, this.tablesHandler.shouldPrefixWithDbInInsert());
    }

    private static Logger logger = Logger.getLogger("dku.flow.hive");

    /**
     * Scans statements in order. It returns true only if "set hive.execution.engine=mr" appears
     * before any statement other than ADD JAR, CREATE TEMPORARY FUNCTION or USE. For example,
     * ["ADD JAR a.jar", "SET hive.execution.engine = MR;"] gives true, while ["SELECT 1", that
     * set] or an empty array gives false.
     */
    public static boolean checkIfEngineForcedToMR(String[] statements) {
        Pattern setToMr = Pattern.compile("^\\s*set\\s+hive\\.execution\\.engine\\s*=\\s*mr\\s*;?\\s*$", Pattern.CASE_INSENSITIVE);
        Pattern allowedBeforeSetToMr = Pattern.compile("^\\s*(add\\s+jar|create\\s+temporary\\s+function|use)\\s+.*$", Pattern.CASE_INSENSITIVE);
        for(String statement : statements) {
            if(setToMr.matcher(statement).matches()) {
                return true;
            } else if (!allowedBeforeSetToMr.matcher(statement).matches()) {
                // If we encounter a statement that is not allowed before "set hive.execution.engine=mr" we consider it's
                // a query and forget about "set hive.execution.engine=mr", thus final setting will also be considered to be
                // not "set hive.execution.engine = mr"
                return false;
            }
        }
        return false;
    }

    /**
     * Picks which extra filesystem properties are forwarded to HiveServer2. The blacklist defaults
     * to keys starting with "fs." or "yarn.", and the whitelist defaults to empty.
     */
    public static List<SimpleKeyValue> getFSExtraConfForHiveserver2(List<SimpleKeyValue> fsExtraConf) {
        // 1. Identify the properties that should be sent to the HS2
        String blacklistPropName = "dku.hiveserver2.properties.blacklist";
        String whilelistPropName = "dku.hiveserver2.properties.whitelist";
        String blacklist = ApplicationConfigurator.getParams().getParam(blacklistPropName, "^(fs|yarn)\\..*$");
        String whitelist = ApplicationConfigurator.getParams().getParam(whilelistPropName, "");
        // The list can override both filter patterns. If a key appears more than once, the last
        // value wins.
        for (SimpleKeyValue skv: fsExtraConf) {
            if (blacklistPropName.equals(skv.key)) {
                blacklist = skv.value;
            }
            if (whilelistPropName.equals(skv.key)) {
                whitelist = skv.value;
            }
        }

        // 2. Apply the filters
        Pattern blacklistPattern = StringUtils.isNotBlank(blacklist) ? Pattern.compile(blacklist) : null;
        Pattern whitelistPattern = StringUtils.isNotBlank(whitelist) ? Pattern.compile(whitelist) : null;

        Set<String> obviousBlacklist = Sets.newHashSet(blacklistPropName, whilelistPropName);

        List<SimpleKeyValue> clean = new ArrayList<>();
        // Each kept entry must not be one of the two control keys, must fully match the whitelist
        // when one is set, and must not fully match the blacklist. Input order is preserved. For
        // example, with the defaults "fs.defaultFS" is dropped and "hive.exec.parallel" is kept.
        for (SimpleKeyValue skv : fsExtraConf) {
            boolean keep = !obviousBlacklist.contains(skv.key);
            if (whitelistPattern != null && !whitelistPattern.matcher(skv.key).matches()) {
                keep = false;
            }
            if (blacklistPattern != null && blacklistPattern.matcher(skv.key).matches()) {
                keep = false;
            }
            if (keep) {
                clean.add(skv);
            }
        }

        return clean;
    }

}
