package com.daltetra.dip.server.cobuild.tools.common;

import com.daltetra.dip.aigenerations.sqlassistant.SQLAssistantDialectConfig;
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
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.queries.QueryParams;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.queries.SQLQueryRuntime;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.semanticmodels.SemanticModel;
import com.daltetra.dip.semanticmodels.SemanticModelLoc;
import com.daltetra.dip.semanticmodels.SemanticModelsDAO;
import com.daltetra.dip.semanticmodels.model.Attribute;
import com.daltetra.dip.semanticmodels.model.CrossEntityMetric;
import com.daltetra.dip.semanticmodels.model.CustomRelationship;
import com.daltetra.dip.semanticmodels.model.EntityClass;
import com.daltetra.dip.semanticmodels.model.GlossaryBinding;
import com.daltetra.dip.semanticmodels.model.GlossaryTerm;
import com.daltetra.dip.semanticmodels.model.GoldenQuery;
import com.daltetra.dip.semanticmodels.model.Metric;
import com.daltetra.dip.semanticmodels.model.SemanticModelFilter;
import com.daltetra.dip.semanticmodels.model.SemanticModelVersion;
import com.daltetra.dip.semanticmodels.values.DistinctValuesService;
import com.daltetra.dip.server.cobuild.models.RuntimeMessageRole;
import com.daltetra.dip.server.cobuild.runtime.gateway.ChatGatewayClient;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatResponse;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.CobuildToolValidationException;
import com.daltetra.dip.server.cobuild.tools.ContainsCustomerData;
import com.daltetra.dip.server.cobuild.utils.CobuildAdminSettingsUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CobuildSemanticModelQueryService {
    private static final int DEFAULT_ROWS = 100;
    private static final int DEFAULT_AUTO_VALUES_LIMIT = 10;
    private static final int MAX_RESOLVE_VALUES_PER_ATTRIBUTE = 1000;
    private static final int MAX_INLINE_SAMPLE_COLUMNS_PER_ENTITY = 40;
    private static final int MAX_INLINE_SAMPLE_VALUES = 3;
    private static final int MAX_INLINE_SAMPLE_VALUE_CHARS = 30;
    private static final int MAX_SQL_EXECUTION_ATTEMPTS = 4;
    private static final double FUZZY_MATCH_THRESHOLD = 80.0;
    private static final Pattern JSON_OBJECT_PATTERN = Pattern.compile("\\{.*}", Pattern.DOTALL);
    private static final Pattern WORD_LIKE_PATTERN = Pattern.compile("^\\w+$");
    private static final Pattern DEFINITION_ISSUE_MARKER_PATTERN = Pattern.compile(
            "^[ \\t]*--[ \\t]*DSS_SEMANTIC_MODEL_DEFINITION_ISSUE[ \\t]*:[ \\t]*([^\\r\\n]+)(?:\\r?\\n|$)",
            Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
    private static final JsonObject TERM_EXTRACTION_RESPONSE_FORMAT = createTermExtractionResponseFormat();

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private SemanticModelsDAO semanticModelsDAO;

    @Autowired
    private DistinctValuesService distinctValuesService;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private ChatGatewayClient gatewayClient;

    @Autowired
    private TranslationService translationService;

    public interface QueryProgressListener {
        default void onValuesResolved(CobuildSemanticModelQueryService.ResolveValuesResult valueResolution) {
        }

        default void onGlossaryTermsApplied(List<CobuildSemanticModelQueryService.GlossaryTermInfo> glossaryTerms) {
        }

        default void onDefinitionIssues(List<String> definitionIssues) {
        }

        default void onSqlExecuted(CobuildSemanticModelQueryService.RunSemanticModelQueryResult result) {
        }
    }

    public CobuildSemanticModelQueryService.RunSemanticModelQueryResult runSemanticModelQuery(CobuildTool.ToolExecutionContext context, String semanticModelId, @Nullable String versionId, String question,
            QueryProgressListener progressListener) throws Exception {
        RuntimeContext runtimeContext = resolveContext(context, semanticModelId, versionId);
        return runSemanticModelQuery(runtimeContext, context.language(), question, progressListener);
    }

    private ResolveValuesResult resolveValues(RuntimeContext runtimeContext, String question) throws Exception {
        List<ResolvableAttribute> resolvableAttributes = listResolvableAttributes(runtimeContext);
        if (resolvableAttributes.isEmpty()) {
            return emptyResolveValuesResult(question);
        }
        List<ExtractedTerm> extractedTerms;
        try {
            extractedTerms = extractTermsWithLlm(runtimeContext, question, resolvableAttributes);
        } catch (Exception e) {
            return emptyResolveValuesResult(question);
        }
        if (extractedTerms.isEmpty()) {
            return emptyResolveValuesResult(question);
        } else {
            Map<String, ResolvableAttribute> resolvableByKey = new LinkedHashMap<>();
            for (ResolvableAttribute resolvableAttribute : resolvableAttributes) {
                resolvableByKey.put(cacheKey(resolvableAttribute.entity().name, resolvableAttribute.attribute().name), resolvableAttribute);
            }
            Map<String, ValueCorrection> correctionsByOriginal = new LinkedHashMap<>();
            for (ExtractedTerm term : extractedTerms) {
                ResolvableAttribute resolvableAttribute = resolvableByKey.get(cacheKey(term.entityId(), term.attribute()));
                if (resolvableAttribute == null) {
                    continue;
                }
                if (correctionsByOriginal.containsKey(term.textInQuestion())) {
                    continue;
                }
                String candidateValue = StringUtils.trimToNull(term.candidateValue());
                if (candidateValue == null) {
                    candidateValue = term.textInQuestion();
                }
                if (candidateValue.equalsIgnoreCase(resolvableAttribute.attribute().name)) {
                    continue;
                }
                List<String> values = sampleValuesForAttribute(runtimeContext, resolvableAttribute.entity(), resolvableAttribute.attribute(), 1000);
                ValueMatch match = findBestValueMatch(values, candidateValue);
                if (match == null || match.resolvedValue().equals(term.textInQuestion())) {
                    continue;
                }
                correctionsByOriginal.put(term.textInQuestion(), new ValueCorrection(term.textInQuestion(), match.resolvedValue(), resolvableAttribute.entity().name,
                        resolvableAttribute.attribute().name, match.score(), match.matchType(), !candidateValue.equalsIgnoreCase(term.textInQuestion())));
            }
            List<ValueCorrection> corrections = List.copyOf(correctionsByOriginal.values());
            return new ResolveValuesResult(question, applyCorrections(question, corrections), corrections);
        }
    }

    private List<CobuildSemanticModelQueryService.GlossaryTermInfo> getGlossaryTerms(RuntimeContext runtimeContext, String question) {
        String questionLower = question.toLowerCase(Locale.ROOT);
        Map<String, GlossaryTermInfo> matches = new LinkedHashMap<>();
        for (GlossaryTerm term : runtimeContext.version.glossaryTerms) {
            if (!matchesQuestion(questionLower, term.term, term.synonyms)) {
                continue;
            }
            GlossaryBinding binding = runtimeContext.bindingsByTermId.getOrDefault(term.id, List.of()).stream().findFirst().orElse(null);
            matches.putIfAbsent(term.id, new GlossaryTermInfo(term.id, term.term, term.description, term.synonyms,
                    binding == null ? null : binding.targetEntityClass,
                    binding == null ? null : binding.targetType.name(),
                    binding == null ? null : binding.targetName));
        }
        return List.copyOf(matches.values());
    }

    private CobuildSemanticModelQueryService.RunSemanticModelQueryResult runSemanticModelQuery(RuntimeContext runtimeContext, String language, String question, QueryProgressListener progressListener)
            throws Exception {
        ResolveValuesResult valueResolution = resolveValues(runtimeContext, question);
        progressListener.onValuesResolved(valueResolution);
        List<CobuildSemanticModelQueryService.GlossaryTermInfo> glossaryTerms = getGlossaryTerms(runtimeContext, question);
        if (!glossaryTerms.isEmpty()) {
            progressListener.onGlossaryTermsApplied(glossaryTerms);
        }
        List<String> definitionIssues = new ArrayList<>();
        String previousSql = null;
        String previousError = null;
        CobuildSemanticModelQueryService.RunSemanticModelQueryResult lastFailure = null;
        // Each failed execution feeds its SQL and error back into the next generation attempt
        for (int attempt = 0; attempt < MAX_SQL_EXECUTION_ATTEMPTS; attempt++) {
            SqlGenerationResult generated = generateSql(runtimeContext, question, valueResolution.corrections(), glossaryTerms, previousSql, previousError, definitionIssues);
            List<String> generationDefinitionIssues = definitionIssuesFromGeneration(generated);
            if (!generationDefinitionIssues.isEmpty()) {
                definitionIssues.addAll(generationDefinitionIssues);
                progressListener.onDefinitionIssues(generationDefinitionIssues);
            }
            if (StringUtils.isBlank(generated.sql())) {
                return CobuildSemanticModelQueryService.RunSemanticModelQueryResult.failure(null, valueResolution.resolvedQuestion(), valueResolution.corrections(),
                        glossaryTerms, StringUtils.defaultIfBlank(generated.definitionIssue(), "LLM returned no SQL."),
                        List.copyOf(definitionIssues));
            }
            try {
                CobuildSemanticModelQueryService.SqlExecutionToolResult execution = executeSql(runtimeContext, generated.sql());
                CobuildSemanticModelQueryService.RunSemanticModelQueryResult result = CobuildSemanticModelQueryService.RunSemanticModelQueryResult.success(
                        sqlWithResultLimit(language, generated.sql(), runtimeContext.maxRows, execution.truncated()), valueResolution.resolvedQuestion(),
                        valueResolution.corrections(), glossaryTerms, execution, List.copyOf(definitionIssues));
                progressListener.onSqlExecuted(result);
                return result;
            } catch (CobuildToolValidationException e) {
                String error = StringUtils.defaultIfBlank(e.getMessage(), "SQL query failed.");
                lastFailure = CobuildSemanticModelQueryService.RunSemanticModelQueryResult.failure(generated.sql(), valueResolution.resolvedQuestion(), valueResolution.corrections(),
                        glossaryTerms, error, List.copyOf(definitionIssues));
                progressListener.onSqlExecuted(lastFailure);
                previousSql = generated.sql();
                previousError = error;
            }
        }
        return lastFailure;
    }

    private String sqlWithResultLimit(String language, String sql, int limit, boolean truncated) {
        String limitComment = translationService.translateNoContext(language, "COBUILD.QUERY.RESULT_ROW_LIMIT", "Result row limit: %d (applied during retrieval).".formatted(limit), "count", limit);
        String comments = "-- " + limitComment + "\n";
        if (truncated) {
            comments += "-- " + translationService.translateNoContext(language, "COBUILD.QUERY.ADDITIONAL_ROWS_OMITTED", "Additional rows were omitted.") + "\n";
        }
        return comments + sql;
    }

    private SqlGenerationResult generateSql(RuntimeContext runtimeContext, String question, List<ValueCorrection> corrections, List<GlossaryTermInfo> glossaryTerms,
            @Nullable String previousSql, @Nullable String previousError, List<String> previousDefinitionIssues) throws Exception {
        List<EntityClass> entities = runtimeContext.version.entities;
        Set<String> entityIdSet = new LinkedHashSet<>(entities.stream().map(entity -> entity.name).toList());
        List<CustomRelationship> relationships = runtimeContext.version.relationships.stream()
                .filter(relationship -> entityIdSet.contains(relationship.firstEntity) && entityIdSet.contains(relationship.secondEntity))
                .toList();
        String prompt = buildSqlPrompt(runtimeContext, question, entities, relationships, corrections, glossaryTerms, previousSql, previousError, previousDefinitionIssues);
        String llmResponse = callTextOnly(runtimeContext, prompt);
        String response = cleanSqlResponse(llmResponse);
        String definitionIssue = StringUtils.isNotBlank(previousSql) && StringUtils.isNotBlank(previousError)
                ? definitionIssueFromResponse(response) : null;
        String sql = definitionIssue != null ? sqlWithoutDefinitionIssueMarker(response) : response;
        return new SqlGenerationResult(sql, definitionIssue);
    }

    @Nullable
    static String definitionIssueFromResponse(String response) {
        Matcher matcher = DEFINITION_ISSUE_MARKER_PATTERN.matcher(response);
        return matcher.find() ? StringUtils.trimToNull(matcher.group(1)) : null;
    }

    static String sqlWithoutDefinitionIssueMarker(String response) {
        return DEFINITION_ISSUE_MARKER_PATTERN.matcher(response).replaceFirst("").strip();
    }

    private static List<String> definitionIssuesFromGeneration(SqlGenerationResult generated) {
        return generated.definitionIssue() == null ? List.of() : List.of(generated.definitionIssue());
    }

    private SqlExecutionToolResult executeSql(RuntimeContext runtimeContext, String sql) throws Exception {
        CobuildSemanticModelSqlValidator.validate(sql, runtimeContext.dialect);
        QueryRunResult queryResult = executeReadOnlyQuery(runtimeContext, sql);
        return new SqlExecutionToolResult(queryResult.columns.stream().map(column -> new Column(column.name, column.type, column.dssType != null ? column.dssType.name() : null)).toList(),
                queryResult.rows, queryResult.totalRows, queryResult.totalRowsClipped, queryResult.warningMessages, queryResult.successMessage,
                queryResult.totalRowsClipped && runtimeContext.adminLimitConfigured);
    }

    private QueryRunResult executeReadOnlyQuery(RuntimeContext runtimeContext, String sql) throws Exception {
        int limit = runtimeContext.maxRows;
        // One extra row is fetched to detect whether the result was truncated
        int fetchLimit = Math.addExact(limit, 1);
        QueryParams queryParams = new QueryParams();
        queryParams.connection = runtimeContext.connectionName;
        queryParams.sql = sql;
        queryParams.sqlStatements = new String[] { sql };
        queryParams.querySettings.addLimitToStatement = false;
        SQLQueryRuntime runtime = new SQLQueryRuntime(queryParams, null,
                SQLConnectionProvider.getConnectionData_NT(runtimeContext.authCtx, runtimeContext.projectKey, runtimeContext.connectionName),
                runtimeContext.authCtx, runtimeContext.projectKey);
        try {
            runtime.init(fetchLimit);
            QueryRunResult result = runtime.getPage(0, fetchLimit, null);
            if (!result.success) {
                throw new CobuildToolValidationException(result.errorMessage);
            }
            if (!result.hasResultset || result.columns == null || result.columns.isEmpty()) {
                throw new CobuildToolValidationException("SQL query did not return a result set.");
            }
            result.totalRowsClipped = result.rows.size() > limit;
            if (result.totalRowsClipped) {
                result.rows = new ArrayList<>(result.rows.subList(0, limit));
            }
            result.totalRows = result.rows.size();
            return result;
        } finally {
            runtime.close(false, false);
        }
    }

    private RuntimeContext buildRuntimeContext(CobuildTool.ToolExecutionContext context, SemanticModel semanticModel, SemanticModelVersion version) throws Exception {
        DSSAuthCtx authCtx = context.authCtx();
        String projectKey = context.projectKey();
        Map<String, String> allowedTables = new LinkedHashMap<>();
        String connectionName = null;
        SQLDialect dialect = null;
        for (EntityClass entity : version.entities) {
            ResolvedEntitySource source = resolveEntitySource(authCtx, projectKey, entity);
            allowedTables.put(entity.name, source.fullTable());
            if (connectionName == null) {
                connectionName = source.connectionName();
                DSSConnection connection = connectionsDAO.getMandatoryConnection(authCtx, connectionName);
                if (!(connection instanceof AbstractSQLConnection sqlConnection)) {
                    throw new CobuildToolValidationException("Connection '" + connectionName + "' is not a SQL connection.");
                }
                permissionsService.checkSQLikePrivilege(authCtx, connection);
                dialect = sqlConnection.getDialect();
                continue;
            }
            if (!connectionName.equals(source.connectionName())) {
                throw new CobuildToolValidationException("All semantic-model entities must use the same SQL connection.");
            }
        }
        if (connectionName == null || dialect == null) {
            throw new CobuildToolValidationException("Semantic model has no SQL-backed entities.");
        } else {
            int adminMaxRows = CobuildAdminSettingsUtils.getMaxPreviewSampleRows(context);
            String instructions = readString(version.sqlGenerationConfig, "instructions");
            Map<String, List<GlossaryBinding>> bindingsByTermId = new LinkedHashMap<>();
            for (GlossaryBinding binding : version.glossaryBindings) {
                bindingsByTermId.computeIfAbsent(binding.termId, ignored -> new ArrayList<>()).add(binding);
            }
            return new RuntimeContext(authCtx, projectKey, semanticModel, version, connectionName, dialect, allowedTables, bindingsByTermId, adminMaxRows, instructions);
        }
    }

    private RuntimeContext resolveContext(CobuildTool.ToolExecutionContext context, String semanticModelId, @Nullable String versionId) throws Exception {
        String projectKey = context.projectKey();
        SemanticModel semanticModel;
        try (Transaction ignored = transactionService.beginRead()) {
            semanticModel = resolveSemanticModel(projectKey, semanticModelId);
        }
        SemanticModelVersion version = resolveVersion(semanticModel, versionId);
        return buildRuntimeContext(context, semanticModel, version);
    }

    private ResolvedEntitySource resolveEntitySource(DSSAuthCtx authCtx, String projectKey, EntityClass entity) throws Exception {
        ResolvedEntitySource resolvedEntitySource;
        switch (entity.type) {
        case DATASET:
            resolvedEntitySource = resolveDatasetEntitySource(authCtx, projectKey, entity);
            break;
        case TABLE:
            resolvedEntitySource = resolveTableEntitySource(authCtx, entity);
            break;
        default:
            throw new IncompatibleClassChangeError();
        }
        return resolvedEntitySource;
    }

    private ResolvedEntitySource resolveDatasetEntitySource(DSSAuthCtx authCtx, String projectKey, EntityClass entity) throws Exception {
        String datasetRef = StringUtils.trimToNull(entity.datasetRef);
        if (datasetRef == null) {
            throw new CobuildToolValidationException("Entity '" + entity.name + "' does not define a datasetRef.");
        }
        try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
            DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, datasetRef);
            permissionsService.checkDatasetPrivileges(authCtx, loc, Privileges.DatasetLevelPrivilegeType.READ_DATA);
            SerializedRecipe recipe = new SerializedRecipe();
            recipe.projectKey = projectKey;
            recipe.type = SQLQueryRecipeMeta.META.getType();
            recipe.addInput("main", datasetRef);
            Map<String, String> sqlTableVariables = FlowVariables.getSQLTableVariables(authCtx, recipe);
            String fullTable = sqlTableVariables.get("tbl:" + datasetRef);
            if (StringUtils.isBlank(fullTable)) {
                throw new CobuildToolValidationException("Dataset-backed entity '" + entity.name + "' is not SQL-backed.");
            } else {
                SerializedDataset serializedDataset = datasetsDAO.getMandatory(loc);
                if (!(serializedDataset.getParams() instanceof AbstractSQLDatasetHandler.AbstractSQLConfig sqlConfig)) {
                    throw new CobuildToolValidationException("Dataset-backed entity '" + entity.name + "' is not SQL-backed.");
                } else {
                    String connectionName = StringUtils.trimToNull(sqlConfig.getResolved(loc.getProjectKey()).connection);
                    if (connectionName == null) {
                        throw new CobuildToolValidationException("Dataset-backed entity '" + entity.name + "' does not define a SQL connection.");
                    } else {
                        return new ResolvedEntitySource(connectionName, fullTable);
                    }
                }
            }
        }
    }

    private ResolvedEntitySource resolveTableEntitySource(DSSAuthCtx authCtx, EntityClass entity) throws Exception {
        String connectionName = StringUtils.trimToNull(entity.connection);
        if (connectionName == null) {
            throw new CobuildToolValidationException("Table-backed entity '" + entity.name + "' does not define a connection.");
        }
        DSSConnection connection = connectionsDAO.getMandatoryConnection(authCtx, connectionName);
        if (!(connection instanceof AbstractSQLConnection sqlConnection)) {
            throw new CobuildToolValidationException("Connection '" + connectionName + "' is not a SQL connection.");
        }
        permissionsService.checkSQLikePrivilege(authCtx, connection);
        String fullTable = sqlConnection.getDialect().getQuotedTableFullName(entity.catalog, entity.schema, entity.table);
        return new ResolvedEntitySource(connectionName, fullTable);
    }

    private SemanticModel resolveSemanticModel(String projectKey, String semanticModelId) throws Exception {
        SemanticModel semanticModel = semanticModelsDAO.getOrNullUnsafe(projectKey, semanticModelId);
        if (semanticModel == null) {
            throw new CobuildToolValidationException("Semantic model '" + semanticModelId + "' not found in project " + projectKey + ".");
        }
        return semanticModel;
    }

    private SemanticModelVersion resolveVersion(SemanticModel semanticModel, @Nullable String versionId) {
        String effectiveVersionId = StringUtils.isBlank(versionId) ? semanticModel.activeVersionId : versionId;
        if (StringUtils.isBlank(effectiveVersionId)) {
            throw new CobuildToolValidationException("Semantic model '" + semanticModel.name + "' has no active version.");
        }
        SemanticModelVersion version = semanticModel.getVersionByIdOrNull(effectiveVersionId);
        if (version == null) {
            throw new CobuildToolValidationException("Semantic model '" + semanticModel.name + "' has no version '" + effectiveVersionId + "'.");
        }
        if (version.entities == null || version.entities.isEmpty()) {
            throw new CobuildToolValidationException("Semantic model '" + semanticModel.name + "' has no entities.");
        }
        return version;
    }

    private List<String> sampleValuesForAttribute(RuntimeContext runtimeContext, EntityClass entity, Attribute attribute, int limit)
            throws Exception {
        String attributeCacheKey = cacheKey(entity.name, attribute.name);
        CachedAttributeValues cached = runtimeContext.attributeValuesCache.get(attributeCacheKey);
        if (cached != null && cached.loadedLimit() >= limit) {
            return cached.values().stream().limit(limit).toList();
        }
        if (attribute.manualValues != null && !attribute.manualValues.isEmpty()) {
            List<String> allValues = attribute.manualValues.stream().filter(StringUtils::isNotBlank).distinct().toList();
            runtimeContext.attributeValuesCache.put(attributeCacheKey, new CachedAttributeValues(allValues, Integer.MAX_VALUE));
            return allValues.stream().limit(limit).toList();
        }
        if (!attribute.indexDistinctValues && attribute.distinctValuesHandlingMode != Attribute.DistinctValuesHandlingMode.AUTO_INDEX) {
            return List.of();
        }
        SemanticModelLoc loc = new SemanticModelLoc(runtimeContext.projectKey, runtimeContext.semanticModel.id, runtimeContext.version.id);
        List<String> values = distinctValuesService.getBasicForAttribute_NT(loc, entity.name, attribute.name, limit).values.stream().filter(StringUtils::isNotBlank).limit(limit).toList();
        runtimeContext.attributeValuesCache.put(attributeCacheKey, new CachedAttributeValues(values, limit));
        return values;
    }

    private static String sampleValueSource(Attribute attribute) {
        if (attribute.manualValues != null && !attribute.manualValues.isEmpty()) {
            return "MANUAL";
        }
        if (!attribute.indexDistinctValues && attribute.distinctValuesHandlingMode != Attribute.DistinctValuesHandlingMode.AUTO_INDEX) {
            return "NONE";
        }
        return "AUTO_INDEX";
    }

    private static int getAutoValuesLimit(Attribute attribute) {
        if (attribute.sqlGenerationConfig != null && attribute.sqlGenerationConfig.has("autoValuesLimit")) {
            try {
                int limit = attribute.sqlGenerationConfig.get("autoValuesLimit").getAsInt();
                if (limit <= 0) {
                    return DEFAULT_AUTO_VALUES_LIMIT;
                }
                return limit;
            } catch (Exception e) {
                return DEFAULT_AUTO_VALUES_LIMIT;
            }
        }
        return DEFAULT_AUTO_VALUES_LIMIT;
    }

    private String buildSqlPrompt(RuntimeContext runtimeContext, String question, List<EntityClass> entities, List<CustomRelationship> relationships,
            List<ValueCorrection> corrections, List<GlossaryTermInfo> glossaryTerms, @Nullable String previousSql, @Nullable String previousError, List<String> previousDefinitionIssues) throws Exception {
        StringBuilder prompt = new StringBuilder();
        prompt.append(
                "Generate a single read-only SQL query for the following semantic model context.\n\n");
        prompt.append("Question: ").append(question).append("\n\n");
        String dialectRules = SQLAssistantDialectConfig.formatDialectRules(runtimeContext.dialect.getId());
        if (StringUtils.isNotBlank(dialectRules)) {
            prompt.append(dialectRules).append("\n\n");
        }
        prompt.append("Today's date: ").append(LocalDate.now()).append("\n\n");
        if (StringUtils.isNotBlank(runtimeContext.instructions)) {
            prompt.append("General instructions:\n").append(runtimeContext.instructions).append("\n\n");
        }
        prompt.append("Generate the complete answer. Result retrieval limits are applied separately by the execution layer.\n");
        prompt.append("Only include row limits when required by the question or business definition (including top-N subqueries); do not add a preview or safety limit.\n\n");
        prompt.append("Semantic model:\n");
        for (EntityClass entity : entities) {
            String table = runtimeContext.allowedTables.get(entity.name);
            prompt.append("- Entity: ").append(entity.name).append('\n');
            if (StringUtils.isNotBlank(entity.description)) {
                prompt.append("  Description: ").append(entity.description).append('\n');
            }
            prompt.append("  SQL table: ").append(table).append(" (use exactly; do not add or remove catalog/schema/table qualifiers)\n");
            prompt.append("  Columns (physical - use exactly as shown):\n");
            int inlineValueColumns = 0;
            for (Attribute attribute : entity.attributes) {
                if (attribute.type != Attribute.Type.COLUMN) {
                    continue;
                }
                String columnName = StringUtils.defaultIfBlank(attribute.column, attribute.name);
                prompt.append("    - ").append(runtimeContext.dialect.quoteIdentifier(columnName))
                        .append(" (").append(StringUtils.defaultIfBlank(attribute.dssType, "TEXT")).append(')');
                if (StringUtils.isNotBlank(attribute.description)) {
                    prompt.append(" - ").append(attribute.description);
                }
                prompt.append('\n');
                if (StringUtils.isNotBlank(attribute.llmInstructions)) {
                    prompt.append("      Note: ").append(attribute.llmInstructions).append('\n');
                }
                if (attribute.resolveInUserRequests && inlineValueColumns < MAX_INLINE_SAMPLE_COLUMNS_PER_ENTITY) {
                    List<String> values = sampleValuesForAttribute(runtimeContext, entity, attribute, getAutoValuesLimit(attribute));
                    if (!values.isEmpty()) {
                        prompt.append("      Sample values [")
                                .append(sampleValueSource(attribute).toLowerCase(Locale.ROOT))
                                .append("]: ")
                                .append(formatSampleValues(values))
                                .append('\n');
                        inlineValueColumns++;
                    }
                }
            }
            List<Attribute> computedAttributes = entity.attributes.stream().filter(attribute -> attribute.type == Attribute.Type.EXPRESSION).toList();
            if (!computedAttributes.isEmpty()) {
                prompt.append("  Computed attributes (use the SQL expression directly, not as a column reference):\n");
                for (Attribute attribute : computedAttributes) {
                    prompt.append("    - ").append(attribute.name).append(": `")
                            .append(StringUtils.defaultIfBlank(attribute.pseudoSQLExpression, attribute.name)).append('`');
                    if (StringUtils.isNotBlank(attribute.description)) {
                        prompt.append(" - ").append(attribute.description);
                    }
                    prompt.append('\n');
                    if (StringUtils.isNotBlank(attribute.llmInstructions)) {
                        prompt.append("      Note: ").append(attribute.llmInstructions).append('\n');
                    }
                }
            }
            if (!entity.metrics.isEmpty()) {
                prompt.append("  Metrics (use these expressions for aggregations):\n");
                for (Metric metric : entity.metrics) {
                    prompt.append("    - ").append(metric.name).append(": `").append(metric.pseudoSQLExpression).append('`');
                    if (StringUtils.isNotBlank(metric.description)) {
                        prompt.append(" - ").append(metric.description);
                    }
                    prompt.append('\n');
                    if (StringUtils.isNotBlank(metric.llmInstructions)) {
                        prompt.append("      Note: ").append(metric.llmInstructions).append('\n');
                    }
                }
            }
            if (!entity.filters.isEmpty()) {
                prompt.append("  Filters (use these expressions in WHERE clauses):\n");
                for (SemanticModelFilter filter : entity.filters) {
                    prompt.append("    - ").append(filter.name).append(": `").append(filter.pseudoSQLExpression).append('`');
                    if (StringUtils.isNotBlank(filter.description)) {
                        prompt.append(" - ").append(filter.description);
                    }
                    prompt.append('\n');
                    if (StringUtils.isNotBlank(filter.llmInstructions)) {
                        prompt.append("      Note: ").append(filter.llmInstructions).append('\n');
                    }
                }
            }
            prompt.append('\n');
        }
        if (!relationships.isEmpty()) {
            prompt.append("Relationships:\n");
            for (CustomRelationship relationship : relationships) {
                prompt.append("- ").append(relationship.firstEntity).append(" <-> ").append(relationship.secondEntity).append(": `")
                        .append(relationship.pseudoSQLExpression).append('`');
                if (StringUtils.isNotBlank(relationship.description)) {
                    prompt.append(" - ").append(relationship.description);
                }
                prompt.append('\n');
            }
            prompt.append('\n');
        }
        if (!glossaryTerms.isEmpty()) {
            prompt.append("Glossary:\n");
            prompt.append(
                    "These terms explain business vocabulary. Synonyms are not valid SQL literal values.\n");
            prompt.append(
                    "Glossary definitions are authoritative. When a glossary term defines a business period, metric, or other concept, use that definition exactly and never substitute a conventional, calendar, or inferred meaning. For a defined date period, use a range that covers the defined period; do not infer month-end dates unless the glossary explicitly requires them.\n");
            for (GlossaryTermInfo term : glossaryTerms) {
                prompt.append("- ").append(term.term());
                if (term.synonyms() != null && !term.synonyms().isEmpty()) {
                    prompt.append(" (synonyms: ").append(String.join(", ", term.synonyms())).append(')');
                }
                if (StringUtils.isNotBlank(term.description())) {
                    prompt.append(" - ").append(term.description());
                }
                if (StringUtils.isNotBlank(term.entityName())) {
                    prompt.append(" [maps to ").append(term.entityName());
                    if (StringUtils.isNotBlank(term.targetType())) {
                        prompt.append('.').append(StringUtils.defaultIfBlank(term.targetName(), term.targetType()));
                    }
                    prompt.append(']');
                }
                prompt.append('\n');
            }
            prompt.append('\n');
        }
        if (!corrections.isEmpty()) {
            prompt.append("Resolved values:\n");
            prompt.append(
                    "Use resolved values exactly as shown in SQL literals.\n");
            for (ValueCorrection correction : corrections) {
                prompt.append("- ").append(correction.original()).append(" -> ").append(correction.resolved()).append(" on ")
                        .append(correction.entityId()).append('.').append(correction.attribute()).append(" (")
                        .append(correction.matchType()).append(", score=").append(String.format(Locale.ROOT, "%.2f", correction.score()))
                        .append(")\n");
            }
            prompt.append('\n');
        }
        List<GoldenQuery> goldenQueries = runtimeContext.version.goldenQueries.stream()
                .filter(query -> StringUtils.isNotBlank(query.question) && StringUtils.isNotBlank(query.generatedSql))
                .toList();
        if (!goldenQueries.isEmpty()) {
            prompt.append("Golden queries:\n");
            for (GoldenQuery goldenQuery : goldenQueries) {
                prompt.append("- Question: ").append(goldenQuery.question).append('\n');
                prompt.append("  SQL:\n```sql\n").append(goldenQuery.generatedSql).append("\n```\n");
            }
            prompt.append('\n');
        }
        List<CrossEntityMetric> crossEntityMetrics = runtimeContext.version.crossEntityMetrics.stream()
                .filter(metric -> StringUtils.isNotBlank(metric.name) && StringUtils.isNotBlank(metric.pseudoSQLExpression))
                .toList();
        if (!crossEntityMetrics.isEmpty()) {
            prompt.append("Cross-entity metrics:\n");
            for (CrossEntityMetric metric : crossEntityMetrics) {
                prompt.append("- ").append(metric.name).append(": `").append(metric.pseudoSQLExpression).append('`');
                if (StringUtils.isNotBlank(metric.description)) {
                    prompt.append(" - ").append(metric.description);
                }
                prompt.append('\n');
            }
            prompt.append('\n');
        }
        if (StringUtils.isNotBlank(previousSql) && StringUtils.isNotBlank(previousError)) {
            prompt.append(
                    "Previous SQL execution failed. Improve the next one using this failure.\n");
            prompt.append(
                    "If the failure reveal a semantic-model definition issue start the response with this SQL comment:\n");
            prompt.append(
                    "-- DSS_SEMANTIC_MODEL_DEFINITION_ISSUE: <possible issue and how the retry handled it>. Describe this in past tense.\n");
            prompt.append("Previous SQL:");
            prompt.append("```sql\n").append(previousSql).append("\n```\n");
            prompt.append("Execution error: ").append(previousError).append("\n");
            if (!previousDefinitionIssues.isEmpty()) {
                prompt.append("Previously identified semantic-model definition issues:\n");
                for (String definitionIssue : previousDefinitionIssues) {
                    prompt.append("- ").append(definitionIssue).append('\n');
                }
            }
        }
        prompt.append("""
                Rules:
                - Return only raw SQL.
                - Do not wrap the answer in markdown unless needed by the dialect itself.
                - Use each SQL table exactly as shown in the semantic model context.
                - Use table aliases for clarity.
                - Qualify every physical column with a table alias.
                - Use explicit JOIN clauses.
                - Use only semantic-model tables and columns.
                - Use metrics, filters, computed attributes, and relationship expressions exactly when they match the question.
                - Preserve metric definitions, analysis grain, and populations supplied in the question, including context from earlier queries; change them only when explicitly requested.
                - Keep the query read-only.
                """);
        return prompt.toString();
    }

    private String callTextOnly(RuntimeContext runtimeContext, String prompt) throws Exception {
        CobuildGatewayChatRequest request = CobuildGatewayChatRequest.of(runtimeContext.authCtx, CobuildGatewayChatRequest.UsagePurpose.MAIN,
                "cobuild-semantic-model-sql-generation");
        request.toolChoicePolicy = new JsonPrimitive("none");
        request.messages.add(systemMessage("You are a SQL generator for Daltetra DSS. Return only raw SQL."));
        request.messages.add(userMessage(prompt));
        CobuildGatewayChatResponse response = gatewayClient.chat(runtimeContext.authCtx, runtimeContext.projectKey, request);
        String text = StringUtils.trimToNull(response.text);
        if (text == null) {
            throw new CobuildToolValidationException("LLM returned no SQL.");
        } else {
            return text;
        }
    }

    private static CobuildGatewayChatRequest.Message systemMessage(String text) {
        CobuildGatewayChatRequest.Message message = new CobuildGatewayChatRequest.Message();
        message.role = RuntimeMessageRole.system;
        message.content = JSON.toJsonElement(text);
        return message;
    }

    private static CobuildGatewayChatRequest.Message userMessage(String text) {
        CobuildGatewayChatRequest.Message message = new CobuildGatewayChatRequest.Message();
        message.role = RuntimeMessageRole.user;
        message.content = JSON.toJsonElement(text);
        return message;
    }

    private static String cleanSqlResponse(String sql) {
        String trimmed = sql.trim();
        if (!trimmed.startsWith("```")) {
            return trimmed;
        }
        List<String> lines = new ArrayList<>(List.of(trimmed.split("\\R")));
        if (!lines.isEmpty() && lines.get(0).startsWith("```")) {
            lines.remove(0);
        }
        if (!lines.isEmpty() && "```".equals(lines.get(lines.size() - 1).trim())) {
            lines.remove(lines.size() - 1);
        }
        return String.join("\n", lines).trim();
    }

    private List<ResolvableAttribute> listResolvableAttributes(RuntimeContext runtimeContext) throws Exception {
        List<ResolvableAttribute> resolvableAttributes = new ArrayList<>();
        for (EntityClass entity : runtimeContext.version.entities) {
            for (Attribute attribute : entity.attributes) {
                if (!isResolvableAttribute(attribute)) {
                    continue;
                }
                List<String> examples = sampleValuesForAttribute(runtimeContext, entity, attribute, getAutoValuesLimit(attribute));
                resolvableAttributes.add(new ResolvableAttribute(entity, attribute, examples));
            }
        }
        return resolvableAttributes;
    }

    private List<ExtractedTerm> extractTermsWithLlm(RuntimeContext runtimeContext, String question, List<ResolvableAttribute> resolvableAttributes)
            throws Exception {
        CobuildGatewayChatRequest request = CobuildGatewayChatRequest.of(runtimeContext.authCtx, CobuildGatewayChatRequest.UsagePurpose.MAIN_RESPONSE_FORMAT_AWARE,
                "cobuild-semantic-model-term-extraction");
        request.toolChoicePolicy = new JsonPrimitive("none");
        request.responseFormat = TERM_EXTRACTION_RESPONSE_FORMAT.deepCopy();
        request.messages.add(systemMessage("Extract semantic-model filter values from the user question and return only JSON."));
        request.messages.add(userMessage(buildTermExtractionPrompt(question, resolvableAttributes)));
        CobuildGatewayChatResponse response = gatewayClient.chat(runtimeContext.authCtx, runtimeContext.projectKey, request);
        return parseExtractedTerms(response.text);
    }

    private static JsonObject createTermExtractionResponseFormat() {
        JsonObject stringType = new JsonObject();
        stringType.addProperty("type", "string");
        JsonObject termItem = new JsonObject();
        termItem.addProperty("type", "object");
        termItem.addProperty("additionalProperties", false);
        JsonObject itemProperties = new JsonObject();
        itemProperties.add("text_in_question", stringType.deepCopy());
        itemProperties.add("entity_id", stringType.deepCopy());
        itemProperties.add("attribute", stringType.deepCopy());
        itemProperties.add("candidate_value", stringType.deepCopy());
        termItem.add("properties", itemProperties);
        JsonArray itemRequired = new JsonArray();
        itemRequired.add("text_in_question");
        itemRequired.add("entity_id");
        itemRequired.add("attribute");
        termItem.add("required", itemRequired);
        JsonObject itemsArray = new JsonObject();
        itemsArray.addProperty("type", "array");
        itemsArray.add("items", termItem);
        JsonObject schema = new JsonObject();
        schema.addProperty("title", "semantic_model_term_extraction");
        schema.addProperty("type", "object");
        schema.addProperty("additionalProperties", false);
        JsonObject properties = new JsonObject();
        properties.add("items", itemsArray);
        schema.add("properties", properties);
        JsonArray required = new JsonArray();
        required.add("items");
        schema.add("required", required);
        JsonObject responseFormat = new JsonObject();
        responseFormat.addProperty("type", "json");
        responseFormat.add("schema", schema);
        responseFormat.addProperty("strict", true);
        responseFormat.addProperty("compatible", true);
        return responseFormat;
    }

    private static ResolveValuesResult emptyResolveValuesResult(String question) {
        return new ResolveValuesResult(question, question, List.of());
    }

    private String buildTermExtractionPrompt(String question, List<ResolvableAttribute> resolvableAttributes) {
        Map<String, List<ResolvableAttribute>> byEntity = new LinkedHashMap<>();
        for (ResolvableAttribute resolvableAttribute : resolvableAttributes) {
            byEntity.computeIfAbsent(resolvableAttribute.entity().name, ignored -> new ArrayList<>()).add(resolvableAttribute);
        }
        StringBuilder modelDescription = new StringBuilder();
        for (Map.Entry<String, List<ResolvableAttribute>> entry : byEntity.entrySet()) {
            modelDescription.append("Entity: ").append(entry.getKey()).append(" (ID: ").append(entry.getKey()).append(")\n");
            modelDescription.append("Resolvable attributes:\n");
            for (ResolvableAttribute resolvableAttribute : entry.getValue()) {
                modelDescription.append("  - ").append(resolvableAttribute.attribute().name).append(": ")
                        .append(StringUtils.defaultIfBlank(resolvableAttribute.attribute().description, "N/A"));
                if (!resolvableAttribute.examples().isEmpty()) {
                    modelDescription.append(" (examples: ").append(formatSampleValues(resolvableAttribute.examples())).append(')');
                }
                modelDescription.append('\n');
            }
            modelDescription.append('\n');
        }
        return """
                You are helping interpret a natural language question against a semantic data model.

                SEMANTIC MODEL (resolvable attributes only):
                %s
                USER QUESTION:
                %s

                TASK:
                Identify spans of text in the question that represent specific data values that should be looked up in the resolvable attributes listed above.

                For each span found, determine:
                1. text_in_question: the exact substring as it appears in the question
                2. entity_id: which entity it belongs to (use the entity name)
                3. attribute: which attribute name it matches
                4. candidate_value: the actual data value to search for (not the attribute name)

                Rules:
                - Only extract terms that represent actual data values the user is filtering or searching for
                - Do not extract terms that refer to the attribute itself, for example "by channel" means group by channel
                - candidate_value must be a data value, never an attribute name
                - If the user says "by X" or "per X", they want to group by X, not filter for a specific value
                - Only include terms that clearly correspond to resolvable attributes listed above
                - If uncertain about a mapping, do not include it
                - If no value terms match, return {"items": []}
                """.formatted(modelDescription.length() == 0 ? "No resolvable attributes defined.\n" : modelDescription.toString(), question);
    }

    static List<ExtractedTerm> parseExtractedTerms(@Nullable String rawText) {
        String jsonText = extractJsonObject(rawText);
        if (jsonText == null) {
            return List.of();
        }
        JsonObject payload;
        try {
            payload = JSON.parse(jsonText, JsonObject.class);
        } catch (Exception e) {
            return List.of();
        }
        if (!payload.has("items") || !payload.get("items").isJsonArray()) {
            return List.of();
        }
        List<ExtractedTerm> terms = new ArrayList<>();
        for (JsonElement element : payload.getAsJsonArray("items")) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject item = element.getAsJsonObject();
            String textInQuestion = readJsonString(item, "text_in_question");
            String entityId = readJsonString(item, "entity_id");
            String attribute = readJsonString(item, "attribute");
            if (textInQuestion == null || entityId == null || attribute == null) {
                continue;
            }
            String candidateValue = readJsonString(item, "candidate_value");
            terms.add(new ExtractedTerm(textInQuestion, entityId, attribute, candidateValue != null ? candidateValue : textInQuestion));
        }
        return terms;
    }

    @Nullable
    private static String extractJsonObject(@Nullable String rawText) {
        String text = StringUtils.trimToNull(rawText);
        if (text == null) {
            return null;
        }
        if (text.startsWith("{") && text.endsWith("}")) {
            return text;
        }
        Matcher matcher = JSON_OBJECT_PATTERN.matcher(text);
        return matcher.find() ? matcher.group() : null;
    }

    @Nullable
    private static String readJsonString(JsonObject object, String key) {
        if (!object.has(key) || !object.get(key).isJsonPrimitive() || !object.get(key).getAsJsonPrimitive().isString()) {
            return null;
        }
        return StringUtils.trimToNull(object.get(key).getAsString());
    }

    @Nullable
    static ValueMatch findBestValueMatch(List<String> values, String term) {
        String normalizedTerm = normalizeMatchText(term);
        if (normalizedTerm == null || values == null || values.isEmpty()) {
            return null;
        }
        for (String value : values) {
            if (normalizedTerm.equals(normalizeMatchText(value))) {
                return new ValueMatch(value, 100.0, "exact");
            }
        }
        ValueMatch best = null;
        for (String value : values) {
            double score = fuzzyScore(normalizedTerm, value);
            if (score < FUZZY_MATCH_THRESHOLD) {
                continue;
            }
            if (best == null || score > best.score()) {
                best = new ValueMatch(value, score, "fuzzy");
            }
        }
        return best;
    }

    private static double fuzzyScore(String left, String right) {
        String normalizedLeft = normalizeMatchText(left);
        String normalizedRight = normalizeMatchText(right);
        if (normalizedLeft == null || normalizedRight == null) {
            return 0.0;
        }
        double direct = levenshteinScore(normalizedLeft, normalizedRight);
        double compact = levenshteinScore(compactMatchText(normalizedLeft), compactMatchText(normalizedRight));
        double tokenSorted = levenshteinScore(sortTokens(normalizedLeft), sortTokens(normalizedRight));
        return Math.max(direct, Math.max(compact, tokenSorted));
    }

    private static double levenshteinScore(String left, String right) {
        if (left.equals(right)) {
            return 100.0;
        }
        int maxLength = Math.max(left.length(), right.length());
        if (maxLength == 0) {
            return 100.0;
        }
        int distance = StringUtils.getLevenshteinDistance(left, right);
        return Math.max(0.0, (1.0 - ((double) distance / maxLength)) * 100.0);
    }

    @Nullable
    private static String normalizeMatchText(@Nullable String text) {
        String trimmed = StringUtils.trimToNull(text);
        if (trimmed == null) {
            return null;
        }
        return trimmed.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
    }

    private static String compactMatchText(String text) {
        return text.replaceAll("[\\s_-]+", "");
    }

    private static String sortTokens(String text) {
        List<String> tokens = Pattern.compile("\\s+").splitAsStream(text).filter(StringUtils::isNotBlank).sorted().toList();
        return String.join(" ", tokens);
    }

    static String applyCorrections(String question, List<ValueCorrection> corrections) {
        String resolvedQuestion = question;
        // Longest originals first so that shorter ones do not replace parts of them
        for (ValueCorrection correction : corrections.stream()
                .sorted(Comparator.comparingInt((ValueCorrection correction1) -> correction1.original().length()).reversed())
                .toList()) {
            String escaped = Pattern.quote(correction.original());
            Pattern pattern = WORD_LIKE_PATTERN.matcher(correction.original()).matches() ? Pattern.compile("\\b" + escaped + "\\b", Pattern.CASE_INSENSITIVE) : Pattern.compile(escaped, Pattern.CASE_INSENSITIVE);
            resolvedQuestion = pattern.matcher(resolvedQuestion).replaceAll(Matcher.quoteReplacement(correction.resolved()));
        }
        return resolvedQuestion;
    }

    static boolean isSimpleColumn(Attribute attribute) {
        String name = StringUtils.defaultString(attribute.name);
        if (attribute.type == Attribute.Type.COLUMN) {
            String column = StringUtils.defaultIfBlank(attribute.column, name);
            return column.equals(name);
        }
        String expression = StringUtils.trimToNull(attribute.pseudoSQLExpression);
        return expression == null || expression.equals(name);
    }

    static boolean shouldUseDistinctValues(Attribute attribute) {
        if (attribute.distinctValuesHandlingMode == Attribute.DistinctValuesHandlingMode.MANUAL) {
            return attribute.manualValues != null && !attribute.manualValues.isEmpty();
        }
        return attribute.indexDistinctValues || attribute.distinctValuesHandlingMode == Attribute.DistinctValuesHandlingMode.AUTO_INDEX;
    }

    private static boolean isResolvableAttribute(Attribute attribute) {
        return attribute.resolveInUserRequests && shouldUseDistinctValues(attribute) && isSimpleColumn(attribute);
    }

    private static boolean matchesQuestion(String questionLower, @Nullable String term, List<String> synonyms) {
        if (StringUtils.isNotBlank(term) && questionLower.contains(term.toLowerCase(Locale.ROOT))) {
            return true;
        }
        for (String synonym : synonyms) {
            if (StringUtils.isNotBlank(synonym) && questionLower.contains(synonym.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    private static String cacheKey(String entityId, String attribute) {
        return entityId + '\u0000' + attribute;
    }

    private static String formatSampleValues(List<String> values) {
        List<String> rendered = new ArrayList<>();
        for (String value : values.stream().limit(MAX_INLINE_SAMPLE_VALUES).toList()) {
            String shortened = value;
            if (shortened.length() > MAX_INLINE_SAMPLE_VALUE_CHARS) {
                shortened = shortened.substring(0, MAX_INLINE_SAMPLE_VALUE_CHARS - 3) + "...";
            }
            rendered.add("'" + shortened + "'");
        }
        if (values.size() > MAX_INLINE_SAMPLE_VALUES) {
            rendered.add("... (+" + (values.size() - MAX_INLINE_SAMPLE_VALUES) + " more)");
        }
        return String.join(", ", rendered);
    }

    @Nullable
    private static String readString(@Nullable JsonObject config, String key) {
        if (config != null && config.has(key)) {
            try {
                return StringUtils.trimToNull(config.get(key).getAsString());
            } catch (Exception ignored) {
                return null;
            }
        }
        return null;
    }

    private record ResolvableAttribute(EntityClass entity, Attribute attribute, List<String> examples) {
    }

    record ExtractedTerm(String textInQuestion, String entityId, String attribute, @Nullable String candidateValue) {
    }

    record ValueMatch(String resolvedValue, double score, String matchType) {
    }

    private record CachedAttributeValues(List<String> values, int loadedLimit) {
    }

    private static final class RuntimeContext {
        private final DSSAuthCtx authCtx;
        private final String projectKey;
        private final SemanticModel semanticModel;
        private final SemanticModelVersion version;
        private final String connectionName;
        private final SQLDialect dialect;
        private final Map<String, String> allowedTables;
        private final Map<String, List<GlossaryBinding>> bindingsByTermId;
        private final int maxRows;
        private final boolean adminLimitConfigured;
        @Nullable
        private final String instructions;
        private final Map<String, CachedAttributeValues> attributeValuesCache = new LinkedHashMap<>();

        private RuntimeContext(DSSAuthCtx authCtx, String projectKey, SemanticModel semanticModel, SemanticModelVersion version,
                String connectionName, SQLDialect dialect, Map<String, String> allowedTables, Map<String, List<GlossaryBinding>> bindingsByTermId,
                int adminMaxRows, @Nullable String instructions) {
            this.authCtx = authCtx;
            this.projectKey = projectKey;
            this.semanticModel = semanticModel;
            this.version = version;
            this.connectionName = connectionName;
            this.dialect = dialect;
            this.allowedTables = allowedTables;
            this.bindingsByTermId = bindingsByTermId;
            this.maxRows = adminMaxRows > 0 ? adminMaxRows : DEFAULT_ROWS;
            this.adminLimitConfigured = adminMaxRows > 0;
            this.instructions = instructions;
        }
    }

    public record Column(String name, String type, String dssType) {
    }

    public record GlossaryTermInfo(@Nullable String termId, String term, @Nullable String description, List<String> synonyms,
            @Nullable String entityName, @Nullable String targetType, @Nullable String targetName) {
    }

    public record ValueCorrection(String original, String resolved, String entityId, String attribute, double score,
            String matchType, boolean llmInferred) {
    }

    @ContainsCustomerData
    public record ResolveValuesResult(String originalQuestion, String resolvedQuestion, List<ValueCorrection> corrections) {
    }

    public record SqlGenerationResult(@Nullable String sql, @Nullable String definitionIssue) {
    }

    @ContainsCustomerData
    public record SqlExecutionToolResult(List<Column> columns, List<String[]> rows, long rowCount, boolean truncated,
            List<String> warningMessages, @Nullable String successMessage, boolean outputLimitedByAdminSettings) {
    }

    @ContainsCustomerData
    public record RunSemanticModelQueryResult(boolean success, @Nullable String sql, String resolvedQuestion,
            List<ValueCorrection> corrections, List<GlossaryTermInfo> appliedGlossaryTerms, List<Column> columns,
            List<String[]> rows, long rowCount, boolean truncated, List<String> warningMessages,
            @Nullable String successMessage, @Nullable String error, List<String> definitionIssues,
            boolean outputLimitedByAdminSettings) {
        private static RunSemanticModelQueryResult success(String sql, String resolvedQuestion,
                List<ValueCorrection> corrections, List<GlossaryTermInfo> appliedGlossaryTerms,
                SqlExecutionToolResult execution, List<String> definitionIssues) {
            return new RunSemanticModelQueryResult(true, sql, resolvedQuestion, corrections,
                    appliedGlossaryTerms, execution.columns(), execution.rows(), execution.rowCount(),
                    execution.truncated(), execution.warningMessages(), execution.successMessage(),
                    null, definitionIssues, execution.outputLimitedByAdminSettings());
        }

        private static RunSemanticModelQueryResult failure(@Nullable String sql, String resolvedQuestion,
                List<ValueCorrection> corrections, List<GlossaryTermInfo> appliedGlossaryTerms,
                @Nullable String error, List<String> definitionIssues) {
            return new RunSemanticModelQueryResult(false, sql, resolvedQuestion, corrections,
                    appliedGlossaryTerms, List.of(), List.of(), 0, false, List.of(), null, error,
                    definitionIssues, false);
        }
    }

    private record ResolvedEntitySource(String connectionName, String fullTable) {
    }
}
