/*
 * Runs a caller-supplied read-only SQL query over one or more SQL datasets of a project and
 * returns a single page of results. executeQuery resolves and access-checks each requested dataset
 * in a read transaction and requires them all to share one SQL connection. It then checks the
 * caller's SQL privilege on that connection and validates the query text. Only after that are the
 * ${tbl:name} variables substituted with real table references and the query run. Validation works
 * on a rewritten copy: table variables and double-quoted identifiers become plain markers,
 * comments and strings are stripped, and keyword regexes are applied to what remains.
 */
package com.daltetra.dip.server.cobuild.tools.common;

import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dataflow.exec.sql.SQLQueryRecipeMeta;
import com.daltetra.dip.dataflow.utils.FlowVariables;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.queries.QueryParams;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.queries.SQLQueryRuntime;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.queries.Splitter;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.ExceptionUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildSqlDatasetQueryService {
    /**
     * Captures the leading word after optional whitespace. It is applied to stripped text, so
     * "WITH x AS (...) SELECT ..." yields "WITH" and is rejected.
     */
    private static final Pattern FIRST_KEYWORD_PATTERN = Pattern.compile("^\\s*([A-Za-z]+)\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is everything up to the first closing brace, so "${tbl:orders}" yields "orders".
     */
    private static final Pattern DATASET_TABLE_VARIABLE_PATTERN = Pattern.compile("\\$\\{tbl:([^}]+)}");
    /**
     * With a running index and the suffix, this forms the token that replaces each table variable
     * during validation; the index maps back to the dataset name.
     */
    private static final String SANITIZED_DATASET_REFERENCE_PREFIX = "@@DKU_DATASET_REF_";
    private static final String SANITIZED_DATASET_REFERENCE_SUFFIX = "@@";
    /**
     * Prefix of the word-like markers, numbered from 0, that replace double-quoted identifiers
     * during validation.
     */
    private static final String SANITIZED_QUOTED_IDENTIFIER_PREFIX = "DKU_QUOTED_IDENTIFIER_";
    private static final String SANITIZED_DATASET_REFERENCE_REGEX = Pattern.quote(SANITIZED_DATASET_REFERENCE_PREFIX) + "(\\d+)" + Pattern.quote(SANITIZED_DATASET_REFERENCE_SUFFIX);
    private static final Pattern SANITIZED_DATASET_REFERENCE_PATTERN = Pattern.compile(SANITIZED_DATASET_REFERENCE_REGEX);
    /**
     * Matches the relation right after FROM or JOIN unless it is a parenthesised subquery or a
     * ${tbl: variable. Dataset markers start with '@', so they never match here. A
     * quoted-identifier marker is a plain word, so FROM "orders" is caught as a raw relation once
     * rewritten.
     */
    private static final Pattern RAW_RELATION_REFERENCE_PATTERN = Pattern.compile(
            "\\b(?:from|join)\\s+(?!\\()(?!\\$\\{tbl:)(`[^`]+`|[a-z_]\\w*(?:\\.[a-z_]\\w*)*+)(?:\\b|(?=\\s|\\)|,|$))",
            Pattern.CASE_INSENSITIVE
    );
    /**
     * Covers FOR UPDATE, FOR SHARE, FOR NO KEY UPDATE and FOR KEY SHARE, with any spacing and
     * case.
     */
    private static final Pattern LOCKING_CLAUSE_PATTERN = Pattern.compile(
            "\\bfor\\s+(?:update|share|no\\s+key\\s+update|key\\s+share)\\b",
            Pattern.CASE_INSENSITIVE
    );
    /**
     * The INTO target may be a dataset marker, a backticked name or a dotted name, and must be
     * followed by FROM or end of text. For example, "select * into tmp from t" matches.
     */
    private static final Pattern SELECT_INTO_PATTERN = Pattern.compile(
        "\\binto\\s+(?:(?:temporary|temp|unlogged)\\s+)?(?:table\\s+)?(?:" +
                Pattern.quote(SANITIZED_DATASET_REFERENCE_PREFIX) + "\\d+" + Pattern.quote(SANITIZED_DATASET_REFERENCE_SUFFIX) + "|`[^`]+`|[A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z_][A-Za-z0-9_]*)*)(?=\\s+from\\b|\\s*$)",
        Pattern.CASE_INSENSITIVE
    );
    /**
     * This is needed because RAW_RELATION_REFERENCE_PATTERN only inspects the relation right after
     * FROM or JOIN. In "FROM ${tbl:a} x, orders", the second relation would otherwise go
     * unchecked. This pattern only catches a comma after the first relation and its optional alias;
     * hasTopLevelFromComma covers aliases with AS, subqueries and JOIN chains.
     */
    private static final Pattern COMMA_JOIN_PATTERN = Pattern.compile(
        "\\bfrom\\s+(?:" + Pattern.quote(SANITIZED_DATASET_REFERENCE_PREFIX) + "\\d+" + Pattern.quote(SANITIZED_DATASET_REFERENCE_SUFFIX) + "|\\$\\{tbl:[^}]+}|[A-Za-z_][A-Za-z0-9_]*)(?:\\s+[A-Za-z_][A-Za-z0-9_]*)?\\s*,",
        Pattern.CASE_INSENSITIVE
    );
    /**
     * Word boundaries keep names such as "fromage" from counting as FROM.
     */
    private static final Pattern FROM_KEYWORD_PATTERN = Pattern.compile("\\bfrom\\b", Pattern.CASE_INSENSITIVE);
    /**
     * There is no leading \b because hasTopLevelFromComma checks the preceding character itself.
     * The trailing \b keeps "orders" from being read as ORDER.
     */
    private static final Pattern FROM_CLAUSE_END_PATTERN = Pattern.compile(
        "(?:where|group|having|order|limit|offset|fetch|window|qualify|union|intersect|except|minus)\\b",
        Pattern.CASE_INSENSITIVE
    );
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private IPermissionsService permissionsService;
    @Autowired
    private ProjectsService projectsService;

    /**
     * outputLimitedByRequestedLimit is taken from the runtime's totalRowsClipped flag.
     */
    public record ExecutionResult(QueryRunResult queryResult, boolean outputLimitedByRequestedLimit) {}

    /**
     * limit is used both to initialise the runtime and as the size of the only page fetched. Every
     * failure reaches the caller as CobuildToolValidationException.
     */
    public ExecutionResult executeQuery(
            AuthCtx authCtx,
            String projectKey,
            List<String> datasets,
            String sqlQuery,
            int limit
    ) throws Exception {
        if (datasets == null || datasets.isEmpty()) {
            throw new CobuildToolValidationException("At least one dataset must be provided.");
        }

        List<ResolvedRequestedDataset> resolvedDatasets;
        // The transaction covers only dataset resolution; connections are loaded by
        // buildQueryScope after it closes.
        try (Transaction ignored = transactionService.beginRead()) {
            resolvedDatasets = resolveRequestedDatasets(authCtx, projectKey, datasets);
        }
        ResolvedQueryScope scope = buildQueryScope(authCtx, resolvedDatasets);
        // The privilege check on the shared connection runs before any inspection of the query
        // text.
        permissionsService.checkSQLikePrivilege(authCtx, scope.connection());
        // Validation must see the ${tbl:...} variables. Once substituted they look like raw table
        // names, and the raw-relation check could no longer tell declared datasets apart.
        validateReadOnlyUserQuery(scope.dialect(), sqlQuery, scope.datasetNames());
        String substitutedQuery = substituteDatasetTableVariables(authCtx, projectKey, scope.datasetNames(), sqlQuery);

        QueryParams queryParams = new QueryParams();
        queryParams.connection = scope.connectionName();
        queryParams.sql = substitutedQuery;
        // Both fields hold the same single statement; validation has already rejected
        // multi-statement input.
        queryParams.sqlStatements = new String[]{substitutedQuery};

        SQLQueryRuntime runtime = new SQLQueryRuntime(
                queryParams,
                null,
                SQLConnectionProvider.getConnectionData_NT(authCtx, projectKey, scope.connectionName()),
                authCtx,
                projectKey
        );
        try {
            // Only the first page, starting at row 0, is fetched.
            runtime.init(limit);
            QueryRunResult result = runtime.getPage(0, limit, null);
            // A run reported as unsuccessful, or one with no columns, becomes a validation error
            // with a readable message.
            if (!result.success) {
                throw new CobuildToolValidationException("SQL query failed: " + result.errorMessage);
            }
            if (!result.hasResultset || result.columns == null || result.columns.isEmpty()) {
                throw new CobuildToolValidationException("SQL query did not return a result set.");
            }
            return new ExecutionResult(result, result.totalRowsClipped);
        } catch (CobuildToolValidationException e) {
            throw e;
        } catch (Exception e) {
            throw new CobuildToolValidationException("Failed to run SQL query: " + ExceptionUtils.getMessageWithCauses(e));
        } finally {
            // Runs on success and failure alike, so the runtime is always released.
            runtime.close(false, false);
        }
    }

    /**
     * Names are trimmed before duplicate detection, so " orders" and "orders" collide while
     * "Orders" and "orders" do not. Datasets are returned in request order, each with its
     * connection. The first dataset fixes the connection that all later ones must match.
     */
    List<ResolvedRequestedDataset> resolveRequestedDatasets(AuthCtx authCtx, String projectKey, List<String> datasetNamesFromRequest) throws Exception {
        Set<String> datasetNames = new LinkedHashSet<>();
        List<ResolvedRequestedDataset> resolvedDatasets = new ArrayList<>();
        String connectionName = null;

        for (String requestedDatasetName : datasetNamesFromRequest) {
            String datasetName = StringUtils.trimToNull(requestedDatasetName);
            if (datasetName == null) {
                throw new CobuildToolValidationException("Dataset name must not be empty.");
            }
            if (!datasetNames.add(datasetName)) {
                throw new CobuildToolValidationException("Duplicate SQL dataset name: " + datasetName);
            }

            // The location may point into another project; later steps use loc's project key
            // rather than projectKey.
            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, datasetName);
            // Read access is checked before the dataset definition is loaded.
            projectsService.failIfNoDatasetReadUseAccess(authCtx, loc, projectKey);
            SerializedDataset serializedDataset = datasetsDAO.getOrNullUnsafe(loc);
            if (serializedDataset == null) {
                throw new CobuildToolValidationException("Dataset '" + datasetName + "' not found in project " + loc.getProjectKey());
            }
            if (!(serializedDataset.getParams() instanceof AbstractSQLDatasetHandler.AbstractSQLConfig sqlConfig)) {
                throw new CobuildToolValidationException("Dataset '" + datasetName + "' is not a SQL dataset.");
            }
            // The config is resolved in the dataset's own project before its connection name is
            // read.
            AbstractSQLDatasetHandler.AbstractSQLConfig resolvedConfig = sqlConfig.getResolved(loc.getProjectKey());
            String datasetConnectionName = StringUtils.trimToNull(resolvedConfig.connection);
            if (datasetConnectionName == null) {
                throw new CobuildToolValidationException("Dataset '" + datasetName + "' does not define a SQL connection.");
            }
            if (connectionName == null) {
                connectionName = datasetConnectionName;
            } else if (!connectionName.equals(datasetConnectionName)) {
                throw new CobuildToolValidationException("All queried datasets must use the same SQL connection.");
            }

            resolvedDatasets.add(new ResolvedRequestedDataset(datasetName, datasetConnectionName));
        }
        return resolvedDatasets;
    }

    /**
     * Loads the connection once, from the first dataset, and takes the SQL dialect from it. An
     * empty list leaves connection null and is rejected. The name set keeps request order.
     */
    private ResolvedQueryScope buildQueryScope(AuthCtx authCtx, List<ResolvedRequestedDataset> resolvedDatasets) throws Exception {
        String connectionName = null;
        SQLDialect dialect = null;
        DSSConnection connection = null;
        Set<String> datasetNames = new LinkedHashSet<>();

        for (ResolvedRequestedDataset resolvedDataset : resolvedDatasets) {
            datasetNames.add(resolvedDataset.requestedDatasetName());
            if (connectionName == null) {
                connectionName = resolvedDataset.connectionName();
                connection = connectionsDAO.getMandatoryConnection(authCtx, connectionName);
                if (!(connection instanceof AbstractSQLConnection)) {
                    throw new CobuildToolValidationException("Connection '" + connectionName + "' is not a SQL connection.");
                }
                dialect = ((AbstractSQLConnection) connection).getDialect();
            } else if (!connectionName.equals(resolvedDataset.connectionName())) {
                throw new CobuildToolValidationException("All the datasets need to be on the same connection to be able to run SQL queries on them.");
            }
        }

        if (connection == null) {
            throw new CobuildToolValidationException("At least one SQL dataset must be provided.");
        }

        return new ResolvedQueryScope(connection, connectionName, dialect, datasetNames);
    }

    /**
     * The order of steps matters. The query is split into statements, table variables are replaced
     * by indexed markers, and double-quoted identifiers by word markers. Only then are comments
     * and strings stripped, and every later check reads that stripped text.
     */
    static void validateReadOnlyUserQuery(SQLDialect dialect, String sqlQuery, Set<String> toolDatasetNames) {
        if (StringUtils.isBlank(sqlQuery)) {
            throw new CobuildToolValidationException("SQL query must not be empty.");
        }

        Splitter splitter = dialect.getSplitter();
        // "select 1; select 2" splits into two statements and is rejected.
        String[] statements = splitter.split(sqlQuery);
        if (statements.length != 1) {
            throw new CobuildToolValidationException("Only a single SELECT statement is allowed.");
        }

        SanitizedDatasetReferences sanitizedDatasetReferences = sanitizeDatasetTableVariables(statements[0]);
        sanitizedDatasetReferences = sanitizeDoubleQuotedIdentifiers(splitter, sanitizedDatasetReferences);
        String stripped = splitter.stripCommentsAndStrings(sanitizedDatasetReferences.sql());
        Matcher firstKeyword = FIRST_KEYWORD_PATTERN.matcher(stripped);
        // A missing first word, as in an empty stripped text, fails the same way as a non-SELECT
        // word.
        if (!firstKeyword.find() || !"select".equalsIgnoreCase(firstKeyword.group(1))) {
            throw new CobuildToolValidationException("Only SELECT queries are allowed.");
        }
        if (LOCKING_CLAUSE_PATTERN.matcher(stripped).find()) {
            throw new CobuildToolValidationException("SELECT locking clauses such as FOR UPDATE and FOR SHARE are not allowed.");
        }
        if (SELECT_INTO_PATTERN.matcher(stripped).find()) {
            throw new CobuildToolValidationException("SELECT INTO is not allowed because it can create a table.");
        }
        // The regex catches the simple FROM a x, b form, and the scan catches commas after AS
        // aliases, subqueries or JOIN chains.
        if (COMMA_JOIN_PATTERN.matcher(stripped).find() || hasTopLevelFromComma(stripped)) {
            throw new CobuildToolValidationException("Use explicit JOIN clauses instead of comma joins.");
        }

        Set<String> referencedDatasetNames = new LinkedHashSet<>();
        Matcher datasetReferenceMatcher = SANITIZED_DATASET_REFERENCE_PATTERN.matcher(stripped);
        while (datasetReferenceMatcher.find()) {
            // Each marker index maps back to the name inside its ${tbl:...}; repeated references
            // add the name once.
            String datasetName = sanitizedDatasetReferences.indexToDatasetName().get(Integer.parseInt(datasetReferenceMatcher.group(1)));
            if (datasetName != null) {
                referencedDatasetNames.add(datasetName);
            }
        }

        // The comparison ignores case under Locale.ROOT, so ${tbl:Orders} passes when "orders" was
        // declared.
        Set<String> lowerCaseDatasetNames = toolDatasetNames.stream()
                .map(name -> name.toLowerCase(Locale.ROOT))
                .collect(Collectors.toSet());
        for (String datasetName : referencedDatasetNames) {
            if (!lowerCaseDatasetNames.contains(datasetName.toLowerCase(Locale.ROOT))) {
                throw new CobuildToolValidationException("Query references undeclared dataset name '" + datasetName + "'. Use only the provided dataset names.");
            }
        }

        // Only the first raw relation is reported.
        Matcher rawRelationMatcher = RAW_RELATION_REFERENCE_PATTERN.matcher(stripped);
        if (rawRelationMatcher.find()) {
            String relationName = rawRelationMatcher.group(1);
            // A quoted-identifier marker is mapped back to its original text, so the message shows
            // "orders" with its quotes, as written.
            relationName = sanitizedDatasetReferences.quotedIdentifierMarkers().getOrDefault(relationName, relationName);
            throw new CobuildToolValidationException("Query references raw table name '" + relationName + "'. Use ${tbl:<dataset name>} for provided datasets.");
        }

        // A query such as "select 1" passes every earlier check but reads no declared dataset, so
        // it fails here.
        if (referencedDatasetNames.isEmpty()) {
            throw new CobuildToolValidationException("The query must read from at least one declared dataset name.");
        }
    }

    /**
     * Builds an in-memory recipe of the SQL query type with every declared dataset as a "main"
     * input. It derives the recipe's SQL table variables and substitutes them into the query. The
     * recipe is only used to produce those variables.
     */
    private String substituteDatasetTableVariables(
            AuthCtx authCtx,
            String projectKey,
            Set<String> datasetNames,
            String sqlQuery
    ) throws Exception {
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            SerializedRecipe recipe = new SerializedRecipe();
            recipe.projectKey = projectKey;
            recipe.type = SQLQueryRecipeMeta.META.getType();
            for (String datasetName : datasetNames) {
                recipe.addInput("main", datasetName);
            }
            return FlowVariables.substitute(FlowVariables.getSQLTableVariables(authCtx, recipe), sqlQuery);
        }
    }

    /**
     * For each FROM, scans forward while tracking parenthesis depth. A comma at depth 0 means a
     * comma join. The scan ends when depth drops below 0 (the closing parenthesis of an enclosing
     * subquery) or at a clause keyword at depth 0. In "from (select a, b from t) x", the inner
     * comma sits at depth 1 and the inner scan stops at ")", so the result is false.
     */
    private static boolean hasTopLevelFromComma(String stripped) {
        Matcher from = FROM_KEYWORD_PATTERN.matcher(stripped);
        Matcher clauseEnd = FROM_CLAUSE_END_PATTERN.matcher(stripped);
        while (from.find()) {
            int depth = 0;
            for (int i = from.end(); i < stripped.length() && depth >= 0; i++) {
                char c = stripped.charAt(i);
                if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    depth--;
                } else if (depth == 0 && c == ',') {
                    return true;
                } else if (depth == 0 && !Character.isLetterOrDigit(stripped.charAt(i - 1)) && stripped.charAt(i - 1) != '_'
                        && clauseEnd.region(i, stripped.length()).lookingAt()) {
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Each occurrence gets its own index, counting from 0. "${tbl:a} join ${tbl:a}" yields markers
     * 0 and 1, both mapped to "a". The quoted-identifier map is left empty for the next step to
     * fill.
     */
    private static SanitizedDatasetReferences sanitizeDatasetTableVariables(String sqlQuery) {
        Matcher matcher = DATASET_TABLE_VARIABLE_PATTERN.matcher(sqlQuery);
        StringBuilder sanitized = new StringBuilder();
        Map<Integer, String> indexToDatasetName = new LinkedHashMap<>();
        int nextIndex = 0;
        int previousEnd = 0;
        while (matcher.find()) {
            sanitized.append(sqlQuery, previousEnd, matcher.start());
            sanitized.append(SANITIZED_DATASET_REFERENCE_PREFIX).append(nextIndex).append(SANITIZED_DATASET_REFERENCE_SUFFIX);
            indexToDatasetName.put(nextIndex, matcher.group(1));
            nextIndex++;
            previousEnd = matcher.end();
        }
        sanitized.append(sqlQuery, previousEnd, sqlQuery.length());
        return new SanitizedDatasetReferences(sanitized.toString(), indexToDatasetName, Map.of());
    }

    /**
     * Only non-comment quoted portions that start with a double quote are replaced. The portion
     * end is inclusive, hence end() + 1. For example, FROM "x" becomes FROM followed by the marker
     * numbered 0, which maps back to "x" with its quotes.
     */
    private static SanitizedDatasetReferences sanitizeDoubleQuotedIdentifiers(Splitter splitter, SanitizedDatasetReferences sanitizedDatasetReferences) {
        StringBuilder sanitized = new StringBuilder();
        Map<String, String> quotedIdentifierMarkers = new LinkedHashMap<>();
        int nextIndex = 0;
        int previousEnd = 0;
        for (Splitter.QuotedPortion quotedPortion : splitter.findQuotedPortions(sanitizedDatasetReferences.sql())) {
            if (quotedPortion.isComment() || sanitizedDatasetReferences.sql().charAt(quotedPortion.start()) != '"') {
                continue;
            }
            String marker = SANITIZED_QUOTED_IDENTIFIER_PREFIX + nextIndex++;
            sanitized.append(sanitizedDatasetReferences.sql(), previousEnd, quotedPortion.start());
            sanitized.append(marker);
            quotedIdentifierMarkers.put(marker, sanitizedDatasetReferences.sql().substring(quotedPortion.start(), quotedPortion.end() + 1));
            previousEnd = quotedPortion.end() + 1;
        }
        sanitized.append(sanitizedDatasetReferences.sql(), previousEnd, sanitizedDatasetReferences.sql().length());
        return new SanitizedDatasetReferences(
                sanitized.toString(),
                sanitizedDatasetReferences.indexToDatasetName(),
                quotedIdentifierMarkers
        );
    }

    /**
     * sql is the rewritten text. The two maps turn dataset-marker indices and quoted-identifier
     * markers back into what the user wrote.
     */
    private record SanitizedDatasetReferences(
            String sql,
            Map<Integer, String> indexToDatasetName,
            Map<String, String> quotedIdentifierMarkers
    ) {}

    /**
     * requestedDatasetName is the trimmed name from the request; connectionName is the trimmed
     * connection of its resolved config.
     */
    record ResolvedRequestedDataset(String requestedDatasetName, String connectionName) {}

    /**
     * All datasets in the scope share this connection, whose dialect drives statement splitting
     * and stripping.
     */
    record ResolvedQueryScope(
            DSSConnection connection,
            String connectionName,
            SQLDialect dialect,
            Set<String> datasetNames
    ) {}
}
