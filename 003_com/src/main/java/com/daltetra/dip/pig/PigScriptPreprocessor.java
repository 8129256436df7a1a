/*
 * Turns a user's Pig script into one that can run on the cluster. It strips comments, checks every
 * input and output dataset of the subgraph, and rewrites each DKULOAD and DKUSTORE statement into
 * a Pig LOAD or STORE on the dataset's HDFS location. It then puts REGISTER jars, SET properties
 * and compression commands in front, and substitutes flow and project variables. Call
 * setHandleOptionalDeps first if needed, then preprocess, and only then read getPreprocessed,
 * getHDFSPathSubstitutions and getDkuStoreMapping. getLoadFor and getStoreFor fill the shared
 * lists extraConf, hdfsPaths and dkuStoreMapping as side effects, so they are meant to run inside
 * preprocess.
 */
package com.daltetra.dip.pig;

import com.daltetra.dip.cluster.ClusterProperty;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.HadoopSettings;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.FormatParams;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.RunnableSubgraph;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.utils.FlowVariables;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.FSProviderCodes;
import com.daltetra.dip.datasets.fs.HDFSDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.DataStoreIOException;
import com.daltetra.dip.formats.avro.AvroFormatMeta;
import com.daltetra.dip.formats.avro.SchemaConverter;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.hadoop.MapredCompressionSetter;
import com.daltetra.dip.hive.HdfsPathSubstitution;
import com.daltetra.dip.input.DatasetHandlerFactory;
import com.daltetra.dip.input.formats.csv.CSVFormatConfig;
import com.daltetra.dip.input.formats.parquet.ParquetFormatMeta;
import com.daltetra.dip.partitioning.FilePartitioner;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.variables.VariablesContext;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.fs.Path;
import org.json.JSONObject;

public class PigScriptPreprocessor {
    
    /**
     * Each classpath entry from DKU_PIG_CP is tested with find against these patterns. The leading
     * slash and the trailing $ limit each match to the jar's file name. The patterns do not
     * overlap (avro- must be followed by digits, so avro-mapred only matches its own pattern), so
     * each jar is registered at most once.
     */
    static Pattern[] interestingJarPatterns = new Pattern[] {
        Pattern.compile("\\/avro-[0-9.]+\\.jar$"),
        Pattern.compile("\\/avro-mapred-[0-9.]+\\.jar$"),
        Pattern.compile("\\/jackson-core-asl-[0-9.]+\\.jar$"),
        Pattern.compile("\\/jackson-mapper-asl-[0-9.]+\\.jar$"),
        Pattern.compile("\\/json-simple-[0-9.]+\\.jar$"),
        Pattern.compile("\\/piggybank.jar$"),
        Pattern.compile("\\/parquet.*.jar$")
    };
    
    /**
     * Matches a whole statement, including its semicolon. Group 1 is the alias, a run of
     * non-whitespace before '='. Group 2 is the dataset name between single quotes, which cannot
     * contain a quote. For "a = dkuload 'mydata';" (any case), the alias is a and the name is
     * mydata.
     */
    static Pattern load = Pattern.compile("([^\\s]*)\\s*=\\s*DKULOAD\\s+'([^']*)'\\s*;", Pattern.CASE_INSENSITIVE);
    /**
     * For "DKUSTORE b INTO 'out';", group 1 is the relation b and group 2 is the dataset name out.
     * The semicolon is consumed, so the replacement must supply its own.
     */
    static Pattern save = Pattern.compile("DKUSTORE\\s+([^\\s]*)\\s+INTO\\s+'([^']*)'\\s*;", Pattern.CASE_INSENSITIVE);

    /**
     * A valid Pig field name is a letter followed by letters, digits or underscores. "col_1"
     * passes; "1col" and "my-col" are rejected in getLoadFor.
     */
    private static Pattern pigLatinNamePattern = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]*$");

    private static DKULogger logger = DKULogger.getLogger("dku.flow.pig");

    
    /**
     * Remove comments from Pig Scripts
     */
    public static String stripComments(String s) {
        StringBuilder sb = new StringBuilder();
        boolean inString = false;
        // On garde les newlines pour ne pas changer la numerotation des lignes
        boolean inMLComment = false;
        boolean inSLComment = false;
        // pc and nc are the previous and next characters, with '\0' at either end of the string,
        // so the two-character markers can be tested without bounds checks.
        for (int i = 0; i < s.length(); ++i)  {
            char pc = i > 0 ? s.charAt(i-1) : '\0';
            char c = s.charAt(i);
            
            char nc = (i+1) < s.length() ? s.charAt(i+1) : '\0';
            
            if (inMLComment) {
                if (c == '\n') {
                    sb.append(c);
                } else if (c == '*' && nc == '/') {
                    inMLComment = false;
                    i++;
                }
            } else if (inSLComment) {
                if (c == '\n') {
                    inSLComment = false;
                    sb.append(c);
                }
            } else if (c == '\'') {
                if (inString) {
                    if (pc == '\\') {
                        // count the run of backslashes right before the quote
                        boolean escaped = true;
                        for (int j = i - 2; j > 0 && s.charAt(j) == '\\'; j--)
                            escaped = !escaped;
                        if (!escaped) {
                            inString = false;
                        }
                        sb.append(c);
                    } else {
                        inString = false;
                        sb.append(c);
                    }
                } else {
                    inString = true;
                    sb.append(c);
                }
            } else if (c == '/') {
                if (!inString && nc == '*') {
                    inMLComment = true;
                    i++;
                } else {
                    sb.append(c);
                }
            } else if (c == '-' && nc == '-') {
                if (!inString) {
                    inSLComment = true;
                    i++;
                } else {
                    sb.append(c);
                }
            } else { 
                sb.append(c);
            }
        }
        return sb.toString();
    }
    
    /**
     * Returns the 1-based line that contains a character offset, counting each line's length plus
     * one for its newline. For "ab\ncd" and offset 3, the first line brings cnt to 3 (not past 3)
     * and the second to 6, so the result is 2. An offset of -1 gives 1 for a non-empty script and
     * 0 for an empty one.
     */
    private static int convertOffsetToLine(String s, int offset) {
        Scanner scanner = new Scanner(s);
        int cnt = 0, line = 0;
        while (scanner.hasNextLine()) {
            cnt += scanner.nextLine().length() + 1;
            line++;
            if (cnt > offset) 
                break;
        }
        scanner.close();
        return line;
    }
    
    
    /**
     * authCtx is used to build every dataset handler and to pick the cluster settings.
     */
    private final AuthCtx authCtx;
    /**
     * In validation mode, every load and store uses PigStorage(','), whatever the dataset format.
     */
    private final boolean validationMode;
    
    private DatasetsDAO dao;
    private RunnableSubgraph subgraph;
    private String projectKey;
    private boolean handleOptionalDeps;
    private String pigScript;
    /**
     * Stays null until preprocess finishes without error.
     */
    private String preprocessed = null;
    
    /**
     * One entry is added per DKUSTORE, pairing the temporary write location with the final one on
     * the output's file system.
     */
    private List<HdfsPathSubstitution> hdfsPaths = Lists.newArrayList();
    /**
     * One entry per DKUSTORE, in script order, pairing the dataset's full name with the relation
     * stored into it.
     */
    private List<DatasetRelationMapping> dkuStoreMapping = new ArrayList<DatasetRelationMapping>();    
    /**
     * File system properties from each dataset handler built during load and store rewriting. They
     * are added once per handler, with no removal of duplicates, and emitted as SET commands.
     */
    private List<SimpleKeyValue> extraConf = Lists.newArrayList();
    private VariablesContext context;
    

    public PigScriptPreprocessor(AuthCtx authCtx, DatasetsDAO dao, VariablesContext context, String projectKey, RunnableSubgraph subgraph, String pigScript, boolean validationMode) {
        this.authCtx = authCtx;
        this.dao = dao;
        this.context = context;
        this.projectKey = projectKey;
        this.subgraph = subgraph;
        this.pigScript = pigScript;
        this.validationMode = validationMode;
    }
    
    /**
     * Must be called before preprocess. It makes missing inputs or partitions load an empty
     * placeholder folder instead of failing enumeration.
     */
    public void setHandleOptionalDeps() {
        this.handleOptionalDeps = true;
    }
    
    /**
     * Appends the Pig declaration from PigSchemaTools.toPigType for one column to the AS list,
     * with a comma in front unless the list is empty.
     */
    private String updateAS(String as, SchemaColumn sc) {
        if (as.length() > 0) {
            as = as + ",";
        }
        as = as + PigSchemaTools.toPigType(sc, true);
        return as;
    }
    
    /**
     * Returns an empty string when DKU_PIG_CP is unset. Each matching jar gives "REGISTER <path>;
     * ", with ';' in the path escaped as "\;" because an unescaped semicolon would end the Pig
     * statement.
     */
    public String getRegisterJars() {
        StringBuilder sb = new StringBuilder();
        
        String pigCP = System.getenv("DKU_PIG_CP");
        if(pigCP != null) {
            String[] pigJars = DKUtils.parseClassPath(pigCP);
            // we only want certain libraries
            for (String jarPath : pigJars) {
                for (Pattern pattern: interestingJarPatterns) {
                    if (pattern.matcher(jarPath).find()) {
                        sb.append("REGISTER " + jarPath.replace(";", "\\;") + "; ");
                    }
                }
            }
        }
        return sb.toString();
    }
    
    /**
     * Picks the Pig load function for the dataset's format. CSV is accepted only with
     * NO_ESCAPE_NO_QUOTE, and its separator is placed as-is between single quotes. Avro gets a
     * JSON options object holding the dataset schema converted to Avro. Single quotes in that JSON
     * are escaped because it sits inside a quoted Pig string literal.
     */
    private String getUsingLoad(Dataset dataset, String formatType, FormatParams formatParams) throws Exception {
        if (validationMode) {
            return "PigStorage(',')";
        }
        
        if (formatType.equals("csv")) {
            CSVFormatConfig config = (CSVFormatConfig) formatParams;
            if (config.style != CSVFormatConfig.CSVStyle.NO_ESCAPE_NO_QUOTE) {
                throw ErrorContext.iaef("CSV quoting style %s is not supported for Pig. Only NO_ESCAPE_NO_QUOTE is supported", config.style);
            } else {
                String sep = config.getSeparatorStr();
                return "PigStorage(" + "'" + sep + "')"; // 1st arg is the delimiter
            }
        } else if(formatType.equals("parquet")) {
            return "parquet.pig.ParquetLoader";
        } else if (formatType.equals(AvroFormatMeta.META.getType())) {
            JSONObject pigAvroConfig = new JSONObject();
            pigAvroConfig.put("schema", new JSONObject(SchemaConverter.convertSchema(dataset.getSchema()).toString()));
            pigAvroConfig.put("debug", 5);
            return "org.apache.pig.piggybank.storage.avro.AvroStorage('" + pigAvroConfig.toString().replace("'", "\\'") + "')";
        } else {
            throw new Exception("Unsupported format " + formatType + " for Pig input");
        }
    }

    
    /**
     * Mirror of getUsingLoad for the store side, with the same CSV restriction and Avro schema
     * handling. Parquet is recognised here through ParquetFormatMeta's type.
     */
    private String getUsingStore(Dataset dataset, String formatType, FormatParams formatParams) throws Exception {
        if (validationMode) {
            return "PigStorage(',')";
        }
        
        if (formatType.equals("csv")) {
            CSVFormatConfig config = (CSVFormatConfig) formatParams;
            if (config.style != CSVFormatConfig.CSVStyle.NO_ESCAPE_NO_QUOTE) {
                throw ErrorContext.iaef("CSV quoting style %s is not supported for Pig. Only NO_ESCAPE_NO_QUOTE is supported", config.style);
            } else {
                String sep = config.getSeparatorStr();
                return "PigStorage(" + "'" + sep + "')"; // 1st arg is the delimiter
            }
        } else if(formatType.equals(ParquetFormatMeta.META.getType())) {
            return "parquet.pig.ParquetStorer";
        } else if(formatType.equals(AvroFormatMeta.META.getType())) {
            JSONObject pigAvroConfig = new JSONObject();
            pigAvroConfig.put("schema", new JSONObject(SchemaConverter.convertSchema(dataset.getSchema()).toString()));
            pigAvroConfig.put("debug", 5);
            return "org.apache.pig.piggybank.storage.avro.AvroStorage('" + pigAvroConfig.toString().replace("'", "\\'") + "')";
        } else {
            throw new Exception("Unsupported format " + formatType + " for Pig output");
        }
    }
    
    public String getLoadFor(String datasetName) throws Exception {
        DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, datasetName);
        FlowDataset dataset = subgraph.getSourceDataset(loc.getFullName());
        if (dataset == null) {
            throw ErrorContext.iaef("Unknown input in Pig recipe : %s - Did you declare it as a Flow input ?", datasetName);
        } else {
            
            SerializedDataset sd = dao.getMandatory(loc);
            Dataset spec = Dataset.fromSerialized(sd);
            
            // Schema
            String as = "";
            if (spec.getSchema() != null) {
                Schema schema = spec.getSchema();                    
                for (SchemaColumn col : schema.getColumns()) {
                    if (pigLatinNamePattern.matcher(col.getName()).matches()) {
                        // Good
                    } else {
                        // Error !
                        throw ErrorContext.iaef("The dataset \"%s\" cannot be used as input of a Pig recipe: column \"%s\" is not a valid Pig field name. Pig field names must start with an alphabetic character, and then they can have zero or more alphabetic, numeric, or _ (underscore) characters.", datasetName, col.getName());
                    }
                    // The column name is pushed onto ErrorContext so that a type conversion
                    // failure names the column. The finally block pops it even when updateAS
                    // throws.
                    ErrorContext.push("column " + col.getName());
                    try {
                        as = updateAS(as, col);
                    } finally {
                        ErrorContext.pop();
                    }
                }
            }
            
            // Use
            String using = getUsingLoad(spec, spec.getFormatType(), spec.getFormatParams());
            
            // Can we use HDFS ?
            if (DatasetInspector.canHDFS(spec)) {
                String url = null;
                // The handler is closed when this block ends, so everything it provides (extra
                // conf, paths, enumeration) is gathered inside it.
                try (HDFSDatasetHandler handler = (HDFSDatasetHandler) DatasetHandlerFactory.build(authCtx, spec)) {
                    extraConf.addAll(handler.getFSExtraConf());
    
                    String rootPathWithinAuthority = handler.getEffectiveDatasetRootWithinAuthority();
                    logger.info("HDFS root path " + rootPathWithinAuthority);
                    // A trailing slash is added so that partition globs and the root URL are
                    // joined as a folder path.
                    if (!rootPathWithinAuthority.endsWith("/")) {
                        rootPathWithinAuthority += "/";
                    }
                    if (spec.getPartitioningSchema().isPartitioned()) {
                        // Preconditions fails with IllegalArgumentException when the subgraph
                        // holds no source partitions for a partitioned input.
                        Preconditions.checkArgument(subgraph.getSourcePartitions(dataset) != null, "Source partition is null");
                        // for partitioned dataset, we make a comma-separated list of 'globs' matching the partitions (full url, scheme + authority included).
                        url = makeUrlForPartitioned(dataset, spec, handler, rootPathWithinAuthority);
                    } else {
                        url = makeUrlForNotPartitioned(dataset, handler, rootPathWithinAuthority);
                    }
                }
                
                return "LOAD '" + url + "' USING " + using +  (as.length() > 0 ? (" AS (" + as + ")") : "") + ";";
            } else {
                throw new Exception("Unsupported input " + spec.getType());
            }
        }
    }
    
    private String makeUrlForNotPartitioned(FlowDataset dataset, HDFSDatasetHandler handler, String rootPathWithinAuthority) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        if (handleOptionalDeps) {
            List<FSPath> datasetPaths;
            try {
                datasetPaths = handler.enumerateFilesystem();
            } catch (DataStoreIOException e) {
                if (e.getCode() == FSProviderCodes.ERR_FSPROVIDER_ROOT_PATH_DOES_NOT_EXIST) {
                    logger.info("Dataset totally empty");
                    datasetPaths = null;
                } else {
                    throw e;
                }
            }
            if (datasetPaths == null) {
                logger.infoV("Dataset %s does not exist and optional deps --> replacing it by a fake load", dataset.getFullName());
                String emptyPath = PathUtils.concatLNT(handler.getConnectionRootPathWithinAuthority(), "__dku_empty_folder");
                // Created through the impersonated file system, so the placeholder belongs to the
                // user the job runs as.
                handler.getImpersonatedFS().mkdirs(new Path(emptyPath));
                handler.getImpersonatedFS().createNewFile(new Path(emptyPath + "/dku_empty_file"));
                return handler.getFullyQualifiedHDFSPath(emptyPath + "/*");
            } else {
                return handler.getFullyQualifiedHDFSPath(rootPathWithinAuthority);
            }
        } else {
            return handler.getFullyQualifiedHDFSPath(rootPathWithinAuthority);
        }
    }
    
    /**
     * Builds one glob per source partition: the partitioning schema's shell-glob relative path
     * under the dataset root. Each glob is then fully qualified and all are joined with commas,
     * which Pig LOAD accepts as several paths. With optional deps, a partition whose path does not
     * exist is replaced by the same placeholder glob used in makeUrlForNotPartitioned. Several
     * missing partitions therefore repeat that glob.
     */
    private String makeUrlForPartitioned(FlowDataset dataset, Dataset spec, HDFSDatasetHandler handler, String rootPathWithinAuthority) throws IOException, InterruptedException, DKUSecurityException, CodedException {
        List<String> globs = new ArrayList<>();
        for (Partition p : subgraph.getSourcePartitions(dataset)) {
            String thisPartitionGlob = null;
            if (handleOptionalDeps) {
                List<FSPath> partitionPaths;
                try {
                    partitionPaths = handler.enumeratePartition(p, handler.getEnumerationSettings());
                } catch (DataStoreIOException e) {
                    if (e.getCode() == FSProviderCodes.ERR_FSPROVIDER_PATH_DOES_NOT_EXIST) {
                        logger.info("Dataset totally empty");
                        partitionPaths = null;
                    } else {
                        throw e;
                    }
                }
                if (partitionPaths == null) {
                    logger.infoV("Partition %s does not exist in dataset %s and optional deps --> replacing it by a fake load", p.id(), dataset.getFullName());
                    String emptyPath = PathUtils.concatLNT(handler.getConnectionRootPathWithinAuthority(), "__dku_empty_folder");
                    handler.getImpersonatedFS().mkdirs(new Path(emptyPath));
                    handler.getImpersonatedFS().createNewFile(new Path(emptyPath + "/dku_empty_file"));
                    thisPartitionGlob = emptyPath + "/*";
                }
            }
            if (thisPartitionGlob == null) {
                thisPartitionGlob = PathUtils.concatLNT(rootPathWithinAuthority, FilePartitioner.computePartitionRelPathAsShellGlob(p, spec.getPartitioningSchema()));
            }
            logger.info("Add " + p + " -> " + thisPartitionGlob);
            globs.add(thisPartitionGlob);
        }
        List<String> fullyQualifiedGlobs = Lists.newArrayList();
        for (String glob : globs) {
            fullyQualifiedGlobs.add(handler.getFullyQualifiedHDFSPath(glob));
        }
        return StringUtils.join(fullyQualifiedGlobs, ",");
    }

    public String getStoreFor(String alias, String datasetName) throws Exception {
        DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, datasetName);
        FlowDataset dataset = subgraph.getTargetDataset(loc.getFullName());
        if (dataset == null) {
            throw ErrorContext.iaef("Unknown output in Pig recipe : %s - Did you declare it as a Flow output ?", datasetName);
        } else {

            SerializedDataset sd = dao.getMandatory(loc);
            Dataset spec = Dataset.fromSerialized(sd);
            
            String url = null;
            if (DatasetInspector.canHDFS(spec)) {
                
                try (HDFSDatasetHandler handler = (HDFSDatasetHandler)DatasetHandlerFactory.build(authCtx, spec)) {
                    extraConf.addAll(handler.getFSExtraConf());
                    String outPath = handler.getFullyQualifiedRootPath();
                    if(!outPath.endsWith("/")) {
                        outPath += "/";
                    }
                    String partitionOut = FilePartitioner.computePartitionRelPathAsFolder(subgraph.getTargetPartition(dataset), spec.getPartitioningSchema());
                    String outTmpPath = outPath.substring(0, outPath.length() - 1) + "__dkutmp__/" + partitionOut;
                    String outFinalPath = outPath + partitionOut;
    
                    hdfsPaths.add(new HdfsPathSubstitution(HadoopLoader.getFS(handler.getConnectionRootSchemeAndAuthority(), handler.getFSExtraConf()), outTmpPath, outFinalPath));
                    url = outTmpPath; 
                }

            } else {
                throw new Exception("Unsupported output " + spec.getType());
            }
            // Unlike getLoadFor, the USING clause is computed only after the HDFS check has
            // passed.
            return "STORE " + alias + " INTO '" + url + "' USING " + getUsingStore(spec, spec.getFormatType(), spec.getFormatParams())+ ";";
        }
    }

    /**
     * Flow partitioning variables are applied first, then project variables through
     * context.expand. Each flow variable is also appended as a trailing "-- FLOW VARIABLE" comment
     * line. These lines remain in the final script because comment stripping has already run, and
     * the substitution that follows also applies to them.
     */
    private String substVariables(String script) throws IOException, CodedException, DKUSecurityException {
        // substitute the flow variables
        Map<String, String> flowSubst = new HashMap<String, String>();
        FlowVariables.addPartitioningVariables(authCtx, flowSubst, subgraph, dao);
        for (Map.Entry<String, String> av : flowSubst.entrySet()) {
            script += "\n;-- FLOW VARIABLE " + av.getKey() + " =  " + av.getValue() + "\n";
        }
        script = FlowVariables.substitute(flowSubst, script);

        // substitute the project variables
        script = context.expand(script);

        return script;
    }

    public void preprocess() throws Exception {
        // A null or blank script becomes empty, so the matchers below always get a string.
        pigScript = stripComments(StringUtils.defaultIfBlank(pigScript, ""));

        // Every input is validated before any rewriting: readability, Pig format compatibility,
        // HDFS access and schema. A failure here is thrown directly, not wrapped in
        // BadReplacementException.
        for (FlowDataset fds : subgraph.getSourceDatasets()) {
            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, fds.getFullName());
            SerializedDataset sd = dao.getMandatory(loc);
            Dataset dataset = Dataset.fromSerialized(sd);
            DatasetInspector.checkDataset(authCtx, dataset);

            // Check Pig compat
            PigSchemaTools.PigCompatibilityStatus status = PigSchemaTools.isFormatCompatible(dataset);
            if (!status.compatible) {
                throw ErrorContext.iaef("Dataset %s cannot be used for Hive: %s", fds.getFullName(), status.reason);
            }

            // Check in-out compat
            if (!DatasetInspector.canHDFS(dataset)) {
                throw ErrorContext.iaef("dataset %s cannot be accessed through HDFS", fds.getFullName());
            }
            
            // Check schema compat
            PigSchemaTools.checkPigSchemaCompatibility(dataset);
        }
        
        // Outputs get the same checks, except the format check, and each one is inspected for
        // compression before the commands are generated.
        MapredCompressionSetter compressionSetter = new MapredCompressionSetter();
        for (FlowDataset fds : subgraph.getTargetsDatasets()) {
            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, fds.getFullName());
            SerializedDataset sd = dao.getMandatory(loc);
            Dataset dataset = Dataset.fromSerialized(sd);
            DatasetInspector.checkDataset(authCtx, dataset);

            // Check in-out compat
            if (!DatasetInspector.canHDFS(dataset)) {
                throw ErrorContext.iaef("dataset %s cannot be accessed through HDFS", fds.getFullName());
            }
            
            // Check schema compat
            PigSchemaTools.checkPigSchemaCompatibility(dataset);
            
            // check compression
            compressionSetter.inspectOutputDataset(dataset);
        }
        
        StringBuilder out = new StringBuilder();
        
        // The compression commands go into out before the load pass. They become part of the
        // rewritten pigScript and end up after the REGISTER and SET lines.
        out.append(compressionSetter.getCompressionCommands(true));
        
        // Substitute Loads --------------------------------------------------------- 

        int curOffset=0, start=-1, end=-1;
        try {
            Matcher loadMatcher = load.matcher(pigScript);
            curOffset = 0;
            // find(curOffset) searches from the end of the previous match. The text between
            // matches is copied verbatim and each DKULOAD statement becomes "alias = LOAD ...;".
            while (loadMatcher.find(curOffset)) {
                start = loadMatcher.start();
                end = loadMatcher.end();        
                out.append(pigScript.substring(curOffset, start));

                // Start of command
                String alias = loadMatcher.group(1);
                String ipinName = loadMatcher.group(2);        
        
                out.append(alias + " = " + getLoadFor(ipinName));

                // End of command
                curOffset = end;
            }
            out.append(pigScript.substring(curOffset));
            pigScript = out.toString();
            // The save pass runs over the script as rewritten by the load pass.
            out.setLength(0);

            // Substitute Saves --------------------------------------------------------- 

            Set<String> dkuStores = new HashSet<>();
            Matcher saveMatcher = save.matcher(pigScript);
            curOffset = 0;
            while (saveMatcher.find(curOffset)) {
                start = saveMatcher.start();
                end = saveMatcher.end();        
                out.append(pigScript.substring(curOffset, start));

                // Start of command
                String alias = saveMatcher.group(1);
                String opinName = saveMatcher.group(2);        

                // A dataset named twice in DKUSTORE is rejected, even when both statements store
                // the same relation.
                if (dkuStores.contains(opinName)) {
                    throw ErrorContext.iaef("'%s' can only be written to once", opinName);
                } else {
                    dkuStores.add(opinName);
                }
                
                out.append(getStoreFor(alias, opinName));
                
                DatasetRelationMapping mapping = new DatasetRelationMapping();
                mapping.dataset = DatasetLocUtils.resolveSmart(projectKey, opinName).getFullName();
                mapping.relation = alias;
                dkuStoreMapping.add(mapping); 
                
                // End of command
                curOffset = end;
            }
            out.append(pigScript.substring(curOffset));

            //  SET common properties
            StringBuilder extraConfSb = new StringBuilder();
            // Values are placed between single quotes without escaping. Dataset file system
            // properties come before the cluster's admin properties.
            for(SimpleKeyValue kv : extraConf) extraConfSb.append("SET " + kv.key + " '" + kv.value + "'; ");
            
            // settings from admin
            HadoopSettings hadoopSettings = (new ClusterSelector()).selectForProject(authCtx, projectKey).getHadoopSettings(); 
            for(ClusterProperty kv : hadoopSettings.extraConf) {
                extraConfSb.append("SET " + kv.key + " '" + kv.value + "'; ");
            }
            
            // The final script is, in order: REGISTER lines, SET lines, compression commands, then
            // the rewritten body with variables substituted.
            preprocessed = getRegisterJars()
                    + extraConfSb.toString()
                    + substVariables(out.toString());

            return;
        } catch (Exception e) {
            // Every failure in the rewriting phase is wrapped with a line number. start is the
            // offset of the last matched statement, or -1 if none matched, and it is looked up in
            // the current pigScript, which after the load pass is the rewritten script.
            throw new BadReplacementException(e.getMessage(), e, convertOffsetToLine(pigScript, start));
        }
    }
    
    /**
     * Returns the live list filled by getStoreFor, empty before preprocess.
     */
    public List<HdfsPathSubstitution> getHDFSPathSubstitutions() {
        return hdfsPaths;
    }

    /**
     * Prints the script to standard output before returning it. It is null if preprocess has not
     * completed.
     */
    public String getPreprocessed() {
        System.out.println("PREPROCESSED SCRIPT\n" + preprocessed);
        return preprocessed;
    }

    /**
     * Returns the live list filled during the save pass of preprocess.
     */
    public List<DatasetRelationMapping> getDkuStoreMapping() {
        return dkuStoreMapping;
    }
    
}
