/*
 * Prepares a KSQL recipe for a continuous activity. prepare_T loads and variable-expands the
 * recipe payload and checks that every main input and output is a Kafka streaming endpoint,
 * caching each endpoint and its Kafka connection in two maps. The other methods read those maps,
 * so prepare_T must run first. analyse splits the code into statements and classifies them with
 * three patterns. synchronizeInputOutputs creates, keeps or drops the matching KSQL streams and
 * tables, and getPreprocessedCode rewrites SELECT and INSERT INTO statements that target a known
 * endpoint into CREATE ... AS statements carrying that endpoint's properties.
 */
package com.daltetra.dip.recipes.streaming.ksql;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.KafkaConnection;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowStreamingEndpoint;
import com.daltetra.dip.dataflow.streaming.ContinuousActivity;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.sql.queries.QuotedPortionFinderFactory;
import com.daltetra.dip.sql.queries.QuotedPortionFinders;
import com.daltetra.dip.sql.queries.Splitter;
import com.daltetra.dip.streaming.endpoints.StreamingEndpointsRegistry;
import com.daltetra.dip.streaming.endpoints.kafka.KafkaStreamingEndpointParams;
import com.daltetra.dip.streaming.endpoints.model.StreamingEndpoint;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.variables.VariablesService;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class KsqlRecipePreprocessor {
    
    /**
     * Matches a push query: a select ending in "emit changes", optionally followed by "limit N".
     * DOTALL lets ".*" span lines, and matching ignores case.
     */
    public static final Pattern SELECT_PATTERN =
            Pattern.compile("^\\s*select\\s+.*\\s+emit\\s+changes(\\s+limit\\s+[0-9]+)?\\s*$", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Matches "insert into <name> <query> emit changes". Group 2 is an unquoted name, group 3 a
     * backticked one, and group 4 the query through "emit changes". For example, "insert into
     * orders select * from s emit changes" gives group 2 "orders" and group 4 "select * from s
     * emit changes". A trailing "limit N" does not match, so such a statement falls through to the
     * next checks.
     */
    public static final Pattern INSERT_INTO_PATTERN =
            Pattern.compile("^\\s*insert\\s+into\\s+(([^`\\s]+)|`([^`]+)`)\\s+(.*\\s+emit\\s+changes)\\s*$", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Same name groups as INSERT_INTO_PATTERN, but group 4 is the "(columns) values (...)" part of
     * a row insert.
     */
    public static final Pattern INSERT_VALUES_PATTERN =
            Pattern.compile("^\\s*insert\\s+into\\s+(([^`\\s]+)|`([^`]+)`)\\s+(\\(.*\\)\\s+values\\s+\\(.*\\))\\s*$", Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private VariablesService variablesService;
    @Autowired private ComputableFromRefService computableFromRefService;
    
    private final ContinuousActivity activity;
    private final AuthCtx authCtx;
    
    private SerializedRecipe recipe;
    private String code;
    
    public KsqlRecipePreprocessor(AuthCtx authCtx, ContinuousActivity activity, SerializedRecipe recipe) {
        this.authCtx = authCtx;
        this.activity = activity;
        this.recipe = recipe;
        
        // The instance is built with new rather than by Spring, so this call injects the DAO and
        // service fields. Without it, prepare_T would fail on a null recipesDAO or
        // variablesService.
        SpringUtils.getInstance().autowire(this);
    }
    
    
    /**
     * Kind of statement found by analyse. OTHER covers anything none of the three patterns match,
     * such as DDL or SET statements.
     */
    public static enum KsqlScriptStatementType {
        SELECT,
        INSERT_INTO,
        INSERT_VALUES,
        OTHER
    }
    /**
     * One split statement. statement is the full text. select is the full text for SELECT and
     * pattern group 4 for the two insert kinds. streamName is set only for the insert kinds and
     * stays null otherwise.
     */
    public static class KsqlScriptStatement {
        public KsqlScriptStatementType type;
        public String statement;
        public String select;
        public String streamName;
    }
    /**
     * Result of analyse. countByType has entries only for types that occurred, so readers need
     * getOrDefault or a null check.
     */
    public static class KsqlScriptAnalysis {
        public List<KsqlScriptStatement> statements = Lists.newArrayList();
        public Map<KsqlScriptStatementType, Integer> countByType = Maps.newHashMap();
    }
    
    // The following maps are indexed by streaming endpoint full name and KafkaConnection names
    private Map<String, StreamingEndpoint> streamingEndpoints = Maps.newHashMap();
    /**
     * Keyed by connection name, so endpoints that share a connection store it once; a later put
     * with the same name replaces the earlier one.
     */
    private Map<String, KafkaConnection> connections = Maps.newHashMap();
    
    
    /**
     * Reads the stored payload for the activity's project and recipe, then delegates to the
     * two-argument overload with the recipe given to the constructor.
     */
    public void prepare_T() throws Exception {
        logger.info("Getting payload for " + activity.projectKey + "  " + activity.recipeId);
        String code = recipesDAO.getPayloadOrNull(activity.projectKey, activity.recipeId);
        assert(code != null);
        
        prepare_T(recipe, code);
    }
    
    /**
     * Replaces the recipe, stores the variable-expanded code and fills both maps. Any input or
     * output that is not a Kafka streaming endpoint throws, which leaves the maps partly filled.
     */
    public void prepare_T(
            SerializedRecipe recipe,
            String payload) throws Exception {
        this.recipe = recipe;
        // Expansion happens once here, so analyse and the preprocessing methods all work on the
        // expanded text, not the raw payload.
        this.code = variablesService.getContext(activity.projectKey).expandAllowUnresolved(payload);
        
        for (SerializedRecipe.RecipeInput input : recipe.getInputsForRole("main")) {
            FlowComputable computable = computableFromRefService.get(activity.projectKey, input.ref);
            if (!(computable instanceof FlowStreamingEndpoint)) {
                throw new Exception("KSQL recipe only accepts streaming endpoint inputs (" + computable.getFullId() + " is " + computable.getType() + ")");
            }
            StreamingEndpoint se = ((FlowStreamingEndpoint)computable).getStreamingEndpoint();
            if (!"kafka".equals(se.type)) {
                throw new Exception("KSQL recipe only accepts kafka streaming endpoint inputs (" + se.id + " is " + se.type + ")");
            }
            // Writes the expanded parameters back into the endpoint, so every later getParamsAs
            // call on this endpoint reads expanded values.
            se.setParams(StreamingEndpointsRegistry.getMeta(se).getExpandedParams(authCtx, recipe.projectKey, se, KafkaStreamingEndpointParams.class));
            KafkaStreamingEndpointParams params = se.getParamsAs(KafkaStreamingEndpointParams.class);
            KafkaConnection connection = ConnectionsDAO.get()
                    .getMandatoryConnectionAs(authCtx, params.connection, KafkaConnection.class);
            streamingEndpoints.put(se.getFullId(), se);
            connections.put(connection.name, connection);
        }
        
        // Outputs go through the same checks as inputs and land in the same maps, so an endpoint
        // used as both input and output is stored once under its full id.
        for (SerializedRecipe.RecipeOutput output : recipe.getOutputsForRole("main")) {
            FlowComputable computable = computableFromRefService.get(activity.projectKey, output.ref);
            if (!(computable instanceof FlowStreamingEndpoint)) {
                throw new Exception("KSQL recipe only accepts streaming endpoint outputs (" + computable.getFullId() + " is " + computable.getType() + ")");
            }
            StreamingEndpoint se = ((FlowStreamingEndpoint)computable).getStreamingEndpoint();
            if (!"kafka".equals(se.type)) {
                throw new Exception("KSQL recipe only accepts kafka streaming endpoint outputs (" + se.id + " is " + se.type + ")");
            }
            se.setParams(StreamingEndpointsRegistry.getMeta(se).getExpandedParams(authCtx, recipe.projectKey, se, KafkaStreamingEndpointParams.class));
            KafkaStreamingEndpointParams params = se.getParamsAs(KafkaStreamingEndpointParams.class);
            KafkaConnection connection = ConnectionsDAO.get()
                    .getMandatoryConnectionAs(authCtx, params.connection, KafkaConnection.class);
            streamingEndpoints.put(se.getFullId(), se);
            connections.put(connection.name, connection);
        }
    }
    
    public String getEffectiveCode() {
        return code;
    }
    
    public SerializedRecipe getRecipe() {
        return recipe;
    }
    
    /**
     * Returns the cached endpoints in recipe input order. Each lookup uses the full name resolved
     * from the ref, which must equal the full id stored by prepare_T; a miss adds null to the
     * list.
     */
    public List<StreamingEndpoint> getInputs() {
        List<StreamingEndpoint> ret = Lists.newArrayList();
        for (SerializedRecipe.RecipeInput input : recipe.getInputsForRole("main")) {
            AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveSmart(activity.projectKey, input.ref);
            StreamingEndpoint se = streamingEndpoints.get(loc.getFullName());
            ret.add(se);
        }
        return ret;
    }
    
    /**
     * Mirrors getInputs for the recipe's main outputs.
     */
    public List<StreamingEndpoint> getOutputs() {
        List<StreamingEndpoint> ret = Lists.newArrayList();
        for (SerializedRecipe.RecipeOutput output : recipe.getOutputsForRole("main")) {
            AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveSmart(activity.projectKey, output.ref);
            StreamingEndpoint se = streamingEndpoints.get(loc.getFullName());
            ret.add(se);
        }
        return ret;        
    }
    
    /**
     * Collects the KSQL server URLs of the connections behind all inputs and outputs and returns
     * the parameters for a single one. Connections with a blank URL are only logged. When several
     * connections share a URL, the last one seen provides its parameters.
     */
    public KafkaConnection.KsqlConnectionParams getEffectiveKsqlConnectionParams() throws Exception {
        Set<String> inputServerUrls = Sets.newHashSet();
        Set<String> outputServerUrls = Sets.newHashSet();
        Map<String, KafkaConnection.KsqlConnectionParams> connectionParamsByUrl = Maps.newHashMap();
        
        for (SerializedRecipe.RecipeInput input : recipe.getInputsForRole("main")) {
            AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveSmart(activity.projectKey, input.ref);
            StreamingEndpoint se = streamingEndpoints.get(loc.getFullName());
            KafkaConnection connection = connections.get(se.getParamsAs(KafkaStreamingEndpointParams.class).connection);
            if (StringUtils.isNotBlank(connection.params.ksqlConnectionParams.serverUrl)) {
                inputServerUrls.add(connection.params.ksqlConnectionParams.serverUrl);
                connectionParamsByUrl.put(connection.params.ksqlConnectionParams.serverUrl, connection.getKSqlParameters());
            } else {
                logger.warn("Kafka endpoint " + se.id + " has no associated KSQL server URL. "
                        + "Will attempt to use URL from the other inputs/outputs.");
            }
        }
        
        for (SerializedRecipe.RecipeOutput output : recipe.getOutputsForRole("main")) {
            AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveSmart(activity.projectKey, output.ref);
            StreamingEndpoint se = streamingEndpoints.get(loc.getFullName());
            KafkaConnection connection = connections.get(se.getParamsAs(KafkaStreamingEndpointParams.class).connection);
            if (StringUtils.isNotBlank(connection.params.ksqlConnectionParams.serverUrl)) {
                outputServerUrls.add(connection.params.ksqlConnectionParams.serverUrl);
                connectionParamsByUrl.put(connection.params.ksqlConnectionParams.serverUrl, connection.getKSqlParameters());
            } else {
                logger.warn("Kafka endpoint " + se.id + " has no associated KSQL server URL. "
                        + "Will attempt to use URL from the other inputs/outputs.");
            }
        }
        
        // Throws only when no endpoint at all has a URL; a missing URL on some endpoints is
        // tolerated.
        if (inputServerUrls.isEmpty() && outputServerUrls.isEmpty()) {
            throw new Exception("No input nor output bears a KSQL server url");
        }
        
        String ksqlServerUrl;
        // Pick the KSQL server from the inputs first, then from the outputs
        if (inputServerUrls.isEmpty()) {
            // HashSet has no order, so with several URLs on one side the chosen one is arbitrary.
            // For example, input URL u1 and output URL u2 gives u1, and the warning below reports
            // 2 servers.
            ksqlServerUrl = outputServerUrls.iterator().next();
        } else {
            ksqlServerUrl = inputServerUrls.iterator().next();
        }
        
        Set<String> allServerUrls = Sets.union(inputServerUrls, outputServerUrls);
        if (allServerUrls.size() > 1) {
            logger.warn("Selected one KSQL server among " + allServerUrls.size() + " : " + ksqlServerUrl);
        } else {
            logger.info("Using KSQL server : " + ksqlServerUrl);
        }
        // ksqlServerUrl was added to connectionParamsByUrl in the same step that added it to a
        // set, so this lookup finds an entry.
        return connectionParamsByUrl.get(ksqlServerUrl);
    }
    
    /**
     * Splits the expanded code into statements, classifies each one and counts them by type. It
     * relies on prepare_T having set code.
     */
    public KsqlScriptAnalysis analyse() {
        KsqlScriptAnalysis ret = new KsqlScriptAnalysis();
        
        Splitter splitter = buildSplitter();
        
        String[] statements = splitter.split(code);
        
        /* Statement analysis */
        for (String statement : statements) {
            KsqlScriptStatement stmt = new KsqlScriptStatement();
            
            stmt.statement = statement;
            Matcher selectMatcher = SELECT_PATTERN.matcher(statement);
            Matcher insertIntoMatcher = INSERT_INTO_PATTERN.matcher(statement);
            Matcher insertValuesMatcher = INSERT_VALUES_PATTERN.matcher(statement);

            // Checks run in order and the first match wins. A statement starting with select can
            // never match the insert patterns.
            if (selectMatcher.matches()) {
                stmt.type = KsqlScriptStatementType.SELECT;
                stmt.select = statement;
            } else if (insertIntoMatcher.matches()) {
                stmt.type = KsqlScriptStatementType.INSERT_INTO;
                stmt.select = insertIntoMatcher.group(4);
                // An unquoted name is upper-cased and a backticked name is kept as written. For
                // example, "insert into orders ..." gives ORDERS and "insert into `orders` ..."
                // gives orders.
                stmt.streamName = StringUtils.defaultIfBlank(
                        insertIntoMatcher.group(3),
                        StringUtils.defaultIfBlank(insertIntoMatcher.group(2), "").toUpperCase());
            } else if (insertValuesMatcher.matches()) {
                stmt.type = KsqlScriptStatementType.INSERT_VALUES;
                stmt.select = insertValuesMatcher.group(4);
                // Same name rule as for INSERT INTO: a backticked name is kept, an unquoted one is
                // upper-cased.
                stmt.streamName = StringUtils.defaultIfBlank(
                        insertValuesMatcher.group(3),
                        StringUtils.defaultIfBlank(insertValuesMatcher.group(2), "").toUpperCase());
            } else {
                stmt.type = KsqlScriptStatementType.OTHER;
            }
            
            ret.statements.add(stmt);
        }
        
        for (KsqlScriptStatement statement : ret.statements) {
            // Counts per type. For example, two SELECTs and one OTHER give {SELECT=2, OTHER=1}.
            ret.countByType.put(statement.type, 1 + ret.countByType.getOrDefault(statement.type, 0));
        }
        
        return ret;
    }

    /**
     * Builds a splitter from four quoted-portion finder factories: multi-line comments,
     * single-line comments, backticked text and single-quoted text.
     */
    private Splitter buildSplitter() {
        List<QuotedPortionFinderFactory> portionFinders = Lists.newArrayList();
        portionFinders.add(QuotedPortionFinders.MultiLineCommentFinder.META);
        portionFinders.add(QuotedPortionFinders.SingleLineCommentFinder.META);
        portionFinders.add(QuotedPortionFinders.BackTickedNoEscapeFinder.META);
        portionFinders.add(QuotedPortionFinders.SingleQuotedNoEscapeFinder.META);

        Splitter splitter = new Splitter(portionFinders.toArray(new QuotedPortionFinderFactory[] {}));
        return splitter;
    }
    
    /**
     * Brings KSQL in line with the recipe's endpoints through the given client. Each input must
     * exist in a compatible form. Each output is either left for the script to create or created
     * here, depending on how it is synced.
     */
    public void synchronizeInputOutputs(
            KsqlRESTClient client,
            KsqlScriptAnalysis script) throws Exception {
        KsqlSynchronizer synchronizer = new KsqlSynchronizer(client);

        for (SerializedRecipe.RecipeInput input : recipe.getInputsForRole("main")) {
            AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveSmart(activity.projectKey, input.ref);
            StreamingEndpoint se = streamingEndpoints.get(loc.getFullName());
            logger.info("Synchronizing " + se.id);
            
            KsqlSynchronizer.CompatibilityAndReason compatibility = getCompatibility(synchronizer, se);
            // Compatible inputs are kept, unsynchronizable ones abort the run, missing ones are
            // created, and any other result is dropped and recreated.
            if (compatibility.compatibility == KsqlSynchronizer.Compatibility.COMPATIBLE) {
                logger.info("A stream named " + se.id + " already exists and is compatible");
            } else if (compatibility.compatibility == KsqlSynchronizer.Compatibility.NOT_SYNCHRONIZABLE) {
                throw new Exception("Cannot synchronize " + se.id + " to KSQL : " + compatibility.reason);
            } else if (compatibility.compatibility == KsqlSynchronizer.Compatibility.DOES_NOT_EXIST) {
                logger.info("No stream named " + se.id + ", synchronize one");
                
                synchronizer.createTableOrStream(se);
            } else {
                logger.info("A stream named " + se.id + " exists and is not compatible, synchronize anew (" + compatibility.reason + ")");
                
                synchronizer.dropTableOrStream(se, true, true);
                synchronizer.createTableOrStream(se);
            }
        }
        for (SerializedRecipe.RecipeOutput output : recipe.getOutputsForRole("main")) {
            AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveSmart(activity.projectKey, output.ref);
            StreamingEndpoint se = streamingEndpoints.get(loc.getFullName());
            KafkaStreamingEndpointParams params = se.getParamsAs(KafkaStreamingEndpointParams.class);
            logger.info("Synchronizing " + se.id);

            // If is the target of a CTAS (resp. CSAS), drop and recreate
            boolean isCSASorCTASed = params.ksqlParams.syncAs == KafkaStreamingEndpointParams.KsqlSyncType.TABLE;
            for (KsqlScriptStatement statement : script.statements) {
                // Only SELECT statements are checked here, and analyse never gives those a stream
                // name, so this comparison matches only a null endpoint id.
                if (statement.type == KsqlScriptStatementType.SELECT 
                        && StringUtils.equals(statement.streamName, se.id)) {
                    isCSASorCTASed = true;
                }
            }
            
            KsqlSynchronizer.CompatibilityAndReason compatibility = getCompatibility(synchronizer, se);
            boolean doCreate = false;
            if (compatibility.compatibility == KsqlSynchronizer.Compatibility.COMPATIBLE) {
                logger.info("A stream named " + se.id + " already exists and is compatible");
                // The existing object is dropped even though it is compatible, so that the
                // script's CREATE ... AS statement does not find it already present.
                if (isCSASorCTASed) {
                    logger.info("endpoint is a  table, or a stream, target of a SELECT in the script, drop to recreate in script as a CSAS");
                    synchronizer.dropTableOrStream(se, true, true);
                }
            } else if (compatibility.compatibility == KsqlSynchronizer.Compatibility.NOT_SYNCHRONIZABLE) {
                throw new Exception("Cannot synchronize " + se.id + " to KSQL : " + compatibility.reason);
            } else if (compatibility.compatibility == KsqlSynchronizer.Compatibility.DOES_NOT_EXIST) {
                logger.info("No stream named " + se.id + ", synchronize one");
                doCreate = true;
            } else {
                logger.info("A stream named " + se.id + " exists and is not compatible, synchronize anew (" + compatibility.reason + ")");
                synchronizer.dropTableOrStream(se, true, true);
                doCreate = true;
            }
            
            // Outputs that the script will create as CTAS or CSAS are not created here, so that
            // the two do not collide.
            if (doCreate && !isCSASorCTASed) {
                // The endpoint must be the target of an insert into
                // This is restrictive, and should be improved to make use of the
                // schema inference capabilities of KSQL engine
                // But this requires a round trip asking KSQL about the target
                // stream/table of the query
                synchronizer.createTableOrStream(se);
            }
        }
    }


    /**
     * Reports DOES_NOT_EXIST when the synchronizer's lookup returns null. Otherwise the
     * synchronizer compares the existing object with the endpoint.
     */
    public KsqlSynchronizer.CompatibilityAndReason getCompatibility(KsqlSynchronizer synchronizer, StreamingEndpoint se)
            throws IOException, Exception {
        KsqlSynchronizer.CompatibilityAndReason compatibility;
        if (synchronizer.getTypeIfExists(se) != null) {
            compatibility = synchronizer.checkCompatibilityWithExisting(se);
        } else {
            logger.info("No stream named " + se.id);
            compatibility = new KsqlSynchronizer.CompatibilityAndReason(KsqlSynchronizer.Compatibility.DOES_NOT_EXIST).withReason("No stream or table found via listing");
        }

        return compatibility;
    }
    
    /**
     * Joins the rewritten statements with a semicolon on its own line and adds a final semicolon.
     * For example, ["a", "b"] gives "a\n;\nb;", and an empty list gives "".
     */
    public String getPreprocessedCode(
            KsqlRESTClient client,
            KsqlScriptAnalysis analysis) throws Exception {
        List<String> statements = getPreprocessedStatements(client, analysis);
        
        return Joiner.on("\n;\n").join(statements)
                + (statements.isEmpty() ? "" : ";");
    }
    
    public List<String> getPreprocessedStatements(
            KsqlRESTClient client,
            KsqlScriptAnalysis analysis) throws Exception {
        // Statements targeting a known endpoint are rewritten as CSAS / CTAS
        // according to the sync type of that endpoint; others are kept as is
        
        KsqlSynchronizer synchronizer = new KsqlSynchronizer(client);

        List<String> statements = Lists.newArrayList();

        // Each statement gives exactly one output statement, in order. INSERT VALUES and OTHER
        // statements are copied unchanged.
        for (KsqlScriptStatement statement : analysis.statements) {
            if (statement.type == KsqlScriptStatementType.SELECT) {
                StreamingEndpoint se = getEndpointByStreamName(statement);
                if (se == null) {
                    statements.add(statement.statement);
                } else {
                    KafkaStreamingEndpointParams params = se.getParamsAs(KafkaStreamingEndpointParams.class);
                    if (params.ksqlParams.syncAs == KafkaStreamingEndpointParams.KsqlSyncType.STREAM) {
                        // Insert endpoint properties as external properties
                        statements.add(String.format(
                                "create stream `%s` with (%s)\nas\n%s",
                                statement.streamName,
                                synchronizer.buildStreamOrTableProperties(se, true),
                                statement.statement));
                    } else { // table
                        // Insert endpoint properties as external properties
                        statements.add(String.format(
                                "create table `%s` with (%s)\nas\n%s",
                                statement.streamName,
                                synchronizer.buildStreamOrTableProperties(se, true),
                                statement.statement));
                    }
                }
            } else if (statement.type == KsqlScriptStatementType.INSERT_INTO) {
                // Normalize
                StreamingEndpoint se = getEndpointByStreamName(statement);
                if (se == null) {
                    statements.add(statement.statement);
                } else {
                    KafkaStreamingEndpointParams params = se.getParamsAs(KafkaStreamingEndpointParams.class);
                    if (params.ksqlParams.syncAs == KafkaStreamingEndpointParams.KsqlSyncType.STREAM) {
                        // Inserting into an existing stream is valid KSQL as written, so the
                        // statement is kept unchanged.
                        statements.add(statement.statement);
                    } else { // table
                        // Reformulate as CTAS (can't happen for CSAS)
                        // Insert endpoint properties as external properties
                        statements.add(String.format(
                                "create table `%s` with (%s)\nas\n%s",
                                statement.streamName,
                                synchronizer.buildStreamOrTableProperties(se, true),
                                statement.select));
                    }
                }
            } else {
                statements.add(statement.statement);
            }
        }
        
        return statements;
    }

    
    
    /**
     * Compares endpoint ids, not full ids, with case-sensitive equals. A null stream name matches
     * no non-null id. Two endpoints with the same id, for example from different projects, raise
     * an ambiguity exception instead of picking one.
     */
    private StreamingEndpoint getEndpointByStreamName(KsqlScriptStatement statement) throws Exception {
        // Find the endpoint whose id is the statement's stream name
        // None is fine, several is an ambiguity error
        StreamingEndpoint se = null;
        for (Map.Entry<String, StreamingEndpoint> e : streamingEndpoints.entrySet()) {
            if (e.getValue().id.equals(statement.streamName)) {
                if (se != null) {
                    throw new Exception("Ambiguous stream name, several endpoints have the same name: " + statement.streamName);
                }
                se = e.getValue();
            }
        }
        return se;
    }
        
        

    /**
     * Shared by all instances under the "dip.flow.ksql" logger name.
     */
    private static Logger logger = Logger.getLogger("dip.flow.ksql");
}
