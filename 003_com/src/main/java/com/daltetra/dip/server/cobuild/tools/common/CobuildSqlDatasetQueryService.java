/*
 * Runs one read-only SELECT, written by the caller, against one or more SQL datasets that share a
 * single connection. executeQuery first resolves and permission-checks the requested names inside
 * a read transaction. It then builds the connection and dialect scope, checks the SQL privilege,
 * validates the query text and substitutes each ${tbl:name} variable with the real table
 * reference. Finally it fetches the first page through SQLQueryRuntime. Validation works on a
 * rewritten copy where table variables and double-quoted identifiers become markers before
 * comments and strings are stripped. Any rejection or failure reaches the caller as a
 * CobuildToolValidationException.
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
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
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
     * Captures the leading run of letters, so the first keyword can be compared with SELECT.
     */
    private static final Pattern FIRST_KEYWORD_PATTERN = Pattern.compile("^\\s*([A-Za-z]+)\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Group 1 is everything between "${tbl:" and the first closing brace, i.e. the dataset name as
     * written.
     */
    private static final Pattern DATASET_TABLE_VARIABLE_PATTERN = Pattern.compile("\\$\\{tbl:([^}]+)}");
    /**
     * The numbered marker replaces each table variable during validation, and its number is the
     * key into indexToDatasetName.
     */
    private static final String SANITIZED_DATASET_REFERENCE_PREFIX = "@@DKU_DATASET_REF_";
    private static final String SANITIZED_DATASET_REFERENCE_SUFFIX = "@@";
    private static final String SANITIZED_QUOTED_IDENTIFIER_PREFIX = "DKU_QUOTED_IDENTIFIER_";
    private static final String SANITIZED_DATASET_REFERENCE_REGEX =
            Pattern.quote(SANITIZED_DATASET_REFERENCE_PREFIX) + "(\\d+)" + Pattern.quote(SANITIZED_DATASET_REFERENCE_SUFFIX);
    private static final Pattern SANITIZED_DATASET_REFERENCE_PATTERN = Pattern.compile(SANITIZED_DATASET_REFERENCE_REGEX);
    /**
     * Flags FROM or JOIN followed by a plain, dotted or backtick-quoted name, but not by a
     * subquery parenthesis or a table variable. Dataset markers start with "@", which neither
     * alternative accepts, so they pass. Quoted-identifier markers look like plain names, so "from
     * \"t\"" is flagged.
     */
    private static final Pattern RAW_RELATION_REFERENCE_PATTERN = Pattern.compile(
            "\\b(?:from|join)\\s+(?!\\()(?!\\$\\{tbl:)(`[^`]+`|[a-z_]\\w*(?:\\.[a-z_]\\w*)*+)(?:\\b|(?=\\s|\\)|,|$))",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern LOCKING_CLAUSE_PATTERN = Pattern.compile(
            "\\bfor\\s+(?:update|share|no\\s+key\\s+update|key\\s+share)\\b",
            Pattern.CASE_INSENSITIVE);
    /**
     * Matches INTO with an optional TEMP, UNLOGGED or TABLE prefix and a target followed by FROM
     * or the end of the text. For example "select a into t from x" matches.
     */
    private static final Pattern SELECT_INTO_PATTERN = Pattern.compile(
            "\\binto\\s+(?:(?:temporary|temp|unlogged)\\s+)?(?:table\\s+)?(?:"
                    + Pattern.quote(SANITIZED_DATASET_REFERENCE_PREFIX) + "\\d+" + Pattern.quote(SANITIZED_DATASET_REFERENCE_SUFFIX)
                    + "|`[^`]+`|[A-Za-z_][A-Za-z0-9_]*(?:\\.[A-Za-z_][A-Za-z0-9_]*)*)(?=\\s+from\\b|\\s*$)",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern COMMA_JOIN_PATTERN = Pattern.compile(
            "\\bfrom\\s+(?:"
                    + Pattern.quote(SANITIZED_DATASET_REFERENCE_PREFIX) + "\\d+" + Pattern.quote(SANITIZED_DATASET_REFERENCE_SUFFIX)
                    + "|\\$\\{tbl:[^}]+}|[A-Za-z_][A-Za-z0-9_]*)(?:\\s+[A-Za-z_][A-Za-z0-9_]*)?\\s*,",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern FROM_KEYWORD_PATTERN = Pattern.compile("\\bfrom\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Keywords that end a FROM clause; hasTopLevelFromComma stops scanning when it reaches one at
     * depth zero.
     */
    private static final Pattern FROM_CLAUSE_END_PATTERN = Pattern.compile(
            "(?:where|group|having|order|limit|offset|fetch|window|qualify|union|intersect|except|minus)\\b",
            Pattern.CASE_INSENSITIVE);

    @Autowired private TransactionService transactionService;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private IPermissionsService permissionsService;

    /**
     * The same limit sizes both runtime init and the first page. outputLimitedByRequestedLimit
     * reports whether the runtime clipped rows.
     */
    public ExecutionResult executeQuery(AuthCtx authCtx, String projectKey, List<String> datasets, String sqlQuery, int limit) throws Exception {
        if (datasets == null || datasets.isEmpty()) throw new CobuildToolValidationException("At least one dataset must be provided.");

        List<ResolvedRequestedDataset> resolvedDatasets;
        // Dataset lookup needs a read transaction, which is closed before the potentially long
        // query runs.
        try (Transaction _tran = transactionService.beginRead()) {
            resolvedDatasets = resolveRequestedDatasets(authCtx, projectKey, datasets);
        }

        ResolvedQueryScope queryScope = buildQueryScope(authCtx, resolvedDatasets);
        // The SQL privilege is checked on the shared connection before the query text is examined.
        permissionsService.checkSQLikePrivilege(authCtx, queryScope.connection());
        validateReadOnlyUserQuery(queryScope.dialect(), sqlQuery, queryScope.datasetNames());

        // Validation ran on the query with its ${tbl:...} variables intact; only now are they
        // replaced by real table references.
        String execSql = substituteDatasetTableVariables(authCtx, projectKey, queryScope.datasetNames(), sqlQuery);
        QueryParams queryParams = new QueryParams();
        queryParams.connection = queryScope.connectionName();
        queryParams.sql = execSql;
        queryParams.sqlStatements = new String[] { execSql };

        SQLQueryRuntime runtime = new SQLQueryRuntime(queryParams, null, 
                SQLConnectionProvider.getConnectionData_NT(authCtx, projectKey, queryScope.connectionName()), 
                authCtx, projectKey);
        try {
            runtime.init(limit);
            // Reads one page from row 0, holding up to limit rows.
            QueryRunResult result = runtime.getPage(0, limit, null);

            if (!result.success) throw new CobuildToolValidationException("SQL query failed: " + result.errorMessage);
            if (!result.hasResultset || result.columns == null || result.columns.isEmpty()) throw new CobuildToolValidationException("SQL query did not return a result set.");
            return new ExecutionResult(result, result.totalRowsClipped);
        } catch (CobuildToolValidationException e) {
            throw e;
        } catch (Exception e) {
            throw new CobuildToolValidationException("Failed to run SQL query: " + ExceptionUtils.getMessageWithCauses(e));
        } finally {
            // Runs on success and on every failure path, so the runtime is always closed.
            runtime.close(false, false);
        }
    }

    /**
     * Names are trimmed and then deduplicated with an exact, case-sensitive comparison, so " a"
     * and "a" count as duplicates. READ_DATA is checked before the dataset is loaded. Each dataset
     * must have a SQL config that names a connection, and all of them must name the same one. The
     * output keeps request order.
     */
    List<ResolvedRequestedDataset> resolveRequestedDatasets(AuthCtx authCtx, String projectKey, List<String> datasetNamesFromRequest) throws Exception {
        Set<String> requestedDatasetNames = new LinkedHashSet<>();
        List<ResolvedRequestedDataset> resolvedDatasets = new ArrayList<>();
        String requestedConnectionName = null;
        for (String requestedDatasetName : datasetNamesFromRequest) {
            String trimmedName = StringUtils.trimToNull(requestedDatasetName);
            if (trimmedName == null) throw new CobuildToolValidationException("Dataset name must not be empty.");
            if (!requestedDatasetNames.add(trimmedName)) throw new CobuildToolValidationException("Duplicate SQL dataset name: " + trimmedName);

            DatasetLocUtils.DatasetLoc datasetLoc = DatasetLocUtils.resolveSmart(projectKey, trimmedName);
            permissionsService.checkDatasetPrivileges(authCtx, datasetLoc, Privileges.DatasetLevelPrivilegeType.READ_DATA);
            SerializedDataset dataset = datasetsDAO.getOrNullUnsafe(datasetLoc);
            if (dataset == null) throw new CobuildToolValidationException("Dataset '" + trimmedName + "' not found in project " + datasetLoc.getProjectKey());
            if (!(dataset.getParams() instanceof AbstractSQLDatasetHandler.AbstractSQLConfig sqlConfig)) throw new CobuildToolValidationException("Dataset '" + trimmedName + "' is not a SQL dataset.");

            // The config is resolved against the dataset's own project key, which may differ from
            // projectKey, before its connection is read.
            AbstractSQLDatasetHandler.AbstractSQLConfig resolvedConfig = sqlConfig.getResolved(datasetLoc.getProjectKey());
            String datasetConnectionName = StringUtils.trimToNull(resolvedConfig.connection);
            if (datasetConnectionName == null) throw new CobuildToolValidationException("Dataset '" + trimmedName + "' does not define a SQL connection.");
            if (requestedConnectionName == null) {
                requestedConnectionName = datasetConnectionName;
            } else if (!requestedConnectionName.equals(datasetConnectionName)) {
                throw new CobuildToolValidationException("All queried datasets must use the same SQL connection.");
            }
            resolvedDatasets.add(new ResolvedRequestedDataset(trimmedName, datasetConnectionName));
        }
        return resolvedDatasets;
    }

    /**
     * The first dataset fixes the connection, which must be an AbstractSQLConnection, and supplies
     * the dialect; every later dataset must match it. An empty list leaves connection null and is
     * rejected below.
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
                if (!(connection instanceof AbstractSQLConnection)) throw new CobuildToolValidationException("Connection '" + connectionName + "' is not a SQL connection.");
                dialect = ((AbstractSQLConnection) connection).getDialect();
            } else if (!connectionName.equals(resolvedDataset.connectionName())) {
                throw new CobuildToolValidationException("All the datasets need to be on the same connection to be able to run SQL queries on them.");
            }
        }
        if (connection == null) throw new CobuildToolValidationException("At least one SQL dataset must be provided.");

        return new ResolvedQueryScope(connection, connectionName, dialect, datasetNames);
    }

    /**
     * Accepts exactly one statement, as split by the dialect. Its first keyword must be SELECT, so
     * a query starting with WITH is refused. Locking clauses, SELECT INTO, comma joins, undeclared
     * dataset names and raw table names are all rejected. The query must read from at least one
     * declared dataset.
     */
    static void validateReadOnlyUserQuery(SQLDialect dialect, String sqlQuery, Set<String> toolDatasetNames) {
        if (StringUtils.isBlank(sqlQuery)) throw new CobuildToolValidationException("SQL query must not be empty.");
        Splitter splitter = dialect.getSplitter();
        String[] statements = splitter.split(sqlQuery);
        if (statements.length != 1) throw new CobuildToolValidationException("Only a single SELECT statement is allowed.");

        // Order matters: table variables become markers first. Double-quoted identifiers are then
        // replaced before stripping, so later checks see an identifier-shaped marker, and the
        // raw-table error can show the original quoted text.
        SanitizedDatasetReferences sanitizedSql = sanitizeDatasetTableVariables(statements[0]);
        sanitizedSql = sanitizeDoubleQuotedIdentifiers(splitter, sanitizedSql);
        String codeSql = splitter.stripCommentsAndStrings(sanitizedSql.sql());
        // The first find proves group 1 exists before the second matcher reads it.
        if (!FIRST_KEYWORD_PATTERN.matcher(codeSql).find()) throw new CobuildToolValidationException("Only SELECT queries are allowed.");
        Matcher firstKeywordMatcher = FIRST_KEYWORD_PATTERN.matcher(codeSql);
        firstKeywordMatcher.find();
        if (!"select".equalsIgnoreCase(firstKeywordMatcher.group(1))) throw new CobuildToolValidationException("Only SELECT queries are allowed.");

        if (LOCKING_CLAUSE_PATTERN.matcher(codeSql).find()) throw new CobuildToolValidationException("SELECT locking clauses such as FOR UPDATE and FOR SHARE are not allowed.");
        if (SELECT_INTO_PATTERN.matcher(codeSql).find()) throw new CobuildToolValidationException("SELECT INTO is not allowed because it can create a table.");
        // The regex only catches a comma right after the first relation. The scan also catches
        // later commas at the top level of any FROM clause.
        if (COMMA_JOIN_PATTERN.matcher(codeSql).find() || hasTopLevelFromComma(codeSql)) throw new CobuildToolValidationException("Use explicit JOIN clauses instead of comma joins.");

        Set<String> referencedDatasetNames = new LinkedHashSet<>();
        // Only markers still present after stripping count, and their indices are mapped back to
        // the names that were written.
        Matcher sanitizedDatasetMatcher = SANITIZED_DATASET_REFERENCE_PATTERN.matcher(codeSql);
        while (sanitizedDatasetMatcher.find()) {
            String datasetName = sanitizedSql.indexToDatasetName().get(Integer.parseInt(sanitizedDatasetMatcher.group(1)));
            if (datasetName != null) referencedDatasetNames.add(datasetName);
        }

        // Matching ignores case, so ${tbl:Orders} is accepted when "orders" was declared.
        Set<String> toolDatasetNamesLower = toolDatasetNames.stream().map(v -> v.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        for (String referencedDatasetName : referencedDatasetNames) {
            if (!toolDatasetNamesLower.contains(referencedDatasetName.toLowerCase(Locale.ROOT))) {
                throw new CobuildToolValidationException("Query references undeclared dataset name '" + referencedDatasetName + "'. Use only the provided dataset names.");
            }
        }

        Matcher rawRelationMatcher = RAW_RELATION_REFERENCE_PATTERN.matcher(codeSql);
        // Only the first raw relation is reported; a quoted-identifier marker is mapped back to
        // the text the user wrote.
        if (rawRelationMatcher.find()) {
            String rawRelation = rawRelationMatcher.group(1);
            rawRelation = sanitizedSql.quotedIdentifierMarkers().getOrDefault(rawRelation, rawRelation);
            throw new CobuildToolValidationException("Query references raw table name '" + rawRelation + "'. Use ${tbl:<dataset name>} for provided datasets.");
        }

        // Checked last, so a raw-table error wins over this one when both apply.
        if (referencedDatasetNames.isEmpty()) throw new CobuildToolValidationException("The query must read from at least one declared dataset name.");
    }

    /**
     * Builds a throwaway SQL query recipe whose main inputs are the declared datasets.
     * FlowVariables derives the table variables from it, and those are substituted into the query.
     * retrieveOrBeginRead reuses any read transaction already open.
     */
    private String substituteDatasetTableVariables(AuthCtx authCtx, String projectKey, Set<String> datasetNames, String sqlQuery) throws Exception {
        try (Transaction _tran = transactionService.retrieveOrBeginRead()) {
            SerializedRecipe recipe = new SerializedRecipe();
            recipe.projectKey = projectKey;
            recipe.type = SQLQueryRecipeMeta.META.getType();
            for (String datasetName : datasetNames) recipe.addInput("main", datasetName);
            return FlowVariables.substitute(FlowVariables.getSQLTableVariables(authCtx, recipe), sqlQuery);
        }
    }

    /**
     * For each FROM, scans forward tracking parenthesis depth: a comma at depth zero returns true.
     * The scan ends when a ')' takes the depth below zero, meaning the enclosing subquery closed.
     * It also ends at a clause keyword at depth zero that starts a word. In "select * from (select
     * a, b from t) s", the comma sits at depth 1 and is ignored. The inner scan of " t) s" ends at
     * ')'.
     */
    private static boolean hasTopLevelFromComma(String codeSql) {
        Matcher from = FROM_KEYWORD_PATTERN.matcher(codeSql);
        Matcher clauseEnd = FROM_CLAUSE_END_PATTERN.matcher(codeSql);
        while (from.find()) {
            int depth = 0;
            for (int i = from.end(); i < codeSql.length() && depth >= 0; i++) {
                char c = codeSql.charAt(i);
                if (c == '(') depth++;
                else if (c == ')') depth--;
                else if (depth == 0 && c == ',') return true;
                else if (depth == 0 && !Character.isLetterOrDigit(codeSql.charAt(i - 1)) && codeSql.charAt(i - 1) != '_'
                        && clauseEnd.region(i, codeSql.length()).lookingAt()) break;
            }
        }
        return false;
    }

    private static SanitizedDatasetReferences sanitizeDatasetTableVariables(String sqlQuery) {
        Matcher matcher = DATASET_TABLE_VARIABLE_PATTERN.matcher(sqlQuery);
        StringBuilder sanitized = new StringBuilder();
        Map<Integer, String> indexToDatasetName = new LinkedHashMap<>();
        int previousEnd = 0;
        int nextIndex = 0;
        while (matcher.find()) {
            sanitized.append(sqlQuery, previousEnd, matcher.start());
            sanitized.append(SANITIZED_DATASET_REFERENCE_PREFIX).append(nextIndex).append(SANITIZED_DATASET_REFERENCE_SUFFIX);
            indexToDatasetName.put(nextIndex, matcher.group(1));
            previousEnd = matcher.end();
            nextIndex++;
        }
        sanitized.append(sqlQuery, previousEnd, sqlQuery.length());
        return new SanitizedDatasetReferences(sanitized.toString(), indexToDatasetName, Map.of());
    }

    /**
     * Only non-comment portions starting with a double quote are replaced; single-quoted portions
     * are left for stripping. Since end() is inclusive, end()+1 is the first character after the
     * quote. Each append starts at previousEnd, so portions must come in ascending,
     * non-overlapping order.
     */
    private static SanitizedDatasetReferences sanitizeDoubleQuotedIdentifiers(Splitter splitter, SanitizedDatasetReferences sanitizedDatasetReferences) {
        StringBuilder sanitized = new StringBuilder();
        Map<String, String> quotedIdentifierMarkers = new LinkedHashMap<>();
        int previousEnd = 0;
        int nextIndex = 0;
        for (Splitter.QuotedPortion quotedPortion : splitter.findQuotedPortions(sanitizedDatasetReferences.sql())) {
            if (!quotedPortion.isComment() && sanitizedDatasetReferences.sql().charAt(quotedPortion.start()) == '"') {
                String marker = SANITIZED_QUOTED_IDENTIFIER_PREFIX + (nextIndex++);
                sanitized.append(sanitizedDatasetReferences.sql(), previousEnd, quotedPortion.start());
                sanitized.append(marker);
                quotedIdentifierMarkers.put(marker, sanitizedDatasetReferences.sql().substring(quotedPortion.start(), quotedPortion.end() + 1));
                previousEnd = quotedPortion.end() + 1;
            }
        }
        sanitized.append(sanitizedDatasetReferences.sql(), previousEnd, sanitizedDatasetReferences.sql().length());
        return new SanitizedDatasetReferences(sanitized.toString(), sanitizedDatasetReferences.indexToDatasetName(), quotedIdentifierMarkers);
    }

    /**
     * outputLimitedByRequestedLimit carries the runtime's totalRowsClipped flag.
     */
    public record ExecutionResult(
            QueryRunResult queryResult,
            boolean outputLimitedByRequestedLimit) {
    }

    /**
     * sql is the rewritten query text. indexToDatasetName maps marker numbers to written dataset
     * names, and quotedIdentifierMarkers maps each marker to its original quoted text.
     */
    private record SanitizedDatasetReferences(
            String sql,
            Map<Integer, String> indexToDatasetName,
            Map<String, String> quotedIdentifierMarkers) {
    }

    record ResolvedRequestedDataset(
            String requestedDatasetName,
            String connectionName) {
    }

    record ResolvedQueryScope(
            DSSConnection connection,
            String connectionName,
            SQLDialect dialect,
            Set<String> datasetNames) {
    }
}
